/*
 * Serves pages of group channels for one GroupChannelListQuery. With local caching on, pages come
 * from the memory cache that ChannelSyncManager fills; otherwise they come from the query's own
 * API paging. Constructing it starts the background sync for the query and builds a change-log
 * pager from the same query, and dispose releases that pager. A cache page is cut by sorting the
 * matching cached channels in the query's order and slicing up to limit items from the offset.
 */
package com.sendbird.android;

import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.sendbird.android.handlers.ChannelChangeLogsHandler;
import com.sendbird.android.handlers.Predicate;
import com.sendbird.android.handlers.TokenDataSource;
import com.sendbird.android.log.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

class ChannelRepository {
    private final GroupChannelListQuery query;
    private final ChannelChangeLogsPager changeLogsPager;

    ChannelRepository(@NonNull GroupChannelListQuery query) {
        this.query = query;
        changeLogsPager = new ChannelChangeLogsPager(GroupChannelChangeLogsParams.from(query));
        // Sync begins here, so an early load may find no synced channels yet and has to poll.
        ChannelSyncManager.INSTANCE.startSync(query);
    }

    void dispose() {
        Logger.d(">> ChannelRepository::dispose()");
        changeLogsPager.dispose();
    }

    @NonNull
    Pair<Boolean, List<GroupChannel>> load(int offset) throws Exception {
        if (SendBird.isUsingLocalCaching()) {
            Logger.d(">> ChannelRepository::load() from cache");
            int loopCount = 1;
            boolean hasMore, networkConnected, shouldLoadNext;
            List<GroupChannel> channels;
            do {
                // Read before the completion, so a sync that ends in between is seen completed.
                boolean syncing = ChannelSyncManager.INSTANCE.isSyncing();
                boolean isSyncCompleted = ChannelSyncManager.INSTANCE.isSyncCompleted();
                Pair<Boolean, List<GroupChannel>> results = loadFromCache(offset, isSyncCompleted);
                hasMore = results.first;
                channels = results.second;

                networkConnected = SendBird.getInstance().networkReceiver.isConnected();
                // Keep polling only while sync is still running, nothing has been synced yet for
                // this offset, and the network is up; offline, the cached result is returned at
                // once. A sync that failed, is disabled or never started adds nothing, so the
                // empty page then ends the list.
                shouldLoadNext = !isSyncCompleted && channels.isEmpty() && networkConnected;
                if (shouldLoadNext && !syncing) {
                    hasMore = false;
                    shouldLoadNext = false;
                }
                loopCount++;
                Logger.d("++ loop count=%s, hasMore=%s, channelsSize=%s, isSyncCompleted=%s, networkConnected=%s, shouldLoadNext=%s",
                        loopCount, hasMore, channels.size(), isSyncCompleted, networkConnected, shouldLoadNext);
                // Example: online, syncing, and nothing synced yet for offset 0, so the loop
                // sleeps 500 ms and reads the cache again. It stops once a page is non-empty, sync
                // completes or stops, or the network drops.
                if (shouldLoadNext) {
                    // wait until sync is completed
                    Thread.sleep(500);
                }
            } while (shouldLoadNext);

            // Offline, the cached page is reported with hasMore true whatever the cache slice
            // said.
            return new Pair<>(networkConnected ? hasMore : true, channels);
        }

        Logger.d(">> ChannelRepository::load() from API");
        // The query pages itself; its results still pass through upsertAll, so they reach the
        // memory cache, and the DB for channels that support it, before being returned.
        List<GroupChannel> channels = query.nextBlocking();
        ChannelDataSource.getInstance().upsertAll(channels);
        return new Pair<>(query.hasNext(), channels);
    }

    @NonNull
    private Pair<Boolean, List<GroupChannel>> loadFromCache(int offset, boolean isSyncCompleted) {
        Logger.d(">> ChannelRepository::loadFromCache(). offset: %s, syncCompleted: %s", offset, isSyncCompleted);
        List<GroupChannel> channels;
        if (isSyncCompleted) {
            // After sync completes, every cached group channel matching the query is a candidate;
            // before that, only the URLs the sync manager reports for this order are.
            channels = ChannelDataSource.getInstance().getAllCachedGroupChannels(new Predicate<GroupChannel>() {
                @Override
                public boolean predicate(GroupChannel channel) {
                    return query.belongsTo(channel);
                }
            });
        } else {
            // only the channels synced so far
            Set<String> syncedChannelUrls = ChannelSyncManager.INSTANCE.getSyncedChannelUrls(query.getOrder());
            Logger.d(">> syncedChannels : %s", syncedChannelUrls);
            channels = ChannelDataSource.getInstance().getCachedChannels(syncedChannelUrls, new Predicate<GroupChannel>() {
                @Override
                public boolean predicate(GroupChannel channel) {
                    return query.belongsTo(channel);
                }
            });
        }

        Logger.d("++ syncedChannels size: %s", channels.size());
        // Example with limit 20 and 30 candidates: offset 40 returns here. Offset 30 passes this
        // check, the loop below adds nothing, and hasMore becomes !isSyncCompleted.
        if (offset > channels.size()) {
            // all results are loaded from cache.
            return new Pair(true, Collections.emptyList());
        }

        // Candidates come from an unordered map, so they are sorted on every call; an offset only
        // means something in query order.
        Collections.sort(channels, new Comparator<GroupChannel>() {
            @Override
            public int compare(GroupChannel o1, GroupChannel o2) {
                return GroupChannel.compareTo(o1, o2, query.getOrder(), query.getOrder().getChannelSortOrder());
            }
        });

        int count = 0, limit = query.getLimit();
        List<GroupChannel> results = new ArrayList<>();
        Logger.d("++ current offset=%s, limit=%s", offset, limit);
        // offset serves as the running index. count grows only for channels still matching
        // belongsTo, and the loop stops at limit matches. Example: offset 10, 30 candidates, limit
        // 20 takes indices 10 through 29.
        for (int i = offset; i < channels.size(); i++) {
            GroupChannel channel = channels.get(i);
            if (query.belongsTo(channel)) {
                results.add(channel);
                count++;
            } else {
                BaseMessage message = channel.getLastMessage();
                Logger.d("__ skip lastMessage=%s", message != null ? message.getMessage() : "last message is null");
            }

            offset++;
            if (count >= limit) {
                break;
            }
        }

        // A full page, or any page while sync is incomplete, reports more to load; a short page
        // after completion ends the list, e.g. 15 results with limit 20.
        boolean hasMore = results.size() >= limit || !isSyncCompleted;

        Logger.d("++ offset=%s, results.size=%s, isSyncCompleted=%s, hasMore=%s", offset, results.size(), isSyncCompleted, results.size() >= limit);
        return new Pair(hasMore, results);
    }

    @Nullable
    static BaseChannel getChannelFromCache(@NonNull String channelUrl) {
        Logger.d(">> ChannelRepository::getChannelFromCache(). channelUrl: %s", channelUrl);
        return ChannelDataSource.getInstance().getChannelFromCache(channelUrl);
    }

    void requestChangeLogs(@NonNull TokenDataSource dataSource, @NonNull ChannelChangeLogsHandler handler) {
        Logger.d(">> ChannelRepository::requestChangeLogs()");
        changeLogsPager.request(dataSource, handler);
    }
}
