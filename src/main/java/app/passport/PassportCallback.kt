/*
 * Progress listener for a chip read, implemented for the NFC screen by ProgressCallback.
 */
package app.passport

/**
 * Told how far a chip read has come, in percent.
 */
interface PassportCallback {
    fun onProgress(progress: Int)
}
