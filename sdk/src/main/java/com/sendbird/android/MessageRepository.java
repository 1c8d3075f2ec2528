/*
 * Loads the messages of one group channel for a message list, either from the local cache through
 * MessageDataSource or from the server. Server results are upserted into the cache with their full
 * payload, and only afterwards trimmed by the params' payload filter. The public loaders clone the
 * shared params, set the previous and next sizes and inclusiveness, then route either to
 * loadMessages, which tries the cache first, falls back to the server and then back to the cache
 * on failure, or to loadMessagesWithoutCache. Change logs pass through a MessageChangeLogsPager
 * owned by the repository, which dispose releases.
 */
package com.sendbird.android;

import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import com.sendbird.android.handlers.MessageChangeLogsHandler;
import com.sendbird.android.handlers.TokenDataSource;
import com.sendbird.android.log.Logger;
import com.sendbird.android.repository.RepositoryMessageLoadResult;
import com.sendbird.android.shadow.com.google.gson.JsonArray;
import com.sendbird.android.shadow.com.google.gson.JsonElement;
import com.sendbird.android.shadow.com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Holds one channel and one params object for its lifetime; loaders clone params before changing
 * sizes or inclusiveness, so the caller's instance keeps its settings across calls.
 */
class MessageRepository {
    private final GroupChannel channel;
    private final MessageListParams params;
    private final MessageChangeLogsPager changeLogsPager;
    /**
     * Number of messages requested from the server for each gap fill, in either direction.
     */
    private final int FILL_MESSAGE_COUNT = 100;

    MessageRepository(@NonNull GroupChannel channel, @NonNull MessageListParams params) {
        this.channel = channel;
        this.params = params;
        // Each repository owns its own pager, and dispose releases it.
        this.changeLogsPager = new MessageChangeLogsPager(channel);
    }

    void dispose() {
        Logger.d(">> MessageRepository::dispose()");

        changeLogsPager.dispose();
    }

    void requestChangeLogs(@NonNull final TokenDataSource dataSource, @NonNull final MessageChangeLogsHandler handler) {
        Logger.d(">> MessageRepository::requestChangeLogs()");

        // Wraps the caller's handler so that every change-log page is matched against the params
        // before it is delivered.
        changeLogsPager.request(dataSource, new MessageChangeLogsHandler() {
            @Override
            public void onError(@NonNull SendBirdException e) {
                handler.onError(e);
            }

            @Override
            public void onResult(@NonNull List<? extends BaseMessage> updated, @NonNull List<Long> deleted, @Nullable String token) {
                Logger.d("++ updatedMessages size=%s, deletedMessageIds size=%s, token=%s", updated.size(), deleted.size(), token);

                List<BaseMessage> updatedMessages = new ArrayList<>();
                for (BaseMessage message : updated) {
                    // A changed message the params no longer match is reported as deleted so the
                    // list drops it; for example 3 updated messages where one now fails belongsTo
                    // yield 2 updated and one extra deleted ID. This adds to the pager's own
                    // deleted list, so that list must be mutable.
                    if (params.belongsTo(message)) {
                        // The payload filter is applied only to the messages that are kept.
                        message.filterMessagePayload(params.getMessagePayloadFilter());
                        updatedMessages.add(message);
                    } else {
                        deleted.add(message.getMessageId());
                    }
                }

                handler.onResult(updatedMessages, deleted, token);
            }
        });
    }

    /**
     * Load messages after TS
     *
     * @param ts TS criteria
     * @return Messages from TS onwards, up to the next result size of the params
     */
    @WorkerThread
    @NonNull
    RepositoryMessageLoadResult loadNext(long ts) throws Exception {
        Logger.d(">> MessageRepository::loadNext()");

        // The public form loads inclusively, so a message at exactly ts is returned, and it may
        // use the cache.
        return loadNext(ts, false, true, params.getNextResultSize());
    }

    @WorkerThread
    @NonNull
    private RepositoryMessageLoadResult loadNext(long ts, boolean withoutCache, boolean inclusive, int limit) throws Exception {
        Logger.d(">> MessageRepository::loadNext()");

        // Setting the previous size to 0 makes the query run only forward from ts.
        final MessageListParams newParams = params.clone();
        newParams.setPreviousResultSize(0);
        newParams.setInclusive(inclusive);
        newParams.setNextResultSize(limit);

        // withoutCache is true only for the gap and WithoutCache paths, which must read from the
        // server even when local caching is on.
        if (SendBird.isUsingLocalCaching() && !withoutCache) {
            return loadMessages(channel, ts, newParams);
        } else {
            return loadMessagesWithoutCache(channel, ts, newParams);
        }
    }

