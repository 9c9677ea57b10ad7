/*
 * The map and the fused location of Google Play services, for runs of the app in Robolectric. The
 * maps library only hands out a GoogleMap once Google Play services has loaded its renderer, and
 * the fused location client asks Google Play services too; neither is here, so SupportMapFragment
 * never calls onMapReady and the app never asks where the user is. These plain stand-ins take
 * their place (a renderer, not rebuilt: nothing is drawn), so the app's own map and location code
 * runs unchanged:
 * - MapSupportFragment: getMapAsync calls onMapReady later on the main looper, as the real one
 *   does once the map has loaded, with the fragment's one GoogleMap.
 * - MapRenderer: that GoogleMap keeps what the app sets on it: its markers, the camera, the
 *   info-window adapter and click listener, my-location and the UI settings. MapRenderer.of(map)
 *   gives a map's state; tapInfoWindow(marker) plays a user's tap on a pin's info window.
 * - MapMarker: a marker keeps its position and tag.
 * - MapCameraUpdates, MapIcons: the camera moves and the pin images the app makes, which the real
 *   factories have Google Play services make.
 * - FusedLocation: the fused location client's last location is the newest location that the
 *   device's LocationManager (ShadowLocationManager: setLastKnownLocation, simulateLocation) knows
 *   from its enabled providers.
 * The shadows are named in src/test/resources/robolectric.properties, so the tests and AppHost get
 * them. Anything else the app called on the map, a marker or the location client would fail,
 * saying it isn't in the stand-in.
 */
package stubs.host

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Handler
import android.os.Looper
import android.view.View
import com.google.android.gms.dynamic.IObjectWrapper
import com.google.android.gms.dynamic.ObjectWrapper
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.CameraUpdate
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.UiSettings
import com.google.android.gms.maps.internal.IGoogleMapDelegate
import com.google.android.gms.maps.internal.IUiSettingsDelegate
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.lang.reflect.Proxy
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/** The map fragment: hands out its map once "loaded", on the main looper. */
@Implements(SupportMapFragment::class)
class MapSupportFragment {

    private var map: GoogleMap? = null

    @Implementation
    fun getMapAsync(callback: OnMapReadyCallback) {
        // A GoogleMap on a renderer that is never asked: MapRenderer answers in its place.
        Handler(Looper.getMainLooper()).post {
            callback.onMapReady(map ?: GoogleMap(standIn(IGoogleMapDelegate::class.java)).also { map = it })
        }
    }
}

/** Where the camera is moved to: a point and zoom, or the bounds to show with a padding in pixels. */
data class MapCamera(val target: LatLng, val zoom: Float? = null, val bounds: LatLngBounds? = null, val padding: Int = 0)

/** The map: what the app has put on it and set. */
@Implements(GoogleMap::class)
class MapRenderer {

    /** The pins, in the order the app added them. */
    val markers = mutableListOf<Marker>()
    var camera: MapCamera? = null
        private set
    var infoAdapter: GoogleMap.InfoWindowAdapter? = null
        private set
    var infoClickListener: GoogleMap.OnInfoWindowClickListener? = null
        private set
    var showsMyLocation = false
        private set

    /** The UI settings by name ("MapToolbarEnabled"), each as last set; true before (the toolbar and my-location button are on by default). */
    val settings = HashMap<String, Boolean>()
    private val ui: UiSettings by lazy {
        val delegate = standIn(IUiSettingsDelegate::class.java) { name, args ->
            if (name.startsWith("set")) settings.put(name.removePrefix("set"), args[0] as Boolean)
            else settings[name.removePrefix("is")] ?: true
        }
        ReflectionHelpers.callConstructor(UiSettings::class.java, ClassParameter.from(IUiSettingsDelegate::class.java, delegate))
    }

    @Implementation
    fun getUiSettings(): UiSettings = ui

    @Implementation
    fun moveCamera(update: CameraUpdate) { camera = MapCameraUpdates.cameraOf(update) }

    /** The animation ends where the update moves the camera. */
    @Implementation
    fun animateCamera(update: CameraUpdate) { camera = MapCameraUpdates.cameraOf(update) }

    @Implementation
    fun setInfoWindowAdapter(adapter: GoogleMap.InfoWindowAdapter?) { infoAdapter = adapter }

    @Implementation
    fun setOnInfoWindowClickListener(listener: GoogleMap.OnInfoWindowClickListener?) { infoClickListener = listener }

    /** As on a device, showing the user's location needs a location permission. */
    @Implementation
    fun setMyLocationEnabled(enabled: Boolean) {
        val app = RuntimeEnvironment.getApplication()
        if (enabled && listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
                .none { app.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED })
            throw SecurityException("my location needs the permission ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION")
        showsMyLocation = enabled
    }

