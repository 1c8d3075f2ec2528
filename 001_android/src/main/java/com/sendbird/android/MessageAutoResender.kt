package com.sendbird.android

import androidx.annotation.AnyThread
import androidx.annotation.VisibleForTesting
import androidx.annotation.WorkerThread
import com.sendbird.android.BaseMessage.SendingStatus
import com.sendbird.android.log.Logger
import com.sendbird.android.log.Tag.AUTO_RESENDER
import com.sendbird.android.utils.NamedExecutors
import java.util.concurrent.BlockingQueue
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Future
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.atomic.AtomicReference

internal object MessageAutoResender {

    private val messageDataSource: MessageDataSource = MessageDataSource.getInstance()

    @VisibleForTesting
    internal val registeredQueue: BlockingQueue<BaseMessage> = LinkedBlockingQueue()

    private val tasks: MutableList<Future<*>> = mutableListOf()

    private val executor: ExecutorService = NamedExecutors.newSingleThreadExecutor("at-res")

    private val online = AtomicReference(false)

    @VisibleForTesting
    internal var hook: AutoResendHook? = null

    @WorkerThread
    fun loadAutoResendRegisteredMessages() {
        // Restores messages persisted by register so they can be resent after restart.
        messageDataSource.loadAllPendingMessages()
            .let { registeredQueue.addAll(it) }
    }

    @WorkerThread
    fun register(message: BaseMessage): Boolean {
        // Only pending messages can be registered; any other status returns false without touching
        // storage or the queue.
        if (message.sendingStatus != SendingStatus.PENDING) {
            return false
        }
        // Duplicates are matched by requestId; an already queued message counts as registered and
        // is not stored again.
        if (registeredQueue.any { it.requestId == message.requestId }) {
            return true
        }
        message.isAutoResendRegistered = true
        message.sendingStatus = SendingStatus.PENDING
        messageDataSource.upsert(message)
        Logger.dt(AUTO_RESENDER, "register new message")
        registeredQueue.add(message)
        // When offline, the message waits in the queue until onConnected starts the resend loop.
        if (online.get()) {
            resendHeadAndRepeat()
        }
        return true
    }

    @VisibleForTesting
    internal fun resendHeadAndRepeat() {
        Logger.dt(AUTO_RESENDER, "resendHeadAndRepeat called [queue : ${registeredQueue.size}]")
        // Only the head is ever taken and it is removed only after a non-retryable outcome, so
        // messages are sent in registration order; a retryable failure leaves it at the head and
        // stops the loop until the next onConnected.
        executor.submit(Runnable {
            // Resends queued messages one by one from the head while connected.
            while (online.get()) {
                val message = registeredQueue.peek() ?: break
                val result = getChannelAndResend(message)
                hook?.afterHandleAutoResendResult(result)
                if (result is AutoResendResult.AutoResendableFailed) {
                    break
                }
                // Removed after the hook runs, so a hook still sees the message in the queue.
                // Succeeded, ChannelDeleted and NonAutoResendableFailed all drop the message here.
                registeredQueue.remove(message)
            }
        }).let(tasks::add)
    }

    internal fun getChannelAndResend(
        message: BaseMessage
    ): AutoResendResult {
        // A channel that cannot be fetched for any reason, including a thrown exception, is
        // treated as deleted and the message is dropped from the queue.
        val channel = getChannelBlocking(message) ?: return AutoResendResult.ChannelDeleted(true)

        val (resendResultMessage, e) = resendBaseMessageBlocking(channel, message)
        Logger.dt(AUTO_RESENDER, "resend result status:${resendResultMessage?.sendingStatus}, e:$e")
        // Order matters: a null message means no message came back, so only the exception is
        // reported; the channel-deleted check must run before isAutoResendable so those codes are
        // never retried.
        return when {
            // Relies on the callback always giving an exception when it gives no message.
            resendResultMessage == null -> AutoResendResult.NonAutoResendableFailed(null, e!!)
            e == null -> AutoResendResult.Succeeded(resendResultMessage)
            resendResultMessage.mErrorCode in channelDeletedErrorCodes -> AutoResendResult.ChannelDeleted(false)
            resendResultMessage.isAutoResendable() -> AutoResendResult.AutoResendableFailed(resendResultMessage, e)
            else -> AutoResendResult.NonAutoResendableFailed(resendResultMessage, e)
        }
    }

    private fun getChannelBlocking(message: BaseMessage) = try {
        BaseChannel.getChannelBlocking(message.channelType, message.channelUrl)
    } catch (e: Exception) {
        null
    }

    // Blocks until the resend callback delivers its result.
    private fun resendBaseMessageBlocking(
        channel: BaseChannel,
        baseMessage: BaseMessage
    ): Pair<BaseMessage?, SendBirdException?> {
        // The result is only read after await returns, after the countDown in the callback has set
        // it. A message that is neither UserMessage nor FileMessage never counts down, so await
        // would block the single executor thread.
        val lock = CountDownLatch(1)
        var result: Pair<BaseMessage?, SendBirdException?>? = null
        when (baseMessage) {
            is UserMessage -> channel.autoResendMessage(
                baseMessage,
                object : BaseChannel.ResendUserMessageHandler {
                    override fun onSent(message: UserMessage?, e: SendBirdException?) {
                        result = message to e
                        lock.countDown()
                    }
                }
            )
            is FileMessage -> channel.autoResendMessage(
                baseMessage,
                object : BaseChannel.ResendFileMessageHandler {
                    override fun onSent(message: FileMessage?, e: SendBirdException?) {
                        result = message to e
                        lock.countDown()
                    }
                }
            )
        }
        lock.await()
        return result!!
    }

    @Synchronized
    @AnyThread
    fun onConnected() {
        Logger.dt(AUTO_RESENDER, "onConnected")
        online.set(true)
        resendHeadAndRepeat()
    }

    @Synchronized
    @AnyThread
    fun onDisconnected() {
        Logger.dt(AUTO_RESENDER, "onDisconnected")
        online.set(false)
        // Cancelling interrupts a task blocked in the latch wait; the queue is kept so the next
        // onConnected resumes from the same head.
        tasks.forEach { it.cancel(true) }
        tasks.clear()
    }

    @Synchronized
    @WorkerThread
    fun cancelAll() {
        Logger.dt(AUTO_RESENDER, "clearAll")
        tasks.forEach { it.cancel(true) }
        tasks.clear()
        // Persisted state is cancelled before the in-memory queue is cleared, so the list passed
        // in still holds every registered message.
        messageDataSource.cancelAutoResendMessages(registeredQueue.toList())
        registeredQueue.clear()
    }

    sealed class AutoResendResult {
        class Succeeded(val message: BaseMessage) : AutoResendResult() {
            override fun toString() = "Succeeded(message=${message.summarizedToString()})"
        }

        data class ChannelDeleted(val failOnGetChannel: Boolean) : AutoResendResult()

        class AutoResendableFailed(
            val message: BaseMessage,
            val e: SendBirdException
        ) : AutoResendResult() {
            override fun toString() =
                "AutoResendableFailed(message=${message.summarizedToString()}, e=$e)"
        }

        class NonAutoResendableFailed(
            val message: BaseMessage?,
            val e: SendBirdException
        ) : AutoResendResult() {
            override fun toString() =
                "NonAutoResendableFailed(message=${message?.summarizedToString()}, e=$e)"
        }
    }

    interface AutoResendHook {
        fun afterHandleAutoResendResult(autoResendResult: AutoResendResult)
    }
}
