/*
 * Holds one message parsed from the server's JSON and writes it back as that JSON, with
 * createMessage choosing the concrete subclass from the "type" field. The constructor reads each
 * field with a default when its key is absent and builds the parent message through createMessage;
 * toJson writes the keys the constructor reads. The private serializer adds the local sending
 * status, error code and auto-resend flag to toJson, and serialize, buildFromSerializedData and
 * clone all go through it to bytes and back. The apply methods merge later events into a held
 * message, and each refuses an event meant for another message.
 */
package com.sendbird.android;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.sendbird.android.shadow.com.google.gson.JsonArray;
import com.sendbird.android.shadow.com.google.gson.JsonElement;
import com.sendbird.android.shadow.com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A message of the newer layer. The server's fields come from the message JSON; the sending
 * status, error code and auto-resend flag are local and are kept only by serialize().
 */
public abstract class BaseMessage {
    public enum SendingStatus {
        NONE("none"),
        PENDING("pending"),
        FAILED("failed"),
        SUCCEEDED("succeeded"),
        CANCELED("canceled");

        private final String value;

        SendingStatus(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        /**
         * Matches the stored lower-case value exactly; an unknown or null string gives NONE, e.g.
         * "Pending" gives NONE, not PENDING.
         */
        static SendingStatus from(String value) {
            for (SendingStatus status : values()) {
                if (status.value.equals(value)) {
                    return status;
                }
            }
            return NONE;
        }
    }

    /**
     * Adds the three local fields to toJson so that a message saved as bytes keeps its sending
     * state; the constructor reads them back when they are present.
     */
    private static final ByteSerializer<BaseMessage> serializer = new ByteSerializer<BaseMessage>() {
        @NonNull
        @Override
        public JsonObject toJson(BaseMessage instance) {
            JsonObject obj = instance.toJson();
            obj.addProperty("sending_status", instance.sendingStatus.getValue());
            obj.addProperty("error_code", instance.mErrorCode);
            obj.addProperty("auto_resend_registered", instance.autoResendRegistered);
            return obj;
        }

        @Override
        public BaseMessage fromJson(@NonNull JsonObject obj) {
            // The channel type is written in lower case by toJson and upper-cased here to match
            // the enum name, e.g. "group" becomes GROUP. A missing channel_url or an unknown
            // channel type throws, and deserialize turns that into null.
            return createMessage(obj, obj.get("channel_url").getAsString(),
                BaseChannel.ChannelType.valueOf(obj.get("channel_type").getAsString().toUpperCase(Locale.US)));
        }
    };

    /**
     * Message kind code passed to the constructor; toJson writes it back so that createMessage can
     * pick the same subclass again.
     */
    final String type;
    /**
     * Stays 0 until the server assigns an id; while it is 0, equals and hashCode use requestId
     * instead.
     */
    long messageId;
    String requestId;
    String channelUrl;
    BaseChannel.ChannelType channelType;
    String message;
    String data;
    String customType;
    long createdAt;
    long updatedAt;
    User sender;
    long parentMessageId;
    /**
     * Parent as last received; applyParentMessage replaces it only with a copy at least as new,
     * and filterMessagePayload can clear it.
     */
    BaseMessage parentMessage;
    boolean replyToChannel;
    int replyCount;
    /**
     * Time of the thread info held; applyThreadInfoUpdateEvent compares against it to refuse older
     * events.
     */
    long threadInfoUpdatedAt;
    // Reaction key -> ids of the users who reacted with it.
    final Map<String, List<String>> reactions = new LinkedHashMap<>();

    /**
     * Local state that the server does not send; only the serializer writes it, so it survives a
     * trip through bytes.
     */
    SendingStatus sendingStatus;
    int mErrorCode;
    boolean autoResendRegistered;

