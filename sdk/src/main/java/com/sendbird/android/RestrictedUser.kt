/*
 * Builds a user that carries restriction details, reading both the user fields and the restriction
 * from the same JSON object. Its JSON form is the base user JSON with the restriction info written
 * onto it. serialize and buildFromSerializedData round-trip through a shared ByteSerializer whose
 * fromJson rebuilds the instance from that JSON.
 */
package com.sendbird.android

import com.sendbird.android.shadow.com.google.gson.JsonElement
import com.sendbird.android.shadow.com.google.gson.JsonObject
import com.sendbird.android.utils.getOrDefault

/**
 * A user with a [RestrictionInfo].
 */
class RestrictedUser(el: JsonElement, restrictionType: RestrictionType): User(el) {

    /**
     * A [RestrictionInfo]. See the properties of [RestrictionInfo].
     */
    val restrictionInfo: RestrictionInfo = RestrictionInfo.newInstance(
        el.asJsonObject, restrictionType
    )

    companion object {
        private val serializer = object : ByteSerializer<RestrictedUser>() {
            override fun toJson(instance: RestrictedUser): JsonObject {
                return instance.toJson()
            }

            override fun fromJson(jsonObject: JsonObject): RestrictedUser {
                // MUTED is the fallback handed to getOrDefault for the "restriction_type" field.
                val restrictionType = jsonObject.getOrDefault("restriction_type", RestrictionType.MUTED)
                return RestrictedUser.newInstance(jsonObject, restrictionType)
            }
        }

        @JvmStatic
        fun buildFromSerializedData(data: ByteArray?): RestrictedUser? = serializer.deserialize(data)

        fun newInstance(obj: JsonObject, restrictionType: RestrictionType): RestrictedUser {
            return RestrictedUser(obj, restrictionType)
        }
    }

    internal override fun toJson(): JsonObject {
        // Takes the user fields first, then lets applyJson write the restriction fields onto that
        // same object.
        val obj = super.toJson().asJsonObject
        this.restrictionInfo.applyJson(obj)
        return obj
    }

    override fun serialize(): ByteArray {
        return serializer.serialize(this)
    }

    override fun toString(): String {
        return "RestrictedUser(restrictionInfo=$restrictionInfo) ${super.toString()}"
    }
}
