/*
 * Asks the client for an open channel's member count and hands the caller either the count or the
 * error on the UI thread. The query keeps no state besides its client and channel URL, so get()
 * can be called again and again.
 */
package com.sendbird.android;

import com.sendbird.android.shadow.com.google.gson.JsonElement;

/**
 * The number of members of an open channel.
 */
public class MemberCountQuery {
    private final SendBird.SendBirdClient client;
    private final String channelUrl;

    public interface MemberCountQueryResult {
        void onResult(int count);

        void onError(Exception e);
    }

    MemberCountQuery(SendBird.SendBirdClient client, String channelUrl) {
        this.client = client;
        this.channelUrl = channelUrl;
    }

    /**
     * Reads {"member_count": int}.
     */
    public void get(final MemberCountQueryResult result) {
        client.memberCount(channelUrl, new APIClient.APIClientEventHandler() {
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
                        result.onResult(json.getAsJsonObject().get("member_count").getAsInt());
                    }
                });
            }
        });
    }
}
