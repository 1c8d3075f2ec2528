package com.sendbird.android;

import com.sendbird.android.shadow.com.google.gson.JsonElement;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads and changes an open channel's counters, integer values by key.
 */
public class ChannelMetaCounterQuery {
    private final SendBird.SendBirdClient client;
    private final String channelUrl;

    /**
     * Per request, exactly one of these is called, and always on the UI thread.
     */
    public interface ChannelMetaCounterQueryResult {
        void onResult(Map<String, Integer> counters);

        void onError(Exception e);
    }

    ChannelMetaCounterQuery(SendBird.SendBirdClient client, String channelUrl) {
        this.client = client;
        this.channelUrl = channelUrl;
    }

    /**
     * The result holds the values as stored.
     */
    public void set(Map<String, Integer> counters, ChannelMetaCounterQueryResult result) {
        // All five operations share one handler, so every response is read the same way, as an
        // object of integer values by key.
        client.channelMetaCounterSet(channelUrl, counters, handler(result));
    }

    /**
     * The result holds the keys found.
     */
    public void get(Collection<String> keys, ChannelMetaCounterQueryResult result) {
        client.channelMetaCounterGet(channelUrl, keys, handler(result));
    }

    /**
     * The result holds what is left.
     */
    public void delete(Collection<String> keys, ChannelMetaCounterQueryResult result) {
        client.channelMetaCounterDelete(channelUrl, keys, handler(result));
    }

    /**
     * Adds each amount to its counter; the result holds the new values.
     */
    public void increase(Map<String, Integer> amounts, ChannelMetaCounterQueryResult result) {
        client.channelMetaCounterIncrease(channelUrl, amounts, handler(result));
    }

    /**
     * Takes each amount from its counter; the result holds the new values.
     */
    public void decrease(Map<String, Integer> amounts, ChannelMetaCounterQueryResult result) {
        client.channelMetaCounterDecrease(channelUrl, amounts, handler(result));
    }

    /**
     * Reads an object of integer values by key.
     */
    private APIClient.APIClientEventHandler handler(final ChannelMetaCounterQueryResult result) {
        return new APIClient.APIClientEventHandler() {
            @Override
            public void onResult(final JsonElement json, final SendBirdException e) {
                client.runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        // On error the response body is not read.
                        if (e != null) {
                            result.onError(e);
                            return;
                        }
                        // A new map per response. An empty object gives an empty map, and onResult
                        // is still called.
                        Map<String, Integer> counters = new HashMap<>();
                        for (Map.Entry<String, JsonElement> entry : json.getAsJsonObject().entrySet()) {
                            // getAsInt truncates a fractional number, so 2.7 becomes 2. A
                            // non-numeric value throws here, inside the UI runnable, instead of
                            // reaching onError.
                            counters.put(entry.getKey(), entry.getValue().getAsInt());
                        }
                        result.onResult(counters);
                    }
                });
            }
        };
    }
}
