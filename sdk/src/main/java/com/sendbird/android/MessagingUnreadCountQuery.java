/*
 * Asks the client for the unread-message total across all of the user's messaging channels and
 * hands the caller either the count or the error on the UI thread. It keeps no state besides its
 * client, so get() can be called any number of times.
 */
package com.sendbird.android;

import com.sendbird.android.shadow.com.google.gson.JsonElement;

/**
 * The number of unread messages in all of the user's messaging channels.
 */
public class MessagingUnreadCountQuery {
    private final SendBird.SendBirdClient client;

    public interface MessagingUnreadCountQueryResult {
        void onResult(int count);

        void onError(Exception e);
    }

    MessagingUnreadCountQuery(SendBird.SendBirdClient client) {
        this.client = client;
    }

    /**
     * Reads {"unread_message_count": int}.
     */
    public void get(final MessagingUnreadCountQueryResult result) {
        client.messagingUnreadCount(new APIClient.APIClientEventHandler() {
            @Override
            public void onResult(final JsonElement json, final SendBirdException e) {
                client.runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        // On failure only onError runs, and the response is never read.
                        if (e != null) {
                            result.onError(e);
                            return;
                        }
                        result.onResult(json.getAsJsonObject().get("unread_message_count").getAsInt());
                    }
                });
            }
        });
    }
}
