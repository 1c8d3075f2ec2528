package com.sendbird.android;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.sendbird.android.shadow.com.google.gson.JsonObject;

import java.util.List;

/**
 * Which updated channels a group channel changelog request returns: those of the custom types, if
 * any are given, and empty or frozen ones only when included.
 */
final class GroupChannelChangeLogsParams {
    @Nullable
    private List<String> customTypes;
    /**
     * Both default to true, so the unfiltered params ask for empty and frozen channels too.
     */
    private boolean includeEmpty = true;
    private boolean includeFrozen = true;

    private GroupChannelChangeLogsParams() {
    }

    /**
     * The filters of the query that the changelogs keep up to date.
     */
    @NonNull
    static GroupChannelChangeLogsParams from(@NonNull GroupChannelListQuery query) {
        GroupChannelChangeLogsParams params = new GroupChannelChangeLogsParams();
        params.customTypes = query.getCustomTypesFilter();
        params.includeEmpty = query.isIncludeEmpty();
        params.includeFrozen = query.isIncludeFrozen();
        return params;
    }

    @NonNull
    static GroupChannelChangeLogsParams createGroupChannelChangeLogsParamsWithoutFilter() {
        return new GroupChannelChangeLogsParams();
    }

    @NonNull
    JsonObject toJson() {
        JsonObject body = new JsonObject();
        // custom_types is sent only when a filter list is set; an empty list is still sent, as an
        // empty array.
        if (customTypes != null) {
            body.add("custom_types", APIClient.toJsonArray(customTypes));
        }
        body.addProperty("show_empty", includeEmpty);
        body.addProperty("show_frozen", includeFrozen);
        return body;
    }
}
