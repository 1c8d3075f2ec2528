package com.sendbird.android;

/**
 * What a collection asks the server after a reconnect: the ranges at its window's ends that may
 * have missed messages (older: prevStartTs..prevEndTs, newer: nextStartTs..nextEndTs) and how
 * many messages it holds in each.
 */
class GapCheckParams {
    final String channelUrl;
    final BaseChannel.ChannelType channelType;
    final long prevStartTs;
    final long prevEndTs;
    private final int prevCount;
    final long nextStartTs;
    final long nextEndTs;
    final int nextCount;

    /**
     * Takes the values as given; nothing checks that a start lies before its end or that the
     * counts are non-negative.
     */
    GapCheckParams(String channelUrl, BaseChannel.ChannelType channelType, long prevStartTs, long prevEndTs, int prevCount,
                   long nextStartTs, long nextEndTs, int nextCount) {
        this.channelUrl = channelUrl;
        this.channelType = channelType;
        this.prevStartTs = prevStartTs;
        this.prevEndTs = prevEndTs;
        this.prevCount = prevCount;
        this.nextStartTs = nextStartTs;
        this.nextEndTs = nextEndTs;
        this.nextCount = nextCount;
    }

    int getPrevCount() {
        return prevCount;
    }

    @Override
    public String toString() {
        // Gives each range as [start, end] followed by its count; a range from 100 to 200 holding
        // 30 messages prints as prev=[100, 200] x30.
        return "GapCheckParams{channelUrl='" + channelUrl + "', prev=[" + prevStartTs + ", " + prevEndTs + "] x" + prevCount
            + ", next=[" + nextStartTs + ", " + nextEndTs + "] x" + nextCount + "}";
    }
}
