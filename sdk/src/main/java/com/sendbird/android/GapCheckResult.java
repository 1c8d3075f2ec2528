/*
 * A holder of what a gap check returned, set once in the constructor: the fetched messages of the
 * older and newer range, a has-more flag for each, and the results of storing them.
 */
package com.sendbird.android;

import androidx.annotation.NonNull;

import com.sendbird.android.utils.ListExtensionsKt;

import java.util.List;

/**
 * The messages found in the two ranges of a gap check, whether more remain in each, and what
 * storing them did to local copies.
 */
class GapCheckResult {
    private final List<BaseMessage> prevMessages;
    private final List<BaseMessage> nextMessages;
    private final boolean prevHasMore;
    private final boolean nextHasMore;
    private final List<MessageUpsertResult> upsertResults;

    /**
     * The lists are kept as passed, not copied, so later changes by the caller show through the
     * getters.
     */
    GapCheckResult(@NonNull List<BaseMessage> prevMessages, @NonNull List<BaseMessage> nextMessages, boolean prevHasMore,
                   boolean nextHasMore, @NonNull List<MessageUpsertResult> upsertResults) {
        this.prevMessages = prevMessages;
        this.nextMessages = nextMessages;
        this.prevHasMore = prevHasMore;
        this.nextHasMore = nextHasMore;
        this.upsertResults = upsertResults;
    }

    @NonNull
    List<BaseMessage> getPrevMessages() {
        return prevMessages;
    }

    @NonNull
    List<BaseMessage> getNextMessages() {
        return nextMessages;
    }

    boolean prevHasMore() {
        return prevHasMore;
    }

    boolean nextHasMore() {
        return nextHasMore;
    }

    @NonNull
    List<MessageUpsertResult> getUpsertResults() {
        return upsertResults;
    }

    /**
     * Worked out again from the upsert results on each call rather than stored.
     */
    @NonNull
    List<BaseMessage> upsertedToSentMessages() {
        return ListExtensionsKt.filterMapToSentMessages(upsertResults);
    }
}
