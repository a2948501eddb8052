/*
 * Delivers device locations from the Google Play fused location API to one stored callback.
 * Starting connects a long-lived client whose onConnected registers periodic updates, which
 * onLocationChanged forwards to the callback. At the same time a separate throwaway client reads
 * the last known location once, so the caller can get a position before the first periodic update.
 * Stopping removes the updates and disconnects the long-lived client. A suspended or failed
 * connection also disconnects it, and updates resume only on the next start.
 */
package jp.raltetro.dokonokoapp.module.location

import android.content.Context
import android.location.Location
import android.os.Bundle
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.LocationListener
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices

class FusedLocationProvider(val context: Context) : LocationProvider,
    GoogleApiClient.ConnectionCallbacks,
    GoogleApiClient.OnConnectionFailedListener,
    LocationListener {

    /**
     * Shared by start, stop and the connection callbacks below. This object is registered as its
     * listener, so the onConnected here fires only for this client, not for the one-shot clients.
     */
    val googleApiClient = GoogleApiClient
        .Builder(this.context)
        .addConnectionCallbacks(this)
        .addOnConnectionFailedListener(this)
        .addApi(LocationServices.API)
        .build()

    private var locationListener: ((Location) -> Unit)? = null

    override fun startUpdateLocation(callback: (Location) -> Unit) {
        // connect() returns at once and updates are requested later in onConnected. Calling start
        // again while already connected does not reconnect.
        if (!googleApiClient.isConnected) googleApiClient.connect()

        // Replaces any earlier callback, so only the latest caller receives periodic updates.
        locationListener = callback

        //LocationUpdatesで取得するリクエストを投げつつ、SingleLocationでも取得
        requestSingleLocation { locationListener?.invoke(it) }
    }

    override fun stopUpdateLocation() {
        if (googleApiClient.isConnected) {
            LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this)
            googleApiClient.disconnect()
        } else if (googleApiClient.isConnecting) {
            googleApiClient.disconnect()
        }
    }

    override fun requestSingleLocation(callback: (Location) -> Unit) {
        //ロケーションサービス接続用のクライアントを作成
        var googleApiClient: GoogleApiClient? = null
        googleApiClient = GoogleApiClient.Builder(context)
            .addConnectionCallbacks(object : GoogleApiClient.ConnectionCallbacks {
                override fun onConnected(p0: Bundle?) {
                    //コネクションできたら位置情報を取得
                    val lastLocation =
                        LocationServices.FusedLocationApi.getLastLocation(googleApiClient)
                    // getLastLocation may return null, for example when no fix is cached. In that
                    // case the callback is simply not called.
                    lastLocation?.let { callback.invoke(it) }
                    googleApiClient?.disconnect()
                }

                override fun onConnectionSuspended(p0: Int) {
                    googleApiClient?.disconnect()
                }
            })
            .addOnConnectionFailedListener(object : GoogleApiClient.OnConnectionFailedListener {
                override fun onConnectionFailed(connectionResult: ConnectionResult) {
                    googleApiClient?.disconnect()
                }
            })
            .addApi(LocationServices.API).build()
        googleApiClient?.connect()
    }


    override fun onConnected(p0: Bundle?) {
        val locationRequest = LocationRequest.create().apply {
            // The interval is in milliseconds and the displacement in metres. Fixes come about
            // every 10 seconds, but only once the device has moved at least 100 metres.
            interval = 10000
            smallestDisplacement = 100f
        }
        LocationServices.FusedLocationApi.requestLocationUpdates(
            googleApiClient,
            locationRequest, this
        )
    }

    override fun onConnectionSuspended(p0: Int) {
        googleApiClient.disconnect()
    }

    override fun onLocationChanged(location: Location) {
        locationListener?.invoke(location)
    }

    override fun onConnectionFailed(p0: ConnectionResult) {
        googleApiClient.disconnect()
    }

    /** The event AreaPresenter listens for on EventBus when the device's location service is off; nothing here posts it. */
    class LocationDisabledOnDeviceEvent
}
