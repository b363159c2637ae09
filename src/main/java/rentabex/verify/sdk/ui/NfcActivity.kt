/*
 * Reads the document chip through foreground NFC dispatch while the screen is resumed. The three
 * key fields start from ScanDocument and can be edited. A tag in the launching intent or arriving
 * through onNewIntent builds an MRZInfo from them and starts readPassportAsync with progress
 * reporting and the certificates from cryptoConfig. Errors posted to the view model's errorMessage
 * appear on screen, and when the backend allows it a button skips to the liveness screen.
 */
package rentabex.verify.sdk.ui

import android.app.PendingIntent
import android.content.Intent
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.os.Bundle
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.core.content.IntentCompat
import app.launcher.BaseActivity
import app.nfc.ProgressCallback
import app.passport.CryptoConfig
import app.passport.ScanDocument
import app.passport.SdkState
import app.passport.UnicodeDecoder
import app.passport.readPassportAsync
import app.scan.flow.ScanDocumentViewModel
import app.scan.flow.ScanHost
import app.scan.flow.ScanViewModel
import io.reactivex.disposables.Disposable
import java.io.File
import java.security.cert.CertificateFactory
import java.security.cert.TrustAnchor
import net.sf.scuba.data.Gender
import org.jmrtd.lds.icao.MRZInfo
import org.koin.core.component.inject
import rentabex.verify.sdkNew.R
import util.ComposeHelper

/**
 * Reads the document's chip. Its access key (document number, date of birth and date of expiry,
 * yyMMdd) comes from ScanDocument when an earlier step set it, else from what the user types; the
 * read starts when the chip is held to the phone.
 */
class NfcActivity : BaseActivity() {
    val viewModel: ScanDocumentViewModel by inject()
    val scanViewModel: ScanViewModel by inject()
    val host by lazy { ScanHost(this, viewModel) }
    /**
     * Compose state shown in the reading_chip line, so any write redraws the label; it starts at
     * 0.
     */
    val progress = mutableIntStateOf(0)
    /**
     * The label from the doc_key extra, forwarded to the liveness screen when the chip is skipped.
     */
    var documentType: String? = null
    /**
     * Prefilled from ScanDocument, or empty when no earlier step set it; edits stay inside this
     * screen.
     */
    private val documentNumber = mutableStateOf(ScanDocument.getInstance().documentNo ?: "")
    private val dateOfBirth = mutableStateOf(ScanDocument.getInstance().dateOfBirth ?: "")
    private val dateOfExpiry = mutableStateOf(ScanDocument.getInstance().expiryDate ?: "")
    /**
     * null hides the error line; an empty string shows the generic chip_read_failed text.
     */
    private val error = mutableStateOf<String?>(null)
    /**
     * The running read, kept so onDestroy can dispose it.
     */
    private var reading: Disposable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        documentType = intent.getStringExtra(getString(R.string.doc_key))
        // Observing with this activity as owner ends updates once it is destroyed.
        viewModel.errorMessage.observe(this) { error.value = it }
        ComposeHelper.setContent(this) {
            Column(Modifier.padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(stringResource(R.string.hold_document_to_phone))
                OutlinedTextField(documentNumber.value, { documentNumber.value = it }, label = { Text(stringResource(R.string.document_number)) })
                OutlinedTextField(dateOfBirth.value, { dateOfBirth.value = it }, label = { Text(stringResource(R.string.date_of_birth)) })
                OutlinedTextField(dateOfExpiry.value, { dateOfExpiry.value = it }, label = { Text(stringResource(R.string.date_of_expiry)) })
                Text(stringResource(R.string.reading_chip, progress.intValue))
                error.value?.let { Text(it.ifEmpty { stringResource(R.string.chip_read_failed) }) }
                // The skip button exists only when the backend configuration allowed skipping the
                // chip (isNfcSkippable).
                if (SdkState.nfcSkippable == true) {
                    Button(onClick = ::skipNfc) { Text(stringResource(R.string.skip_nfc)) }
                }
            }
        }
        // Covers a launch whose intent already carries a tag; without one readTag returns at once.
        readTag(intent)
    }

    override fun onResume() {
        super.onResume()
        // Targets this same activity; with SINGLE_TOP the tag arrives through onNewIntent instead
        // of a new instance, and FLAG_MUTABLE lets the system add the tag extras.
        val pending = PendingIntent.getActivity(
            this, 0, Intent(this, javaClass).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_MUTABLE
        )
        // Null filters and tech lists route every discovered tag here while resumed; on a device
        // without NFC the adapter is null and nothing is enabled.
        NfcAdapter.getDefaultAdapter(this)?.enableForegroundDispatch(this, pending, null, null)
    }

    override fun onPause() {
        super.onPause()
        // Foreground dispatch must stop before the activity leaves the foreground, pairing with
        // onResume.
        NfcAdapter.getDefaultAdapter(this)?.disableForegroundDispatch(this)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        readTag(intent)
    }

    override fun onDestroy() {
        // Disposed before super so a running read does not outlast the screen.
        reading?.dispose()
        super.onDestroy()
    }

    private fun readTag(intent: Intent) {
        // Intents without a tag, such as a normal launch, are ignored.
        val tag = IntentCompat.getParcelableExtra(intent, NfcAdapter.EXTRA_TAG, Tag::class.java) ?: return
        // Clears any earlier error; the observer forwards the null and the error line disappears.
        viewModel.errorMessage.value = null
        // Only the document number and the two dates make the access key; the rest is filler.
        val mrzInfo = MRZInfo.createTD3MRZInfo(
            "P", "<<<", "", "", documentNumber.value.trim(), "<<<",
            dateOfBirth.value.trim(), Gender.UNSPECIFIED, dateOfExpiry.value.trim(), ""
        )
        // The trimmed values go in as typed, with no length or date check here; the returned
        // Disposable is kept so onDestroy can cancel this read.
        reading = readPassportAsync(ProgressCallback(this), mrzInfo, tag, cryptoConfig(), this)
    }

    /**
     * The CSCA certificates a deployment puts in the app's files/csca folder; the document
     * signer's chain is checked against the self-issued ones among them.
     */
    private fun cryptoConfig(): CryptoConfig {
        val factory = CertificateFactory.getInstance("X.509")
        // listFiles returns null for a missing folder, which orEmpty turns into no certificates;
        // sorting loads them in a stable order. A file that is not an X.509 certificate makes
        // generateCertificate throw out of readTag before any read starts.
        val certificates = File(filesDir, "csca").listFiles().orEmpty().sorted()
            .map { file -> file.inputStream().use { factory.generateCertificate(it) } }
        // The first and third arguments are empty; the loaded certificates are the only trust
        // material given.
        return CryptoConfig(emptySet<TrustAnchor>(), certificates, emptyList<Any>())
    }

    private fun skipNfc() {
        // Per ScanViewModelTest this records nfcSkipped, and also marks liveness skipped when face
        // matching is off, or done when it is on.
        scanViewModel.setSkipNfcLiveness(true)
        // The same skip is set on the shared UnicodeDecoder instance.
        UnicodeDecoder.getInstance().skipNfc = true
        openLiveness()
    }

    fun openLiveness() {
        val intent = Intent(this, SkipNfcLiveNessActivity::class.java)
        // Forwards the label that SkipNfcLiveNessActivity stores as selectedDocument.
        intent.putExtra(getString(R.string.doc_key), documentType)
        // NEW_TASK with CLEAR_TASK removes this screen and everything beneath it, so Back cannot
        // return to the chip step.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(intent)
    }
}