    BaseMessage(String type, JsonObject obj, String channelUrl, BaseChannel.ChannelType channelType) {
        this.type = type;
        this.channelUrl = channelUrl;
        this.channelType = channelType;
        // Each field falls back to 0, an empty string or null when its key is absent, so a missing
        // key never throws here; a key holding the wrong kind of value does.
        messageId = obj.has("msg_id") ? obj.get("msg_id").getAsLong() : 0;
        requestId = obj.has("req_id") ? obj.get("req_id").getAsString() : "";
        message = obj.has("message") ? obj.get("message").getAsString() : "";
        data = obj.has("data") ? obj.get("data").getAsString() : "";
        customType = obj.has("custom_type") ? obj.get("custom_type").getAsString() : "";
        createdAt = obj.has("created_at") ? obj.get("created_at").getAsLong() : 0;
        updatedAt = obj.has("updated_at") ? obj.get("updated_at").getAsLong() : 0;
        sender = obj.has("user") ? new User(obj.get("user")) : null;
        parentMessageId = obj.has("parent_message_id") ? obj.get("parent_message_id").getAsLong() : 0;
        if (obj.has("parent_message_info")) {
            // Goes through createMessage, so the parent is built as its own subclass; a parent of
            // unknown type leaves parentMessage null.
            parentMessage = createMessage(obj.get("parent_message_info"), channelUrl, channelType);
        }
        replyToChannel = obj.has("is_reply_to_channel") && obj.get("is_reply_to_channel").getAsBoolean();
        if (obj.has("thread_info")) {
            JsonObject threadInfo = obj.getAsJsonObject("thread_info");
            // Once thread_info is present, both of its keys must be too; a missing one throws
            // here.
            replyCount = threadInfo.get("reply_count").getAsInt();
            threadInfoUpdatedAt = threadInfo.get("updated_at").getAsLong();
        }
        if (obj.has("reactions")) {
            for (JsonElement el : obj.getAsJsonArray("reactions")) {
                List<String> userIds = new ArrayList<>();
                for (JsonElement userId : el.getAsJsonObject().getAsJsonArray("user_ids")) {
                    userIds.add(userId.getAsString());
                }
                // A key that appears twice in the array keeps the later list, because put replaces
                // the earlier one.
                reactions.put(el.getAsJsonObject().get("key").getAsString(), userIds);
            }
        }
        // A message from the server has been sent; the local fields are present only in data
        // written by serialize().
        sendingStatus = obj.has("sending_status") ? SendingStatus.from(obj.get("sending_status").getAsString()) : SendingStatus.SUCCEEDED;
        mErrorCode = obj.has("error_code") ? obj.get("error_code").getAsInt() : 0;
        autoResendRegistered = obj.has("auto_resend_registered") && obj.get("auto_resend_registered").getAsBoolean();
    }

    /**
     * Builds a UserMessage, FileMessage or AdminMessage from its "type" (MESG, FILE, ADMM); any
     * other type gives null.
     */
    @Nullable
    public static BaseMessage createMessage(@NonNull JsonElement el, @NonNull String channelUrl, @NonNull BaseChannel.ChannelType channelType) {
        // A missing "type" reads as empty and reaches the default case; an element that is not an
        // object throws from getAsJsonObject.
        JsonObject obj = el.getAsJsonObject();
        String type = obj.has("type") ? obj.get("type").getAsString() : "";
        switch (type) {
            case "MESG":
                return new UserMessage(obj, channelUrl, channelType);
            case "FILE":
                return new FileMessage(obj, channelUrl, channelType);
            case "ADMM":
                return new AdminMessage(obj, channelUrl, channelType);
            default:
                return null;
        }
    }

    @Nullable
    public static BaseMessage buildFromSerializedData(@Nullable byte[] data) {
        // Null bytes, bytes that do not parse and an unknown message type all give null here
        // instead of throwing.
        return serializer.deserialize(data);
    }

    /**
     * A copy that shares nothing with the original, made through serialize().
     */
    public static BaseMessage clone(@NonNull BaseMessage message) {
        // The copy's subclass is chosen again from "type"; the result is null if createMessage
        // does not know that type.
        return buildFromSerializedData(message.serialize());
    }

    public byte[] serialize() {
        return serializer.serialize(this);
    }

    /**
     * The message as the server sends it, without the local fields.
     */
    JsonObject toJson() {
        JsonObject obj = new JsonObject();
        obj.addProperty("type", type);
        obj.addProperty("msg_id", messageId);
        obj.addProperty("req_id", requestId);
        obj.addProperty("channel_url", channelUrl);
        obj.addProperty("channel_type", channelType.name().toLowerCase(Locale.US));
        obj.addProperty("message", message);
        obj.addProperty("data", data);
        obj.addProperty("custom_type", customType);
        obj.addProperty("created_at", createdAt);
        obj.addProperty("updated_at", updatedAt);
        if (sender != null) {
            obj.add("user", sender.toJson$sendbird_release());
        }
        obj.addProperty("parent_message_id", parentMessageId);
        if (parentMessage != null) {
            obj.add("parent_message_info", parentMessage.toJson());
        }
        obj.addProperty("is_reply_to_channel", replyToChannel);
        // Thread info is written only when some is held; with both values at 0 the key is left
        // out, and the constructor's defaults give the same zeros back.
        if (replyCount > 0 || threadInfoUpdatedAt > 0) {
            JsonObject threadInfo = new JsonObject();
            threadInfo.addProperty("reply_count", replyCount);
            threadInfo.addProperty("updated_at", threadInfoUpdatedAt);
            obj.add("thread_info", threadInfo);
        }
        // Keys come out in the order they were first added, because reactions is a LinkedHashMap;
        // with no reactions no key is written, which reads back as an empty map.
        if (!reactions.isEmpty()) {
            JsonArray array = new JsonArray();
            for (Map.Entry<String, List<String>> entry : reactions.entrySet()) {
                JsonObject reaction = new JsonObject();
                reaction.addProperty("key", entry.getKey());
                JsonArray userIds = new JsonArray();
                for (String userId : entry.getValue()) {
                    userIds.add(userId);
                }
                reaction.add("user_ids", userIds);
                array.add(reaction);
            }
            obj.add("reactions", array);
        }
        return obj;
    }

    public long getMessageId() {
        return messageId;
    }

    @NonNull
    public String getRequestId() {
        return requestId;
    }

    public String getChannelUrl() {
        return channelUrl;
    }

