package com.sendbird.android;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.sendbird.android.shadow.com.google.gson.JsonObject;

/**
 * A text message ("MESG"), which may carry a poll.
 */
public class UserMessage extends BaseMessage {
    private Poll poll;

    UserMessage(JsonObject obj, String channelUrl, BaseChannel.ChannelType channelType) {
        super("MESG", obj, channelUrl, channelType);
        poll = obj.has("poll") ? new Poll(obj.get("poll")) : null;
    }

    @Nullable
    public Poll getPoll() {
        return poll;
    }

    void setPoll(Poll poll) {
        this.poll = poll;
    }

    /**
     * Takes the event's poll unless it is another poll or older than the one held.
     */
    boolean applyPollUpdateEvent(@NonNull PollUpdateEvent event) {
        // An event with the same updatedAt is applied again and an older one is ignored. Returns
        // false when this message holds no poll.
        if (poll == null || poll.getId() != event.getPoll().getId() || poll.updatedAt > event.getPoll().updatedAt) {
            return false;
        }
        poll = event.getPoll();
        return true;
    }

    /**
     * Takes the vote's details unless it is on another poll or older than the poll held.
     */
    boolean applyPollVoteEvent(@NonNull PollVoteEvent event) {
        if (poll == null || poll.getId() != event.getPollId() || poll.updatedAt > event.updatedAt) {
            return false;
        }
        // Only the timestamp and details change; the other fields of the held poll stay as they
        // were.
        poll.updatedAt = event.updatedAt;
        poll.details = event.details;
        return true;
    }

    @Override
    void filterMessagePayload(@NonNull MessagePayloadFilter filter) {
        super.filterMessagePayload(filter);
        // Details are cleared on the held poll itself, so toJson afterwards writes the poll
        // without them.
        if (poll != null && !filter.shouldIncludePollDetails()) {
            poll.details = null;
        }
    }

    @Override
    JsonObject toJson() {
        JsonObject obj = super.toJson();
        if (poll != null) {
            obj.add("poll", poll.toJson());
        }
        return obj;
    }
}
