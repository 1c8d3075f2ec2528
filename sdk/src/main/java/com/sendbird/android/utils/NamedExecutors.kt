/*
 * Builds standard JDK executors whose threads are named from a prefix. Each call gives a new
 * NamedThreadFactory to the matching Executors method, so thread numbering restarts at 0 for every
 * executor.
 */
package com.sendbird.android.utils

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService

internal object NamedExecutors {
    fun newSingleThreadScheduledExecutor(threadNamePrefix: String): ScheduledExecutorService =
        Executors.newSingleThreadScheduledExecutor(NamedThreadFactory(threadNamePrefix))

    fun newSingleThreadExecutor(threadNamePrefix: String): ExecutorService =
        Executors.newSingleThreadExecutor(NamedThreadFactory(threadNamePrefix))

    /**
     * Threads are created on demand, and idle ones expire after a while, so replacement threads
     * keep raising the numeric suffix.
     */
    fun newCachedThreadPool(threadNamePrefix: String): ExecutorService {
        return Executors.newCachedThreadPool(NamedThreadFactory(threadNamePrefix))
    }

    /**
     * Executors.newFixedThreadPool rejects an nThreads value of zero or less with
     * IllegalArgumentException.
     */
    fun newFixedThreadPool(nThreads: Int, threadNamePrefix: String): ExecutorService {
        return Executors.newFixedThreadPool(nThreads, NamedThreadFactory(threadNamePrefix))
    }
}
