package com.sendbird.android.handlers;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.sendbird.android.GroupChannel;
import com.sendbird.android.SendBirdException;

import java.util.List;

/**
 * Callback returning the result of a channel change logs request.
 *
 * <p>When the result is returned via {@link #onResult(List, List, String, boolean)}, the following arguments are returned together:
 * <ul>
 * <li> A list of {@link GroupChannel}s.</li>
 * <li> A list of {@link GroupChannel} URLs of {@link GroupChannel}s to be deleted.</li>
 * <li> A token used to retrieve the next change logs.</li>
 * <li> A {@code boolean} value which indicates if there are more channels to retrieve. If {@code true}, you will need to retrieve more channels.</li>
 * </ul>
 */
public interface ChannelChangeLogsHandler {

    /**
     * Receives the following when the result of a channel change logs request is obtained:
     *
     * <ul>
     * <li> A list of {@link GroupChannel}s.</li>
     * <li> A list of {@link GroupChannel} URLs of {@link GroupChannel}s to be deleted.</li>
     * <li> A token used to retrieve the next change logs.</li>
     * <li> A {@code boolean} value which indicates if there are more channels to retrieve. If {@code true}, you will need to retrieve more channels.</li>
     * </ul>
     */
    void onResult(@NonNull List<GroupChannel> updatedChannelList, @NonNull List<String> deletedChannelUrlList,
                  @Nullable String token, boolean hasMore);

    /**
     * Handles errors related to {@link GroupChannel}s.
     *
     * @param e A {@link SendBirdException} object to process.
     */
    void onError(@NonNull SendBirdException e);
}
