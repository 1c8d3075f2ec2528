package com.sendbird.android;

import java.util.List;
import java.util.Map;

/**
 * What every message to send carries besides its content.
 */
public abstract class BaseMessageParams {
    public enum MentionType {
        USERS,
        CHANNEL
    }

    public enum PushNotificationDeliveryOption {
        DEFAULT,
        SUPPRESS
    }

    /**
     * Every field starts unset (null, 0 or false); nothing in this class supplies a default.
     */
    String data;
    String customType;
    MentionType mentionType;
    List<String> mentionedUserIds;
    List<User> mentionedUsers;
    PushNotificationDeliveryOption pushNotificationDeliveryOption;
    // Meta array key -> its values.
    Map<String, List<String>> metaArrays;
    long rootMessageId;
    long parentMessageId;
    Map<String, String> appleCriticalAlertOptions;
    boolean replyToChannel;
}
