package com.sendbird.android

/**
 * The life of a Collection.
 *
 * Collection starts after created and terminated at when disposed.
 */
internal enum class CollectionLifecycle(val value: Int) {
    DISPOSED(-1),
    CREATED(0),
    INITIALIZE_STARTED(1),
    INITIALIZED_CACHE(2),
    INITIALIZED(3),
    ;

    /**
     * Relies on declaration values rising with progress; DISPOSED is -1 so it fails every such
     * check.
     */
    internal fun initializeStarted(): Boolean = value >= INITIALIZE_STARTED.value

    internal fun initializeCache(): Boolean = value >= INITIALIZED_CACHE.value

    /**
     * Identity check, so only the final state counts as done.
     */
    internal fun initializeDone(): Boolean = this === INITIALIZED
}
