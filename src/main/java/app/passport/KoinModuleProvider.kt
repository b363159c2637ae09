/*
 * Builds the SDK's Koin module. Every definition is a single, created on its first request and
 * then reused for the application's life.
 */
package app.passport

import android.app.Application
import android.content.Context
import app.repository.LivenessRepository
import app.scan.flow.AuthViewModel
import app.scan.flow.ScanDocumentViewModel
import app.scan.flow.ScanLiveData
import app.scan.flow.ScanViewModel
import app.scan.flow.VerificationViewModel
import org.koin.core.module.Module
import org.koin.dsl.module
import rentabex.verify.sdk.VerifySDKManager
import rentabex.verify.sdk.VerifySDKManagerImpl

/**
 * Everything the SDK injects, one of each for the application.
 */
object KoinModuleProvider {
    fun getModule(app: Application): Module = module {
        // Binding the Application as Context is what SdkContext.getInstance resolves.
        single<Context> { app }
        single { AuthViewModel() }
        single { VerificationViewModel() }
        single { ScanLiveData() }
        single { LivenessRepository() }
        single { ScanDocumentViewModel() }
        single { ScanViewModel(get(), get(), app, get()) }
        // Bound to the interface type, so the get() in VerifySDKManager.getInstance finds it.
        single<VerifySDKManager> { VerifySDKManagerImpl() }
    }
}
