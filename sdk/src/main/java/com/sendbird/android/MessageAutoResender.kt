/*
 * Queues pending messages and resends them one at a time, oldest registration first, on a single
 * background thread while the connection is up. Messages enter the queue from storage through
 * loadAutoResendRegisteredMessages, or through register, which also persists them. onConnected
 * sets the online flag and starts the resend chain; onDisconnected clears the flag and cancels
 * submitted tasks. Each task resends the queue head. On success, on a permanent failure or on
 * channel deletion it drops the head and schedules the next task, while a retryable failure ends
 * the chain with the head still queued until the next onConnected. cancelAll empties the queue and
 * passes the dropped messages to the data source.
 */
package com.sendbird.android

import androidx.annotation.AnyThread
import androidx.annotation.VisibleForTesting
import androidx.annotation.WorkerThread
import com.sendbird.android.BaseMessage.SendingStatus.PENDING
import com.sendbird.android.log.Logger
import com.sendbird.android.log.Tag.AUTO_RESENDER
import com.sendbird.android.utils.NamedExecutors
import java.util.concurrent.BlockingQueue
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Future
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.atomic.AtomicReference

/**
 * Error codes that, when set on a resend result message, make getChannelAndResend report
 * ChannelDeleted instead of a failure.
 */
val channelDeletedErrorCodes: Set<Int> = setOf(900020, 900500)

internal object MessageAutoResender {
  @VisibleForTesting
  internal var hook: AutoResendHook? = null

  private val messageDataSource = MessageDataSource.getInstance()
  // Checked again inside each task, so a task submitted while online does nothing if the flag has
  // been cleared by the time it runs.
  private val online = AtomicReference(false)
  @VisibleForTesting
  internal val registeredQueue: BlockingQueue<BaseMessage> = LinkedBlockingQueue()
  // Futures of submitted tasks, kept so onDisconnected and cancelAll can interrupt them.
  private val tasks = mutableListOf<Future<*>>()
  // A single thread means at most one resend runs at a time, which keeps resends in queue order.
  private val executor = NamedExecutors.newSingleThreadExecutor("at-res")

  interface AutoResendHook {
    fun afterHandleAutoResendResult(autoResendResult: AutoResendResult)
  }

  @WorkerThread
  fun loadAutoResendRegisteredMessages() {
    // Unlike register, this skips the requestId check, so nothing here filters out messages that
    // are already queued.
    val messages = messageDataSource.loadAllPendingMessages()
    registeredQueue.addAll(messages)
  }

  @WorkerThread
  fun register(message: BaseMessage): Boolean {
    // check message step
    if (message.sendingStatus != PENDING) return false
    // A message already queued under the same requestId is not added twice, but the call still
    // reports success.
    if (registeredQueue.any { it.requestId == message.requestId }) return true
    // register steps
    message.apply {
      isAutoResendRegistered = true
      sendingStatus = PENDING
    }
    // Persisting before queueing lets loadAutoResendRegisteredMessages restore the message in a
    // later session.
    messageDataSource.upsert(message)
    Logger.dt(AUTO_RESENDER, "register new message")
    registeredQueue.add(message)
    // When offline, the message waits for onConnected to start the chain.
    if (online.get()) resendHeadAndRepeat()
    return true
  }

  /**
   * this method resend first message and proceeds recursively.
   */
  @VisibleForTesting
  @Synchronized
  internal fun resendHeadAndRepeat() {
    Logger.dt(AUTO_RESENDER, "resendHeadAndRepeat called [queue : ${registeredQueue.size}]")
    // Prunes finished futures so the list holds only tasks that are pending or running.
    tasks.removeAll { it.isDone }
    tasks += executor.submit(Runnable {
      // An empty queue ends the chain; the next register or onConnected starts a new one.
      val retryingMessage = registeredQueue.peek() ?: return@Runnable
      if (!online.get()) return@Runnable

      // Blocks this worker thread until the resend callback fires.
      val autoResendResult = getChannelAndResend(retryingMessage)
      Logger.dt(AUTO_RESENDER, "auto resend result : $autoResendResult")
      // Only the ChannelDeleted, Succeeded and NonAutoResendableFailed branches remove messages
      // and schedule the next task. AutoResendableFailed does neither, so the chain stops here.
      when (autoResendResult) {
        is AutoResendResult.ChannelDeleted -> {
          ChannelDataSource.getInstance().delete(retryingMessage.channelUrl)
          // Drops every queued message for the same channel, not only the head, because none of
          // them can be resent.
          registeredQueue.removeAll { it.channelUrl == retryingMessage.channelUrl }

          resendHeadAndRepeat()
        }
        is AutoResendResult.Succeeded -> {
          registeredQueue.poll()

          resendHeadAndRepeat()
        }
        is AutoResendResult.AutoResendableFailed -> {}
        is AutoResendResult.NonAutoResendableFailed -> {
          registeredQueue.poll()

          resendHeadAndRepeat()
        }
      }
      hook?.afterHandleAutoResendResult(autoResendResult)
    })
  }

