/*
 * Keeps a live, sorted view of group channels matching a query and tells a handler which channels
 * were added, updated or deleted. Pages are fetched on a single background worker through the
 * repository and merged into a shared hash set cache. Channel events from the base class and
 * changelog results are checked against the channel that sorts last in the cache and applied to
 * that same set. After a load with no changelog token, or after a reconnect, changelogs are
 * requested with a token or a fallback timestamp taken from loaded pages. Handler callbacks are
 * posted to the UI thread, and dispose cancels the worker, releases the repository and drops the
 * handler.
 */
package com.sendbird.android;

import android.util.Pair;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;
import androidx.annotation.VisibleForTesting;

import com.sendbird.android.handlers.ChannelChangeLogsHandler;
import com.sendbird.android.handlers.CollectionEventSource;
import com.sendbird.android.handlers.GroupChannelCollectionHandler;
import com.sendbird.android.handlers.GroupChannelContext;
import com.sendbird.android.handlers.OnChannelLoadResultHandler;
import com.sendbird.android.handlers.TokenDataSource;
import com.sendbird.android.log.Logger;
import com.sendbird.android.utils.AtomicLongEx;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Class that collects {@link GroupChannel GroupChannels}.
 */
public final class GroupChannelCollection extends BaseCollection {

    private final GroupChannelListQuery query;
    /**
     * A single-thread worker runs loadMore tasks one after another, so each task reads the cache
     * size only after the previous page has been merged.
     */
    private final CancelableExecutorService worker = CancelableExecutorService.Companion.newSingleThreadExecutor("gcc-w");
    private final ChannelRepository repository;
    /**
     * Starts true so the first loadMore goes to the repository; each page's first pair element
     * overwrites it, and dispose forces it to false.
     */
    private final AtomicBoolean hasMore = new AtomicBoolean(true);

    @VisibleForTesting
    final AtomicReference<String> changeLogsToken = new AtomicReference<>("");
    /**
     * Lowered through setIfSmallerOrHasInitialValue as pages load, then handed to the repository
     * as the default timestamp for changelog requests.
     */
    private final AtomicLongEx defaultTs = new AtomicLongEx(0); // Default Timestamp for changelogs request
    /**
     * Unordered set relying on GroupChannel equality; callers get sorted copies from
     * getChannelList, and writers synchronize on the set itself.
     */
    private final HashSet<GroupChannel> channelListCache = new HashSet<>();

    /**
     * Set when a page came back empty while the repository still reported more; checkChanges
     * consumes it with getAndSet(false) so the retry happens once per reconnect.
     */
    private final AtomicBoolean needMoreData = new AtomicBoolean();
    private GroupChannelCollectionHandler handler;
    /**
     * Orders channels by the query's order and its sort direction; used both for the public list
     * and for finding the channel that sorts last.
     */
    private final Comparator<GroupChannel> groupChannelComparator = new Comparator<GroupChannel>() {
        @Override
        public int compare(GroupChannel o1, GroupChannel o2) {
            return GroupChannel.compareTo(o1, o2, query.getOrder(), query.getOrder().getChannelSortOrder());
        }
    };

    /**
     * Private constructor of GroupChannelCollection.
     *
     * @param query    a {@link GroupChannelListQuery GroupChannelListQuery} object, set the order of the result list using target {@link GroupChannelListQuery.Order}.
     */
    private GroupChannelCollection(@NonNull GroupChannelListQuery query) {
        this.query = query;
        // The repository is built from the same query, so its pages follow the order this
        // comparator expects.
        repository = new ChannelRepository(query);

        registerEventHandler();

        // Lifecycle becomes INITIALIZED only after the event handler is registered, so isLive
        // callers never see a live collection without event wiring.
        setCollectionLifecycle(CollectionLifecycle.INITIALIZED);
    }

    /**
     * Returns an empty list when not live; otherwise copies the set under its lock and sorts the
     * copy outside it, so the caller owns a fresh list.
     */
    public List<GroupChannel> getChannelList() {
        if (!isLive()) return Collections.emptyList();

        List<GroupChannel> newList;
        synchronized (channelListCache) {
            newList = new ArrayList<>(channelListCache);
        }
        Collections.sort(newList, groupChannelComparator);

        return newList;
    }