    @Implementation
    fun isMyLocationEnabled(): Boolean = showsMyLocation

    @Implementation
    fun clear() = markers.clear()

    @Implementation
    fun addMarker(options: MarkerOptions): Marker {
        // A Marker is built on the renderer's own marker, what the renderer's addMarker gives (an
        // internal interface): here a stand-in that is never asked, as MapMarker answers.
        val renderers = IGoogleMapDelegate::class.java.getMethod("addMarker", MarkerOptions::class.java).returnType
        val marker = Marker::class.java.getConstructor(renderers).newInstance(standIn(renderers))
        marker.position = options.position
        markers += marker
        return marker
    }

    /**
     * A user's tap on the marker's info window: the map shows the window that the adapter gives for
     * the marker (or its contents in the default frame), and the tap goes to the click listener.
     * Returns that window.
     */
    fun tapInfoWindow(marker: Marker): View? {
        val window = infoAdapter?.let { it.getInfoWindow(marker) ?: it.getInfoContents(marker) }
        infoClickListener?.onInfoWindowClick(marker)
        return window
    }

    companion object {
        fun of(map: GoogleMap): MapRenderer = Shadow.extract(map)
    }
}

/** A pin on the map: its position and tag. */
@Implements(Marker::class)
class MapMarker {

    private var at: LatLng? = null
    private var tagged: Any? = null

    @Implementation
    fun getPosition(): LatLng? = at

    @Implementation
    fun setPosition(position: LatLng) { at = position }

    @Implementation
    fun getTag(): Any? = tagged

    @Implementation
    fun setTag(tag: Any?) { tagged = tag }
}

/** The camera moves the app makes: each update carries the MapCamera it moves to. */
@Implements(CameraUpdateFactory::class)
class MapCameraUpdates {
    companion object {
        @JvmStatic @Implementation
        fun newLatLngZoom(target: LatLng, zoom: Float): CameraUpdate = update(MapCamera(target, zoom))

        @JvmStatic @Implementation
        fun newLatLngBounds(bounds: LatLngBounds, padding: Int): CameraUpdate = update(MapCamera(bounds.center, null, bounds, padding))

        private fun update(camera: MapCamera): CameraUpdate =
            ReflectionHelpers.callConstructor(CameraUpdate::class.java, ClassParameter.from(IObjectWrapper::class.java, ObjectWrapper.wrap(camera)))

        /** The MapCamera an update made here carries (CameraUpdate's one getter gives what it wraps). */
        fun cameraOf(update: CameraUpdate): MapCamera {
            val wrapped = CameraUpdate::class.java.methods.single { it.returnType == IObjectWrapper::class.java }.invoke(update)
            return ObjectWrapper.unwrap(wrapped as IObjectWrapper) as MapCamera
        }
    }
}

/** The pin images: a drawable resource, kept as its id. */
@Implements(BitmapDescriptorFactory::class)
class MapIcons {
    companion object {
        @JvmStatic @Implementation
        fun fromResource(id: Int): BitmapDescriptor = BitmapDescriptor(ObjectWrapper.wrap(id))
    }
}

/** The fused location client: its last location is the device's newest known location. */
@Implements(LocationServices::class)
class FusedLocation {
    companion object {
        @JvmStatic @Implementation
        fun getFusedLocationProviderClient(activity: Activity): FusedLocationProviderClient = client(activity)

        @JvmStatic @Implementation
        fun getFusedLocationProviderClient(context: Context): FusedLocationProviderClient = client(context)

        private fun client(context: Context) = standIn(FusedLocationProviderClient::class.java) { name, _ ->
            if (name == "getLastLocation") lastLocation(context) else throw UnsupportedOperationException("$name is not in the stand-in")
        }

        /** The newest location that the enabled providers know, or null (a task with no result) if none. */
        private fun lastLocation(context: Context): Task<Location?> {
            val manager = context.getSystemService(LocationManager::class.java)
            return Tasks.forResult(manager.getProviders(true).mapNotNull { manager.getLastKnownLocation(it) }.maxByOrNull { it.time })
        }
    }
}

/**
 * An object of the interface that answers each call by the method's name with answer(name,
 * arguments), and java.lang.Object's methods as a plain object does. By default it answers no
 * call: the stand-in has none.
 */
private fun <T> standIn(
    type: Class<T>,
    answer: (String, Array<Any?>) -> Any? = { name, _ -> throw UnsupportedOperationException("${type.simpleName}.$name is not in the stand-in") }
): T = type.cast(Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { self, method, args ->
    if (method.declaringClass == Any::class.java) when (method.name) {
        "equals" -> args[0] === self
        "hashCode" -> System.identityHashCode(self)
        else -> "stand-in ${type.simpleName}"
    } else answer(method.name, args ?: emptyArray())
})
