/*
 * Shows the outlets for an optional promotion both as map markers and as a list in a bottom sheet,
 * and lets the user pick a city and then a county to filter them. onCreate reads the promotion id,
 * requests the map asynchronously, wires the list adapter and starts loading cities. The city and
 * county dialogs lead to getOutlets, which fills the shared outlets field, redraws the markers,
 * fits the camera and refreshes the list. The adapter, the markers and the info window all read
 * the same OutletResponseData objects. Both the map and the list rows open directions through
 * direction.
 */
package com.galrevik.dahadaha.screens

import android.Manifest
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.callbacks.LocationSuccessCallback
import app.util.CommonHelpers
import com.galrevik.dahadaha.ApiCallback
import com.galrevik.dahadaha.ApiClient
import com.galrevik.dahadaha.App
import com.galrevik.dahadaha.R
import com.galrevik.dahadaha.models.CityData
import com.galrevik.dahadaha.models.OutletRequest
import com.galrevik.dahadaha.models.OutletResponseData
import com.galrevik.dahadaha.popups.Popup
import com.galrevik.dahadaha.views.LoadingAnimation
import com.galrevik.dahadaha.views.NavbarView
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.firebase.analytics.FirebaseAnalytics
import com.squareup.moshi.Types
import java.io.IOException
import retrofit2.Call
import retrofit2.Response

class OutletsActivity : BaseActivity(),  OnMapReadyCallback {


    /**
     * Map fragment found in onCreate; the lifecycle overrides below forward onLowMemory, onPause
     * and onResume to it.
     */
    var mapView: SupportMapFragment? = null
    /**
     * Stays null when the launching intent has no "promotionID" extra; in that case loadCities
     * does nothing and requests carry no promotion.
     */
    var promotionId: Int? = null

    /**
     * Latest outlet list from getOutlets; read by RecyclerAdapter, and null until the first
     * successful response.
     */
    var outlets: List<OutletResponseData>? = null

    /**
     * Filled asynchronously by loadCities; cityTapped and countyTapped check it for null before
     * showing their dialogs.
     */
    var cityList: List<CityData>? = null

    /**
     * Null until onMapReady runs, so every use goes through a safe call.
     */
    var map: GoogleMap? = null
    lateinit var locationClient: FusedLocationProviderClient

    /**
     * Tags the location permission request so onRequestPermissionsResult can match its own result.
     */
    val locationRequestCode = 1923

    /**
     * Initial camera target at defaultZoom, used until outlets load and the camera is moved to fit
     * their markers.
     */
    val defaultCenter = LatLng(41.04016404850155, 28.999507695709212)
    val defaultZoom: Float = 14f