    /**
     * Checks whether more channels can be loaded.
     * @return {@code true} if the collection is live and more channels may be loaded,
     * {@code false} otherwise.
     */
    public boolean hasMore() {
        // Reports false after dispose even though the flag is also cleared there, because isLive
        // is checked first.
        if (!isLive()) return false;

        return hasMore.get();
    }

    @NonNull
    private UpdateAction calculateUpdateAction(@NonNull GroupChannel channel, @Nullable GroupChannel baseChannel) {
        Logger.d("++ calculateUpdateAction(). channel: %s, baseChannel: %s", channel.getUrl(), baseChannel == null ? null : baseChannel.getUrl());

        final boolean belongsTo = query.belongsTo(channel);

        if (channelListCache.isEmpty() || baseChannel == null) {
            return belongsTo ? UpdateAction.ADD : UpdateAction.NONE;
        }

        final boolean contains = channelListCache.contains(channel);

        Logger.d("++ contains = %s, belongsTo = %s", contains, belongsTo);

        if (belongsTo && shouldAddChannelToView(channel, baseChannel)) {
            return (contains) ? UpdateAction.UPDATE : UpdateAction.ADD;
        } else {
            return (contains) ? UpdateAction.DELETE : UpdateAction.NONE;
        }
    }

    @AnyThread
    private void notifyDataSetChanged() {
    }

    /**
     * Clean up the resources used for this {@code GroupChannelCollection} instance.
     */
    @Override
    public void dispose() {
        // Runs under lifecycleLock so teardown cannot interleave with other lifecycle changes;
        // cancelAll(true) interrupts a running load, and clearing the handler makes already-posted
        // UI runnables return without notifying.
        synchronized (lifecycleLock) {
            Logger.i(">> GroupChannelCollection::dispose()");

            super.dispose();

            worker.cancelAll(true);
            worker.shutdown();

            repository.dispose();
            hasMore.set(false);
            handler = null;
        }
    }

    @Override
    protected void onReconnected() {
        checkChanges();
    }

    private void checkChanges() {
        Logger.d("++ GroupChannelCollection::checkChanges(). needMore: %s", needMoreData.get());

        // Retries a load that stalled on an empty page and reports its channels as added with the
        // changelog source; requestChangeLogs runs immediately after, not after that asynchronous
        // load finishes.
        if (needMoreData.getAndSet(false)) {
            loadMore(new OnChannelLoadResultHandler() {
                @Override
                @UiThread
                public void onResult(@Nullable List<GroupChannel> channelList, @Nullable SendBirdException e) {
                    if (channelList == null || handler == null) return;

                    handler.onChannelsAdded(new GroupChannelContext(CollectionEventSource.CHANNEL_CHANGELOG), channelList);
                }
            });
        }

        requestChangeLogs();
    }

    /**
     * If a channel is deleted, this method will execute.
     *
     * @param eventSource the source of event.
     * @param groupChannel   the channel which involved on the event.
     */
    @UiThread
    @Override
    protected void onChannelDeleted(@NonNull CollectionEventSource eventSource, @NonNull GroupChannel groupChannel) {
        Logger.i(">> GroupChannelCollection::onChannelDeleted() source : %s", eventSource);
        // Notifies only when the channel really left the cache, although the message sync entry is
        // removed either way.
        if (deleteChannelsFromCache(Collections.singletonList(groupChannel))) {
            notifyChannelsDeleted(new GroupChannelContext(eventSource), Collections.singletonList(groupChannel.getUrl()));
            notifyDataSetChanged();
        }
    }

    @Override
    @UiThread
    protected void onChannelDeleted(@NonNull CollectionEventSource eventSource, @NonNull String channelUrl) {
        // Finds the cached instance with this URL under the lock, then delegates outside it; an
        // unknown URL is ignored with no notification.
        GroupChannel channel = null;
        synchronized (channelListCache) {
            for (GroupChannel groupChannel : channelListCache) {
                if (groupChannel.getUrl().equals(channelUrl)) {
                    channel = groupChannel;
                    break;
                }
            }
        }

        if (channel != null) {
            onChannelDeleted(eventSource, channel);
        }
    }

