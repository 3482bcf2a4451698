/*
 * Sends POST requests to the device backend through one lazily created AsyncHttpClient and
 * converts server records into display-ready JSON. getServer builds that client once, with a
 * persistent cookie store, agent headers and the app version. Each request method posts BASE_URL
 * plus an endpoint through it, then reports through a ServiceCallback, a broadcast or
 * SharedPreferences. The toConnectStatusJSON, toUserEventJSON and toRecordJSON converters copy
 * selected fields, format numbers as strings and format second-based timestamps with
 * Utils.ISO8601Format, returning null when the MAC is missing or a value can't be read. The two
 * sync methods keep their state in preferences, so a later call can skip or narrow its request.
 */
package com.beltaria.services;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.galdador.airmonitor.R;
import com.beltaria.data.KnowledgeCategory;
import com.beltaria.util.Utils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * All members are static, so the HTTP client, the logger and the random source are shared by every
 * caller in the process.
 */
public class BeltariaService {
    /**
     * Tag for Android logcat output; logHelper and the request methods write under it, while LOG
     * sends the same text to slf4j.
     */
    private static final String TAG = "BeltariaService";

    /**
     * APIs
     */
    public static final String BASE_URL = "https://www.iot-vendor.example/iotService/deviceR2/";
    /**
     * These endpoint values are relative paths; the request methods below append the ones they use
     * to BASE_URL, for example BASE_URL + END_POINT_QUERY_DEVICE.
     */
    public static final String END_POINT_GET_KNOWLEDGE_CENTER = "knowledgeCenter/queryKnowledgeCenter.php";
    public static final String END_POINT_GET_MESSAGES = "services/queryMessages.php";
    public static final String END_POINT_PING_LINK = "services/tick.php";
    public static final String END_POINT_FIRMWARE_VERSION = "firmware/version.php";
    /**
     * Unlike the other endpoints, this value is a complete URL, so it must not be prefixed with
     * BASE_URL.
     */
    public static final String END_POINT_WIFI_FIRMWARE_PATH = "https://api.cloud-vendor.example/cloud/v1/softwareUpdateMetadata?appId=YOUR_APP_ID";
    public static final String END_POINT_SAVE_DEVICE = "beltaria/device.php";
    public static final String END_POINT_CLEAR_NOTIFICATION_TOKEN = "pushNotification/clearToken.php";
    public static final String END_POINT_QUERY_DEVICE = "beltaria/query.php";
    public static final String END_POINT_QUERY_DEVICE_HISTORY = "beltaria/history.php";
    public static final String END_POINT_SET_NOTIFICATION_TOKEN = "pushNotification/setToken.php";
    /**
     * Error Codes
     */
    public static class ServerRet {
        /**
         * The server reports its outcome in a "ret" string; the sync code compares it to OK
         * ignoring case, and only that value leads to any stored state change.
         */
        public static String OK = "RET_OK";                         // operation successful
        public static String INTERNAL_ERROR = "RET_INTERNAL_ERROR"; // internal error
        public static String INVALID_PARAM = "RET_INVALID_PARAM";   // wrong parameter
    }

    /**
     * for logging
     */
    private static final Logger LOG = LoggerFactory.getLogger(BeltariaService.class);

    /**
     * Used to decode the knowledge center response; the other handlers decode by the charset name
     * "UTF-8" instead, inside a catch-all block.
     */
    public static final Charset UTF8_CHARSET = Charset.forName("UTF-8");
    /**
     * Created by getServer and then reused for every request, so headers set on it, such as
     * Accept-Encoding in syncKnowledgeCenterFromServer, stay in effect for later calls.
     */
    private static AsyncHttpClient mAsyncHttpClient = null;

    // random source for nextSessionId
    private static SecureRandom random = new SecureRandom();

    public static AsyncHttpClient getServer(Context context) {
        // Only the first call's context is used: it supplies the cookie store and the package
        // info, and later contexts are ignored because the client already exists.
        if (mAsyncHttpClient == null) {
            mAsyncHttpClient = new AsyncHttpClient();

            /** setup persist cookie **/
            PersistentCookieStore myCookieStore = new PersistentCookieStore(context);
            // The cookie store keeps server cookies in app storage, so a session cookie survives
            // process restarts and is sent with later requests.
            mAsyncHttpClient.setCookieStore(myCookieStore);
            mAsyncHttpClient.setUserAgent("AirPlan android APP");
            mAsyncHttpClient.addHeader("mobile_agent", "R2 android APP");
            // The timeout is given in milliseconds: 60 * 1000 = 60000, or one minute.
            mAsyncHttpClient.setTimeout(60 * 1000);

            PackageInfo pInfo;
            try {
                pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                mAsyncHttpClient.addHeader("mobile_agent_version", pInfo.versionName);
            } catch (PackageManager.NameNotFoundException e) {
                LOG.error("Cannot retrvie app version." + e.toString());
            }
        } // end mAsyncHttpClient

        return mAsyncHttpClient;
    } // end getServer

