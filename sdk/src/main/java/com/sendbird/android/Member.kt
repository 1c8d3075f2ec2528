package com.sendbird.android

import com.sendbird.android.shadow.com.google.gson.JsonElement
import com.sendbird.android.shadow.com.google.gson.JsonObject
import java.util.Locale

/**
 * A channel member: a user with a "state" of "joined", "invited" or "none".
 */
class Member(el: JsonElement) : User(el) {
    val state: MemberState = el.asJsonObject.let {
        // A missing "state" gives NONE. Any other unknown value makes valueOf throw. Matching
        // uppercases with Locale.US.
        if (it.has("state")) MemberState.valueOf(it["state"].asString.uppercase(Locale.US)) else MemberState.NONE
    }

    /**
     * The value is numeric because the channel table compares it unquoted in SQL.
     */
    enum class MemberState(val value: Int) {
        NONE(0),
        JOINED(1),
        INVITED(2)
    }

    internal override fun toJson(): JsonObject = super.toJson().asJsonObject.apply {
        // Written in lowercase, the form the constructor reads back.
        addProperty("state", state.name.lowercase(Locale.US))
    }
}
