/*
 * Records one upsert without allowing changes: the message stored, the message it removed if any,
 * and a type naming the change. Only the package-private constructor sets the fields, and getters
 * read them.
 */
package com.sendbird.android;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * What storing a message did to the local copy it replaced, if any.
 */
public class MessageUpsertResult {
    public enum UpsertType {
        NOTHING,
        PENDING_CREATED,
        PENDING_TO_FAILED,
        FAILED_TO_PENDING,
        PENDING_TO_SUCCEEDED,
        FAILED_TO_SUCCEEDED
    }

    /**
     * Null when the upsert replaced no earlier copy.
     */
    private final BaseMessage deletedMessage;
    private final BaseMessage upsertedMessage;
    private final UpsertType type;

    /**
     * Only deletedMessage may be null; the other two arguments are annotated non-null.
     */
    MessageUpsertResult(@Nullable BaseMessage deletedMessage, @NonNull BaseMessage upsertedMessage, @NonNull UpsertType type) {
        this.deletedMessage = deletedMessage;
        this.upsertedMessage = upsertedMessage;
        this.type = type;
    }

    @Nullable
    public BaseMessage getDeletedMessage() {
        return deletedMessage;
    }

    @NonNull
    public BaseMessage getUpsertedMessage() {
        return upsertedMessage;
    }

    @NonNull
    public UpsertType getType() {
        return type;
    }

    @Override
    public String toString() {
        return "MessageUpsertResult{type=" + type + ", deletedMessage=" + deletedMessage + ", upsertedMessage=" + upsertedMessage + "}";
    }
}
