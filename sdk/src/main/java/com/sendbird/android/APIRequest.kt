package com.sendbird.android

import com.sendbird.android.internal.stat.ApiResultStat
import com.sendbird.android.shadow.com.google.gson.JsonElement
import com.sendbird.android.shadow.com.google.gson.JsonObject
import com.sendbird.android.shadow.com.google.gson.JsonParser
import com.sendbird.android.shadow.okhttp3.MediaType
import com.sendbird.android.shadow.okhttp3.OkHttpClient
import com.sendbird.android.shadow.okhttp3.Request
import com.sendbird.android.shadow.okhttp3.RequestBody
import java.io.IOException

/**
 * One HTTP request to the API host, run on the calling thread. It carries the app id, and the host
 * and session key as they were when it was made (not when a worker sends it); an error answer,
 * `{"message": .., "code": ..}` with a 4xx/5xx status, comes out as a SendBirdException with that
 * code.
 */
internal open class APIRequest(
    client: OkHttpClient?,
    private val customHeader: Map<String, String?>?,
    private val handleSessionExpiry: Boolean,
    private val apiHost: String = SendBird.getApiHost(),
    private val sessionKey: String? = APIClient.getInstance()?.sessionKey
) {
    /**
     * Without a client, each request gets its own OkHttpClient, whose calls
     * APIClient.messagingListCancel and cancelAll don't see.
     */
    private val client: OkHttpClient = client ?: OkHttpClient()

    open fun makeRequestBuilder(path: String): Request.Builder {
        // The path is appended to the host as it is, so it must start with "/". The tag lets a
        // caller find the call by its path.
        val builder = Request.Builder().url(apiHost + path).tag(path)
        // The app id is read from the current client when the request is built.
        APIClient.getInstance()?.let { builder.header("App-Id", it.appId) }
        sessionKey?.let { builder.header("Session-Key", it) }
        customHeader?.forEach { (name, value) -> if (value != null) builder.header(name, value) }
        return builder
    }

    @Throws(SendBirdException::class)
    fun post(path: String, body: JsonObject): JsonElement =
        send(makeRequestBuilder(path).post(RequestBody.create(JSON, body.toString())).build())

    // When the request was sent: a session refreshed after it needs no other refresh.
    private var requestTs = 0L

    @Throws(SendBirdException::class)
    fun send(request: Request): JsonElement {
        // Set once per send. The retry after a refresh keeps this value, so the refresh is judged
        // against the first attempt.
        requestTs = System.currentTimeMillis()
        return try {
            execute(request)
        } catch (e: SendBirdException) {
            handleApiException(e, request)
        }
    }

    /**
     * Each call is kept as an ApiResultStat.
     */
    @Throws(SendBirdException::class)
    protected fun execute(request: Request): JsonElement {
        val startedAt = System.currentTimeMillis()
        try {
            return read(request).also { record(request, startedAt, null) }
        } catch (e: SendBirdException) {
            record(request, startedAt, e)
            throw e
        }
    }

    private fun record(request: Request, startedAt: Long, e: SendBirdException?) {
        val latency = System.currentTimeMillis() - startedAt
        StatCollectorHolder.statCollector.append(
            ApiResultStat(request.url().encodedPath(), request.method(), e == null, latency, e?.code, e?.message)
        )
    }

    @Throws(SendBirdException::class)
    private fun read(request: Request): JsonElement {
        val response = try {
            client.newCall(request).execute()
        } catch (e: IOException) {
            throw SendBirdException(e, 800120)
        }
        response.use {
            val text = it.body()?.string().orEmpty()
            val json = try {
                // An empty body counts as {}.
                if (text.isEmpty()) JsonObject() else JsonParser.parseString(text)
            } catch (e: Exception) {
                throw SendBirdException(e, 800130)
            }
            // The body is parsed before the status is checked, so an error answer that isn't JSON
            // gives 800130, not its status.
            if (!it.isSuccessful) {
                val error = if (json.isJsonObject) json.asJsonObject else JsonObject()
                throw SendBirdException(
                    error.get("message")?.asString ?: "Request failed: ${it.code()}",
                    error.get("code")?.asInt ?: 800220
                )
            }
            return json
        }
    }

    /**
     * An expired session key or access token is refreshed through the session's Authentication,
     * then the request is sent again with the new key; other errors are thrown as they are.
     */
    @Throws(SendBirdException::class)
    open fun handleApiException(apiException: SendBirdException, request: Request): JsonElement {
        if (!handleSessionExpiry || !apiException.isSessionExpirationError) {
            throw apiException
        }
        Authentication.handleSessionRefreshBlocking(apiException, requestTs)
        // This goes through execute, not send, so a second expiry on the retry is thrown with no
        // further refresh. header() replaces the old Session-Key.
        return execute(request.newBuilder().header("Session-Key", APIClient.getInstance().sessionKey).build())
    }

    companion object {
        private val JSON = MediaType.parse("application/json; charset=utf-8")
    }
}
