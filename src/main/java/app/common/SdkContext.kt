/*
 * Wraps the Context bound in the application's Koin; each getInstance call builds a new wrapper.
 */
package app.common

import android.content.Context
import app.passport.KoinHolder

/**
 * The application context of the Koin that MyApp started.
 */
class SdkContext(val context: Context) {
    companion object {
        fun getInstance(): SdkContext = SdkContext(KoinHolder.koin.get())
    }
}
