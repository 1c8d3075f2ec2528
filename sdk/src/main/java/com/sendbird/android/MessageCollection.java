/*
 * Keeps an ordered in-memory window of one group channel's sent messages in step with the local
 * store, the server and live events, and reports each change to a MessageCollectionHandler on the
 * UI thread. initialize fills the window around the starting point, first from cache and then from
 * the API. loadNext and loadPrevious then widen it. After a reconnect, checkChanges requests
 * changelogs and runs gap detection, and the gap fills run on their own single-thread workers.
 * Event callbacks, loads and fills all share cachedMessages, the hasNext/hasPrevious flags and the
 * two synced-timestamp bounds that mark the span known to match the server.
 */
package com.sendbird.android;

import android.os.Bundle;
import android.util.Pair;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;
import androidx.annotation.VisibleForTesting;
import androidx.annotation.WorkerThread;

import com.sendbird.android.handlers.CollectionEventSource;
import com.sendbird.android.handlers.GroupChannelContext;
import com.sendbird.android.handlers.MessageChangeLogsHandler;
import com.sendbird.android.handlers.MessageCollectionHandler;
import com.sendbird.android.handlers.MessageCollectionInitHandler;
import com.sendbird.android.handlers.MessageCollectionInitPolicy;
import com.sendbird.android.handlers.MessageContext;
import com.sendbird.android.handlers.RemoveAllFailedMessagesHandler;
import com.sendbird.android.handlers.RemoveFailedMessagesHandler;
import com.sendbird.android.handlers.TokenDataSource;
import com.sendbird.android.log.Logger;
import com.sendbird.android.repository.RepositoryMessageLoadResult;
import com.sendbird.android.utils.AtomicLongEx;
import com.sendbird.android.utils.ListExtensionsKt;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import kotlin.jvm.functions.Function1;

/**
 * Instances come only from Builder. The lifecycle held by BaseCollection (CREATED,
 * INITIALIZE_STARTED, INITIALIZED_CACHE, INITIALIZED, DISPOSED) gates every public call, and most
 * callbacks also drop events unless isLive() holds.
 */
public final class MessageCollection extends BaseCollection {
    /**
     * This is the clone made in Builder.build, with any non-positive page size replaced by 40. It
     * decides sort direction, which messages belong to the collection (belongsTo), the page sizes
     * that decide hasNext/hasPrevious, and how message payloads are filtered.
     */
    private final MessageListParams params;

    /**
     * Each ID ends in this instance's identity hash, so two collections register separate handlers
     * instead of replacing one another under a shared key. unregisterEventHandler removes them
     * using the same three IDs.
     */
    private final String MESSAGE_COLLECTION_CHANNEL_HANDLER_ID = "MESSAGE_COLLECTION_CHANNEL_HANDLER_ID_" + System.identityHashCode(this);
    private final String MESSAGE_LIFECYCLE_HANDLER_ID = "COLLECTION_MESSAGE_LIFECYCLE_HANDLER_ID_" + System.identityHashCode(this);
    private final String LOCAL_MESSAGE_HANDLER_ID = "COLLECTION_LOCAL_MESSAGE_HANDLER_ID_" + System.identityHashCode(this);

    @NonNull private final MessageRepository repository;

    /**
     * oldestSyncedTs and latestSyncedTs bound the createdAt span believed to match the server.
     * Long.MAX_VALUE and 0 mean an empty span. After construction they are mostly moved outward
     * only, through setIfSmaller and setIfBigger, except in initialize, which sets them directly.
     */
    private final AtomicLongEx oldestSyncedTs = new AtomicLongEx(Long.MAX_VALUE);
    private final AtomicLongEx latestSyncedTs = new AtomicLongEx(0);

    // context management
    private final SortedMessageList cachedMessages;

    /**
     * These are volatile because worker threads write them while the UI thread reads them in
     * hasNext(), hasPrevious() and the event callbacks. hasNext true means newer messages exist
     * beyond the window, so live messages are not appended to it.
     */
    private volatile boolean hasNext;
    private volatile boolean hasPrevious;
    /**
     * When true, newly arrived or newly sent messages extend latestSyncedTs. It is cleared when a
     * reconnect starts and set again after a gap fill or gap check completes. This keeps a message
     * received during a gap from making the synced span look contiguous.
     */
    private final AtomicBoolean concatEventMessageTs = new AtomicBoolean();
    /**
     * Holds the changelog token handed back by the last changelog result. It is given to the
     * repository through TokenDataSource.getToken, and invalidateToken resets it to null.
     */
    @VisibleForTesting @Nullable String lastSyncedToken;
    /**
     * Long.MAX_VALUE, which is also the default when none is set, starts the window at the newest
     * messages. Any other value anchors it at that timestamp, so hasNext starts true. 0 is treated
     * specially when setting the synced bounds.
     */
    private final long startingPoint;

    /**
     * worker runs initialize, loadNext, loadPrevious, poll updates, parent lookups and
     * failed-message removal one at a time, in submit order. The other three workers keep next-gap
     * filling, previous-gap filling and huge-gap checking off that queue and off each other.
     * dispose shuts down all four.
     */
    @NonNull private final CancelableExecutorService worker = CancelableExecutorService.Companion.newSingleThreadExecutor("mc-w");
    @NonNull private final CancelableExecutorService fillNextGapWorker = CancelableExecutorService.Companion.newSingleThreadExecutor("mc-ngap");
    @NonNull private final CancelableExecutorService fillPreviousGapWorker = CancelableExecutorService.Companion.newSingleThreadExecutor("mc-pgap");
    @NonNull private final CancelableExecutorService hugeGapDetectWorker = CancelableExecutorService.Companion.newSingleThreadExecutor("mc-hgap");

    /**
     * Set through Builder.build or setMessageCollectionHandler and nulled by dispose. Every notify
     * path checks it for null before calling it.
     */
    private MessageCollectionHandler handler;
    @NonNull private final GroupChannel channel;

    /**
     * Use {@link Builder} to create a MessageCollection instance
     */
    private MessageCollection(@NonNull GroupChannel channel, @NonNull MessageListParams params, @NonNull Bundle bundle) {
        this.channel = channel;
        this.params = params;
        // The repository receives the same channel and params, so its page sizes and filters match
        // the ones used here to decide hasNext and hasPrevious.
        this.repository = new MessageRepository(channel, params);

        // A Builder that never called setStartingPoint leaves the key absent, so the default
        // Long.MAX_VALUE, meaning the latest messages, applies.
        this.startingPoint = bundle.getLong("KEY_MESSAGE_STARTING_POINT", Long.MAX_VALUE);
        // With shouldReverse the list is kept newest-first. getLatestTs and getOldestTs therefore
        // look at both ends of a list instead of assuming one order.
        this.cachedMessages = new SortedMessageList(params.shouldReverse() ? SortOrder.DESC : SortOrder.ASC);

        // There may always be older messages. Newer ones can only exist when the window starts at
        // a point in the past. For example, a starting point of 1000 gives hasNext true, and
        // Long.MAX_VALUE gives false.
        this.hasPrevious = true;
        this.hasNext = startingPoint != Long.MAX_VALUE;

        // Worked cases: with Long.MAX_VALUE, oldest becomes MAX and latest becomes 0, an empty
        // span. With 0, the result is the same empty span. With 1000, both bounds become 1000, a
        // single-point span at the anchor.
        oldestSyncedTs.set(startingPoint == 0 ? Long.MAX_VALUE : startingPoint);
        latestSyncedTs.set(startingPoint == Long.MAX_VALUE ? 0 : startingPoint);

        // Handlers are registered at construction, before initialize. Their callbacks drop most
        // events until the collection is live, and the notify methods let only local sources
        // through while initialization is in progress.
        registerEventHandler();

        setCollectionLifecycle(CollectionLifecycle.CREATED);
        MessageSyncManager.INSTANCE.runFirst(channel);
    }

