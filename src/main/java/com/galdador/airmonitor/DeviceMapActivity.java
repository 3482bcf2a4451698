/*
 * Lets the user pick a device's location on a map and saves the map centre as that device's
 * position. onCreate reads the device MAC and an optional "lat,lng" position from the launching
 * intent, then waits for the map. onMapReady either centres on that position or, when none parsed,
 * connects a Google API client and shows a searching dialog. The connection callbacks centre the
 * map on the last known location and then on the first fresh fix. Accept sends the camera target
 * to the server and, only on response code 200, stores it in the device's preference file and
 * finishes.
 */
package com.galdador.airmonitor;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.beltaria.services.BeltariaService;
import com.beltaria.ui.R2Activity;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * A Map Activity to select the Device location.
 * The location shown in the center of the map is saved as the device position.
 *
 */
public class DeviceMapActivity extends R2Activity implements
        GoogleMap.OnMapLoadedCallback, OnMapReadyCallback,
        GoogleMap.OnCameraChangeListener, GoogleMap.OnMarkerClickListener, GoogleMap.InfoWindowAdapter,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener{

    private static final String TAG = DeviceMapActivity.class.getSimpleName();
    private static final Logger LOG = LoggerFactory.getLogger(TAG);

    /**
     * Per-device preference file named "DEVICE_" plus the MAC, read for "WifiMac" and written with
     * the saved "position"; it is assigned at the end of onCreate, before any button click can use
     * it.
     */
    SharedPreferences devicePreference;

    String macAddress;
    /**
     * Stays null unless the intent's position parsed; null sends onMapReady and onConnected down
     * the current-location search path.
     */
    LatLng position = null;
    GoogleMap googleMap;
    /**
     * Built only in onMapReady when there is no position, and reset to null after a suspend, a
     * failure or onDestroy; while it is non-null, onMapReady does not build a second one.
     */
    GoogleApiClient googleApiClient;

    @Override
    public View getInfoWindow(Marker marker) {
        return null;
    }

    @Override
    public View getInfoContents(Marker marker) {
        return null;
    }

    @Override
    public void onCameraChange(CameraPosition camera){

    }

    @Override
    public void onMapLoaded(){

    }

    @Override
    public boolean onMarkerClick(Marker marker){

        return false;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        logHelper(Log.INFO, "onMapReady");
        this.googleMap = googleMap;

        // The my-location layer is enabled when either fine or coarse permission is granted; with
        // neither it stays off.
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            logHelper(Log.INFO, "Not setMyLocationEnabled");
        }else{
            logHelper(Log.INFO, "setMyLocationEnabled");
            googleMap.setMyLocationEnabled(true);
        }

        UiSettings uiSetting = googleMap.getUiSettings();
        if(uiSetting != null){
            uiSetting.setAllGesturesEnabled(true);
        }
        // With no position the map starts wherever the map library puts it until a location
        // arrives.
        if(position == null){
            if(googleApiClient == null){
                googleApiClient = new GoogleApiClient.Builder(this)
                        .addConnectionCallbacks(this)
                        .addOnConnectionFailedListener(this)
                        .addApi(LocationServices.API)
                        .build();
                googleApiClient.connect();

                // The searching dialog is closed by its button, by a connection failure or
                // suspend, when permission is missing, or on the first
                // location fix.
                showAlertDialog(R.string.device_searching_current_position, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dismissDialog();
                    }
                }, null);
            }
        }else{
            // Zoom 14 is used for every camera move in this class.
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(position, 14);
            googleMap.moveCamera(cameraUpdate);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_device_map);

        SupportMapFragment mapFragment = (SupportMapFragment)getSupportFragmentManager().findFragmentById(R.id.fragmentMap);
        mapFragment.getMapAsync(this);

        final Intent intent = getIntent();
        if (intent == null) {
            LOG.error("No mac parameter. ");
            finish();
            return;
        }

        macAddress = getIntent().getStringExtra("macAddress");
        String pos = getIntent().getStringExtra("position");
        // The extra is expected as "lat,lng": "12.5,-3.25" splits into two parts and becomes
        // LatLng(12.5, -3.25), while text without exactly one comma or with a non-numeric part
        // leaves position null, so the map searches for the current location instead.
        String []xy = pos.split(",");
        if(xy.length == 2){
            try {
                position = new LatLng(Double.parseDouble(xy[0]), Double.parseDouble(xy[1]));
            }catch (Exception e){
            }
        }

        // A missing or empty MAC closes the activity before any buttons are wired or preferences
        // opened.
        if(macAddress == null || macAddress.length() == 0){
            logHelper(Log.ERROR, "No mac parameter. ");
            finish();
            return;
        }

        findViewById(R.id.imageViewCenter).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return false;
            }
        });
        findViewById(R.id.dialog_button_accept).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The camera target is the map centre, and it replaces position before the save is
                // attempted.
                position = googleMap.getCameraPosition().target;

                long userId;
                SharedPreferences accountSharedPreferences = getSharedPreferences("AOP_ACCOUNT", MODE_MULTI_PROCESS);
                userId = accountSharedPreferences.getLong("userId", -1);
                // The -1 default marks a missing account; without a user id, or without a stored
                // WifiMac, the activity closes without saving anything.
                if (userId < 0) {
                    finish();
                    return;
                }

                String wifiMac = devicePreference.getString("WifiMac", null);
                if (wifiMac == null) {
                    finish();
                    return;
                }

                showProgressDialog(R.string.preference_progress_save_parameter);
                Map<String, String> deviceData = new HashMap<>();
                // Locale.US forces a dot as the decimal separator, so the comma stays the only
                // separator and the value splits and parses as onCreate expects; 12.5,-3.25 is
                // sent as "12.500000,-3.250000".
                deviceData.put("position", String.format(Locale.US, "%.6f,%.6f", position.latitude, position.longitude));

                BeltariaService.saveDeviceParam(getApplicationContext(), userId, wifiMac, deviceData, new BeltariaService.ServiceCallback() {
                    @Override
                    public void onCommandDone(int nRetCode, String strResponse) {
                        // Any other code keeps the activity open behind an error dialog so the
                        // user can accept again; the local preference is written only after the
                        // server accepted the value.
                        if (nRetCode != 200) {
                            dismissProgressDialog();
                            showAlertDialog(R.string.server_notwork_unavailable, null, null);
                        } else {
                            SharedPreferences.Editor editor = devicePreference.edit();
                            editor.putString("position", String.format(Locale.US, "%.6f,%.6f", position.latitude, position.longitude));
                            editor.apply();

                            dismissProgressDialog();
                            finish();
                        }
                    }
                });
            }
        });

        findViewById(R.id.dialog_button_decline).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        devicePreference = getSharedPreferences("DEVICE_"+macAddress, MODE_MULTI_PROCESS);
    }

    /**
     * Acts on the first non-null fix only: it unregisters itself at once, closes the searching
     * dialog and animates the camera to that point.
     */
    LocationListener locationUpdated = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            if(location != null) {
                    LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
                    dismissDialog();
                    CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), 14);
                    googleMap.animateCamera(cameraUpdate);

            }
        }
    };

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        LOG.error("Google API onConnected. ");

        // With a parsed position there is nothing to search for; without either location
        // permission the dialog is closed and no updates are requested.
        if(position == null){
            if(ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                    ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                dismissDialog();
            }else {
                Location location = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
                // A cached last location centres the map at once; updates are requested either
                // way, and the first fresh fix centres the map and closes the dialog.
                if (location != null) {
                    googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), 14));
                }

                // High-accuracy updates at very short intervals, in milliseconds as the API takes
                // them; the listener stops them after the first fix.
                LocationRequest locationRequest = new LocationRequest();
                locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                locationRequest.setInterval(5);
                locationRequest.setFastestInterval(1);

                LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, locationUpdated);
            }
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
        LOG.error("Google API onConnectionSuspended. ");
        // No fix will arrive over this client, so the searching dialog is closed before the client
        // is dropped.
        dismissDialog();

        if(googleApiClient != null){
            googleApiClient.disconnect();
            googleApiClient = null;
        }
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        LOG.error("Google API onConnectionFailed. ");
        // Same clean-up as a suspend: close the dialog, disconnect and clear the client.
        dismissDialog();

        if(googleApiClient != null){
            googleApiClient.disconnect();
            googleApiClient = null;
        }
    }

    @Override
    protected void onDestroy() {
        if(googleApiClient != null){
            // Updates are removed only while connected; the listener may already have removed them
            // after its first fix.
            if(googleApiClient.isConnected()){
                LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, locationUpdated);
            }
            googleApiClient.disconnect();
            googleApiClient = null;
        }
        super.onDestroy();
    }


}
