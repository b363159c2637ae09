package app.passport

import android.util.Log

/**
 * Writes to the Android log under its tag.
 */
class TagLogger(private val tag: String) {
    fun log(message: String) {
        Log.i(tag, message)
    }

    fun debug(message: String) {
        Log.d(tag, message)
    }
}
