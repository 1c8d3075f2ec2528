/*
 * Declares two callbacks, each given the channel and the message: one for sent, one for updated.
 */
package com.sendbird.android

internal interface MessageLifecycleEventHandler {
    fun onSent(channel: BaseChannel, message: BaseMessage)
    fun onUpdated(channel: BaseChannel, message: BaseMessage)
}
