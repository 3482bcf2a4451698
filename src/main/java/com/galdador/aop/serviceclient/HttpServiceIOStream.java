package com.galdador.aop.serviceclient;

import android.content.Context;
import android.text.TextUtils;

import com.galdador.aop.debug.L;
import com.galdador.aop.exception.AcerCloudException;
import com.galdador.aop.exception.AcerCloudIllegalStateException;

/**
 * This class provides HTTP IOStream operations to communicate with
 * remote apps (device to device)
 */
public class HttpServiceIOStream {

    /**
     * Peer IOStream paths are built as /peer/v1/devices/{id}/iostreams/{uri}, parallel to the
     * commands paths in HttpService.
     */
    private static final String PEER_V1_NAMESPACE = "/peer/v1";
    private static final String URL_PREFIX_DEVICES = "/devices";
    private static final String URL_PREFIX_IOSTREAMS = "/iostreams";
    /**
     * Same header name and "name: value" format as in HttpService.
     */
    private static final String HEADER_CREDENTIAL = "X-aop-credential";
    private static final String TAG = HttpServiceIOStream.class.getSimpleName();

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
    HttpServiceIOStream(CcdiClient ccdi, String titleId, Context context) throws AcerCloudIllegalStateException {

        // Same checks in the same order as HttpService: a null context first, then an unbound
        // client, then an empty title ID.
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

        try {
            mUserId = mCcdiClient.getUserId();
        }
        catch (AcerCloudException e) {
            e.printStackTrace();
        }
    }

    /**
     * Appends "X-aop-credential: <credential>" as the last entry of a new array. When no
     * credential is available, the input is returned unchanged, and null stays null.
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
     * This function creates a HTTP service handle object.
     * @return HTTP handle.
     * @throws AcerCloudIllegalStateException If SDK is not initialized.
     */
    public long create() throws AcerCloudIllegalStateException {
        return mCcdiClient.httpServiceCreate();
    }

    /**
     * This function destroys a HTTP service object.
     * @param handle HTTP handle.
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
     * Get peer-to-peer IOStream path start with peer namespace
     * <p>
     * format:
     * /peer/v1/devices/{peerDeviceId}/iostreams/{Command-URL}
     *
     * @param deviceId The targetted device id.
     * @param command The command's URL path you want to peer to peer to.
     * @return The peer-to-peer IOStream path start with peer namespace.
     */
    private String getPeerCommandUrl(long deviceId, String command) {
        // Example: deviceId 42 and uri "music/1" give "/peer/v1/devices/42/iostreams/music/1". The
        // uri is not encoded.
        StringBuilder builder = new StringBuilder();
        builder.append(PEER_V1_NAMESPACE)
               .append(URL_PREFIX_DEVICES)
               .append("/").append(deviceId)
               .append(URL_PREFIX_IOSTREAMS)
               .append("/").append(command);
        return builder.toString();
    }

    /**
     * Retrieve the IOStream command from another peer application.<br>
     * The response delivered through the callback carries both the HTTP status
     * and the response headers.
     * <p>
     * <b>important: HttpServiceIOStream.create() must be called first before using getStream</b>
     *
     * @param handle The target service handler returned from
     *            {@link HttpServiceIOStream#create}.
     * @param senderDeviceId The targetted device id.
     * @param uri The targetted path you want to peer to peer to; must not be empty.
     * @param headers The HTTP header data, may be null.
     * @param body The buffer to send in the body of the request.
     * @param callback The callback client app implementation.
     * @return The status code returned by CcdiClient.
     * @throws AcerCloudIllegalStateException If {@code uri} is empty or the SDK is not initialized.
     */
    public int getStream(
            long handle,
            long senderDeviceId,
            String uri,
            String[] headers,
            byte[] body,
            CcdiClient.OnHttpServiceOperationCallback callback) throws AcerCloudIllegalStateException {

        // Rejected before any URL is built or request is made.
        if (TextUtils.isEmpty(uri)) {
            throw new AcerCloudIllegalStateException("invalid parameter");
        }
        String url = getPeerCommandUrl(senderDeviceId, uri);
        // This variant reports the response headers along with the status through the callback,
        // unlike HttpService.getStream.
        return mCcdiClient.httpServiceGetStreamWithHttpHeaderResponse(handle, url, addCredentialToHeader(headers), body, callback);
    }
}
