/*
 * Keeps a per-channel memory cache of pending and failed messages beside the message table and
 * tells registered handlers how each message's sending status changed. Writes go to the database
 * through DBJob instances, then through the lock-guarded cache update, which compares the cached
 * entry with the new message to pick an UpsertType. Handlers get those results on the UI thread.
 * While the user is logged out, the cache-touching entry points return null or an empty list and
 * do nothing else. Deleting a channel's messages also resets that channel's message chunk on
 * ChannelDataSource.
 */
package com.sendbird.android;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import com.sendbird.android.BaseMessage.SendingStatus;
import com.sendbird.android.MessageUpsertResult.UpsertType;
import com.sendbird.android.db.MessageDao;
import com.sendbird.android.log.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

/**
 * One instance per process, reached through getInstance; all callers share its maps and handler
 * registry.
 */
class MessageDataSource extends BaseDataSource<MessageDao> {

    private MessageDataSource() {
    }

    /**
     * The instance is created the first time this loads the holder class; JVM class initialization
     * runs that only once.
     */
    public static MessageDataSource getInstance() {
        return MessageCacheHolder.INSTANCE;
    }

    /**
     * Callbacks are invoked on the UI thread by notifyUpsertResults and deleteLocalMessage, never
     * under localMessageLock.
     */
    interface LocalMessageHandler {
        void onUpsert(@NonNull MessageUpsertResult result);

        void onCancelled(@NonNull BaseMessage message);
    }

    private static class MessageCacheHolder {
        private static final MessageDataSource INSTANCE = new MessageDataSource();
    }

    /**
     * Channel URL to messages whose status is PENDING; a plain HashMap, so every read and write
     * must hold localMessageLock.
     */
    private final Map<String, List<BaseMessage>> pendingMessageMap = new HashMap<>();
    /**
     * Channel URL to FAILED messages, guarded by localMessageLock the same way as the pending map.
     */
    private final Map<String, List<BaseMessage>> failedMessageMap = new HashMap<>();
    /**
     * Concurrent map so handlers can be added or removed while the UI-thread loops iterate it,
     * without taking localMessageLock.
     */
    private final Map<String, LocalMessageHandler> handlers = new ConcurrentHashMap<>();

    /**
     * Guards both message maps; methods named unsafe* expect the caller to already hold it.
     */
    private final ReentrantLock localMessageLock = new ReentrantLock();

    /**
     * Resets every channel's message chunk before emptying the message table, so no channel keeps
     * chunk bounds that point at deleted rows; the in-memory maps are left for clearMemoryCache.
     */
    @WorkerThread
    @Override
    boolean clearDb() {
        ChannelDataSource.getInstance().resetAllMessageChunk();
        Logger.d(">> MessageDataSource::clearDb()");
        return addDBJobForced(new DBJob<MessageDao, Boolean>() {
            @Override
            public Boolean call(MessageDao messageDao) {
                messageDao.clear();
                return true;
            }
        }, true, true);
    }

    @AnyThread
    @Override
    void clearMemoryCache() {
        Logger.d(">> MessageDataSource::clearMemoryCache()");
        // try/finally keeps the lock from staying held if clear throws.
        localMessageLock.lock();
        try {
            failedMessageMap.clear();
            pendingMessageMap.clear();
        } finally {
            localMessageLock.unlock();
        }
    }

    @Override
    MessageDao getDao() {
        return DB.getDB().getMessageDao();
    }

    /**
     * Registering again with the same id replaces the earlier handler, so each id has at most one
     * handler.
     */
    public void addLocalMessageHandler(@NonNull String id, @NonNull LocalMessageHandler handler) {
        Logger.d("id: %s, handler: %s", id, handler);
        handlers.put(id, handler);
    }

    public void removeLocalMessageHandler(@NonNull String id) {
        Logger.d("removing %s", id);
        handlers.remove(id);
    }

