/*
 * Base for the SDK's screens that applies the stored language and resolves injections from the
 * SDK's own Koin.
 */
package app.launcher

import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import app.passport.KoinHolder
import org.koin.core.Koin
import org.koin.core.component.KoinComponent
import util.LanguageStore
import util.LocaleUpdater

/**
 * The SDK's screens: shown in the language the host app chose, with what MyApp's Koin provides.
 */
open class BaseActivity : FragmentActivity(), KoinComponent {
    /**
     * Replaces KoinComponent's default global Koin, so get() and inject() in subclasses reach
     * KoinHolder's instance.
     */
    override fun getKoin(): Koin = KoinHolder.koin

    override fun onCreate(savedInstanceState: Bundle?) {
        // This runs before super.onCreate, so the locale is set before anything is inflated. With
        // no stored language, the device locale stays.
        LanguageStore.getLanguage(this)?.let { LocaleUpdater(this).updateLocale(it) }
        super.onCreate(savedInstanceState)
    }
}
