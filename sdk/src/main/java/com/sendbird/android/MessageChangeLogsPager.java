/*
 * Runs each request on one named background thread, so requests on the same pager run one after
 * another and never at once. A request reads the token once and then loops over the changelogs
 * API. Each page becomes a list of updated messages and a list of deleted ids, the token advances
 * from "next", and the page goes to the handler, until "has_more" is false. The start time is
 * recorded as the channel's last changelog sync only when every page succeeds. dispose()
 * interrupts a running request and drops any queued ones.
 */
package com.sendbird.android;

import androidx.annotation.NonNull;

import com.sendbird.android.handlers.MessageChangeLogsHandler;
import com.sendbird.android.handlers.TokenDataSource;
import com.sendbird.android.log.Logger;
import com.sendbird.android.shadow.com.google.gson.JsonElement;
import com.sendbird.android.shadow.com.google.gson.JsonObject;
import com.sendbird.android.utils.NamedExecutors;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

/**
 * Fetches a group channel's message changelogs page by page on a thread of its own, from the
 * token (or the default timestamp when there is none) until the server has no more, handing
 * each page to the handler there.
 */
class MessageChangeLogsPager {
    private final GroupChannel channel;
    private final ExecutorService executor = NamedExecutors.INSTANCE.newSingleThreadExecutor("mclp");

    MessageChangeLogsPager(@NonNull GroupChannel channel) {
        this.channel = channel;
    }

    void request(@NonNull final TokenDataSource tokenSource, @NonNull final MessageChangeLogsHandler handler) {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                // Taken before the first page, so the recorded sync time is the moment paging
                // began.
                long startedAt = System.currentTimeMillis();
                String token = tokenSource.getToken();
                try {
                    boolean hasMore;
                    do {
                        JsonObject result = APIClient.getInstance()
                            .groupMessageChangeLogs(channel.getUrl(), token, tokenSource.getDefaultTimestamp()).getAsJsonObject();
                        List<BaseMessage> updated = new ArrayList<>();
                        for (JsonElement el : result.getAsJsonArray("updated")) {
                            BaseMessage message = BaseMessage.createMessage(el, channel.getUrl(), channel.getChannelType());
                            // Elements that createMessage cannot turn into a message are skipped,
                            // so a page can carry fewer updates than the server listed.
                            if (message != null) {
                                updated.add(message);
                            }
                        }
                        List<Long> deleted = new ArrayList<>();
                        for (JsonElement el : result.getAsJsonArray("deleted")) {
                            deleted.add(el.getAsLong());
                        }
                        token = result.get("next").getAsString();
                        hasMore = result.get("has_more").getAsBoolean();
                        handler.onResult(updated, deleted, token);
                    } while (hasMore);
                    channel.setLastSyncedChangeLogTs(startedAt);
                } catch (SendBirdException e) {
                    Logger.d(e);
                    handler.onError(e);
                }
            }
        });
    }

    void dispose() {
        executor.shutdownNow();
    }
}
