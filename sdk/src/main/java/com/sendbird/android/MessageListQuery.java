/*
 * Offers three ways to read an open channel's past messages, and all three share one response
 * handler. The handler parses each returned command string, drops any that fail to parse, and
 * hands the caller either the list or the error on the UI thread. prev and next differ only in
 * which of the before and after counts is set, and prev's results are reversed so they start from
 * the newest.
 */
package com.sendbird.android;

import com.sendbird.android.model.MessageModel;
import com.sendbird.android.shadow.com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Past messages of an open channel, around a timestamp or between two.
 */
public class MessageListQuery {
    private final SendBird.SendBirdClient client;
    private final String channelUrl;

    public interface MessageListQueryResult {
        void onResult(List<MessageModel> messages);

        void onError(Exception e);
    }

    MessageListQuery(SendBird.SendBirdClient client, String channelUrl) {
        this.client = client;
        this.channelUrl = channelUrl;
    }

    /**
     * Up to limit messages before messageTs, newest first.
     */
    public void prev(long messageTs, int limit, MessageListQueryResult result) {
        // Passes limit as the count before messageTs and 0 as the count after; for example, limit
        // 3 asks for the three messages just before the timestamp.
        client.messageList(channelUrl, messageTs, limit, 0, false, handler(result, true));
    }

    /**
     * Up to limit messages after messageTs, oldest first.
     */
    public void next(long messageTs, int limit, MessageListQueryResult result) {
        client.messageList(channelUrl, messageTs, 0, limit, false, handler(result, false));
    }

    /**
     * The messages from timestamp1 to timestamp2, oldest first.
     */
    public void load(long timestamp1, long timestamp2, MessageListQueryResult result) {
        client.messageListByTimestamp(channelUrl, timestamp1, timestamp2, handler(result, false));
    }

    /**
     * Reads {"messages": ["<command string>"]}, oldest first; each is parsed as a past message.
     */
    private APIClient.APIClientEventHandler handler(final MessageListQueryResult result, final boolean newestFirst) {
        return new APIClient.APIClientEventHandler() {
            @Override
            public void onResult(final JsonElement json, final SendBirdException e) {
                client.runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        if (e != null) {
                            result.onError(e);
                            return;
                        }
                        List<MessageModel> messages = new ArrayList<>();
                        for (JsonElement el : json.getAsJsonObject().getAsJsonArray("messages")) {
                            // Each element is a string holding one whole message command; parse
                            // returns null for one it cannot read, and that one is skipped.
                            MessageModel message = MessageModel.parse(el.getAsString(), false);
                            if (message != null) {
                                messages.add(message);
                            }
                        }
                        // The server sends messages oldest first, so reversing puts prev() results
                        // newest first: [t1, t2, t3] becomes [t3, t2, t1].
                        if (newestFirst) {
                            Collections.reverse(messages);
                        }
                        result.onResult(messages);
                    }
                });
            }
        };
    }
}
