/*
 * Declares the storage contract for GroupChannel objects, keyed by channel URL for single reads
 * and deletes. It covers single and bulk upserts, updates and deletes, a count, the latest channel
 * for a given list order, a query-driven fetch that also takes an offset, a fetch of all rows, and
 * a full clear.
 */
package com.sendbird.android.db;

import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.sendbird.android.GroupChannel;
import com.sendbird.android.GroupChannelListQuery;

import java.util.Collection;
import java.util.List;

public interface GroupChannelDao {

    @Nullable
    GroupChannel get(@NonNull String channelUrl);

    @Nullable
    GroupChannel getLatestChannel(@NonNull GroupChannelListQuery.Order order);

    int count();

    long upsert(@NonNull GroupChannel channel);

    long update(@NonNull GroupChannel channel);

    boolean upsertAll(@NonNull Collection<GroupChannel> channels);

    int delete(@NonNull String channelUrl);

    int deleteAll(@NonNull List<String> channelUrls);

    @NonNull
    Pair<Integer, List<GroupChannel>> fetchFromQuery(@NonNull GroupChannelListQuery query, int offset);

    @NonNull
    List<GroupChannel> fetchAll();

    void clear();
}
