/*
 * Parses the JSON text of an ID card's chip records into typed fields, and each subclass reads the
 * keys of one record. A null record text parses as an empty object, so every field takes its
 * default instead of throwing. Malformed text still throws JSONException from the JSONObject
 * constructor.
 */
package app.nfc

import org.json.JSONObject

/**
 * One of an ID card's six chip records, read from the JSON text the chip holds it in. A field the
 * record lacks is null, or "" where the verification needs text.
 */
abstract class ChipRecord(raw: String?) {
    private val json = JSONObject(raw ?: "{}")

    /**
     * isNull is true both for a missing key and for a JSON null, so either gives null. For
     * example, a record {"idNumber": null} gives idNumber "" and issueDate null.
     */
    protected fun field(name: String): String? = if (json.isNull(name)) null else json.getString(name)
}

class DocumentDetails(raw: String?) : ChipRecord(raw) {
    val idNumber = field("idNumber") ?: ""
    val placeOfIssueEnglish = field("placeOfIssueEnglish") ?: ""
    val placeOfIssueNative = field("placeOfIssueNative")
    val issueDate = field("issueDate")
    val dateOfExpiry = field("dateOfExpiry")
}

class PersonName(raw: String?) : ChipRecord(raw) {
    val fullNameEnglish = field("fullNameEnglish") ?: ""
    val fullNameNative = field("fullNameNative")
}

class PersonDetails(raw: String?) : ChipRecord(raw) {
    val nationalityEnglish = field("nationalityEnglish") ?: ""
    val nationalityNative = field("nationalityNative")
    val genderEnglish = field("genderEnglish") ?: ""
    val genderNative = field("genderNative")
    val placeOfBirthNative = field("placeOfBirthNative")
    val countryNative = field("countryNative")
    val dateOfBirth = field("dateOfBirth")
}

class AdditionalData(raw: String?) : ChipRecord(raw) {
    val motherName = field("motherName")
}

class IssuingInfo(raw: String?) : ChipRecord(raw) {
    val issuingOffice = field("issuingOffice")
    val issuingDistrict = field("issuingDistrict")
}

class OptionalFields(raw: String?) : ChipRecord(raw) {
    val mobileNumber = field("mobileNumber")
    val occupation = field("occupation")
    val address = field("address")
}
