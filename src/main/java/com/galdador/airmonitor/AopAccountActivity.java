/*
 * Signs the user in to or out of a cloud account through CcdiClient and the AOP helper, then
 * stores the result and closes. onCreate turns intent extras into trigger flags. While any flag is
 * set, onResume posts runnableAOPInit, which checks permissions on Android 6.0 and later and
 * initialises the SDK. Then, from the login state and the flags, it starts a login, fetches the
 * user's id and name (getAopUserInfo), or unlinks and logs out (aopLogout, then aopLogoutDone).
 * The account id and name are written to the "AOP_ACCOUNT" preferences. Each path ends in finish()
 * or in an alert whose button calls finish().
 */
package com.galdador.airmonitor;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.galdador.aop.accounts.AccountApi;
import com.galdador.aop.exception.AcerCloudException;
import com.galdador.aop.exception.AcerCloudIllegalArgumentException;
import com.galdador.aop.exception.AcerCloudIllegalStateException;
import com.galdador.aop.serviceclient.CcdiClient;
import com.beltaria.aop.AOP;
import com.beltaria.data.R2DatabaseHelper;
import com.beltaria.ui.R2Activity;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.slf4j.LoggerFactory;

public class AopAccountActivity extends R2Activity {
    static {
        // TAG and LOG are not declared in this class; this block sets them from this class's
        // simple name.
        TAG = AopAccountActivity.class.getSimpleName();
        LOG = LoggerFactory.getLogger(TAG);
    }

    private CcdiClient mCcdiClient;
    /**
     * Set only after initSDK reports 0; onDestroy reads it to decide whether deInitSDK is needed.
     */
    private boolean mIsSDKInit = false;
    private boolean mIsSignedIn = false;
    TextView buttonLogin;
    TextView buttonLogout;
    TextView tvAccountName;
    /**
     * userAccount and userId are filled by getAopUserInfo's background work and read in its
     * onPostExecute; -1 and "" stand for no account.
     */
    String userAccount;
    long userId;

