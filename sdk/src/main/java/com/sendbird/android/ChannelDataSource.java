/*
 * Keeps each known channel in a process-wide map keyed by channel URL, and mirrors group channels
 * into the local database through GroupChannelDao jobs from BaseDataSource. Every write method
 * puts the channel into the memory map first, then queues a DB job only when the channel
 * qualifies. apply merges server JSON into the cached object under a dirty-flag rule. upsert(type,
 * el, dirty) chains apply and upsert to store the result. Deletes also remove the channel's
 * messages through MessageDataSource, and message-chunk resets dispose sync state in
 * MessageSyncManager before persisting.
 */
package com.sendbird.android;

import android.text.TextUtils;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import com.sendbird.android.db.GroupChannelDao;
import com.sendbird.android.handlers.Predicate;
import com.sendbird.android.log.Logger;
import com.sendbird.android.shadow.com.google.gson.JsonElement;
import com.sendbird.android.shadow.com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

class ChannelDataSource extends BaseDataSource<GroupChannelDao> {
    private ChannelDataSource() {
    }

    /**
     * Returns the single instance; the JVM initializes the holder class on the first call, which
     * creates the instance exactly once without explicit locking.
     */
    public static ChannelDataSource getInstance() {
        return ChannelDataSource.ChannelCacheHolder.INSTANCE;
    }

    private static class ChannelCacheHolder {
        private static final ChannelDataSource INSTANCE = new ChannelDataSource();
    }

    /**
     * Maps channel URL to the live channel object shared by all callers; a later put for the same
     * URL replaces the earlier object, and ConcurrentHashMap rejects null keys and values.
     */
    private final ConcurrentHashMap<String, BaseChannel> channelCache = new ConcurrentHashMap();

    @WorkerThread
    boolean clearDb() {
        Logger.d(">> ChannelDataSource::clearDb()");
        // Empties the channel table through the forced DB job variant and yields true from the
        // job; the memory map is not touched here, clearMemoryCache handles that separately.
        return addDBJobForced(new BaseDataSource.DBJob<GroupChannelDao, Boolean>() {
            @Override
            public Boolean call(GroupChannelDao dao) {
                dao.clear();
                return true;
            }
        }, true, true);
    }

    @AnyThread
    void clearMemoryCache() {
        Logger.d(">> ChannelDataSource::clearCache()");
        // Drops only the in-memory map; database rows remain, and loadAll can read them back.
        channelCache.clear();
    }

    @Override
    GroupChannelDao getDao() {
        return DB.getDB().getChannelDao();
    }

    @WorkerThread
    void loadAll() {
        Logger.d(">> ChannelDataSource::loadAll()");
        // Fills the memory map from every row the DAO returns; an object already in memory under
        // the same URL is replaced by the freshly read one.
        addDBJob(new BaseDataSource.DBJob<GroupChannelDao, Void>() {
            @Override
            public Void call(GroupChannelDao dao) {
                List<GroupChannel> list = dao.fetchAll();
                Iterator<GroupChannel> it = list.iterator();
                while (it.hasNext()) {
                    GroupChannel channel = it.next();
                    putChannelToMemoryCache(channel);
                }

                Logger.d("load all channel finished()");
                return null;
            }
        }, null);
    }

    @WorkerThread
    boolean updateChannelsBlocking(@NonNull final List<GroupChannel> updated) {
        Logger.d(">> ChannelDataSource::updateChannels(). size: %s", updated.size());

        // The memory map is updated even when local caching is off, so in-memory lookups see the
        // new channels in either mode.
        for (BaseChannel baseChannel: updated)
            putChannelToMemoryCache(baseChannel);

        // Without local caching nothing is written and false is returned; otherwise the result
        // comes from the DAO's upsertAll job.
        if (!SendBird.isUsingLocalCaching()) {
            return false;
        }

        return addDBJob(new BaseDataSource.DBJob<GroupChannelDao, Boolean>() {
            @Override
            public Boolean call(GroupChannelDao dao) {
                return dao.upsertAll(updated);
            }
        }, false);
    }

