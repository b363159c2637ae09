package app.passport

/**
 * The issuing details of a passport's DG12.
 */
class IssueInfo(val issuingAuthority: String?, val dateOfIssue: String?)