    /**
     * Load messages before TS
     *
     * @param ts TS criteria
     * @return Messages up to TS, up to the previous result size of the params
     */
    @WorkerThread
    @NonNull
    RepositoryMessageLoadResult loadPrevious(long ts) throws Exception {
        Logger.d(">> MessageRepository::loadPrevious()");

        return loadPrevious(ts, false, true, params.getPreviousResultSize());
    }

    @WorkerThread
    @NonNull
    private RepositoryMessageLoadResult loadPrevious(long ts, boolean withoutCache, boolean inclusive, int limit) throws Exception {
        Logger.d(">> MessageRepository::loadPrevious()");

        // Setting the next size to 0 makes the query run only backward from ts.
        final MessageListParams newParams = params.clone();
        newParams.setNextResultSize(0);
        newParams.setInclusive(inclusive);
        newParams.setPreviousResultSize(limit);

        if (SendBird.isUsingLocalCaching() && !withoutCache) {
            return loadMessages(channel, ts, newParams);
        } else {
            return loadMessagesWithoutCache(channel, ts, newParams);
        }
    }

    /**
     * Load messages from the server
     *
     * @param ts TS criteria
     * @return List of messages around TS
     */
    @WorkerThread
    @NonNull
    RepositoryMessageLoadResult loadPreviousAndNextWithoutCache(long ts) throws Exception {
        Logger.d(">> MessageRepository::loadPreviousAndNext()");

        // Uses the params unchanged, so both previous and next sizes and the configured
        // inclusiveness apply, and the cache is never read.
        return loadMessagesWithoutCache(channel, ts, params);
    }

    /**
     * Load messages from DB
     *
     * @param ts TS criteria
     * @return List of messages around TS
     */
    @WorkerThread
    @NonNull
    List<BaseMessage> loadPreviousAndNextFromCache(long ts) {
        // Never contacts the server; returns an empty list when local caching is off.
        return loadMessagesFromCache(ts, channel, params);
    }

    @WorkerThread
    @NonNull
    List<BaseMessage> loadNextFromCacheUntilEnd(long ts) {
        Logger.d(">> MessageRepository::loadNextFromCacheByEnd() ts=%s", ts);

        boolean hasNext;
        List<BaseMessage> result = new ArrayList<>();

        // Pages through the cache with the params' nextResultSize until a page comes back short.
        // Each round restarts from the createdAt of the newest message (the first one when the
        // params reverse the order), inclusively, so messages sharing that timestamp are loaded
        // again and may appear twice in the result.
        do {
            final MessageListParams newParams = params.clone();
            newParams.setPreviousResultSize(0);
            newParams.setInclusive(true);

            final List<BaseMessage> list = loadMessagesFromCache(ts, channel, newParams);
            result.addAll(list);

            // The loop goes on only while this count reaches nextResultSize; a short page ends it.
            int messageCount = newParams.countExceptSameTsMessages(list, ts);
            hasNext = messageCount >= newParams.getNextResultSize();

            // An empty page leaves ts as it is.
            if (!list.isEmpty()) {
                // Picks the newest message of the page: it is first when the params reverse the
                // order and last otherwise; for ascending createdAt 10, 20, 30 the next round
                // starts at 30.
                ts = list.get(newParams.shouldReverse() ? 0 : list.size() - 1).getCreatedAt();
            }
        } while (hasNext);

        return result;
    }

    /**
     * Load messages from DB
     *
     * @param ts TS criteria
     * @return List of messages around TS
     */
    @WorkerThread
    @NonNull
    private static List<BaseMessage> loadMessagesFromCache(long ts, @NonNull BaseChannel channel, @NonNull MessageListParams params) {
        Logger.d(">> MessageRepository::loadMessagesFromCache()");

        // The empty list returned here cannot be modified, so callers must not add to it.
        if (!SendBird.isUsingLocalCaching()) {
            return Collections.emptyList();
        }

        List<BaseMessage> list = MessageDataSource.getInstance().loadMessages(ts, channel, params);
        Logger.d(">> MessageRepository::loadMessagesFromCache(). list: %s", list.size());

        // Filters the cached messages in place before returning them.
        filterMessagePayload(params, list);

        return list;
    }