    /**
     * Index into cityList of the chosen city; -1 means none, which keeps countyTapped from opening
     * its dialog.
     */
    var selectedCityIndex = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_outlets)

        // The navbar starts as a back button; enableMyLocation later switches it to a locate
        // button.
        findViewById<NavbarView>(R.id.outlets_navBar).type = NavbarView.Type.Back

        if (intent.hasExtra("promotionID")) {
            promotionId = intent.getIntExtra("promotionID", -1)
        }

        locationClient = LocationServices.getFusedLocationProviderClient(this)
        mapView = supportFragmentManager.findFragmentById(R.id.mapView) as SupportMapFragment

        // The map arrives later in onMapReady, so map stays null until then.
        mapView?.getMapAsync(this)
        // The listener only swaps the toggle arrow: down when the sheet is expanded, up when it is
        // collapsed. Intermediate states leave it unchanged.
        val bottomSheetBehavior = BottomSheetBehavior.from(findViewById<ConstraintLayout>(R.id.outlets_bottomSheet));
        bottomSheetBehavior.addBottomSheetCallback(object: BottomSheetBehavior.BottomSheetCallback() {
            override fun onStateChanged(bottomSheet: View, newState: Int) {
                if (newState == BottomSheetBehavior.STATE_EXPANDED) {
                    findViewById<AppCompatImageView>(R.id.outlets_toggle).setImageResource(R.drawable.toggle_down)
                } else if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
                    findViewById<AppCompatImageView>(R.id.outlets_toggle).setImageResource(R.drawable.toggle_up)
                }
            }

            override fun onSlide(bottomSheet: View, slideOffset: Float) {
            }
        })

        findViewById<RecyclerView>(R.id.outlets_recycler).setHasFixedSize(true)
        findViewById<RecyclerView>(R.id.outlets_recycler).layoutManager = LinearLayoutManager(this)
        // The adapter reads outlets on demand, so it shows zero rows until getOutlets sets the
        // list and notifies it.
        findViewById<RecyclerView>(R.id.outlets_recycler).adapter = RecyclerAdapter()
        // Outlets are not loaded here; the user must pick a city and a county first.
        loadCities()
    }

    override fun onLowMemory() {
        mapView?.onLowMemory()
        super.onLowMemory()
    }

    override fun onMapReady(googleMap: GoogleMap) {
        if (googleMap == null) {
            return
        }

        map = googleMap

        googleMap.uiSettings.isMapToolbarEnabled = false

        // Moves the camera instantly to the default view; getOutlets later animates it to fit the
        // markers.
        map?.moveCamera(CameraUpdateFactory.newLatLngZoom(defaultCenter, defaultZoom))
        map?.setInfoWindowAdapter(OutletInfoAdapter(this))
        map?.setOnInfoWindowClickListener(object : GoogleMap.OnInfoWindowClickListener{
            override fun onInfoWindowClick(marker: Marker) {
                // getOutlets stores each outlet as its marker's tag; the safe cast yields null for
                // a marker without one.
                val outletData = marker.tag as? OutletResponseData

                if (outletData != null) {
                    direction(this@OutletsActivity, outletData.latitude!!, outletData.longitude!!)
                }
            }
        })

        // My-location features need the fine location grant; without it, the permission is
        // requested and onRequestPermissionsResult enables them once it is granted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            enableMyLocation()
        } else {
            map?.setMyLocationEnabled(false)
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), locationRequestCode)
        }

    }

    override fun onPause() {
        mapView?.onPause()
        super.onPause()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Acts only on this activity's request code, with exactly the fine location permission
        // granted; denial leaves the map without location features.
        if ((requestCode == locationRequestCode)
                && (permissions.size == 1 && permissions[0] == Manifest.permission.ACCESS_FINE_LOCATION)
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

            enableMyLocation()
        }
    }

    override fun onResume() {
        super.onResume()
        if (mapView != null) {
            mapView?.onResume()
        }

        // Logs a screen view on every resume, including returns from the permission dialog or the
        // maps app.
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, CommonHelpers.bundleWithTwoStrings(FirebaseAnalytics.Param.SCREEN_NAME, "map", FirebaseAnalytics.Param.SCREEN_CLASS,"map"))
    }

    /**
     * Inner class, so it reads the activity's current outlets. getItemCount returns 0 while
     * outlets is null, so the non-null assertion in onBindViewHolder only runs once a list exists.
     */
    inner class RecyclerAdapter : RecyclerView.Adapter<RecyclerViewHolder>() {
        override fun getItemCount(): Int {
            return outlets?.count() ?: 0
        }

        override fun onBindViewHolder(holder: RecyclerViewHolder, position: Int) {
            holder.bindItem(outlets!![position])
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerViewHolder {
            val view = LayoutInflater.from(this@OutletsActivity)
                    .inflate(R.layout.view_outlet_item, parent, false)

            return RecyclerViewHolder(view)
        }
    }

    inner class RecyclerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Looked up once per holder and reused each time the holder is rebound to another row.
         */
        val addressText = itemView.findViewById<AppCompatTextView>(R.id.outletItem_addressText)
        val nameText = itemView.findViewById<AppCompatTextView>(R.id.outletItem_nameText)

        val directionButton = itemView.findViewById<AppCompatTextView>(R.id.outletItem_direction)



        /**
         * The click listener is replaced on every bind, so a recycled row always opens directions
         * for its current outlet. If either coordinate is null, the click does nothing.
         */
        fun bindItem(outletData: OutletResponseData) {
            addressText.text = outletData.address
            nameText.text = outletData.outletName

            directionButton.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    direction(this@OutletsActivity, outletData.latitude ?: return, outletData.longitude ?: return)
                }
            })
        }
    }

    /**
     * Nested rather than inner, so it gets the activity through context and casts it to
     * AppCompatActivity to inflate. Because getInfoWindow always returns a view, the map uses it
     * as the whole window and does not consult getInfoContents.
     */
    class OutletInfoAdapter(val context: Context) : GoogleMap.InfoWindowAdapter {
        override fun getInfoWindow(marker: Marker): View {
            val view = (context as AppCompatActivity).layoutInflater.inflate(R.layout.view_map_outlet, null)

            // Markers without an OutletResponseData tag get the layout with its default texts.
            val outletData = marker?.tag as? OutletResponseData
            if (outletData != null) {

                // Null name or address shows as empty text.
                view.findViewById<AppCompatTextView>(R.id.mapOutlet_nameText).text = outletData.outletName ?: ""
                view.findViewById<AppCompatTextView>(R.id.mapOutlet_addressText).text = outletData.address ?: ""
                view.findViewById<AppCompatTextView>(R.id.mapOutlet_direction).setOnClickListener(object : View.OnClickListener {
                    override fun onClick(clickedView: View?) {
                        direction(this@OutletInfoAdapter.context, outletData.latitude!!, outletData.longitude!!)
                    }
                })
            }
            return view
        }

        override fun getInfoContents(marker: Marker): View? {
            return null
        }

    }

    companion object {
        /**
         * Shared entry point for loading outlets. Coordinates and radius go into the request only
         * when latitude is given, so a call from countyTapped sends just the city and county
         * names, and radius keeps its default of 1. The promotion id is taken from the activity.
         */
        fun getOutlets(activity: OutletsActivity, cityName: String? = null, countyName: String? = null, latitude: Double? = null, longitude: Double? = null, radius: Int = 1) {

           activity.findViewById<LoadingAnimation>(R.id.outlets_progressBar).visibility = View.VISIBLE

            var outletRequest = OutletRequest()
            outletRequest.cityName = cityName
            outletRequest.countyName = countyName
            if (latitude != null) {
                outletRequest.latitude = latitude.toString()
                outletRequest.longitude = longitude?.toString()
                outletRequest.radius = radius
            }

            if (activity.promotionId != null) {
                outletRequest.promotionID = activity.promotionId!!
            }

            // All three callbacks hide the progress animation shown above, whether the call fails,
            // succeeds or returns an error body.
            ApiClient.shared.getOutlets(outletRequest).enqueue(object : ApiCallback<List<OutletResponseData>>() {
                override fun onFailure(call: Call<List<OutletResponseData>>, t: Throwable) {
                    activity.findViewById<LoadingAnimation>(R.id.outlets_progressBar).visibility = View.GONE
                    super.onFailure(call, t)
                }

                override fun onResult(response: Response<List<OutletResponseData>>?) {
                    activity.findViewById<LoadingAnimation>(R.id.outlets_progressBar).visibility = View.GONE

                    // A missing body leaves outlets null, so the list shows no rows and no markers
                    // are added.
                    activity.outlets = response?.body()

                    // Removes the markers from the previous load before drawing the new set.
                    activity.map?.clear()
                    var bounds = LatLngBounds.Builder()

                    // LatLngBounds.Builder.build throws when no point was included, so markers and
                    // the camera move are handled only if at least one outlet has both
                    // coordinates.
                    if (activity.outlets.orEmpty().any { it.latitude != null && it.longitude != null }) {
                        // map is used here only for its side effects. Outlets without coordinates
                        // get no marker but still appear in the list.
                        activity.outlets?.map { data -> if (data.latitude != null && data.longitude != null) {
                            val latLng = LatLng(data.latitude!!, data.longitude!!)
                            val marker = activity.map?.addMarker(MarkerOptions()
                                    .position(latLng)
                                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_map)))
                            // addMarker gives null while the map is not ready, yet the point is
                            // still added to the bounds.
                            if (marker != null) {
                                marker.tag = data
                            }


                            bounds.include(latLng)
                        }
                        }

                        // Pads the bounds by 7.5% of the screen width; on a 1080 px wide screen
                        // that is 81 px on each side.
                        activity.map?.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), (0.075 * activity.resources.displayMetrics.widthPixels).toInt()))
                    }

                    // Rebinds the list from the new outlets value.
                    activity.findViewById<RecyclerView>(R.id.outlets_recycler)?.adapter?.notifyDataSetChanged()
                }

                @Throws(IOException::class)
                override fun showErrorMessageFor(response: Response<List<OutletResponseData>>) {
                    activity.findViewById<LoadingAnimation>(R.id.outlets_progressBar).visibility = View.GONE

                    // The error body is parsed as the same list type as a success. A null body
                    // becomes an empty string, which fails to parse and, like any other parse
                    // error, yields null.
                    val errorBody = response.errorBody()?.string()
                    val parsedError: List<OutletResponseData>? = try {
                        val errorAdapter = App.currentApp.moshi.adapter<List<OutletResponseData>>(Types.newParameterizedType(MutableList::class.java, OutletResponseData::class.java))

                        errorAdapter.fromJson(errorBody ?: "")
                    } catch (e: Throwable) {
                        null
                    }
                    var headerText: String = ""
                    var errorText: String = ""

                    if (parsedError != null) {
                        // Only the first entry's header and error are shown; when nothing parsed,
                        // the popup has an empty title and message.
                        headerText = parsedError.firstOrNull()?.header ?: ""
                        errorText = parsedError.firstOrNull()?.error ?: ""
                    }

                    val popup = Popup()
                    popup.iconId = R.drawable.popup_icon_error
                    popup.title = headerText
                    popup.message = errorText
                    popup.primaryButton = activity.getString(R.string.ok)
                    popup.primaryButtonListener = {
                        popup.dismiss()
                    }
                    popup.secondaryButton = ""

                    popup.show(activity.supportFragmentManager, "Error")
                }

            })
        }

        /**
         * Builds a maps URL with the outlet as destination address and starts it as a view intent
         * from the given context, which is cast to AppCompatActivity.
         */
        fun direction(context: Context, latitude: Double, longitude: Double) {
            val gmmIntentUri = Uri.parse("http://maps.google.com/maps?daddr=$latitude,$longitude")
            val mapIntent = Intent(Intent.ACTION_VIEW, gmmIntentUri)

            val flags = mapIntent.flags
            // The intent is built just above with no flags set, so it is started unless a URI
            // grant flag appears on it.
            if ((flags and Intent.FLAG_GRANT_READ_URI_PERMISSION) == 0 && (flags and Intent.FLAG_GRANT_WRITE_URI_PERMISSION) == 0) {
                (context as AppCompatActivity).startActivity(mapIntent)
            }
        }
    }

    /**
     * Shows the city picker. Picking a different city updates its label, clears the county label
     * and stores the index, but loads no outlets; that waits for a county. Re-picking the current
     * city does nothing. If the cities have not loaded yet, the tap starts loadCities again
     * instead, so a later tap can show the dialog.
     */
    fun cityTapped(view: View) {
        if (cityList != null) {
            val citiesArr = cityList?.map { city -> city.cityName }?.toTypedArray()

            val builder = AlertDialog.Builder(this)
            builder.setTitle(getString(R.string.city))
            builder.setItems(citiesArr, object : DialogInterface.OnClickListener {
                override fun onClick(dialog: DialogInterface?, which: Int) {
                    if (selectedCityIndex == which) {
                        return
                    }

                    findViewById<AppCompatTextView>(R.id.outlets_cityText).text = citiesArr!![which]
                    findViewById<AppCompatTextView>(R.id.outlets_countyText).text = ""

                    selectedCityIndex = which
                }
            })
            builder.create().show()
        } else {
            loadCities()
        }
    }

    /**
     * Works only after a city is chosen and offers that city's counties. Picking one sends the
     * city and county text shown on screen to getOutlets.
     */
    fun countyTapped(view: View) {
        if (cityList != null && selectedCityIndex > -1) {
            val counties = cityList!![selectedCityIndex].counties
            val countiesArr = counties?.map { county -> county.countyName }?.toTypedArray()

            if (countiesArr != null) {
                val builder = AlertDialog.Builder(this)
                builder.setTitle(getString(R.string.county))
                builder.setItems(countiesArr, object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface?, which: Int) {
                        findViewById<AppCompatTextView>(R.id.outlets_countyText).text = countiesArr[which]

                        getOutlets(this@OutletsActivity, findViewById<AppCompatTextView>(R.id.outlets_cityText).text.toString(), findViewById<AppCompatTextView>(R.id.outlets_countyText).text.toString())
                    }
                })
                builder.create().show()
            }
        }
    }

    /**
     * Without a promotion id no request is made, so cityList stays null and the city tap keeps
     * calling this method. A null response keeps the old list; a response without a body sets it
     * to null.
     */
    fun loadCities() {
        if (promotionId != null) {
            ApiClient.shared.getCities(promotionId!!).enqueue(object : ApiCallback<List<CityData>>() {
                override fun onResult(response: Response<List<CityData>>?) {
                    if (response == null) return

                    cityList = response.body()
                }

            })
        }
    }

    /**
     * Asks for the last known location right away and again each time the navbar's locate button
     * is pressed. The map's blue dot is enabled only after the fine location permission is checked
     * again, and the map's own location button is hidden so that the navbar button is used
     * instead.
     */
    fun enableMyLocation() {

        locationClient.lastLocation.addOnSuccessListener(LocationSuccessCallback(this))
        findViewById<NavbarView>(R.id.outlets_navBar).type = NavbarView.Type.Locate
        findViewById<NavbarView>(R.id.outlets_navBar).locateButtonListener = {
           locationClient.lastLocation.addOnSuccessListener(LocationSuccessCallback(this))
        }

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            map?.setMyLocationEnabled(true)
            map?.uiSettings?.isMyLocationButtonEnabled = false
        }
    }

}