    @WorkerThread
    @NonNull
    BaseChannel update(@NonNull final BaseChannel channel) {
        Logger.d(">> ChannelDataSource::update() [%s]", channel.getUrl());
        putChannelToMemoryCache(channel);

        // Only group channels are written to the DB; any other channel type lives in memory only
        // and is returned as passed in.
        if (channel instanceof GroupChannel) {
            return addDBJob(new BaseDataSource.DBJob<GroupChannelDao, BaseChannel>() {
                @Override
                public BaseChannel call(GroupChannelDao dao) {
                    dao.update((GroupChannel) channel);
                    return channel;
                }
            }, channel);
        }

        return channel;
    }

    @WorkerThread
    @NonNull
    BaseChannel upsert(@NonNull final BaseChannel channel) {
        Logger.d(">> ChannelDataSource::upsert() [%s]", channel.getUrl());
        putChannelToMemoryCache(channel);

        // The cast inside the job relies on isLocalCachingSupported being true only for
        // GroupChannel instances.
        if (channel.isLocalCachingSupported()) {
            return addDBJob(new BaseDataSource.DBJob<GroupChannelDao, BaseChannel>() {
                @Override
                public BaseChannel call(GroupChannelDao dao) {
                    dao.upsert((GroupChannel) channel);
                    return channel;
                }
            }, channel);
        }

        return channel;
    }

    @AnyThread
    void putChannelToMemoryCache(@NonNull BaseChannel channel) {
        Logger.d("channel: %s", channel.getUrl());
        channelCache.put(channel.getUrl(), channel);
    }

    @WorkerThread
    List<? extends BaseChannel> upsertAll(@NonNull List<? extends BaseChannel> channels) {
        Logger.d("channels size: %s", channels.size());
        // Every channel goes to the memory map, but only those supporting local caching are
        // collected for one batched DB upsert; an empty batch skips the DB job, and the input list
        // is returned either way.
        final List<GroupChannel> groupChannelList = new ArrayList<>();
        for (BaseChannel channel : channels) {
            if (channel.isLocalCachingSupported()) {
                groupChannelList.add((GroupChannel) channel);
            }

            putChannelToMemoryCache(channel);
        }

        if (groupChannelList.size() > 0) {
            addDBJob(new BaseDataSource.DBJob<GroupChannelDao, Boolean>() {
                @Override
                public Boolean call(GroupChannelDao dao) {
                    return dao.upsertAll(groupChannelList);
                }
            }, true);
        }

        return channels;
    }

    @NonNull
    @WorkerThread
    BaseChannel upsert(@NonNull BaseChannel.ChannelType type, @NonNull JsonElement el, boolean dirty) {
        Logger.d("type: %s, el: %s, dirty: %s", type, el.toString(), dirty);

        // The payload must be a JSON object with a channel_url string; a missing key fails here
        // with a NullPointerException.
        String channelUrl = el.getAsJsonObject().get("channel_url").getAsString();
        Logger.d(">> ChannelDataSource::upsert() channel url=%s, dirty=%s", channelUrl, dirty);

        // apply only merges into or creates the object; this upsert then stores it in memory and,
        // for channels that support local caching, in the DB.
        BaseChannel channel = apply(type, el, dirty);
        return upsert(channel);
    }

