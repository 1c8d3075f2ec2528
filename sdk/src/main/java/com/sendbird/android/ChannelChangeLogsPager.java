package com.sendbird.android;

import androidx.annotation.NonNull;

import com.sendbird.android.handlers.ChannelChangeLogsHandler;
import com.sendbird.android.handlers.TokenDataSource;
import com.sendbird.android.shadow.com.google.gson.JsonElement;
import com.sendbird.android.shadow.com.google.gson.JsonObject;
import com.sendbird.android.utils.NamedExecutors;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

/**
 * Pages through the user's group channel changelogs on a worker: from the data source's token or,
 * when it has none, from its default timestamp, then on with the token each page answers while the
 * server has more. Each page's updated channels are written to the local cache and its deleted ones
 * removed from it before the page goes to the handler, on the worker. A token the server rejects
 * (400111) is dropped from the data source. Once disposed, no further page is handed on.
 */
class ChannelChangeLogsPager {
    /**
     * One cached pool shared by all pagers, so requests from different pagers run in parallel with
     * no order between them.
     */
    private static final ExecutorService worker = NamedExecutors.INSTANCE.newCachedThreadPool("ccl");

    private final GroupChannelChangeLogsParams params;
    /**
     * volatile so that dispose() called from another thread is seen by the loop on the worker.
     */
    private volatile boolean disposed;

    ChannelChangeLogsPager(@NonNull GroupChannelChangeLogsParams params) {
        this.params = params;
    }

    void request(@NonNull final TokenDataSource dataSource, @NonNull final ChannelChangeLogsHandler handler) {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String token = dataSource.getToken();
                    JsonObject body = params.toJson();
                    // body is reused for every page, so change_ts stays in later requests next to
                    // the token.
                    if (token == null || token.isEmpty()) {
                        body.addProperty("change_ts", dataSource.getDefaultTimestamp());
                    }
                    boolean hasMore = true;
                    while (hasMore && !disposed) {
                        if (token != null && !token.isEmpty()) {
                            body.addProperty("token", token);
                        }
                        JsonObject answer = APIClient.getInstance().myGroupChannelChangeLogs(body).getAsJsonObject();
                        List<GroupChannel> updated = new ArrayList<>();
                        for (JsonElement el : answer.getAsJsonArray("updated")) {
                            updated.add(new GroupChannel(el));
                        }
                        List<String> deleted = new ArrayList<>();
                        for (JsonElement el : answer.getAsJsonArray("deleted")) {
                            deleted.add(el.getAsString());
                        }
                        token = answer.get("next").getAsString();
                        hasMore = answer.get("has_more").getAsBoolean();

                        // The cache is written even if dispose() came during the request; disposed
                        // only stops the handler calls.
                        ChannelDataSource.getInstance().upsertAll(updated);
                        ChannelDataSource.getInstance().deleteAll(deleted);
                        if (!disposed) {
                            handler.onResult(updated, deleted, token, hasMore);
                        }
                    }
                } catch (SendBirdException e) {
                    // Only SendBirdException is handled here; it ends the loop and reaches onError
                    // at most once.
                    if (e.getCode() == 400111) {
                        dataSource.invalidateToken();
                    }
                    if (!disposed) {
                        handler.onError(e);
                    }
                }
            }
        });
    }

    void dispose() {
        // Does not interrupt a request in flight; the loop stops after the current page.
        disposed = true;
    }
}
