package com.galdador.aop.serviceclient;

import android.content.Context;
import android.text.TextUtils;

import com.galdador.aop.debug.L;
import com.galdador.aop.exception.AcerCloudException;
import com.galdador.aop.exception.AcerCloudIllegalStateException;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class provides HTTP GET, PUT, POST and DELETE operations through
 * {@link CcdiClient}.
 */
public class HttpService {

    /**
     * Path pieces for request URLs. Peer commands go under /peer/v1/devices/{id}/commands/, and
     * this device's own service registrations go under /self/v1/commands.
     */
    private static final String PEER_V1_NAMESPACE = "/peer/v1";
    private static final String SERVICE_V1_NAMESPACE = "/self/v1";
    private static final String URL_PREFIX_DEVICES = "/devices";
    private static final String URL_PREFIX_APPS = "/apps";
    private static final String URL_PREFIX_COMMAND = "/commands";
    private static final String PARAMETER_PARTNER_ID = "partnerId";
    private static final String PARAMETER_COMMAND_ID = "commandId";
    private static final String PARAMETER_CREDENTIAL = "aopCredentialHeader";
    private static final String PARAMETER_APP_ID = "appId";
    private static final String PARAMETER_IP_ADDR = "ipAddr";
    private static final String PARAMETER_PORT = "port";
    private static final String PARAMETER_IP_USERNAME = "username";
    private static final String PARAMETER_PASSWORD = "password";
    private static final String PARAMETER_DEVICE_CLASS = "deviceClass";
    private static final String PARAMETER_DEVICE_NAME = "deviceName";

    /**
     * Every request sent through this class carries this header as "X-aop-credential:
     * <credential>", appended as the last header by addCredentialToHeader.
     */
    private static final String HEADER_CREDENTIAL = "X-aop-credential";

    private static final String TAG = HttpService.class.getSimpleName();

    /**
     * Set only after the client has been checked as bound. Every request and handle call is
     * delegated to it.
     */
    private CcdiClient mCcdiClient;
    private String mTtileId;
    /**
     * Stays 0 when getUserId fails in the constructor, because that failure is only printed.
     */
    private long mUserId;

