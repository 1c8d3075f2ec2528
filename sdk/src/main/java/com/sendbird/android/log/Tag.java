package com.sendbird.android.log;

/**
 * Topics for {@link Logger#dt}.
 */
public enum Tag {
    /**
     * Printed by name inside brackets by Logger.dt.
     */
    DB,
    MESSAGE_SYNC,
    AUTO_RESENDER
}
