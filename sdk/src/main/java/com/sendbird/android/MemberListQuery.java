/*
 * Fetches an open channel's members, or only the online ones when onlineOnly is set, and hands the
 * caller either the built list or the error on the UI thread. The settings are fixed at
 * construction, so each get() repeats the same request.
 */
package com.sendbird.android;

import com.sendbird.android.model.Member;
import com.sendbird.android.shadow.com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.List;

/**
 * The members of an open channel, or only those online.
 */
public class MemberListQuery {
    private final SendBird.SendBirdClient client;
    private final String channelUrl;
    private final boolean onlineOnly;

    public interface MemberListQueryResult {
        void onResult(List<Member> members);

        void onError(Exception e);
    }

    MemberListQuery(SendBird.SendBirdClient client, String channelUrl, boolean onlineOnly) {
        this.client = client;
        this.channelUrl = channelUrl;
        this.onlineOnly = onlineOnly;
    }

    /**
     * Reads {"members": [Member]}.
     */
    public void get(final MemberListQueryResult result) {
        client.memberList(channelUrl, onlineOnly, new APIClient.APIClientEventHandler() {
            @Override
            public void onResult(final JsonElement json, final SendBirdException e) {
                client.runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        // Failure skips parsing and reports only through onError.
                        if (e != null) {
                            result.onError(e);
                            return;
                        }
                        // Members keep the order of the response array, and an empty array gives
                        // an empty list rather than an error.
                        List<Member> members = new ArrayList<>();
                        for (JsonElement el : json.getAsJsonObject().getAsJsonArray("members")) {
                            members.add(Member.build(el));
                        }
                        result.onResult(members);
                    }
                });
            }
        });
    }
}