  sealed class AutoResendResult {
    class Succeeded(val message: BaseMessage) : AutoResendResult() {
      override fun toString(): String = "Succeeded(message=${message.summarizedToString()})"
    }

    class AutoResendableFailed(val message: BaseMessage, val e: SendBirdException) :
      AutoResendResult() {
      override fun toString(): String = "AutoResendableFailed(message=${message.summarizedToString()}, e=$e)"
    }

    class NonAutoResendableFailed(val message: BaseMessage?, val e: SendBirdException) :
      AutoResendResult() {
      override fun toString(): String = "NonAutoResendableFailed(message=${message?.summarizedToString()}, e=$e)"
    }

    data class ChannelDeleted(val failOnGetChannel: Boolean) : AutoResendResult()
  }

  // Maps fetching the channel and resending the message onto one of four results. Example: if the
  // fetch fails with 400108, getChannelBlocking returns null and the result is
  // ChannelDeleted(true). A fetch error with any other code gives AutoResendableFailed.
  fun getChannelAndResend(message: BaseMessage): AutoResendResult {
    // Any other failure to fetch the channel leaves the message queued for the next connection.
    val channel = try {
      getChannelBlocking(message)
    } catch (e: SendBirdException) {
      return AutoResendResult.AutoResendableFailed(message, e)
    } ?: return AutoResendResult.ChannelDeleted(true)

    val (resendResultMessage, e) = resendBaseMessageBlocking(channel, message)
    Logger.dt(AUTO_RESENDER, "resend result status:${resendResultMessage?.sendingStatus}, e:$e")
    return when {
      // Order matters: a missing result message counts as a permanent failure before the error is
      // looked at, and the channel-deleted codes are checked before isAutoResendable, so a message
      // in a deleted channel is never kept for retry.
      resendResultMessage == null -> AutoResendResult.NonAutoResendableFailed(null, e!!)
      e == null -> AutoResendResult.Succeeded(resendResultMessage)
      resendResultMessage.mErrorCode in channelDeletedErrorCodes -> AutoResendResult.ChannelDeleted(false)
      resendResultMessage.isAutoResendable() -> AutoResendResult.AutoResendableFailed(resendResultMessage, e)
      else -> AutoResendResult.NonAutoResendableFailed(resendResultMessage, e)
    }
  }

  /**
   * Null when the server says the channel is gone (400108, 400201, as a collection reads them).
   */
  private fun getChannelBlocking(message: BaseMessage): BaseChannel? =
    try { BaseChannel.getChannelBlocking(message.channelType, message.channelUrl) } catch (e: SendBirdException) { if (e.code == 400108 || e.code == 400201) null else throw e }

  private fun resendBaseMessageBlocking(
    channel: BaseChannel,
    baseMessage: BaseMessage
  ): Pair<BaseMessage?, SendBirdException?> {
    // The latch turns the callback-based autoResendMessage into a blocking call: the worker waits
    // at await until onSent counts down.
    val lock = CountDownLatch(1)
    var result: Pair<BaseMessage?, SendBirdException?>? = null
    when (baseMessage) {
      is UserMessage -> {
        channel.autoResendMessage(
          baseMessage,
          object : BaseChannel.ResendUserMessageHandler {
            override fun onSent(message: UserMessage?, e: SendBirdException?) {
              result = message to e
              lock.countDown()
            }
          }
        )
      }

      is FileMessage -> {
        channel.autoResendMessage(
          baseMessage,
          object : BaseChannel.ResendFileMessageHandler {
            override fun onSent(fileMessage: FileMessage?, e: SendBirdException?) {
              result = fileMessage to e
              lock.countDown()
            }
          }
        )
      }
    }
    // The wait has no timeout; Future.cancel(true) from onDisconnected or cancelAll interrupts it
    // with InterruptedException.
    lock.await()

    return result!!
  }

  @AnyThread
  @Synchronized
  fun onConnected() {
    Logger.dt(AUTO_RESENDER, "onConnected")
    online.set(true)
    resendHeadAndRepeat()
  }

  @AnyThread
  @Synchronized
  fun onDisconnected() {
    Logger.dt(AUTO_RESENDER, "onDisconnected")
    online.set(false)
    // Interrupting a task does not remove anything from the queue, because the head was only
    // peeked.
    tasks.forEach { it.cancel(true) }
    tasks.clear()
  }

  @WorkerThread
  @Synchronized
  fun cancelAll() {
    Logger.dt(AUTO_RESENDER, "clearAll")
    tasks.forEach { it.cancel(true) }
    tasks.clear()
    // The queue is copied to a list first, so the data source gets the messages before the queue
    // is cleared.
    messageDataSource.cancelAutoResendMessages(registeredQueue.toList())
    registeredQueue.clear()
  }
}
