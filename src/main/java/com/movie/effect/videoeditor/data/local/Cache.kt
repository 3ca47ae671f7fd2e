package com.movie.effect.videoeditor.data.local

import android.content.Context

/**
 * Flags kept across starts. Each key is paired with the value it has before it is first stored.
 */
class Cache(context: Context) {
    val IS_FIRST_START_APP = Pair("is_first_start_app", true)

    private val defaults = mapOf(IS_FIRST_START_APP)
    private val preferences = context.getSharedPreferences("cache", Context.MODE_PRIVATE)

    fun getBoolean(key: String): Boolean = preferences.getBoolean(key, defaults[key] ?: false)

    fun putBoolean(key: String, value: Boolean) {
        preferences.edit().putBoolean(key, value).apply()
    }
}
