/*
 * Keeps one shared Gson instance, created when the object is first accessed.
 */
package com.sendbird.android

import com.sendbird.android.shadow.com.google.gson.Gson

internal object GsonHolder {
    val gson = Gson()
}
