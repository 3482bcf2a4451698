package com.galdador.aop.serviceclient;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import com.galdador.aop.accounts.PartnerAuthenticator;
import com.galdador.aop.debug.L;
import com.galdador.aop.exception.AcerCloudException;
import com.galdador.aop.exception.AcerCloudIOException;
import com.galdador.aop.ui.FeedbackFragment;
import com.galdador.aop.ui.HelpFragment;
import com.galdador.aop.util.GlobalPreferencesManager;
import com.galdador.aop.util.NetworkUtility;
import com.galdador.aop.util.belvolia.Utils;
import com.google.protobuf.ByteString;
import belvolia.gvm.pb.CcdiRpc;
import belvolia.protobuf.AppLayerException;
import belvolia.protobuf.ProtoRpcException;
import belvolia.protobuf.RpcLayerException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class CcdiClientCore {

    private NetworkUtility mNetworkUtility = null;
    private Activity mCheckUpdateAppActivity = null;
    private boolean mForceInfraDownload = false;
    private boolean mIsNeedToCheckApp = false;
    private final Context mContext;
    private final CcdiClientRemoteBinder mClient;


    /**
     * Gets SDK version name
     *
     * @return SDK version name
     */
    public String getSdkVersionName() {

        String versionName = null;

        try {
            // Returns null when the RPC layer fails.
            versionName = mClient.getSdkVersionName();
        } catch (RpcLayerException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    // Methods related to IoT devices.

    /**
     * Gets the self-service pairing token of an IoT Device
     *
     * @param hardwareInfo The hardware information of an IoT Device
     * @param password     Optional password, only sent when not empty
     * @return The pairing token
     * @throws AcerCloudIOException if the call fails at the application layer
     */

    protected String getPairingTokenOfIotDevice(String hardwareInfo, String password) throws AcerCloudIOException {
        String retPairingToken = null;
        try {

            CcdiRpc.CreateAcceptedPairingTokenInput.Builder builder = CcdiRpc.CreateAcceptedPairingTokenInput.newBuilder()
                    .setHardwareInfo(ByteString.copyFromUtf8(hardwareInfo))
                    .setUserId(getUserId());
            // An empty password is treated as no password, and the field is left unset.
            if (password != null && password.length() > 0) {
                builder.setPassword(password);
            }

            CcdiRpc.CreateAcceptedPairingTokenInput request = builder.build();

            CcdiRpc.CreateAcceptedPairingTokenOutput.Builder response = CcdiRpc.CreateAcceptedPairingTokenOutput.newBuilder();
            int status = getCcdiRpcClient().CreateAcceptedPairingToken(request, response);

            // A negative status is only logged, and the method returns null. The same happens on a
            // ProtoRpcException. Only an application-layer error is rethrown, together with its
            // app status.
            if (status < 0) {
                L.e("CcdiClientCore", "GetApprovedPairingToken");
            } else {
                CcdiRpc.CreateAcceptedPairingTokenOutput ccdiResponse = response.build();
                // If the response has no token, null is returned even though the call succeeded.
                if (ccdiResponse.hasPairingToken()) {
                    retPairingToken = ccdiResponse.getPairingToken();
                }
            }
        } catch (AppLayerException e) {
            e.printStackTrace();
            throw new AcerCloudIOException(e.getMessage(), e.getAppStatus());
        } catch (ProtoRpcException e) {
            e.printStackTrace();
        }
        return retPairingToken;
    }

    /**
     * HTTP Service
     */
    protected long httpServiceCreate() {
        return mClient.httpServiceCreate();
    }

    protected int httpServiceDestroy(long handle) {
        return mClient.httpServiceDestroy(handle);
    }

    protected int httpServiceCancelRequest(long handle) {
        return mClient.httpServiceCancelRequest(handle);
    }

    protected int httpServiceGet(long handle, String uri, String[] headers, byte[] input, String[] output) {
        return mClient.httpServiceGet(handle, uri, headers, input, output);
    }

    protected int httpServiceGetStream(long handle, String uri, String[] headers, byte[] input, CcdiClient.OnHttpServiceOperationCallback cb) {
        return mClient.httpServiceGetStream(handle, uri, headers, input, cb);
    }

    protected int httpServiceGetWithHttpHeaderResponse(long handle, String uri, String[] headers, byte[] input, String[] output) {
        return mClient.httpServiceGetWithHttpHeaderResponse(handle, uri, headers, input, output);
    }

    protected int httpServiceGetStreamWithHttpHeaderResponse(long handle, String uri, String[] headers, byte[] input, CcdiClient.OnHttpServiceOperationCallback cb) {
        return mClient.httpServiceGetStreamWithHttpHeaderResponse(handle, uri, headers, input, cb);
    }

    protected int httpServicePut(long handle, String uri, String[] headers, byte[] input, String[] output) {
        return mClient.httpServicePut(handle, uri, headers, input, output);
    }

    protected int httpServicePutStream(long handle, String uri, String[] headers, CcdiClient.OnHttpServiceOperationCallback cb, String[] output) {
        return mClient.httpServicePutStream(handle, uri, headers, cb, output);
    }

    protected int httpServicePost(long handle, String uri, String[] headers, byte[] input, String[] output) {
        return mClient.httpServicePost(handle, uri, headers, input, output);
    }

    protected int httpServicePostStream(long handle, String uri, String[] headers, CcdiClient.OnHttpServiceOperationCallback cb, String[] output) {
        return mClient.httpServicePostStream(handle, uri, headers, cb, output);
    }

    protected int httpServiceDelete(long handle, String uri, String[] headers, byte[] input, String[] output) {
        return mClient.httpServiceDelete(handle, uri, headers, input, output);
    }

    protected String httpServiceGetCredential() {
        String credential = null;

        CcdiRpc.GetLocalHttpInfoInput request = CcdiRpc.GetLocalHttpInfoInput.newBuilder()
                .setUserId(getUserId())
                .setService(CcdiRpc.LocalHttpService_t.LOCAL_HTTP_SERVICE_REMOTE_FILES)
                .setGetAopCredential(true)
                .build();

        CcdiRpc.GetLocalHttpInfoOutput.Builder response = CcdiRpc.GetLocalHttpInfoOutput.newBuilder();

        try {
            getCcdiRpcClient().GetLocalHttpInfo(request, response);
        } catch (AppLayerException e) {
            L.e("CcdiClientCore", "httpServiceGetCredential() AppLayerException. e.getAppStatus() = " + e.getAppStatus());
            // Both RPC failures give null instead of throwing.
            return credential;
        } catch (ProtoRpcException e) {
            L.e("CcdiClientCore", "httpServiceGetCredential() ", e);
            return credential;
        }

        CcdiRpc.GetLocalHttpInfoOutput ccdiResponse = response.build();
        credential = ccdiResponse.getAopCredential();

        return credential;
    }

    public int updateRegisterToken(final String token, final String appName) {

        // One-element arrays let the worker thread hand results back, because an anonymous class
        // can only capture final locals. After join() the writes are visible to this thread.
        final int[] cnsResult = {500};
        final int[] azureResult = {500};
        // The requests run on a separate thread, but join() blocks the caller until it finishes.
        // This method therefore still waits as long as the network calls do, and must not be
        // called from the UI thread.
        Thread thread = new Thread() {
            @Override
            public void run() {
                super.run();
                cnsResult[0] = updateRegisterTokenForCNS(token);
                azureResult[0] = updateRegisterTokenForAzure(token, appName, null);
            }
        };
        thread.start();

        try {
            // If the wait is interrupted, the method goes on and reads whatever the worker has
            // written so far, which may still be the 500 default.
            thread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
            L.i("CcdiClientCore", e.getMessage());
        }
        L.i("CcdiClientCore", "cnsResult: " + cnsResult[0] + ", azureResult: " + azureResult[0]);
        // The CNS result wins: a nonzero CNS code is returned even when the push registration
        // succeeded, and 0 is returned only when both steps report 0. Both slots start at 500, so
        // an interrupted join returns 500.
        return cnsResult[0] != 0 ? cnsResult[0] :
                azureResult[0] != 0 ? azureResult[0] : 0;
    }


    public int updateRegisterToken(final String token, final String appName, final String[] group) {
        final int[] azureResult = {500};
        Thread thread = new Thread() {
            @Override
            public void run() {
                super.run();
                azureResult[0] = updateRegisterTokenForAzure(token, appName, group);
            }
        };
        thread.start();

        try {
            thread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
            L.i("CcdiClientCore", e.getMessage());
        }
        L.i("CcdiClientCore", "result: " + azureResult[0]);
        return azureResult[0];
    }

    /**
     * this function must call in a new thread
     */
    private int updateRegisterTokenForCNS(String token) {

        if (TextUtils.isEmpty(token)) {
            L.e("CcdiClientCore", "token shouldn't be empty");
            // Same error code that updateDeviceName returns for an empty name.
            return -10005;
        }

        String uri = "/self/v1/deviceinfo/" + String.valueOf(getDeviceId());
        String[] cnsRsp = new String[1];

        // This may return null when the RPC fails. The header is then sent with the literal text
        // "null".
        String credential = httpServiceGetCredential();

        String[] header = {"X-aop-credential:" + credential};

        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.putOpt("registrationToken", token);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String body = jsonBody.toString();
        L.i("CcdiClientCore", "updateDeviceInfo() uri:" + uri + ", body: " + body);

        long cnsHandle = httpServiceCreate();
        // The body is encoded with the platform default charset, not explicitly UTF-8.
        int statusCode = httpServicePut(cnsHandle, uri, header, body.getBytes(), cnsRsp);

        String rspString = cnsRsp[0];

        // The handle is destroyed right after the single request, so each call creates and frees
        // its own HTTP service handle.
        httpServiceDestroy(cnsHandle);

        /** log */
        L.i("CcdiClientCore", "updateDeviceInfo() statusCode = " + statusCode + ", response = " + rspString);

        // Only HTTP 200 is mapped to 0; any other status, including other 2xx codes, is returned
        // unchanged.
        return statusCode == HttpURLConnection.HTTP_OK ? 0 : statusCode;
    }

    /**
     * this function must call in a new thread
     */

    private int updateRegisterTokenForAzure(String token, String appName, String[] group) {
        String registrationId;
        CcdiClient.HttpBaseResponse rspResult;
        String rspString;
        int statusCode = 500;


        deleteRegisterToken();

        try {

            // Register
            String api;
            // Production or development push endpoints are chosen by the configured infra domain.
            // deleteRegisterToken always targets the production host, whichever domain is
            // configured.
            if (InnerUtils.getInfraDomainFromConfig(mContext).contains("cloud.vendor.example"))
                api = "https://push-prod.example/notifications/v1/registrations";
            else
                api = "https://push-dev.example/notifications/v1/registrations";
            HashMap<String, String> headers = new HashMap<String, String>();
            headers.put("PartnerId", PartnerAuthenticator.getPartnerId(mContext));
            headers.put("AppName", appName);
            headers.put("Content-Type", "application/json");

            JSONObject json = new JSONObject();
            json.put("Handle", token);
            String body = json.toString();
            rspResult = httpRequest("POST", api, headers, body);
            rspString = rspResult.httpResponse;
            Log.d("CcdiClientCore", "[POST] statusCode: " + rspResult.httpResponseCode);
            if (rspResult.httpResponseCode != HttpURLConnection.HTTP_CREATED &&
                    rspResult.httpResponseCode != HttpURLConnection.HTTP_OK) {
                statusCode = rspResult.httpResponseCode;
                return statusCode;
            }

            // A 200 or 201 response body must be JSON holding "RegistrationId". A missing key
            // throws JSONException, and the method then returns 500 from finally.
            JSONObject jsonObj = new JSONObject(rspString);
            registrationId = jsonObj.getString("RegistrationId");
            // The id is persisted before the tag update runs, so deleteRegisterToken can still
            // remove this registration even if the PUT below fails.
            GlobalPreferencesManager.putString(mContext, "azure_registration_token", registrationId);

            // Update
            api += "/" + URLEncoder.encode(registrationId, "UTF-8");
            json = new JSONObject();
            json.put("Platform", "gcm");
            json.put("Handle", token);
            JSONArray array = new JSONArray();
            // The tags always start with the user name and the app name. Group tags, when present,
            // are added after them.
            array.put(getUserName());
            array.put(appName);
            if (group != null && group.length > 0) {
                for (String tag : group) {
                    array.put(tag);
                }
            }
            json.put("Tags", array);
            body = json.toString();
            rspResult = httpRequest("PUT", api, headers, body);
            statusCode = rspResult.httpResponseCode;
            rspString = rspResult.httpResponse;
            Log.d("CcdiClientCore", "[PUT] statusCode: " + statusCode + ", response: " + rspString);
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            // Returning from finally discards any exception that is not caught above, including
            // IOException from URLEncoder. The caller only ever gets 0 for HTTP 200, or a status
            // code, which stays 500 when no request completed.
            return (statusCode == HttpURLConnection.HTTP_OK) ? 0 : statusCode;
        }
    }

    public int deleteRegisterToken() {
        HttpURLConnection urlConnection = null;
        String rspString;
        int statusCode = 500;

        String registerToken = GlobalPreferencesManager.getString(mContext, "azure_registration_token", null);
        // Nothing has been registered yet, so no request is made. The return value is 500, which
        // is the same as a failed delete.
        if (registerToken == null) {
            L.i("CcdiClientCore", "No register token.");
            return statusCode;
        }

        try {
            String api = "https://push-prod.example/notifications/v1/registrations/" + URLEncoder.encode(registerToken, "UTF-8");
            String partnerTitlePair = PartnerAuthenticator.getPartnerId(mContext) + ":" + PartnerAuthenticator.getTitleId(mContext);
            // The Authorization value is Base64 of "partnerId:titleId", with no scheme prefix and
            // no line breaks.
            String encodedString = android.util.Base64.encodeToString(partnerTitlePair.getBytes(), android.util.Base64.NO_WRAP);

            URL url = new URL(api);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("DELETE");
            urlConnection.setRequestProperty("Authorization", encodedString);
            statusCode = urlConnection.getResponseCode();
            rspString = Utils.getResponseString(urlConnection);
            L.d("CcdiClientCore", "statusCode: " + statusCode);
            L.d("CcdiClientCore", "responseString: " + rspString);
            if (statusCode == HttpURLConnection.HTTP_OK)
                GlobalPreferencesManager.remove(mContext, "azure_registration_token");
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (ProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
            // Returning from finally means I/O failures are only printed. The result is then 500,
            // or the status already read, and the stored id is kept unless the server answered
            // 200.
            return statusCode;
        }
    }

    public int pushNotification(final String appName, final String[] group, final String message) {
        // No tags means no message would be routed, so 412 is returned without making a request.
        if (group == null || group.length <= 0) {
            L.w("CcdiClientCore", "group is empty");
            return HttpURLConnection.HTTP_PRECON_FAILED;
        }
        final int[] result = new int[1];
        Thread thread = new Thread() {
            @Override
            public void run() {
                super.run();
                CcdiClient.HttpBaseResponse rspResult;
                String rspString;
                int statusCode = 500;
                String api;
                if (InnerUtils.getInfraDomainFromConfig(mContext).contains("cloud.vendor.example"))
                    api = "https://push-prod.example/notifications/v1/messages";
                else
                    api = "https://push-dev.example/notifications/v1/messages";
                try {
                    HashMap<String, String> headers = new HashMap<String, String>();
                    headers.put("PartnerId", PartnerAuthenticator.getPartnerId(mContext));
                    headers.put("AppName", appName);
                    headers.put("Content-Type", "application/json");

                    JSONObject json = new JSONObject();
                    json.put("Message", message);
                    JSONArray array = new JSONArray();
                    for (String tag : group) {
                        array.put(tag);
                    }
                    json.put("Tags", array);
                    String body = json.toString();
                    rspResult = httpRequest("POST", api, headers, body);
                    statusCode = rspResult.httpResponseCode;
                    rspString = rspResult.httpResponse;
                    Log.d("CcdiClientCore", "statusCode: " + statusCode + ", response: " + rspString);
                } catch (JSONException e) {
                    e.printStackTrace();
                } finally {
                    result[0] = statusCode;
                }
            }
        };
        thread.start();

        try {
            thread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // HTTP 200 and 202 both count as success here. Every other value, including 500 after a
        // failure, is returned as is.
        return (result[0] == HttpURLConnection.HTTP_OK ||
                result[0] == HttpURLConnection.HTTP_ACCEPTED) ? 0 : result[0];
    }

    public int updateDeviceName(final long deviceId, final String deviceName) {

        if (TextUtils.isEmpty(deviceName)) {
            L.e("CcdiClientCore", "token shouldn't be empty");
            return -10005;
        }

        String uri = "/cloud/v1/deviceinfo/" + String.valueOf(deviceId);
        String[] cnsRsp = new String[1];

        String credential = httpServiceGetCredential();

        String[] header = {"X-aop-credential:" + credential};

        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.putOpt("deviceName", deviceName);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String body = jsonBody.toString();
        L.i("CcdiClientCore", "uri:" + uri + ", body: " + body);

        long cnsHandle = httpServiceCreate();
        int statusCode = httpServicePut(cnsHandle, uri, header, body.getBytes(), cnsRsp);

        String rspString = cnsRsp[0];

        httpServiceDestroy(cnsHandle);

        /** log */
        L.i("CcdiClientCore", "statusCode = " + statusCode + ", response = " + rspString);

        // Unlike the token update, the raw status is returned, so success here is 200 and not 0.
        return statusCode;
    }

    protected Fragment getFeedbackFragment() {
        return FeedbackFragment.getFragment();
    }

    protected Fragment getHelpFragment() {
        return HelpFragment.getFragment();
    }

    private CcdiClient.HttpBaseResponse httpRequest(String method, String url, HashMap<String, String> headers, String body) {
        CcdiClient.HttpBaseResponse httpResult = new CcdiClient.HttpBaseResponse();
        // Stays 500 and httpResponse stays unset when an exception occurs before a response is
        // read. Callers that parse httpResponse must check the code first.
        httpResult.httpResponseCode = 500;
        HttpURLConnection urlConnection = null;
        try {
            URL urlInstance = new URL(url);
            urlConnection = (HttpURLConnection) urlInstance.openConnection();

            urlConnection.setRequestMethod(method);

            if (headers != null) {
                for (String key : headers.keySet())
                    urlConnection.setRequestProperty(key, headers.get(key));
            }

            // The output stream is opened only for a non-empty body, so requests without a body
            // send none.
            if (!TextUtils.isEmpty(body)) {
                urlConnection.setDoOutput(true);
                byte[] outputInBytes = body.getBytes("UTF-8");
                OutputStream os = urlConnection.getOutputStream();
                os.write(outputInBytes);
                os.close();
            }

            httpResult.httpResponseCode = urlConnection.getResponseCode();
            httpResult.httpResponse = Utils.getResponseString(urlConnection);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (ProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
            // Returning from finally means this method never throws. Every failure shows up only
            // as the 500 default.
            return httpResult;
        }
    }

    private class NetworkChangeBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The receiver acts only on a connectivity change while the network is up.
            if (intent != null && ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction()) &&
                    mNetworkUtility.isNetworkConnected()) {

                new Thread() {
                    @Override
                    public void run() {
                        if (mIsNeedToCheckApp) {
                            try {
                                CcdiClientCore.this.bgCheckAppUpdate(mCheckUpdateAppActivity, mForceInfraDownload);
                            } catch (AcerCloudException e) {
                                e.printStackTrace();
                            }
                            // The flag is cleared even when the check throws, so a failed check is
                            // not retried on later events.
                            mIsNeedToCheckApp = false;
                        }
                    }
                }.start();
                // The receiver unregisters itself after the first such event, so the pending app
                // check runs at most once per registration.
                unregisterNetworkBroadcastReceiver();
            }
        }
    }
}
