/*
 * File-private tag string, visible only inside this file.
 */
package com.sendbird.android

private const val TAG = "SENDBIRD_PUSH"
