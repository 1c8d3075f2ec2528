/*
 * An APIRequest variant that drops the Session-Key header from each request it builds and rethrows
 * API errors unchanged.
 */
package com.sendbird.android

import com.sendbird.android.shadow.com.google.gson.JsonElement
import com.sendbird.android.shadow.okhttp3.OkHttpClient
import com.sendbird.android.shadow.okhttp3.Request

internal class SessionAPIRequest(client: OkHttpClient?, customHeader: Map<String, String?>?) :
        APIRequest(client, customHeader, false) {

    override fun makeRequestBuilder(path: String): Request.Builder {
        return super.makeRequestBuilder(path).apply {
            removeHeader("Session-Key")
        }
    }

    override fun handleApiException(apiException: SendBirdException, request: Request): JsonElement {
        // Rethrowing here means callers receive every API failure directly instead of a JSON
        // result.
        throw apiException
    }

}
