/*
 * Reads a file message from its JSON and writes it back, adding the file fields to those the base
 * message handles.
 */
package com.sendbird.android;

import com.sendbird.android.shadow.com.google.gson.JsonObject;

/**
 * A file message ("FILE"): the message fields plus the file's "url", "name", "file_type" and
 * "size".
 */
public class FileMessage extends BaseMessage {
    private final String url;
    private final String name;
    private final String fileType;
    private final int size;

    FileMessage(JsonObject obj, String channelUrl, BaseChannel.ChannelType channelType) {
        super("FILE", obj, channelUrl, channelType);
        // A missing key becomes "" or 0, and toJson() writes all four back. So a JSON without them
        // comes out with "url": "" and "size": 0.
        url = obj.has("url") ? obj.get("url").getAsString() : "";
        name = obj.has("name") ? obj.get("name").getAsString() : "";
        fileType = obj.has("file_type") ? obj.get("file_type").getAsString() : "";
        size = obj.has("size") ? obj.get("size").getAsInt() : 0;
    }

    @Override
    JsonObject toJson() {
        JsonObject obj = super.toJson();
        obj.addProperty("url", url);
        obj.addProperty("name", name);
        obj.addProperty("file_type", fileType);
        obj.addProperty("size", size);
        return obj;
    }
}