    /**
     * If a channel is updated, this method will execute.
     *
     * @param eventSource   the source of event.
     * @param groupChannel     the channel which involved on the event.
     */
    @Override
    protected void onChannelUpdated(@NonNull CollectionEventSource eventSource, @NonNull GroupChannel groupChannel) {
        Logger.i(">> GroupChannelCollection::onChannelUpdated() source : %s", eventSource);

        // Wraps the single channel in a list so it goes through the same classification as batch
        // updates.
        final GroupChannelCacheUpsertResults result = upsertChannelsToCache(eventSource, Collections.singletonList(groupChannel));
        notifyCacheApplyResults(result);
    }

    @UiThread
    @Override
    protected void onChannelsUpdated(@NonNull CollectionEventSource eventSource, @NonNull List<GroupChannel> groupChannels) {
        Logger.i(">> GroupChannelCollection::onChannelsUpdated() source : %s", eventSource);

        final GroupChannelCacheUpsertResults result = upsertChannelsToCache(eventSource, groupChannels);

        notifyCacheApplyResults(result);
    }

    @NonNull
    private GroupChannelCacheUpsertResults upsertChannelsToCache(@NonNull CollectionEventSource eventSource, @NonNull List<GroupChannel> groupChannels) {
        Logger.d("source: %s, channels: %s", eventSource, groupChannels.size());

        List<GroupChannel> addedChannels = new ArrayList<>();
        List<GroupChannel> updatedChannels = new ArrayList<>();
        List<GroupChannel> deletedChannels = new ArrayList<>();

        if (groupChannels.size() > 0) {
            // The base channel is read once before the loop, so every channel in the batch is
            // compared with the same cached channel even if earlier ones in the batch are added.
            GroupChannel baseChannel = getOldestChannel();

            for (GroupChannel groupChannel : groupChannels) {
                switch (calculateUpdateAction(groupChannel, baseChannel)) {
                    case ADD: {
                        addedChannels.add(groupChannel);
                        break;
                    }
                    case UPDATE: {
                        updatedChannels.add(groupChannel);
                        break;
                    }
                    case DELETE: {
                        deletedChannels.add(groupChannel);
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }

            addChannelToCache(addedChannels);
            updateChannelToCache(updatedChannels);
            deleteChannelsFromCache(deletedChannels);

            return new GroupChannelCacheUpsertResults(eventSource, addedChannels, updatedChannels, deletedChannels);
        }

        return new GroupChannelCacheUpsertResults(eventSource);
    }

    /**
     * Takes the first channel of a loaded page; for LATEST_LAST_MESSAGE order with a last message
     * it uses that message's createdAt, otherwise the channel's createdAt.
     */
    private void setDefaultChangeLogsTimestamp(@NonNull List<GroupChannel> channels) {
        if (!channels.isEmpty()) {
            final GroupChannel channel = channels.get(0);
            if (query.getOrder() == GroupChannelListQuery.Order.LATEST_LAST_MESSAGE) {
                BaseMessage lastMessage = channel.getLastMessage();
                if (lastMessage != null) {
                    Logger.d("===== last message=%s, createdAt=%s", lastMessage.getMessage(), lastMessage.getCreatedAt());
                    defaultTs.setIfSmallerOrHasInitialValue(lastMessage.getCreatedAt());
                    return;
                }
            }
            defaultTs.setIfSmallerOrHasInitialValue(channel.getCreatedAt());
        } else {
            // An empty page falls back to a stored base timestamp, and zero is treated as absent
            // so the current value is left unchanged.
            final long changelogBaseTs = LocalCachePrefs.getLong("KEY_CHANGELOG_BASE_TS");
            Logger.d("changelogBaseTs=%s", changelogBaseTs);
            if (changelogBaseTs != 0) {
                defaultTs.setIfSmallerOrHasInitialValue(changelogBaseTs);
            }
        }
    }


    /**
     * Fetches the next result set and passes the newly fetched {@link GroupChannel}s to the handler if the collection hasn't been disposed yet.
     */
    public void loadMore(@Nullable final OnChannelLoadResultHandler resultHandler) {
        Logger.d(">> GroupChannelCollection::loadMore()");
        // With no more pages or after dispose, answers on the UI thread without touching the
        // worker: an error if disposed, otherwise an empty list.
        if (!hasMore() || !isLive()) {
            SendBird.runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    if (resultHandler == null) return;

                    if (!isLive()) {
                        resultHandler.onResult(null, new SendBirdException("Collection has been disposed.", 800600));
                    } else {
                        resultHandler.onResult(new ArrayList<GroupChannel>(), null);
                    }
                }
            });
            return;
        }

