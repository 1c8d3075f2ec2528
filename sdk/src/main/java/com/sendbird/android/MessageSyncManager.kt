package com.sendbird.android

import androidx.annotation.AnyThread
import androidx.annotation.VisibleForTesting

import com.sendbird.android.log.Logger
import com.sendbird.android.log.Tag

import java.util.Collections
import java.util.concurrent.BlockingQueue
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.PriorityBlockingQueue
import java.util.concurrent.Semaphore
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference

internal typealias SyncPriority = Int

internal object MessageSyncManager {

    // Started status of MessageSyncManager
    private val active = AtomicBoolean()

    // Maximum concurrent api call
    private const val MAX_CONCURRENT_CALL_LIMIT = 4
    /**
     * 0 means not started or stopped. start(maxApiCall) compares against this value to skip
     * restarts that would change nothing.
     */
    private val currentMaxApiCall = AtomicInteger(0)

    // Blocking Priority Queue of MessageSync with descending priority
    private val syncQueue: BlockingQueue<MessageSync> = PriorityBlockingQueue(11, Collections.reverseOrder())
    private var consumer: ExecutorService = Executors.newSingleThreadExecutor()
    private var consumerThread: AtomicReference<Thread?> = AtomicReference()

    private var workerExecutor: ExecutorService = Executors.newCachedThreadPool()
    private var semaApiCall = Semaphore(0)
    private val syncWorkerMap: MutableMap<String, MessageSync> = ConcurrentHashMap()
    /**
     * Concurrent, as callbacks are added, removed and iterated from different threads.
     */
    private val messageSyncLifecycleCallback: MutableMap<String, MessageSyncLifecycleCallback> = ConcurrentHashMap()

    @VisibleForTesting
    internal var disabled = false

    @VisibleForTesting
    fun addLifecycleCallback(identifier: String, callback: MessageSyncLifecycleCallback) {
        Logger.dt(Tag.MESSAGE_SYNC, "addLifecycleCallback: $identifier")
        messageSyncLifecycleCallback[identifier] = callback
    }

    @VisibleForTesting
    fun removeLifecycleCallback(identifier: String) {
        Logger.dt(Tag.MESSAGE_SYNC, "removeLifecycleCallback: $identifier")
        messageSyncLifecycleCallback.remove(identifier)
    }

    /**
     * Starts synchronization with the configured api call count, capped at [MAX_CONCURRENT_CALL_LIMIT].
     */
    @AnyThread
    fun start() {
        if (!SendBird.isUsingLocalCaching() || disabled) {
            stop()
            return
        }
        val backSyncApiCallCount = Connection.connectionConfig.backSyncApiCallCount
        // Caps the server value at 4. For example, a configured count of 6 runs 4 concurrent
        // calls, and 0 or less stops the manager in start(maxApiCall).
        val maxApiCall = backSyncApiCallCount.coerceAtMost(MAX_CONCURRENT_CALL_LIMIT)
        start(maxApiCall)
    }

    /**
     * Restarts consumer and workers with the given maximum api call count.
     */
    @AnyThread
    @Synchronized
    fun start(maxApiCall: Int) {
        if (!SendBird.isUsingLocalCaching()) {
            stop()
            return
        }

        // Only single thread can call this method to track running status correctly.
        Logger.dt(Tag.MESSAGE_SYNC, "start synchronizer. maxApiCall: $maxApiCall")

        // getAndSet records the new maximum even when nothing else changes, so stop() and
        // restartIfNotRunning() read the latest value. If the value is unchanged, the running
        // consumer and workers are kept.
        if (currentMaxApiCall.getAndSet(maxApiCall) == maxApiCall) {
            Logger.dt(Tag.MESSAGE_SYNC, "same number of workers")
            return
        }

        // Put currently synchronizing channels to syncQueue
        for (messageSync in syncWorkerMap.values) {
            // Running syncs are requeued as fresh copies before the executors are shut down, so
            // their work resumes under the new limit.
            syncQueue.offer(MessageSync.from(messageSync))
        }

        // Dispose all workers
        consumer.shutdownNow()
        workerExecutor.shutdownNow()
        syncWorkerMap.clear()

        // A maximum of zero or below leaves nothing to run, so the manager stops instead of
        // creating a semaphore with no permits.
        val newMaxApiCall = currentMaxApiCall.get()
        if (newMaxApiCall <= 0) {
            stop()
            return
        }

        // A new semaphore sized to the new maximum replaces the old one. Workers still finishing
        // on the old executor release into the old instance (startWorker keeps it), which keeps
        // them from inflating the new count.
        semaApiCall = Semaphore(newMaxApiCall)
        consumer = Executors.newSingleThreadExecutor()
        workerExecutor = Executors.newCachedThreadPool()

        // Create new consumer
        startConsumer(consumer)
    }

