/*
 * A Disposable callback whose invoke body is empty, so calling it changes nothing.
 */
package app.passport

import app.nfc.ProgressCallback
import io.reactivex.disposables.Disposable

class SubscriptionDisposedHandler(
    private val presenter: ProgressCallback
) : (Disposable) -> Unit {
    override fun invoke(disposable: Disposable) {
    }
}
