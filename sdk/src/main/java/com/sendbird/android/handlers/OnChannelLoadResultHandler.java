package com.sendbird.android.handlers;

import androidx.annotation.Nullable;

import com.sendbird.android.GroupChannel;
import com.sendbird.android.SendBirdException;

import java.util.List;

/**
 * Gets the channels one load brought, or the error, on the UI thread.
 */
public interface OnChannelLoadResultHandler {
    /**
     * Both arguments are nullable. A non-null e means the load failed.
     */
    void onResult(@Nullable List<GroupChannel> channelList, @Nullable SendBirdException e);
}
