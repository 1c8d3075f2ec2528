/*
 * Pages through users 30 at a time, keeping the server's continuation token, a page counter and a
 * hasNext flag between calls. next sends the current token and page. On the UI thread it then
 * either passes the error on unchanged or parses the page, advances the state and hands over the
 * users. An error leaves token and page as they were, so the same page can be asked for again.
 */
package com.sendbird.android;

import com.sendbird.android.model.User;
import com.sendbird.android.shadow.com.google.gson.JsonElement;
import com.sendbird.android.shadow.com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages through the application's users.
 */
public class UserListQuery {
    private final SendBird.SendBirdClient client;
    private final int limit = 30;
    /**
     * Empty for the first request; after that it holds the "next" value of the last page read.
     */
    private String token = "";
    private int page = 1;
    private boolean hasNext = true;

    public interface UserListQueryResult {
        void onResult(List<User> users);

        void onError(Exception e);
    }

    UserListQuery(SendBird.SendBirdClient client) {
        this.client = client;
    }

    public boolean hasNext() {
        return hasNext;
    }

    /**
     * Reads {"users": [User], "next": token}; an empty token ends the list.
     */
    public void next(final UserListQueryResult result) {
        client.userList(token, page, limit, null, new APIClient.APIClientEventHandler() {
            @Override
            public void onResult(final JsonElement json, final SendBirdException e) {
                // The API callback may arrive on another thread. Parsing and state changes move to
                // the UI thread along with the result, so token, page and hasNext are written only
                // there.
                client.runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        if (e != null) {
                            result.onError(e);
                            return;
                        }
                        JsonObject obj = json.getAsJsonObject();
                        List<User> users = new ArrayList<>();
                        for (JsonElement el : obj.getAsJsonArray("users")) {
                            users.add(User.build(el));
                        }
                        token = obj.get("next").getAsString();
                        hasNext = token.length() > 0;
                        page++;
                        result.onResult(users);
                    }
                });
            }
        });
    }
}
