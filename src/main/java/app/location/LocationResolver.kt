/*
 * Gets one GPS fix, stores its address line in the scan session and passes the coordinates on to
 * the location verifier reached through the ModelHolder. The listener fires on the main looper, so
 * geocoding and the check both run there. Location permission must already be granted when
 * requestLocation is called.
 */
package app.location

import android.annotation.SuppressLint
import android.content.Context
import android.location.Geocoder
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import androidx.fragment.app.FragmentActivity
import app.passport.ModelHolder
import app.passport.ScanSession

class LocationResolver(private val activity: FragmentActivity) {
    val locationManager = activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    var callback: ModelHolder? = null

    /**
     * Asks for one fresh fix; once it comes, its address is kept and the verification goes on with it.
     */
    @SuppressLint("MissingPermission")
    @Suppress("DEPRECATION")
    fun requestLocation(callback: ModelHolder) {
        val listener = LocationListener { location ->
            getAddress(location)
            // This runs after getAddress returns, so the address is already in the session when
            // the verification goes on with the coordinates.
            callback.model.owner.locationVerifier.value.verifyWithLocation(location.latitude, location.longitude)
        }
        // Until a GPS fix arrives, the listener does not run and the verification does not go on.
        locationManager.requestSingleUpdate(LocationManager.GPS_PROVIDER, listener, Looper.getMainLooper())
    }

    /**
     * Keeps the first address line found for the location in the session; none leaves it unset.
     */
    @Suppress("DEPRECATION")
    fun getAddress(location: Location) {
        try {
            // At most one result is asked for. An I/O failure is printed and leaves any earlier
            // address in place.
            Geocoder(activity).getFromLocation(location.latitude, location.longitude, 1)
                ?.firstOrNull()?.let { ScanSession.getInstance().address = it.getAddressLine(0) }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
