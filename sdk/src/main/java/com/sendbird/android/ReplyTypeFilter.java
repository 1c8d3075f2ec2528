package com.sendbird.android;

/**
 * Which replies a message list holds: none (top-level messages only), only those also sent to the
 * channel, or all.
 */
public enum ReplyTypeFilter {
    /**
     * ONLY_REPLY_TO_CHANNEL sits between the other two; it admits a subset of what ALL admits.
     */
    NONE,
    ONLY_REPLY_TO_CHANNEL,
    ALL
}
