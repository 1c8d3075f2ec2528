/*
 * Describes the outcome of one HTTP API call as a stat and turns it into JSON, with the call's
 * fields nested under a "data" object inside the base envelope.
 */
package com.sendbird.android.internal.stat

import com.sendbird.android.shadow.com.google.gson.JsonObject
import com.sendbird.android.utils.addIfNonNull

internal data class ApiResultStat(
    val endpoint: String,
    val httpMethod: String,
    val isSucceeded: Boolean,
    val latency: Long,
    val errorCode: Int? = null,
    val errorDescription: String? = null
) : BaseStat(StatType.API_RESULT) {

    override fun toJson(): JsonObject {
        val data = JsonObject().apply {
            addProperty("endpoint", endpoint)
            addProperty("success", isSucceeded)
            addProperty("latency", latency)
            addProperty("method", httpMethod)
            addIfNonNull("error_code", this@ApiResultStat.errorCode)
            addIfNonNull("error_description", this@ApiResultStat.errorDescription)
        }
        // super.toJson() supplies stat_type "api:result" and the timestamp, and the call details
        // are attached beside them.
        return super.toJson().apply {
            add("data", data)
        }
    }
}
