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

    public interface SendUserMessageHandler {
        void onSent(@Nullable UserMessage message, @Nullable SendBirdException e);
    }

    public interface SendFileMessageHandler {
        void onSent(@Nullable FileMessage message, @Nullable SendBirdException e);
    }

    interface ResendUserMessageHandler extends SendUserMessageHandler {
    }

    interface ResendFileMessageHandler extends SendFileMessageHandler {
    }

    private static final ByteSerializer<BaseChannel> serializer = new ByteSerializer<BaseChannel>() {
        @NonNull
        @Override
        public JsonObject toJson(BaseChannel instance) {
            return instance.toJson();
        }

        @Override
        public BaseChannel fromJson(@NonNull JsonObject obj) {
            // This reverses toJson: "group" becomes GROUP. valueOf throws for a type that is
            // neither constant, so the other branch is only ever OPEN.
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
    /**
     * toJson doesn't write this, so it does not travel with serialize.
     */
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
        // channel_url is required; the other fields fall back to "" or 0 when missing.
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
        // Blocks on the caller's thread; the answer must hold a "messages" array.
        JsonElement result = APIClient.getInstance().groupMessageList(url, messageId, ts, params);
        List<BaseMessage> messages = new ArrayList<>();
        for (JsonElement el : result.getAsJsonObject().getAsJsonArray("messages")) {
            BaseMessage message = BaseMessage.createMessage(el, url, getChannelType());
            // Entries for which createMessage gives null are dropped, so the list can be shorter
            // than the answer.
            if (message != null) {
                messages.add(message);
            }
        }
        return messages;
    }

    /**
     * Fetches the channel from the server into the channel cache. Only group channels have
     * messages that are resent.
     */
    static BaseChannel getChannelBlocking(ChannelType type, String channelUrl) throws SendBirdException {
        return ChannelDataSource.getInstance().upsert(type, APIClient.getInstance().getGroupChannel(channelUrl), false);
    }

    /**
     * Returns the message as pending at once; the handler gets it sent, or failed with the
     * reason. A message that failed for want of a connection is sent again once connected.
     */
    public UserMessage sendUserMessage(@NonNull UserMessageParams params, @Nullable SendUserMessageHandler handler) {
        // pendingJson sets the common fields; only the text is added here.
        JsonObject obj = pendingJson("MESG", params);
        if (params.message != null) {
            obj.addProperty("message", params.message);
        }
        return send((UserMessage) BaseMessage.createMessage(obj, url, getChannelType()), handler);
    }

    /**
     * As sendUserMessage, for a file already at the URL that params.setFileUrl gives.
     */
    public FileMessage sendFileMessage(@NonNull FileMessageParams params, @Nullable SendFileMessageHandler handler) {
        JsonObject obj = pendingJson("FILE", params);
        if (params.fileUrlOrFile != null) {
            // Only a URL is sent here: fileUrlOrFile must hold a String, or the cast throws.
            obj.addProperty("url", (String) params.fileUrlOrFile);
        }
        // Name, type and size are each sent only when set.
        if (params.fileName != null) {
            obj.addProperty("name", params.fileName);
        }
        if (params.mimeType != null) {
            obj.addProperty("file_type", params.mimeType);
        }
        if (params.fileSize != null) {
            obj.addProperty("size", params.fileSize);
        }
        return send((FileMessage) BaseMessage.createMessage(obj, url, getChannelType()), handler);
    }

    void autoResendMessage(@NonNull UserMessage message, @NonNull ResendUserMessageHandler handler) {
        // The same message, request id included, is sent again.
        send(message, handler);
    }

    void autoResendMessage(@NonNull FileMessage message, @NonNull ResendFileMessageHandler handler) {
        send(message, handler);
    }

    private UserMessage send(UserMessage pending, @Nullable final SendUserMessageHandler handler) {
        return sendPending(pending, new InternalHandler<UserMessage>(getChannelType()) {
            @Override
            public void onFinished(UserMessage message, SendBirdException e) {
                if (handler != null) {
                    handler.onSent(message, e);
                }
            }
        });
    }

    private FileMessage send(FileMessage pending, @Nullable final SendFileMessageHandler handler) {
        return sendPending(pending, new InternalHandler<FileMessage>(getChannelType()) {
            @Override
            public void onFinished(FileMessage message, SendBirdException e) {
                if (handler != null) {
                    handler.onSent(message, e);
                }
            }
        });
    }

    /**
     * A message from the current user, pending, with a new request id and the params' common
     * fields.
     */
    private static JsonObject pendingJson(String type, BaseMessageParams params) {
        JsonObject obj = new JsonObject();
        obj.addProperty("type", type);
        // The request id ties the server's ack to this pending message.
        obj.addProperty("req_id", Command.newRequestId());
        obj.addProperty("created_at", System.currentTimeMillis());
        obj.add("user", SendBird.getCurrentUser().toJson$sendbird_release());
        if (params.data != null) {
            obj.addProperty("data", params.data);
        }
        if (params.customType != null) {
            obj.addProperty("custom_type", params.customType);
        }
        obj.addProperty("parent_message_id", params.parentMessageId);
        obj.addProperty("is_reply_to_channel", params.replyToChannel);
        obj.addProperty("sending_status", BaseMessage.SendingStatus.PENDING.getValue());
        return obj;
    }

    /**
     * Sends the pending message over the socket with its request id. The server's ack, the
     * stored message, makes it sent; no ack, or an error, makes a failed copy with the error's
     * code.
     */
    @SuppressWarnings("unchecked")
    private <T extends BaseMessage> T sendPending(final T pending, final InternalHandler<T> handler) {
        // This runs before the command is sent, so the pending message is reported before any ack
        // or failure.
        handler.onPendingCreated(pending);
        // The command type follows the class, matching the type that pendingJson set.
        Command command = new Command(pending instanceof FileMessage ? "FILE" : "MESG", pending.toJson());
        SocketManager.getInstance().sendCommand(command, true, new Command.SendCommandHandler() {
            @Override
            public void onResult(Command ack, boolean fromFallbackApi, SendBirdException e) {
                if (e == null) {
                    // The ack becomes a new object; the pending instance is not updated.
                    handler.onSucceededFromApi((T) BaseMessage.createMessage(ack.getJsonObject(), url, getChannelType()));
                    return;
                }
                // A clone, so the pending instance returned to the caller stays PENDING; onFailed
                // gets both.
                T failed = (T) BaseMessage.clone(pending);
                failed.setSendingStatus(BaseMessage.SendingStatus.FAILED);
                failed.setErrorCode(e.getCode());
                handler.onFailed(pending, failed, e);
            }
        });
        // Returned at once, before the ack; the result reaches only the handler.
        return pending;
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
