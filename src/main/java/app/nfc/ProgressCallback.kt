/*
 * Receives the NFC screen's chip-read events. Progress goes straight into the screen's state,
 * results go to a new ScanErrorHandler, and a finished read is copied into the shared ScanSession
 * and ScanDocument singletons, plus CaptureState for an e-passport. The face upload starts next,
 * and the liveness screen opens only after that upload's Job ends. ScanHost catches upload
 * failures, so liveness opens whether the upload succeeded or not.
 */
package app.nfc

import android.graphics.Bitmap
import androidx.lifecycle.lifecycleScope
import app.passport.ArtifactType
import app.passport.CaptureState
import app.passport.IssueInfo
import app.passport.PassportCallback
import app.passport.PassportResult
import app.passport.ScanData
import app.passport.ScanDocument
import app.passport.ScanErrorHandler
import app.passport.ScanSession
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.launch
import rentabex.verify.sdk.model.AdditionalPersonDetails
import rentabex.verify.sdk.model.DocumentType
import rentabex.verify.sdk.model.Passport
import rentabex.verify.sdk.ui.NfcActivity
import rentabex.verify.sdkNew.R

/**
 * The NFC screen's presenter of a chip read: shows its progress and keeps what was read.
 */
class ProgressCallback(val owner: NfcActivity) : PassportCallback {

    /**
     * Called from the reading thread; Compose state may be written from any thread.
     */
    override fun onProgress(progress: Int) {
        owner.progress.intValue = progress
    }

    fun onResult(result: PassportResult) {
        ScanErrorHandler(this).invoke(result)
    }

    /**
     * Keeps the chip's data in the session (and, for a passport, in CaptureState), uploads the
     * face, then opens the liveness screen.
     */
    fun onPassportRead(passport: Passport?) {
        // With a null passport, every field below becomes null and gender becomes "". No face is
        // kept or uploaded, but the liveness screen still opens.
        val details = passport?.personDetails
        val session = ScanSession.getInstance()
        session.documentNumber = details?.documentNumber
        session.firstName = details?.secondaryIdentifier
        session.lastName = details?.primaryIdentifier
        session.nationality = details?.nationality
        // Only the first character of the gender's string form is kept, so a gender printing as
        // MALE is stored as "M".
        session.gender = details?.gender?.toString()?.take(1) ?: ""
        session.birthDate = details?.dateOfBirth
        session.expiryDate = details?.dateOfExpiry
        session.issuingState = details?.issuingState
        // Compressed as JPEG at quality 90. The session keeps these bytes, while the portrait
        // below keeps the Bitmap itself.
        session.faceImage = passport?.face?.let { face ->
            ByteArrayOutputStream().also { face.compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
        }
        ScanDocument.getInstance().apply {
            documentNo = details?.documentNumber
            dateOfBirth = details?.dateOfBirth
            expiryDate = details?.dateOfExpiry
        }
        // This compares against the localized resource text, so documentType must hold that same
        // text. Any other type leaves CaptureState.scanData as it was.
        if (owner.documentType == owner.getString(R.string.e_passport)) {
            CaptureState.INSTANCE.scanData = ScanData().apply {
                documentType = DocumentType.PassportOnly
                documentDetails = app.passport.DocumentDetails().apply {
                    documentNumber = details?.documentNumber
                    serialNumber = details?.documentNumber
                    personalNumber = details?.optionalData1
                    fullName = "${details?.secondaryIdentifier} ${details?.primaryIdentifier}"
                    gender = session.gender
                    nationality = details?.nationality
                    issuerAuthority = details?.issuingState
                    // These dates go through ScanSession.formatDate, while the session above keeps
                    // the raw chip values.
                    dateOfBirth = details?.dateOfBirth?.let { ScanSession.formatDate(it) }
                    expiryDate = details?.dateOfExpiry?.let { ScanSession.formatDate(it) }
                    // Missing MRZ lines are dropped, not joined as empty: two lines give
                    // "line1\nline2", and none give "".
                    mrz = listOfNotNull(session.mrzLine1, session.mrzLine2).joinToString("\n")
                    portrait = passport?.face
                }
                additionalPersonDetails = passport?.additionalPersonDetails ?: AdditionalPersonDetails()
                extras = passport?.additionalDocumentDetails?.let { IssueInfo(it.issuingAuthority, it.dateOfIssue) }
            }
        }
        // The passport is published before the step changes to 1 and before liveness opens.
        owner.scanViewModel.skipNfcLiveNessLiveData.nfcResult.value = passport
        owner.viewModel.scanState.value = 1
        // The upload starts at once. The coroutine below waits on its Job, and join is skipped
        // when there is no face.
        val faceUpload = passport?.face?.let { owner.host.storeArtifact(it, ArtifactType.FACE) }
        // lifecycleScope is cancelled when the NFC screen is destroyed, so liveness does not open
        // if the screen goes away before the upload ends.
        owner.lifecycleScope.launch {
            faceUpload?.join()
            owner.openLiveness()
        }
    }
}
