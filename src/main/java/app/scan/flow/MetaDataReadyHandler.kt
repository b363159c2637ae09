/*
 * When invoked with the metadata model, this handler assembles a DocumentVerification from state
 * held in shared singletons (ScanSession, ScanDocument, CaptureState, SdkState) and passes it to
 * the callback. The documentType chooses how the Scan part and the NFC part are built, and any
 * unknown type falls back to default-constructed models. It reads livenessDone from the supplied
 * ScanViewModel when invoked, so that flag must already be set. Artifact file paths are looked up
 * by ArtifactType, and the result is delivered through the callback on the thread that called
 * invoke.
 */
package app.scan.flow

import app.nfc.AdditionalData
import app.nfc.DocumentDetails
import app.nfc.IssuingInfo
import app.nfc.OptionalFields
import app.nfc.PersonDetails
import app.nfc.PersonName
import app.passport.ArtifactType
import app.passport.CaptureState
import app.passport.ScanDocument
import app.passport.ScanSession
import app.passport.SdkState
import app.passport.UnicodeDecoder
import rentabex.verify.sdk.model.Artifacts
import rentabex.verify.sdk.model.DocumentVerification
import rentabex.verify.sdk.model.Liveness
import rentabex.verify.sdk.model.MainData
import rentabex.verify.sdk.model.MetaDataModel
import rentabex.verify.sdk.model.NFC
import rentabex.verify.sdk.model.Scan