    @Override
    void registerEventHandler() {
        super.registerEventHandler();

        EventController.getInstance().addInternalChannelHandler(MESSAGE_COLLECTION_CHANNEL_HANDLER_ID, new SendBird.ChannelHandler() {
            @Override
            public void onMessageReceived(BaseChannel channel, BaseMessage message) {
            }

            @UiThread
            @Override
            public void onReactionUpdated(BaseChannel channel, final ReactionEvent reactionEvent) {
                // Events for other channels, or events arriving before initialization finishes or
                // after disposal, are ignored.
                if (!isCurrentChannel(channel.getUrl())) return;
                if (!isLive()) return;

                // Only a message already in the window is touched. applyReactionEvent returning
                // false means nothing changed, so no update is reported.
                BaseMessage message = cachedMessages.get(reactionEvent.getMessageId());
                if (message == null || !message.applyReactionEvent(reactionEvent)) {
                    return;
                }

                // Going through onMessagesUpdated re-runs calculateUpdateAction, so the changed
                // message is reported through notifyCacheUpsertResults like any other update.
                onMessagesUpdated(CollectionEventSource.EVENT_REACTION_UPDATED, (GroupChannel) channel, Collections.singletonList(message));
            }

            @UiThread
            @Override
            public void onThreadInfoUpdated(BaseChannel channel, ThreadInfoUpdateEvent threadInfoUpdateEvent) {
                // Same filtering as reactions: the channel must match, the collection must be
                // live, and the target message must be cached and actually change.
                if (!isCurrentChannel(channel.getUrl())) return;
                if (!isLive()) return;

                BaseMessage message = cachedMessages.get(threadInfoUpdateEvent.getTargetMessageId());
                if (message == null || !message.applyThreadInfoUpdateEvent(threadInfoUpdateEvent)) {
                    return;
                }

                onMessagesUpdated(CollectionEventSource.EVENT_THREAD_INFO_UPDATED, (GroupChannel) channel, Collections.singletonList(message));
            }

            @UiThread
            @Override
            public void onPollUpdated(final PollUpdateEvent event) {
                if (!isCurrentChannel(MessageCollection.this.channel.getUrl())) return;
                // The poll event carries no channel, so only the live check really filters here.
                // The scan and the PollDataSource lookup run on worker, off the UI thread.
                if (!isLive()) return;

                worker.submit(new Runnable() {
                    @Override
                    public void run() {
                        // getMessagesWithPoll returns only UserMessage instances, so the casts
                        // below always succeed.
                        List<BaseMessage> messages = getMessagesWithPoll(event.getPoll().getId());
                        Poll cachedPoll = PollDataSource.INSTANCE.get(event.getPoll().getId());
                        List<BaseMessage> updatedMessages = new ArrayList<>();
                        // A poll found in PollDataSource replaces the poll on every matching
                        // message, and all of them are reported. Without one, each message applies
                        // the event itself, and only those whose applyPollUpdateEvent returns true
                        // are reported.
                        if (cachedPoll != null) {
                            for (BaseMessage message : messages) {
                                UserMessage userMessage = (UserMessage)message;
                                userMessage.setPoll(cachedPoll);
                            }
                            updatedMessages.addAll(messages);
                        } else {
                            for (BaseMessage message : messages) {
                                UserMessage userMessage = (UserMessage)message;
                                if (userMessage.applyPollUpdateEvent(event)) {
                                    updatedMessages.add(message);
                                }
                            }
                        }

                        // onMessagesUpdated is UI-thread code, so the result is posted back. An
                        // empty updatedMessages yields an empty upsert result, and no handler
                        // callback fires.
                        SendBird.runOnUIThread(new Runnable() {
                            @Override
                            public void run() {
                                onMessagesUpdated(CollectionEventSource.EVENT_POLL_UPDATED, MessageCollection.this.channel, updatedMessages);
                            }
                        });
                    }
                });
            }

            @UiThread
            @Override
            public void onPollVoted(final PollVoteEvent event) {
                if (!isCurrentChannel(MessageCollection.this.channel.getUrl())) return;
                if (!isLive()) return;
                // Vote events are ignored unless the payload filter asks for poll details, because
                // messages without details have nothing to apply a vote to.
                if (!params.getMessagePayloadFilter().shouldIncludePollDetails()) return;

                worker.submit(new Runnable() {
                    @Override
                    @WorkerThread
                    public void run() {
                        List<BaseMessage> messages = getMessagesWithPoll(event.getPollId());
                        Poll cachedPoll = PollDataSource.INSTANCE.get(event.getPollId());
                        List<BaseMessage> updatedMessages = new ArrayList<>();
                        // The stored poll is used only when it carries details. Otherwise each
                        // message applies the vote event and is reported only if
                        // applyPollVoteEvent changed it.
                        if (cachedPoll != null
                            && cachedPoll.getDetails() != null) {
                            for (BaseMessage message : messages) {
                                UserMessage userMessage = (UserMessage)message;
                                userMessage.setPoll(cachedPoll);
                            }
                            updatedMessages.addAll(messages);
                        } else {
                            for (BaseMessage message : messages) {
                                UserMessage userMessage = (UserMessage)message;
                                if (userMessage.applyPollVoteEvent(event)) {
                                    updatedMessages.add(message);
                                }
                            }
                        }


                        SendBird.runOnUIThread(new Runnable() {
                            @Override
                            public void run() {
                                onMessagesUpdated(CollectionEventSource.EVENT_POLL_VOTED, MessageCollection.this.channel, updatedMessages);
                            }
                        });
                    }
                });
            }
        });

        // Receives results of writes to the local message store, which drive the pending, failed,
        // resend and sent notifications for this channel.
        MessageDataSource.getInstance().addLocalMessageHandler(LOCAL_MESSAGE_HANDLER_ID, new MessageDataSource.LocalMessageHandler() {
            @UiThread
            @Override
            public void onUpsert(@NonNull final MessageUpsertResult result) {
                Logger.d("upsert result: %s", result.toString());
                final BaseMessage upsertedMessage = result.getUpsertedMessage();
                final BaseMessage deletedMessage = result.getDeletedMessage();

                // Three filters run in order: messages of another channel, upserts that changed
                // nothing, and messages outside params (belongsTo false) produce no callback.
                if (!isCurrentChannel(upsertedMessage.getChannelUrl())) {
                    Logger.d("doesn't belong to current channel. current: %s, upserted channel: %s", channel.getUrl(), upsertedMessage.getChannelUrl());
                    return;
                }
                if (result.getType() == MessageUpsertResult.UpsertType.NOTHING) {
                    Logger.d("result type NOTHING");
                    return;
                }
                if (!params.belongsTo(upsertedMessage)) {
                    Logger.d("message doesn't belong to param");
                    return;
                }

                List<BaseMessage> upsertAsList = Collections.singletonList(upsertedMessage);
                switch (result.getType()) {
                    case PENDING_CREATED:
                        // A pending reply, meaning parentMessageId > 0, is announced only after
                        // applyParentMessageAndNotify has looked up its parent on worker. A
                        // top-level pending message is announced at once.
                        if (upsertedMessage.getParentMessageId() > 0) {
                            applyParentMessageAndNotify(upsertedMessage);
                        } else {
                            notifyMessageAdded(CollectionEventSource.LOCAL_MESSAGE_PENDING_CREATED, upsertAsList);
                        }
                        break;
                    case PENDING_TO_FAILED:
                        // A failure is reported as an update only when the store also returned a
                        // deleted message for this upsert.
                        if (deletedMessage != null) {
                            notifyMessagesUpdated(CollectionEventSource.LOCAL_MESSAGE_FAILED, upsertAsList);
                        }
                        break;
                    case FAILED_TO_PENDING:
                        notifyMessagesUpdated(CollectionEventSource.LOCAL_MESSAGE_RESEND_STARTED, upsertAsList);
                        break;
                    case PENDING_TO_SUCCEEDED:
                    case FAILED_TO_SUCCEEDED:
                        // With hasNext set, the window does not reach the newest messages, so the
                        // sent message may lie past a gap. loadNext pages forward first. If the
                        // message then sits in the cache, it is reported as sent and
                        // latestSyncedTs is advanced. Otherwise the replaced pending copy is
                        // reported deleted so the view drops it.
                        if (hasNext) {
                            if (deletedMessage != null) {
                                // There's potential gap between the given ts and the last message of cache.
                                // Retrieving next message list with the sent ts
                                loadNext(new BaseChannel.GetMessagesHandler() {
                                    @Override
                                    public void onResult(List<BaseMessage> list, SendBirdException e) {
                                        if (cachedMessages.contains(upsertedMessage)) {
                                            latestSyncedTs.setIfBigger(upsertedMessage.getCreatedAt());
                                            notifyMessagesUpdated(CollectionEventSource.EVENT_MESSAGE_SENT, upsertAsList);
                                        } else {
                                            notifyMessageDeleted(CollectionEventSource.EVENT_MESSAGE_SENT, Collections.singletonList(deletedMessage));
                                        }
                                    }
                                });
                            }
                        } else {
                            // The window already reaches the end, so the message is inserted
                            // directly, and only a message that was not already cached is
                            // reported. latestSyncedTs grows only while concatEventMessageTs is
                            // set, so the synced span is not stretched across an unfilled gap.
                            List<BaseMessage> addedMessages = cachedMessages.insertAllIfNotExist(upsertAsList);
                            if (addedMessages.size() >= 1) {
                                if (concatEventMessageTs.get()) {
                                    latestSyncedTs.setIfBigger(addedMessages.get(0).getCreatedAt());
                                }
                                notifyMessagesUpdated(CollectionEventSource.EVENT_MESSAGE_SENT, addedMessages);
                            }
                        }
                        break;
                }

                switch (result.getType()) {
                    case PENDING_CREATED:
                    case PENDING_TO_SUCCEEDED:
                        refreshPendingLiveData();
                        break;
                    case PENDING_TO_FAILED:
                    case FAILED_TO_PENDING:
                        refreshPendingLiveData();
                        refreshFailedLiveData();
                        break;
                    case FAILED_TO_SUCCEEDED:
                        refreshFailedLiveData();
                        break;
                }
            }

            @Override
            public void onCancelled(@NonNull BaseMessage message) {
                if (!isCurrentChannel(message.getChannelUrl())) {
                    return;
                }

                notifyMessagesUpdated(CollectionEventSource.LOCAL_MESSAGE_CANCELED, Collections.singletonList(message));
                refreshPendingLiveData();
            }
        });

        // onSent is left to the local-store handler above. onUpdated feeds group-channel edits
        // through onMessagesUpdated, which checks the channel URL itself.
        EventController.getInstance().addMessageLifecycleHandler(MESSAGE_LIFECYCLE_HANDLER_ID, new MessageLifecycleEventHandler() {
            @Override
            public void onSent(@NonNull BaseChannel channel, @NonNull BaseMessage message) {
                // do nothing
            }

            @Override
            public void onUpdated(@NonNull BaseChannel channel, @NonNull BaseMessage message) {
                if (channel instanceof GroupChannel) {
                    onMessagesUpdated(CollectionEventSource.EVENT_MESSAGE_UPDATED, (GroupChannel) channel, Collections.singletonList(message));
                }
            }
        });
    }

