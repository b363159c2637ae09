/*
 * Reads an electronic passport chip over NFC and copies its data groups into a Passport model.
 * readPassport opens an IsoDep channel through PassportService, hands the opened service to a
 * PassportSession with the trust store and MRZ info, then reads SOD, DG1, DG2, DG5, DG11, DG3, DG7
 * and DG12 in that order. After that it runs the security check and collects the public keys and
 * DG14, reporting progress at fixed steps. Exceptions are caught into the returned PassportResult
 * rather than thrown, and the service is closed whenever it was created. readPassportAsync runs
 * the same read on an IO thread and delivers the result on the main thread.
 */
package app.passport

import android.content.Context
import android.graphics.BitmapFactory
import android.nfc.Tag
import android.nfc.tech.IsoDep
import android.util.Log
import app.nfc.ProgressCallback
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.security.Security
import rentabex.verify.sdk.model.AdditionalDocumentDetails
import rentabex.verify.sdk.model.AdditionalPersonDetails
import rentabex.verify.sdk.model.Passport
import rentabex.verify.sdk.model.PersonDetails
import net.sf.scuba.smartcards.CardService
import org.jmrtd.PassportService
import org.jmrtd.lds.DisplayedImageInfo
import org.jmrtd.lds.icao.MRZInfo
import org.spongycastle.jce.provider.BouncyCastleProvider

/**
 * Puts the BouncyCastle provider at the highest priority when this file's class first loads, which
 * happens on the first call to either function here.
 */
private val bouncyCastleInstalled = Security.insertProviderAt(BouncyCastleProvider(), 1)

