/*
 * Resets the shared ScanSession singleton, then starts one of three scan screens chosen by the
 * SdkState flags. The document type from SdkState goes to that screen as a string extra under the
 * doc_key resource, and any type other than the ID card or passport sends the error_unknown string
 * instead. Only the liveness-only path also writes the chosen type back into ScanSession. The
 * camera path starts only when the given context is an Activity.
 */
package app.launcher

import android.app.Activity
import android.content.Context
import android.content.Intent
import app.passport.ScanSession
import app.passport.SdkState
import rentabex.verify.sdk.model.DocumentType
import rentabex.verify.sdk.ui.CameraXLiveActivity
import rentabex.verify.sdk.ui.NfcActivity
import rentabex.verify.sdk.ui.SkipNfcLiveNessActivity
import rentabex.verify.sdkNew.R

/**
 * Clears the current [ScanSession] and opens the scan screen that matches the
 * enabled SDK features, passing the selected document type along.
 */
class LaunchScanActivityAction(private val context: Context) : () -> Unit {
    /**
     * The reset runs before any screen starts, so a screen that reads the singleton does not see
     * values left from an earlier scan.
     */
    override fun invoke() {
        ScanSession.getInstance().apply {
            documentNumber = null
            firstName = null
            lastName = null
            nationality = null
            // Unlike every other field, gender is reset to an empty string rather than null.
            gender = ""
            birthDate = null
            expiryDate = null
            thumbnail = null
            sodData = null
            issuingState = null
            faceImage = null
            fingerprint = null
            signature = null
            dataGroup2 = null
            dataGroup3 = null
            dataGroup4 = null
            dataGroup5 = null
            // documentType stays null after this unless the liveness-only branch below sets it
            // again.
            documentType = null
            rawDocumentData = null
        }
        // OCR or MRZ mode always opens the camera screen; otherwise the NFC flag chooses between
        // chip reading and the liveness-only flow.
        if (!SdkState.ocrEnabled && !SdkState.mrzEnabled) {
            if (SdkState.nfcEnabled) {
                val intentLive = Intent(context, NfcActivity::class.java)
                when (SdkState.documentType) {
                    DocumentType.IDCardOnly -> intentLive.putExtra(context.getString(R.string.doc_key), context.getString(R.string.id_card))
                    DocumentType.PassportOnly -> intentLive.putExtra(context.getString(R.string.doc_key), context.getString(R.string.e_passport))
                    else -> intentLive.putExtra(context.getString(R.string.doc_key), context.getString(R.string.error_unknown))
                }
                // CLEAR_TASK together with NEW_TASK clears the activities already in the task, so
                // back navigation does not return to the caller. Only this NFC path also adds
                // CLEAR_TOP.
                intentLive.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                context.startActivity(intentLive)
            } else {
                val intentLive = Intent(context, SkipNfcLiveNessActivity::class.java)
                when (SdkState.documentType) {
                    DocumentType.IDCardOnly -> {
                        intentLive.putExtra(context.getString(R.string.doc_key), context.getString(R.string.id_card))
                        // For an unknown document type, this branch passes error_unknown and
                        // leaves the session's documentType null.
                        ScanSession.getInstance().documentType = context.getString(R.string.id_card)
                    }

                    DocumentType.PassportOnly -> {
                        intentLive.putExtra(context.getString(R.string.doc_key), context.getString(R.string.e_passport))
                        ScanSession.getInstance().documentType = context.getString(R.string.e_passport)
                    }

                    else -> intentLive.putExtra(context.getString(R.string.doc_key), context.getString(R.string.error_unknown))
                }
                intentLive.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                context.startActivity(intentLive)
            }
        } else {
            val intentLive = Intent(context, CameraXLiveActivity::class.java)
            when (SdkState.documentType) {
                DocumentType.IDCardOnly -> intentLive.putExtra(context.getString(R.string.doc_key), context.getString(R.string.id_card))
                DocumentType.PassportOnly -> intentLive.putExtra(context.getString(R.string.doc_key), context.getString(R.string.e_passport))
                else -> intentLive.putExtra(context.getString(R.string.doc_key), context.getString(R.string.error_unknown))
            }
            intentLive.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK

            // When the context is not an Activity, no screen is started, and the call only clears
            // the session. Calling finish first does not prevent the following startActivity on
            // the same instance.
            if (context is Activity) {
                context.finish()
                context.startActivity(intentLive)
            }
        }
    }
}