    /**
     * On worker, the parent is looked up in the window first, then, when local caching is on, in
     * the local store. The child gets the parent only if one is found. The child is announced as
     * LOCAL_MESSAGE_PENDING_CREATED on the UI thread whether or not a parent was found.
     */
    private void applyParentMessageAndNotify(@NonNull final BaseMessage childMessage) {
        Logger.d("messageId: %s, parentMessageId: %s", childMessage.getMessageId(), childMessage.getParentMessageId());

        worker.submit(new Runnable() {
            @Override
            public void run() {
                BaseMessage parentMessage = cachedMessages.get(childMessage.getParentMessageId());
                Logger.d("parent from mem: %s", parentMessage == null ? null : parentMessage.getMessage());
                if (parentMessage == null && SendBird.isUsingLocalCaching()) {
                    parentMessage = MessageDataSource.getInstance().getMessage(childMessage.getParentMessageId());
                    Logger.d("parent from db: %s", parentMessage == null ? null : parentMessage.getMessage());
                }
                if (parentMessage != null) {
                    childMessage.applyParentMessage(parentMessage);
                }
                SendBird.runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        notifyMessageAdded(CollectionEventSource.LOCAL_MESSAGE_PENDING_CREATED, Collections.singletonList(childMessage));
                    }
                });
            }
        });
    }

    private void refreshPendingLiveData() {}
    private void refreshFailedLiveData() {}

    @NonNull
    private List<BaseMessage> readOnlyPendingMessages() {
        List<BaseMessage> pendingMessages = MessageDataSource.getInstance().loadPendingMessages(channel);
        List<BaseMessage> result = new ArrayList<>(pendingMessages);
        Collections.sort(result, getComparator());

        return Collections.unmodifiableList(result);
    }

    @NonNull
    private List<BaseMessage> readOnlyFailedMessages() {
        List<BaseMessage> failedMessages = MessageDataSource.getInstance().loadFailedMessages(channel);
        List<BaseMessage> result = new ArrayList<>(failedMessages);
        Collections.sort(result, getComparator());

        return Collections.unmodifiableList(result);
    }

    @Override
    void unregisterEventHandler() {
        super.unregisterEventHandler();

        EventController.getInstance().removeInternalChannelHandler(MESSAGE_COLLECTION_CHANNEL_HANDLER_ID);
        EventController.getInstance().removeMessageLifecycleHandler(MESSAGE_LIFECYCLE_HANDLER_ID);
        MessageDataSource.getInstance().removeLocalMessageHandler(LOCAL_MESSAGE_HANDLER_ID);
    }

    /**
     * After dispose the call is ignored, so a disposed collection never regains a handler. Passing
     * null stops all later callbacks.
     */
    public void setMessageCollectionHandler(@Nullable MessageCollectionHandler handler) {
        if (isDisposed()) {
            Logger.w("MessageCollectionHandler is not set because collection has been disposed");
            return;
        }
        this.handler = handler;
    }

    /**
     * Orders by createdAt only, so messages with equal timestamps compare as 0. The result is
     * negated when shouldReverse is set. For example, createdAt 100 against 200 gives -1, or 1
     * when reversed. A new comparator is built on each call.
     */
    public Comparator<BaseMessage> getComparator() {
        return new Comparator<BaseMessage>() {
            @Override
            public int compare(BaseMessage o1, BaseMessage o2) {
                long x = o1.getCreatedAt();
                long y = o2.getCreatedAt();
                // An explicit three-way compare is used instead of casting x - y to int, which
                // could truncate large timestamp differences and flip the sign.
                final int compareResult = (x < y) ? -1 : ((x == y) ? 0 : 1);
                if (params.shouldReverse()) {
                    return -compareResult;
                } else {
                    return compareResult;
                }
            }
        };
    }

    @Override
    public void dispose() {
        synchronized (lifecycleLock) {
            Logger.i(">> MessageCollection::dispose()");
            super.dispose();

            MessageSyncManager.INSTANCE.dispose(channel);
            MessageSyncManager.INSTANCE.add(Collections.singletonList(channel));
            worker.shutdownNow();
            fillNextGapWorker.shutdownNow();
            fillPreviousGapWorker.shutdownNow();
            hugeGapDetectWorker.shutdownNow();

            repository.dispose();
            hasNext = false;
            hasPrevious = false;
            handler = null;
        }
    }

    /**
     * Returns the successfully sent messages.
     * <h2>Note</h2>
     * This method returns the successfully sent messages. Returned messages do not contain both sending and failed messages.
     */
    @NonNull
    public List<BaseMessage> getSucceededMessages() {
        // Returns an empty list until the cache phase of initialize has finished. After that it
        // returns a copy of the window, so the caller cannot change cachedMessages.
        if (!getCollectionLifecycle().initializeCache$sendbird_release()) {
            Logger.w("Collection is not initialized.");
            return Collections.emptyList();
        }
        return cachedMessages.copyToList();
    }

    /**
     * Returns the pending messages of the current channel, sorted in the collection's order.
     */
    @NonNull
    public List<BaseMessage> getPendingMessages() {
        // Pending and failed messages come from the local store, not the window, so they are
        // available once initialize has started, before the window is filled.
        if (!getCollectionLifecycle().initializeStarted$sendbird_release()) {
            Logger.w("Collection is not initialized.");
            return Collections.emptyList();
        }
        return readOnlyPendingMessages();
    }

    /**
     * Returns the failed messages of the current channel, sorted in the collection's order.
     */
    @NonNull
    public List<BaseMessage> getFailedMessages() {
        if (!getCollectionLifecycle().initializeStarted$sendbird_release()) {
            Logger.w("Collection is not initialized.");
            return Collections.emptyList();
        }
        return readOnlyFailedMessages();
    }

    public long getStartingPoint() {
        return startingPoint;
    }

    /**
     * True only when url equals this collection's channel URL. Every event callback uses it to
     * drop events meant for other channels.
     */
    private boolean isCurrentChannel(@NonNull String url) {
        return channel != null && url.equals(channel.getUrl());
    }

    @Override
    protected void onReconnectStarted() {
        concatEventMessageTs.set(false);
    }

    @Override
    protected void onReconnected() {
        checkChanges();
    }

    @NonNull
    private List<BaseMessage> getMessagesWithPoll(final long pollId) {
        return cachedMessages.filter(new Function1<BaseMessage, Boolean>() {
            @Override
            public Boolean invoke(BaseMessage message) {
                if (message instanceof UserMessage) {
                    UserMessage userMessage = (UserMessage)message;
                    return userMessage.getPoll() != null
                            && userMessage.getPoll().getId() == pollId;
                }
                return false;
            }
        });
    }

    private void checkChanges() {
        // Runs only while the user is still JOINED. It refetches the channel without cache,
        // requests changelogs and starts gap detection, without waiting for the fetch result. In
        // any other member state, the channel is reported deleted on the UI thread.
        Logger.d(">> MessageCollection::checkChanges(), memberState: %s", channel.getMyMemberState());
        if (channel.getMyMemberState() == Member.MemberState.JOINED) {
            GroupChannel.getChannelWithoutCacheInternal(channel.getUrl(), new GroupChannel.GroupChannelGetHandler() {
                @Override
                public void onResult(GroupChannel c, SendBirdException e) {
                    if (e != null) {
                        Logger.d(">> MessageCollection::checkChanges(). e: %s", e.getCode());
                        switch (e.getCode()) {
                            // Only these two server error codes count as the channel being gone.
                            // Any other fetch error is only logged.
                            case 400108:
                            case 400201:
                                notifyChannelDeleted(CollectionEventSource.CHANNEL_CHANGELOG, channel.getUrl());
                                break;
                        }
                    } else {
                        // This reads the member state of the collection's own channel object, not
                        // of the channel passed to the callback.
                        if (channel.getMyMemberState() == Member.MemberState.NONE) {
                            notifyChannelDeleted(CollectionEventSource.CHANNEL_CHANGELOG, channel.getUrl());
                        } else {
                            notifyChannelUpdated(CollectionEventSource.CHANNEL_CHANGELOG, channel);
                        }
                    }
                }
            });
            // These run right after the fetch is requested. requestChangeLogs and
            // checkHugeGapAndFillGap both return early when the collection is not live.
            MessageSyncManager.INSTANCE.runFirst(channel);
            requestChangeLogs();
            checkHugeGapAndFillGap();
        } else { // delete channel
            SendBird.runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    notifyChannelDeleted(CollectionEventSource.CHANNEL_CHANGELOG, channel.getUrl());
                }
            });
        }
    }

    @Override
    @UiThread
    protected void onMessageAdded(@NonNull CollectionEventSource source, @NonNull GroupChannel channel, @NonNull BaseMessage message) {
        Logger.i(">> MessageCollection::onMessageAdded() source=%s", source);
        if (isCurrentChannel(channel.getUrl())) {
            if (!hasNext) {
                MessageCacheUpsertResults result = upsertMessagesToCache(source, Collections.singletonList(message));
                // The synced span grows only after a gap fill or gap check has set
                // concatEventMessageTs, and only when the message was actually added to the cache.
                if (!result.getAddedMessages().isEmpty() && concatEventMessageTs.get()) {
                    latestSyncedTs.setIfBigger(result.getAddedMessages().get(0).getCreatedAt());
                }
                notifyCacheUpsertResults(result);
            }
        }
    }

    @Override
    @UiThread
    protected void onMessagesUpdated(@NonNull CollectionEventSource source, @NonNull GroupChannel channel, @NonNull List<BaseMessage> messages) {
        Logger.i(">> MessageCollection::onMessageUpdated() source=%s", source);
        if (isCurrentChannel(channel.getUrl())) {
            MessageCacheUpsertResults cacheApplyResult = upsertMessagesToCache(source, messages);
            notifyCacheUpsertResults(cacheApplyResult);
        }
    }

    @Override
    @UiThread
    protected void onMessageDeleted(@NonNull CollectionEventSource source, @NonNull GroupChannel channel, long msgId) {
        Logger.i(">> MessageCollection::onMessageDeleted() source=%s, msgId=%s", source, msgId);
        if (isCurrentChannel(channel.getUrl())) {
            BaseMessage removed = cachedMessages.removeByMessageId(msgId);
            if (removed != null) {
                notifyMessageDeleted(source, Collections.singletonList(removed));
            }
        }
    }

    @Override
    @UiThread
    protected void onChannelUpdated(@NonNull CollectionEventSource source, @NonNull GroupChannel channel) {
        Logger.i(">> MessageCollection::onChannelUpdated() source=%s", source);
        if (isCurrentChannel(channel.getUrl())) {
            notifyChannelUpdated(source, channel);
        }
    }

    @Override
    @UiThread
    protected void onChannelsUpdated(@NonNull CollectionEventSource source, @NonNull List<GroupChannel> updatedChannels) {
        Logger.i(">> MessageCollection::onChannelsUpdated() source=%s", source);
        if (updatedChannels.isEmpty()) return;

        for (GroupChannel channel : updatedChannels) {
            if (isCurrentChannel(channel.getUrl())) {
                notifyChannelUpdated(source, channel);
                break;
            }
        }
    }

    @Override
    @UiThread
    protected void onChannelDeleted(@NonNull CollectionEventSource source, @NonNull GroupChannel channel) {
        onChannelDeleted(source, channel.getUrl());
    }

    @Override
    protected void onChannelDeleted(@NonNull CollectionEventSource source, @NonNull String channelUrl) {
        Logger.i(">> MessageCollection::onChannelDeleted() source=%s");
        if (isCurrentChannel(channelUrl)) {
            notifyChannelDeleted(source, channelUrl);
        }
    }

    @UiThread
    private void notifyDataSetChanged() {
        notifyDataSetChanged(false);
    }

    @UiThread
    private void notifyDataSetChanged(boolean force) {}

    @UiThread
    private void notifyDataSetChangedExceptLocalSource(CollectionEventSource source) {
        if (isLocalSource(source)) return;
        notifyDataSetChanged();
    }

    /**
     * These four sources come from the local store. They are the only ones the notify methods let
     * through while initialize has started but the collection is not yet live.
     */
    private boolean isLocalSource(CollectionEventSource source) {
        return source == CollectionEventSource.LOCAL_MESSAGE_PENDING_CREATED
            || source == CollectionEventSource.LOCAL_MESSAGE_FAILED
            || source == CollectionEventSource.LOCAL_MESSAGE_CANCELED
            || source == CollectionEventSource.LOCAL_MESSAGE_RESEND_STARTED;
    }

    @UiThread
    private void notifyMessagesUpdated(@NonNull CollectionEventSource source, @NonNull List<BaseMessage> updatedMessages) {
        Logger.d("source: %s, messages: %s", source, updatedMessages.size());
        if (updatedMessages.isEmpty()) return;

        if (!this.isLive()) {
            if (!getCollectionLifecycle().initializeStarted$sendbird_release()) {
                return;
            } else if (!isLocalSource(source)) {
                return;
            }
            Logger.d("init started. local source: %s", source);
        }

        filterMessagePayload(updatedMessages);
        notifyDataSetChangedExceptLocalSource(source);

        if (handler != null) {
            handler.onMessagesUpdated(new MessageContext(source, updatedMessages.get(0).sendingStatus), channel, updatedMessages);
        }
    }

    @UiThread
    private void notifyMessageDeleted(@NonNull CollectionEventSource source, @NonNull List<BaseMessage> deletedMessages) {
        Logger.d("source: %s, messages: %s", source, deletedMessages.size());
        if (deletedMessages.isEmpty()) return;

        if (!this.isLive()) {
            if (!getCollectionLifecycle().initializeStarted$sendbird_release()) {
                return;
            } else if (!isLocalSource(source)) {
                return;
            }
            Logger.d("init started. local source: %s", source);
        }

        notifyDataSetChangedExceptLocalSource(source);

        if (handler != null) {
            handler.onMessagesDeleted(new MessageContext(source, deletedMessages.get(0).sendingStatus), channel, deletedMessages);
        }
    }

    @UiThread
    private void notifyMessageAdded(@NonNull CollectionEventSource source, @NonNull List<BaseMessage> addedMessages) {
        Logger.d("source: %s, messages: %s", source, addedMessages.size());
        if (addedMessages.isEmpty()) return;

        if (!this.isLive()) {
            if (!getCollectionLifecycle().initializeStarted$sendbird_release()) {
                return;
            } else if (!isLocalSource(source)) {
                return;
            }
            Logger.d("init started. local source: %s", source);
        }

        filterMessagePayload(addedMessages);
        notifyDataSetChangedExceptLocalSource(source);

        if (handler != null) {
            Logger.d("++ notifyMessageAdded() size=%s", addedMessages.size());
            handler.onMessagesAdded(new MessageContext(source, addedMessages.get(0).sendingStatus), channel, addedMessages);
        }
    }

    @UiThread
    private void notifyChannelUpdated(@NonNull CollectionEventSource source, @NonNull GroupChannel channel) {
        Logger.d("source: %s", source);
        if (!this.isLive()) return;

        if (handler != null) {
            handler.onChannelUpdated(new GroupChannelContext(source), channel);
        }
    }

    @UiThread
    private void notifyChannelDeleted(@NonNull CollectionEventSource source, @NonNull String channelUrl) {
        Logger.d("source: %s", source);
        MessageSyncManager.INSTANCE.delete(channel.getUrl());
        if (!this.isLive()) return;

        if (handler != null) {
            handler.onChannelDeleted(new GroupChannelContext(source), channelUrl);
        }
    }

    @AnyThread
    private void notifyHugeGapDetected() {
        if (!this.isLive()) return;
        SendBird.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                if (handler != null) {
                    handler.onHugeGapDetected();
                }
            }
        });
    }

    public boolean hasNext() {
        // Returns false until the cache phase of initialize has finished, whatever the field
        // holds. loadNext relies on this for its fast path.
        if (!getCollectionLifecycle().initializeCache$sendbird_release()) {
            Logger.w("Collection is not initialized.");
            return false;
        }
        return hasNext;
    }

    public boolean hasPrevious() {
        // Same gate as hasNext(): false before the cache phase finishes.
        if (!getCollectionLifecycle().initializeCache$sendbird_release()) {
            Logger.w("Collection is not initialized.");
            return false;
        }
        return hasPrevious;
    }

    /**
     * Synchronized, so two concurrent calls cannot both pass the INITIALIZE_STARTED check. A
     * rejected call gets both onCacheResult and onApiResult with an error. An accepted call gets
     * onCacheResult after the local-store read, then onApiResult after the server read, each once,
     * on the UI thread, both run in order on worker.
     */
    public synchronized void initialize(@NonNull final MessageCollectionInitPolicy initPolicy, @Nullable final MessageCollectionInitHandler handler) {
        Logger.d(">> MessageCollection::init(), startingPoint=%s", startingPoint);
        if (isDisposed()) {
            SendBird.runOnUIThreadIfNotNull(handler, new NonNullRunnable<MessageCollectionInitHandler>() {
                @Override
                public void run(@NonNull MessageCollectionInitHandler handler) {
                    handler.onCacheResult(null, new SendBirdException("Collection has been disposed.", 800600));
                    handler.onApiResult(null, new SendBirdException("Collection has been disposed.", 800600));
                }
            });
            return;
        }

        if (getCollectionLifecycle().initializeStarted$sendbird_release()) {
            SendBird.runOnUIThreadIfNotNull(handler, new NonNullRunnable<MessageCollectionInitHandler>() {
                @Override
                public void run(@NonNull MessageCollectionInitHandler handler) {
                    handler.onCacheResult(null, new SendBirdException("MessageCollection is already initialized.", 800100));
                    handler.onApiResult(null, new SendBirdException("MessageCollection is already initialized.", 800100));
                }
            });
            return;
        }

        // The lifecycle is set before the task is queued, so a second initialize call is rejected
        // immediately rather than after the worker starts.
        setCollectionLifecycle(CollectionLifecycle.INITIALIZE_STARTED);

        worker.submit(new Runnable() {
            @Override
            @WorkerThread
            public void run() {
                // Re-checked on the worker, since the lifecycle may already have reached the cache
                // phase by the time this task runs.
                if (getCollectionLifecycle().initializeCache$sendbird_release()) {
                    SendBird.runOnUIThreadIfNotNull(handler, new NonNullRunnable<MessageCollectionInitHandler>() {
                        @Override
                        public void run(@NonNull MessageCollectionInitHandler handler) {
                            handler.onCacheResult(null, new SendBirdException("MessageCollection is already initialized.", 800100));
                            handler.onApiResult(null, new SendBirdException("MessageCollection is already initialized.", 800100));
                        }
                    });
                    return;
                }
                // The paging flags and window are reset with the same rules as the constructor, so
                // the load starts from a clean slate.
                final long ts = startingPoint;
                hasPrevious = true;
                hasNext = ts != Long.MAX_VALUE;
                cachedMessages.clear();

                // Read previous(+next) from db
                final AtomicReference<Exception> cacheError = new AtomicReference<>();
                try {
                    if (isDisposed()) {
                        throw new SendBirdException("Collection has been disposed.", 800600);
                    }

                    // Reads messages before and after ts from the local store. A failure here does
                    // not stop the API phase below.
                    final List<BaseMessage> cachedList = repository.loadPreviousAndNextFromCache(ts);
                    Logger.d("initialize::cachedList size: %s", cachedList.size());
                    cachedMessages.addAll(cachedList);
                } catch (Exception error) {
                    Logger.w(error);
                    cacheError.set(error);
                } finally {
                    // In finally, so the lifecycle always reaches INITIALIZED_CACHE and
                    // onCacheResult always fires, with the cached list or the error, even when the
                    // read failed or the collection was disposed.
                    setCollectionLifecycle(CollectionLifecycle.INITIALIZED_CACHE);
                    SendBird.runOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            if (cacheError.get() == null) {
                                notifyDataSetChanged(true);
                            }

                            if (handler != null) {
                                if (cacheError.get() != null) {
                                    handler.onCacheResult(null, new SendBirdException(cacheError.get()));
                                } else {
                                    handler.onCacheResult(cachedMessages.copyToList(), null);
                                }
                            }
                        }
                    });
                }

                final AtomicReference<LoadResult> apiLoadResult = new AtomicReference<>();
                final AtomicReference<SendBirdException> apiError = new AtomicReference<>();
                try {
                    if (isDisposed()) {
                        throw new SendBirdException("Collection has been disposed.", 800600);
                    }

                    final RepositoryMessageLoadResult apiList = repository.loadPreviousAndNextWithoutCache(ts);
                    Logger.d("initialize::apiList size: %s, policy: %s", apiList.getMessages().size(), initPolicy);
                    // CACHE_AND_REPLACE_BY_API drops the cached entries, so the window then holds
                    // only API results. Other policies merge the API page into what the cache
                    // supplied.
                    switch (initPolicy) {
                        case CACHE_AND_REPLACE_BY_API:
                            cachedMessages.clear();
                            break;
                    }

                    // insertAllIfNotExist returns only messages that were not already cached. The
                    // local pending or failed messages that this load turned into sent ones are
                    // then removed, because they are reported separately as EVENT_MESSAGE_SENT
                    // updates.
                    List<BaseMessage> list = cachedMessages.insertAllIfNotExist(apiList.getMessages());
                    list = excludeLocalUpdatedMessages(list, apiList.getUpsertResults());
                    apiLoadResult.set(new LoadResult(list, apiList.upsertedToSentMessages()));

                    int currentMessageSize = cachedMessages.size();
                    Logger.d(
                            "params size: [%s,%s], count before/after: [%s/%s]",
                            params.getPreviousResultSize(),
                            params.getNextResultSize(),
                            cachedMessages.getCountBefore(ts, true),
                            cachedMessages.getCountAfter(ts, true)
                    );

                    // The flags come from the whole window around ts, cache plus API. For example,
                    // with previousResultSize 40, 40 counted messages before ts give hasPrevious
                    // true, and 39 give false. An empty window gives false for both.
                    hasPrevious = currentMessageSize > 0 && cachedMessages.getCountBefore(ts, true) >= params.getPreviousResultSize();
                    hasNext = currentMessageSize > 0 && cachedMessages.getCountAfter(ts, true) >= params.getNextResultSize();

                    Logger.d("++ hasPrevious=%s, hasNext=%s", hasPrevious, hasNext);

                    // The messages loaded from the store here are added to the API result's list,
                    // so onApiResult reports them as well.
                    if (!hasNext) {
                        // If there's no chance to fill gap(between oldest message in cache and one in API),
                        // refresh cachedList from middle
                        BaseMessage lastMessage = cachedMessages.getLatestMessage();
                        // 0 is the fallback when the window is empty, so the store is read from
                        // its start.
                        long createdAt = 0;
                        if (lastMessage != null) {
                            createdAt = lastMessage.getCreatedAt();
                        }
                        list = repository.loadNextFromCacheUntilEnd(createdAt);
                        list = cachedMessages.insertAllIfNotExist(list);
                        if (!list.isEmpty()) {
                            apiLoadResult.get().messages.addAll(list);
                        }
                        Logger.d("-- list size = %s", list.size());
                        currentMessageSize = cachedMessages.size();
                    }

                    // With nothing cached, the synced bounds stay as the constructor set them. The
                    // return still runs the finally block, so onApiResult fires.
                    if (currentMessageSize == 0) return;

                    // On success, the synced span is widened to cover the whole window, since
                    // every message in it has now been checked against the server.
                    oldestSyncedTs.set(cachedMessages.getOldestMessage().getCreatedAt());
                    latestSyncedTs.set(cachedMessages.getLatestMessage().getCreatedAt());
                } catch (Exception e) {
                    Logger.d("Failed from api: %s", e.getMessage());
                    // On API failure, the cached window counts as synced only if the channel's
                    // message chunk contains it. Otherwise the span shrinks to a single point: the
                    // latest message for a Long.MAX_VALUE start, or the oldest for a 0 start. Any
                    // other start keeps the constructor's bounds, so later gap checks fill the
                    // rest.
                    if (cachedMessages.size() > 0) {
                        final List<BaseMessage> currentList = cachedMessages.copyToList();
                        if (channel.getMessageChunk() != null && channel.getMessageChunk().contains(currentList)) {
                            Logger.d("expanding syncedTs");
                            oldestSyncedTs.set(cachedMessages.getOldestMessage().getCreatedAt());
                            latestSyncedTs.set(cachedMessages.getLatestMessage().getCreatedAt());
                        } else {
                            if (startingPoint == Long.MAX_VALUE) {
                                Logger.d("setting syncedTs to latest message[%s, %s]. (sp=Long.MAX_VALUE)");
                                latestSyncedTs.set(cachedMessages.getLatestMessage().getCreatedAt());
                                oldestSyncedTs.set(cachedMessages.getLatestMessage().getCreatedAt());
                            }
                            if (startingPoint == 0) {
                                Logger.d("setting syncedTs to oldest message[%s, %s]. (sp=0)");
                                latestSyncedTs.set(cachedMessages.getOldestMessage().getCreatedAt());
                                oldestSyncedTs.set(cachedMessages.getOldestMessage().getCreatedAt());
                            }
                        }
                    }
                    apiError.set(new SendBirdException(e));
                } finally {
                    // Runs whether the API phase succeeded, failed or returned early. The
                    // lifecycle moves to INITIALIZED before requestChangeLogs, which returns when
                    // the collection is not live.
                    setCollectionLifecycle(CollectionLifecycle.INITIALIZED);
                    requestChangeLogs();

                    SendBird.runOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            if (apiError.get() == null) {
                                notifyDataSetChanged();
                            }
                            if (apiError.get() != null) {
                                if (handler != null) {
                                    handler.onApiResult(null, apiError.get());
                                }
                            } else {
                                if (handler != null) {
                                    // Reached only without an error, and apiLoadResult is always
                                    // set before any successful exit from the API block, so it is
                                    // not null here.
                                    handler.onApiResult(apiLoadResult.get().messages, null);
                                }

                                // Sent transitions found during this load are reported after
                                // onApiResult, as EVENT_MESSAGE_SENT updates.
                                final List<BaseMessage> upsertToSentMessages = apiLoadResult.get().getUpsertToSentMessages();
                                if (!upsertToSentMessages.isEmpty()) {
                                    notifyMessagesUpdated(
                                            CollectionEventSource.EVENT_MESSAGE_SENT,
                                            upsertToSentMessages
                                    );
                                }
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * With no newer page, or when not live, the handler gets an error that matches the lifecycle,
     * or an empty list once fully initialized. For example, calling before the cache phase ends
     * reports an error, while calling at the end of the list reports an empty result. Otherwise
     * one page is loaded on worker after the newest cached message.
     */
    public void loadNext(@Nullable final BaseChannel.GetMessagesHandler handler) {
        Logger.d(">> MessageCollection::loadNext(). hasNext: %s, isLive: %s", hasNext, isLive());
        if (!hasNext() || !isLive()) {
            SendBird.runOnUIThreadIfNotNull(handler, new NonNullRunnable<BaseChannel.GetMessagesHandler>() {
                @Override
                public void run(@NonNull BaseChannel.GetMessagesHandler handler) {
                    switch (getCollectionLifecycle()) {
                        case DISPOSED:
                            handler.onResult(null, new SendBirdException("Collection has been disposed.", 800600));
                            break;
                        case CREATED:
                        case INITIALIZE_STARTED:
                        case INITIALIZED_CACHE:
                            handler.onResult(null, new SendBirdException("Collection has not been initialized.", 800100));
                            break;
                        default:
                            handler.onResult(new ArrayList<>(), null);
                            break;
                    }
                }
            });
            return;
        }

        worker.submit(new Runnable() {
            @Override
            @WorkerThread
            public void run() {
                final AtomicReference<SendBirdException> error = new AtomicReference<>();
                final AtomicReference<LoadResult> loadResult = new AtomicReference<>();
                try {
                    // Re-checked on the worker, since dispose or a concurrent load may have
                    // changed the state after the caller passed the fast-path check.
                    throwIfNotLive();
                    if (!hasNext()) {
                        loadResult.set(LoadResult.empty());
                        return;
                    }

                    BaseMessage latestMessage = cachedMessages.getLatestMessage();
                    // ts anchors the page at the newest cached message, or at startingPoint when
                    // the window is empty. hasNoGap records whether that message already lay
                    // inside the synced span before this load.
                    boolean hasNoGap = true; // when cached data is empty, It's regarded as there is no gap in the db.
                    long ts = startingPoint;
                    if (latestMessage != null) {
                        hasNoGap = latestMessage.getCreatedAt() <= latestSyncedTs.get(); // The latest message of db should not be later than the latest synced ts.
                        ts = latestMessage.getCreatedAt();
                    }

                    Logger.d(
                            ">> MessageCollection::loadNext(). "
                                    + "latestMessage: %s, hasNoGap: %s, ts: %s",
                            latestMessage == null ? "null" : latestMessage.getMessageId(), hasNoGap, ts
                    );

                    // After this line, new message/ updated message by sync can be inserted to cache by different thread.
                    // But It is okay, because potential gap can be filled by loadNextFromCacheUntilEnd.
                    final RepositoryMessageLoadResult nextResult = repository.loadNext(ts);
                    final boolean fromCache = nextResult.getFromCache();
                    // hasNext stays true only when a full page came back, counted by
                    // params.countExceptSameTsMessages against the anchor ts. For example, with
                    // nextResultSize 40, a count of 40 keeps it true, and a count of 12 ends
                    // paging.
                    final int count = params.countExceptSameTsMessages(nextResult.getMessages(), ts);
                    Logger.d(">> MessageCollection::loadNext(). params size: %s, count : %s", params.getNextResultSize(), count);
                    hasNext = count >= params.getNextResultSize();

                    Logger.d(
                            ">> MessageCollection::loadNext(). fromCache: %s, messages: %s, messageCount: %s, hasNext: %s",
                            fromCache, nextResult.getMessages().size(), count, hasNext
                    );

                    // Only newly inserted messages are returned to the caller. Messages that
                    // turned into sent ones are kept apart for the EVENT_MESSAGE_SENT update
                    // below.
                    List<BaseMessage> list = cachedMessages.insertAllIfNotExist(nextResult.getMessages());
                    list = excludeLocalUpdatedMessages(list, nextResult.getUpsertResults());
                    loadResult.set(new LoadResult(list, nextResult.upsertedToSentMessages()));

                    // Nothing is cached, so the steps below have no latest message to work from.
                    // The finally block still reports the result.
                    if (cachedMessages.size() == 0) return;

                    if (!hasNext) {
                        // If there's no chance to fill gap(between latest message in cache and one in API),
                        // refresh cachedList from middle
                        list = repository.loadNextFromCacheUntilEnd(cachedMessages.getLatestMessage().getCreatedAt());
                        list = cachedMessages.insertAllIfNotExist(list);
                        if (!list.isEmpty()) {
                            loadResult.get().messages.addAll(list);
                        }
                        Logger.d("-- list size = %s", list.size());
                    }

                    Logger.d("fromCache=%s, hasNoGap=%s", fromCache, hasNoGap);
                    // The data came from API and it didn't have any gap
                    if (!fromCache && hasNoGap) {
                        // The synced span is extended only when the page came from the server and
                        // joined the span without a hole. A page read from the local store could
                        // skip messages the server has.
                        latestSyncedTs.setIfBigger(cachedMessages.getLatestMessage().getCreatedAt());
                    }
                } catch (Exception e) {
                    error.set(new SendBirdException(e));
                } finally {
                    // In finally, so the handler is called exactly once: on success, on error, and
                    // on the early returns above.
                    SendBird.runOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            if (error.get() == null) {
                                notifyDataSetChanged();
                            }
                            if (handler != null) {
                                if (error.get() != null) {
                                    handler.onResult(null, error.get());
                                } else {
                                    // Passes the newly inserted messages, including any appended
                                    // from the local store, and then reports messages that became
                                    // sent during this load.
                                    handler.onResult(loadResult.get().getMessages(), null);

                                    final List<BaseMessage> upsertToSentMessages = loadResult.get().getUpsertToSentMessages();
                                    if (!upsertToSentMessages.isEmpty()) {
                                        notifyMessagesUpdated(
                                                CollectionEventSource.EVENT_MESSAGE_SENT,
                                                upsertToSentMessages
                                        );
                                    }
                                }
                            }
                        }
                    });
                }
            }
        });
    }

    public void loadPrevious(@Nullable final BaseChannel.GetMessagesHandler handler) {
        // Mirrors loadNext for older messages. It has the same fast path by lifecycle, runs one
        // page on worker before the oldest cached message, and only lowers oldestSyncedTs. It has
        // no extra pass over the local store.
        Logger.d(">> MessageCollection::loadPrevious(). hasPrevious: %s, isLive: %s", hasPrevious, isLive());
        if (!hasPrevious() || !isLive()) {
            SendBird.runOnUIThreadIfNotNull(handler, new NonNullRunnable<BaseChannel.GetMessagesHandler>() {
                @Override
                public void run(@NonNull BaseChannel.GetMessagesHandler handler) {
                    switch (getCollectionLifecycle()) {
                        case DISPOSED:
                            handler.onResult(null, new SendBirdException("Collection has been disposed.", 800600));
                            break;
                        case CREATED:
                        case INITIALIZE_STARTED:
                        case INITIALIZED_CACHE:
                            handler.onResult(null, new SendBirdException("Collection has not been initialized.", 800100));
                            break;
                        default:
                            handler.onResult(new ArrayList<>(), null);
                            break;
                    }
                }
            });
            return;
        }

        worker.submit(new Runnable() {
            @Override
            public void run() {
                final AtomicReference<SendBirdException> error = new AtomicReference<>();
                final AtomicReference<LoadResult> loadResult = new AtomicReference<>();
                try {
                    // Re-checked on the worker for the same reason as in loadNext.
                    throwIfNotLive();
                    if (!hasPrevious()) {
                        loadResult.set(LoadResult.empty());
                        return;
                    }

                    BaseMessage oldestMessage = cachedMessages.getOldestMessage();
                    boolean hasNoGap = true; // when cached data is empty, It's regarded as there is no gap in the db.
                    // ts anchors at the oldest cached message, or at startingPoint when the window
                    // is empty. hasNoGap is decided before the load, from the synced lower bound.
                    long ts = startingPoint;
                    if (oldestMessage != null) {
                        hasNoGap = oldestMessage.getCreatedAt() >= oldestSyncedTs.get(); // The oldest message of the DB should be later or equal to the oldest message of the API.
                        ts = oldestMessage.getCreatedAt();
                    }

                    Logger.d(
                            ">> MessageCollection::loadPrevious(). "
                                    + "oldestMessage: %s, hasNoGap: %s, ts: %s",
                            oldestMessage == null ? "null" : oldestMessage.getMessageId(), hasNoGap, ts

                    );

                    // After this line, new message/ updated message by sync can be inserted to cache by different thread.
                    final RepositoryMessageLoadResult prevResult = repository.loadPrevious(ts);
                    final boolean fromCache = prevResult.getFromCache();
                    // For example, with previousResultSize 40, a count of 40 keeps hasPrevious
                    // true, and a count of 5 means the start of the channel has been reached.
                    final int count = params.countExceptSameTsMessages(prevResult.getMessages(), ts);
                    Logger.d(">> MessageCollection::loadPrevious(). params size: %s, count : %s", params.getPreviousResultSize(), count);
                    hasPrevious = count >= params.getPreviousResultSize();

                    Logger.d(
                            ">> MessageCollection::loadPrevious(). "
                                    + "fromCache: %s, messages: %s, messageCount: %s, hasPrevious: %s",
                            fromCache, prevResult.getMessages().size(), count, hasPrevious
                    );

                    // Only newly inserted messages are returned. Messages upserted from pending or
                    // failed to sent are removed and reported as EVENT_MESSAGE_SENT updates in the
                    // finally block.
                    List<BaseMessage> list = cachedMessages.insertAllIfNotExist(prevResult.getMessages());
                    list = excludeLocalUpdatedMessages(list, prevResult.getUpsertResults());
                    loadResult.set(new LoadResult(list, prevResult.upsertedToSentMessages()));

                    if (cachedMessages.size() == 0) return;

                    Logger.d("fromCache=%s, hasNoGap=%s", fromCache, hasNoGap);
                    // The data came from API and it didn't have any gap
                    if (!fromCache && hasNoGap) {
                        // Lowers the synced bound only for a server page that joined the span
                        // without a hole, matching the loadNext rule for the upper bound.
                        oldestSyncedTs.setIfSmaller(cachedMessages.getOldestMessage().getCreatedAt());
                    }
                } catch (Exception e) {
                    error.set(new SendBirdException(e));
                } finally {
                    // In finally, so the handler is called exactly once, including after the early
                    // returns.
                    SendBird.runOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            if (error.get() == null) {
                                notifyDataSetChanged();
                            }
                            if (handler != null) {
                                if (error.get() != null) {
                                    handler.onResult(null, error.get());
                                } else {
                                    handler.onResult(loadResult.get().messages, null);

                                    final List<BaseMessage> upsertToSentMessages = loadResult.get().upsertToSentMessages;
                                    if (!upsertToSentMessages.isEmpty()) {
                                        notifyMessagesUpdated(
                                                CollectionEventSource.EVENT_MESSAGE_SENT,
                                                upsertToSentMessages
                                        );
                                    }
                                }
                            }
                        }
                    });
                }
            }
        });
    }

    @VisibleForTesting
    void requestChangeLogs() {
        Logger.d(">> MessageCollection::requestChangeLogs()");
        if (!isLive()) return;

        repository.requestChangeLogs(new TokenDataSource() {
            @Override
            public String getToken() {
                return lastSyncedToken;
            }

            @Override
            public long getDefaultTimestamp() {
                // The fallback start time is the channel's last synced changelog time if it is
                // positive, else the oldest cached message's createdAt, else the connection's
                // changelog base time.
                final long channelLastSyncedTs = channel.getLastSyncedChangeLogTs();
                Logger.d("channelLastSyncedTs=%s", channelLastSyncedTs);
                if (channelLastSyncedTs > 0) {
                    return channelLastSyncedTs;
                }

                final BaseMessage oldestMessage = cachedMessages.getOldestMessage();
                if (oldestMessage != null) {
                    Logger.d("oldestMessage=%s, ts=%s", oldestMessage.getMessageId(), oldestMessage.getCreatedAt());
                    return oldestMessage.getCreatedAt();
                }

                final long firstConnectedAt = Connection.getChangelogBaseTs();
                Logger.d("firstConnectedAt=%s", firstConnectedAt);
                return firstConnectedAt;
            }

            @Override
            public void invalidateToken() {
                lastSyncedToken = null;
            }
        }, new MessageChangeLogsHandler() {
            @Override
            public void onResult(@NonNull List<? extends BaseMessage> updated, @NonNull List<Long> deleted, @Nullable String token) {
                // The token is stored before the cache is touched, so the next request continues
                // from this result.
                lastSyncedToken = token;
                final MessageCacheUpsertResults cacheApplyResults =
                    upsertMessagesToCache(CollectionEventSource.MESSAGE_CHANGELOG, updated);
                // Deleted IDs are removed from the window, and whatever was actually removed is
                // merged into the batch's deleted list without duplicates.
                cacheApplyResults.addDeletedMessages(cachedMessages.removeAllByMessageId(deleted));
                notifyCacheUpsertResults(cacheApplyResults);
            }

            @Override
            public void onError(@NonNull SendBirdException e) {
            }
        });
    }

    /**
     * Pages forward from startTs toward endTs on fillNextGapWorker. A pass repeats while no loaded
     * page contains endTs. The first page that reaches endTs, or an empty page, triggers one last
     * server page past it that updates hasNext. Each pass inserts, reports MESSAGE_FILL additions
     * and sent updates, and advances latestSyncedTs.
     */
    private void fillNextGap(final boolean fillHasMore, final long startTs, final long endTs) {
        Logger.d(">> MessageCollection::fillNextGap(). hasMore: %s, startTs=%s, endTs=%s", fillHasMore, startTs, endTs);
        // Nothing is queued once the worker reports it is not enabled.
        if (!fillNextGapWorker.isEnabled()) return;

        fillNextGapWorker.submit(new Runnable() {
            @Override
            public void run() {
                long ts = startTs;

                boolean shouldLoadMore = false;
                try {
                    do {
                        List<BaseMessage> nextOnceResult = new ArrayList<>();
                        List<BaseMessage> list = new ArrayList<>();
                        List<MessageUpsertResult> upsertResults = new ArrayList<>();
                        // When fillHasMore is false, no gap page is fetched. list stays empty,
                        // shouldLoadMore is false, and only the final page after endTs is loaded.
                        if (fillHasMore) {
                            final RepositoryMessageLoadResult messageLoadResult = repository.fillNextGap(ts);

                            Logger.d(
                                    ">> MessageCollection::fillNextGap(). "
                                            + "fillNextGap fromCache: %s, size: %s",
                                    messageLoadResult.getFromCache(), messageLoadResult.getMessages().size()
                            );

                            list.addAll(messageLoadResult.getMessages());
                            upsertResults = messageLoadResult.getUpsertResults();
                        }

                        // Once the loaded range reaches endTs (or nothing was loaded), load one more page past it
                        shouldLoadMore = shouldLoadMore(list, endTs);
                        // For example, with endTs 500, a page covering 100 to 200 misses it, so
                        // the next pass starts at 200. A page covering 400 to 600 contains it, so
                        // one more page is loaded after 600. When endTs is Long.MAX_VALUE, paging
                        // continues until a page comes back empty.
                        if (!shouldLoadMore) {
                            long nextOnceResultLatestTs = getLatestTs(list);
                            // An empty list gives 0 from getLatestTs, so the last page is anchored
                            // at endTs instead.
                            if (nextOnceResultLatestTs == 0) nextOnceResultLatestTs = endTs;

                            final RepositoryMessageLoadResult messageLoadResult =
                                repository.loadNextWithoutCache(nextOnceResultLatestTs, params.getNextResultSize());

                            Logger.d(
                                    ">> MessageCollection::fillNextGap(). "
                                            + "loadNextWithoutCache fromCache: %s, size: %s",
                                    messageLoadResult.getFromCache(), messageLoadResult.getMessages().size()
                            );

                            nextOnceResult = messageLoadResult.getMessages();
                            upsertResults.addAll(messageLoadResult.getUpsertResults());

                            if (!nextOnceResult.isEmpty()) {
                                list.addAll(nextOnceResult);
                                // Sorting the merged list with the window's comparator keeps its
                                // first and last elements at the extremes that getLatestTs and
                                // getOldestTs read.
                                Collections.sort(list, cachedMessages.getComparator$sendbird_release());
                            }

                            final int count = params.countExceptSameTsMessages(nextOnceResult, nextOnceResultLatestTs);
                            // hasNext is only ever lowered here. A short final page means the end
                            // of the channel was reached.
                            if (hasNext) {
                                hasNext = count >= params.getNextResultSize();
                            }
                        }

                        // For an empty list, getLatestTs returns 0, and setIfBigger(0) leaves
                        // latestSyncedTs unchanged.
                        ts = getLatestTs(list);
                        latestSyncedTs.setIfBigger(ts);
                        // Only messages new to the window are announced. Those that turned from
                        // pending or failed into sent are reported once, below, as
                        // EVENT_MESSAGE_SENT.
                        List<BaseMessage> insertedMessages = cachedMessages.insertAllIfNotExist(list);
                        insertedMessages = excludeLocalUpdatedMessages(insertedMessages, upsertResults);
                        if (!insertedMessages.isEmpty()) {
                            final List<BaseMessage> localExcludedMessages = insertedMessages;
                            SendBird.runOnUIThread(new Runnable() {
                                @Override
                                public void run() {
                                    notifyMessageAdded(
                                            CollectionEventSource.MESSAGE_FILL,
                                            localExcludedMessages
                                    );
                                }
                            });
                        }

                        final List<BaseMessage> upsertedToSentMessages = ListExtensionsKt.filterMapToSentMessages(upsertResults);
                        if (!upsertedToSentMessages.isEmpty()) {
                            SendBird.runOnUIThread(new Runnable() {
                                @Override
                                public void run() {
                                    notifyMessagesUpdated(
                                            CollectionEventSource.EVENT_MESSAGE_SENT,
                                            upsertedToSentMessages
                                    );
                                }
                            });
                        }
                    } while (shouldLoadMore);

                    // Reached only after the loop ends without an exception. From then on, newly
                    // arrived messages may extend latestSyncedTs again. An exception ends the fill
                    // and leaves the flag as it was.
                    concatEventMessageTs.set(true);
                } catch (Exception e) {
                    Logger.d(e);
                }
            }
        });
    }

    /**
     * Mirror of fillNextGap for older messages on fillPreviousGapWorker, with three differences.
     * The try sits inside the loop, and any exception breaks out of it. hasPrevious is assigned
     * directly, so it can be raised as well as lowered. concatEventMessageTs is not touched.
     */
    private void fillPreviousGap(final boolean fillHasMore, final long startTs, final long endTs) {
        Logger.d(">> MessageCollection::fillPreviousGap(). hasMore: %s, startTs=%s, endTs=%s", fillHasMore, startTs, endTs);
        if (!fillPreviousGapWorker.isEnabled()) return;

        fillPreviousGapWorker.submit(new Runnable() {
            @Override
            public void run() {
                long ts = startTs;
                boolean shouldLoadMore = false;
                do {
                    try {
                        List<BaseMessage> prevOnceResult = new ArrayList<>();
                        List<BaseMessage> list = new ArrayList<>();
                        List<MessageUpsertResult> upsertResults = new ArrayList<>();
                        // When fillHasMore is false, no gap page is fetched, and only the final
                        // page before endTs is loaded.
                        if (fillHasMore) {
                            final RepositoryMessageLoadResult messageLoadResult = repository.fillPreviousGap(ts);

                            Logger.d(
                                    ">> MessageCollection::fillPreviousGap(). "
                                            + "fillPreviousGap fromCache: %s, size: %s",
                                    messageLoadResult.getFromCache(), messageLoadResult.getMessages().size()
                            );

                            // The raw page is taken, as in fillNextGap. Locally sent messages
                            // are excluded later, from the added ones.
                            list.addAll(messageLoadResult.getMessages());
                            upsertResults = messageLoadResult.getUpsertResults();
                        }

                        // Once the loaded range reaches endTs (or nothing was loaded), load one more page past it
                        shouldLoadMore = shouldLoadMore(list, endTs);
                        if (!shouldLoadMore) {
                            long prevOnceResultOldestTs = getOldestTs(list);
                            // An empty list gives Long.MAX_VALUE from getOldestTs, so the final
                            // page is anchored at endTs instead.
                            if (prevOnceResultOldestTs == Long.MAX_VALUE) prevOnceResultOldestTs = endTs;

                            final RepositoryMessageLoadResult messageLoadResult =
                                repository.loadPreviousWithoutCache(prevOnceResultOldestTs, params.getPreviousResultSize());

                            Logger.d(
                                    ">> MessageCollection::fillPreviousGap(). "
                                            + "loadPreviousWithoutCache fromCache: %s, size: %s",
                                    messageLoadResult.getFromCache(), messageLoadResult.getMessages().size()
                            );

                            prevOnceResult = messageLoadResult.getMessages();
                            upsertResults.addAll(messageLoadResult.getUpsertResults());

                            if (!prevOnceResult.isEmpty()) {
                                list.addAll(prevOnceResult);
                                Collections.sort(list, cachedMessages.getComparator$sendbird_release());
                            }

                            final int prevOnceResultSize = params.countExceptSameTsMessages(prevOnceResult, prevOnceResultOldestTs);
                            // For example, with previousResultSize 40, a count of 40 keeps
                            // hasPrevious true, and a count of 3 marks the start of the channel.
                            hasPrevious = prevOnceResultSize >= params.getPreviousResultSize();

                            Logger.d(
                                    "hasPrevious: %s, prevSize: %s, param size: %s",
                                    hasPrevious, prevOnceResultSize, params.getPreviousResultSize()
                            );
                        }

                        // Guarded because getOldestTs returns Long.MAX_VALUE for an empty list,
                        // which would otherwise become the next anchor.
                        if (!list.isEmpty()) {
                            ts = getOldestTs(list);
                            oldestSyncedTs.setIfSmaller(ts);
                        }

                        List<BaseMessage> insertedMessages = cachedMessages.insertAllIfNotExist(list);
                        insertedMessages = excludeLocalUpdatedMessages(insertedMessages, upsertResults);
                        if (!insertedMessages.isEmpty()) {
                            final List<BaseMessage> localExcludedMessages = insertedMessages;
                            SendBird.runOnUIThread(new Runnable() {
                                @Override
                                public void run() {
                                    notifyMessageAdded(
                                            CollectionEventSource.MESSAGE_FILL,
                                            localExcludedMessages
                                    );
                                }
                            });
                        }

                        final List<BaseMessage> upsertedToSentMessages = ListExtensionsKt.filterMapToSentMessages(upsertResults);
                        if (!upsertedToSentMessages.isEmpty()) {
                            SendBird.runOnUIThread(new Runnable() {
                                @Override
                                public void run() {
                                    notifyMessagesUpdated(
                                            CollectionEventSource.EVENT_MESSAGE_SENT,
                                            upsertedToSentMessages
                                    );
                                }
                            });
                        }
                    } catch (Exception e) {
                        Logger.d(e);
                        break;
                    }
                } while (shouldLoadMore);
            }
        });
    }

    // must be run in hugeGapDetectWorker.
    private void fillPreviousAndNextBlocking(final long baseTs) {
        // Loads one page around baseTs from the server and merges it into the window. It sets both
        // synced bounds and both paging flags the same way initialize does. Only exceptions
        // trigger a retry, up to three attempts in all. A successful empty result ends the loop at
        // once, since results is then non-null.
        Logger.d("fillPreviousAndNextBlocking(). baseTs: %s", baseTs);
        final int MAX_RETRY_COUNT = 3;
        int retryCount = 0;
        // Stays null only while every attempt so far has thrown. For example, two failures
        // followed by a success make three calls, and three failures give up with nothing merged.
        List<BaseMessage> results = null;

        do {
            try {
                final RepositoryMessageLoadResult messageLoadResult =
                    repository.loadPreviousAndNextWithoutCache(baseTs);

                Logger.d("fillPreviousAndNextBlocking(). messagesSize: %s", messageLoadResult.getMessages().size());
                results = messageLoadResult.getMessages();
                if (!results.isEmpty()) {
                    long oldestTS = getOldestTs(results);
                    long latestTS = getLatestTs(results);

                    Logger.d("fillPreviousAndNextBlocking(). oldestTS: %s, latestTs: %s", oldestTS, latestTS);
                    oldestSyncedTs.setIfSmaller(oldestTS);
                    latestSyncedTs.setIfBigger(latestTS);
                    final List<BaseMessage> insertedMessages = cachedMessages.insertAllIfNotExist(results);

                    final int currentMessageSize = cachedMessages.size();
                    // Computed as in initialize: each flag needs a full page's worth of cached
                    // messages on its side of baseTs, and both are false for an empty window.
                    hasPrevious = currentMessageSize > 0 && cachedMessages.getCountBefore(baseTs, true) >= params.getPreviousResultSize();
                    hasNext = currentMessageSize > 0 && cachedMessages.getCountAfter(baseTs, true) >= params.getNextResultSize();

                    Logger.d("++ hasPrevious=%s, hasNext=%s", hasPrevious, hasNext);
                    // Only newly inserted messages that were not local sends turning into sent
                    // ones are announced as MESSAGE_FILL.
                    final List<BaseMessage> localExcludedMessages = excludeLocalUpdatedMessages(insertedMessages, messageLoadResult.getUpsertResults());
                    if (!localExcludedMessages.isEmpty()) {
                        SendBird.runOnUIThread(new Runnable() {
                            @Override
                            public void run() {
                                notifyMessageAdded(
                                        CollectionEventSource.MESSAGE_FILL,
                                        localExcludedMessages
                                );
                            }
                        });
                    }

                    final List<BaseMessage> upsertedToSentMessages = messageLoadResult.upsertedToSentMessages();
                    if (!upsertedToSentMessages.isEmpty()) {
                        SendBird.runOnUIThread(new Runnable() {
                            @Override
                            public void run() {
                                notifyMessagesUpdated(
                                        CollectionEventSource.EVENT_MESSAGE_SENT,
                                        upsertedToSentMessages
                                );
                            }
                        });
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                retryCount++;
            }
            Logger.d("++ results size=%s, retry count=%s", (results == null) ? -1 : results.size(), retryCount);
        } while (results == null && retryCount < MAX_RETRY_COUNT);
    }

    @VisibleForTesting
    void checkHugeGapAndFillGap() {
        Logger.d("checkHugeGapAndFillGap()");
        if (!hugeGapDetectWorker.isEnabled() || !isLive()) return;

        hugeGapDetectWorker.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    throwIfNotLive();
                } catch (SendBirdException ignored) {
                    return;
                }

                // With nothing cached there is no gap to measure, so one blocking fill around the
                // starting point replaces it. Newly arrived messages may extend the synced span
                // afterwards.
                if (cachedMessages.size() <= 0) {
                    fillPreviousAndNextBlocking(startingPoint);
                    concatEventMessageTs.set(true);
                    return;
                }

                long oldestSyncedTimeStamp = oldestSyncedTs.get();
                long latestSyncedTimeStamp = latestSyncedTs.get();
                long cachedOldestMessageTs = cachedMessages.getOldestMessage().getCreatedAt();
                // When the window already reaches the end, the upper edge becomes Long.MAX_VALUE.
                // The synced check below then fails, and fillNextGap pages until the server
                // returns an empty page.
                long cachedLatestMessageTs = hasNext ? cachedMessages.getLatestMessage().getCreatedAt() : Long.MAX_VALUE;

                // For example, with a synced span of 100 to 900 and a window of 200 to 800, both
                // ends are covered, so no fill is needed.
                if (
                    hasNext
                        && oldestSyncedTimeStamp <= cachedOldestMessageTs
                        && latestSyncedTimeStamp >= cachedLatestMessageTs
                ) {
                    Logger.d("checkHugeGapAndFillGap(). messages synced. concat event messages");
                    concatEventMessageTs.set(true);
                    return;
                }

                try {
                    // The request carries each cache edge, the matching synced bound and the
                    // number of cached messages beyond that bound on each side.
                    GapCheckParams hugeGapParams = new GapCheckParams(
                            channel.getUrl(),
                            channel.getChannelType(),
                            cachedOldestMessageTs,
                            oldestSyncedTimeStamp,
                            cachedMessages.getCountBefore(oldestSyncedTimeStamp, true),
                            latestSyncedTimeStamp,
                            cachedLatestMessageTs,
                            cachedMessages.getCountAfter(latestSyncedTimeStamp, true)
                    );

                    final Pair<Boolean, GapCheckResult> result = repository.checkHugeGap(hugeGapParams);

                    // If huge gap occurred (the result then carries no messages)
                    boolean isHugeGap = result.first;
                    if (isHugeGap) {
                        notifyHugeGapDetected();
                        return;
                    }
                    Logger.d(
                            "checkHugeGapAndFillGap(). hasMore: [%s, %s], size: [%s, %s]",
                            result.second.prevHasMore(),
                            result.second.nextHasMore(),
                            result.second.getPrevMessages().size(),
                            result.second.getNextMessages().size()
                    );

                    final GapCheckResult hugeGapResult = result.second;
                    // Handle hugegap returned values
                    if (!hugeGapResult.getPrevMessages().isEmpty()) {
                        long newSyncedTs = getOldestTs(hugeGapResult.getPrevMessages());
                        oldestSyncedTs.setIfSmaller(newSyncedTs);
                        Logger.d(
                                "requested: %s, received: %s",
                                hugeGapParams.getPrevCount(),
                                hugeGapResult.getPrevMessages().size()
                        );

                        // Receiving at least as many older messages as requested means more may
                        // exist, so hasPrevious is set. It is never cleared here.
                        if (hugeGapResult.getPrevMessages().size() >= hugeGapParams.getPrevCount()) {
                            Logger.d("changing hasPrevious");
                            hasPrevious = true;
                        }
                    }

                    if (!hugeGapResult.getNextMessages().isEmpty()) {
                        final long newSyncedTs = getLatestTs(hugeGapResult.getNextMessages());

                        latestSyncedTs.setIfBigger(newSyncedTs);
                    }

                    // The next and previous pages are merged into one insert. The window keeps its
                    // own sort order, so the order of this list does not matter.
                    List<BaseMessage> totalMessageList = new ArrayList<>();
                    totalMessageList.addAll(hugeGapResult.getNextMessages());
                    totalMessageList.addAll(hugeGapResult.getPrevMessages());

                    List<BaseMessage> insertedMessages = cachedMessages.insertAllIfNotExist(totalMessageList);
                    final List<BaseMessage> localExcludedMessages = excludeLocalUpdatedMessages(insertedMessages, hugeGapResult.getUpsertResults());
                    if (!localExcludedMessages.isEmpty()) {
                        SendBird.runOnUIThread(new Runnable() {
                            @Override
                            public void run() {
                                notifyMessageAdded(
                                        CollectionEventSource.MESSAGE_FILL,
                                        localExcludedMessages
                                );
                            }
                        });
                    }

                    final List<BaseMessage> upsertedToSentMessages = hugeGapResult.upsertedToSentMessages();
                    if (!upsertedToSentMessages.isEmpty()) {
                        SendBird.runOnUIThread(new Runnable() {
                            @Override
                            public void run() {
                                notifyMessagesUpdated(
                                        CollectionEventSource.EVENT_MESSAGE_SENT,
                                        upsertedToSentMessages
                                );
                            }
                        });
                    }

                    // Each fill starts at a synced bound and works toward the matching cache edge.
                    // They run in parallel on separate workers, and fillNextGap is the one that
                    // finally re-enables concatEventMessageTs.
                    fillNextGap(hugeGapResult.nextHasMore(), latestSyncedTs.get(), cachedLatestMessageTs);
                    fillPreviousGap(hugeGapResult.prevHasMore(), oldestSyncedTs.get(), cachedOldestMessageTs);
                } catch (final SendBirdException hugeGapException) {
                    Logger.d("hugegap exception: " + hugeGapException);
                    Logger.d("Manually filling gap.");
                    fillNextGap(true, latestSyncedTs.get(), cachedLatestMessageTs);
                    fillPreviousGap(true, oldestSyncedTs.get(), cachedOldestMessageTs);
                }
            }
        });
    }

    @NonNull
    private MessageCacheUpsertResults upsertMessagesToCache(@NonNull CollectionEventSource source, @NonNull List<? extends BaseMessage> messages) {
        Logger.d("source: %s, messages: %s", source, messages.size());
        List<BaseMessage> addedMessages = new ArrayList<>();
        List<BaseMessage> updatedMessages = new ArrayList<>();
        List<BaseMessage> deletedMessages = new ArrayList<>();

        if (messages.size() > 0) {
            // Computed once per batch, since it depends only on params.
            boolean needsParentInChild = params.replyTypeFilter != ReplyTypeFilter.NONE
                    && params.messagePayloadFilter.shouldIncludeParentMessageInfo();

            for (BaseMessage m : messages) {
                UpdateAction action = calculateUpdateAction(m);
                switch (action) {
                    case ADD:
                        addedMessages.add(m);
                        break;
                    case DELETE:
                        deletedMessages.add(m);
                        break;
                    case UPDATE:
                        updatedMessages.add(m);
                        break;
                }
                if (needsParentInChild) {
                    List<BaseMessage> result = updateParentMessageInChildMessages(m);
                    if (result != null) {
                        updatedMessages.addAll(result);
                    }
                }
            }

            cachedMessages.insertAllIfNotExist(addedMessages);
            cachedMessages.updateAllIfExist(updatedMessages);
            cachedMessages.removeAllIfExist(deletedMessages);
            return new MessageCacheUpsertResults(source, addedMessages, updatedMessages, deletedMessages);
        }

        return new MessageCacheUpsertResults(source);
    }

    /**
     * Returns null when the message has no children. Otherwise it returns the cached messages
     * whose parentMessageId equals this message's ID and whose applyParentMessage reported a
     * change, which may be an empty list.
     */
    private List<BaseMessage> updateParentMessageInChildMessages(@NonNull final BaseMessage parentMessage) {
        Logger.d("MessageCollection::updateParentMessageInChildMessages(). parentMessage: %s", parentMessage.getMessageId());

        if (parentMessage.hasChildMessages()) {
            List<BaseMessage> childMessages = cachedMessages.filter(new Function1<BaseMessage, Boolean>() {
                @Override
                public Boolean invoke(BaseMessage m) {
                    return m.parentMessageId == parentMessage.getMessageId();
                }
            });

            List<BaseMessage> parentAppliedMessages = new ArrayList<>();
            for (BaseMessage child : childMessages) {
                if (child.applyParentMessage(parentMessage)) {
                    parentAppliedMessages.add(child);
                }
            }
            return parentAppliedMessages;
        }
        return null;
    }

    @NonNull
    private UpdateAction calculateUpdateAction(@NonNull BaseMessage message) {
        final boolean belongsTo = params.belongsTo(message);
        if (cachedMessages.isEmpty()) {
            if (belongsTo) {
                return UpdateAction.ADD;
            } else {
                return UpdateAction.NONE;
            }
        } else { // if not cache Empty.
            final boolean contains = cachedMessages.contains(message);
            Logger.d("++ contains = %s, belongsTo = %s", contains, belongsTo);

            if (belongsTo && shouldAddMessageToView(message)) { // should be contained
                if (contains) {
                    return UpdateAction.UPDATE; // update if contains
                } else {
                    return UpdateAction.ADD; // add if message is included in range
                }
            } else { // should be not contained
                if (contains) {
                    return UpdateAction.DELETE; // outside the range, so DELETE
                } else {
                    return UpdateAction.NONE;
                }
            }
        }
    }

    /**
     * True inside the window's span, or beyond an end that has nothing more to load. For example,
     * with a window of 100 to 500, hasPrevious true and hasNext false: ts 300 gives true, 50 gives
     * false, and 800 gives true. When the window is empty, the synced bounds stand in for its
     * edges.
     */
    private boolean shouldAddMessageToView(@NonNull BaseMessage message) {
        final long ts = message.getCreatedAt();
        final BaseMessage oldest = cachedMessages.getOldestMessage();
        final BaseMessage latest = cachedMessages.getLatestMessage();
        final long oldestTs = (oldest != null) ? oldest.getCreatedAt() : oldestSyncedTs.get();
        final long latestTs = (latest != null) ? latest.getCreatedAt() : latestSyncedTs.get();

        // Inside the cached range, or beyond an end that has nothing more to load
        boolean shouldAdd = (oldestTs <= ts && ts <= latestTs)
            || (ts <= oldestTs && !hasPrevious)
            || (ts >= latestTs && !hasNext);
        Logger.d(
                "shouldAddMessageToView(). messageId: %s, createdAt: %s, syncedTs: [%s/%s], shouldAdd: %s",
                message.getMessageId(), ts, oldestTs, latestTs, shouldAdd
        );
        return shouldAdd;
    }

    /**
     * Strips fields in place according to the payload filter, so the message objects in the window
     * change too, not just copies.
     */
    private void filterMessagePayload(@NonNull List<BaseMessage> messageList) {
        for (BaseMessage message: messageList) {
            message.filterMessagePayload(params.getMessagePayloadFilter());
        }
    }

    @AnyThread
    private void notifyCacheUpsertResults(@NonNull final MessageCacheUpsertResults cacheApplyResults) {
        Logger.i(">> MessageCollection::notifyCacheUpsertResults(). live: %s", isLive());

        // Returning early without a handler also skips the data-set refresh for this batch.
        if (handler == null) return;

        if (!this.isLive()) {
            if (!getCollectionLifecycle().initializeStarted$sendbird_release()) {
                return;
            } else if (!isLocalSource(cacheApplyResults.collectionEventSource)) {
                return;
            }
            Logger.d("init started. local source: %s", cacheApplyResults.collectionEventSource);
        }

        SendBird.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                final MessageCollectionHandler finalHandler = handler;
                if (finalHandler == null) {
                    return;
                }

                Logger.d(
                        ">> MessageCollection::notifyCacheUpsertResults(). "
                                + "context: %s, added: %s, updated: %s, deleted: %s",
                        cacheApplyResults.getCollectionEventSource(),
                        cacheApplyResults.getAddedMessages().size(),
                        cacheApplyResults.getUpdatedMessages().size(),
                        cacheApplyResults.getDeletedMessages().size()
                );

                final List<BaseMessage> addedMessages = cacheApplyResults.getAddedMessages();
                if (addedMessages.size() > 0) {
                    filterMessagePayload(addedMessages);
                    final MessageContext messageContext = new MessageContext(
                            cacheApplyResults.collectionEventSource,
                            addedMessages.get(0).sendingStatus);
                    finalHandler.onMessagesAdded(messageContext, channel, addedMessages);
                }

                final List<BaseMessage> updatedMessages = cacheApplyResults.getUpdatedMessages();
                if (updatedMessages.size() > 0) {
                    filterMessagePayload(updatedMessages);
                    final MessageContext messageContext = new MessageContext(
                            cacheApplyResults.collectionEventSource,
                            updatedMessages.get(0).sendingStatus);
                    finalHandler.onMessagesUpdated(messageContext, channel, updatedMessages);
                }

                final List<BaseMessage> deletedMessages = cacheApplyResults.getDeletedMessages();
                if (deletedMessages.size() > 0) {
                    final MessageContext messageContext = new MessageContext(
                            cacheApplyResults.collectionEventSource,
                            deletedMessages.get(0).sendingStatus);
                    finalHandler.onMessagesDeleted(messageContext, channel, deletedMessages);
                }

                if (cacheApplyResults.hasChanges()) {
                    notifyDataSetChangedExceptLocalSource(cacheApplyResults.getCollectionEventSource());
                }
            }
        });
    }

    @WorkerThread
    @Nullable
    static BaseMessage getMessageFromCache(long messageId) {
        return MessageRepository.loadMessageFromCache(messageId);
    }

    /**
     * Returns false for an empty list, which ends the gap loops. Otherwise it returns true while
     * endTs lies outside the list's span. For example, with a list covering 100 to 200, endTs 150
     * gives false and 250 gives true.
     */
    private static boolean shouldLoadMore(@NonNull List<BaseMessage> list, final long endTs) {
        Logger.d("MessageCollection::shouldLoadMore(). list size=%s, endTs=%s", list.size(), endTs);
        if (list.isEmpty()) return false;

        final boolean endTsInRange = endTs >= getOldestTs(list) && endTs <= getLatestTs(list);
        return !endTsInRange;
    }

    /**
     * The list is sorted either oldest-first or newest-first, so only the two ends are read, and
     * taking the maximum works for both orders. An empty list gives 0.
     */
    private static long getLatestTs(@NonNull List<BaseMessage> list) {
        Logger.d("getLatestTs(). size: %s", list.size());
        if (list.isEmpty()) return 0;

        final BaseMessage first = list.get(0);
        final BaseMessage last = list.get(list.size() - 1);
        Logger.d(
            "getLatestTs(). firstMessage: [%s/%s], lastMessage: [%s/%s]",
            first.getMessageId(), first.getCreatedAt(), last.getMessageId(), last.getCreatedAt()
        );
        return Math.max(first.getCreatedAt(), last.getCreatedAt());
    }

    /**
     * Reads only the two ends, and the minimum works for both sort orders. An empty list gives
     * Long.MAX_VALUE, so callers check for it before using the result as a timestamp.
     */
    private static long getOldestTs(@NonNull List<BaseMessage> list) {
        Logger.d("getOldestTs(). size: %s", list.size());
        if (list.isEmpty()) return Long.MAX_VALUE;

        final BaseMessage first = list.get(0);
        final BaseMessage last = list.get(list.size() - 1);
        Logger.d(
                "getOldestTs(). firstMessage: [%s/%s], lastMessage: [%s/%s]",
                first.getMessageId(), first.getCreatedAt(), last.getMessageId(), last.getCreatedAt()
        );
        return Math.min(first.getCreatedAt(), last.getCreatedAt());
    }

    @NonNull
    private List<BaseMessage> excludeLocalUpdatedMessages(@NonNull RepositoryMessageLoadResult result) {
        return excludeLocalUpdatedMessages(result.getMessages(), result.getUpsertResults());
    }

    /**
     * Works on a copy, so the input list is left intact. Each message whose upsert went from
     * pending or failed to succeeded is removed by equals. For example, a page of five messages
     * that contains one just-sent local message returns four.
     */
    @NonNull
    private List<BaseMessage> excludeLocalUpdatedMessages(
            @NonNull List<BaseMessage> messages,
            @NonNull List<MessageUpsertResult> upsertResults
    ) {
        final List<BaseMessage> excludedLocalUpdated = new ArrayList<>(messages);
        for (MessageUpsertResult result : upsertResults) {
            switch (result.getType()) {
                case PENDING_TO_SUCCEEDED:
                case FAILED_TO_SUCCEEDED:
                    excludedLocalUpdated.remove(result.getUpsertedMessage());
                    break;
            }
        }

        return excludedLocalUpdated;
    }

    /**
     * Allowed once initialize has started, since failed messages live in the local store, not the
     * window. Deletion runs on worker, and the handler receives the deleted messages' request IDs
     * or the error on the UI thread.
     */
    public void removeFailedMessages(@NonNull final List<BaseMessage> failedMessages, @Nullable final RemoveFailedMessagesHandler handler) {
        final CollectionLifecycle lifecycle = getCollectionLifecycle();
        Logger.d(">> MessageCollection::removeFailedMessages(). size: %s. lifecycle: %s", failedMessages.size(), lifecycle);
        if (!lifecycle.initializeStarted$sendbird_release()) {
            SendBird.runOnUIThreadIfNotNull(handler, new NonNullRunnable<RemoveFailedMessagesHandler>() {
                @Override
                public void run(@NonNull RemoveFailedMessagesHandler handler) {
                    switch (lifecycle) {
                        case DISPOSED:
                            handler.onResult(null, new SendBirdException("Collection has been disposed.", 800600));
                            break;
                        case CREATED:
                            handler.onResult(null, new SendBirdException("Collection has not been initialized.", 800100));
                            break;
                    }
                }
            });
            return;
        }

        worker.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    // Re-checked on the worker because dispose may have run after the caller
                    // passed the first check.
                    throwIfNotInitializeStarted();
                    final List<String> requestIds = MessageDataSource.getInstance().deleteFailedMessages(channel, failedMessages);
                    Logger.d(">> MessageCollection::removeFailedMessages(). deleted: %s", requestIds.size());
                    SendBird.runOnUIThreadIfNotNull(handler, new NonNullRunnable<RemoveFailedMessagesHandler>() {
                        @Override
                        public void run(@NonNull RemoveFailedMessagesHandler handler) {
                            handler.onResult(requestIds, null);
                        }
                    });
                } catch (final Exception e) {
                    SendBird.runOnUIThreadIfNotNull(handler, new NonNullRunnable<RemoveFailedMessagesHandler>() {
                        @Override
                        public void run(@NonNull RemoveFailedMessagesHandler handler) {
                            handler.onResult(null, new SendBirdException(e));
                        }
                    });
                }
            }
        });
    }

    /**
     * Same rules as removeFailedMessages, but it deletes every failed message of this channel from
     * the local store and reports only success or an error.
     */
    public void removeAllFailedMessages(@Nullable final RemoveAllFailedMessagesHandler handler) {
        final CollectionLifecycle lifecycle = getCollectionLifecycle();
        Logger.d(">> MessageCollection::removeAllFailedMessages(). lifecycle: %s", lifecycle);
        if (!lifecycle.initializeStarted$sendbird_release()) {
            SendBird.runOnUIThreadIfNotNull(handler, new NonNullRunnable<RemoveAllFailedMessagesHandler>() {
                @Override
                public void run(@NonNull RemoveAllFailedMessagesHandler handler) {
                    switch (lifecycle) {
                        case DISPOSED:
                            handler.onResult(new SendBirdException("Collection has been disposed.", 800600));
                            break;
                        case CREATED:
                            handler.onResult(new SendBirdException("Collection has not been initialized.", 800100));
                            break;
                    }
                }
            });
            return;
        }

        worker.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    throwIfNotInitializeStarted();
                    MessageDataSource.getInstance().deleteAllFailedMessages(channel);
                    SendBird.runOnUIThreadIfNotNull(handler, new NonNullRunnable<RemoveAllFailedMessagesHandler>() {
                        @Override
                        public void run(@NonNull RemoveAllFailedMessagesHandler handler) {
                            handler.onResult(null);
                        }
                    });
                } catch (final Exception e) {
                    SendBird.runOnUIThreadIfNotNull(handler, new NonNullRunnable<RemoveAllFailedMessagesHandler>() {
                        @Override
                        public void run(@NonNull RemoveAllFailedMessagesHandler handler) {
                            handler.onResult(new SendBirdException(e));
                        }
                    });
                }
            }
        });
    }

    /**
     * Throws only for DISPOSED and CREATED. Every other state passes, or has already passed the
     * initializeStarted check.
     */
    private void throwIfNotInitializeStarted() throws SendBirdException {
        final CollectionLifecycle lifecycle = getCollectionLifecycle();
        if (!lifecycle.initializeStarted$sendbird_release()) {
            switch (lifecycle) {
                case DISPOSED:
                    throw new SendBirdException("Collection has been disposed.", 800600);
                case CREATED:
                    throw new SendBirdException("Collection has not been initialized.", 800100);
            }
        }
    }

    @NonNull
    public GroupChannel getChannel() {
        return channel;
    }

    /**
     * Collects the channel, params, an optional handler and an optional starting point. The
     * starting point travels in a Bundle under the key the constructor reads.
     */
    public static class Builder {
        private final MessageListParams params;
        private final GroupChannel channel;
        private final Bundle bundle = new Bundle();
        private MessageCollectionHandler handler;

        public Builder(@NonNull GroupChannel channel, @NonNull MessageListParams params) {
            this.channel = channel;
            this.params = params;
        }

        @NonNull
        public Builder setMessageCollectionHandler(@Nullable MessageCollectionHandler handler) {
            this.handler = handler;
            return this;
        }

        @NonNull
        public Builder setStartingPoint(long startingPoint) {
            // Any long is accepted. Long.MAX_VALUE behaves like not calling this at all, and 0
            // starts from the oldest end.
            bundle.putLong("KEY_MESSAGE_STARTING_POINT", startingPoint);
            return this;
        }

        @NonNull
        public MessageCollection build() {
            Logger.d("build(). channel: %s", channel.getUrl());
            // Defaults are written to params.clone(), not to the caller's params object. A
            // non-positive size becomes 40, so, for example, a previous size of 0 pages 40 at a
            // time.
            final MessageListParams clonedParams = params.clone();
            final int previousSize = clonedParams.getPreviousResultSize();
            final int nextSize = clonedParams.getNextResultSize();
            final int DEFAULT_MESSAGE_LOAD_SIZE = 40;

            if (previousSize <= 0) {
                Logger.w("-- warning (previous size is set the default value)");
                clonedParams.setPreviousResultSize(DEFAULT_MESSAGE_LOAD_SIZE);
            }
            if (nextSize <= 0) {
                Logger.w("-- warning (next size is set the default value)");
                clonedParams.setNextResultSize(DEFAULT_MESSAGE_LOAD_SIZE);
            }

            final MessageCollection collection = new MessageCollection(channel, clonedParams, bundle);
            // Set after construction, when the event listeners are already registered. Events
            // before initialize are still held back by the lifecycle checks.
            collection.setMessageCollectionHandler(handler);
            return collection;
        }
    }

    /**
     * Groups one batch of window changes with its event source so notifyCacheUpsertResults can
     * report added, updated and deleted messages together.
     */
    private static class MessageCacheUpsertResults {
        @NonNull private final CollectionEventSource collectionEventSource;
        @NonNull private final List<BaseMessage> addedMessages;
        @NonNull private final List<BaseMessage> updatedMessages;
        /**
         * Not final because addDeletedMessages replaces it with a deduplicated list.
         */
        @NonNull private List<BaseMessage> deletedMessages;

        private MessageCacheUpsertResults(@NonNull CollectionEventSource collectionEventSource) {
            this.collectionEventSource = collectionEventSource;
            this.addedMessages = new ArrayList<>();
            this.updatedMessages = new ArrayList<>();
            this.deletedMessages = new ArrayList<>();
        }

        private MessageCacheUpsertResults(
                @NonNull CollectionEventSource collectionEventSource,
                @NonNull List<BaseMessage> addedMessages,
                @NonNull List<BaseMessage> updatedMessages,
                @NonNull List<BaseMessage> deletedMessages
                ) {
            this.collectionEventSource = collectionEventSource;
            this.addedMessages = addedMessages;
            this.updatedMessages = updatedMessages;
            this.deletedMessages = deletedMessages;
        }

        @NonNull
        public CollectionEventSource getCollectionEventSource() {
            return collectionEventSource;
        }

        @NonNull
        private List<BaseMessage> getAddedMessages() {
            return addedMessages;
        }

        @NonNull
        private List<BaseMessage> getUpdatedMessages() {
            return updatedMessages;
        }

        @NonNull
        private List<BaseMessage> getDeletedMessages() {
            return deletedMessages;
        }

        private boolean hasChanges() {
            return !addedMessages.isEmpty() || !updatedMessages.isEmpty() || !deletedMessages.isEmpty();
        }

        /**
         * Merges through a HashSet, so duplicates by equals are dropped and the order of the
         * deleted list is not kept. An empty input leaves the list untouched.
         */
        private void addDeletedMessages(@NonNull List<BaseMessage> messages) {
            if (messages.isEmpty()) return;

            Set<BaseMessage> set = new HashSet<>(deletedMessages);
            set.addAll(messages);
            deletedMessages = new ArrayList<>(set);
        }

        @Override
        public String toString() {
            return "MessageCacheUpsertResults{" +
                    "collectionEventSource=" + collectionEventSource +
                    ", addedMessages=" + addedMessages +
                    ", updatedMessages=" + updatedMessages +
                    ", deletedMessages=" + deletedMessages +
                    '}';
        }
    }

    /**
     * Carries a load's newly inserted messages and its pending-to-sent messages from the worker to
     * the UI-thread callback. initialize and loadNext append to messages after construction, so
     * that list must be mutable.
     */
    private static class LoadResult {
        @NonNull private final List<BaseMessage> messages;
        @NonNull private final List<BaseMessage> upsertToSentMessages;

        public LoadResult(@NonNull List<BaseMessage> messages, @NonNull List<BaseMessage> upsertToSentMessages) {
            this.messages = messages;
            this.upsertToSentMessages = upsertToSentMessages;
        }

        @NonNull
        public List<BaseMessage> getMessages() {
            return messages;
        }

        @NonNull
        public List<BaseMessage> getUpsertToSentMessages() {
            return upsertToSentMessages;
        }

        /**
         * Used when a load finds nothing more to fetch. Both lists are fresh mutable ArrayLists.
         */
        public static LoadResult empty() {
            return new LoadResult(new ArrayList<>(), new ArrayList<>());
        }
    }
}