    @Synchronized
    private fun restartIfNotRunning() {
        Logger.dt(Tag.MESSAGE_SYNC, "active: ${active.get()}, enabled: ${consumer.isEnabled()}")
        // Restarts only when the manager was started but its consumer has since shut down. After
        // stop() clears active, nothing is restarted. start() would skip the unchanged maximum,
        // so the consumer is replaced here.
        if (active.get() && !consumer.isEnabled()) {
            consumer = Executors.newSingleThreadExecutor()
            startConsumer(consumer)
        }
    }

    /**
     * Stops the consumer and all workers and clears the queue.
     */
    @AnyThread
    fun stop() {
        Logger.dt(Tag.MESSAGE_SYNC, "disposing message syncmanager")

        // Clearing active first keeps a consumer that is exiting from restarting itself through
        // restartIfNotRunning().
        active.compareAndSet(true, false)
        // Setting the maximum to 0 makes the next start(n) with n > 0 differ from it and rebuild
        // the executors.
        currentMaxApiCall.set(0)
        consumer.shutdownNow()
        workerExecutor.shutdownNow()
        syncWorkerMap.clear()
        syncQueue.clear()
    }

    @JvmOverloads
    @AnyThread
    @Synchronized
    fun add(channels: Collection<GroupChannel>, fetchCount: Int = 100) {
        if (!SendBird.isUsingLocalCaching()) return
        if (channels.isEmpty()) return

        Logger.dt(Tag.MESSAGE_SYNC, "add ${channels.size} channels")

        // Filter out channels that do not support local caching
        channels.filter { it.isLocalCachingSupported }.forEach {
            syncQueue.offer(
                MessageSync(
                    channel = it,
                    startingPriority = lowPriorityLoopCounts(it),
                    fetchCount = fetchCount
                )
            )
        }

        restartIfNotRunning()
    }

    /**
     * Runs the task immediately includes waiting for synchronization.
     * @param channel Channel to synchronize
     */
    @AnyThread
    @Synchronized
    fun runFirst(channel: GroupChannel) {
        if (!SendBird.isUsingLocalCaching()) return
        if (!channel.isLocalCachingSupported) return

        Logger.dt(Tag.MESSAGE_SYNC, "runFirst : ${channel.url}")

        // This case is MessageSync is already running. So priority can be boosted by lifting flag instead of recreation.
        val messageSync = syncWorkerMap[channel.url]
        if (messageSync != null) {
            messageSync.prioritize()
            Logger.dt(Tag.MESSAGE_SYNC, "already running : $messageSync")
            return
        }

        // If given channel is not currently executing, create a new MessageSync
        val newMessageSync = MessageSync(channel)
        newMessageSync.prioritize()

        // Get required apiCall from requested channel
        val requiredApiCall = getRequiredApiCall(channel = channel)

        // If there aren't enough semaphore to work on given condition, dispose other sync to secure required apiCall semaphore.
        Logger.dt(Tag.MESSAGE_SYNC, "requiredApiCall: $requiredApiCall, available: ${semaApiCall.availablePermits()}")
        // Probing with tryAcquire and releasing right away only tests whether enough permits are
        // free; the consumer acquires the real permits when it takes the task.
        val canRunNow = semaApiCall.tryAcquire(requiredApiCall)
        Logger.dt(Tag.MESSAGE_SYNC, "acquired: $canRunNow")

        Logger.dt(Tag.MESSAGE_SYNC, "offer: $newMessageSync")
        syncQueue.offer(newMessageSync)
        // Wake up the consumer if it is waiting for the queue
        consumerThread.get()?.interrupt()

        if (canRunNow) {
            // Now we tried to acquire and we acquired requiredApiCall success. so just release this.
            semaApiCall.release(requiredApiCall)
        } else {
            Logger.dt(Tag.MESSAGE_SYNC, "not enough api call. removing other")
            // Dispose one of work queue to extract apiCall. It will be lowest priority worker.
            val lowestSync = syncWorkerMap.values.minOrNull()
            if (lowestSync != null) {
                Logger.dt(Tag.MESSAGE_SYNC, "force dispose : $lowestSync and add again")
                lowestSync.dispose()
                // Put the disposed sync back to the queue
                syncQueue.offer(MessageSync.from(lowestSync))
            }
        }

        restartIfNotRunning()
    }

