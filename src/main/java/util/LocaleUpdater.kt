/*
 * Switches the process default locale and one context's resources to a language tag such as fr.
 */
package util

import android.content.Context
import android.content.res.Configuration
import java.util.Locale

class LocaleUpdater(private val context: Context) {
    /**
     * Makes the language the default locale and the one the context's resources are read in.
     */
    fun updateLocale(language: String) {
        // An ill-formed tag is not rejected; only its well-formed leading part is kept.
        val locale = Locale.forLanguageTag(language)
        Locale.setDefault(locale)
        // A copy, so the context's live configuration stays unchanged until updateConfiguration
        // applies it.
        val configuration = Configuration(context.resources.configuration)
        configuration.setLocale(locale)
        @Suppress("DEPRECATION")
        context.resources.updateConfiguration(configuration, context.resources.displayMetrics)
    }
}
