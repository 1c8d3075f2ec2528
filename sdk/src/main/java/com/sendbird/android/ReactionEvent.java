package com.sendbird.android;

import com.sendbird.android.shadow.com.google.gson.JsonElement;
import com.sendbird.android.shadow.com.google.gson.JsonObject;

/**
 * A user adding or removing a reaction on a message, read from
 * {"msg_id", "key", "user_id", "operation": "ADD"|"DELETE"}.
 */
public class ReactionEvent {
    enum Operation {
        ADD,
        DELETE
    }

    final long messageId;
    final String key;
    final String userId;
    final Operation operation;

    ReactionEvent(JsonElement el) {
        JsonObject obj = el.getAsJsonObject();
        messageId = obj.get("msg_id").getAsLong();
        key = obj.get("key").getAsString();
        userId = obj.get("user_id").getAsString();
        // valueOf is case-sensitive, so any operation other than exactly "ADD" or "DELETE" throws
        // IllegalArgumentException. Any missing field also throws.
        operation = Operation.valueOf(obj.get("operation").getAsString());
    }

    public long getMessageId() {
        return messageId;
    }
}
