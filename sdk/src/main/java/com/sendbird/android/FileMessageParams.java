package com.sendbird.android;

import com.sendbird.android.shadow.com.google.gson.JsonElement;
import com.sendbird.android.shadow.com.google.gson.JsonPrimitive;
import com.sendbird.android.shadow.com.google.gson.JsonSerializationContext;
import com.sendbird.android.shadow.com.google.gson.JsonSerializer;

import java.io.File;
import java.lang.reflect.Type;
import java.util.List;

/**
 * A file message to send: a file's URL or the file itself, with its name, type, size and the
 * thumbnail sizes wanted.
 */
public class FileMessageParams extends BaseMessageParams {
    public static class ThumbnailSize {
        final int maxWidth;
        final int maxHeight;

        public ThumbnailSize(int maxWidth, int maxHeight) {
            this.maxWidth = maxWidth;
            this.maxHeight = maxHeight;
        }
    }

    /**
     * Writes a file as its path and a URL as it is.
     */
    static class FileUrlOrFileAdapter implements JsonSerializer<Object> {
        @Override
        public JsonElement serialize(Object src, Type typeOfSrc, JsonSerializationContext context) {
            if (src instanceof File) {
                return new JsonPrimitive(((File) src).getPath());
            }
            return context.serialize(src);
        }
    }

    // A String URL or a File.
    Object fileUrlOrFile;
    String fileName;
    String mimeType;
    /**
     * Boxed, so an unset size stays null, apart from a size of 0.
     */
    Integer fileSize;
    List<ThumbnailSize> thumbnailSizes;

    public FileMessageParams setFileUrl(String fileUrl) {
        // Replaces any File set earlier, since both share one field.
        this.fileUrlOrFile = fileUrl;
        return this;
    }
}
