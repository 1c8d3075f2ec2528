package com.sendbird.android.handlers

import com.sendbird.android.BaseMessage
import com.sendbird.android.SendBirdException

/**
 * The initial load handler.
 */
interface InitialLoadHandler {
    /**
     * The cached [List] of [BaseMessage].
     *
     * @param cachedList The cached [List] of [BaseMessage].
     * @param e          The exception having occurred, if the operation was failed. `null`, if the operation was succeeded.
     */
    fun onCacheResult(cachedList: MutableList<BaseMessage>?, e: SendBirdException?)

    /**
     * The [List] of [BaseMessage] from the API server.
     *
     * @param apiResultList The [List] of [BaseMessage] from the API server.
     * @param e             The exception having occurred, if the operation was failed. `null`, if the operation was succeeded.
     */
    fun onApiResult(apiResultList: MutableList<BaseMessage>?, e: SendBirdException?)
}