    /**
     * Check count of message and gap count
     *
     * @param hugeGapParams Params used to determine huge gap
     * @return The result - boolean (\c true if it's a huge gap, \c false otherwise) and pair of prev, next messages
     */
    @WorkerThread
    @NonNull
    Pair<Boolean, GapCheckResult> checkHugeGap(@NonNull GapCheckParams hugeGapParams) throws SendBirdException {
        Logger.d(">> MessageRepository::checkHugeGap(). params: %s", hugeGapParams);

        // The request asks for every payload field so the cache stores complete messages; the
        // params' filter is applied only after the upsert below.
        final JsonElement response = APIClient.getInstance().checkHugeGapOrGetMessages(MessageListParams.cloneIncludingAllPayload(params), hugeGapParams);

        final JsonObject obj = response.getAsJsonObject();

        // A missing flag counts as no huge gap, in which case the response must carry both
        // prev_messages and next_messages, since getAsJsonArray on an absent key throws.
        final boolean isHugeGap = obj.has("is_huge_gap") && obj.get("is_huge_gap").getAsBoolean();
        if (!isHugeGap) {
            final List<BaseMessage> prevMessageList = new ArrayList<>(); // Make mutable
            final List<BaseMessage> nextMessageList = new ArrayList<>(); // Make mutable

            final JsonArray prevList = obj.get("prev_messages").getAsJsonArray();
            for (JsonElement el : prevList) {
                // Entries that createMessage cannot build return null and are skipped.
                final BaseMessage message = BaseMessage.createMessage(el, channel.getUrl(), BaseChannel.ChannelType.GROUP);
                if (message != null) {
                    prevMessageList.add(message);
                }
            }
            final JsonArray nextList = obj.get("next_messages").getAsJsonArray();
            for (JsonElement el : nextList) {
                final BaseMessage message = BaseMessage.createMessage(el, channel.getUrl(), BaseChannel.ChannelType.GROUP);
                if (message != null) {
                    nextMessageList.add(message);
                }
            }

            final boolean prevHasMore = obj.has("prev_hasmore") && obj.get("prev_hasmore").getAsBoolean();
            final boolean nextHasMore = obj.has("next_hasmore") && obj.get("next_hasmore").getAsBoolean();

            final List<MessageUpsertResult> upsertResults = new ArrayList<>();
            // Upserting happens before filtering, so the cache keeps the full payload while the
            // caller gets the filtered messages.
            if (channel.isLocalCachingSupported()) {
                if (!prevMessageList.isEmpty()) {
                    upsertResults.addAll(MessageDataSource.getInstance().upsertAll(prevMessageList, false));
                }
                if (!nextMessageList.isEmpty()) {
                    upsertResults.addAll(MessageDataSource.getInstance().upsertAll(nextMessageList, false));
                }
            }

            filterMessagePayload(params, prevMessageList);
            filterMessagePayload(params, nextMessageList);

            return new Pair<>(false, new GapCheckResult(prevMessageList, nextMessageList, prevHasMore, nextHasMore, upsertResults));
        } else {
            // For a huge gap no messages are returned and the second element is null, so the
            // caller has to reload instead of filling.
            return new Pair<>(true, null);
        }
    }

    @WorkerThread
    @NonNull
    private static RepositoryMessageLoadResult loadMessages(@NonNull GroupChannel channel, long ts, MessageListParams params) throws Exception {
        Logger.d(">> MessageRepository::loadMessages()");

        if (SendBird.isUsingLocalCaching()) {
            // The cache answers only when the stored chunk covers ts, covers every loaded message
            // and, for forward loads, holds enough newer messages.
            final MessageChunk messageChunk = channel.getMessageChunk();
            if (messageChunk != null && messageChunk.contains(ts)) {
                final List<BaseMessage> messageFromCache = loadMessagesFromCache(ts, channel, params);
                Logger.d(">> MessageRepository::loadMessages(). messageFromCache: %s", messageFromCache.size());

                if (messageChunk.contains(messageFromCache)) {
                    // check also there is enough message in chunk
                    boolean messagesInChunk = true;

                    // Only messages strictly newer than ts count; with a next size of 20 and 15
                    // newer cached messages the load goes to the server. The previous side is not
                    // checked.
                    if (params.getNextResultSize() > 0) {
                        int nextCount = 0;
                        for (BaseMessage message : messageFromCache) {
                            if (message.getCreatedAt() > ts) {
                                nextCount++;
                            }
                        }

                        if (nextCount < params.getNextResultSize()) {
                            Logger.d(">> MessageRepository::loadMessages(). message in chunk less than limit.");
                            messagesInChunk = false;
                        }
                    }

                    if (messagesInChunk) {
                        Logger.d(">> MessageRepository::loadMessages(). db messages within chunk.");
                        // The first argument is false here and true only for the cache fallback
                        // after a server error below.
                        return new RepositoryMessageLoadResult(false, messageFromCache);
                    }
                }
            }
        }

        // The holders keep the server outcome so the error can be handled after the try block.
        AtomicReference<RepositoryMessageLoadResult> result = new AtomicReference<>();
        AtomicReference<Exception> error = new AtomicReference<>();

        try {
            result.set(loadMessagesWithoutCache(channel, ts, params));
        } catch (Exception e) {
            error.set(e);
        }

        RepositoryMessageLoadResult messageLoadResult = result.get();

        if (error.get() != null) {
            // With caching on, the server error is dropped and whatever the cache holds for ts is
            // returned, which may be empty or shorter than requested.
            if (!SendBird.isUsingLocalCaching()) {
                throw error.get();
            } else {
                messageLoadResult = new RepositoryMessageLoadResult(true, loadMessagesFromCache(ts, channel, params));
            }
        }

        Logger.i("++ load messages result size : " + messageLoadResult.getMessages().size());

        return messageLoadResult;
    }

