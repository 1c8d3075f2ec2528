/*
 * Turns one thread update payload into a message id, a reply count and an update time. Only the id
 * has a public getter; the other two are package-private fields.
 */
package com.sendbird.android;

import com.sendbird.android.shadow.com.google.gson.JsonElement;
import com.sendbird.android.shadow.com.google.gson.JsonObject;

/**
 * New thread info of a message that has replies, read from
 * {"target_message_id", "thread_info": {"reply_count", "updated_at"}}.
 */
public class ThreadInfoUpdateEvent {
    private final long targetMessageId;
    final int replyCount;
    final long updatedAt;

    ThreadInfoUpdateEvent(JsonElement el) {
        JsonObject obj = el.getAsJsonObject();
        targetMessageId = obj.get("target_message_id").getAsLong();
        // Nothing here has a default: a missing thread_info, or a missing key inside it, throws
        // during construction.
        JsonObject threadInfo = obj.getAsJsonObject("thread_info");
        replyCount = threadInfo.get("reply_count").getAsInt();
        updatedAt = threadInfo.get("updated_at").getAsLong();
    }

    public long getTargetMessageId() {
        return targetMessageId;
    }
}
