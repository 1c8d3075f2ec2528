/*
 * Reports the outcome of a message send to onFinished on the UI thread, first doing any local
 * storage work on one single-thread executor shared by all handlers. For a failure, the failed
 * message's sending status decides whether to store it, register the pending copy for automatic
 * resend, or delete it. onSucceededFromApi stores the message before reporting.
 */
package com.sendbird.android

import androidx.annotation.AnyThread
import com.sendbird.android.log.Logger
import com.sendbird.android.utils.NamedExecutors
import java.util.concurrent.ExecutorService

internal abstract class InternalHandler<T : BaseMessage>(private val channelType: BaseChannel.ChannelType) {
    companion object {
        /**
         * Lives in the companion, so every handler instance, whatever its message type, queues
         * onto the same thread, and queued steps run in submission order.
         */
        private val internalHandlerExecutor: ExecutorService = NamedExecutors.newSingleThreadExecutor("i-h")
    }

    /**
     * Called on the UI thread once the message has succeeded or failed.
     */
    abstract fun onFinished(message: T?, e: SendBirdException?)

    private fun onFinishedOnUI(message: T?, e: SendBirdException?) {
        SendBird.runOnUIThread {
            onFinished(message, e)
        }
    }

    @AnyThread
    fun onFailed(pendingMessage: T?, failedMessage: T?, e: SendBirdException) {
        Logger.d("pendingMessage: ${pendingMessage?.requestId}, failedMessage: ${failedMessage?.requestId}")

        // With no failed message there is nothing to store, so the error is reported at once.
        if (failedMessage == null) {
            onFinishedOnUI(null, e)
        } else {
            Logger.d("failedMessage status: ${failedMessage.sendingStatus}")
            internalHandlerExecutor.submit(Runnable {
                when (failedMessage.sendingStatus) {
                    BaseMessage.SendingStatus.FAILED -> {
                        Logger.d("useCaching: ${SendBird.isUsingLocalCaching()}, channelType: $channelType, isAutoResendable: ${failedMessage.isAutoResendable}")
                        // Auto-resend applies only to auto-resendable group channel messages with
                        // local caching on. Otherwise the message is marked unregistered and, for
                        // group channels, stored before reporting.
                        if (!SendBird.isUsingLocalCaching() || channelType != BaseChannel.ChannelType.GROUP || !failedMessage.isAutoResendable) {
                            failedMessage.isAutoResendRegistered = false
                            if (channelType == BaseChannel.ChannelType.GROUP) {
                                MessageDataSource.getInstance().upsert(failedMessage)
                            }

                            onFinishedOnUI(failedMessage, e)
                            return@Runnable
                        }
                        // Registers the pending message, not the failed one, and only if the
                        // failed message is not already registered.
                        if (!failedMessage.isAutoResendRegistered) {
                            pendingMessage?.let {
                                val autoResendRegistered = MessageAutoResender.register(it)
                                Logger.d("autoResendRegistered: $autoResendRegistered")
                            }
                        }
                        onFinishedOnUI(failedMessage, e)
                    }
                    // A canceled message is removed from local storage before it is reported.
                    BaseMessage.SendingStatus.CANCELED -> {
                        MessageDataSource.getInstance().deleteLocalMessage(failedMessage, true)
                        onFinishedOnUI(failedMessage, e)
                    }
                    else -> {
                        onFinishedOnUI(failedMessage, e)
                    }
                }
            })
        }
    }

    @AnyThread
    fun onSucceeded(message: T?) {
        onFinishedOnUI(message, null)
    }

    /**
     * Unlike onSucceeded, stores the message on the executor first, so it is stored by the time
     * onFinished runs.
     */
    @AnyThread
    fun onSucceededFromApi(message: T?) {
        internalHandlerExecutor.submit(Runnable {
            message?.let {
                MessageDataSource.getInstance().upsert(it)
            }

            onFinishedOnUI(message, null)
        })
    }

    /**
     * Queues work only for a PENDING message not yet registered for auto-resend; any other message
     * is ignored.
     */
    fun onPendingCreated(pendingMessage: BaseMessage) {
        if (pendingMessage.sendingStatus == BaseMessage.SendingStatus.PENDING && !pendingMessage.isAutoResendRegistered) {
            internalHandlerExecutor.submit(PendingMessageCreatedTask(pendingMessage))
        }
    }
}