    @WorkerThread
    @NonNull
    private static RepositoryMessageLoadResult loadMessagesWithoutCache(@NonNull BaseChannel channel, long ts, MessageListParams params) throws Exception {
        Logger.d(">> MessageRepository::loadMessagesWithoutCache()");

        // The server is asked for every payload field so the upserted copies are complete;
        // filtering at the end trims only what is returned.
        final MessageListParams paramsIncludingAllPayload = MessageListParams.cloneIncludingAllPayload(params);
        final List<BaseMessage> messages = channel.getMessagesBlocking(null, ts, paramsIncludingAllPayload);
        Logger.d(">> MessageRepository::loadMessagesWithoutCache. messages: %s", messages.size());

        List<MessageUpsertResult> upsertResults = new ArrayList<>();
        // Upserting is skipped for an empty list, and the result then carries an empty upsert
        // list, which a gap fill may still add to.
        if (channel.isLocalCachingSupported() && !messages.isEmpty()) {
            upsertResults = MessageDataSource.getInstance().upsertAll(messages, false);
        }
        Logger.d(">> MessageRepository::loadMessagesWithoutCache. upsertResults: %s", upsertResults.size());

        // Filtering happens after the upsert, so the cached messages keep the full payload.
        filterMessagePayload(params, messages);

        return new RepositoryMessageLoadResult(false, messages, upsertResults);
    }

    @WorkerThread
    @Nullable
    static BaseMessage loadMessageFromCache(long messageId) {
        // Returns null when the message is not cached; unlike the other cache reads it does not
        // check whether local caching is on.
        BaseMessage baseMessage = MessageDataSource.getInstance().getMessage(messageId);
        Logger.d(">> MessageRepository::loadMessageFromCache(). messageId: %s, message: %s", messageId, baseMessage);

        return baseMessage;
    }

    /**
     * Loads messages before startTs from the server to fill a previous gap
     *
     * @param startTs starting point of previous gap
     * @return Up to FILL_MESSAGE_COUNT messages before startTs
     */
    @WorkerThread
    @NonNull
    RepositoryMessageLoadResult fillPreviousGap(long startTs) throws Exception {
        Logger.d("fillPreviousGap, startTs=%s", startTs);
        // The load is exclusive and skips the cache, so the message at startTs itself is not
        // returned again.
        return loadPreviousWithoutCache(startTs, FILL_MESSAGE_COUNT);
    }

    /**
     * Loads messages after startTs from the server to fill a next gap
     *
     * @param startTs starting point of next gap
     * @return Up to FILL_MESSAGE_COUNT messages after startTs
     */
    @WorkerThread
    @NonNull
    RepositoryMessageLoadResult fillNextGap(long startTs) throws Exception {
        Logger.d("fillNextGap, startTs=%s", startTs);
        // The load is exclusive and skips the cache, so the message at startTs itself is not
        // returned again.
        return loadNextWithoutCache(startTs, FILL_MESSAGE_COUNT);
    }

    @WorkerThread
    @NonNull
    RepositoryMessageLoadResult loadNextWithoutCache(long ts, int count) throws Exception {
        Logger.d(">> MessageRepository::loadNextWithoutCache()");
        // Exclusive and server-only: a message at exactly ts is left out, and the result is
        // upserted into the cache.
        return loadNext(ts, true, false, count);
    }

    @WorkerThread
    @NonNull
    RepositoryMessageLoadResult loadPreviousWithoutCache(long ts, int count) throws Exception {
        Logger.d(">> MessageRepository::loadPreviousWithoutCache()");
        // Exclusive and server-only, mirroring loadNextWithoutCache in the backward direction.
        return loadPrevious(ts, true, false, count);
    }

    /**
     * Modifies each message in place, so the list and any shared message objects carry the reduced
     * payload afterwards.
     */
    private static void filterMessagePayload(@NonNull MessageListParams params, @NonNull List<BaseMessage> messages) {
        for (BaseMessage message : messages) {
            message.filterMessagePayload(params.getMessagePayloadFilter());
        }
    }
}
