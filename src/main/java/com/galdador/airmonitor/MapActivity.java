/*
 * Displays the user's bound air-quality sensors as markers on a Google map, with one shared info
 * window that shows the tapped sensor's readings. The `sensors` map, keyed by upper-cased MAC
 * address, is filled from three places. These are the per-device SharedPreferences (read in the
 * onCreate runnable and in runnableRefreshDevice), a server query that remoteDeviceRunnlable
 * repeats every 60 seconds, and BLE advertisements delivered to broadcastCallback. Each source
 * then calls refreshMap, which creates or moves markers and keeps the MAC-to-marker and
 * marker-id-to-MAC lookups in step. refreshMap does nothing until onMapReady has stored the map,
 * onResume starts the refresh that kicks off polling, and onPause stops scanning and polling and
 * saves each sensor's values.
 */
package com.galdador.airmonitor;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.beltaria.device.IOTBeltaRiaDevice;
import com.beltaria.services.BeltariaService;
import com.beltaria.ui.R2Activity;
import com.beltaria.util.BroadcastUtils;
import com.beltaria.util.ScanRecord;
import com.beltaria.util.Utils;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The activity registers itself in onMapReady as the camera-idle listener, info window adapter and
 * marker click listener, so these callbacks only fire after the map is ready.
 */
public class MapActivity extends R2Activity implements GoogleMap.OnMapLoadedCallback, OnMapReadyCallback, GoogleMap.OnMarkerClickListener, GoogleMap.InfoWindowAdapter, GoogleMap.OnCameraIdleListener {
    private static final String TAG = MapActivity.class.getSimpleName();
    private static final Logger LOG = LoggerFactory.getLogger(TAG);

    /**
     * Built once in onCreate and shared by every marker; while it is null, refreshMap leaves the
     * map's default marker icon in place.
     */
    BitmapDescriptor bmMarkerIcon = null;
    int currentLevel = 0;

    /**
     * lux0 colors the unlit lux bars and lux1 the lit ones in the info window.
     */
    int lux0, lux1;
    /**
     * True only between onResume and onPause; the scan callback and the server polling chain both
     * check it, so nothing updates or reschedules while paused.
     */
    boolean isAlive = false;
    /**
     * Besides being colors, these act as a flag in showMarkerInfo: comparing a value with
     * enableColor decides between colored HTML text and plain grayed text.
     */
    int enableColor, disableColor;

    /**
     * A single inflated info window view, reused for every marker and refilled each time
     * getInfoContents runs.
     */
    View viewInfoWindow = null;
    private GoogleMap googleMap;
    /**
     * Keyed by MAC address; created in onMapReady, so it stays null until then, and refreshMap
     * only reads it after checking that googleMap is set.
     */
    private Map<String, Marker> googleMarkers = null;
    /**
     * Maps a marker's id back to its sensor's MAC, which is how getInfoContents and the info
     * window find the sensor behind a marker.
     */
    private Map<String, String> googleMarkersId2Mac = null;
    /**
     * All keys are upper-cased before insertion, so lookups with a MAC in another case miss.
     */
    private HashMap<String, IOTBeltaRiaDevice> sensors = new HashMap<String, IOTBeltaRiaDevice>();
    /**
     * -1 means no account id was stored; remoteDeviceRunnlable returns at once for negative ids.
     */
    private long userId = -1;
    /**
     * While true, the next refreshMap that has at least one marker fits the camera to all markers
     * and clears the flag.
     */
    private boolean firstLoad = false;
    /**
     * The marker whose info window was last built; the scan callback and the polling result use it
     * to redraw that window when its data changes.
     */
    private Marker currentFocusMarker = null;
    private Handler handler;
    private Context context;
    /**
     * Hit box half-size in pixels, equal to 40dp, used to group markers that overlap on screen.
     */
    private int touchThreshold;
    /**
     * True selects the Celsius unit string; showMarkerInfo passes the negation to getTempDisplay.
     */
    private boolean unitTemperatureType;
    private String unitTemperature;
    private String unitHumidity;
    private BroadcastUtils broadcastUtils;

    /**
     * Sorted ascending by key; showMarkerInfo walks it to pick the IAQ text color.
     */
    private TreeMap mColorMapping;
    /**
     * Once set, refreshMap no longer shows the waiting-for-location progress dialog.
     */
    private boolean stopWait = false;

    @Override
    public View getInfoContents(Marker marker) {
        // Resolves marker id to MAC and MAC to sensor; if either lookup misses, null makes the map
        // fall back to its default contents for that marker.
        if (googleMarkersId2Mac.containsKey(marker.getId())) {
            String macAddress = googleMarkersId2Mac.get(marker.getId());
            if (sensors.containsKey(macAddress)) {
                return showMarkerInfo(marker, sensors.get(macAddress));
            }
        }
        return null;
    }

    /**
     * Returning null keeps the map's default window frame and makes the map call getInfoContents
     * for the inner view.
     */
    @Override
    public View getInfoWindow(Marker marker) {

        return null;
    }

    @Override
    public void onMapLoaded() {
    }