    /**
     * Returns a new object with MAC plus whichever of latitude, longitude, connectStatus and
     * createDatetime the record has; absent fields are omitted, not set to defaults.
     */
    public static JSONObject toConnectStatusJSON(JSONObject JSONRecord) {
        JSONObject jsonObject = new JSONObject();
        try {
            // A record without macAddress, or with an empty one, yields null rather than an empty
            // object, so callers must null-check the result.
            if (JSONRecord.has("macAddress") && JSONRecord.getString("macAddress").length() != 0) {

                jsonObject.put("MAC", JSONRecord.getString("macAddress"));

                if (JSONRecord.has("latitude")) {
                    // Coordinates keep six decimals, e.g. 25.0330123 becomes "25.033012";
                    // String.format uses the default locale, so the decimal mark follows the
                    // device locale.
                    jsonObject.put("latitude", String.format("%.6f", JSONRecord.getDouble("latitude")));
                }

                if (JSONRecord.has("longitude")) {
                    jsonObject.put("longitude", String.format("%.6f", JSONRecord.getDouble("longitude")));
                }

                if (JSONRecord.has("connectStatus")) {
                    jsonObject.put("connectStatus", JSONRecord.getString("connectStatus"));
                }

                if (JSONRecord.has("createDatetime")) {
                    Date curDate = new Date();
                    // createDatetime is in seconds while Date expects milliseconds, hence the
                    // factor of 1000: 1500000000 becomes 1500000000000 ms before it is formatted.
                    curDate.setTime(JSONRecord.getLong("createDatetime") * 1000);
                    jsonObject.put("createDatetime", Utils.ISO8601Format.format(curDate));
                }
            } else {
                jsonObject = null;
            }
        } catch (JSONException e) {
            // Any read failure, such as a value that can't be parsed as a number, discards the
            // partly built object and returns null.
            jsonObject = null;
            LOG.error("toObject:ConnectStatusJSON -- error:" + e.toString());
        }
        return jsonObject;
    }