    @AnyThread
    fun dispose(channels: List<GroupChannel>) {
        Logger.dt(Tag.MESSAGE_SYNC, "dispose ${channels.size} channels.")
        channels.forEach { dispose(it) }
    }

    @AnyThread
    fun dispose(channel: GroupChannel) {
        Logger.dt(Tag.MESSAGE_SYNC, "disposing ${channel.url}. messageSync: ${syncWorkerMap[channel.url]}")

        syncWorkerMap[channel.url]?.dispose()
        // Queued entries are matched by channel equality, while dispose(channelUrls) matches by
        // URL.
        syncQueue.removeAll { channel == it.channel }
    }

    @AnyThread
    fun delete(channelUrls: Collection<String>) {
        if (channelUrls.isEmpty()) return

        Logger.dt(Tag.MESSAGE_SYNC, "delete ${channelUrls.size} channels")
        channelUrls.forEach { delete(it) }
    }

    @AnyThread
    fun delete(channelUrl: String) {
        Logger.dt(Tag.MESSAGE_SYNC, "delete $channelUrl")

        syncQueue.removeAll { it.channel.url == channelUrl }
        syncWorkerMap[channelUrl]?.dispose()
    }

    /**
     * Single Consumer to execute {@link MessageSync} by concurrency.
     * Single Consumer Thread allocate {@link Semaphore #semaApiCall } first before running MessageSync.
     * After semaApiCall acquired, then run {@link MessageSync} with acquired permits amount.
     * For example, current available ApiCall permit is 4. And this Consumer took MessageSync priority 1, 2 with 2 requiredApiCall. Consumer takes apiCall 2.
     * And calls MessageSync.run(2). While executing priority 1 and 2, Consumer takes next MessageSync with 1 apiCall available ApiCall count. and so on
     */
    @AnyThread
    private fun startConsumer(consumer: ExecutorService) {
        if (!SendBird.isUsingLocalCaching()) return
        Logger.dt(Tag.MESSAGE_SYNC, "createConsumer. max permit : ${semaApiCall.availablePermits()}")

        active.set(true)

        consumer.submit(Runnable {
            consumerThread.set(Thread.currentThread())

            // Single thread will wait (block) here for incoming message sync.
            while (consumer.isEnabled()) {
                var messageSync: MessageSync? = null
                try {
                    messageSync = syncQueue.take()
                    Logger.dt(Tag.MESSAGE_SYNC, "consumer take $messageSync, queueSize: ${syncQueue.size}")

                    // If messageSync.channel.url already exists in syncWorkerMap, Prevent duplication.
                    val runningSync = syncWorkerMap[messageSync.channel.url]
                    // A channel already being synced by a live worker is skipped, so each URL has
                    // at most one worker.
                    if (runningSync?.isLive() == true) {
                        Logger.dt(Tag.MESSAGE_SYNC, "already running : $messageSync")
                        continue
                    }

                    val requiredApiCall = getRequiredApiCall(messageSync.channel)
                    val maxApiCall = currentMaxApiCall.get()

                    // Never request more api calls than the current maximum.
                    var neededApiCall = minOf(requiredApiCall, maxApiCall)

                    Logger.dt(Tag.MESSAGE_SYNC, "requiredApiCall: $neededApiCall")
                    // If possible and requires 2 API Calls, acquire 2 permits first. Then run MessageSync.
                    if (neededApiCall == 1) {
                        semaApiCall.acquire(neededApiCall)
                    } else {
                        // If there isn't sufficient apiCall, it just take 1 ApiCall and make MessageSync to run sequential.
                        if (!semaApiCall.tryAcquire(neededApiCall)) {
                            neededApiCall = 1
                            semaApiCall.acquire(neededApiCall)
                        }
                    }
                    Logger.dt(Tag.MESSAGE_SYNC, "api call count acquired : $neededApiCall")
                    startWorker(messageSync, neededApiCall)
                } catch (e: Exception) {
                    // When added or taken new prioritized task on syncQueue, Consumer wakes up immediately. trying to take to syncQueue again. At this point, we can put taken messageSync to queue again.
                    if (messageSync != null) syncQueue.offer(MessageSync.from(messageSync))
                    Logger.dt(Tag.MESSAGE_SYNC, "consumer interrupted. messageSync: $messageSync")
                }
            }
            Logger.dt(Tag.MESSAGE_SYNC, "consumer enabled: ${consumer.isEnabled()}")
            // compareAndSet clears the reference only if it still points to this thread, so a
            // newer consumer's thread is kept.
            consumerThread.compareAndSet(Thread.currentThread(), null)
            // If this consumer stopped while the manager is still active, a replacement is
            // started.
            restartIfNotRunning()
        })
    }