    /**
     * Fills the pending and failed maps from the database. Invalid pending rows are deleted first.
     * Messages are appended to any lists that already exist, so running this twice without
     * clearing would duplicate entries.
     */
    @WorkerThread
    void loadAllLocalMessages() {
        Logger.d(">> MessageDataSource::loadAllLocalMessages()");
        addDBJob(new DBJob<MessageDao, Void>() {
            @Override
            public Void call(MessageDao messageDao) {
                // Invalid pending rows are purged in the same DAO call that loads the rest, so
                // they never reach the map.
                List<BaseMessage> pendingMessages = messageDao.deleteInvalidAndLoadAllPendingMessages();
                List<BaseMessage> failedMessages = messageDao.loadAllFailedMessages();
                // Both DAO reads finish before the lock is taken, so the lock is not held during
                // database access.
                localMessageLock.lock();
                try {
                    // Messages are grouped by channel URL, creating a list the first time a
                    // channel is seen; loading order within a channel is kept.
                    for (BaseMessage pendingMessage : pendingMessages) {
                        List<BaseMessage> cache = pendingMessageMap.get(pendingMessage.getChannelUrl());
                        if (cache == null) {
                            ArrayList<BaseMessage> newList = new ArrayList<>();
                            newList.add(pendingMessage);
                            pendingMessageMap.put(pendingMessage.getChannelUrl(), newList);
                        } else {
                            cache.add(pendingMessage);
                        }
                    }

                    for (BaseMessage failedMessage : failedMessages) {
                        List<BaseMessage> cache = failedMessageMap.get(failedMessage.getChannelUrl());
                        if (cache == null) {
                            ArrayList<BaseMessage> newList = new ArrayList<>();
                            newList.add(failedMessage);
                            failedMessageMap.put(failedMessage.getChannelUrl(), newList);
                        } else {
                            cache.add(failedMessage);
                        }
                    }
                } finally {
                    localMessageLock.unlock();
                }
                Logger.d("load all local messages finished()");
                return null;
            }
        }, null);
    }

    /**
     * Returns null when logged out or for a message with no id and no sender; otherwise the one
     * result describing how the cached entry changed.
     */
    @Nullable
    @WorkerThread
    MessageUpsertResult upsert(@NonNull final BaseMessage message) {
        Logger.d(">> MessageDataSource::upsert() messageId:[%s], requestId: [%s]", message.getMessageId(), message.getRequestId());
        if (checkUserLoggedOutIfDoMemoryCache()) {
            return null;
        }

        // A message whose id is 0 and that has no sender is neither written nor cached.
        if (message.getMessageId() == 0 && message.getSender() == null) {
            return null;
        }

        // The database write comes first; the cache update and notification follow regardless of
        // the job's return value.
        addDBJob(new DBJob<MessageDao, Long>() {
            @Override
            public Long call(MessageDao messageDao) {
                return messageDao.upsert(message);
            }
        }, null);

        // Wraps the single message so the list path can be reused; the list always has exactly one
        // result, so get(0) is in range.
        return updateMemoryCacheAndNotify(Collections.singletonList(message)).get(0);
    }

    /**
     * Cache is updated under the lock first, then notification is posted, so handlers see results
     * that already match the cache.
     */
    @NonNull
    private List<MessageUpsertResult> updateMemoryCacheAndNotify(@NonNull List<BaseMessage> messages) {
        Logger.d(">> MessageDataSource:: messages size: %s", messages.size());
        List<MessageUpsertResult> upsertResults = updateMemoryCache(messages);
        notifyUpsertResults(upsertResults);
        return upsertResults;
    }