    /**
     * The trigger flags select what runnableAOPInit does after the SDK is ready.
     * triggerCheckUserAccount is set after a login is started, so the next resume reads the new
     * account.
     */
    boolean triggerLogin;
    boolean triggerCheckUserAccount;
    boolean triggerLogout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_aop_account);

        triggerLogin = false;
        triggerLogout = false;

        tvAccountName = (TextView) findViewById(R.id.textViewName);
        buttonLogin = (TextView) findViewById(R.id.buttonAOPLogin);
        buttonLogout = (TextView) findViewById(R.id.buttonAOPLogout);

        // Both buttons start disabled and invisible; later code only changes whether they are
        // enabled.
        if (buttonLogin != null) {
            buttonLogin.setEnabled(false);
            buttonLogin.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    triggerLogin = true;
                    handler.post(runnableAOPInit);
                }
            });
            buttonLogin.setVisibility(View.INVISIBLE);
        }
        if (buttonLogout != null) {
            buttonLogout.setEnabled(false);
            buttonLogout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    aopLogout();
                }
            });
            buttonLogout.setVisibility(View.INVISIBLE);
        }
        handler = new Handler(getMainLooper());
        Intent intent = getIntent();
        if (intent != null) {
            // With no extras, login is true and logout is false. With only "logout"=true, login
            // still defaults to true, so a user who is not signed in gets a login started rather
            // than aopLogoutDone.
            triggerLogin = intent.getBooleanExtra("login", true);
            triggerLogout = intent.getBooleanExtra("logout", false);
        }
        // Whenever logout is not requested, login is forced on, even when the intent is null or
        // asks for login=false.
        if (!triggerLogout) {
            triggerLogin = true;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LOG.info("HomeActivity:onDestroy");

        // The SDK is de-initialised only if init succeeded; a state exception is printed and
        // destruction continues.
        if (null != mCcdiClient) {
            if (mIsSDKInit) {
                try {
                    mCcdiClient.deInitSDK();
                } catch (AcerCloudIllegalStateException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    Handler handler ;
    @Override
    protected void onResume() {
        super.onResume();
        // On the first resume at least one flag is always set, because of the forcing in onCreate.
        // Once all flags are false, for example after a permission denial, resuming just closes
        // the screen.
        if (triggerLogin || triggerLogout || triggerCheckUserAccount) {
            handler.postDelayed(runnableAOPInit, 300);
            showProgressDialog(R.string.waiting_byoc_data);
        } else {
            finish();
        }

    }
    
    Runnable runnableAOPInit = new Runnable() {
        @Override
        public void run() {
            logHelper(Log.INFO, "runnableAOPInit start");
            // Without the permission on API 23 and later, the run stops after the request.
            // onRequestPermissionsResult posts this runnable again if the request is granted.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                logHelper(Log.INFO, "SDK_INT >= 23");
                if (!AOP.checkAOPPermission(AopAccountActivity.this)) {
                    AOP.requireAOPPermission(AopAccountActivity.this, true);
                    return;
                } else {
                    logHelper(Log.INFO, "checkAOPPermission done");
                }
            }

            // The client is created once and reused each time this runnable is run again.
            if (mCcdiClient == null) {
                mCcdiClient = new CcdiClient(getApplicationContext());
            }
            // Initialize SDK
            try {
                logHelper(Log.INFO,"BYOC:initSDK(PartnerId)->" + getString(R.string.aop_partner_id));
                logHelper(Log.INFO,"BYOC:initSDK(TitleId)->" + getString(R.string.aop_app_title_id));
                mCcdiClient.initSDK(
                        new CcdiClient.OnSDKInitListener() {
                            @Override
                            public void onResult(int result) {
                                logHelper(Log.INFO,"BYOC:initSDK-onResult:" + String.valueOf(result));
                                // 0 means success; any other result is shown as a formatted error
                                // alert.
                                if (result == 0) {
                                    // Success
                                    mIsSDKInit = true;
                                    try {
                                        mIsSignedIn = mCcdiClient.isLoggedIn();
                                        logHelper(Log.INFO,"BYOC:mCcdiClient.isLoggedIn:" + String.valueOf(mIsSignedIn));
                                        AccountApi aapi = new AccountApi(mContext);
                                        // Signed in with logout requested leads to aopLogout;
                                        // signed in otherwise leads to fetching the account. Not
                                        // signed in with login requested starts a login. Not
                                        // signed in with only logout requested clears local data
                                        // through aopLogoutDone. Anything else closes the screen.
                                        if (mIsSignedIn) {
                                            if (triggerLogout) {
                                                triggerLogout = false;
                                                aopLogout();
                                            } else
                                                getAopUserInfo();
                                        } else if (triggerLogin) {
                                            logHelper(Log.INFO,"BYOC:AOP.login");
                                            AOP.login(getApplicationContext(), 4001);
                                            // Swapping triggerLogin for triggerCheckUserAccount
                                            // makes the next onResume run init again. The
                                            // signed-in branch then calls getAopUserInfo.
                                            triggerLogin = false;
                                            triggerCheckUserAccount = true;
                                        } else if (triggerLogout) {
                                            aopLogoutDone();
                                        } else {
                                            finish();
                                        }
                                    } catch (AcerCloudException e) {
                                        e.printStackTrace();
                                        final String msg = "BYOC:isLoggedIn failed->" + e.toString();
                                        logHelper(Log.ERROR, msg);
                                        // The alert's button closes the screen.
                                        showAlertDialog(msg, new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                finish();
                                            }
                                        }, null);
                                    }
                                } else {
                                    String msg = String.format("BYOC:initSDK error: %d", result);
                                    logHelper(Log.ERROR,msg);
                                    showAlertDialog(msg, new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            finish();
                                        }
                                    }, null);
                                }
                            }
                        },
                        false);
            } catch (AcerCloudIllegalArgumentException e) {
                // initSDK can also throw before any callback arrives; both exception types get the
                // same alert.
                e.printStackTrace();
                final String msg="BYOC:initSDK  failed->" + e.toString() ;
                logHelper(Log.ERROR,msg);
                showAlertDialog(msg, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                }, null);
            } catch (AcerCloudIllegalStateException e) {
                e.printStackTrace();
                final String msg="BYOC:initSDK  failed->" + e.toString() ;
                logHelper(Log.ERROR, msg);
                showAlertDialog(msg, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                }, null);
            }

        }
    };
    /**
     * Clears every local trace of the account and then closes the screen, whether or not the
     * clearing steps succeed.
     */
    void aopLogoutDone() {
        try {
            logHelper(Log.INFO, "BYOC:aopLogoutDone.");
            // These two checks only log the remote login state; their exceptions are ignored.
            try {
                logHelper(Log.INFO,"BYOC:CcdiClient:isLoggedIn:" + String.valueOf(mCcdiClient.isLoggedIn()));
            } catch (AcerCloudException e1) {
            }
            try {
                AccountApi aapi = new AccountApi(mContext);
                logHelper(Log.INFO,"BYOC:AccountApi:isLoggedIn:" + String.valueOf(aapi.isLoggedIn()));
            } catch (Exception e1) {
            }
            // -1 and "" make the login button enabled and the logout button disabled, and the same
            // values are stored for other readers of "AOP_ACCOUNT".
            userId = -1;
            userAccount = "";
            if (buttonLogin != null)
                buttonLogin.setEnabled(userId <= 0);
            if (buttonLogout != null)
                buttonLogout.setEnabled(userId > 0);
            SharedPreferences aopPref = getSharedPreferences("AOP_ACCOUNT", Context.MODE_MULTI_PROCESS);
            SharedPreferences.Editor editor = aopPref.edit();
            editor.putLong("userId", userId);
            editor.putString("userAccount", userAccount);
            editor.apply();
            if (tvAccountName != null) {
                tvAccountName.setText(userAccount);
            }
            // The history table is emptied asynchronously and both callbacks do nothing, so
            // finish() below does not wait for the delete.
            R2DatabaseHelper.asyncSQLCommand(getApplicationContext(), "DELETE FROM tblAQXHistory", new R2DatabaseHelper.AsyncCommendCallback() {
                @Override
                public boolean success() {
                    return false;
                }

                @Override
                public void failure() {

                }
            });

            // For each address in the "BleAddresses" set, only devices whose "bind" flag is true
            // get their history range reset to -1. A missing set skips the loop.
            Set<String> sensors = getSharedPreferences("R2Sensors", Context.MODE_MULTI_PROCESS).getStringSet("BleAddresses", null);
            if (sensors != null) {
                for (String address : sensors) {
                    SharedPreferences sp = getSharedPreferences("DEVICE_" + address, Context.MODE_MULTI_PROCESS);
                    if (sp != null && sp.getBoolean("bind", false)) {
                        editor = sp.edit();
                        editor.putLong("historyFrom", -1);
                        editor.putLong("historyTo", -1);
                        editor.apply();
                    }
                }
            }


            SharedPreferences prefSettings = PreferenceManager.getDefaultSharedPreferences(mContext);
            editor = prefSettings.edit();
            editor.putBoolean("SyncPushNotification", true);
            editor.apply();

        } catch (Exception e) {
        }
        finish();
    }

    /**
     * Replaces the current dialog with a progress dialog and runs the unlink and logout calls on a
     * background thread.
     */
    void aopLogout() {
        dismissDialog();
        showProgressDialog(R.string.waiting_byoc_data);
        logHelper(Log.INFO, "BYOC:aopLogout:AsyncTask");
        (new AsyncTask<Object, Void, Integer>() {
            @Override
            protected void onPostExecute(Integer integer) {
                // -1 shows an error alert that closes the screen on tap. Any other result runs
                // aopLogoutDone on the main thread.
                if (integer == -1) {
                    showAlertDialog(R.string.message_byoc_error, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            finish();
                        }
                    }, null);
                } else {
                    aopLogoutDone();
                }
            }

            @Override
            protected Integer doInBackground(Object... params) {
                int bRet = 0;
                try {
                    logHelper(Log.INFO,"BYOC:CcdiClient:isLoggedIn:" + String.valueOf(mCcdiClient.isLoggedIn()));
                    // The device list is only logged; the device is unlinked only if it is linked,
                    // and logged out only if it is still logged in.
                    if (mCcdiClient.isDeviceLinked()) {
                        final List<CcdiClient.DeviceInfo> mDevices = mCcdiClient.getDevices();
                        Iterator<CcdiClient.DeviceInfo> it = mDevices.iterator();
                        logHelper(Log.INFO,"BYOC:CcdiClient:getDeviceId:" + String.valueOf(mCcdiClient.getDeviceId()));
                        while (it.hasNext()) {
                            CcdiClient.DeviceInfo c = it.next();
                            logHelper(Log.INFO,"BYOC:CcdiClient:getDeviceName:" + c.name + ",id:" + String.valueOf(c.id) + ",status:" + String.valueOf(c.status));
                        }
                        logHelper(Log.INFO,"BYOC:CcdiClient:unlinkDevice:" + String.valueOf(mCcdiClient.unlinkDevice()));
                    }
                    if (mCcdiClient.isLoggedIn())
                        logHelper(Log.INFO,"BYOC:CcdiClient:logout:" + String.valueOf(mCcdiClient.logout()));
                } catch (AcerCloudException e) {
                    // An AcerCloudException from any of these calls stops the sequence and reports
                    // -1.
                    logHelper(Log.ERROR, e.toString());
                    e.printStackTrace();
                    bRet = -1;
                }
                return bRet;
            }
        }).execute();
    }

    /**
     * Reads the account id and name in the background, then on the main thread stores them,
     * updates the buttons and closes.
     */
    void getAopUserInfo() {
        (new AsyncTask<Object, Void, Integer>() {
            @Override
            protected void onPostExecute(Integer integer) {
                dismissProgressDialog();
                // A failed fetch or a negative id becomes -1 and "". For example, an id of 0 is
                // kept as 0: login stays enabled, logout disabled, and the OOBE flag is left
                // alone.
                if (integer != 0 || userId < 0) {
                    userId = -1;
                    userAccount = "";
                }
                if (buttonLogin != null)
                    buttonLogin.setEnabled(userId <= 0);
                if (buttonLogout != null)
                    buttonLogout.setEnabled(userId > 0);
                SharedPreferences aopPref = getSharedPreferences("AOP_ACCOUNT", Context.MODE_MULTI_PROCESS);
                SharedPreferences.Editor editor = aopPref.edit();
                editor.putLong("userId", userId);
                editor.putString("userAccount", userAccount);
                editor.apply();
                if (tvAccountName != null) {
                    tvAccountName.setText(userAccount);
                }

                // The OOBE flag is changed only for a positive id. A missing key defaults to true,
                // so it is written as false.
                if (userId > 0) {
                    SharedPreferences preferences = getSharedPreferences("GLOBAL", Context.MODE_MULTI_PROCESS);
                    if (preferences.getBoolean("OOBE", true)) {
                        editor = preferences.edit();
                        editor.putBoolean("OOBE", false); // disable OOBE once AOP login success
                        editor.apply();
                    }
                }
                finish();
            }

            @Override
            protected Integer doInBackground(Object... params) {
                int bRet = 0;
                try {
                    // If getUserName throws after getUserId succeeded, bRet becomes -1 and
                    // onPostExecute resets both fields.
                    userId = mCcdiClient.getUserId();
                    logHelper(Log.INFO,"BYOC:AOP User Id:" + String.valueOf(userId));
                    userAccount = mCcdiClient.getUserName();
                    logHelper(Log.INFO,"BYOC:AOP User Name:" + userAccount);
                } catch (AcerCloudException e) {
                    logHelper(Log.ERROR, e.toString());
                    bRet = -1;
                    e.printStackTrace();
                }
                return bRet;
            }
        }).execute();
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        logHelper(Log.INFO, "onRequestPermissionsResult");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            switch (requestCode) {
                case 4002:
                    logHelper(Log.INFO, "AOP.ACTIVITY_RESULT_AOP_ASK_PERMISSIONS");
                    // The result counts as granted only when the array is non-empty and every
                    // entry is granted. An empty array counts as a denial: all triggers are
                    // cleared and the screen closes.
                    boolean granted = grantResults.length > 0;
                    for (int r : grantResults) {
                        granted &= r == PackageManager.PERMISSION_GRANTED;
                    }
                    if (granted) {
                        handler.post(runnableAOPInit);
                    } else {
                        triggerLogin = false;
                        triggerLogout = false;
                        triggerCheckUserAccount = false;
                        finish();
                    }
                    break;
                default:
                    // Other request codes go to the parent class. Below API 23 this method does
                    // nothing beyond the log line.
                    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

}
