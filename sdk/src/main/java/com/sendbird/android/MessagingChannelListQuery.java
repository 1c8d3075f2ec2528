/*
 * Pages through the user's messaging channels 30 at a time, keeping the server's continuation
 * token and a page number between calls. Each successful next() stores the new token, advances the
 * page and sets hasNext from whether the token is empty. It then hands the channels to the caller
 * on the UI thread. Errors leave the token, page and hasNext as they were, so calling next() again
 * repeats the same page.
 */
package com.sendbird.android;

import com.sendbird.android.model.MessagingChannel;
import com.sendbird.android.shadow.com.google.gson.JsonElement;
import com.sendbird.android.shadow.com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages through the user's messaging channels, latest message first.
 */
public class MessagingChannelListQuery {
    private final SendBird.SendBirdClient client;
    private final int limit = 30;
    /**
     * Empty for the first request, and afterwards the "next" value from the last successful page.
     */
    private String token = "";
    private int page = 1;
    private boolean hasNext = true;

    public interface MessagingChannelListQueryResult {
        void onResult(List<MessagingChannel> channels);

        void onError(Exception e);
    }

    MessagingChannelListQuery(SendBird.SendBirdClient client) {
        this.client = client;
    }

    public boolean hasNext() {
        return hasNext;
    }

    /**
     * Reads {"channels": [MessagingChannel], "next": token}; an empty token ends the list.
     */
    public void next(final MessagingChannelListQueryResult result) {
        client.messagingList_v3(token, page, limit, false, new APIClient.APIClientEventHandler() {
            @Override
            public void onResult(final JsonElement json, final SendBirdException e) {
                client.runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        if (e != null) {
                            result.onError(e);
                            return;
                        }
                        JsonObject obj = json.getAsJsonObject();
                        List<MessagingChannel> channels = new ArrayList<>();
                        for (JsonElement el : obj.getAsJsonArray("channels")) {
                            channels.add(MessagingChannel.build(el));
                        }
                        // State is updated on the UI thread before onResult runs, so the callback
                        // already sees the new hasNext(); for example, a "next" of "" makes
                        // hasNext false.
                        token = obj.get("next").getAsString();
                        hasNext = token.length() > 0;
                        page++;
                        result.onResult(channels);
                    }
                });
            }
        });
    }

    /**
     * Cancels a next() in flight; its result gets the error.
     */
    public void cancel() {
        client.messagingListCancel();
    }
}