    @AnyThread
    @NonNull
    synchronized BaseChannel apply(@NonNull BaseChannel.ChannelType type, @NonNull JsonElement el, boolean dirty) {
        String channelUrl = el.getAsJsonObject().get("channel_url").getAsString();
        Logger.d(">> ChannelDataSource::apply() type=%s, el=%s, channel url=%s, dirty=%s", type, el.toString(), channelUrl, dirty);

        BaseChannel channel = getChannelFromCache(channelUrl);
        if (type == BaseChannel.ChannelType.GROUP) {
            GroupChannel groupChannel = (GroupChannel) channel;
            if (groupChannel != null) {
                // A cached channel is updated when the payload is clean or the cached copy is
                // itself dirty, so a dirty payload never overwrites a clean copy. Example: cached
                // clean and dirty=true gives false || false, so the cached object is returned
                // untouched.
                if (!dirty || groupChannel.isDirty()) {
                    JsonObject newObj = el.getAsJsonObject();
                    // newObj is the same object as el, since getAsJsonObject only casts, so the
                    // fields added below also show up in the caller's element.
                    boolean isEphemeral = newObj.has("is_ephemeral") && newObj.get("is_ephemeral").getAsBoolean();
                    if (isEphemeral && !dirty) { // merge ephemeral channel if previous channel is cached
                        // last_message, unread_message_count, unread_mention_count
                        if (groupChannel.getLastMessage() != null) {
                            newObj.add("last_message", groupChannel.getLastMessage().toJson());
                        }

                        // For an ephemeral clean payload, the locally held counts replace whatever
                        // the payload carried.
                        newObj.addProperty("unread_message_count", groupChannel.getUnreadMessageCount());
                        newObj.addProperty("unread_mention_count", groupChannel.getUnreadMentionCount());
                    }

                    groupChannel.update(newObj);
                    // The flag takes the payload's value, so a clean payload clears a dirty cached
                    // channel.
                    groupChannel.setDirty(dirty);
                }
            } else {
                // A group payload with no cached channel yields a new object that is not yet in
                // channelCache; the caller must store it, as upsert(type, el, dirty) does.
                channel = new GroupChannel(el);
            }

            return channel;
        } else {
            if (channel != null) {
                if (!dirty || channel.isDirty()) {
                    channel.update(el);
                    channel.setDirty(dirty);
                }
            } else {
                channel = new OpenChannel(el);
            }

            return channel;
        }
    }

    @WorkerThread
    @NonNull
    Integer delete(@NonNull String channelUrl) {
        return delete(channelUrl, false);
    }

    @WorkerThread
    @NonNull
    Integer delete(@NonNull final String channelUrl, boolean keepMemCache) {
        Logger.d(">> ChannelDataSource::delete() channel url=%s, keepMemCache=%s", channelUrl, keepMemCache);

        BaseChannel channel;
        // With keepMemCache the object stays in memory and is only read to learn its type;
        // otherwise the removed value is used.
        if (keepMemCache) {
            channel = channelCache.get(channelUrl);
        } else {
            channel = channelCache.remove(channelUrl);
        }

        // The channel's messages are deleted whether or not the channel was cached.
        MessageDataSource.getInstance().deleteAll(channelUrl);

        // The DB row is deleted only when the channel found in memory is a GroupChannel; a URL
        // missing from the map returns 0 without touching the table.
        if (channel instanceof GroupChannel) {
            return addDBJobForced(new BaseDataSource.DBJob<GroupChannelDao, Integer>() {

                @Override
                public Integer call(GroupChannelDao dao) {
                    return dao.delete(channelUrl);
                }
            }, 0, false);
        }

        return 0;
    }

    @WorkerThread
    @NonNull
    Integer deleteAll(@NonNull final List<String> channelUrls) {
        Logger.d(">> ChannelDataSource::deleteAll() channel urls=%s", channelUrls);

        for (String url : channelUrls) {
            channelCache.remove(url);
        }

        MessageDataSource.getInstance().deleteAll(channelUrls);

        // Unlike the single delete, the DB delete here covers all URLs without checking the memory
        // map or channel type; an empty list skips the DB job and returns 0.
        if (!channelUrls.isEmpty()) {
            return addDBJobForced(new BaseDataSource.DBJob<GroupChannelDao, Integer>() {

                @Override
                public Integer call(GroupChannelDao dao) {
                    return dao.deleteAll(channelUrls);
                }
            }, 0, false);
        }

        return 0;
    }