    public BaseChannel.ChannelType getChannelType() {
        return channelType;
    }

    public String getMessage() {
        return message;
    }

    public String getCustomType() {
        return customType;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public long getUpdatedAt() {
        return updatedAt;
    }

    @Nullable
    public User getSender() {
        return sender;
    }

    public long getParentMessageId() {
        return parentMessageId;
    }

    public boolean isReplyToChannel() {
        return replyToChannel;
    }

    public SendingStatus getSendingStatus() {
        return sendingStatus;
    }

    void setSendingStatus(SendingStatus sendingStatus) {
        this.sendingStatus = sendingStatus;
    }

    void setErrorCode(int errorCode) {
        this.mErrorCode = errorCode;
    }

    boolean isAutoResendRegistered() {
        return autoResendRegistered;
    }

    void setAutoResendRegistered(boolean autoResendRegistered) {
        this.autoResendRegistered = autoResendRegistered;
    }

    /**
     * A message that failed for want of a connection (800120, 800200) or of the server's ack in
     * time (800190) may be sent again later; one the server refused may not.
     */
    boolean isAutoResendable() {
        return mErrorCode == 800120 || mErrorCode == 800190 || mErrorCode == 800200;
    }

    String summarizedToString() {
        return "requestId='" + requestId + "', messageId=" + messageId + ", sendingStatus=" + sendingStatus
            + ", errorCode=" + mErrorCode;
    }

    boolean hasChildMessages() {
        // True once thread info reports at least one reply, e.g. after applyThreadInfoUpdateEvent
        // sets replyCount to 3.
        return replyCount > 0;
    }

    /**
     * Takes the parent's newer copy; false when it is not this message's parent or is older than
     * the one held.
     */
    boolean applyParentMessage(@NonNull BaseMessage parent) {
        // Equal timestamps are accepted: with a held updatedAt of 100, an incoming 100 replaces it
        // and an incoming 90 is refused. With no parent held, only the id has to match.
        if (parent.messageId != parentMessageId
            || (parentMessage != null && parentMessage.updatedAt > parent.updatedAt)) {
            return false;
        }
        parentMessage = parent;
        return true;
    }

    /**
     * Drops the parts the filter leaves out.
     */
    void filterMessagePayload(@NonNull MessagePayloadFilter filter) {
        if (!filter.shouldIncludeParentMessageInfo()) {
            // Only the parent message info is filtered; every other field stays as it is.
            parentMessage = null;
        }
    }

    /**
     * Adds or removes the event's user under the event's key; false when it changes nothing.
     */
    boolean applyReactionEvent(@NonNull ReactionEvent event) {
        if (event.messageId != messageId) {
            return false;
        }
        List<String> userIds = reactions.get(event.key);
        // Any operation other than ADD is treated as a removal.
        if (event.operation == ReactionEvent.Operation.ADD) {
            if (userIds == null) {
                userIds = new ArrayList<>();
                reactions.put(event.key, userIds);
            }
            // A repeated ADD from the same user is refused, so this method never adds a user twice
            // under one key.
            if (userIds.contains(event.userId)) {
                return false;
            }
            userIds.add(event.userId);
            return true;
        }
        if (userIds == null || !userIds.remove(event.userId)) {
            return false;
        }
        // Dropping the emptied key keeps toJson from writing a reaction with no users; e.g.
        // removing the only user of "like" removes "like" itself.
        if (userIds.isEmpty()) {
            reactions.remove(event.key);
        }
        return true;
    }

    /**
     * Takes the event's thread info unless it is older than the one held.
     */
    boolean applyThreadInfoUpdateEvent(@NonNull ThreadInfoUpdateEvent event) {
        // Ties pass: with 100 held, an event at 100 is applied and one at 90 is refused.
        // replyCount follows the newest accepted event even when the count goes down.
        if (event.getTargetMessageId() != messageId || event.updatedAt < threadInfoUpdatedAt) {
            return false;
        }
        replyCount = event.replyCount;
        threadInfoUpdatedAt = event.updatedAt;
        return true;
    }

    /**
     * A sent message is identified by its message id; an unsent one (id 0) by its request id.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof BaseMessage)) {
            return false;
        }
        BaseMessage other = (BaseMessage) o;
        // Once this message has an id, only ids are compared, so a pending copy (id 0, same
        // requestId) is not equal to its sent copy (id 42).
        if (messageId != 0) {
            return messageId == other.messageId;
        }
        return other.messageId == 0 && requestId.equals(other.requestId);
    }

    @Override
    public int hashCode() {
        // Agrees with equals: equal messages share either a nonzero id or, when the id is 0, their
        // requestId.
        return messageId != 0 ? Long.valueOf(messageId).hashCode() : requestId.hashCode();
    }

    @Override
    public String toString() {
        // Starts with the runtime subclass name, e.g. UserMessage{messageId=42, ...}.
        return getClass().getSimpleName() + "{messageId=" + messageId + ", requestId='" + requestId
            + "', channelUrl='" + channelUrl + "', createdAt=" + createdAt + ", sendingStatus=" + sendingStatus + "}";
    }
}
