/*
 * Builds a user from a JSON object, turning any missing field into an empty string. toJson writes
 * the same three keys back, and the shared serializer uses it for the byte form that serialize
 * returns. fromJson rebuilds through the constructor, so a round trip keeps all three values.
 */
package com.sendbird.android

import com.sendbird.android.shadow.com.google.gson.JsonElement
import com.sendbird.android.shadow.com.google.gson.JsonObject

/**
 * A user of the newer layer, read from {"user_id", "nickname", "profile_url"}.
 */
open class User(el: JsonElement) {
    val userId: String
    val nickname: String
    val profileUrl: String

    init {
        val obj = el.asJsonObject
        userId = if (obj.has("user_id")) obj["user_id"].asString else ""
        nickname = if (obj.has("nickname")) obj["nickname"].asString else ""
        profileUrl = if (obj.has("profile_url")) obj["profile_url"].asString else ""
    }

    /**
     * Virtual, so a subclass's extra keys reach serialize's bytes, though fromJson always rebuilds
     * a plain User.
     */
    internal open fun toJson(): JsonElement = JsonObject().apply {
        addProperty("user_id", userId)
        addProperty("nickname", nickname)
        addProperty("profile_url", profileUrl)
    }

    open fun serialize(): ByteArray = serializer.serialize(this)

    override fun toString(): String = "User(userId='$userId', nickname='$nickname', profileUrl='$profileUrl')"

    companion object {
        private val serializer = object : ByteSerializer<User>() {
            override fun toJson(instance: User): JsonObject = instance.toJson().asJsonObject

            override fun fromJson(jsonObject: JsonObject): User = User(jsonObject)
        }
    }
}
