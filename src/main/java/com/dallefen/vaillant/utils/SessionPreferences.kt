/*
 * Wraps one private SharedPreferences file that holds the session, such as the user id and token,
 * the access token, push tokens, the last login time and a few flags. Each entry is addressed by a
 * key constant in the companion.
 */
package com.dallefen.vaillant.utils

import android.content.Context
import android.content.SharedPreferences

class SessionPreferences(context: Context) {
    private val preferences: SharedPreferences = context.getSharedPreferences("session_preferences", Context.MODE_PRIVATE)

    /**
     * Writes use apply, which updates memory at once and saves to disk in the background, so a
     * read right after a write already sees the new value.
     */
    fun setString(key: String, value: String) =
        preferences.edit().putString(key, value).apply()

    /**
     * Falls back to defaultValue when the key is absent or holds null.
     */
    fun getString(key: String, defaultValue: String = ""): String =
        preferences.getString(key, defaultValue) ?: defaultValue

    fun setBoolean(key: String, value: Boolean) =
        preferences.edit().putBoolean(key, value).apply()

    fun getBoolean(key: String, defaultValue: Boolean = false): Boolean =
        preferences.getBoolean(key, defaultValue)

    fun clear() = preferences.edit().clear().apply()

    fun remove(key: String) = preferences.edit().remove(key).apply()

    companion object {
        const val KEY_ACCESS_TOKEN = "access_token"
        const val KEY_CAMERA_PERMISSION = "camera_permissions"
        const val KEY_DETAIL_URL = "detail_url"
        const val KEY_FIREBASE_PUSH_TOKEN = "firebase_push_token"
        const val KEY_LAST_LOGIN = "last_login"
        const val KEY_USER_ID = "user_id"
        const val KEY_USER_PUSH_TOKEN = "user_push_token"
        const val KEY_USER_TOKEN = "user_token"
        const val WRITE_EXTERNAL_STORAGE = "write_external"
    }
}
