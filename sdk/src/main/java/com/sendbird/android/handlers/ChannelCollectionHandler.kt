package com.sendbird.android.handlers

import com.sendbird.android.GroupChannel

/**
 * The collection handler for channels.
 */
interface ChannelCollectionHandler {
    /**
     * Called when channels are changed.
     *
     * @param context          The [ChannelContext].
     * @param channels         The list of [GroupChannel].
     */
    fun onChannelChanged(context: ChannelContext, channels: List<GroupChannel>)

    /**
     * Called when channels are deleted.
     *
     * @param context            The [ChannelContext].
     * @param deletedChannelUrls The list of deleted channel url.
     */
    fun onChannelDeleted(context: ChannelContext, deletedChannelUrls: List<String>)
}
