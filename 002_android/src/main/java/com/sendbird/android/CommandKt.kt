package com.sendbird.android

import com.sendbird.android.shadow.com.google.gson.Gson
import com.sendbird.android.shadow.com.google.gson.JsonParser

/**
 * Seeded from the current time at class load.
 */
private var requestIdSeed = System.currentTimeMillis()

private val gson = Gson()
private val jsonParser = JsonParser()
