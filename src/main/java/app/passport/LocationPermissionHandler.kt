/*
 * Turns a permission result into a location check on the view model's verifier. When permissions
 * were granted it sets up a LocationResolver with a ModelHolder callback and checks fine location
 * again. It then tries the cached GPS fix, then the cached network fix, and otherwise asks the
 * resolver for a fresh one. When permissions were refused it verifies with zero coordinates.
 */
package app.passport

import android.Manifest
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import app.launcher.ScanViewModel
import app.location.LocationResolver
import app.location.PermissionResultCallback

class LocationPermissionHandler(
    private val activity: FragmentActivity,
    private val viewModel: ScanViewModel
) : PermissionResultCallback {

    override fun onResult(
        isAllPermissionsGranted: Boolean,
        grantedList: List<String>,
        deniedList: List<String>,
    ) {
        if (isAllPermissionsGranted) {
            val locationResolver = LocationResolver(activity)
            val callback = ModelHolder(viewModel)
            locationResolver.callback = callback

            // getLastKnownLocation throws SecurityException without this permission, so this check
            // guards it; on a miss the permission is requested with code 1 and nothing is verified
            // now.
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), 1)
                return
            }

            var location: Location? = locationResolver.locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER)
            if (location == null) {
                location = locationResolver.locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
            }
            if (location == null) {
                // With no cached fix the callback is handed to requestLocation and this method
                // verifies nothing itself.
                locationResolver.requestLocation(callback)
                return
            }

            locationResolver.getAddress(location)

            locationResolver.callback?.let {
                it.model.owner.locationVerifier.value.verifyWithLocation(location.latitude, location.longitude)
            }
        } else {
            // Refused permissions still run verification, with 0.0 for both latitude and
            // longitude.
            viewModel.owner.locationVerifier.value.verifyWithLocation(0.0, 0.0)
        }
    }
}
