/*
 * Shows the sensors the user has bound and the nearby Bluetooth LE sensors found by a scan, and
 * lets the user bind one by tapping it. Scan results store their signal strength in mRSSI and are
 * posted through mHandler to AvailableAdapter. Tapping an available row adds its address to the
 * shared address set and marks the per-device preferences "DEVICE_<address>" as bound, which moves
 * it into the connected list. That list is rebuilt from preferences every 3 s and the available
 * list is re-sorted every 10 s while resumed. onResume checks Bluetooth and starts the scan,
 * onPause stops it and both timers, and a search ends by itself after 180 s. The static JSON
 * helpers write the same preference files from outside this screen, always upper-casing the
 * address first.
 */
package com.galdador.airmonitor;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.beltaria.device.IOTBeltaRiaDevice;
import com.beltaria.ui.R2Activity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class DeviceCenterActivity extends R2Activity
{
    /**
     * Request code passed to requestPermissions; onRequestPermissionsResult handles only this
     * value and hands any other code to the superclass.
     */
    public static final int REQUEST_CODE_ASK_PERMISSIONS        = 123;
    private static final String TAG                             = "DeviceCenterActivity";
    /**
     * Views from activity_device_center; onCreate checks each list view for null before attaching
     * its adapter, and the layout before changing its visibility.
     */
    private ListView mConnectedDevice;
    private ListView mAvailableDevice;
    private Button mSearchDevice;
    private RelativeLayout mConnectedDeviceLayout;

    /**
     * Set in onCreate and again in onResume; used to inflate rows, build dialogs and create
     * intents.
     */
    private Context mContext;
    /**
     * Created with the activity on the main thread, so every post and postDelayed below (scan
     * results, refresh timers, search timeout) runs on the thread that owns the list adapters.
     */
    private Handler mHandler = new Handler();
    /**
     * True while a scan is running or being started; toggleBleScan compares against it to ignore
     * repeated requests, and resets it to false on each path that stops to show a dialog or ask
     * for permission.
     */
    private boolean bScanMode;
    /**
     * Created in onCreate; onResume, the scan callback and the refresh runnable all use it, so it
     * must exist before any of them run.
     */
    private AvailableAdapter mAvailableDeviceAdapter;
    /**
     * Format string read in onCreate and given two arguments by both adapters: the device address
     * and its last RSSI as an integer.
     */
    private String mAvailableDeviceDescription = null;

    /**
     * Built on first use and reused afterwards; mAlertDialog is shared by three different messages
     * in toggleBleScan, which rewrite its text and button listeners each time before showing it.
     */
    private Dialog mPermissionDialog = null;
    private Dialog mAlertDialog = null;

    /**
     * Last recorded signal strength (RSSI) per device MAC address.
     */
    private Map<String, Integer> mRSSI = new HashMap<String, Integer>();

    /**
     * Period of mRefreshAdapter, 10 000 ms.
     */
    private static final int ADAPTOR_REFRESH_TIMEOUT    = 10 * 1000;
    /**
     * A search stops after 180 000 ms, that is three minutes, through mSearchTimeoutRunnable.
     */
    private static final int BLE_SEARCH_TIMEOUT         = 180 * 1000;
    
    /**
     * Periodically refreshes the available device list when an update is pending.
     */
    Runnable mRefreshAdapter = new Runnable()
    {
        @Override
        public void run()
        {
            // Re-sorts only when a device already in the list was seen again; a newly found device
            // is sorted at once by addMacAddress.
            mAvailableDeviceAdapter.notifyDataSetInvalidatedIfNeeded();
            // Reschedules itself, so it repeats every 10 s from the first post in onResume until
            // onPause removes it.
            mHandler.postDelayed(mRefreshAdapter, ADAPTOR_REFRESH_TIMEOUT );
        }
    };

    /**
     * Receiver registered for Bluetooth adapter state changes.
     */
    private BroadcastReceiver mBroadcast = new BroadcastReceiver()
    {
        @Override
        public void onReceive( Context mContext ,Intent mIntent )
        {
        }
    };

    //define class ListenerGotoDevice
    class ListenerGotoDevice implements View.OnClickListener
    {
        /**
         * Address given to DevicePreferenceActivity under the "macAddress" extra, the same key
         * ListenerAddDevice uses.
         */
        String macAddress = "";

        /**
         * Constructor
         */
        ListenerGotoDevice(String value)
        {
            macAddress = value;
        }

        @Override
        public void onClick( View v )
        {
            Intent intent = new Intent( mContext ,DevicePreferenceActivity.class );
            intent.putExtra( "macAddress", macAddress );
            intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
            startActivity( intent );
        }

    }

    //define BaseAdapter mConnectedDeviceAdapter
    private BaseAdapter mConnectedDeviceAdapter =  new BaseAdapter()
    {
        // Rebuilt from preferences on every notifyDataSetInvalidated, so the list reflects
        // whatever is stored, not what this screen changed.
        ArrayList<ItemHolder> items = new ArrayList<ItemHolder>();

        /**
         * Assigns macAddress,name from preference to UI
         */
        @Override
        public void notifyDataSetInvalidated()
        {
            // Clearing first means a device that was unbound elsewhere drops out at the next
            // rebuild.
            items.clear();

            /* Search for all the ble address to display connected devices */
            SharedPreferences mShrdPrefSetting = getSharedPreferences( "R2Sensors" ,MODE_MULTI_PROCESS );
            // With a null default, a never-written key skips the loop and leaves the list empty,
            // which makes callers hide the connected section.
            Set<String> macAddress = mShrdPrefSetting.getStringSet( "BleAddresses" ,null );

            if( macAddress != null )
            {
                for( Iterator<String> iterator = macAddress.iterator() ; iterator.hasNext() ; )
                {
                    String address = iterator.next();

                    // Each device has its own preferences file named "DEVICE_" plus its address.
                    // Only files with bind true are listed, so an address that removeDeviceByJSON
                    // unbound stays in the address set but no longer appears here.
                    SharedPreferences mBleSettings = getSharedPreferences( "DEVICE_" + address ,MODE_MULTI_PROCESS );

                    if( mBleSettings != null && mBleSettings.getBoolean( "bind" ,false ) )
                    {
                        // Name may be empty; getView then keeps the address as the title.
                        String name = mBleSettings.getString( "name" ,"" );

                        ItemHolder itemHolder = new ItemHolder();

                        itemHolder.mac = address;
                        itemHolder.name = name;

                        items.add( itemHolder );
                    }
                }
            }

            // Orders the bound devices by name, ignoring case.
            Collections.sort( items ,new Comparator<ItemHolder>()
                    {
                @Override
                public int compare( ItemHolder lhs ,ItemHolder rhs )
                {
                    if( lhs.name == "" )
                        return 1;
                    if( rhs.name == "" )
                        return -1;

                    return lhs.name.compareToIgnoreCase( rhs.name );
                }

                    } );

            // Must follow the rebuild so the ListView redraws from the new items.
            super.notifyDataSetInvalidated();
        }

        @Override
        public int getCount()
        {
            return items == null ? 0 : items.size();
        }

        @Override
        public Object getItem( int position )
        {
            // A position past the end yields null, which getView answers by asking for a redraw
            // instead of binding a row.
            return items != null && position < items.size() ? items.get( position ) : null;
        }

        @Override
        public long getItemId( int position )
        {
            return position;
        }

        @Override
        public View getView( int position ,View convertView ,ViewGroup parent )
        {
                // Replaced by the stored holder when a row is recycled, so view lookups happen
                // once per inflated row.
                ViewHolder vh = new ViewHolder();

                if( convertView == null )
                {
                    // Inflated with the parent but not attached, so the row gets the list's layout
                    // params and the ListView adds it itself.
                    convertView = LayoutInflater.from( mContext ).inflate( R.layout.item_device_center_connected ,parent ,false );
                    vh.title = (TextView) convertView.findViewById( android.R.id.title );
                    vh.subtitle = (TextView) convertView.findViewById( android.R.id.summary );
                    vh.ivSetting = (ImageView) convertView.findViewById( R.id.device_center_setting );
                    // A row is made clickable only when its layout has the settings icon; the
                    // click listener below is set under the same condition.
                    if( vh.ivSetting != null )
                    {
                        convertView.setClickable( true );
                    }
                    convertView.setTag( vh );
                }
                else
                    vh = (ViewHolder) convertView.getTag();

                ItemHolder item = (ItemHolder) getItem( position );

                // The list can shrink between getCount and drawing, for example after the 3 s
                // rebuild; in that case the row is left as is and a redraw is requested.
                if( item == null )
                {
                    notifyDataSetChanged();
                }
                else
                {
                    String macAddress = item.mac;

                    // The title starts as the address and is replaced by the stored name when one
                    // is non-empty.
                    vh.title.setText( macAddress );
                    String s = macAddress;

                    SharedPreferences mBleSettings = getSharedPreferences( "DEVICE_" + macAddress ,MODE_MULTI_PROCESS );
                    String name = mBleSettings.getString( "name" ,"" );
                    if( name != null && name.length() > 0 )
                    {
                        vh.title.setText( name );
                    }

                    // A formatted subtitle with signal strength appears only for devices seen by a
                    // scan; mRSSI is only ever added to here, so the last reading stays shown
                    // after the device goes quiet.
                    if( mRSSI.containsKey( macAddress ) )
                    {
                        s = String.format( mAvailableDeviceDescription ,macAddress ,mRSSI.get( macAddress ) );
                    }

                    if( vh.subtitle != null )
                    {
                        vh.subtitle.setText( s );
                    }

                    if( vh.ivSetting != null )
                    {
                        // Set on every bind, so a recycled row opens the device it now shows
                        // rather than the one it was first made for.
                        convertView.setOnClickListener( new ListenerGotoDevice(macAddress) );
                    }
                }

            return convertView;
        }

        class ViewHolder
        {
            TextView title;
            TextView subtitle;
            ImageView ivSetting;
        }

        class ItemHolder
        {
            String mac;
            String name;
        }

    };

    Runnable runnableRefreshConnected = new Runnable()
    {
        @Override
        public void run()
        {
            // Rebuilding every 3 s picks up binds and unbinds written by other code or processes
            // into the same multi-process preferences.
            if( mConnectedDeviceAdapter != null )
            {
                mConnectedDeviceAdapter.notifyDataSetInvalidated();
            }

            // Reschedules itself; onResume posts the first run and onPause removes it.
            mHandler.postDelayed( runnableRefreshConnected ,3000 );
        }
    };
    //define class ListenerAddDevice
    class ListenerAddDevice implements View.OnClickListener
    {
        /**
         * Address of the available row this listener was created for in AvailableAdapter.getView.
         */
        String macAddress = "";

        /**
         * Constructor
         */
        ListenerAddDevice(String value)
        {
            macAddress = value;
        }

        @Override
        public void onClick( View v )
        {
            // Save mac address
            SharedPreferences mShrdPrefSetting = getSharedPreferences( "R2Sensors" ,MODE_MULTI_PROCESS );
            // The set returned by getStringSet must not be modified in place per the
            // SharedPreferences contract; a copy is added to here and then written back whole.
            Set<String> macAddressSet = new HashSet<String>( mShrdPrefSetting.getStringSet( "BleAddresses" ,new HashSet<String>() ) );

            // Writes only when the address is new, so repeated taps leave the stored set
            // unchanged.
            if( !macAddressSet.contains( macAddress ) )
            {
                macAddressSet.add( macAddress );
                SharedPreferences.Editor editor = mShrdPrefSetting.edit();

                // Only "BleAddresses" is written; any other key stored in "R2Sensors" is kept.
                editor.putStringSet( "BleAddresses" ,macAddressSet );
                // apply updates the in-memory preferences at once, so the rebuild below already
                // sees the new address even before it reaches disk.
                editor.apply();
            }


            // Marking the device bound makes the connected list include it and makes addMacAddress
            // ignore it in later scans.
            SharedPreferences mCurrentBleSetting = getSharedPreferences( "DEVICE_" + macAddress ,MODE_MULTI_PROCESS );

            SharedPreferences.Editor editor = mCurrentBleSetting.edit();
            editor.putBoolean( "bind" ,true );
            editor.putBoolean( "connect" ,true );
            editor.apply();

            // Taken out of the available list here because the scan would otherwise keep showing
            // it until the next clear.
            mAvailableDeviceAdapter.removeMacAddress( macAddress );

            //re-construct mConnectedDevice
            mConnectedDeviceAdapter.notifyDataSetInvalidated();

            //hide connected devices section if empty
            if( mConnectedDeviceAdapter.getCount() == 0 )
            {
                // The connected section is shown only when at least one bound device exists; the
                // same check runs in onResume.
                if( mConnectedDeviceLayout != null )mConnectedDeviceLayout.setVisibility( View.GONE );
            }
            else
            {
                if( mConnectedDeviceLayout != null )mConnectedDeviceLayout.setVisibility( View.VISIBLE );
            }

            //jump to new page DevicePreferenceActivity
            Intent intent = new Intent( mContext ,DevicePreferenceActivity.class );
            // Opens the settings screen for the device that was just bound.
            intent.putExtra( "macAddress" ,macAddress );
            intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
            startActivity( intent );
        }

    }

    //LE scan callback: a sensor's advertisement (told apart as BroadcastUtils' callers do) records
    // its signal and lists it
    private ScanCallback mLeScanCallback = new ScanCallback()
    {
        @Override
        public void onScanResult( int callbackType ,ScanResult result )
        {
            BluetoothDevice device = result.getDevice();

            if( result.getScanRecord() != null && IOTBeltaRiaDevice.supportDeviceType( device.getName() ,result.getScanRecord().getBytes() ) )
            {
                // The RSSI is stored before posting so that sorting and row text read the latest
                // value; for a device already listed the re-sort then waits for the next 10 s
                // refresh.
                mRSSI.put( device.getAddress() ,result.getRssi() );
                // Posted so the adapter's list is changed only on the handler's thread.
                mHandler.post( new MacAddressRunnable( device.getAddress() ,result.getRssi() ) );
            }
        }
    };

    @Override
    /**
     * Initialization function
     */
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        // Setting the content view must come before the findViewById calls below.
        setContentView( R.layout.activity_device_center );

        mConnectedDevice = (ListView) findViewById( R.id.device_center_connected_list );
        mAvailableDevice = (ListView) findViewById( R.id.device_center_available_list );

        mConnectedDeviceLayout = (RelativeLayout) findViewById( R.id.device_center_connected );
        mSearchDevice = (Button) findViewById( R.id.device_center_search );

        // Created before being attached to the list view, since the scan callback and both refresh
        // runnables call into it.
        mAvailableDeviceAdapter = new AvailableAdapter();

        {
            if( mConnectedDevice != null )
            {
                mConnectedDevice.setAdapter( mConnectedDeviceAdapter );
            }

            if( mAvailableDevice != null )
            {
                mAvailableDevice.setAdapter( mAvailableDeviceAdapter );
            }
        }

        if( mSearchDevice != null )
        {
            mSearchDevice.setOnClickListener( new Button.OnClickListener()
                    {
                public void onClick( View v )
                {
                    // The button toggles: it starts a search when none is running and stops the
                    // current one otherwise.
                    toggleBleScan( !bScanMode );
                }

                    } );
        }

        // Rows and dialogs are built later than this, so assigning the context after the listeners
        // are set does not affect them.
        mContext = this;
        bScanMode = false;
        // Read once here and used by both adapters each time a row is drawn.
        mAvailableDeviceDescription = getString( R.string.preference_device_center_description );
    }

    @TargetApi( Build.VERSION_CODES.M )
    /**
     * Toggle between LE device scan and default scan mode
     * @param newScanMode
     */
    private void toggleBleScan(boolean newScanMode)
    {
        BluetoothAdapter mBluetoothAdapter;

        // Repeated requests for the current mode return at once, so callers need not track whether
        // a scan is already running.
        if( bScanMode == newScanMode )
            return;    // already in the requested mode

        // Set before the checks; each path below that stops early to show a dialog or ask for
        // permission resets it to false so the next tap tries again.
        bScanMode = newScanMode;

        mBluetoothAdapter = getBluetoothAdapter();

        // With Bluetooth switched off, only a toast is shown and no scan is started or stopped.
        if( mBluetoothAdapter.isEnabled() )
        {
            if( bScanMode )
            {
                if( getApplicationContext() != null )
                {
                    // A device without Bluetooth LE gets a dialog whose single button closes this
                    // screen.
                    boolean blePresent = getApplicationContext().getPackageManager().hasSystemFeature( PackageManager.FEATURE_BLUETOOTH_LE );

                    if( !blePresent )
                    {
                        // The dialog is built once; later uses only change its message and
                        // buttons.
                        if( mAlertDialog == null )
                        {
                            mAlertDialog = new Dialog( mContext ,R.style.AirPlanDialog );
                            mAlertDialog.setContentView( R.layout.dialog_r2_template );
                            mAlertDialog.findViewById( R.id.dialog_button_accept ).setClickable( true );
                            mAlertDialog.findViewById( R.id.dialog_button_decline ).setClickable( true );
                            ( (TextView) mAlertDialog.findViewById( R.id.dialog_title ) ).setText( R.string.app_name );
                        }

                        ( (TextView) mAlertDialog.findViewById( R.id.dialog_content ) ).setText( R.string.no_ble_support );

                        View btn = mAlertDialog.findViewById( R.id.dialog_button_accept );
                        btn.setVisibility( View.VISIBLE );
                        btn.setSelected( true );
                        btn.setOnClickListener( new OnClickListener()
                                {
                            @Override
                            public void onClick( View v )
                            {
                                // Accept closes the activity, because nothing on this screen works
                                // without Bluetooth LE.
                                DeviceCenterActivity.this.finish();
                            }

                                } );

                        btn = mAlertDialog.findViewById( R.id.dialog_button_decline );
                        // Hiding the decline button and making the dialog non-cancelable leaves
                        // accept as the only way out.
                        btn.setVisibility( View.GONE );

                        mAlertDialog.setCancelable( false );
                        mAlertDialog.show();

                        bScanMode = false;
                        return;
                    }
                }

                //request permission if SDK >= M
                if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
                {
                    // On Android M and later a BLE scan needs the coarse location permission; the
                    // scan is started only after it is granted.
                    int location_permission = ContextCompat.checkSelfPermission( this ,Manifest.permission.ACCESS_COARSE_LOCATION );
                    if( location_permission != PackageManager.PERMISSION_GRANTED )
                    {
                        // True when the user denied the permission earlier without blocking
                        // further requests; the dialog explains why, accept then asks again and
                        // decline closes the screen.
                        if( shouldShowRequestPermissionRationale( Manifest.permission.ACCESS_COARSE_LOCATION ) )
                        {
                            if( mAlertDialog == null )
                            {
                                mAlertDialog = new Dialog( mContext ,R.style.AirPlanDialog );
                                mAlertDialog.setContentView( R.layout.dialog_r2_template );
                                mAlertDialog.findViewById( R.id.dialog_button_accept ).setClickable( true );
                                mAlertDialog.findViewById( R.id.dialog_button_decline ).setClickable( true );
                                ( (TextView) mAlertDialog.findViewById( R.id.dialog_title ) ).setText( R.string.app_name );
                            }

                            ( (TextView) mAlertDialog.findViewById( R.id.dialog_content ) ).setText( R.string.dialog_permission_location_message );

                            View btn = mAlertDialog.findViewById( R.id.dialog_button_accept );
                            btn.setVisibility( View.VISIBLE );
                            btn.setSelected( true );
                            btn.setOnClickListener( new OnClickListener()
                                    {
                                  @Override
                                  public void onClick( View v )
                                  {
                                      mAlertDialog.dismiss();
                                      requestPermissions( new String[] { Manifest.permission.ACCESS_COARSE_LOCATION },REQUEST_CODE_ASK_PERMISSIONS );
                                  }

                                    } );

                            btn = mAlertDialog.findViewById( R.id.dialog_button_decline );
                            if( null != btn )
                            {
                                btn.setVisibility( View.VISIBLE );
                                btn.setOnClickListener( new OnClickListener()
                                        {
                                      @Override
                                      public void onClick( View v )
                                      {
                                          mAlertDialog.dismiss();
                                          DeviceCenterActivity.this.finish();
                                      }

                                        } );
                            }

                            mAlertDialog.setCancelable( false );
                            mAlertDialog.show();
                        }
                        else
                        {
                            // No explanation needed, so the system permission prompt is shown
                            // directly.
                            requestPermissions( new String[] { Manifest.permission.ACCESS_COARSE_LOCATION },REQUEST_CODE_ASK_PERMISSIONS );
                        }

                        // No scan is started now; onRequestPermissionsResult calls
                        // toggleBleScan(true) once the permission is granted.
                        bScanMode = false;
                        return;
                    }
                    else
                    {
                        // With the permission granted, location services must also be on for scan
                        // results to arrive on Android M and later.
                        LocationManager lm = (LocationManager) getSystemService( Context.LOCATION_SERVICE );
                        boolean gps_enabled = false;
                        boolean network_enabled = false;
                        try
                        {
                            // Exceptions from either provider check are swallowed, and that
                            // provider counts as disabled.
                            gps_enabled = lm.isProviderEnabled( LocationManager.GPS_PROVIDER );
                        }
                        catch( Exception ex )
                        {
                        }

                        try
                        {
                            network_enabled = lm.isProviderEnabled( LocationManager.NETWORK_PROVIDER );
                        }
                        catch( Exception ex )
                        {
                        }

                        // The dialog appears only when both the GPS and network providers are off;
                        // either one being on is enough to scan.
                        if( !gps_enabled && !network_enabled )
                        {
                            if( mAlertDialog == null )
                            {
                                mAlertDialog = new Dialog( mContext ,R.style.AirPlanDialog );
                                mAlertDialog.setContentView( R.layout.dialog_r2_template );
                                mAlertDialog.findViewById( R.id.dialog_button_accept ).setClickable( true );
                                mAlertDialog.findViewById( R.id.dialog_button_decline ).setClickable( true );
                                ( (TextView) mAlertDialog.findViewById( R.id.dialog_title ) ).setText( R.string.app_name );
                            }

                            ( (TextView) mAlertDialog.findViewById( R.id.dialog_content ) ).setText( R.string.dialog_turnon_location_message );

                            View btn = mAlertDialog.findViewById( R.id.dialog_button_accept );
                            btn.setVisibility( View.VISIBLE );
                            btn.setSelected( true );
                            btn.setOnClickListener( new OnClickListener()
                                    {
                                  @Override
                                  public void onClick( View v )
                                  {
                                      // Sends the user to location settings without starting a
                                      // scan; returning to this screen runs onResume, which calls
                                      // toggleBleScan(true) again.
                                      mAlertDialog.dismiss();
                                          //Launch settings, allowing user to make a change
                                          Intent myIntent = new Intent( Settings.ACTION_LOCATION_SOURCE_SETTINGS );
                                          myIntent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
                                          startActivity( myIntent );
                                  }

                                    } );

                            btn = mAlertDialog.findViewById( R.id.dialog_button_decline );
                            btn.setOnClickListener( new OnClickListener()
                                    {
                                  @Override
                                  public void onClick( View v )
                                  {
                                      // Decline closes the screen, since scanning cannot work with
                                      // location off.
                                      mAlertDialog.dismiss();
                                      DeviceCenterActivity.this.finish();
                                  }

                                    } );

                            mAlertDialog.setCancelable( false );
                            mAlertDialog.show();
                            bScanMode = false;
                            return;
                        }
                    }
                }
            }

            // Reached when stopping, or when starting after every check above has passed.
            if( bScanMode )
            {
                // A filter built with nothing set matches every advertisement; the scan callback
                // chooses which devices to list.
                ScanFilter.Builder scanFilter = new ScanFilter.Builder();

                ScanSettings.Builder scanSettings = new ScanSettings.Builder();
                scanSettings.setScanMode( ScanSettings.SCAN_MODE_BALANCED );

                List<ScanFilter> filters = new ArrayList<ScanFilter>();
                filters.add( scanFilter.build() );

                // The scanner comes from the same adapter used for the stop call, and the same
                // callback instance is passed to both calls so stopScan can find the scan.
                BluetoothLeScanner s = mBluetoothAdapter.getBluetoothLeScanner();
                s.startScan( filters ,scanSettings.build() ,mLeScanCallback );

                // A new search starts with an empty list, while the stored signal strengths in
                // mRSSI are kept.
                mAvailableDeviceAdapter.clear();
                mSearchDevice.setText( R.string.device_center_button_stop );
                // For example, a scan started at 0 s is stopped at 180 s unless the user stops it
                // sooner.
                mHandler.postDelayed( mSearchTimeoutRunnable ,BLE_SEARCH_TIMEOUT );
            }
            else
            {
                BluetoothLeScanner s = mBluetoothAdapter.getBluetoothLeScanner();
                s.stopScan( mLeScanCallback );
                mSearchDevice.setText( R.string.device_center_button_search );

                // Removing the timeout avoids cutting a later search short: a search stopped at 60
                // s and restarted at 100 s would otherwise be stopped by the old timeout at 180 s,
                // after only 80 s.
                mHandler.removeCallbacks( mSearchTimeoutRunnable );
            }

        }
        else
        {
            // Shown both when Bluetooth is off and a scan is requested and when it is off and a
            // stop is requested.
            Toast.makeText( mContext ,R.string.no_ble_support ,Toast.LENGTH_SHORT ).show();
        }
    }

    /**
     * Get the BLE Adapter.
     *
     * @return null if BLE not work
     */
    private BluetoothAdapter getBluetoothAdapter()
    {
        // Goes through the BluetoothManager system service.
        BluetoothManager mBluetoothManager = (BluetoothManager) getSystemService( Context.BLUETOOTH_SERVICE );
        return mBluetoothManager.getAdapter();
    }

    private BluetoothManager getBluetoothManager()
    {
        return (BluetoothManager) getSystemService( Context.BLUETOOTH_SERVICE );
    }

    @Override
    @TargetApi( Build.VERSION_CODES.M )
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Reads the current permission state again through checkSelfPermission rather than
        // grantResults.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
        {
            switch( requestCode )
            {
                case REQUEST_CODE_ASK_PERMISSIONS:
                    int location_permission = ContextCompat.checkSelfPermission( this ,Manifest.permission.ACCESS_COARSE_LOCATION );
                    if( location_permission != PackageManager.PERMISSION_GRANTED )
                    {
                        // A refused location permission closes the screen, since scanning cannot
                        // work without it.
                        finish();
                    }
                    else
                    {
                        // Granted: starts the scan that toggleBleScan gave up on when it asked for
                        // the permission.
                        toggleBleScan( true );
                    }

                    break;
                default:
                    // Any other request code is passed on to the superclass.
                    super.onRequestPermissionsResult( requestCode ,permissions ,grantResults );
            }
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // do not search any LE device when we are in background
        toggleBleScan( false );
        // Both refresh timers are stopped here and posted again by onResume.
        mHandler.removeCallbacks( runnableRefreshConnected );
        mHandler.removeCallbacks( mRefreshAdapter );

        // unregisterReceiver throws if the receiver is not registered, for example when the
        // runnable posted in onResume had not yet run; that exception is ignored.
        try
        {
            unregisterReceiver( mBroadcast );
        }
        catch( Exception ex ){}
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Reset on every resume so rows, dialogs and intents use this instance.
        mContext = this;

        // Rebuilt now so the connected count checked in the posted runnable is current.
        mConnectedDeviceAdapter.notifyDataSetInvalidated();

        // The available list starts empty on every resume, and the scan started below fills it
        // again.
        mAvailableDeviceAdapter.clear();

        // Deferred to the handler, so the Bluetooth check, receiver registration and first refresh
        // run after onResume returns.
        mHandler.post( new Runnable()
                {
            @Override public void run()
            {
                BluetoothAdapter mBluetoothAdapter = getBluetoothAdapter();

                // With no adapter, the Bluetooth checks are skipped, but the receiver is still
                // registered and the refresh still scheduled.
                if( mBluetoothAdapter != null )
                {
                    if( !mBluetoothAdapter.isEnabled() )
                    {
                        // Built once and reused on later resumes while Bluetooth stays off.
                        if( mPermissionDialog == null )
                        {
                            mPermissionDialog = new Dialog( mContext ,R.style.AirPlanDialog );
                            mPermissionDialog.setContentView( R.layout.dialog_r2_template );
                            ( (TextView) mPermissionDialog.findViewById( R.id.dialog_title ) ).setText( R.string.dialog_button_ble_permission_title );
                            ( (TextView) mPermissionDialog.findViewById( R.id.dialog_content ) ).setText( R.string.dialog_button_ble_permission_content );
                            mPermissionDialog.setCanceledOnTouchOutside( false );

                            mPermissionDialog.findViewById( R.id.dialog_button_accept ).setClickable( true );
                            mPermissionDialog.findViewById( R.id.dialog_button_decline ).setClickable( true );

                            mPermissionDialog.findViewById( R.id.dialog_button_accept ).setOnClickListener( new View.OnClickListener()
                                    {
                                @Override
                                public void onClick( View v )
                                {
                                    BluetoothAdapter mBluetoothAdapter = getBluetoothAdapter();

                                    if( !mBluetoothAdapter.isEnabled() )
                                    {
                                        // Asks the system to turn Bluetooth on; no scan is started
                                        // here, so searching waits for the search button or the
                                        // next onResume.
                                        mBluetoothAdapter.enable();
                                    }

                                    mPermissionDialog.dismiss();
                                }

                                    } );

                            mPermissionDialog.findViewById( R.id.dialog_button_decline ).setOnClickListener( new View.OnClickListener()
                                    {
                                @Override
                                public void onClick( View v )
                                {
                                            // Declining to turn on Bluetooth closes the screen.
                                            DeviceCenterActivity.this.finish();
                                }

                                    } );
                        }

                        mPermissionDialog.show();
                    }
                    else if( mBluetoothAdapter != null && !bScanMode )
                    {
                        // Bluetooth is already on, so searching starts automatically unless a scan
                        // is already running.
                        toggleBleScan( true );
                    }
                }

                // Registered on each resume and unregistered in onPause, so the two calls stay
                // paired.
                registerReceiver( mBroadcast ,new IntentFilter( BluetoothAdapter.ACTION_STATE_CHANGED ) );

                //hide connected devices section if empty
                if( mConnectedDeviceAdapter.getCount() == 0 )
                {
                    // Hides the connected section when no device is bound, as ListenerAddDevice
                    // does after a bind.
                    if( mConnectedDeviceLayout != null )mConnectedDeviceLayout.setVisibility( View.GONE );
                }
                else
                {
                    if( mConnectedDeviceLayout != null )mConnectedDeviceLayout.setVisibility( View.VISIBLE );
                }

                // The first available-list refresh comes 10 s after resume; the runnable then
                // repeats itself.
                mHandler.postDelayed( mRefreshAdapter ,ADAPTOR_REFRESH_TIMEOUT );
            }

                } );

        // The connected list is rebuilt 3 s after resume and every 3 s after that.
        mHandler.postDelayed( runnableRefreshConnected ,3000 );
    }

    /**
     * When android back button is pressed, this function will be called
     * Jump to HomeActivity Class
     */
    @Override
    public void onBackPressed()
    {
        try
        {
            // Back opens HomeActivity explicitly and finishes this one, so this screen does not
            // stay in the back stack.
            Intent intent = new Intent( mContext ,HomeActivity.class );
            startActivity( intent );
            finish();
        }
        catch( Exception ex )
        {
            // A failure to start HomeActivity is only printed, and this screen then stays open.
            ex.printStackTrace();
        }
    }

    /**
     * Carries one scan result from the scan callback to the handler thread.
     */
    class MacAddressRunnable implements Runnable
    {
        private String mMacAddress;
        /**
         * Shadows the activity's mRSSI map inside this class.
         */
        private int mRSSI;

        MacAddressRunnable( String macAddress, int rssi )
        {
            mMacAddress = macAddress;
            mRSSI = rssi;
        }

        /**
         * Adds the scanned device to the available device list.
         */
        @Override
        public void run()
        {
            // Runs on the handler thread, where all changes to the available list are made.
            mAvailableDeviceAdapter.addMacAddress( mMacAddress ,mRSSI );
        }
    }

    /**
     * Stops the BLE scan once the search timeout has elapsed.
     */
    Runnable mSearchTimeoutRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            // Checks the mode first so that a search the user already stopped is not toggled
            // again.
            if( bScanMode )
            {
                toggleBleScan( false );
            }
        }
    };

    /**
     * Lists the addresses of scanned devices that are not yet bound, with the strongest signal
     * first, and keeps the scroll position steady across re-sorts.
     */
    class AvailableAdapter extends BaseAdapter
    {
        /**
         * Addresses in display order; the sort in notifyDataSetInvalidated reorders this list in
         * place.
         */
        List<String> mMacAddress = new ArrayList<String>();
        /**
         * Set when a listed device is seen again; every full invalidate clears it.
         */
        boolean bUpdateNeeded = false;

        /**
         * Last ListView that asked for a row; stays null until the first row is drawn, and until
         * then no scroll position is restored.
         */
        ListView mParentView = null;

        @Override
        public int getCount()
        {
            return mMacAddress == null ? 0 : mMacAddress.size();
        }

        @Override
        public Object getItem(int position)
        {
            // A position past the end yields an empty string, which getView then shows as the
            // title.
            return mMacAddress != null && position < mMacAddress.size() ? mMacAddress.get( position ) : "";
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            ViewHolder vh = new ViewHolder();

            // Same inflate and holder pattern as the connected list, with the add icon in place of
            // the settings icon.
            if( convertView == null )
            {
                convertView = LayoutInflater.from( mContext ).inflate( R.layout.item_device_center_available ,parent ,false );
                vh.title = (TextView) convertView.findViewById( android.R.id.title );
                vh.subtitle = (TextView) convertView.findViewById( android.R.id.summary );

                vh.iv = (ImageView) convertView.findViewById( R.id.device_center_add );
                if( vh.iv != null )
                {
                    convertView.setClickable( true );
                }

                convertView.setTag( vh );
            }
            else
                vh = (ViewHolder) convertView.getTag();

            String mac = (String) getItem( position );
            vh.title.setText( mac );
            String s = mac;

            // A device that was once bound may still have a stored name, which then replaces the
            // address as the title.
            SharedPreferences mBleSettings = getSharedPreferences( "DEVICE_" + mac ,MODE_MULTI_PROCESS );
            String name = mBleSettings.getString( "name" ,"" );
            if( name != null && name.length() > 0 )
            {
                vh.title.setText( name );
            }

            if( vh.subtitle != null )
            {
                // Entries come from the scan callback, which stores the RSSI before posting, so
                // the formatted subtitle is the usual case.
                if( mRSSI.containsKey( mac ) )
                {
                    s = String.format( mAvailableDeviceDescription ,mac ,mRSSI.get( mac ) );
                }

                vh.subtitle.setText( s );
            }

            if( vh.iv != null )
            {
                // A tap binds the device through ListenerAddDevice.
                convertView.setOnClickListener( new ListenerAddDevice( mac ) );
            }

            // Remembered so that notifyDataSetInvalidated can restore the scroll position after a
            // re-sort.
            mParentView = (ListView) parent;

            return convertView;
        }

        public void addMacAddress( String macAddress, Integer rssi )
        {
            // Duplicates are not added; they only mark the list for the next 10 s refresh, so a
            // device heard five times in 10 s causes one re-sort instead of five.
            if( mMacAddress.contains( macAddress ) )
            {
                bUpdateNeeded = true;
            }
            else
            {
                SharedPreferences mCurrentBleSetting = getSharedPreferences( "DEVICE_" + macAddress ,MODE_MULTI_PROCESS );

                // Bound devices are never listed, which keeps a device from showing up in both
                // lists.
                if( mCurrentBleSetting == null || !mCurrentBleSetting.getBoolean( "bind", false ) )
                {
                    mMacAddress.add( macAddress );

                    // A new device is shown at once, sorted into place.
                    notifyDataSetInvalidated();
                }
            }
        }

        public void clear()
        {
            // Called when a search starts and on every resume.
            mMacAddress.clear();
            notifyDataSetInvalidated();
        }

        public void removeMacAddress( String macAddress )
        {
            if( mMacAddress.contains( macAddress ) )
            {
                mMacAddress.remove( macAddress );
            }

            // Invalidates even when the address was not listed, so the list is redrawn in either
            // case.
            notifyDataSetInvalidated();
        }

        @Override
        public void notifyDataSetInvalidated()
        {
            // Sort so that devices are in order with signal strength
            Collections.sort( mMacAddress ,new Comparator<String>()
                    {
                @Override
                public int compare( String lhs ,String rhs )
                {
                    // A device without a stored RSSI counts as 0, which sorts it ahead of any real
                    // reading, since readings are negative.
                    int leftSignalStrength = 0;
                    int rightSignalStrength = 0;

                    if( mRSSI.containsKey( lhs ) )
                    {
                        leftSignalStrength = mRSSI.get( lhs ).intValue();
                    }

                    if( mRSSI.containsKey( rhs ) )
                    {
                        rightSignalStrength = mRSSI.get( rhs ).intValue();
                    }

                    // Sorts in descending order: for A at -40 and B at -70, compare(A, B) = -70 -
                    // (-40) = -30, so A comes first.
                    return rightSignalStrength - leftSignalStrength;
                }

                    } );

            // Both stay -1 when no ListView has drawn a row yet, which skips the restore below.
            int index = -1;
            int top = -1;

            if( mParentView != null )
            {
                index = mParentView.getFirstVisiblePosition();

                View v = mParentView.getChildAt( 0 );
                // Offset of the first visible row; an empty list gives 0.
                top = ( v == null ) ? 0 : v.getTop();
            }

            // Redraws from the new order; the saved position is put back after this call.
            super.notifyDataSetInvalidated();

            // Cleared here, so a pending refresh that happens while a new device is being added is
            // covered by the same redraw.
            bUpdateNeeded = false;

            if( index >= 0 )
            {
                // For example, a first visible position of 3 with a top of -12 is restored as
                // setSelectionFromTop(3, -12), so the view does not jump while rows move.
                mParentView.setSelectionFromTop( index ,top );
            }

        }

        public void notifyDataSetInvalidatedIfNeeded()
        {
            // Called by mRefreshAdapter every 10 s.
            if( bUpdateNeeded )
                notifyDataSetInvalidated();
        }

        class ViewHolder
        {
            TextView title;
            TextView subtitle;
            ImageView iv;
        }

        };

    /**
     * Binds a device described by a JSON object without needing this screen. It reads the required
     * keys "bleMac", "name", "mac" and "historyFrom" and the optional keys "modelName",
     * "aopDeviceId", "position" and "eddystone". It returns a device object on success and null if
     * any required key is missing or has the wrong type.
     */
    public static IOTBeltaRiaDevice addDeviceByJSON(Context context, JSONObject jobj)
    {
        SharedPreferences mShrdPrefSetting = context.getSharedPreferences( "R2Sensors" ,Context.MODE_MULTI_PROCESS );
        // Copied so the stored set is not changed in place, as in ListenerAddDevice.
        Set<String> macAddressSet = new HashSet<String>( mShrdPrefSetting.getStringSet( "BleAddresses" ,new HashSet<String>() ) );
        try
        {
            String bleMac = jobj.getString( "bleMac" );
            // Upper-casing makes "aa:bb:…" and "AA:BB:…" map to one preferences file, matching the
            // upper-case form Android reports for scanned addresses.
            bleMac = bleMac.toUpperCase();

            logHelper( Log.DEBUG, "addDeviceByJSON." + bleMac );

            // The address set is written before the device's own keys are read; if "name", "mac"
            // or "historyFrom" then fails, the address stays in the set but the device's
            // preferences are not applied, so it is not shown as bound.
            if( !macAddressSet.contains( bleMac ) )
            {
                macAddressSet.add( bleMac );

                SharedPreferences.Editor editor = mShrdPrefSetting.edit();

                // As in ListenerAddDevice, only the address set is written; every other key in
                // "R2Sensors" is kept.
                editor.putStringSet( "BleAddresses" ,macAddressSet );
                editor.apply();
            }

            SharedPreferences mBleSettings = context.getSharedPreferences( "DEVICE_" + bleMac ,Context.MODE_MULTI_PROCESS );
            SharedPreferences.Editor editor = mBleSettings.edit();
            // Unlike ListenerAddDevice, this does not write a "connect" key.
            editor.putBoolean( "bind" ,true );

            String sDeivceName = jobj.getString( "name" );
            // An empty name leaves any earlier stored name in place, although the returned device
            // still gets the empty name.
            if( sDeivceName != null && sDeivceName.length() > 0 )
            {
                editor.putString( "name" ,jobj.getString( "name" ));
            }

            // The JSON field "mac" is stored as "WifiMac", separately from the Bluetooth address.
            editor.putString( "WifiMac",jobj.getString( "mac" ) );
            editor.putLong( "historyFrom", jobj.getLong( "historyFrom" ) );
            // Writing false here is what lets removeDeviceByJSON unbind this device later; its
            // default for a missing key is true.
            editor.putBoolean( "bluetoothOnly",false );

            // When no model name is given, a fixed display name is written.
            if( jobj.has( "modelName" ) )
                editor.putString( "displayName", jobj.getString( "modelName" ) );
            else
                editor.putString( "displayName", "AM100" );

            if( jobj.has( "aopDeviceId" ) )
                editor.putString( "aopDeviceId", jobj.getString( "aopDeviceId" ) );

            if( jobj.has( "position" ) )
                editor.putString( "position", jobj.getString( "position" ) );

            // The nested object is stored as JSON text under "eddystone".
            if( jobj.has( "eddystone" ) )
                editor.putString( "eddystone", jobj.getJSONObject( "eddystone" ).toString() );

            // All the device keys are applied together, and only once every required read above
            // has succeeded.
            editor.apply();

            // The returned object carries only the address, name and Wi-Fi address.
            IOTBeltaRiaDevice mDevice = new IOTBeltaRiaDevice();

            mDevice.setMac( bleMac );
            mDevice.setName( sDeivceName );
            mDevice.setWifiMac( jobj.getString( "mac" ) );

            return mDevice;
        }
        catch(Exception ex)
        {
            logHelper( Log.ERROR, "addDeviceByJSON." + ex.toString() );
        }

        return null;
    }

    /**
     * Unbinds a device described by JSON. It returns false when its "bluetoothOnly" value is true
     * or was never written, which is the case for devices bound only by tapping them on this
     * screen, and true otherwise, including when reading "bleMac" fails.
     */
    public static boolean removeDeviceByJSON(Context context, JSONObject jobj)
    {
        try
        {
            // As in addDeviceByJSON, the address is upper-cased so it matches the case used when
            // it was stored.
            String bleMac = jobj.getString( "bleMac" );
            bleMac = bleMac.toUpperCase();

            SharedPreferences mBleSettings = context.getSharedPreferences( "DEVICE_" + bleMac ,Context.MODE_MULTI_PROCESS );
            // The default of true means a device file without this key is left unchanged.
            if( mBleSettings.getBoolean( "bluetoothOnly", true ) )
            {
                logHelper( Log.DEBUG, "removeDeviceByJSON:bluetoothOnly");
                return false;
            }

            SharedPreferences.Editor editor = mBleSettings.edit();

            // Stored values and the "aopDeviceId" key are removed, and historyFrom is set to -1.
            editor.remove( "values" );
            editor.remove( "aopDeviceId" );
            // The address stays in the address set; setting bind to false is enough for the
            // connected list to drop it and for scans to list it as available again.
            editor.putBoolean( "bind" ,false );
            editor.putBoolean( "bluetoothOnly", false );
            editor.putLong( "historyFrom", -1 );

            editor.apply();
        }
        catch(Exception ex)
        {
        }

        return true;
    }

    public static void checkDeviceByJSON(Context context, JSONObject jobj)
    {
        try
        {
            // Updates the stored details of a device that may already be bound, without changing
            // bind, the address set or "WifiMac"; "bleMac", "name" and "historyFrom" must be
            // present.
            String bleMac = jobj.getString( "bleMac" );
            bleMac = bleMac.toUpperCase();
            SharedPreferences mBleSettings = context.getSharedPreferences( "DEVICE_" + bleMac ,Context.MODE_MULTI_PROCESS );
            SharedPreferences.Editor editor = mBleSettings.edit();

            String sDeivceName = jobj.getString( "name" );
            if( sDeivceName != null && sDeivceName.length() > 0 )
            {
                // As in addDeviceByJSON, an empty name keeps the stored one.
                editor.putString( "name" ,jobj.getString( "name" ));
            }

            editor.putLong( "historyFrom", jobj.getLong( "historyFrom" ) );

            if( jobj.has( "aopDeviceId" ) )
                editor.putString( "aopDeviceId", jobj.getString( "aopDeviceId" ) );

            if( jobj.has( "position" ) )
                editor.putString( "position", jobj.getString( "position" ) );

            // Unlike addDeviceByJSON, no default display name is written when "modelName" is
            // absent, so the stored one stays.
            if( jobj.has( "modelName" ) )
                editor.putString( "displayName", jobj.getString( "modelName" ) );

            if( jobj.has( "eddystone" ) )
                editor.putString( "eddystone", jobj.getJSONObject( "eddystone" ).toString() );

            // A failed read throws before this point, so no change is applied at all.
            editor.apply();
        }
        catch(Exception ex)
        {
            logHelper( Log.ERROR, ex.toString() );
        }

    }
}
