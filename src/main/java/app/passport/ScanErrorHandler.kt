/*
 * Routes a finished read. With no exception the passport goes to the presenter's onPassportRead.
 * An exception of either card service type is dropped, and any other exception posts an empty
 * message to the view model's errorMessage.
 */
package app.passport

import app.nfc.ProgressCallback
import net.sf.scuba.smartcards.CardServiceException
import org.jmrtd.CardServiceProtocolException

class ScanErrorHandler(
    private val presenter: ProgressCallback
) : (PassportResult) -> Unit {

    override fun invoke(result: PassportResult) {
        val error = result.cardServiceException
        if (error != null) {
            // Card service failures are not posted as errors
            when {
                error is CardServiceProtocolException -> {
                }
                error is CardServiceException -> {
                }
                else -> {
                    presenter.owner.viewModel.errorMessage.postValue("")
                }
            }
        } else {
            // The passport may still be null here, since only the exception was checked.
            presenter.onPassportRead(result.passport)
        }
    }
}
