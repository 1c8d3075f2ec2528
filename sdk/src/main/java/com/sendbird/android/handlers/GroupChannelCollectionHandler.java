package com.sendbird.android.handlers;

import androidx.annotation.NonNull;

import com.sendbird.android.GroupChannel;

import java.util.List;

/**
 * Told, on the UI thread, how a group channel collection changed; the context names the source.
 */
public interface GroupChannelCollectionHandler {
    /**
     * Receives channels newly added to the collection.
     */
    void onChannelsAdded(@NonNull GroupChannelContext context, @NonNull List<GroupChannel> channels);

    /**
     * Receives channels already in the collection whose data changed.
     */
    void onChannelsUpdated(@NonNull GroupChannelContext context, @NonNull List<GroupChannel> channels);

    /**
     * Only the URLs are passed, since the channels are gone.
     */
    void onChannelsDeleted(@NonNull GroupChannelContext context, @NonNull List<String> deletedChannelUrls);
}
