/*
 * Sends set, get and delete requests for one channel's metadata through the client, and all three
 * are answered by the same kind of handler. The handler runs on the UI thread, passes an error
 * straight to the result and otherwise turns the answer object into a map of strings.
 */
package com.sendbird.android;

import com.sendbird.android.shadow.com.google.gson.JsonElement;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads and writes an open channel's metadata, string values by key.
 */
public class ChannelMetaDataQuery {
    private final SendBird.SendBirdClient client;
    /**
     * Fixed for the life of the query object; every request goes to this channel.
     */
    private final String channelUrl;

    public interface ChannelMetaDataQueryResult {
        void onResult(Map<String, String> metaData);

        void onError(Exception e);
    }

    ChannelMetaDataQuery(SendBird.SendBirdClient client, String channelUrl) {
        this.client = client;
        this.channelUrl = channelUrl;
    }

    /**
     * The result holds the values as stored.
     */
    public void set(Map<String, String> data, ChannelMetaDataQueryResult result) {
        client.channelMetaDataSet(channelUrl, data, handler(result));
    }

    /**
     * The result holds the keys found.
     */
    public void get(Collection<String> keys, ChannelMetaDataQueryResult result) {
        client.channelMetaDataGet(channelUrl, keys, handler(result));
    }

    /**
     * The result holds what is left.
     */
    public void delete(Collection<String> keys, ChannelMetaDataQueryResult result) {
        client.channelMetaDataDelete(channelUrl, keys, handler(result));
    }

    /**
     * Reads an object of string values by key.
     */
    private APIClient.APIClientEventHandler handler(final ChannelMetaDataQueryResult result) {
        // Each call makes a new handler bound to its own result, so requests that overlap each
        // answer their own caller.
        return new APIClient.APIClientEventHandler() {
            @Override
            public void onResult(final JsonElement json, final SendBirdException e) {
                client.runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        // On an error, json is not read at all.
                        if (e != null) {
                            result.onError(e);
                            return;
                        }
                        Map<String, String> metaData = new HashMap<>();
                        for (Map.Entry<String, JsonElement> entry : json.getAsJsonObject().entrySet()) {
                            // getAsString reads each value as text, so a numeric value such as 5
                            // arrives as "5"; an empty answer object gives an empty map.
                            metaData.put(entry.getKey(), entry.getValue().getAsString());
                        }
                        result.onResult(metaData);
                    }
                });
            }
        };
    }
}
