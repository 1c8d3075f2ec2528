/*
 * Requests the number of online members of an open channel by its URL and hands the caller either
 * the count or the error on the UI thread. Only the client and channel URL are kept, so each get()
 * sends a fresh request.
 */
package com.sendbird.android;

import com.sendbird.android.shadow.com.google.gson.JsonElement;

/**
 * The number of members of an open channel who are online.
 */
public class OnlineMemberCountQuery {
    private final SendBird.SendBirdClient client;
    private final String channelUrl;

    public interface OnlineMemberCountQueryResult {
        void onResult(int count);

        void onError(Exception e);
    }

    OnlineMemberCountQuery(SendBird.SendBirdClient client, String channelUrl) {
        this.client = client;
        this.channelUrl = channelUrl;
    }

    /**
     * Reads {"online_member_count": int}.
     */
    public void get(final OnlineMemberCountQueryResult result) {
        client.onlineMemberCount(channelUrl, new APIClient.APIClientEventHandler() {
            @Override
            public void onResult(final JsonElement json, final SendBirdException e) {
                client.runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        // An error ends the run here, before any part of the response is read, so
                        // onResult and onError never both run.
                        if (e != null) {
                            result.onError(e);
                            return;
                        }
                        result.onResult(json.getAsJsonObject().get("online_member_count").getAsInt());
                    }
                });
            }
        });
    }
}
