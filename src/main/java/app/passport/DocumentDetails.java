/*
 * Mutable record of one scanned identity document: two bitmaps (a document image and a portrait)
 * and text fields such as document number, dates, name, gender, nationality and MRZ. All fields
 * are public, so code can bypass the accessors. mrz and fullName have setters but no getters here,
 * and personalNumber, issuerAuthority and serialNumber have no accessor methods in this class.
 */
package app.passport;

import android.graphics.Bitmap;

public final class DocumentDetails {
    /**
     * Bitmaps are kept by reference; nothing here copies or recycles them, so their lifetime stays
     * with whoever created them.
     */
    public Bitmap documentImage;
    public Bitmap portrait;
    public String documentNumber;
    /**
     * Dates are plain strings; the setters check no format and store whatever they get, null
     * included.
     */
    public String dateOfBirth;
    public String expiryDate;
    public String fullName;
    public String gender;
    public String nationality;
    public String mrz;
    public String personalNumber;
    public String issuerAuthority;
    public String serialNumber;

    public final void setMrz(String mrz) {
        this.mrz = mrz;
    }

    public final String getDateOfBirth() {
        return this.dateOfBirth;
    }

    public final void setDateOfBirth(String dateOfBirth) {
        this.dateOfBirth = dateOfBirth;
    }

    public final String getExpiryDate() {
        return this.expiryDate;
    }

    public final void setExpiryDate(String date) {
        this.expiryDate = date;
    }

    public final String getNationality() {
        return this.nationality;
    }

    public final void setNationality(String nationality) {
        this.nationality = nationality;
    }

    public final String getGender() {
        return this.gender;
    }

    public final void setGender(String gender) {
        this.gender = gender;
    }

    public final void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public final String getDocumentNumber() {
        return this.documentNumber;
    }

    public final void setDocumentNumber(String documentNumber) {
        this.documentNumber = documentNumber;
    }

    public final Bitmap getPortrait() {
        return this.portrait;
    }

    public final void setPortrait(Bitmap portrait) {
        this.portrait = portrait;
    }

    public final Bitmap getDocumentImage() {
        return this.documentImage;
    }

    public final void setDocumentImage(Bitmap documentImage) {
        this.documentImage = documentImage;
    }
}