    /**
     * Builds an event object with id, MAC and each measurement the record carries, plus the
     * matching *_n fields, all as formatted strings.
     */
    public static JSONObject toUserEventJSON(JSONObject JSONRecord) {
        JSONObject jsonObject = new JSONObject();
        try {
            if (JSONRecord.has("macAddress") && JSONRecord.getString("macAddress").length() != 0) {

                // _id is read without a has() check, so a record lacking it throws here, and the
                // catch below turns the whole result into null.
                jsonObject.put("id", JSONRecord.getLong("_id"));
                jsonObject.put("MAC", JSONRecord.getString("macAddress"));

                if (JSONRecord.has("type")) {
                    // type is printed as a whole number, e.g. 3 becomes "3".
                    jsonObject.put("type", String.format("%d", JSONRecord.getLong("type")));
                }

                if (JSONRecord.has("issueDatetime")) {
                    Date curDate = new Date();
                    curDate.setTime(JSONRecord.getLong("issueDatetime") * 1000);
                    jsonObject.put("issueDatetime", Utils.ISO8601Format.format(curDate));
                }

                if (JSONRecord.has("description")) {
                    jsonObject.put("description", JSONRecord.getString("description"));
                }

                if (JSONRecord.has("psi")) {
                    // psi is rounded to a whole number with %.0f, e.g. 42.6 becomes "43", while
                    // the other readings keep two decimals, e.g. 12.3456 becomes "12.35".
                    jsonObject.put("psi", String.format("%.0f", JSONRecord.getDouble("psi")));
                }

                if (JSONRecord.has("so2")) {
                    jsonObject.put("so2", String.format("%.2f", JSONRecord.getDouble("so2")));
                }

                if (JSONRecord.has("co")) {
                    jsonObject.put("co", String.format("%.2f", JSONRecord.getDouble("co")));
                }

                if (JSONRecord.has("o3")) {
                    jsonObject.put("o3", String.format("%.2f", JSONRecord.getDouble("o3")));
                }

                if (JSONRecord.has("pm100")) {
                    jsonObject.put("pm100", String.format("%.2f", JSONRecord.getDouble("pm100")));
                }

                if (JSONRecord.has("pm25")) {
                    jsonObject.put("pm25", String.format("%.2f", JSONRecord.getDouble("pm25")));
                }

                if (JSONRecord.has("no2")) {
                    jsonObject.put("no2", String.format("%.2f", JSONRecord.getDouble("no2")));
                }

                if (JSONRecord.has("co2")) {
                    jsonObject.put("co2", String.format("%.2f", JSONRecord.getDouble("co2")));
                }

                if (JSONRecord.has("voc")) {
                    jsonObject.put("voc", String.format("%.2f", JSONRecord.getDouble("voc")));
                }

                if (JSONRecord.has("temperature")) {
                    jsonObject.put("temperature", String.format("%.2f", JSONRecord.getDouble("temperature")));
                }

                if (JSONRecord.has("humidity")) {
                    jsonObject.put("humidity", String.format("%.2f", JSONRecord.getDouble("humidity")));
                }

                // The *_n keys are copied under the same names and with the same precision as
                // their unsuffixed counterparts above, so psi_n is also rounded to a whole number.
                if (JSONRecord.has("psi_n")) {
                    jsonObject.put("psi_n", String.format("%.0f", JSONRecord.getDouble("psi_n")));
                }

                if (JSONRecord.has("so2_n")) {
                    jsonObject.put("so2_n", String.format("%.2f", JSONRecord.getDouble("so2_n")));
                }

                if (JSONRecord.has("co_n")) {
                    jsonObject.put("co_n", String.format("%.2f", JSONRecord.getDouble("co_n")));
                }

                if (JSONRecord.has("o3_n")) {
                    jsonObject.put("o3_n", String.format("%.2f", JSONRecord.getDouble("o3_n")));
                }

                if (JSONRecord.has("pm100_n")) {
                    jsonObject.put("pm100_n", String.format("%.2f", JSONRecord.getDouble("pm100_n")));
                }

                if (JSONRecord.has("pm25_n")) {
                    jsonObject.put("pm25_n", String.format("%.2f", JSONRecord.getDouble("pm25_n")));
                }

                if (JSONRecord.has("no2_n")) {
                    jsonObject.put("no2_n", String.format("%.2f", JSONRecord.getDouble("no2_n")));
                }

                if (JSONRecord.has("co2_n")) {
                    jsonObject.put("co2_n", String.format("%.2f", JSONRecord.getDouble("co2_n")));
                }

                if (JSONRecord.has("voc_n")) {
                    jsonObject.put("voc_n", String.format("%.2f", JSONRecord.getDouble("voc_n")));
                }

                if (JSONRecord.has("temperature_n")) {
                    jsonObject.put("temperature_n", String.format("%.2f", JSONRecord.getDouble("temperature_n")));
                }

                if (JSONRecord.has("humidity_n")) {
                    jsonObject.put("humidity_n", String.format("%.2f", JSONRecord.getDouble("humidity_n")));
                }

                if (JSONRecord.has("updateDatetime")) {
                    Date curDate = new Date();
                    // updateDatetime gets the same seconds-to-milliseconds conversion as
                    // issueDatetime.
                    curDate.setTime(JSONRecord.getLong("updateDatetime") * 1000);
                    jsonObject.put("updateDatetime", Utils.ISO8601Format.format(curDate));
                }
            } else {
                jsonObject = null;
            }
        } catch (JSONException e) {
            jsonObject = null;
            LOG.error("toObject:RecordJSON -- error:" + e.toString());
        }
        return jsonObject;
    }

    /**
     * Unlike the two converters above, this one renames keys to capitalized output names (psi to
     * PSI, battery to BatteryLevel, meatureDatetime to PublishTime) and emits no id.
     */
    public static JSONObject toRecordJSON(JSONObject JSONRecord) {
        JSONObject jsonObject = new JSONObject();
        try {
            if (JSONRecord.has("macAddress") && JSONRecord.getString("macAddress").length() != 0) {

                jsonObject.put("MAC", JSONRecord.getString("macAddress"));

                if (JSONRecord.has("psi")) {
                    jsonObject.put("PSI", String.format("%.0f", JSONRecord.getDouble("psi")));
                }

                if (JSONRecord.has("battery")) {
                    // The battery level is rounded like PSI, so 87.5 becomes "88".
                    jsonObject.put("BatteryLevel", String.format("%.0f", JSONRecord.getDouble("battery")));
                }

                if (JSONRecord.has("so2")) {
                    jsonObject.put("SO2", String.format("%.2f", JSONRecord.getDouble("so2")));
                }

                if (JSONRecord.has("co")) {
                    jsonObject.put("CO", String.format("%.2f", JSONRecord.getDouble("co")));
                }

                if (JSONRecord.has("o3")) {
                    jsonObject.put("O3", String.format("%.2f", JSONRecord.getDouble("o3")));
                }

                if (JSONRecord.has("pm100")) {
                    jsonObject.put("PM100", String.format("%.2f", JSONRecord.getDouble("pm100")));
                }

                if (JSONRecord.has("pm25")) {
                    jsonObject.put("PM25", String.format("%.2f", JSONRecord.getDouble("pm25")));
                }

                if (JSONRecord.has("no2")) {
                    jsonObject.put("NO2", String.format("%.2f", JSONRecord.getDouble("no2")));
                }

                if (JSONRecord.has("co2")) {
                    jsonObject.put("CO2", String.format("%.2f", JSONRecord.getDouble("co2")));
                }

                if (JSONRecord.has("voc")) {
                    jsonObject.put("VOC", String.format("%.2f", JSONRecord.getDouble("voc")));
                }

                if (JSONRecord.has("temperature")) {
                    jsonObject.put("Temperature", String.format("%.2f", JSONRecord.getDouble("temperature")));
                }

                if (JSONRecord.has("humidity")) {
                    jsonObject.put("Humidity", String.format("%.2f", JSONRecord.getDouble("humidity")));
                }

                if (JSONRecord.has("latitude")) {
                    jsonObject.put("Latitude", String.format("%.6f", JSONRecord.getDouble("latitude")));
                }

                if (JSONRecord.has("longitude")) {
                    jsonObject.put("Longitude", String.format("%.6f", JSONRecord.getDouble("longitude")));
                }

                // The source key is meatureDatetime, spelled exactly as here; a record that uses
                // any other spelling gets no PublishTime.
                if (JSONRecord.has("meatureDatetime")) {
                    Date curDate = new Date();
                    curDate.setTime(JSONRecord.getLong("meatureDatetime") * 1000);
                    // Seconds are scaled to milliseconds before formatting, as in the other
                    // converters.
                    jsonObject.put("PublishTime", Utils.ISO8601Format.format(curDate));
                }
            } else {
                jsonObject = null;
            }
        } catch (JSONException e) {
            jsonObject = null;
            LOG.error("toObject:RecordJSON -- error:" + e.toString());
        }
        return jsonObject;
    }

