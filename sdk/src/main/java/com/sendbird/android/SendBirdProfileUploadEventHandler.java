/*
 * Receives a profile image upload's outcome as an image URL plus an exception.
 */
package com.sendbird.android;

public interface SendBirdProfileUploadEventHandler {
    void onUpload(String imageUrl, SendBirdException e);
}