    /**
     * Finds every sensor whose marker lies near the tapped one on screen, then either opens a
     * picker, zooms to separate them, or opens the single marker's info window.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        Projection projection = googleMap.getProjection();

        // Screen pixel position of the tapped marker, the centre of the hit box.
        Point point = projection.toScreenLocation(marker.getPosition());

        List<IOTBeltaRiaDevice> markers = new ArrayList<IOTBeltaRiaDevice>();

        // Start values lie outside the valid coordinate range, so the first matching position sets
        // both the min and the max.
        double dMinLat = 90, dMaxLat = -90, dMinLong = 180, dMaxLong = -180;

        Iterator<Map.Entry<String, IOTBeltaRiaDevice>> it = sensors.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, IOTBeltaRiaDevice> pair = it.next();
            try {
                IOTBeltaRiaDevice sensor = pair.getValue();
                LatLng position = sensor.getPosition();
                if (position != null) {
                    Point pointWarpper = projection.toScreenLocation(position);
                    // Square hit box in pixels, not a circle: with a 40dp threshold at density 2
                    // (80px), a sensor 50px right and 30px down is grouped, but one 90px away on
                    // either axis is not.
                    if (Math.abs(pointWarpper.x - point.x) < touchThreshold && Math.abs(pointWarpper.y - point.y) < touchThreshold) {
                        markers.add(sensor);

                        if (position.latitude < dMinLat)
                            dMinLat = position.latitude;
                        if (position.latitude > dMaxLat)
                            dMaxLat = position.latitude;
                        if (position.longitude < dMinLong)
                            dMinLong = position.longitude;
                        if (position.longitude > dMaxLong)
                            dMaxLong = position.longitude;
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                Log.e(TAG, ex.toString());
            }
        }

        try {
            if (markers.size() > 1) {
                // When the grouped sensors lie within 0.003 degrees of each other on both axes, or
                // the map is already zoomed past 16, zooming cannot separate them, so a picker is
                // shown instead.
                if ((Math.abs(dMaxLat - dMinLat) < 0.003 && Math.abs(dMaxLong - dMinLong) < 0.003) || googleMap.getCameraPosition().zoom > 16) {
                    showMarkerSelector(marker, markers);
                } else {
                    // Otherwise zoom to the group's bounding box with 200px padding so the markers
                    // spread apart.
                    googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(new LatLngBounds(new LatLng(dMinLat, dMinLong), new LatLng(dMaxLat, dMaxLong)), 200));
                }
                // Returning true consumes the click so the map does not also run its default
                // centering and info window.
                return true;
            } else if (markers.size() == 1) {
                // Exactly one sensor in range: center on it and show its window by hand.
                googleMap.animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
                marker.showInfoWindow();
                return true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.e(TAG, ex.toString());
        }
        // No sensor matched (for example the tapped marker's position is not among the sensors),
        // so false lets the map handle the click in its default way.
        return false;
    }

    @Override
    public void onMapReady(GoogleMap map) {
        Log.d(TAG, "onMapReady");
        googleMap = map;
        // Either fine or coarse location permission is enough to enable the my-location layer.
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Log.d(TAG, "Not setMyLocationEnabled");
        } else {
            Log.d(TAG, "setMyLocationEnabled");
            map.setMyLocationEnabled(true);
        }
        UiSettings uiSettings = map.getUiSettings();
        if (uiSettings != null)
            uiSettings.setAllGesturesEnabled(true);
        // The marker lookups are created here, so any markers added before the map was ready would
        // not exist; refreshMap refuses to run before this point.
        googleMarkers = new HashMap<String, Marker>();
        googleMarkersId2Mac = new HashMap<String, String>();
        // Forces the next refreshMap with markers to fit the camera to them.
        firstLoad = true;

        googleMap.setOnCameraIdleListener(this);
        googleMap.setInfoWindowAdapter(this);
        googleMap.setOnMarkerClickListener(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);

        final SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.fragmentMap);
        // The map arrives asynchronously through onMapReady; until then refreshMap returns early.
        mapFragment.getMapAsync(this);

        final Bitmap bmResource = BitmapFactory.decodeResource(getResources(), R.drawable.welcome_mokeup);
        int nIconWidth = Math.round(Utils.convertDpToPixel(40, getApplicationContext()));
        // Marker icon is the drawable scaled to a 40dp square without filtering.
        bmMarkerIcon = BitmapDescriptorFactory.fromBitmap(Bitmap.createScaledBitmap(bmResource, nIconWidth, nIconWidth, false));
        bmResource.recycle();

        // Tied to the main looper, so every runnable posted through it runs on the UI thread.
        handler = new Handler(getApplicationContext().getMainLooper());

        // Posted rather than run inline, so it runs after onCreate returns; by then the context
        // field assigned further down has been set, which sensor.setContext relies on.
        handler.post(new Runnable() {
            @Override
            public void run() {
                sensors.clear();
                // Set of known BLE addresses; null when none were ever stored, in which case
                // nothing is loaded and refreshMap is not called.
                Set<String> set = getSharedPreferences("R2Sensors", MODE_MULTI_PROCESS).getStringSet("BleAddresses", null);
                if (set != null) {
                    Iterator<String> itSet = set.iterator();
                    while (itSet.hasNext()) {
                        String macAddress = itSet.next().toUpperCase();
                        SharedPreferences sp = getSharedPreferences("DEVICE_" + macAddress, MODE_MULTI_PROCESS);
                        // Only addresses whose per-device preferences have "bind" set to true
                        // become sensors.
                        if (sp != null && sp.getBoolean("bind", false)) {
                            IOTBeltaRiaDevice sensor = new IOTBeltaRiaDevice();
                            sensor.setContext(context);

                            // Restores the last saved readings; a parse failure is logged and the
                            // sensor is still added without them.
                            if (sp.contains("values")) {
                                try {
                                    R2Activity.logHelper(Log.INFO, "fromValueJSON:" + macAddress + sp.getString("values", null));

                                    sensor.fromValueJSON(sp.getString("values", null));

                                } catch (Exception ex) {
                                    R2Activity.logHelper(Log.ERROR, "fromValueJSON:ERROR");

                                }
                            }
                            // Position is optional; a sensor without one gets no marker in
                            // refreshMap.
                            if (sp.contains("position")) {
                                try {
                                    sensor.setPosition(sp.getString("position", null));
                                } catch (Exception ex) {
                                }
                            }
                            sensor.setMac(macAddress);
                            sensors.put(macAddress, sensor);
                        }
                    }
                    // Usually a no-op on first launch because the map is not ready yet; onResume's
                    // delayed refresh calls it again later.
                    refreshMap();
                }
            }
        });

        SharedPreferences sharedPreferences = getSharedPreferences("AOP_ACCOUNT", MODE_MULTI_PROCESS);
        // Account id used by the server query; the default -1 disables polling.
        userId = sharedPreferences.getLong("userId", -1);

        broadcastUtils = new BroadcastUtils(this, getApplicationContext(), broadcastCallback);
        touchThreshold = Math.round(Utils.convertDpToPixel(40, getApplicationContext()));
        // Copied into a TreeMap so the keys are iterated in ascending order.
        mColorMapping = new TreeMap(Utils.getAQIStandard(getApplicationContext()));

        context = getApplicationContext();
        lux0 = getResources().getColor(R.color.sensor_lux_0);
        lux1 = getResources().getColor(R.color.sensor_lux_1);

        disableColor = getResources().getColor(R.color.default_activity_disable_text_color);
        enableColor = getResources().getColor(R.color.device_activity_text_color);

    }

    /**
     * Creates a marker for each sensor that has a position, updates title and position of existing
     * ones, and on first load fits the camera around them all.
     */
    private void refreshMap() {
        // Guard for map not ready or no sensors; googleMap being set also means googleMarkers
        // exists.
        if (getApplicationContext() == null || googleMap == null || sensors.size() <= 0) return;


        double dMinLat = 90, dMaxLat = -90, dMinLong = 180, dMaxLong = -180;

        Iterator<Map.Entry<String, IOTBeltaRiaDevice>> it = sensors.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, IOTBeltaRiaDevice> pair = it.next();
            IOTBeltaRiaDevice sensor = pair.getValue();
            LatLng position = sensor.getPosition();
            if (position != null) {
                Marker googleMarker = null;
                // A marker is created only once per MAC; later calls reuse it from googleMarkers.
                if (!googleMarkers.containsKey(pair.getKey())) {
                    MarkerOptions markerOptions = new MarkerOptions();
                    if (bmMarkerIcon != null)
                        markerOptions.icon(bmMarkerIcon);
                    markerOptions.anchor(0.5F, 0.5F);
                    markerOptions.draggable(false);
                    markerOptions.position(position);
                    markerOptions.title(sensor.getName());
                    googleMarker = googleMap.addMarker(markerOptions);
                    googleMarkers.put(pair.getKey(), googleMarker);
                    // Registers the new marker's id so the info window adapter can map it back to
                    // this MAC.
                    googleMarkersId2Mac.put(googleMarker.getId(), pair.getKey());
                } else {
                    googleMarker = googleMarkers.get(pair.getKey());
                }
                // Re-applied on every call so renamed or moved sensors update existing markers.
                googleMarker.setTitle(sensor.getName());
                googleMarker.setPosition(position);
                if (position.latitude < dMinLat)
                    dMinLat = position.latitude;
                if (position.latitude > dMaxLat)
                    dMaxLat = position.latitude;
                if (position.longitude < dMinLong)
                    dMinLong = position.longitude;
                if (position.longitude > dMaxLong)
                    dMaxLong = position.longitude;
            }
        }
        // Dismissed on each pass; it is shown again below only while the first load is still
        // waiting for any located sensor.
        dismissProgressDialog();
        if (firstLoad) {
            if (googleMarkers.size() > 0) {
                firstLoad = false;
                // A single sensor gives zero-size bounds, so each axis is widened by 0.03 degrees:
                // a lone sensor at latitude 25.0 yields bounds from 24.97 to 25.03.
                if (dMinLat == dMaxLat) {
                    dMinLat -= 0.03;
                    dMaxLat += 0.03;
                }
                if (dMinLong == dMaxLong) {
                    dMinLong -= 0.03;
                    dMaxLong += 0.03;
                }
                // Jumps without animation on first load, with 200px padding around the bounds.
                googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(new LatLngBounds(new LatLng(dMinLat, dMinLong), new LatLng(dMaxLat, dMaxLong)), 200));
            } else {
                // No sensor has a position yet, so a waiting dialog stays up until a located
                // sensor arrives or stopWait is set.
                if (!stopWait)
                    showProgressDialog(R.string.waiting_byoc_data_location);
            }
        }
    }

    @Override
    @TargetApi(23)
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Below API 23 this method does nothing, not even the superclass call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            switch (requestCode) {
                // For request code 3000 only the coarse location permission is checked; if it was
                // refused the activity closes, otherwise BLE scanning resumes.
                case 3000:
                    int permissionCheck = ContextCompat.checkSelfPermission(MapActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION);
                    if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                        finish();
                    } else {
                        broadcastUtils.resumeScan();
                    }
                    break;
                default:
                    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        isAlive = true;
        LOG.info("HomeActivity:onResume");

        // The 500ms delay gives the map time to become ready before runnableRefreshDevice calls
        // refreshMap; that runnable also starts the polling chain.
        handler.postDelayed(runnableRefreshDevice, 500);
        // A missing preference counts as true, which selects the Celsius unit string.
        unitTemperatureType = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("TemperaturUnit", true);
        unitTemperature = getString(R.string.aqx_condition_unit_temperature);
        if (unitTemperatureType == false)
            unitTemperature = getString(R.string.aqx_condition_unit_temperature_f);
        unitHumidity = getString(R.string.aqx_condition_unit_percentage);

    }

    @Override
    protected void onPause() {
        super.onPause();
        isAlive = false;
        LOG.info("HomeActivity:onPause");
        // Stopping the scan and removing both runnables here, together with isAlive being false,
        // ends all updates while paused.
        broadcastUtils.stopScan();
        handler.removeCallbacks(runnableRefreshDevice);
        handler.removeCallbacks(remoteDeviceRunnlable);

        // Writes each sensor's current readings back to its per-device preferences; apply() saves
        // in the background, and the values are read back in onCreate and runnableRefreshDevice.
        Iterator<Map.Entry<String, IOTBeltaRiaDevice>> it = sensors.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, IOTBeltaRiaDevice> pair = it.next();
            String macAddress = pair.getKey();
            SharedPreferences sp = getSharedPreferences("DEVICE_" + macAddress, MODE_MULTI_PROCESS);
            SharedPreferences.Editor editor = sp.edit();
            editor.putString("values", pair.getValue().getValueJSON());
            editor.apply();
        }


    }

    /**
     * Queries the server for the user's devices, merges the result into sensors, refreshes the
     * map, and reposts itself 60 seconds later while the activity is alive.
     */
    Runnable remoteDeviceRunnlable = new Runnable() {
        @Override
        public void run() {

            // Returns for a negative id, so no query is sent and nothing is rescheduled.
            if (userId < 0) {
                LOG.error("remoteDeviceRunnlable no user Id");
                return;
            }
            // Stops the chain once onPause has run, even if a post was already queued.
            if (!isAlive)       //disable Recursive...
                return;
            BeltariaService.queryDevice(getApplicationContext(), userId, null, new BeltariaService.ServiceCallback() {
                @Override
                public void onCommandDone(int status, String strResponse) {
                    // Any non-200 status is only logged; the chain is still rescheduled below.
                    if (status == 200) {
                        boolean bNecessaryToUpdate = false;
                        try {
                            JSONObject jsonRespnse = new JSONObject(strResponse);
                            String strRet = jsonRespnse.getString("ret");
                            // A ret other than "RET_OK" shows the location alert; its button opens
                            // the device center and closes this activity, and the return skips the
                            // rescheduling at the end.
                            if (!strRet.equalsIgnoreCase("RET_OK")) {
                                stopWait = true;
                                dismissProgressDialog();
                                showAlertDialog(R.string.device_need_location, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Intent intent = new Intent(context, DeviceCenterR2.class);
                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        context.startActivity(intent);
                                        finish();
                                    }
                                }, null);
                                return;
                            }
                            JSONArray jsonSensors = jsonRespnse.getJSONArray("data");
                            int nLength = jsonSensors.length();
                            // Each entry is handled in its own try block, so one malformed device
                            // is logged and skipped without dropping the others.
                            for (int i = 0; i < nLength; i++) {
                                JSONObject jsonSensor = jsonSensors.getJSONObject(i);
                                try {
                                    String macAddress = jsonSensor.getString("bleMac").toUpperCase();

                                    // Status "y" keeps or adds the device; any other status
                                    // removes it both from stored devices and from the in-memory
                                    // map.
                                    if (jsonSensor.getString("status").equalsIgnoreCase("y")) {
                                        if (!sensors.containsKey(macAddress)) {
                                            // Unknown active devices are created through
                                            // DeviceCenterActivity, which also returns the new
                                            // device object.
                                            IOTBeltaRiaDevice sensor = DeviceCenterActivity.addDeviceByJSON(getApplicationContext(), jsonSensor);
                                            sensors.put(macAddress, sensor);
                                        } else {
                                            DeviceCenterActivity.checkDeviceByJSON(getApplicationContext(), jsonSensor);
                                        }
                                        IOTBeltaRiaDevice sensor = sensors.get(macAddress);
                                        JSONObject jsonValues = jsonSensor.getJSONObject("sensors");
                                        // Fills the sensor's readings from the "sensors" object;
                                        // position is only replaced when the entry carries one.
                                        sensor.parseRemoteData(jsonValues);
                                        if (jsonSensor.has("position"))
                                            sensor.setPosition(jsonSensor.getString("position"));
                                    } else {
                                        DeviceCenterActivity.removeDeviceByJSON(getApplicationContext(), jsonSensor);
                                        if (sensors.containsKey(macAddress))
                                            sensors.remove(macAddress);
                                    }
                                    // Set for every entry processed without an exception, whether
                                    // it was added, updated or removed.
                                    bNecessaryToUpdate = true;
                                } catch (Exception ex) {
                                    String strError = "Parse sensor json Error:" + ex.toString() + "\r\n" + jsonSensor.toString();
                                    Log.e(TAG, strError);
                                    LOG.error(strError);
                                }
                            }

                            if (bNecessaryToUpdate) {
                                // refreshMap runs before firstLoad is cleared, so this pass can
                                // still fit the camera to the markers.
                                refreshMap();
                                firstLoad = false;
                            }
                            // No devices left: alert and close; this return also ends the polling
                            // chain.
                            if (sensors.size() <= 0) {
                                showAlertDialog(R.string.byoc_no_beltaria, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        finish();
                                    }
                                }, null);
                                //pop up alert
                                return;
                            } else if (googleMarkers.size() == 0) {
                                // Devices exist but none has a position, so no marker was drawn:
                                // stop waiting and send the user to the device center.
                                stopWait = true;
                                dismissProgressDialog();
                                showAlertDialog(R.string.device_need_location, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Intent intent = new Intent(context, DeviceCenterR2.class);
                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        context.startActivity(intent);
                                        finish();
                                    }
                                }, null);
                                return;
                            } else {
                                // With located sensors on the map, BLE scanning starts if it is
                                // not already running.
                                if (!broadcastUtils.isScanning()) {
                                    int ret = broadcastUtils.resumeScan();
                                    if (ret == BroadcastUtils.RESUME_SCAN_NEED_PERMISSION) {
                                        // Returning here also skips the 60-second reschedule.
                                        return;
                                    } else if (ret == BroadcastUtils.RESUME_SCAN_NEED_ENABLE_BLE) {
                                        // The static flag is shared with HomeActivity, so the
                                        // Bluetooth enable request is shown at most once until
                                        // something resets it.
                                        if (HomeActivity.ignoreBLE == false) {
                                            Toast.makeText(getApplicationContext(), "bluetooth_unavailable", Toast.LENGTH_SHORT).show();
                                            Intent enable_Bluetooth = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                                            startActivityForResult(enable_Bluetooth, 1);
                                            HomeActivity.ignoreBLE = true;
                                        }
                                    }
                                }
                            }
                            // Hiding and showing again makes the map rebuild the open info window
                            // through getInfoContents with the fresh values.
                            if (currentFocusMarker != null && currentFocusMarker.isInfoWindowShown()) {
                                currentFocusMarker.hideInfoWindow();
                                currentFocusMarker.showInfoWindow();
                            }
                        } catch (Exception ex) {
                            Log.e(TAG, "queryDevice Error:" + ex.toString());
                            LOG.error("queryDevice Error:" + ex.toString());
                        }
                    } else {
                        Log.e(TAG, "queryDevice Error:" + String.valueOf(status));
                        LOG.error("queryDevice Error:" + String.valueOf(status));
                    }
                    // Reposted only while alive; the early returns above skip this line.
                    if (isAlive)
                        handler.postDelayed(remoteDeviceRunnlable, 60 * 1000);

                }
            });
        }
    };

    /**
     * Runs once per onResume: syncs names and newly bound devices from preferences, draws markers,
     * starts scanning, reloads saved values and positions, then starts server polling.
     */
    Runnable runnableRefreshDevice = new Runnable() {
        @Override
        public void run() {
            // Names come from per-device preferences; a missing name becomes an empty string.
            Iterator<Map.Entry<String, IOTBeltaRiaDevice>> it = sensors.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, IOTBeltaRiaDevice> pair = it.next();
                SharedPreferences sp = getSharedPreferences("DEVICE_" + pair.getKey(), MODE_MULTI_PROCESS);
                pair.getValue().setName(sp.getString("name", ""));
            }

            // Adds sensors bound since the last load; they start with only MAC and name, no values
            // or position.
            Set<String> set = getSharedPreferences("R2Sensors", MODE_MULTI_PROCESS).getStringSet("BleAddresses", null);
            if (set != null) {
                Iterator<String> itSet = set.iterator();
                while (itSet.hasNext()) {
                    String macAddress = itSet.next().toUpperCase();
                    SharedPreferences sp = getSharedPreferences("DEVICE_" + macAddress, MODE_MULTI_PROCESS);
                    if (sp != null && sp.getBoolean("bind", false)) {
                        if (!sensors.containsKey(macAddress)) {
                            IOTBeltaRiaDevice sensor = new IOTBeltaRiaDevice();
                            sensor.setContext(context);
                            sensor.setMac(macAddress);
                            sensor.setName(sp.getString("name", ""));
                            sensors.put(macAddress, sensor);
                        }
                    }
                }
            }

            // Called before the saved positions below are loaded, so sensors just added in this
            // pass get markers on a later refreshMap.
            refreshMap();
            if (sensors.size() > 0) {
                // Scanning is only attempted when at least one sensor is known; a permission
                // result returns early and skips the remaining steps, including the polling start.
                int nResult = broadcastUtils.resumeScan();
                if (nResult == BroadcastUtils.RESUME_SCAN_NEED_PERMISSION) {
                    return;
                } else if (nResult == BroadcastUtils.RESUME_SCAN_NEED_ENABLE_BLE) {
                    if (HomeActivity.ignoreBLE == false) {
                        Toast.makeText(getApplicationContext(), "bluetooth_unavailable", Toast.LENGTH_SHORT).show();
                        Intent enable_Bluetooth = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        startActivityForResult(enable_Bluetooth, 1);
                        HomeActivity.ignoreBLE = true;
                    }
                }
            }

            // Reloads saved readings and positions for every sensor, overwriting what was in
            // memory; parse errors are ignored per sensor.
            it = sensors.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, IOTBeltaRiaDevice> pair = it.next();
                SharedPreferences sp = getSharedPreferences("DEVICE_" + pair.getKey(), MODE_MULTI_PROCESS);
                if (sp.contains("values")) {
                    try {
                        R2Activity.logHelper(Log.INFO, "fromValueJSON:" + pair.getKey() + sp.getString("values", null));

                        pair.getValue().fromValueJSON(sp.getString("values", null));
                    } catch (Exception ex) {

                    }
                }
                if (sp.contains("position")) {
                    try {
                        pair.getValue().setPosition(sp.getString("position", null));
                    } catch (Exception ex) {
                    }
                }
            }

            // Starts polling only for a positive id, while remoteDeviceRunnlable itself accepts
            // zero; a stored id of 0 therefore never polls.
            if (userId > 0) {
                handler.post(remoteDeviceRunnlable);
            }
        }
    };

    @Override
    public void onCameraIdle() {
        // Registered as the camera idle listener but only checks for the map and returns.
        if (googleMap == null) return;
    }

    /**
     * Fills the shared info window view with the sensor's readings and records the marker as the
     * focused one; the map calls it through getInfoContents.
     */
    private View showMarkerInfo(Marker marker, IOTBeltaRiaDevice sensor) {

        currentFocusMarker = marker;
        // The sensor is stored on the marker so the scan callback can tell whether the open window
        // belongs to the device that just reported.
        currentFocusMarker.setTag(sensor);

        // Inflated once; the child views are looked up a single time and kept in an InfoWindowTag
        // on the view.
        if (viewInfoWindow == null) {
            viewInfoWindow = LayoutInflater.from(getApplicationContext()).inflate(R.layout.item_r2_map_marker, null, false);
            InfoWindowTag tag = new InfoWindowTag();
            tag.tvName = (TextView) viewInfoWindow.findViewById(R.id.byoc_text_name);
            tag.tvIAQ = (TextView) viewInfoWindow.findViewById(R.id.byoc_text_iaq);
            tag.tvPM25 = (TextView) viewInfoWindow.findViewById(R.id.byoc_text_pm25);
            tag.tvPM100 = (TextView) viewInfoWindow.findViewById(R.id.byoc_text_pm100);
            tag.tvCO2 = (TextView) viewInfoWindow.findViewById(R.id.byoc_text_co2);
            tag.tvTitleCO2 = (TextView) viewInfoWindow.findViewById(R.id.byoc_text_co2_title);
            tag.tvTemperature = (TextView) viewInfoWindow.findViewById(R.id.byoc_text_temperature);
            tag.tvTemperatureUnit = (TextView) viewInfoWindow.findViewById(R.id.byoc_text_temperature_unit);
            tag.tvVOC = (TextView) viewInfoWindow.findViewById(R.id.byoc_text_voc);
            tag.tvHumidity = (TextView) viewInfoWindow.findViewById(R.id.byoc_text_humidity);
            tag.tvTime = (TextView) viewInfoWindow.findViewById(R.id.byoc_text_time);
            tag.tvLux = (TextView) viewInfoWindow.findViewById(R.id.byoc_text_lux);
            tag.ivLux = (ImageView) viewInfoWindow.findViewById(R.id.byoc_drawable_lux);

            tag.vLuxLevel[0] = viewInfoWindow.findViewById(R.id.viewLux0);
            tag.vLuxLevel[1] = viewInfoWindow.findViewById(R.id.viewLux1);
            tag.vLuxLevel[2] = viewInfoWindow.findViewById(R.id.viewLux2);
            tag.vLuxLevel[3] = viewInfoWindow.findViewById(R.id.viewLux3);
            tag.vLuxLevel[4] = viewInfoWindow.findViewById(R.id.viewLux4);

            viewInfoWindow.setTag(tag);
        }
        if (viewInfoWindow != null && viewInfoWindow.getTag() instanceof InfoWindowTag) {
            InfoWindowTag tag = (InfoWindowTag) viewInfoWindow.getTag();
            try {
                double dIAQ = sensor.getIAQ();
                int nColor = enableColor;
                // A sensor reachable neither by BLE nor by the server is drawn in disableColor,
                // which also turns off HTML coloring and the lit lux bars below.
                if (!sensor.isBLEEnable() && !sensor.isInternetEnable()) {
                    nColor = disableColor;
                }

                // Picks the IAQ color from the sorted mapping: colorTo follows the last key the
                // IAQ exceeds and colorFrom stays one entry behind. With keys 0, 50, 100 and
                // colors A, B, C, an IAQ of 75 exceeds 0 and 50, giving colorTo B and colorFrom A;
                // an IAQ at or below the first key keeps colorFrom A.
                float colorFrom = Float.MIN_VALUE;
                float colorTo = Float.MIN_VALUE;
                Iterator it = mColorMapping.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry pair = (Map.Entry) it.next();
                    if (colorFrom == Float.MIN_VALUE) {
                        colorFrom = (int) pair.getValue();
                        colorTo = (int) pair.getValue();
                    }

                    if (dIAQ > (int) pair.getKey()) {
                        colorFrom = colorTo;
                        colorTo = (int) pair.getValue();
                    } else
                        break;
                }
                tag.tvName.setText(sensor.getName());
                // IAQ is shown rounded to a whole number.
                tag.tvIAQ.setText(String.format("%d", Math.round(dIAQ)));
                if (nColor == enableColor)
                    tag.tvIAQ.setTextColor(Math.round(colorFrom));
                else
                    tag.tvIAQ.setTextColor(nColor);

                // Each reading view is optional in the layout and is only filled if present; when
                // enabled it gets colored HTML, otherwise plain text in the disabled color.
                if (tag.tvPM25 != null) {
                    if (nColor == enableColor)
                        tag.tvPM25.setText(Html.fromHtml(sensor.getPM25Display(context, true)));
                    else {
                        tag.tvPM25.setTextColor(nColor);
                        tag.tvPM25.setText(sensor.getPM25Display(context, false));
                    }
                }
                if (tag.tvPM100 != null) {
                    if (nColor == enableColor)
                        tag.tvPM100.setText(Html.fromHtml(sensor.getPM100Display(context, true)));
                    else {
                        tag.tvPM100.setTextColor(nColor);
                        tag.tvPM100.setText(sensor.getPM100Display(context, false));
                    }
                }
                if (tag.tvTitleCO2 != null) {
                    tag.tvTitleCO2.setText(R.string.aqx_condition_data_co2);
                    // A device whose "displayName" property equals "AM110" (any case) gets a
                    // different title for the CO2 row.
                    if (sensor != null) {  //AM110 specialization
                        if ("AM110".equalsIgnoreCase(sensor.getProperty("displayName"))) {
                            tag.tvTitleCO2.setText(R.string.aqx_condition_data_native_co2);
                        }
                    }
                }
                if (tag.tvCO2 != null) {
                    if (nColor == enableColor)
                        tag.tvCO2.setText(Html.fromHtml(sensor.getCO2Display(context, true)));
                    else {
                        tag.tvCO2.setTextColor(nColor);
                        tag.tvCO2.setText(sensor.getCO2Display(context, false));
                    }
                }
                if (tag.tvVOC != null) {
                    if (nColor == enableColor)
                        tag.tvVOC.setText(Html.fromHtml(sensor.getTVOCDisplay(context, true)));
                    else {
                        tag.tvVOC.setTextColor(nColor);
                        tag.tvVOC.setText(sensor.getTVOCDisplay(context, false));
                    }
                }
                if (tag.tvTemperature != null) {
                    // getTempDisplay receives true when the unit preference is false, the setting
                    // that selects the Fahrenheit unit string.
                    tag.tvTemperature.setText(Html.fromHtml(sensor.getTempDisplay(!unitTemperatureType)));
                    tag.tvTemperature.setTextColor(nColor);
                }
                if (tag.tvTemperatureUnit != null) {
                    if (unitTemperatureType == false)
                        tag.tvTemperatureUnit.setText(getString(R.string.aqx_condition_unit_temperature_f));
                    else
                        tag.tvTemperatureUnit.setText(getString(R.string.aqx_condition_unit_temperature));
                }
                if (tag.tvHumidity != null) {
                    tag.tvHumidity.setText(Html.fromHtml(sensor.getHumidityDisplay()));
                    tag.tvHumidity.setTextColor(nColor);
                }
                if (tag.tvLux != null) {
                    tag.tvLux.setText(sensor.getLuxDisplay());
                }
                // Lights the first nLuxLevel of the five bars: a level of 3 colors bars 0 to 2
                // with lux1 and bars 3 and 4 with lux0; a disabled sensor leaves all five unlit.
                int nLuxLevel = sensor.getLuxLevel(context);
                int nLength = tag.vLuxLevel.length;
                for (int i = 0; i < nLength; i++) {
                    if (i < nLuxLevel && nColor == enableColor)
                        tag.vLuxLevel[i].setBackgroundColor(lux1);
                    else
                        tag.vLuxLevel[i].setBackgroundColor(lux0);
                }
                if (tag.tvTime != null) {
                    String strTime = getResources().getString(R.string.beltaria_chart_meature_format);
                    // The measurement time is formatted with the shared datetime format and put
                    // into the localized template.
                    tag.tvTime.setText(String.format(strTime, Utils.datetimeFormat.format(sensor.getDataDate())));
                }
            } catch (Exception ex) {
                // Any failure while filling is logged, and the view is still returned with
                // whatever was set before the exception.
                logHelper(Log.ERROR, ex.toString());
            }
        }
        return viewInfoWindow;
    }

    /**
     * Holds the info window's child views so they are looked up only once.
     */
    class InfoWindowTag {
        public TextView tvName, tvIAQ, tvTime, tvTemperature, tvHumidity, tvCO2, tvTitleCO2, tvLux, tvVOC, tvTemperatureUnit, tvPM25, tvPM100;
        public ImageView ivLux;
        /**
         * Five slots, matching the viewLux0 to viewLux4 views filled in showMarkerInfo.
         */
        public View[] vLuxLevel = new View[5];
    }

    /**
     * Shows a dialog that lists the overlapping sensors by name and opens the chosen one's info
     * window; it always returns true.
     */
    private boolean showMarkerSelector(Marker marker, List<IOTBeltaRiaDevice> markers) {
        AlertDialog.Builder builderSingle = new AlertDialog.Builder(this);
        builderSingle.setIcon(R.drawable.aop_icon);
        builderSingle.setTitle(R.string.aam_picker_title);

        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this, android.R.layout.select_dialog_item);
        Iterator<IOTBeltaRiaDevice> it = markers.iterator();
        while (it.hasNext()) {
            // Names are added in list order, so the dialog's item index maps straight back into
            // markers.
            arrayAdapter.add(it.next().getName());
        }

        builderSingle.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builderSingle.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                dialog.dismiss();
                try {
                    // which is the tapped row's index; the sensor's MAC then selects its own
                    // marker, which may differ from the marker that was tapped.
                    IOTBeltaRiaDevice sensor = markers.get(which);

                    String macAddress = sensor.getMac();
                    // Sensors without a marker (no position) are ignored when chosen.
                    if (googleMarkers.containsKey(macAddress)) {
                        Marker marker = googleMarkers.get(macAddress);
                        googleMap.animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
                        marker.showInfoWindow();
                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
        builderSingle.show();
        return true;
    }

    /**
     * Receives BLE advertisements, feeds the manufacturer data of known sensors into their device
     * objects, and refreshes the map and the open info window when a located sensor gets complete
     * data.
     */
    private BroadcastUtils.BroadcastScanCallback broadcastCallback = new BroadcastUtils.BroadcastScanCallback() {

        @Override
        public void callback(String macAddress, String name, byte[] data) {
            // Ignores advertisements while the activity is paused.
            if (!isAlive) return;

            boolean bNeedToUpdateMarker = false;

            // The lookup is case-sensitive against the upper-cased keys, so only addresses in that
            // form are matched.
            if (sensors.containsKey(macAddress)) {

                IOTBeltaRiaDevice sensor = sensors.get(macAddress);
                ScanRecord scanRecord = ScanRecord.parseFromBytes(data);
                // Each manufacturer-specific data entry is tried in turn; a record can hold
                // several.
                final SparseArray<byte[]> manufacturerData = scanRecord.getManufacturerSpecificData();
                int nLength = manufacturerData.size();
                for (int i = 0; i < nLength; i++) {
                    int k = manufacturerData.keyAt(i);
                    byte[] binary = manufacturerData.get(k);

                    Log.d(TAG, String.format("Key:%d, Value: %s", k, Utils.byte2String(binary)));
                    // An update is needed only if the payload was accepted, the sensor reports its
                    // data ready, and the sensor has a position, since without a position there is
                    // no marker to change.
                    if (sensor.putBinary(getApplicationContext(), binary)) {
                        if (sensor.isDataReady()) {
                            LatLng position = sensor.getPosition();
                            if (position != null) {
                                bNeedToUpdateMarker = true;
                            }
                        }
                    }
                }
            }
            if (bNeedToUpdateMarker) {
                // Redraws markers first, then refreshes the open info window only when it shows
                // the sensor that just reported; the MAC comparison here ignores case.
                refreshMap();
                if (currentFocusMarker != null && currentFocusMarker.isInfoWindowShown()) {
                    IOTBeltaRiaDevice sensor = (IOTBeltaRiaDevice) currentFocusMarker.getTag();
                    if (sensor != null && sensor.getMac().equalsIgnoreCase(macAddress)) {
                        currentFocusMarker.hideInfoWindow();
                        currentFocusMarker.showInfoWindow();
                    }
                }
            }
        }
    };
}
