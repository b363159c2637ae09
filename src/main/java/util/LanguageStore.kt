/*
 * Stores a single language tag in private shared preferences and reads it back.
 */
package util

import android.content.Context

/**
 * Keeps the language the host app chose, for the SDK's screens.
 */
object LanguageStore {
    private const val PREFERENCES = "verify_sdk_settings"
    private const val LANGUAGE = "language"

    fun saveLanguage(context: Context, language: String) {
        // apply writes to disk in the background, but getLanguage sees the new value at once.
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putString(LANGUAGE, language).apply()
    }

    /**
     * Null until a language has been saved.
     */
    fun getLanguage(context: Context): String? =
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(LANGUAGE, null)
}