    @WorkerThread
    void resetAllMessageChunk() {
        Logger.d(">> ChannelDataSource::resetAllMessageChunk()");

        // Resets the chunk of each cached group channel and disposes their message sync. upsertAll
        // then re-puts them in memory and persists those that support local caching.
        List<GroupChannel> resetChannels = new ArrayList<>();
        for (BaseChannel channel : channelCache.values()) {
            if (!(channel instanceof GroupChannel)) {
                continue;
            }

            GroupChannel groupChannel = (GroupChannel) channel;
            groupChannel.resetMessageChunk();
            resetChannels.add(groupChannel);
        }

        MessageSyncManager.INSTANCE.dispose(resetChannels);
        upsertAll(resetChannels);
    }

    @WorkerThread
    void resetMessageChunk(@NonNull List<String> groupChannelUrls) {
        Logger.d(">> ChannelDataSource::resetMessageChunk(). channels size: %s", groupChannelUrls.size());
        List<GroupChannel> resetChannels = new ArrayList<>();
        for (String channelUrl : groupChannelUrls) {
            BaseChannel baseChannel = channelCache.get(channelUrl);
            if (!(baseChannel instanceof GroupChannel)) {
                continue;
            }

            GroupChannel groupChannel = (GroupChannel) baseChannel;
            groupChannel.resetMessageChunk();
            resetChannels.add(groupChannel);
        }

        MessageSyncManager.INSTANCE.dispose(resetChannels);
        upsertAll(resetChannels);
    }

    boolean hasCachedChannel(@Nullable String channelUrl) {
        // Null or empty URLs return false up front, since ConcurrentHashMap.containsKey throws on
        // a null key.
        if (TextUtils.isEmpty(channelUrl)) {
            return false;
        }

        return channelCache.containsKey(channelUrl);
    }

    @Nullable
    @AnyThread
    BaseChannel getChannelFromCache(@NonNull String channelUrl) {
        // Returns null on a miss; a null channelUrl makes ConcurrentHashMap throw
        // NullPointerException.
        return channelCache.get(channelUrl);
    }

    @NonNull
    @AnyThread
    List<GroupChannel> getAllCachedGroupChannels() {
        // A new list is built on each call, but it holds the shared channel objects; iteration
        // over the concurrent map is weakly consistent and may miss concurrent changes.
        List<GroupChannel> groupChannels = new ArrayList<>();
        for (BaseChannel channel : channelCache.values()) {
            if (channel instanceof GroupChannel) {
                groupChannels.add((GroupChannel) channel);
            }
        }
        return groupChannels;
    }

    @NonNull
    @AnyThread
    List<GroupChannel> getAllCachedGroupChannels(@NonNull Predicate<GroupChannel> filter) {
        Logger.d(">> ChannelDataSource::getAllCachedGroupChannels()");
        List<GroupChannel> groupChannels = new ArrayList<>();
        for (BaseChannel channel : channelCache.values()) {
            if (channel instanceof GroupChannel && filter.predicate((GroupChannel) channel)) {
                groupChannels.add((GroupChannel) channel);
            }
        }
        Logger.d(">> ChannelDataSource::getCachedChannel(). result size: %s", groupChannels.size());
        return groupChannels;
    }

    @NonNull
    @AnyThread
    List<GroupChannel> getCachedChannels(@NonNull Collection<String> channelUrls, @NonNull Predicate<GroupChannel> filter) {
        Logger.d(">> ChannelDataSource::getCachedChannel(). urls: %s", channelUrls.size());
        List<GroupChannel> result = new ArrayList<>();
        for (String channelUrl : channelUrls) {
            // Result order follows the given URLs; unknown URLs are skipped, and a URL repeated in
            // channelUrls adds the channel twice.
            BaseChannel channel = channelCache.get(channelUrl);
            if (channel instanceof GroupChannel && filter.predicate((GroupChannel) channel)) {
                result.add((GroupChannel) channel);
            }
        }
        Logger.d(">> ChannelDataSource::getCachedChannel(). result size: %s", result.size());
        return result;
    }
}
