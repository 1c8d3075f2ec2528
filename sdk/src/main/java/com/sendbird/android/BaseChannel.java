package com.sendbird.android;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.sendbird.android.shadow.com.google.gson.JsonElement;
import com.sendbird.android.shadow.com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A channel of the newer layer, read from the channel JSON. A channel built from the local cache
 * is dirty until the server's copy replaces it.
 */
public abstract class BaseChannel {
    public enum ChannelType {
        GROUP,
        OPEN
    }

    public enum MessageTypeFilter {
        ALL(""),
        USER("MESG"),
        FILE("FILE"),
        ADMIN("ADMM");

        private final String value;

        MessageTypeFilter(String value) {
            this.value = value;
        }

        public String value() {
            return value;
        }
    }

    public interface GetMessagesHandler {
        void onResult(List<BaseMessage> messages, SendBirdException e);
    }

    private static final ByteSerializer<BaseChannel> serializer = new ByteSerializer<BaseChannel>() {
        @NonNull
        @Override
        public JsonObject toJson(BaseChannel instance) {
            return instance.toJson();
        }

        @Override
        public BaseChannel fromJson(@NonNull JsonObject obj) {
            if (ChannelType.valueOf(obj.get("channel_type").getAsString().toUpperCase(Locale.US)) == ChannelType.GROUP) {
                return new GroupChannel(obj);
            }
            return new OpenChannel(obj);
        }
    };

    String url;
    String name;
    String customType;
    long createdAt;
    private boolean dirty;

    @Nullable
    public static BaseChannel buildFromSerializedData(@Nullable byte[] data) {
        return serializer.deserialize(data);
    }

    public byte[] serialize() {
        return serializer.serialize(this);
    }

    /**
     * Replaces the channel's fields with those of the given JSON.
     */
    void update(@NonNull JsonElement el) {
        JsonObject obj = el.getAsJsonObject();
        url = obj.get("channel_url").getAsString();
        name = obj.has("name") ? obj.get("name").getAsString() : "";
        customType = obj.has("custom_type") ? obj.get("custom_type").getAsString() : "";
        createdAt = obj.has("created_at") ? obj.get("created_at").getAsLong() : 0;
    }

    JsonObject toJson() {
        JsonObject obj = new JsonObject();
        obj.addProperty("channel_url", url);
        obj.addProperty("channel_type", getChannelType().name().toLowerCase(Locale.US));
        obj.addProperty("name", name);
        obj.addProperty("custom_type", customType);
        obj.addProperty("created_at", createdAt);
        return obj;
    }

    public abstract ChannelType getChannelType();

    /**
     * The channel's messages around the message with messageId, or around ts when it is null, as
     * the params ask; blocking. The list is the caller's to change.
     */
    @NonNull
    List<BaseMessage> getMessagesBlocking(@Nullable Long messageId, long ts, @NonNull MessageListParams params) throws SendBirdException {
        JsonElement result = APIClient.getInstance().groupMessageList(url, messageId, ts, params);
        List<BaseMessage> messages = new ArrayList<>();
        for (JsonElement el : result.getAsJsonObject().getAsJsonArray("messages")) {
            BaseMessage message = BaseMessage.createMessage(el, url, getChannelType());
            if (message != null) {
                messages.add(message);
            }
        }
        return messages;
    }

    /**
     * Only channels kept in the local database answer true.
     */
    boolean isLocalCachingSupported() {
        return false;
    }

    public String getUrl() {
        return url;
    }

    public String getName() {
        return name;
    }

    public String getCustomType() {
        return customType;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    boolean isDirty() {
        return dirty;
    }

    void setDirty(boolean dirty) {
        this.dirty = dirty;
    }
}
