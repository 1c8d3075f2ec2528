/*
 * Holds a restriction's reason, end time and type. newInstance builds it from a JSON object and a
 * type passed in separately. applyJson writes all three back, including restriction_type, which
 * newInstance never reads.
 */
package com.sendbird.android

import com.sendbird.android.shadow.com.google.gson.JsonObject

/**
 * Why and until when a user is restricted, read from {"description", "end_at"}. An end of -1
 * means no end.
 */
class RestrictionInfo private constructor(
    val description: String,
    val endTime: Long,
    val restrictionType: RestrictionType
) {
    internal fun applyJson(obj: JsonObject) {
        obj.addProperty("description", description)
        obj.addProperty("end_at", endTime)
        obj.addProperty("restriction_type", restrictionType.value)
    }

    override fun toString(): String =
        "RestrictionInfo(description='$description', endTime=$endTime, restrictionType=$restrictionType)"

    companion object {
        /**
         * Missing keys fall back to an empty description and an end time of -1, so a partial
         * object still builds.
         */
        internal fun newInstance(obj: JsonObject, restrictionType: RestrictionType): RestrictionInfo =
            RestrictionInfo(
                if (obj.has("description")) obj["description"].asString else "",
                if (obj.has("end_at")) obj["end_at"].asLong else -1L,
                restrictionType
            )
    }
}