class MetaDataReadyHandler(
    private val viewModel: ScanViewModel,
    private val documentType: Int,
    private val livenessCheck: Boolean,
    private val callback: (DocumentVerification) -> Unit

) : (MetaDataModel) -> Unit {

    override fun invoke(metaData: MetaDataModel) {

        // NFC data is used only when the global flag is on and the decoder's skipNfc is off;
        // otherwise nfcModel stays null.
        val nfcEnabled = SdkState.nfcEnabled && !UnicodeDecoder.getInstance().skipNfc

        // This is a nullable Boolean, and only an exact true changes the Liveness value built
        // below.
        val livenessDone = viewModel.skipNfcLiveNessLiveData.livenessDone.value

            // For types 1 and 2 the MRZ lines are joined with newlines after listOfNotNull drops
            // missing ones, so a null third line gives two lines joined by one newline.
            val scan =
                when (documentType) {
                    // Type 1 uses three MRZ lines. Filler '<' characters are removed from the last
                    // name, so "SMITH<<" becomes "SMITH". Dates are formatted only when present,
                    // and absent values become "". Gender "f" or "F" maps to "Female", "m" or "M"
                    // maps to "Male", and any other value maps to "".
                    1 -> Scan(
                        listOfNotNull(ScanSession.getInstance().mrzLine1, ScanSession.getInstance().mrzLine2, ScanSession.getInstance().mrzLine3).joinToString(
                            "\n"
                        ),
                        ScanSession.getInstance().lastName?.replace(
                            "<",
                            ""
                        ) ?: "",
                        ScanSession.getInstance().documentNumber ?:  "",
                        ScanDocument.getInstance().expiryDate?.let { ScanSession.formatDate(it) } ?: "",
                        ScanDocument.getInstance().dateOfBirth?.let { ScanSession.formatDate(it) } ?: "",
                        ScanSession.getInstance().fatherName ?: "",
                        ScanSession.getInstance().motherName ?: "",
                        ScanSession.getInstance().spouseName ?: "",
                        if (ScanSession.getInstance().gender.equals("f", true)) {"Female"} else if (ScanSession.getInstance().gender.equals("m", true)) {"Male"} else {""},
                    )

                    // Type 2 is the e-passport case chosen in ScanViewModel. Its fields match type
                    // 1 except that only two MRZ lines are read.
                    2 -> Scan(
                        listOfNotNull(ScanSession.getInstance().mrzLine1, ScanSession.getInstance().mrzLine2).joinToString(
                            "\n"
                        ),
                        ScanSession.getInstance().lastName?.replace(
                            "<",
                            ""
                        ) ?: "",
                        ScanSession.getInstance().documentNumber ?:  "",
                        ScanDocument.getInstance().expiryDate?.let { ScanSession.formatDate(it) } ?: "",
                        ScanDocument.getInstance().dateOfBirth?.let { ScanSession.formatDate(it) } ?: "",
                        ScanSession.getInstance().fatherName ?: "",
                        ScanSession.getInstance().motherName ?: "",
                        ScanSession.getInstance().spouseName ?: "",
                        if (ScanSession.getInstance().gender.equals("f", true)) {"Female"} else if (ScanSession.getInstance().gender.equals("m", true)) {"Male"} else {""}
                    )

                    else -> {
                        // For any other type the null is replaced by a default Scan() through the
                        // elvis operator below.
                        null
                    }
                } ?: Scan()


        // The result is null when NFC is disabled, when the type is unknown, or when building it
        // throws. MainData then receives NFC() in its place.
        val nfcModel = if (nfcEnabled) when (documentType) {
            1 -> {
                try {
                    // Each raw value from the session is parsed into a typed wrapper, and any
                    // exception raised while parsing is caught below.
                    val docDetails = DocumentDetails(ScanSession.getInstance().documentDetailsRaw)
                    val personName = PersonName(ScanSession.getInstance().personNameRaw)
                    val personDetails = PersonDetails(ScanSession.getInstance().personDetailsRaw)
                    val additionalData = AdditionalData(ScanSession.getInstance().additionalDataRaw)
                    val issuingInfo = IssuingInfo(ScanSession.getInstance().issuingInfoRaw)
                    val optionalFields = OptionalFields(ScanSession.getInstance().optionalFieldsRaw)

                    // Values stored as \u escape sequences are decoded to text
                    var placeOfIssue: String? = docDetails.placeOfIssueNative
                    // Only a value that begins with a literal backslash-u is decoded, and other
                    // text is kept as it is. Each !! here throws on a missing native field, and
                    // the catch then turns the whole NFC model into null.
                    if (placeOfIssue!!.startsWith("\\u")) {
                        placeOfIssue = UnicodeDecoder.getInstance().decode(placeOfIssue)
                    }
                    var fullName: String? = personName.fullNameNative
                    if (fullName!!.startsWith("\\u")) {
                        fullName = UnicodeDecoder.getInstance().decode(fullName)
                    }
                    var nationality: String? = personDetails.nationalityNative
                    if (nationality!!.startsWith("\\u")) {
                        nationality = UnicodeDecoder.getInstance().decode(nationality)
                    }
                    var placeOfBirth: String? = personDetails.placeOfBirthNative
                    if (placeOfBirth!!.startsWith("\\u")) {
                        placeOfBirth = UnicodeDecoder.getInstance().decode(placeOfBirth)
                    }
                    var country: String? = personDetails.countryNative
                    if (country!!.startsWith("\\u")) {
                        country = UnicodeDecoder.getInstance().decode(country)
                    }
                    var gender: String? = personDetails.genderNative
                    if (gender!!.startsWith("\\u")) {
                        gender = UnicodeDecoder.getInstance().decode(gender)
                    }

                    // The arguments are positional, so their order must match the NFC constructor.
                    // The formatted dateOfExpiry is passed twice, as the 11th argument and as the
                    // last.
                    NFC(
                        personName.fullNameEnglish,
                        personDetails.nationalityEnglish,
                        personDetails.genderEnglish,
                        gender!!,
                        optionalFields.mobileNumber ?: "",
                        issuingInfo.issuingOffice ?: "",
                        nationality!!,
                        placeOfIssue!!,
                        docDetails.idNumber,
                        docDetails.placeOfIssueEnglish,
                        docDetails.dateOfExpiry?.let { ScanSession.formatDate(it) } ?: "",
                        issuingInfo.issuingDistrict ?: "",
                        docDetails.issueDate?.let { ScanSession.formatDate(it) } ?: "",
                        fullName!!,
                        optionalFields.occupation ?: "",
                        placeOfBirth!!,
                        country!!,
                        optionalFields.address ?: "",
                        additionalData.motherName ?: "",
                        personDetails.dateOfBirth?.let { ScanSession.formatDate(it) } ?: "",
                        docDetails.dateOfExpiry?.let { ScanSession.formatDate(it) } ?: ""
                    )
                } catch (e: Exception) {
                    // The failure is only logged, and the verification still goes out with an
                    // empty NFC().
                    e.printStackTrace()
                    null
                }
            }

            // The e-passport case reads already-structured data from CaptureState instead of
            // parsing raw values from the session.
            2 -> {
                try {
                    val scanData = CaptureState.INSTANCE.scanData
                    val identityDocument = scanData.documentDetails
                    val dgModel = scanData.additionalPersonDetails
                    val additionalDetails = scanData.extras
                    // Only the first entry of the place-of-birth list is used, and a missing or
                    // empty list gives "".
                    val placeOfBirth = dgModel.placeOfBirth?.getOrNull(0) ?: ""
                    // In the first argument the text "null " is stripped, so "null JOHN SMITH"
                    // becomes "JOHN SMITH", and a null holder name throws into the catch. The 14th
                    // argument uses the unstripped name. Gender, nationality, issuerAuthority and
                    // expiryDate each fill several slots, and the mother-name slot is "".
                    NFC(
                        dgModel.nameOfHolder!!.replace("null ", ""),
                        identityDocument.nationality,
                        identityDocument.gender,
                        identityDocument.gender,
                        dgModel.profession ?: "",
                        dgModel.title ?: "",
                        identityDocument.nationality,
                        identityDocument.issuerAuthority,
                        identityDocument.serialNumber,
                        identityDocument.issuerAuthority,
                        identityDocument.expiryDate,
                        additionalDetails?.issuingAuthority ?: "",
                        additionalDetails?.dateOfIssue ?: "",
                        dgModel.nameOfHolder ?: "",
                        dgModel.profession ?: "",
                        placeOfBirth,
                        identityDocument.nationality,
                        dgModel.permanentAddress?.getOrNull(0) ?: "",
                        "",
                        identityDocument.dateOfBirth,
                        identityDocument.expiryDate
                    )
                } catch (e: Exception) {
                    e.printStackTrace()
                    null
                }
            }

            else ->  null

        } else {
            null
        }


      // When livenessDone is exactly true, Liveness(status = false, score = "0") is used;
      // otherwise the default Liveness() is used.
      val mainData =  MainData(scan, nfcModel ?: NFC(), if (livenessDone == true) Liveness(status = false, score = "0") else Liveness())
        // A missing path for any artifact type becomes "", so every slot is always filled.
        val artifacts = Artifacts(
            ScanSession.getInstance().artifactPaths[ArtifactType.FACE] ?: "",
            ScanSession.getInstance().artifactPaths[ArtifactType.SELFIE] ?: "",
            ScanSession.getInstance().artifactPaths[ArtifactType.BACK] ?: "",
            ScanSession.getInstance().artifactPaths[ArtifactType.FRONT] ?: "",
            ScanSession.getInstance().artifactPaths[ArtifactType.NFC] ?: "",
            ScanSession.getInstance().artifactPaths[ArtifactType.NFC_IMAGE] ?: ""
            )



       // The last argument is 1 when livenessCheck is set and 2 otherwise.
       val verification = DocumentVerification(
            metaData, documentType, mainData, artifacts, if(livenessCheck) 1 else 2
        )
        callback.invoke(verification)
    }

}