    /**
     * Package private constructor. Intended to be instantiated by
     * CcdiClient.<br>
     * <b>Prerequisite : SDK has been properly initialized, title ID is set
     * already</b>
     *
     * @param ccdi
     *            CcdiClient instance.
     * @param titleId
     *            Application title ID.
     * @param context
     *            context of the caller application.
     *
     * @throws AcerCloudIllegalStateException
     *             if the context is null, the SDK is not initialized or the
     *             title ID is empty.
     */
    HttpService(CcdiClient ccdi, String titleId, Context context) throws AcerCloudIllegalStateException {

        // The checks run in this order, so a null context is reported before an unbound client or
        // an empty title ID. The context is only checked, never stored.
        if (context == null) {
            L.e(TAG, "invalid null context");
            throw new AcerCloudIllegalStateException("invalid parameter");
        }

        if (ccdi != null && ccdi.isBound()) {
            mCcdiClient = ccdi;
        }
        else {
            throw new AcerCloudIllegalStateException(
                    "sdk initiation is incompleted, make sure OnSDKInitListener.onResult() is returned");
        }

        if (titleId != null && titleId.length() > 0) {
            mTtileId = titleId;
        }
        else {
            throw new AcerCloudIllegalStateException("invalid application Title ID");
        }

        // A failure here does not abort construction, and the object can still send requests.
        try {
            mUserId = mCcdiClient.getUserId();
        }
        catch (AcerCloudException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the headers with the credential line appended as the last entry, in a new array; the
     * caller's array is not written to. If the credential cannot be fetched or is empty, the input
     * comes back unchanged, so a null input gives null. Example: {"A: 1"} becomes {"A: 1",
     * "X-aop-credential: c"}.
     */
    private String[] addCredentialToHeader(String[] headers) {

        String credential = null;

        try {
            credential = mCcdiClient.httpServiceGetCredential();
        }
        catch (AcerCloudIllegalStateException e) {
            e.printStackTrace();
        }

        if (!TextUtils.isEmpty(credential)) {
            if (headers == null) {
                headers = new String[]{
                    HEADER_CREDENTIAL + ": " + credential
                };
            }
            else {
                String[] newHeaders = new String[headers.length + 1];
                int i;
                for (i = 0; i < headers.length; i++) {
                    newHeaders[i] = headers[i];
                }
                newHeaders[i] = HEADER_CREDENTIAL + ": " + credential;
                headers = newHeaders;
            }
        }
        return headers;
    }

    /**
     * Registers a service listening at the given address and port.
     *
     * @param ipAddr        The IP address where the service is listening for
     *            incoming connections (excluding port). May be empty.
     * @param port       The TCP port number where the service is listening for
     *            incoming connections.
     *
     * @return
     *      The command id returned on HTTP 200, otherwise null.
     */
    public String registerService(String ipAddr, int port) {

        String commandId = null;

        // Called with null only to learn whether a credential exists. A null result means there is
        // none, and no request is sent. post appends the credential again on its own.
        String[] headers = addCredentialToHeader(null);

        if (headers == null) {
            return commandId;
        }

        StringBuilder uri = new StringBuilder();
        uri.append(SERVICE_V1_NAMESPACE).append(URL_PREFIX_COMMAND);

        String[] stringResponse = new String[1];
        try {

            JSONObject body = new JSONObject();
            if (!TextUtils.isEmpty(ipAddr)) {
                body.put(PARAMETER_IP_ADDR, ipAddr);
            }
            body.put(PARAMETER_PORT, port);

            long handle = create();
            // The HTTP status is the return value, and the response body arrives in
            // stringResponse[0].
            int ret = post(handle, uri.toString(), null, body.toString().getBytes("UTF-8"), stringResponse);
            String response = stringResponse[0];
            L.i(TAG, "registerService, httpStatusCode: " + ret + ", response: " + response);
            if (ret == HttpURLConnection.HTTP_OK) {
                JSONObject obj = new JSONObject(response);
                // A 200 reply without a commandId field still yields null.
                if (obj.has(PARAMETER_COMMAND_ID)) {
                    commandId = obj.getString(PARAMETER_COMMAND_ID);
                }
                destroy(handle);
            }

        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        catch (AcerCloudIllegalStateException e) {
            e.printStackTrace();
        }
        catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // Null when there is no credential, the status is not 200, or a JSON, encoding or
        // SDK-state exception was caught.
        return commandId;
    }

    /**
     * This function unregisters the {@code commandId}.
     * @param commandId Command id
     * @return true if the request returned HTTP 200.
     */
    public boolean unregisterService(String commandId) {
        boolean result = false;
        // An empty commandId returns false without contacting the service.
        if (TextUtils.isEmpty(commandId)) {
            return result;
        }

        String[] headers = addCredentialToHeader(null);

        if (headers == null) {
            return result;
        }

        StringBuilder uri = new StringBuilder();
        // commandId is appended as given, with no encoding. Example: "abc" gives
        // "/self/v1/commands/abc".
        uri.append(SERVICE_V1_NAMESPACE).append(URL_PREFIX_COMMAND).append("/").append(commandId);

        String[] stringResponse = new String[1];

        try {
            long handle = create();
            int ret = delete(handle, uri.toString(), null, null, stringResponse);
            String response = stringResponse[0];
            L.i(TAG, "unregisterService, httpStatusCode: " + ret + ", response: " + response);
            // Only exactly 200 counts as success, so other 2xx codes return false.
            result = ret == HttpURLConnection.HTTP_OK ? true : false;
            destroy(handle);
        }
        catch (AcerCloudIllegalStateException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * This function creates a HTTP service handle object.
     * @return HTTP handle.
     * @throws AcerCloudIllegalStateException If SDK is not initialized.
     */
    public long create() throws AcerCloudIllegalStateException {
        // Every request method here takes the returned handle. Pass it to destroy when finished.
        return mCcdiClient.httpServiceCreate();
    }
    /**
     * This function destroys a HTTP service object.
     * @param handle Handle of the HTTP service created by {@link #create()}.
     * @return Result code.
     * @throws AcerCloudIllegalStateException If SDK is not initialized.
     */
    public int destroy(long handle) throws AcerCloudIllegalStateException {
        return mCcdiClient.httpServiceDestroy(handle);
    }

    /**
     * Cancel the previous request that sent by {@code handle}.
     * @param handle Handle of the HTTP service created by {@link #create()}.
     * @return Result code.
     * @throws AcerCloudIllegalStateException If SDK is not initialized.
     */
    public int cancelRequest(long handle) throws AcerCloudIllegalStateException {
        return mCcdiClient.httpServiceCancelRequest(handle);
    }

    /**
     * Get peer-to-peer command start with peer namespace
     * <p>
     * format:
     * /peer/v1/devices/{peerDeviceId}/commands/{Command-URL}
     *
     * @param deviceId The targetted device id.
     * @param command The command's URL path you want to peer to peer to.
     * @return The peer-to-peer command start with peer namespace.
     */
    private String getPeerCommandUrl(long deviceId, String command) {
        // command is appended without encoding or a leading-slash check, so a command starting
        // with "/" produces a double slash. Example: deviceId 42 and "files/list" give
        // "/peer/v1/devices/42/commands/files/list".
        StringBuilder builder = new StringBuilder();
        builder.append(PEER_V1_NAMESPACE)
               .append(URL_PREFIX_DEVICES)
               .append("/").append(deviceId)
               .append(URL_PREFIX_COMMAND)
               .append("/").append(command);
        return builder.toString();
    }

    /**
     * Sends a GET for the peer command to another device.
     *
     * @param handle The target service handler returned from
     *            {@link HttpService#create}.
     * @param senderDeviceId The targetted device id.
     * @param command The targetted command path; must not be empty.
     * @param headers The HTTP headers, may be null.
     * @param body The buffer to send in the body of the request.
     * @param returnHeaders The response buffer.
     * @return The status code returned by CcdiClient.
     * @throws AcerCloudIllegalStateException If {@code command} is empty or the SDK is not initialized.
     */
    public int get(
            long handle,
            long senderDeviceId,
            String command,
            String[] headers,
            byte[] body,
            String[] returnHeaders) throws AcerCloudIllegalStateException {

        // Checked before the URL is built, so an empty command never reaches the client and
        // surfaces as an exception rather than a status code.
        if (TextUtils.isEmpty(command)) {
            throw new AcerCloudIllegalStateException("invalid parameter");
        }
        String url = getPeerCommandUrl(senderDeviceId, command);
        // The credential header is added here, so callers pass only their own headers.
        return mCcdiClient.httpServiceGet(handle, url, addCredentialToHeader(headers), body, returnHeaders);
    }

    /**
     * Same as get, but the response is delivered through
     * {@link CcdiClient.OnHttpServiceOperationCallback}.
     * The handle must be created by HttpService.create() before using it.
     */
    public int getStream(
            long handle,
            long senderDeviceId,
            String command,
            String[] headers,
            byte[] body,
            CcdiClient.OnHttpServiceOperationCallback cb) throws AcerCloudIllegalStateException {

        if (TextUtils.isEmpty(command)) {
            throw new AcerCloudIllegalStateException("invalid parameter");
        }
        String url = getPeerCommandUrl(senderDeviceId, command);
        // Same URL rule and empty check as get. The response is delivered through cb instead of a
        // buffer.
        return mCcdiClient.httpServiceGetStream(handle, url, addCredentialToHeader(headers), body, cb);
    }

    /**
     * Sends a PUT for the peer command to another device.
     *
     * @param handle
     *            The target service handler returned from
     *            HttpService#create().
     * @param deviceId
     *            The targeted device's id you want to peer to.
     * @param command
     *            The targeted path you want to peer to peer to.
     * @param headers
     *            The http header
     * @param body
     *            The buffer to send in the body of the request
     * @param returnHeaders
     *            The response buffer
     * @return The status code returned by CcdiClient.
     * @throws AcerCloudIllegalStateException
     *             If {@code command} is empty or the SDK is not initialized.
     */
    public int put(
            long handle,
            long deviceId,
            String command,
            String[] headers,
            byte[] body,
            String[] returnHeaders) throws AcerCloudIllegalStateException {

        if (TextUtils.isEmpty(command)) {
            throw new AcerCloudIllegalStateException("invalid parameter");
        }
        String url = getPeerCommandUrl(deviceId, command);
        return mCcdiClient.httpServicePut(handle, url, addCredentialToHeader(headers), body, returnHeaders);
    }

    /**
     * Sends a streamed PUT for the peer command to another device, with the
     * request body supplied through the callback.
     *
     * @param handle
     *            handle for calling http streaming
     * @param senderDeviceId
     *            The targeted device's id you want to peer to.
     * @param command
     *            The targeted path you want to peer to peer to.
     * @param headers
     *            The http header
     * @param callback
     *            callback for http service
     * @param returnHeaders
     *            The response buffer
     * @return the http transfering status.
     * @throws AcerCloudIllegalStateException
     *             If {@code command} is empty or the SDK is not initialized.
     */
    public int putStream(
            long handle,
            long senderDeviceId,
            String command,
            String[] headers,
            CcdiClient.OnHttpServiceOperationCallback callback,
            String[] returnHeaders) throws AcerCloudIllegalStateException {

        if (TextUtils.isEmpty(command)) {
            throw new AcerCloudIllegalStateException("invalid parameter");
        }
        String url = getPeerCommandUrl(senderDeviceId, command);
        return mCcdiClient.httpServicePutStream(handle, url, addCredentialToHeader(headers), callback, returnHeaders);
    }

    /**
     * @deprecated
     * This API is replaced by {@link #get(long, long, String, String[], byte[], String[])}.
     */
    @Deprecated
    public int get(
            long handle,
            String url,
            String[] headers,
            byte[] body,
            String[] returnHeaders) throws AcerCloudIllegalStateException {
        // The url is sent as given. Unlike the device-id overloads, no peer prefix is added and an
        // empty url is not rejected, but the credential is still appended.
        return mCcdiClient.httpServiceGet(handle, url, addCredentialToHeader(headers), body, returnHeaders);
    }

    /**
     * @deprecated
     * This API is replaced by {@link #getStream(long, long, String, String[], byte[], CcdiClient.OnHttpServiceOperationCallback)}.
     */
    @Deprecated
    public int getStream(
            long handle,
            String url,
            String[] headers,
            byte[] body,
            CcdiClient.OnHttpServiceOperationCallback cb) throws AcerCloudIllegalStateException {

        return mCcdiClient.httpServiceGetStream(handle, url, addCredentialToHeader(headers), body, cb);
    }

    /**
     * @deprecated
     * This API is replaced by {@link #put(long, long, String, String[], byte[], String[])}.
     */
    @Deprecated
    public int put(
            long handle,
            String url,
            String[] headers,
            byte[] body,
            String[] returnHeaders) throws AcerCloudIllegalStateException {
        return mCcdiClient.httpServicePut(handle, url, addCredentialToHeader(headers), body, returnHeaders);
    }

    /**
     * @deprecated
     * This API is replaced by {@link #putStream(long, long, String, String[], CcdiClient.OnHttpServiceOperationCallback, String[])}.
     */
    @Deprecated
    public int putStream(
            long handle,
            String url,
            String[] headers,
            CcdiClient.OnHttpServiceOperationCallback callback,
            String[] returnHeaders) throws AcerCloudIllegalStateException {
        return mCcdiClient.httpServicePutStream(handle, url, addCredentialToHeader(headers), callback, returnHeaders);
    }

    /**
     * @deprecated
     */
    @Deprecated
    public int post(
            long handle,
            String url,
            String[] headers,
            byte[] body,
            String[] returnHeaders) throws AcerCloudIllegalStateException {
        // registerService sends its request through this method.
        return mCcdiClient.httpServicePost(handle, url, addCredentialToHeader(headers), body, returnHeaders);
    }

    private int postStream(
            long handle,
            String url,
            String[] headers,
            CcdiClient.OnHttpServiceOperationCallback callback,
            String[] returnHeaders) throws AcerCloudIllegalStateException {
        return mCcdiClient.httpServicePostStream(handle, url, addCredentialToHeader(headers), callback, returnHeaders);
    }

    /**
     * unregisterService sends its request through this method, with null headers and a null body.
     */
    private int delete(
            long handle,
            String url,
            String[] headers,
            byte[] body,
            String[] returnHeaders) throws AcerCloudIllegalStateException {
        return mCcdiClient.httpServiceDelete(handle, url, addCredentialToHeader(headers), body, returnHeaders);
    }
}