    /**
     * Draws 130 random bits from the SecureRandom and prints them in base 32 at five bits per
     * digit, so the result has at most 26 characters; leading zero digits are dropped, so it can
     * be shorter.
     */
    public static String nextSessionId() {
        return new BigInteger(130, random).toString(32);
    }

    /************** Callback ****************/
    public interface ServiceCallback {
        /**
         * statusCode is the HTTP status, or 500 when the body could not be handed over; response
         * is the body decoded as UTF-8, or null in every failure case.
         */
        void onCommandDone(int statusCode, String response);
    }
    /************** END Callback ****************/

    public static void syncKnowledgeCenterFromServer(final Context ctx) {
        // Fetches knowledge center categories for the current language, persists them in the
        // background and broadcasts when done; the method returns at once and all results arrive
        // asynchronously.
        AsyncHttpClient mAsyncHttpClient = BeltariaService.getServer(ctx);
        if (mAsyncHttpClient != null) {
            RequestParams params = new RequestParams();
            // The language code comes from a string resource; only when that is empty is the
            // device locale used, e.g. en_US becomes "en-us".
            String langCode = ctx.getResources().getString(R.string.language_code);

            if(langCode == null || langCode.length() == 0) {
                Locale current = ctx.getResources().getConfiguration().locale;
                langCode = current.toString().toLowerCase().replace("_", "-");
            }
            params.add("language_code", langCode);
            // A final copy is needed because the anonymous handler and the AsyncTask below capture
            // it, and langCode itself is reassigned above.
            final String finalLangCode = langCode;

            /***** sync from knowledgeCenter ******/
            // get previous record updated time
            SharedPreferences preference = ctx.getSharedPreferences("GLOBAL", Context.MODE_MULTI_PROCESS);
            String datetime = preference.getString("knowledgeCenter", "");
            // Both values are written together in onPostExecute and compared case-insensitively,
            // so "EN-US" and "en-us" count as the same language.
            String timeLangCode = preference.getString("knowledgeCenterLanguage", "");
            if(!timeLangCode.equalsIgnoreCase(langCode) || datetime.isEmpty()) {
                // no datetime parameter!! -> request the whole knowledge center
            }
            else {
                // only need the updates
                params.add("updatedDatetime", datetime);
            }

            // This header is set on the shared client, so it also goes with every later request
            // made through getServer.
            mAsyncHttpClient.addHeader("Accept-Encoding", "gzip,deflate");
            mAsyncHttpClient.post(BASE_URL + END_POINT_GET_KNOWLEDGE_CENTER, params, new AsyncHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    try {
                        // The body is parsed as one JSON object; a missing ret, data or datetime
                        // key throws JSONException, and the response is then dropped with no
                        // broadcast.
                        JSONObject jsonObject = new JSONObject(new String(responseBody, UTF8_CHARSET));

                        // Any ret other than OK is ignored without notice: no data is stored and
                        // no broadcast is sent.
                        if(jsonObject.getString("ret").equalsIgnoreCase(ServerRet.OK)) {
                            JSONObject data = jsonObject.getJSONObject("data");
                            // The server's datetime is kept for onPostExecute and becomes the next
                            // updatedDatetime sent to the server.
                            final String datetime = jsonObject.getString("datetime");

                            // Persisting runs in doInBackground, off the main thread; the
                            // preference update and the broadcast run in onPostExecute, back on
                            // the main thread.
                            new AsyncTask<Object, Void, Boolean>() {
                                @Override
                                protected Boolean doInBackground(Object... params) {
                                    if (params.length < 1) {
                                        return false;
                                    }

                                    boolean bHasData = false;
                                    try {
                                        JSONObject curData = (JSONObject)params[0];
                                        // An id of -1 marks a wrapper whose category array holds
                                        // the records; any other id means data is itself a single
                                        // category. Without an id, nothing is stored.
                                        if(curData.has("id")) {
                                            if(curData.getInt("id") == -1) {
                                                if(curData.has("category")) {
                                                    JSONArray categories = curData.getJSONArray("category");
                                                    // Each array element is loaded and persisted in
                                                    // order; an empty array leaves bHasData false.
                                                    final int length = categories.length();
                                                    for (int i = 0; i < length; ++i) {
                                                        KnowledgeCategory tmpRecord = KnowledgeCategory.loadFromServer(categories.getJSONObject(i));
                                                        tmpRecord.persistance(ctx);
                                                        bHasData = true;
                                                    }
                                                }
                                            }
                                            else {
                                                KnowledgeCategory category = KnowledgeCategory.loadFromServer(curData);
                                                category.persistance(ctx);
                                                bHasData = true;
                                            }
                                        }
                                    }
                                    catch (JSONException e) {
                                        // A JSONException stops processing at that element;
                                        // categories persisted before it stay stored and still
                                        // count toward bHasData.
                                        e.printStackTrace();
                                    }

                                    return bHasData;
                                }

                                @Override
                                protected void onPostExecute(Boolean bFound) {
                                    // When nothing was stored, the saved datetime is left as it is
                                    // and no broadcast goes out, so the next sync asks for the
                                    // same range again.
                                    if(bFound) {
                                        // An empty server datetime keeps the old saved datetime,
                                        // but the broadcast below is still sent.
                                        if(!datetime.isEmpty()) {
                                            // update the record server last datetime!
                                            SharedPreferences preference = ctx.getSharedPreferences("GLOBAL", Context.MODE_MULTI_PROCESS);
                                            SharedPreferences.Editor edit;
                                            edit = preference.edit();
                                            edit.putString("knowledgeCenter", datetime);
                                            // The language is saved together with the datetime, so
                                            // a later language change triggers a full download
                                            // instead of an incremental one.
                                            edit.putString("knowledgeCenterLanguage", finalLangCode);
                                            // apply writes to disk asynchronously, while the
                                            // in-memory preference values change at once.
                                            edit.apply();
                                        }

                                        Intent bIntent = new Intent("com.beltaria.server.syncknowledge");
                                        ctx.sendBroadcast(bIntent);
                                    }
                                }
                            }.execute(data);
                        } // end OK
                    } catch (JSONException e) {
                        // malformed response is ignored
                    }

                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    // Any transport or HTTP error is reported only as a networkunavailable
                    // broadcast; the saved datetime is untouched.
                    Intent bIntent = new Intent("com.beltaria.server.networkunavailable");
                    ctx.sendBroadcast(bIntent);
                }

            });
        }
    }

    /**
     * Posts user_id, mac and each map entry to the save-device endpoint; UpdateParameters is
     * iterated directly, so it must not be null.
     */
    public static void saveDeviceParam(final Context ctx, final long userId, final String wifiMac, Map<String, String> UpdateParameters, final ServiceCallback callback){
        Log.i(TAG, "saveDeviceParam -- " + userId);
        RequestParams params = new RequestParams();
        params.add("user_id", String.valueOf(userId));
        params.add("mac", wifiMac);
        for (Map.Entry<String, String> param : UpdateParameters.entrySet()){
            params.add(param.getKey(), param.getValue());
        }
        LOG.info("saveDeviceParam -- " + params.toString());
        Log.i(TAG, "saveDeviceParam -- " + params.toString());
        final AsyncHttpClient mAsyncHttpClient = BeltariaService.getServer(ctx);
        if (mAsyncHttpClient != null) {
            String strURL = BASE_URL + END_POINT_SAVE_DEVICE;

            LOG.info("saveDevice -- " + strURL);
            Log.i(TAG, "saveDevice -- " + strURL);

            mAsyncHttpClient.post(strURL, params, new AsyncHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    LOG.info("saveDevice -- onSuccess");
                    Log.i(TAG, "saveDevice -- onSuccess");
                    if (callback != null) {
                        try {
                            // Any exception here, including one thrown by the callback itself,
                            // leads to a second callback call with 500 and a null response.
                            callback.onCommandDone(statusCode, new String(responseBody, "UTF-8"));
                        }
                        catch (Exception e) {
                            LOG.error("Save Device Exception." + e.toString());
                            callback.onCommandDone(500, null);

                        }
                    } // end callback
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    LOG.error("saveDevice -- onFailure" + String.valueOf(statusCode));
                    Log.e(TAG, "saveDevice -- onFailure" + String.valueOf(statusCode));
                    if (callback != null) {
                        // responseBody is not passed on; failures always report a null response
                        // with the received status code.
                        callback.onCommandDone(statusCode, null);
                    }
                }

            });
        }
    }
    /**
     * Uses the same endpoint and response handling as saveDeviceParam, but name, bleMac,
     * aopDeviceName and status are sent only when non-null, and a null UpdateParameters map is
     * allowed.
     */
    public static void saveDevice(final Context ctx, final long userId, final String name, final String wifiMac, final String bleMac, final String aopDeviceName, final String status, Map<String, String> UpdateParameters, final ServiceCallback callback){
        Log.i(TAG, "saveDevice -- " + userId);
        RequestParams params = new RequestParams();
        params.add("user_id", String.valueOf(userId));
        params.add("mac", wifiMac);
        if (name != null) {
            params.add("name", name);
        }
        if (bleMac != null) {
            params.add("bleMac", bleMac);
        }
        if (aopDeviceName != null) {
            // The value passed as aopDeviceName is sent under the key aopDeviceId.
            params.add("aopDeviceId", aopDeviceName);
        }
        if (status != null) {
            params.add("status", status);
        }
        if (UpdateParameters != null) {
            for (Map.Entry<String, String> param : UpdateParameters.entrySet()){
                // Map entries are added after the fixed fields, so a caller can supply further
                // keys in the same request.
                params.add(param.getKey(), param.getValue());
            }
        }
        LOG.info("saveDevice -- " + params.toString());
        Log.i(TAG, "saveDevice -- " + params.toString());
        final AsyncHttpClient mAsyncHttpClient = BeltariaService.getServer(ctx);
        if (mAsyncHttpClient != null) {
            String strURL = BASE_URL + END_POINT_SAVE_DEVICE;

            LOG.info("saveDevice -- " + strURL);
            Log.i(TAG, "saveDevice -- " + strURL);

            mAsyncHttpClient.post(strURL, params, new AsyncHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    LOG.info("saveDevice -- onSuccess");
                    Log.i(TAG, "saveDevice -- onSuccess");
                    if (callback != null) {
                        try {
                            callback.onCommandDone(statusCode, new String(responseBody, "UTF-8"));
                        }
                        catch (Exception e) {
                            LOG.error("Save Device Exception." + e.toString());
                            callback.onCommandDone(500, null);

                        }
                    } // end callback
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    LOG.error("saveDevice -- onFailure" + String.valueOf(statusCode));
                    Log.e(TAG, "saveDevice -- onFailure" + String.valueOf(statusCode));
                    if (callback != null) {
                        callback.onCommandDone(statusCode, null);
                    }
                }

            });
        }
    }

    /**
     * Posts user_id, plus mac when it is non-null and non-empty, to the query endpoint, then hands
     * the raw body to the callback without parsing it.
     */
    public static void queryDevice(final Context ctx, final long userId, final String mac, final ServiceCallback callback){
        Log.i(TAG, "queryDevice -- " + userId);
        RequestParams params = new RequestParams();
        params.add("user_id", String.valueOf(userId));
        if (mac != null && mac.length()>0) {
            params.add("mac", mac);
        }
        LOG.info("queryDevice -- " + params.toString());
        Log.i(TAG, "queryDevice -- " + params.toString());
        final AsyncHttpClient mAsyncHttpClient = BeltariaService.getServer(ctx);
        if (mAsyncHttpClient != null) {
            String strURL = BASE_URL + END_POINT_QUERY_DEVICE;

            LOG.info("queryDevice -- " + strURL);
            Log.i(TAG, "queryDevice -- " + strURL);

            // Taken just before posting, so onSuccess can log the round-trip time in milliseconds.
            final long start = System.currentTimeMillis();
            mAsyncHttpClient.post(strURL, params, new AsyncHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    LOG.info("queryDevice -- onSuccess");
                    Log.i(TAG, "queryDevice -- onSuccess." + String.valueOf(System.currentTimeMillis() - start));
                    if (callback != null) {
                        try {
                            callback.onCommandDone(statusCode, new String(responseBody, "UTF-8"));
                        }
                        catch (Exception e) {
                            LOG.error("Save Device Exception." + e.toString());
                            // Decoding or callback failures are reported as status 500 with a null
                            // response, as in the save methods.
                            callback.onCommandDone(500, null);

                        }
                    } // end callback
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    LOG.error("queryDevice -- onFailure" + String.valueOf(statusCode));
                    Log.e(TAG, "queryDevice -- onFailure" + String.valueOf(statusCode));
                    if (callback != null) {
                        callback.onCommandDone(statusCode, null);
                    }
                }

            });
        }
    }

    /**
     * start and end are sent only when greater than zero; 0 or a negative value leaves that bound
     * out of the request.
     */
    public static void queryHistory(final Context ctx, final long userId, final String mac, long start, long end, final ServiceCallback callback){
        Log.i(TAG, "queryHistory -- " + String.valueOf(userId));
        RequestParams params = new RequestParams();
        params.add("user_id", String.valueOf(userId));
        if (mac != null && mac.length()>0) {
            params.add("mac", mac);
        }
        if ( start > 0) {
            params.add("start", String.valueOf(start));
        }
        if (end > 0) {
            params.add("end", String.valueOf(end));
        }
        LOG.info("queryHistory -- " + params.toString());
        Log.i(TAG, "queryHistory -- " + params.toString());
        final AsyncHttpClient mAsyncHttpClient = BeltariaService.getServer(ctx);
        if (mAsyncHttpClient != null) {
            String strURL = BASE_URL + END_POINT_QUERY_DEVICE_HISTORY;

            LOG.info("queryHistory -- " + strURL);
            Log.i(TAG, "queryHistory -- " + strURL);

            // Named postStart because start is already a parameter of this method, and Java
            // forbids redeclaring it in the same scope.
            final long postStart = System.currentTimeMillis();
            mAsyncHttpClient.post(strURL, params, new AsyncHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    LOG.info("queryHistory -- onSuccess");
                    Log.i(TAG, "queryHistory -- onSuccess." + String.valueOf(System.currentTimeMillis() - postStart));
                    if (callback != null) {
                        try {
                            callback.onCommandDone(statusCode, new String(responseBody, "UTF-8"));
                        }
                        catch (Exception e) {
                            LOG.error("queryHistory Exception." + e.toString());
                            callback.onCommandDone(500, null);

                        }
                    } // end callback
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    LOG.error("queryHistory -- onFailure" + String.valueOf(statusCode));
                    Log.e(TAG, "queryHistory -- onFailure" + String.valueOf(statusCode));
                    if (callback != null) {
                        // A failed history request gives the callback only the status code, so
                        // callers must handle a null response.
                        callback.onCommandDone(statusCode, null);
                    }
                }

            });
        }
    }

    /****************** Logger Methods *******************/
    public static void logHelper(int level, String log) {
        // Writes the message to both logcat and slf4j at the matching level, with VERBOSE mapped
        // to trace; any other level, such as Log.ASSERT, produces no output.
        switch (level) {
            case Log.VERBOSE:
                Log.v(TAG, log);
                LOG.trace(log);
                break;
            case Log.DEBUG:
                Log.d(TAG, log);
                LOG.debug(log);
                break;
            case Log.INFO:
                Log.i(TAG, log);
                LOG.info(log);
                break;
            case Log.WARN:
                Log.w(TAG, log);
                LOG.warn(log);
                break;
            case Log.ERROR:
                Log.e(TAG, log);
                LOG.error(log);
                break;
            default:
                break;
        }
    }
    /****************** END ******************************/

    public static void syncSettings(final Context ctx) {
        // Registers or clears this device's push notification token on the server, depending on
        // whether a userId is stored, and records success in the default preferences so the
        // request is not repeated.
        logHelper(Log.INFO, "syncSettings -- ");

        SharedPreferences preference = ctx.getSharedPreferences("AOP_ACCOUNT", Context.MODE_MULTI_PROCESS);
        // -1 is the default when no userId is stored, and it selects the branch that clears the
        // token.
        long userId = preference.getLong("userId", -1);
        if(userId == -1) {
            logHelper(Log.ERROR, "syncSettings -- no userId");

            final SharedPreferences defaultPreference = PreferenceManager.getDefaultSharedPreferences(ctx);
            // The clear request is sent only while SyncPushNotification is true and a
            // FirebaseToken is stored; otherwise this branch does nothing beyond the log line.
            final boolean toSync = defaultPreference.getBoolean("SyncPushNotification", false);
            if (toSync) {
                final String firebaseToken = defaultPreference.getString("FirebaseToken", null);
                if (firebaseToken != null) {
                    RequestParams params = new RequestParams();
                    params.add("notification_token", firebaseToken);
                    logHelper(Log.INFO, "syncSettings -- clear notification token");
                    final AsyncHttpClient mAsyncHttpClient = BeltariaService.getServer(ctx);
                    if (mAsyncHttpClient != null) {
                        String strURL = BASE_URL + END_POINT_CLEAR_NOTIFICATION_TOKEN;

                        logHelper(Log.INFO, "syncSettings -- " + strURL);
                        final long postStart = System.currentTimeMillis();
                        mAsyncHttpClient.post(strURL, params, new AsyncHttpResponseHandler() {

                            @Override
                            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                                long duration = System.currentTimeMillis() - postStart;
                                logHelper(Log.INFO, "syncSettings -- onSuccess" + String.valueOf(duration));
                                try {
                                    JSONObject jsonObject = new JSONObject(new String(responseBody, "UTF-8"));
                                    // Only a RET_OK reply resets SyncPushNotification, so after a
                                    // failure or any other ret the next call sends the clear
                                    // request again.
                                    if (jsonObject.getString("ret").equalsIgnoreCase("RET_OK")) {
                                        SharedPreferences.Editor tEdit;
                                        tEdit = defaultPreference.edit();
                                        tEdit.putBoolean("SyncPushNotification", false);
                                        tEdit.apply();
                                        logHelper(Log.INFO, "syncSettings -- SyncPushNotification -> false");
                                    }

                                } catch (Exception ee) {
                                    logHelper(Log.INFO, "syncSettings -- response error." + ee.toString());

                                }

                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                                logHelper(Log.ERROR, "syncSettings -- onFailure" + String.valueOf(statusCode));
                            }

                        });
                    }
                }
            }
        }
        else {
            // Resolves the language the same way as syncKnowledgeCenterFromServer: the resource
            // string first, then the device locale.
            String langCode = ctx.getResources().getString(R.string.language_code);
            if (langCode == null || langCode.length() == 0) {
                Locale current = ctx.getResources().getConfiguration().locale;
                langCode = current.toString().toLowerCase().replace("_", "-");
            }
            Log.d(TAG, "langCode:" + langCode);
            final String finalLangCode = langCode;
            final SharedPreferences defaultPreference = PreferenceManager.getDefaultSharedPreferences(ctx);
            boolean toSync = defaultPreference.getBoolean("SyncPushNotification", false);
            String prevLang = defaultPreference.getString("PushNotificationLang", "");
            // A language change forces a resend even when SyncPushNotification is false, e.g. a
            // stored "en-us" against a current "fr".
            if (prevLang.equalsIgnoreCase(finalLangCode) == false) {
                toSync = true;
            }

            if (toSync == false) {
                logHelper(Log.INFO, "syncSettings -- already sync");
            } else {
                final String firebaseToken = defaultPreference.getString("FirebaseToken", null);
                // Without a token nothing is sent or stored, so the next call checks again.
                if (firebaseToken == null) {
                    logHelper(Log.ERROR, "syncSettings -- firebaseToken null");
                }
                else {
                    // These are the defaults when no value is stored: criteria "0" and
                    // batteryCriteria "1"; both are sent as the stored strings.
                    String criteria = defaultPreference.getString("PushNotification", "0");
                    String batteryCriteria = defaultPreference.getString("BatteryPushNotification", "1");
                    RequestParams params = new RequestParams();
                    params.add("user_id", String.valueOf(userId));
                    params.add("notification_token",firebaseToken);
                    params.add("criteria", criteria);
                    params.add("batteryCriteria", batteryCriteria);
                    // langCode equals finalLangCode here; the latter is what gets stored on
                    // success, so the next comparison matches.
                    params.add("language_code",langCode);
                    // the notification token is left out of the log
                    logHelper(Log.INFO, "syncSettings -- user_id=" + userId + "&criteria=" + criteria
                            + "&batteryCriteria=" + batteryCriteria + "&language_code=" + langCode);
                    final AsyncHttpClient mAsyncHttpClient = BeltariaService.getServer(ctx);
                    if (mAsyncHttpClient != null) {
                        String strURL = BASE_URL + END_POINT_SET_NOTIFICATION_TOKEN;

                        logHelper(Log.INFO, "syncSettings -- " + strURL);
                        final long postStart = System.currentTimeMillis();
                        mAsyncHttpClient.post(strURL, params, new AsyncHttpResponseHandler() {

                            @Override
                            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                                long duration = System.currentTimeMillis() - postStart;
                                logHelper(Log.INFO, "syncSettings -- onSuccess" + String.valueOf(duration));
                                try {
                                    JSONObject jsonObject = new JSONObject(new String(responseBody, "UTF-8"));
                                    if (jsonObject.getString("ret").equalsIgnoreCase("RET_OK")) {
                                        SharedPreferences.Editor tEdit;
                                        tEdit = defaultPreference.edit();
                                        tEdit.putBoolean("SyncPushNotification", false);
                                        // Storing the language together with clearing the flag
                                        // makes later calls skip the request until either the flag
                                        // is set again or the language changes.
                                        tEdit.putString("PushNotificationLang", finalLangCode);
                                        tEdit.apply();
                                        logHelper(Log.INFO, "syncSettings -- SyncPushNotification -> false");
                                    }

                                } catch (Exception ee) {
                                    logHelper(Log.INFO, "syncSettings -- response error." + ee.toString());
                                }

                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                                // Failures leave both preferences unchanged, so the next
                                // syncSettings call retries.
                                logHelper(Log.ERROR, "syncSettings -- onFailure" + String.valueOf(statusCode));
                            }

                        });
                    }
                }
            }
        }
    } // end syncSettings
}
