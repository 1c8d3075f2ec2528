/*
 * Wraps the JVM default thread factory and renames each thread it creates to the prefix plus a
 * counter, such as "io-0" and then "io-1".
 */
package com.sendbird.android.utils

import java.util.concurrent.Executors
import java.util.concurrent.ThreadFactory
import java.util.concurrent.atomic.AtomicInteger

internal class NamedThreadFactory(private val prefix: String) : ThreadFactory {
    private val delegateFactory: ThreadFactory = Executors.defaultThreadFactory()
    /**
     * Atomic getAndIncrement keeps suffixes unique when threads are created concurrently.
     */
    private val count = AtomicInteger(0)
    override fun newThread(r: Runnable): Thread = delegateFactory.newThread(r).apply {
        name = "$prefix-${count.getAndIncrement()}"
    }
}
