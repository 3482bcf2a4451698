package com.galdador.aop.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.galdador.aop.debug.L;
import com.galdador.aop.serviceclient.CcdiClient;

import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Product registration of this device on the signed-in user's profile, at the cloud's OPS service
 * (through the SDK's client). It is done once a device; a failed try leaves the retry flag set.
 * The vendor's own registration app, where it is installed, registers the device by itself.
 */
public final class ProductUtils {
    private static final String TAG = "ProductUtils";

    /**
     * These preference names hold the stored state; renaming either one loses what earlier runs
     * saved.
     */
    private static final String PREFERENCE_DEVICE_REGISTERED = "com.galdador.aop.pref.DEVICE_REGISTERED";
    private static final String PREFERENCE_DEVICE_REGISTER_RETRY = "com.galdador.aop.pref.DEVICE_REGISTER_RETRY";
    private static final String PACKAGENAME_REGISTRATION = "com.galdador.registration";
    private static final String OPS_API_REGISTER_PRODUCT = "json/registerProduct";

    private ProductUtils() {
    }

    public static boolean isDeviceRegistered(Context context) {
        return GlobalPreferencesManager.getBoolean(context, PREFERENCE_DEVICE_REGISTERED, false);
    }

    public static boolean isAcerRegistrationExist(Context context) {
        try {
            // Flags 0 only asks whether the package exists; NameNotFoundException means it is not
            // installed.
            context.getPackageManager().getPackageInfo(PACKAGENAME_REGISTRATION, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static void setDeviceRegisterRetry(Context context, boolean retry) {
        GlobalPreferencesManager.putBoolean(context, PREFERENCE_DEVICE_REGISTER_RETRY, retry);
    }

    /**
     * Registers the device when registerDevice is set; sendEmail asks the service to mail the user
     * a confirmation. The profile fields may be null (sign-in passes only the credentials).
     */
    public static void registerDevice(Context context, String email, String password,
            String firstName, String lastName, String region, String language,
            boolean registerDevice, boolean contactAgreement, boolean sendEmail) {
        // When not asked to register, both flags are left as they are.
        if (!registerDevice) {
            return;
        }
        boolean registered = false;
        // A null client means no request is sent; that counts as a failure, so the retry flag gets
        // set.
        CcdiClient client = CcdiClient.getInstance();
        try {
            // Null fields become empty parameters through encode(). The two booleans are sent as
            // "true" or "false".
            String postData = "userEmail=" + encode(email) + "&userPwd=" + encode(password)
                    + "&userFirstName=" + encode(firstName) + "&userLastName=" + encode(lastName)
                    + "&countryCode=" + encode(region) + "&language=" + encode(language)
                    + "&manufacturer=" + encode(Build.MANUFACTURER) + "&model=" + encode(Build.MODEL)
                    + "&serialNumber=" + encode(Build.SERIAL)
                    + "&contactAgreement=" + contactAgreement + "&sendEmail=" + sendEmail;
            CcdiClient.HttpBaseResponse response = client == null ? null
                    : client.sendInfraHttpRequest(OPS_API_REGISTER_PRODUCT, postData, "POST");
            // All four checks must pass. A reply that is not JSON throws, is caught below and
            // counts as a failure.
            registered = response != null && response.errCode == 0 && response.httpResponseCode == 200
                    && new JSONObject(response.httpResponse).optInt("statusCode", -1) == 0;
        } catch (Exception e) {
            L.e(TAG, "registerDevice failed", e);
        }
        L.i(TAG, "registerDevice: registered = " + registered);
        // This flag is only ever set to true here, never cleared.
        if (registered) {
            GlobalPreferencesManager.putBoolean(context, PREFERENCE_DEVICE_REGISTERED, true);
        }
        // Retry is the inverse of this attempt's outcome, and is also set after an exception.
        setDeviceRegisterRetry(context, !registered);
    }

    private static String encode(String value) throws UnsupportedEncodingException {
        // Null becomes "". The platform always supports UTF-8, so the declared exception is not
        // expected.
        return value == null ? "" : URLEncoder.encode(value, "UTF-8");
    }
}
