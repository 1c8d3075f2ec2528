/*
 * Supplies a token and a default timestamp, and can invalidate the token.
 */
package com.sendbird.android.handlers;

public interface TokenDataSource {
    String getToken();
    long getDefaultTimestamp();
    void invalidateToken();
}
