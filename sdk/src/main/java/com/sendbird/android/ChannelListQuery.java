/*
 * Fetches open channels one page at a time through the client; the page number, search text and
 * page size are the query's state between calls. A successful call to next builds the channels,
 * records whether more pages exist, moves to the next page and hands an unmodifiable list to the
 * result, all on the UI thread.
 */
package com.sendbird.android;

import com.sendbird.android.model.Channel;
import com.sendbird.android.shadow.com.google.gson.JsonElement;
import com.sendbird.android.shadow.com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

/**
 * Pages through the open channels, optionally those whose name matches a search text.
 */
public class ChannelListQuery {
    private final SendBird.SendBirdClient client;
    private String query = "";
    private int limit = 30;
    /**
     * Starts at 1 and rises by one only after a successful answer, so after an error next asks for
     * the same page again.
     */
    private int page = 1;
    /**
     * True until an answer reports has_next as false.
     */
    private boolean hasNext = true;

    public interface ChannelListQueryResult {
        void onResult(Collection<Channel> channels);

        void onError(Exception e);
    }

    ChannelListQuery(SendBird.SendBirdClient client) {
        this.client = client;
    }

    public ChannelListQuery setQuery(String query) {
        this.query = query;
        return this;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public boolean hasNext() {
        return hasNext;
    }

    /**
     * Reads {"channels": [Channel], "has_next": bool}, then moves to the next page.
     */
    public void next(final ChannelListQueryResult result) {
        client.channelList(page, query, limit, new APIClient.APIClientEventHandler() {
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
                        ArrayList<Channel> channels = new ArrayList<>();
                        for (JsonElement el : obj.getAsJsonArray("channels")) {
                            channels.add(Channel.build(el));
                        }
                        hasNext = obj.get("has_next").getAsBoolean();
                        // The page advances only after the whole list has been built, so an answer
                        // that throws while being read leaves the page unchanged.
                        page++;
                        result.onResult(Collections.unmodifiableCollection(channels));
                    }
                });
            }
        });
    }
}
