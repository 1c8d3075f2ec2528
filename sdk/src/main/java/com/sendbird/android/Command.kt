/*
 * Builds and parses socket commands, each a four-letter code followed by a JSON body. Each
 * b-prefixed factory builds the body for one command type, and only bLogi adds a request id.
 * encode turns a command back into its wire string, and parse splits an incoming string after its
 * fourth character. Request ids come from one file-level counter seeded with the current time, and
 * every caller shares it.
 */
package com.sendbird.android

import com.sendbird.android.model.FileInfo
import com.sendbird.android.shadow.com.google.gson.Gson
import com.sendbird.android.shadow.com.google.gson.JsonArray
import com.sendbird.android.shadow.com.google.gson.JsonElement
import com.sendbird.android.shadow.com.google.gson.JsonObject
import com.sendbird.android.shadow.com.google.gson.JsonParser

/**
 * Starts at the clock value read when the file loads, and newRequestId increments before
 * returning, so the first id is one more than this seed.
 */
private var requestIdSeed = System.currentTimeMillis()

private val gson = Gson()
private val jsonParser = JsonParser()

/**
 * One socket command. On the wire it is a 4-letter code followed by a JSON object, e.g.
 * `MESG{"channel_id":1,"message":"hi"}`. A command that expects an ack carries a "req_id".
 */
class Command internal constructor(val command: String, val jsonElement: JsonElement) {

    val jsonObject: JsonObject
        get() = jsonElement.asJsonObject

    // Null when the element is not an object or has no req_id, so commands from every factory here
    // except bLogi report no id.
    val requestId: String?
        get() = if (jsonElement.isJsonObject && jsonObject.has("req_id")) jsonObject.get("req_id").asString else null

    fun encode(): String = command + gson.toJson(jsonElement)

    override fun toString(): String = encode()

    interface SendCommandHandler {
        fun onResult(ack: Command?, fromFallbackApi: Boolean, error: SendBirdException?)
    }

    companion object {
        @JvmStatic
        @Synchronized
        fun newRequestId(): String = (++requestIdSeed).toString()

        @JvmStatic
        fun parse(data: String): Command {
            // Needs at least four characters, or substring throws. A blank body becomes an empty
            // object, so "MESG" alone parses to command MESG with {}.
            val body = data.substring(4)
            return Command(data.substring(0, 4), if (body.isBlank()) JsonObject() else jsonParser.parse(body))
        }

        @JvmStatic
        fun bLogin(userKey: String?): Command = Command("LOGI", JsonObject().apply { addProperty("key", userKey) })

        /**
         * Asks for a new session key with the access token, on the socket already logged in.
         */
        fun bLogi(accessToken: String?): Command = Command("LOGI", JsonObject().apply {
            addProperty("req_id", newRequestId())
            addProperty("token", accessToken)
        })

        @JvmStatic
        fun bJoin(channelId: Long, lastMessageTs: Long): Command = Command("JOIN", JsonObject().apply {
            addProperty("channel_id", channelId)
            addProperty("last_ts", lastMessageTs)
        })

        @JvmStatic
        fun bMessage(channelId: Long, message: String?, data: String?, tempId: String?, mentionedUserIds: List<String>?): Command =
            Command("MESG", JsonObject().apply {
                addProperty("channel_id", channelId)
                addProperty("message", message)
                addProperty("data", data)
                addProperty("tid", tempId)
                // A null list leaves out the mentioned key entirely, while an empty list sends an
                // empty array.
                if (mentionedUserIds != null) {
                    add("mentioned", JsonArray().apply { mentionedUserIds.forEach { add(it) } })
                }
            })

        @JvmStatic
        fun bRead(channelId: Long, time: Long): Command = timed("READ", channelId, time)

        @JvmStatic
        fun bTypeStart(channelId: Long, time: Long): Command = timed("TPST", channelId, time)

        @JvmStatic
        fun bTypeEnd(channelId: Long, time: Long): Command = timed("TPEN", channelId, time)

        private fun timed(command: String, channelId: Long, time: Long): Command = Command(command, JsonObject().apply {
            addProperty("channel_id", channelId)
            addProperty("time", time)
        })

        @JvmStatic
        fun bFile(channelId: Long, fileInfo: FileInfo): Command = Command("FILE", JsonObject().apply {
            addProperty("channel_id", channelId)
            addProperty("url", fileInfo.url)
            addProperty("name", fileInfo.name)
            addProperty("type", fileInfo.type)
            addProperty("size", fileInfo.size)
            addProperty("custom", fileInfo.customField)
        })
    }
}
