package com.sendbird.android.model;

/**
 * An uploaded file as it is sent to a channel: where it lies and what the uploader said of it.
 */
public class FileInfo {
    private String url = "";
    private String name = "";
    private String type = "";
    private int size;
    private String customField = "";

    /**
     * Each argument is stored as given, so a null replaces the "" default and a negative size is
     * kept.
     */
    public static FileInfo build(String url, String name, String type, int size, String customField) {
        FileInfo f = new FileInfo();
        f.url = url;
        f.name = name;
        f.type = type;
        f.size = size;
        f.customField = customField;
        return f;
    }

    /**
     * Protected, so instances come from build or a subclass.
     */
    protected FileInfo() {}

    public String getUrl() {
        return url;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public int getSize() {
        return size;
    }

    public String getCustomField() {
        return customField;
    }
}
