/*
 * Reports a permission request's outcome: all granted, and which were granted or denied.
 */
package app.location

fun interface PermissionResultCallback {
    fun onResult(isAllPermissionsGranted: Boolean, grantedList: List<String>, deniedList: List<String>)
}
