/*
 * Receives a file upload's outcome as file info plus an exception.
 */
package com.sendbird.android;

import com.sendbird.android.model.FileInfo;

public interface SendBirdFileUploadEventHandler {
    void onUpload(FileInfo fileInfo, SendBirdException e);
}