fun readPassport(
    passportCallback: PassportCallback,
    mrzInfo: MRZInfo,
    tag: Tag, // The tag representing the communication channel
    mrtdTrustStore: CryptoConfig,
    context: Context,
    ): PassportResult {
    // All three are declared outside the try so that finally and the return can see them. If the
    // read fails after the Passport exists, the partly filled passport is returned together with
    // the error.
    var passportService: PassportService? = null
    var passport: Passport? = null
    var error: Exception? = null
    //reading passport

    try {
        passportCallback.onProgress(5)
        Log.d("u", "handleTag")
        // IsoDep.get returns null for a tag without IsoDep support, and the NullPointerException
        // on the next line then ends up in error.
        val isoDep = IsoDep.get(tag)
        // The timeout is in milliseconds, so this allows 10 seconds per exchange.
        isoDep.timeout = 10 * 1000
        val cs = CardService.getInstance(isoDep)
        // Per the JMRTD constructor, the two flags turn short-file-identifier selection off and
        // MAC checking on.
        passportService = PassportService(
            cs,
            DocumentConstants.maxTransceiveLengthForPace(),
            DocumentConstants.maxTransceiveLengthForSecureMessaging(),
            DocumentConstants.maxBlockSize(),
            false,
            true
        )
        // The service must be opened before PassportSession is built, since the session receives
        // it already open.
        passportService.open()
        val service = PassportSession(passportService, mrtdTrustStore, mrzInfo, DocumentConstants.maxBlockSize())
        passport = Passport()
        passport.featureStatus = service.getFeatureStatus()
        passport.verificationStatus = service.getVerificationStatus()
        passportCallback.onProgress(15)
        passport.sodFile = service.getSodFile()
        // DG1 is fetched twice, and the non-null assertion below relies on the second call also
        // returning a file.
        if (service.getDg1File() != null) {
            val dg1File = service.getDg1File()
            val mrz = dg1File!!.mrzInfo
            val personDetails = PersonDetails()
            // These MRZ fields come from the chip's DG1, not from the mrzInfo passed in.
            personDetails.dateOfBirth = mrz.dateOfBirth
            personDetails.dateOfExpiry = mrz.dateOfExpiry
            personDetails.documentCode = mrz.documentCode
            personDetails.documentNumber = mrz.documentNumber
            personDetails.optionalData1 = mrz.optionalData1
            personDetails.optionalData2 = mrz.optionalData2
            personDetails.issuingState = mrz.issuingState
            personDetails.primaryIdentifier = mrz.primaryIdentifier
            personDetails.secondaryIdentifier = mrz.secondaryIdentifier
            personDetails.nationality = mrz.nationality
            personDetails.gender = mrz.gender
            passport.personDetails = personDetails
        }
        // Decode Images
        passportCallback.onProgress(20)
        val dg2File = service.getDg2File()
        if (dg2File != null) {
            // Decode failures are only printed, so one unreadable image leaves its field unset
            // without ending the whole read.
            try {
                passport.face = FaceImageDecoder.decodeImage(context, dg2File)
            } catch (exception: Exception) {
                exception.printStackTrace()
            }
        }
        // Calls getDg15File and getVerificationStatus only for this log line.
        Log.d("u", "handleTag:dg15 " + service.getDg15File() + "   " + service.getVerificationStatus())
        val dg5File = service.getDg5File()
        if (dg5File != null) {
            try {
                passport.portrait = FaceImageDecoder.decodeImage(context, dg5File)
            } catch (exception: Exception) {
                exception.printStackTrace()
            }
        }
        passportCallback.onProgress(40)
        val dg11File = service.getDg11File()
        if (dg11File != null) {
            // DG11 is copied field by field, and passport.additionalPersonDetails stays unset when
            // the chip has no DG11.
            val additionalPersonDetails = AdditionalPersonDetails()
            additionalPersonDetails.custodyInformation = dg11File.custodyInformation
            additionalPersonDetails.fullDateOfBirth = dg11File.fullDateOfBirth
            additionalPersonDetails.nameOfHolder = dg11File.nameOfHolder
            additionalPersonDetails.otherNames = dg11File.otherNames
            additionalPersonDetails.otherValidTDNumbers = dg11File.otherValidTDNumbers
            additionalPersonDetails.permanentAddress = dg11File.permanentAddress
            additionalPersonDetails.personalNumber = dg11File.personalNumber
            additionalPersonDetails.personalSummary = dg11File.personalSummary
            additionalPersonDetails.placeOfBirth = dg11File.placeOfBirth
            additionalPersonDetails.profession = dg11File.profession
            additionalPersonDetails.proofOfCitizenship = dg11File.proofOfCitizenship
            additionalPersonDetails.tag = dg11File.tag
            additionalPersonDetails.tagPresenceList = dg11File.tagPresenceList
            additionalPersonDetails.telephone = dg11File.telephone
            additionalPersonDetails.title = dg11File.title
            passport.additionalPersonDetails = additionalPersonDetails
        }
        passportCallback.onProgress(60)
        val dg3File = service.getDg3File()
        if (dg3File != null) {
            try {
                // Fingerprints from DG3 go through the same decoder as the face images.
                passport.fingerprints = FaceImageDecoder.decodeImage(context, dg3File)
            } catch (exception: Exception) {
                exception.printStackTrace()
            }
        }
        passportCallback.onProgress(70)
        Log.d("u", "handleTag: dg7" + service.getDg7File())
        val dg7File = service.getDg7File()
        if (dg7File != null) {
            try {
                Log.d("u", "handleTag: dg7" + dg7File.images)
                val images = dg7File.images
                // Only the first displayed image is looked at here, and only for logging, while
                // decodeImage below receives the whole DG7 file.
                if (!images.isEmpty()) {
                    val dg7Image: DisplayedImageInfo = images.iterator().next()
                    Log.d("TAG", "doInBackground:dg7 $dg7Image")
                }
                val signature = FaceImageDecoder.decodeImage(context, dg7File)
                passport.signature = signature
                Log.d("u", "handleTag: dg7" + signature)
            } catch (exception: Exception) {
                exception.printStackTrace()
                Log.d("u", "handleTag: dg7" + exception.message)
            }
        }
        passportCallback.onProgress(85)
        val dg12File = service.getDg12File()
        if (dg12File != null) {
            val additionalDocumentDetails = AdditionalDocumentDetails()
            additionalDocumentDetails.dateAndTimeOfPersonalization = dg12File.dateAndTimeOfPersonalization
            additionalDocumentDetails.dateOfIssue = dg12File.dateOfIssue
            additionalDocumentDetails.endorsementsAndObservations = dg12File.endorsementsAndObservations
            try {
                // A missing front image makes the non-null assertion throw, and the empty catch
                // leaves the field unset. Undecodable bytes make BitmapFactory return null
                // instead.
                additionalDocumentDetails.imageOfFront = BitmapFactory.decodeByteArray(
                    dg12File.imageOfFront,
                    0,
                    dg12File.imageOfFront!!.size
                )
            } catch (e: Exception) {
            }
            try {
                additionalDocumentDetails.imageOfRear = BitmapFactory.decodeByteArray(
                    dg12File.imageOfRear,
                    0,
                    dg12File.imageOfRear!!.size
                )
            } catch (e: Exception) {
            }
            additionalDocumentDetails.issuingAuthority = dg12File.issuingAuthority
            additionalDocumentDetails.namesOfOtherPersons = dg12File.namesOfOtherPersons
            additionalDocumentDetails.personalizationSystemSerialNumber = dg12File.personalizationSystemSerialNumber
            additionalDocumentDetails.taxOrExitRequirements = dg12File.taxOrExitRequirements
            passport.additionalDocumentDetails = additionalDocumentDetails
            Log.d(
                "u",
                "handleTag:detail " + dg12File.personalizationSystemSerialNumber + "    " + dg12File.dateAndTimeOfPersonalization
            )
        }
        // Verification runs only after every data group has been read. If it throws, the keys and
        // DG14 below stay unset, but the filled passport is still returned with the error.
        service.verifySecurity()
        // Progress reaches 100 before the keys and DG14 are copied.
        passportCallback.onProgress(100)
        passport.rsaPublicKey = service.getRsaPublicKey()
        passport.ecdsaPublicKey = service.getEcdsaPublicKey()
        passport.dg14File = service.getDg14File()
    } catch (exception: Exception) {
        // Any exception is caught here, including one thrown by the progress callback. It is kept
        // rather than rethrown.
        error = exception
    } finally {
        try {
            // A failure while closing is only printed, so it never replaces an earlier error.
            passportService?.close()
        } catch (exception: Exception) {
            exception.printStackTrace()
        }
    }
    // The result is one of three cases: a null passport with an error, a partial passport with an
    // error, or a full passport with a null error.
    return PassportResult(passport, error)
}

fun readPassportAsync(
    passportCallback: ProgressCallback,
    mrzInfo: MRZInfo,
    tag: Tag, // The tag representing the communication channel
    mrtdTrustStore: CryptoConfig,
    context: Context,

): Disposable {

    // fromCallable defers the read until subscription. Because readPassport catches exceptions
    // into its result, failures reach the caller through onResult.
    return Single.fromCallable {
        readPassport(passportCallback,mrzInfo,tag,mrtdTrustStore,context)
    }
        .doOnSubscribe { passportCallback.onProgress(0) }
            .subscribeOn(Schedulers.io()) // Perform the work on an IO thread
            .observeOn(AndroidSchedulers.mainThread()) // Observe the result on the main thread
            .subscribe { result -> passportCallback.onResult(result) }
}
