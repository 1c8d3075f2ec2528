/*
 * Holds the fields shared by the message kinds and dispatches raw commands to the matching
 * builder. parse reads a command string, then picks Message, SystemMessage, FileLink or
 * BroadcastMessage by the MESG, SYSM, FILE or BRDM code. Subclasses call setPresent and the parse
 * helpers during their own build. Each helper reads its key only when it is present, so on a new
 * object a missing msg_id, ts or channel_id leaves the field at 0.
 */
package com.sendbird.android.model;

import com.sendbird.android.Command;
import com.sendbird.android.SendBird;
import com.sendbird.android.shadow.com.google.gson.JsonElement;

public abstract class MessageModel {
    /**
     * True by default; isPast reports the opposite.
     */
    protected boolean present = true;
    protected long messageId;
    protected long messageTimestamp;
    protected long channelId;

    public void setPresent(boolean present) {
        this.present = present;
    }

    public boolean isPast() {
        return !present;
    }

    public boolean isPresent() {
        return present;
    }

    public boolean hasMessageId() {
        // A payload without msg_id leaves the id at 0, so this reads false.
        return messageId > 0;
    }

    public long getMessageId() {
        return this.messageId;
    }

    public long getTimestamp() {
        return messageTimestamp;
    }

    protected void parseMessageId(JsonElement json) {
        if (json.isJsonObject()) {
            if (json.getAsJsonObject().has("msg_id")) {
                this.messageId = json.getAsJsonObject().get("msg_id").getAsLong();
            }
        }
    }

    protected void parseMessageTimestamp(JsonElement json) {
        if (json.isJsonObject()) {
            if (json.getAsJsonObject().has("ts")) {
                this.messageTimestamp = json.getAsJsonObject().get("ts").getAsLong();
            }
        }
    }

    protected void parseChannelId(JsonElement json) {
        if (json.isJsonObject()) {
            if (json.getAsJsonObject().has("channel_id")) {
                this.channelId = json.getAsJsonObject().get("channel_id").getAsLong();
            }
        }
    }

    public long getChannelId() {
        return this.channelId;
    }

    public static MessageModel parse(String data, boolean present) {
        // With the debug flag on, the raw command is printed before parsing.
        if (SendBird.DEBUG) {
            System.out.println(data);
        }
        Command cmd = Command.parse(data);

        if (cmd.getCommand().equals("MESG")) {
            return Message.build(cmd.getJsonElement(), present);
        }
        if (cmd.getCommand().equals("SYSM")) {
            return SystemMessage.build(cmd.getJsonElement(), present);
        }
        if (cmd.getCommand().equals("FILE")) {
            return FileLink.build(cmd.getJsonElement(), present);
        }
        if (cmd.getCommand().equals("BRDM")) {
            return BroadcastMessage.build(cmd.getJsonElement(), present);
        }

        // An unrecognised command code gives null, as does a failing Message, FileLink or
        // BroadcastMessage build.
        return null;
    }

}