        // The task checks liveness and hasMore again because either may change between submit and
        // run; throwIfNotLive throws into the catch and becomes the reported error.
        worker.submit(new Runnable() {
            @Override
            public void run() {
                List<GroupChannel> filteredChannels = new ArrayList<>();
                SendBirdException error = null;
                try {
                    throwIfNotLive();

                    if (!hasMore.get()) {
                        filteredChannels = Collections.emptyList();
                        // Returning inside try still runs finally, so the handler receives this
                        // empty list.
                        return;
                    }

                    Logger.d(">> GroupChannelCollection::loadMore() hasMore=%s", hasMore.get());
                    // Repeats while the repository has more pages, the page added nothing new and
                    // the network is connected. Example: a page of 10 already cached through
                    // changelogs, with more pending, loads the next page at once instead of
                    // returning an empty result.
                    do {
                        // Passes the number of cached channels, so the value grows as each page is
                        // merged.
                        Pair<Boolean, List<GroupChannel>> items = repository.load(channelListCache.size());

                        hasMore.set(items.first);
                        List<GroupChannel> channels = items.second;

                        // Only channels not yet cached are returned to the caller, but the whole
                        // page is added to the cache below so newer copies replace cached ones.
                        for (GroupChannel channel : channels) {
                            if (!channelListCache.contains(channel)) {
                                filteredChannels.add(channel);
                            }
                        }

                        setDefaultChangeLogsTimestamp(channels);
                        if (!channels.isEmpty()) {
                            addChannelToCache(channels);
                        }

                        Logger.d("++ load next result hasMore=%s, result size=%s, filteredSize=%s, limit=%s",
                                hasMore, channels.size(), filteredChannels.size(), query.getLimit());

                        needMoreData.set(hasMore.get() && channels.isEmpty());
                    } while (hasMore.get() && filteredChannels.isEmpty() && SendBird.getInstance().networkReceiver.isConnected());

                    // After a load, changelogs are requested only while no token has been stored.
                    final String token = changeLogsToken.get();
                    if (token == null || token.isEmpty()) {
                        requestChangeLogs();
                    }
                } catch (Exception e) {
                    // Any failure is wrapped; channels gathered before it are not delivered
                    // because the handler then receives only the error.
                    error = new SendBirdException(e);
                } finally {
                    // Copies into finals for the UI runnable; the handler sees exactly one
                    // callback per loadMore.
                    final List<GroupChannel> finalChannels = filteredChannels;
                    final SendBirdException finalError = error;
                    SendBird.runOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            if (resultHandler != null) {
                                if (finalError != null) {
                                    resultHandler.onResult(null, finalError);
                                } else {
                                    resultHandler.onResult(finalChannels, null);
                                }
                            }

                            if (finalError == null) {
                                notifyDataSetChanged();
                            }
                        }
                    });
                }
            }
        });
    }

    @VisibleForTesting
    void requestChangeLogs() {
        Logger.d("++ GroupChannelCollection::requestChangeLogs()");

        List<GroupChannel> currentChannelList;
        synchronized (channelListCache) {
            currentChannelList = new ArrayList<>(channelListCache);
        }
        if (!currentChannelList.isEmpty()) {
            Collections.sort(currentChannelList, groupChannelComparator);
            MessageSyncManager.INSTANCE.add(currentChannelList);
        }

        repository.requestChangeLogs(new TokenDataSource() {
            @Override
            public void invalidateToken() {
                changeLogsToken.set(null);
            }

            @Override
            public String getToken() {
                return changeLogsToken.get();
            }

            @Override
            public long getDefaultTimestamp() {
                long ts = defaultTs.get();
                Logger.d(">> GroupChannelCollection::getDefaultTimestamp() ts=%s", ts);
                return ts;
            }
        }, new ChannelChangeLogsHandler() {
            @Override
            public void onResult(@NonNull List<GroupChannel> updatedChannels, @NonNull List<String> deletedChannelUrls, @Nullable String token, boolean hasMore) {
                Logger.d("++ updatedChannels size=%s, deletedChannelUrls size=%s, token=%s", updatedChannels.size(), deletedChannelUrls.size(), token);
                changeLogsToken.set(token);

                final GroupChannelCacheUpsertResults result = upsertChannelsToCache(CollectionEventSource.CHANNEL_CHANGELOG, updatedChannels);
                // Deleted URLs are resolved to cached channels; unknown URLs drop out, and
                // duplicates with channels already classified as DELETE collapse in the merge.
                result.addDeletedChannels(deleteChannelUrlsFromCache(deletedChannelUrls));

                notifyCacheApplyResults(result);
            }

            @Override
            public void onError(@NonNull SendBirdException e) {
                // Ignore error
            }
        });
    }

    @Nullable
    private GroupChannel getOldestChannel() {
        Logger.d("getOldestChannel()");
        if (channelListCache.isEmpty()) {
            return null;
        }

        List<GroupChannel> channels;
        synchronized (channelListCache) {
            channels = new ArrayList<>(channelListCache);
        }
        return getOldestChannel(channels);
    }

    @Nullable
    private GroupChannel getOldestChannel(@NonNull List<GroupChannel> channelList) {
        Logger.d("getOldestChannel(). channels: %s", channelList.size());
        if (channelList.isEmpty()) {
            return null;
        }

        // Sorts the given list in place, so callers pass a copy.
        Collections.sort(channelList, groupChannelComparator);
        GroupChannel lastChannel = channelList.get(channelList.size() - 1);

        Logger.d("oldest channel: %s", lastChannel.getUrl());
        return lastChannel;
    }

    /**
     * True when there is no base, when no more pages remain so the whole result set is loaded, or
     * when the channel sorts at or before the base (compareTo <= 0). Reads hasMore(), so after
     * dispose the second condition holds.
     */
    private boolean shouldAddChannelToView(@NonNull GroupChannel channel, @Nullable GroupChannel baseChannel) {
        Logger.d("baseChannel=%s,\nhasMore=%s,\ncompareTo=%s,\norder=%s", baseChannel, hasMore(), GroupChannel.compareTo(channel, baseChannel, query.getOrder(), query.getOrder().getChannelSortOrder()), query.getOrder());
        return baseChannel == null || !hasMore() || GroupChannel.compareTo(channel, baseChannel, query.getOrder(), query.getOrder().getChannelSortOrder()) <= 0;
    }

    private void addChannelToCache(@NonNull List<GroupChannel> channels) {
        Logger.d("adding channels: %s", channels.size());
        if (channels.isEmpty()) return;

        synchronized (channelListCache) {
            // HashSet.addAll keeps an existing equal element, so removing first is what swaps in
            // the newer instances; they are then registered for message sync.
            channelListCache.removeAll(channels);
            channelListCache.addAll(channels);
        }

        MessageSyncManager.INSTANCE.add(channels);
    }

    private void updateChannelToCache(@NonNull List<GroupChannel> channels) {
        Logger.d("updating channels: %s", channels.size());
        if (channels.isEmpty()) return;

        synchronized (channelListCache) {
            // Re-adds only when something was removed; callers pass channels already classified as
            // cached, so all of them are replaced.
            if (channelListCache.removeAll(channels)) {
                channelListCache.addAll(channels);
            }
        }
    }

    /**
     * @param channels    channels to delete
     * @return    true if cache was changed, otherwise false
     */
    private boolean deleteChannelsFromCache(@NonNull List<GroupChannel> channels) {
        Logger.d("deleting channels: %s", channels.size());
        // Message sync entries are deleted for every URL even if the channel is not cached; the
        // return value reflects only whether the set changed.
        if (channels.isEmpty()) return false;

        for (GroupChannel channel : channels) {
            MessageSyncManager.INSTANCE.delete(channel.getUrl());
        }

        synchronized (channelListCache) {
            return channelListCache.removeAll(channels);
        }
    }

    private List<GroupChannel> deleteChannelUrlsFromCache(@NonNull List<String> channelUrls) {
        Logger.d("deleting channels: %s", channelUrls.size());
        // Collects the cached channels whose URL is listed and removes them, returning them so
        // they can be reported; returns an empty list when none match.
        if (channelUrls.isEmpty()) return Collections.emptyList();

        MessageSyncManager.INSTANCE.delete(channelUrls);

        synchronized (channelListCache) {
            List<GroupChannel> channelList = new ArrayList<>();
            for (GroupChannel channel : channelListCache) {
                if (channelUrls.contains(channel.getUrl())) {
                    channelList.add(channel);
                }
            }
            if (!channelList.isEmpty()) {
                channelListCache.removeAll(channelList);
                return channelList;
            }
        }

        return Collections.emptyList();
    }

    @AnyThread
    private void notifyCacheApplyResults(@NonNull final GroupChannelCacheUpsertResults cacheApplyResults) {
        // Checks before posting and reads the handler again on the UI thread, since dispose may
        // clear it in between. Notifies in the order added, updated, deleted, with deletions
        // reported by URL.
        if (!isLive() || handler == null) return;

        SendBird.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                final GroupChannelCollectionHandler finalHandler = handler;

                if (finalHandler == null) return;

                if (cacheApplyResults.getAddedChannels().size() > 0) {
                    Logger.i("notify added: [%s] %s", cacheApplyResults.context.getCollectionEventSource(), cacheApplyResults.getAddedChannels().size());
                    finalHandler.onChannelsAdded(cacheApplyResults.getContext(), cacheApplyResults.getAddedChannels());
                }

                if (cacheApplyResults.getUpdatedChannels().size() > 0) {
                    Logger.i("notify updated: [%s] %s", cacheApplyResults.context.getCollectionEventSource(), cacheApplyResults.getUpdatedChannels().size());
                    finalHandler.onChannelsUpdated(cacheApplyResults.getContext(), cacheApplyResults.getUpdatedChannels());
                }

                if (cacheApplyResults.getDeletedChannels().size() > 0) {
                    Logger.i("notify deleted: [%s] %s", cacheApplyResults.context.getCollectionEventSource(), cacheApplyResults.getDeletedChannelUrls().size());
                    notifyChannelsDeleted(cacheApplyResults.getContext(), cacheApplyResults.getDeletedChannelUrls());
                }

                if (cacheApplyResults.hasChanges()) {
                    notifyDataSetChanged();
                }
            }
        });
    }

    @UiThread
    private void notifyChannelsDeleted(@NonNull GroupChannelContext context, @NonNull List<String> channelUrls) {
        // Guards direct UI-thread callers the same way, so no deletion reaches a handler after
        // dispose.
        if (!isLive() || handler == null) return;

        handler.onChannelsDeleted(context, channelUrls);
    }

    @Nullable
    static BaseChannel getChannelFromCache(@NonNull String channelUrl) {
        return ChannelRepository.getChannelFromCache(channelUrl);
    }

    /**
     * Sets a {@link GroupChannelCollectionHandler GroupChannelCollectionHandler} object to listen to the events take place in this collection.
     *
     * @param handler a {@link GroupChannelCollectionHandler GroupChannelCollectionHandler} object to listen to the events take place in this collection.
     */
    public void setGroupChannelCollectionHandler(@Nullable GroupChannelCollectionHandler handler) {
        // A disposed collection ignores the call with a warning; passing null clears the handler.
        if (isDisposed()) {
            Logger.w("GroupChannelCollectionHandler is not set because collection has been disposed");
            return;
        }

        this.handler = handler;
    }

    /**
     * Gets a comparator for default order.
     */
    public Comparator<GroupChannel> getComparator() {
        // Builds a new comparator for this query's order, matching the internal one used for
        // sorting.
        return getGroupChannelComparator(query.getOrder());
    }

    /**
     * Gets a comparator for each order.
     */
    public static Comparator<GroupChannel> getGroupChannelComparator(@NonNull final GroupChannelListQuery.Order groupChannelListQueryOrder) {
        return new Comparator<GroupChannel>() {
            @Override
            public int compare(GroupChannel o1, GroupChannel o2) {
                return GroupChannel.compareTo(o1, o2, groupChannelListQueryOrder, groupChannelListQueryOrder.getChannelSortOrder());
            }
        };
    }

    /**
     * Without a query it uses the list query returned by createMyGroupChannelListQuery; build
     * hands the collection query.copy() and then applies the handler through the public setter.
     */
    public static class Builder {
        private final GroupChannelListQuery query;
        private GroupChannelCollectionHandler handler;

        public Builder() {
            this(GroupChannel.createMyGroupChannelListQuery());
        }

        public Builder(@NonNull GroupChannelListQuery query) {
            this.query = query;
        }

        @NonNull
        public Builder setGroupChannelCollectionHandler(@Nullable GroupChannelCollectionHandler handler) {
            this.handler = handler;

            return this;
        }

        @NonNull
        public GroupChannelCollection build() {
            GroupChannelCollection collection = new GroupChannelCollection(query.copy());
            collection.setGroupChannelCollectionHandler(handler);

            return collection;
        }
    }

    /**
     * One event's classified channel lists plus a context built from the event source, consumed by
     * notifyCacheApplyResults.
     */
    private static class GroupChannelCacheUpsertResults {
        @NonNull private final GroupChannelContext context;
        @NonNull private final List<GroupChannel> addedChannels;
        @NonNull private final List<GroupChannel> updatedChannels;
        @NonNull private List<GroupChannel> deletedChannels;

        private GroupChannelCacheUpsertResults(@NonNull CollectionEventSource eventSource) {
            this.context = new GroupChannelContext(eventSource);
            this.addedChannels = new ArrayList<>();
            this.updatedChannels = new ArrayList<>();
            this.deletedChannels = new ArrayList<>();
        }

        private GroupChannelCacheUpsertResults(@NonNull CollectionEventSource eventSource,
                                               @NonNull List<GroupChannel> addedChannels,
                                               @NonNull List<GroupChannel> updatedChannels,
                                               @NonNull List<GroupChannel> deletedChannels) {
            this.context = new GroupChannelContext(eventSource);
            this.addedChannels = addedChannels;
            this.updatedChannels = updatedChannels;
            this.deletedChannels = deletedChannels;
        }

        @NonNull
        private List<String> getDeletedChannelUrls() {
            List<String> deletedChannelUrls = new ArrayList<>();
            for (GroupChannel groupChannel : deletedChannels) {
                deletedChannelUrls.add(groupChannel.getUrl());
            }

            return deletedChannelUrls;
        }

        @NonNull
        private GroupChannelContext getContext() {
            return context;
        }

        @NonNull
        private List<GroupChannel> getAddedChannels() {
            return addedChannels;
        }

        @NonNull
        private List<GroupChannel> getUpdatedChannels() {
            return updatedChannels;
        }

        @NonNull
        private List<GroupChannel> getDeletedChannels() {
            return deletedChannels;
        }

        private boolean hasChanges() {
            return !addedChannels.isEmpty() ||
                   !updatedChannels.isEmpty() ||
                   !deletedChannels.isEmpty();
        }

        /**
         * Merges through a HashSet, so channels already present are not duplicated and the list
         * order is not kept; an empty input leaves the list untouched.
         */
        private void addDeletedChannels(@NonNull List<GroupChannel> deletedChannels) {
            if (deletedChannels.isEmpty()) return;

            Set<GroupChannel> resultSet = new HashSet<>(this.deletedChannels);
            resultSet.addAll(deletedChannels);

            this.deletedChannels = new ArrayList<>(resultSet);
        }
    }
}
