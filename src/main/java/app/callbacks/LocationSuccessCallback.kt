/*
 * Handles the outcome of a location request. It loads outlets around the device position, or
 * around the activity's default center when the location is null, then moves the map camera there
 * at the default zoom.
 */
package app.callbacks

import android.location.Location
import com.galrevik.dahadaha.screens.OutletsActivity
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.tasks.OnSuccessListener

class LocationSuccessCallback(
    private val activity: OutletsActivity
) : OnSuccessListener<Any> {

    override fun onSuccess(result: Any?) {
        val location = result as Location?
        val lat: Double = location?.latitude ?: activity.defaultCenter.latitude
        val lng: Double = location?.longitude ?: activity.defaultCenter.longitude
        OutletsActivity.getOutlets(activity, null, null, lat, lng, 3)
        // The map must already be set: a null map throws here, after the outlet request has
        // started.
        activity.map!!.moveCamera(
            CameraUpdateFactory.newLatLngZoom(
                LatLng(lat, lng),
                activity.defaultZoom
            )
        )
    }
}
