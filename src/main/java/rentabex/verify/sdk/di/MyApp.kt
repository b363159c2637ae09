/*
 * Starts Koin when the application process is created and stores the container in KoinHolder,
 * where the SDK manager's getKoin reads it.
 */
package rentabex.verify.sdk.di

import android.app.Application

import app.passport.KoinHolder
import app.passport.KoinModuleProvider

import org.koin.core.context.GlobalContext

class MyApp : Application() {
    override fun onCreate() {
        super.onCreate()
        KoinHolder.koin = GlobalContext.startKoin {
            modules(KoinModuleProvider.getModule(this@MyApp))
        }.koin
    }
}
