package app.passport

import app.nfc.ProgressCallback
import io.reactivex.disposables.Disposable

class SubscriptionDisposedHandler(
    private val presenter: ProgressCallback
) : Function1<Disposable, Unit> {
    /**
     * Ignores the disposable and never uses the presenter.
     */
    override fun invoke(disposable: Disposable): Unit {
        return Unit
    }
}