    /**
     * The result list is read later on the UI thread, so callers must not change it after passing
     * it in.
     */
    private void notifyUpsertResults(@NonNull final List<MessageUpsertResult> upsertResults) {
        Logger.d(">> MessageDataSource::notifyUpsertResults results size: %s", upsertResults.size());
        SendBird.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                Logger.d("handlers: %s", handlers.values().size());
                // Results are delivered in input order, and every handler receives every
                // non-NOTHING result before the next result is handled.
                for (int i = 0; i < upsertResults.size(); i++) {
                    MessageUpsertResult upsertResult = upsertResults.get(i);
                    // NOTHING results reach the caller but not the handlers.
                    if (upsertResult.getType() == UpsertType.NOTHING) {
                        continue;
                    }

                    for (final LocalMessageHandler handler : handlers.values()) {
                        handler.onUpsert(upsertResult);
                    }
                }
            }
        });
    }

    /**
     * Takes the lock once for the whole batch, so other threads never see a partly applied batch;
     * returns one result per input, in the same order.
     */
    @NonNull
    private List<MessageUpsertResult> updateMemoryCache(@NonNull final List<BaseMessage> messages) {
        Logger.d(">> MessageDataSource::updateMemoryCache messages size: %s", messages.size());
        localMessageLock.lock();
        try {
            List<MessageUpsertResult> upsertResults = new ArrayList<>();
            for (BaseMessage message : messages) {
                upsertResults.add(unsafeUpdateMemoryCache(message));
            }
            return upsertResults;
        } finally {
            localMessageLock.unlock();
        }
    }

    /**
     * Caller must hold localMessageLock. Removes any cached entry with the same request id,
     * inserts the new message if it is PENDING or FAILED, and classifies the change from the old
     * and new statuses.
     */
    @NonNull
    private MessageUpsertResult unsafeUpdateMemoryCache(BaseMessage message) {
        // Removal before insertion means an entry re-upserted with the same status is replaced,
        // not duplicated.
        BaseMessage deletedMessage = unsafeRemoveMemoryCache(message);
        unsafeInsertToMemoryCache(message);

        // Any pairing not handled below stays NOTHING, for example PENDING to PENDING, FAILED to
        // FAILED, or a new SUCCEEDED message that was never cached.
        UpsertType type = UpsertType.NOTHING;
        // Example: channel A caches a PENDING message with request id r1; an upsert of r1 with
        // status SUCCEEDED removes it, inserts nothing, and yields PENDING_TO_SUCCEEDED with the
        // old pending message as the first field.
        if (deletedMessage != null) {
            switch (deletedMessage.getSendingStatus()) {
                case FAILED:
                    switch (message.getSendingStatus()) {
                        case SUCCEEDED:
                            type = UpsertType.FAILED_TO_SUCCEEDED;

                            break;
                        case PENDING:
                            type = UpsertType.FAILED_TO_PENDING;

                            break;
                    }
                    break;
                case PENDING:
                    switch (message.getSendingStatus()) {
                        case SUCCEEDED:
                            type = UpsertType.PENDING_TO_SUCCEEDED;

                            break;
                        case FAILED:
                            type = UpsertType.PENDING_TO_FAILED;

                            break;
                    }
                    break;
            }
        } else {
            // With no earlier cache entry, only a PENDING message counts as a change; a first-seen
            // FAILED message is cached but reported as NOTHING.
            if (message.getSendingStatus() == SendingStatus.PENDING) {
                type = UpsertType.PENDING_CREATED;
            }
        }

        return new MessageUpsertResult(deletedMessage, message, type);
    }

    /**
     * Caller must hold localMessageLock. The pending list is searched first, and the failed list
     * only if no pending entry matched, so at most one entry is removed.
     */
    @Nullable
    private BaseMessage unsafeRemoveMemoryCache(@NonNull BaseMessage message) {
        List<BaseMessage> pendingMessages = pendingMessageMap.get(message.getChannelUrl());
        if (pendingMessages != null) {
            BaseMessage pendingMessage = findAndDelete(pendingMessages, message.getRequestId());
            if (pendingMessage != null) {
                return pendingMessage;
            }
        }

        return unsafeRemoveMemoryFailedMessage(message);
    }

    /**
     * Caller must hold localMessageLock; looks only at the list for the message's own channel URL.
     */
    @Nullable
    private BaseMessage unsafeRemoveMemoryFailedMessage(@NonNull BaseMessage message) {
        List<BaseMessage> failedMessages = failedMessageMap.get(message.getChannelUrl());
        if (failedMessages != null) {
            return findAndDelete(failedMessages, message.getRequestId());
        }
        return null;
    }

    /**
     * Removes only the first entry with a matching request id; if the list held duplicates, the
     * others remain.
     */
    @Nullable
    private BaseMessage findAndDelete(@NonNull List<BaseMessage> messages, @NonNull String requestId) {
        Iterator<BaseMessage> iterator = messages.iterator();
        while (iterator.hasNext()) {
            BaseMessage message = iterator.next();
            // Request ids are compared with equals, so a cached entry with a null request id would
            // throw here.
            if (message.getRequestId().equals(requestId)) {
                iterator.remove();
                return message;
            }
        }

        return null;
    }

    /**
     * Caller must hold localMessageLock. Statuses other than PENDING and FAILED are not cached,
     * which is how a success drops a message out of both maps.
     */
    private void unsafeInsertToMemoryCache(@NonNull BaseMessage message) {
        if (message.getSendingStatus() == SendingStatus.PENDING) {
            List<BaseMessage> pendingMessages = pendingMessageMap.get(message.getChannelUrl());
            if (pendingMessages == null) {
                List<BaseMessage> newList = new ArrayList<>();
                newList.add(message);
                pendingMessageMap.put(message.getChannelUrl(), newList);
            } else {
                pendingMessages.add(message);
            }
        } else if (message.getSendingStatus() == SendingStatus.FAILED) {
            List<BaseMessage> failedMessages = failedMessageMap.get(message.getChannelUrl());
            if (failedMessages == null) {
                List<BaseMessage> newList = new ArrayList<>();
                newList.add(message);
                failedMessageMap.put(message.getChannelUrl(), newList);
            } else {
                failedMessages.add(message);
            }
        }
    }

    /**
     * Convenience overload that always notifies handlers.
     */
    @NonNull
    @WorkerThread
    List<MessageUpsertResult> upsertAll(@NonNull List<BaseMessage> messages) {
        Logger.d(">> MessageDataSource:: messages size: %s", messages.size());
        return upsertAll(messages, true);
    }

    /**
     * Returns an empty list when logged out; otherwise one result per message in input order, even
     * when notification is off.
     */
    @NonNull
    @WorkerThread
    List<MessageUpsertResult> upsertAll(@NonNull final List<BaseMessage> messages, boolean notifyUpsertResults) {
        Logger.d(">> MessageDataSource::upsertAll(), messages size: %s, notify: %s", messages.size(), notifyUpsertResults);
        if (checkUserLoggedOutIfDoMemoryCache()) {
            return Collections.emptyList();
        }

        // The whole list is written in one DAO call before the cache sees any of it.
        addDBJob(new DBJob<MessageDao, Boolean>() {
            @Override
            public Boolean call(MessageDao messageDao) {
                return messageDao.upsertAll(messages);
            }
        }, true);

        // With notifyUpsertResults false the cache is still updated; only the handler callbacks
        // are skipped.
        final List<MessageUpsertResult> upsertResults = updateMemoryCache(messages);
        if (notifyUpsertResults) {
            notifyUpsertResults(upsertResults);
        }

        return upsertResults;
    }

    /**
     * Read, change and write all run inside one database job. Returns the updated message, or null
     * if it is not stored or the event changed nothing. The memory cache is not touched.
     */
    @Nullable
    @WorkerThread
    BaseMessage updateReaction(@NonNull final ReactionEvent event) {
        Logger.d(">> MessageDataSource::updateReaction()");
        return addDBJob(new DBJob<MessageDao, BaseMessage>() {
            @Override
            public BaseMessage call(MessageDao messageDao) {
                BaseMessage message = messageDao.get(event.getMessageId());
                // The message is written back only when applyReactionEvent reports a change, so
                // unchanged rows are not rewritten.
                if (message != null && message.applyReactionEvent(event)) {
                    messageDao.upsert(message);
                    return message;
                }

                return null;
            }
        }, null);
    }

    /**
     * Same read-modify-write pattern as updateReaction, keyed by the event's target message id and
     * applied through applyThreadInfoUpdateEvent.
     */
    @Nullable
    @WorkerThread
    BaseMessage updateThreadInfo(@NonNull final ThreadInfoUpdateEvent event) {
        Logger.d(">> MessageDataSource::updateThreadInfo()");
        return addDBJob(new DBJob<MessageDao, BaseMessage>() {
            @Override
            public BaseMessage call(MessageDao messageDao) {
                BaseMessage message = messageDao.get(event.getTargetMessageId());
                if (message != null && message.applyThreadInfoUpdateEvent(event)) {
                    messageDao.upsert(message);
                    return message;
                }

                return null;
            }
        }, null);
    }

    /**
     * Resets the channel's chunk and drops its cached pending and failed messages before deleting
     * its rows; returns the count the DAO reports.
     */
    @WorkerThread
    int deleteAll(@NonNull final String channelUrl) {
        Logger.d(">> MessageDataSource::deleteAll(): %s", channelUrl);
        ChannelDataSource.getInstance().resetMessageChunk(Collections.singletonList(channelUrl));
        clearMemoryCache(Collections.singletonList(channelUrl));
        return addDBJobForced(new DBJob<MessageDao, Integer>() {
            @Override
            public Integer call(MessageDao messageDao) {
                return messageDao.deleteAll(channelUrl);
            }
        }, 0, false);
    }

    /**
     * Batch form of deleteAll: the same three steps, applied to every listed channel.
     */
    @WorkerThread
    int deleteAll(@NonNull final List<String> channelUrls) {
        Logger.d(">> MessageDataSource::deleteAll(): %s", channelUrls.size());
        ChannelDataSource.getInstance().resetMessageChunk(channelUrls);
        clearMemoryCache(channelUrls);
        return addDBJobForced(new DBJob<MessageDao, Integer>() {
            @Override
            public Integer call(MessageDao messageDao) {
                return messageDao.deleteAll(channelUrls);
            }
        }, 0, false);
    }

    /**
     * Removes both map entries per channel under one lock hold; URLs with no entry are ignored.
     */
    private void clearMemoryCache(@NonNull List<String> channelUrls) {
        Logger.d(">> MessageDataSource::clearMemoryCache(), channels: %s", channelUrls.size());
        localMessageLock.lock();
        try {
            for (String channelUrl : channelUrls) {
                pendingMessageMap.remove(channelUrl);
                failedMessageMap.remove(channelUrl);
            }
        } finally {
            localMessageLock.unlock();
        }
    }

    /**
     * Deletes rows by message id only; the pending and failed maps are not changed.
     */
    @WorkerThread
    int deleteAllByIds(@NonNull final List<Long> ids) {
        Logger.d(">> MessageDataSource::deleteAllByIds(). ids: %s", ids.size());
        return addDBJobForced(new DBJob<MessageDao, Integer>() {
            @Override
            public Integer call(MessageDao messageDao) {
                return messageDao.deleteAllByIds(ids);
            }
        }, 0, false);
    }

    /**
     * Deletes a single row by id; cached pending or failed entries are not changed.
     */
    @WorkerThread
    int delete(final long msgId) {
        Logger.d(">> MessageDataSource::delete(), messageId = %s", msgId);
        return addDBJobForced(new DBJob<MessageDao, Integer>() {
            @Override
            public Integer call(MessageDao messageDao) {
                return messageDao.delete(msgId);
            }
        }, 0, false);
    }

    /**
     * Database-only deletion in one channel relative to messageOffset; the memory maps are not
     * touched.
     */
    @WorkerThread
    int deleteAllBefore(final String channelUrl, final long messageOffset) {
        Logger.d(">> MessageDataSource::deleteAllBefore(), messageOffset = %s", messageOffset);
        return addDBJobForced(new DBJob<MessageDao, Integer>() {
            @Override
            public Integer call(MessageDao messageDao) {
                return messageDao.deleteAllBefore(channelUrl, messageOffset);
            }
        }, 0, false);
    }

    /**
     * Reads a page from the database only; filtering and ordering are up to
     * MessageDao.loadMessages with the given ts and params.
     */
    @NonNull
    @WorkerThread
    List<BaseMessage> loadMessages(final long ts, @NonNull final BaseChannel channel, @NonNull final MessageListParams params) {
        Logger.d(">> MessageDataSource::loadMessages(). ts: %s, channel: %s, params: %s", ts, channel.getUrl(), params.toString());
        return addDBJob(new DBJob<MessageDao, List<BaseMessage>>() {
            @Override
            public List<BaseMessage> call(MessageDao messageDao) {
                return messageDao.loadMessages(ts, channel, params);
            }
        }, Collections.<BaseMessage>emptyList());
    }

    /**
     * Returns a copy of the cached list, taken under the lock.
     */
    @NonNull
    @AnyThread
    List<BaseMessage> loadFailedMessages(@NonNull final BaseChannel channel) {
        Logger.d(">> MessageDataSource::loadFailedMessages() channel: %s", channel.getUrl());
        // While logged out, cached failed messages are hidden from callers.
        if (checkUserLoggedOutIfDoMemoryCache()) {
            return Collections.emptyList();
        }

        localMessageLock.lock();
        try {
            List<BaseMessage> messageFromMemory = failedMessageMap.get(channel.getUrl());
            return messageFromMemory != null ? new ArrayList<>(messageFromMemory) : Collections.<BaseMessage>emptyList();
        } finally {
            localMessageLock.unlock();
        }
    }

    /**
     * Deletes the given failed messages from the database, then from the cache, matching each by
     * its own channel URL and request id. Returns the request ids actually found in the cache, so
     * messages only in the database are not listed.
     */
    @NonNull
    @WorkerThread
    List<String> deleteFailedMessages(@NonNull final BaseChannel channel, @NonNull final List<BaseMessage> failedMessages) {
        Logger.d(">> MessageDataSource::removeFailedMessages() channel: %s, failed messages size: %s", channel.getUrl(), failedMessages.size());
        // The DAO's own list of deleted ids is discarded; the returned ids come only from the
        // cache pass below.
        addDBJobForced(new DBJob<MessageDao, List<String>>() {
            @Override
            public List<String> call(MessageDao messageDao) {
                return messageDao.deleteFailedMessages(channel, failedMessages);
            }
        }, Collections.<String>emptyList(), false);

        localMessageLock.lock();
        try {
            List<String> requestIds = new ArrayList<>();
            for (BaseMessage message : failedMessages) {
                // Only the failed map is searched, so a message that is cached as pending is left
                // in place.
                BaseMessage removedMessage = unsafeRemoveMemoryFailedMessage(message);
                if (removedMessage != null) {
                    requestIds.add(removedMessage.getRequestId());
                }
            }

            return requestIds;
        } finally {
            localMessageLock.unlock();
        }
    }

    /**
     * Deletes the channel's failed rows, then drops its whole failed list from the cache; pending
     * entries stay.
     */
    @WorkerThread
    void deleteAllFailedMessages(@NonNull final BaseChannel channel) {
        Logger.d(">> MessageDataSource::removeAllFailedMessages(). channel: %s", channel.getUrl());
        addDBJobForced(new DBJob<MessageDao, Boolean>() {
            @Override
            public Boolean call(MessageDao messageDao) {
                return messageDao.deleteAllFailedMessages(channel);
            }
        }, false, false);

        localMessageLock.lock();
        try {
            failedMessageMap.remove(channel.getUrl());
        } finally {
            localMessageLock.unlock();
        }
    }

    /**
     * Like loadFailedMessages, this returns a copy of the per-channel list.
     */
    @NonNull
    @AnyThread
    List<BaseMessage> loadPendingMessages(@NonNull BaseChannel channel) {
        Logger.d(">> MessageDataSource::loadPendingMessages(). channel: %s", channel.getUrl());
        if (checkUserLoggedOutIfDoMemoryCache()) {
            return Collections.emptyList();
        }

        localMessageLock.lock();
        try {
            List<BaseMessage> messageFromMemory = pendingMessageMap.get(channel.getUrl());
            return messageFromMemory != null ? new ArrayList<>(messageFromMemory) : Collections.<BaseMessage>emptyList();
        } finally {
            localMessageLock.unlock();
        }
    }

    /**
     * Like the per-channel loaders, this builds a new list under the lock, so the result does not
     * change afterwards.
     */
    @NonNull
    @AnyThread
    List<BaseMessage> loadAllPendingMessages() {
        // Collects across all channels, grouped by channel in map iteration order, which is not
        // defined for a HashMap.
        Logger.d(">> MessageDataSource::loadAllPendingMessages()");
        if (checkUserLoggedOutIfDoMemoryCache()) {
            return Collections.emptyList();
        }

        localMessageLock.lock();
        try {
            List<BaseMessage> pendingMessages = new ArrayList<>();
            for (List<BaseMessage> messagesByChannel : pendingMessageMap.values()) {
                pendingMessages.addAll(messagesByChannel);
            }

            return pendingMessages;
        } finally {
            localMessageLock.unlock();
        }
    }

    /**
     * Database read only; which message counts as oldest is decided by
     * MessageDao.getOldestMessage.
     */
    @Nullable
    @WorkerThread
    BaseMessage getOldestMessage() {
        return addDBJob(new DBJob<MessageDao, BaseMessage>() {
            @Override
            public BaseMessage call(MessageDao messageDao) {
                return messageDao.getOldestMessage();
            }
        }, null);
    }

    /**
     * Looks the message up by id in the database; the memory cache is not consulted.
     */
    @Nullable
    @WorkerThread
    BaseMessage getMessage(final long messageId) {
        Logger.d(">> MessageDataSource::BaseMessage(), messageId = %s", messageId);
        return addDBJob(new DBJob<MessageDao, BaseMessage>() {
            @Override
            public BaseMessage call(MessageDao messageDao) {
                return messageDao.get(messageId);
            }
        }, null);
    }

    /**
     * Deletes the message's local row, then removes it from whichever cache list holds its request
     * id, pending first.
     */
    @WorkerThread
    void deleteLocalMessage(@NonNull final BaseMessage message, final boolean notifyCancelled) {
        Logger.d(">> MessageDataSource::cancelMessage(), requestId = %s, notify: %s", message.getRequestId(), notifyCancelled);
        addDBJobForced(new DBJob<MessageDao, List<Boolean>>() {
            @Override
            public List<Boolean> call(MessageDao messageDao) {
                return messageDao.deleteLocalMessages(Collections.singletonList(message));
            }
        }, Collections.<Boolean>emptyList(), false);

        // The removed entry is not used; the request id alone is enough to clear it from the
        // cache.
        localMessageLock.lock();
        try {
            unsafeRemoveMemoryCache(message);
        } finally {
            localMessageLock.unlock();
        }

        // Handlers are told of the cancellation even when no cache entry was found for the
        // message.
        if (notifyCancelled) {
            SendBird.runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    for (final LocalMessageHandler handler : handlers.values()) {
                        handler.onCancelled(message);
                    }
                }
            });
        }
    }

    /**
     * Database read; only rows flagged for auto-resend are returned.
     */
    @NonNull
    @WorkerThread
    List<BaseMessage> loadAutoResendRegisteredMessages() {
        Logger.d(">> MessageDataSource::loadAutoResendRegisteredMessages()");
        return addDBJob(new DBJob<MessageDao, List<BaseMessage>>() {
            @Override
            public List<BaseMessage> call(MessageDao messageDao) {
                return messageDao.loadAutoResendRegisteredMessages();
            }
        }, Collections.<BaseMessage>emptyList());
    }

    /**
     * Turns each auto-resend message into a FAILED message that is no longer registered for
     * auto-resend, stores it, and notifies handlers.
     */
    @WorkerThread
    void cancelAutoResendMessages(@NonNull final List<BaseMessage> autoResendMessages) {
        Logger.d(">> messages size: %s", autoResendMessages.size());
        final List<BaseMessage> failedMessages = new ArrayList<>();
        for (BaseMessage autoResendMessage : autoResendMessages) {
            // Fields are set on the objects returned by BaseMessage.clone, not on the given
            // messages.
            BaseMessage failedMessage = BaseMessage.clone(autoResendMessage);
            failedMessage.sendingStatus = SendingStatus.FAILED;
            failedMessage.setAutoResendRegistered(false);
            failedMessages.add(failedMessage);
        }

        // The database write comes before the cache update, matching the order used by upsert.
        addDBJobForced(new DBJob<MessageDao, Boolean>() {
            @Override
            public Boolean call(MessageDao messageDao) {
                return messageDao.upsertAll(failedMessages);
            }
        }, true, false);

        // A clone whose request id is cached as pending yields PENDING_TO_FAILED; one with no
        // cached entry yields NOTHING and is cached as failed.
        List<MessageUpsertResult> upsertResults = updateMemoryCache(failedMessages);
        notifyUpsertResults(upsertResults);
    }

    /**
     * Returns the cached object itself, not a copy, or null if the channel has no pending message
     * with that request id.
     */
    @Nullable
    BaseMessage getPendingMessage(@NonNull String channelUrl, @NonNull String requestId) {
        localMessageLock.lock();
        List<BaseMessage> pendingMessages = pendingMessageMap.get(channelUrl);
        BaseMessage pendingMessage = null;
        if (pendingMessages != null) {
            // The first match wins, mirroring findAndDelete.
            for (BaseMessage pm : pendingMessages) {
                if (pm.getRequestId().equals(requestId)) {
                    pendingMessage = pm;
                    break;
                }
            }
        }
        localMessageLock.unlock();

        return pendingMessage;
    }

    /**
     * Finds every stored user message that carries this poll's id, sets the new poll on each,
     * writes them back, and returns them. The memory cache is not touched.
     */
    @WorkerThread
    List<UserMessage> updatePoll(@NonNull final Poll poll) {
        Logger.d(">> MessageDataSource::updatePoll(). poll: %s", poll);
        return addDBJob(new DBJob<MessageDao, List<UserMessage>>() {
            @Override
            public List<UserMessage> call(MessageDao messageDao) {
                List<UserMessage> messagesWithPoll = messageDao.loadMessagesWithPoll(poll.getId());
                for (UserMessage message : messagesWithPoll) {
                    message.setPoll(poll);
                }

                // The whole batch is written in one call, even when the list is empty.
                messageDao.upsertAll(messagesWithPoll);
                return messagesWithPoll;
            }
        }, Collections.<UserMessage>emptyList());
    }

    /**
     * Row count for one channel, as reported by MessageDao.countIn.
     */
    @WorkerThread
    int getMessageCount(@NonNull final String channelUrl) {
        Logger.d(">> MessageDataSource::getMessageCount(). channelUrl: %s", channelUrl);
        return addDBJob(new DBJob<MessageDao, Integer>() {
            @Override
            public Integer call(MessageDao messageDao) {
                return messageDao.countIn(channelUrl);
            }
        }, 0);
    }

    /**
     * Counts the channel's rows that fall inside its current message chunk, as
     * MessageDao.getCountInChunk decides.
     */
    @WorkerThread
    int getCountInChunk(@NonNull final GroupChannel groupChannel) {
        Logger.d(">> MessageDataSource::getCount(), channelUrl=%s, chunk=%s", groupChannel.getUrl(), groupChannel.getMessageChunk());
        return addDBJob(new DBJob<MessageDao, Integer>() {
            @Override
            public Integer call(MessageDao messageDao) {
                return messageDao.getCountInChunk(groupChannel);
            }
        }, 0);
    }

    /**
     * True while logged out; callers then skip all cache work and return null or an empty list.
     */
    private boolean checkUserLoggedOutIfDoMemoryCache() {
        return SendBird.isLoggedOut();
    }
}
