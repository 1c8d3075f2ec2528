/*
 * Wraps an ExecutorService, passing every call on to it, and records each Future returned by the
 * two submit overloads in a synchronized set so that cancelAll can cancel them together. Other
 * entry points, such as execute, pass straight through and are not recorded.
 */
package com.sendbird.android

import com.sendbird.android.utils.NamedExecutors
import java.util.Collections
import java.util.concurrent.Callable
import java.util.concurrent.ExecutorService
import java.util.concurrent.Future

/**
 * An executor that remembers what was submitted to it, so cancelAll can cancel whatever has not
 * finished.
 */
internal class CancelableExecutorService private constructor(private val executor: ExecutorService) :
    ExecutorService by executor {
    private val futures = Collections.synchronizedSet(mutableSetOf<Future<*>>())

    override fun submit(task: Runnable): Future<*> = track(executor.submit(task))

    override fun <T> submit(task: Callable<T>): Future<T> = track(executor.submit(task))

    private fun <F : Future<*>> track(future: F): F {
        synchronized(futures) {
            // Finished futures are pruned on each submit, so the set holds only those still
            // unfinished at the last submit plus the new one.
            futures.removeAll { it.isDone }
            futures.add(future)
        }
        return future
    }

    fun isEnabled(): Boolean = executor.isEnabled()

    fun cancelAll(mayInterruptIfRunning: Boolean) {
        synchronized(futures) {
            futures.forEach { it.cancel(mayInterruptIfRunning) }
            futures.clear()
        }
    }

    companion object {
        fun newSingleThreadExecutor(threadNamePrefix: String): CancelableExecutorService =
            CancelableExecutorService(NamedExecutors.newSingleThreadExecutor(threadNamePrefix))
    }
}
