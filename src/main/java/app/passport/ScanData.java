/*
 * Mutable aggregate of one scan's results: the document type, the parsed DocumentDetails, an
 * IssueInfo exposed as extras, and additional person details. Fields are public and the setters
 * assign without checks, so any of them may be null until something sets it. CaptureState.INSTANCE
 * keeps one of these in its scanData field.
 */
package app.passport;

import rentabex.verify.sdk.model.AdditionalPersonDetails;
import rentabex.verify.sdk.model.DocumentType;

public final class ScanData {
    public DocumentType documentType;
    public DocumentDetails documentDetails;
    public IssueInfo extras;
    public AdditionalPersonDetails additionalPersonDetails;

    public final IssueInfo getExtras() {
        return this.extras;
    }

    public final void setExtras(IssueInfo issueInfo) {
        this.extras = issueInfo;
    }

    public final DocumentType getDocumentType() {
        return this.documentType;
    }

    public final void setDocumentType(DocumentType documentType) {
        this.documentType = documentType;
    }

    public final DocumentDetails getDocumentDetails() {
        return this.documentDetails;
    }

    public final void setDocumentDetails(DocumentDetails documentDetails) {
        this.documentDetails = documentDetails;
    }

    public final AdditionalPersonDetails getAdditionalPersonDetails() {
        return this.additionalPersonDetails;
    }

    public final void setAdditionalPersonDetails(AdditionalPersonDetails details) {
        this.additionalPersonDetails = details;
    }
}