    /**
     * {@link Semaphore availablePermits} validated by Consumer, pass with requiredApiCall and currentMaxApiCall
     */
    @AnyThread
    private fun startWorker(
        messageSync: MessageSync,
        requiredApiCall: Int
    ) {
        Logger.dt(Tag.MESSAGE_SYNC, "apiCallCount: $requiredApiCall")

        val url = messageSync.channel.url
        val semaphore = semaApiCall
        // Registered before submit, so the duplicate check and runFirst see the channel as running
        // at once.
        syncWorkerMap[url] = messageSync

        workerExecutor.submit(Runnable {
            Logger.dt(Tag.MESSAGE_SYNC, "starting worker $messageSync")
            SendBird.runOnUIThread {
                messageSyncLifecycleCallback.values.forEach { it.started(messageSync.channel) }
            }
            var exception: Exception? = null
            try {
                Logger.dt(Tag.MESSAGE_SYNC, "start for $messageSync")
                messageSync.run(requiredApiCall)
                Logger.dt(Tag.MESSAGE_SYNC, "run done for $messageSync")
            } catch (e: Exception) {
                // The exception is passed to the finished callbacks.
                exception = e
                Logger.dt(Tag.MESSAGE_SYNC, "interrupted $messageSync")
            } finally {
                messageSync.dispose()
                // A worker started for the channel since (after a restart) keeps its entry.
                syncWorkerMap.remove(messageSync.channel.url, messageSync)
                // Releases exactly the count the consumer acquired, which may be 1 even when 2
                // were required.
                semaphore.release(requiredApiCall)
            }
            SendBird.runOnUIThread {
                messageSyncLifecycleCallback.values.forEach { it.finished(messageSync.channel, exception) }
            }
        })
    }

    /**
     * Indicates which {@link SyncPriority} to use as priority start value and execution limit value.
     * -> priority start counts here are downward value.
     */
    private fun lowPriorityLoopCounts(channel: GroupChannel) = when {
        // Super channels start at 1 with a limit of 4. Other channels use -1 as the limit.
        channel.isSuper -> 1 to 4
        else -> 1 to -1
    }

    /**
     * Return required apiCall for full sync of given channel.
     */
    internal fun getRequiredApiCall(channel: GroupChannel): Int {
        Logger.dt(Tag.MESSAGE_SYNC, "getting required apicall for ${channel.url}")
        val messageChunk = channel.messageChunk
        // Only an unfinished backward sync can need a second call. With no chunk, or a finished
        // one, 1 call is enough.
        if (messageChunk != null && !messageChunk.prevSyncDone) {
            // If the chunk's latest timestamp doesn't match the channel's last message, two api calls are needed.
            val hasNewMessage = (messageChunk.latestTs != channel.lastMessage?.createdAt)
            if (hasNewMessage) {
                return 2
            }
        }
        return 1
    }

    /**
     * Lifecycle callback of Sync process.
     */
    interface MessageSyncLifecycleCallback {
        /**
         * Called when message sync started
         */
        fun started(channel: GroupChannel)

        /**
         * Called when message sync finished
         * This will be invoked if message sync finished with success or error.
         */
        fun finished(channel: GroupChannel, exception: Exception?)
    }
}
