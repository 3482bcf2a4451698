/*
 * Asks the local HTTP service reached through CcdiClient to run a tag-editing executable for a
 * drive, posting an action string as JSON, and reports success only for HTTP 200. execute checks
 * initialisation and login, then refreshes the user id, session handle, service ticket and base
 * URL through ensureCcdiClient. It builds the URL with newRestfulUrl and adds identity headers
 * with addAttributeInHeader, both of which read the fields just refreshed. A non-200 reply becomes
 * a network exception that carries the status code and, where the body provides one, the server's
 * message.
 */
package com.galdador.aop.httpclient;

import android.content.Context;

import com.galdador.aop.debug.L;
import com.galdador.aop.exception.AcerCloudAccountException;
import com.galdador.aop.exception.AcerCloudException;
import com.galdador.aop.exception.AcerCloudIOException;
import com.galdador.aop.exception.AcerCloudIllegalArgumentException;
import com.galdador.aop.exception.AcerCloudIllegalStateException;
import com.galdador.aop.exception.AcerCloudNetworkException;
import com.galdador.aop.serviceclient.CcdiClient;
import com.galdador.aop.util.belvolia.Utils;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class MediaEditor extends AbstractMediaObjectBuilder
{
    // ----------------------------------------------------------------
    // private constants
    // ----------------------------------------------------------------
    private static final String TAG = MediaEditor.class.getSimpleName();

    private static final String HTTP_HEADER_CONTENT_TYPE_JSON = "application/json";
    private static final String PARAMETER_USER_ID = "x-ac-userId";
    private static final String PARAMETER_SESSION_HANDLE = "x-ac-sessionHandle";
    private static final String PARAMETER_SERVICE_TICKET = "x-ac-serviceTicket";

    private static final String URL_PREFIX_EDIT_MEDIA_FILE_TAG = "/rexe/execute/";
    /**
     * Begins with a slash because it is appended directly after the drive id, while the later
     * segments get their own "/" separators.
     */
    private static final String URL_PREFIX_EDIT_MEDIA_FILE_TAG_EXECUTABLE = "/TagEdit.exe";

    private static final String NO_ACCOUNT_EXCEPTION = "No AcerID was found.";

    /**
     * 40 * 1000 = 40000 ms, applied to both the connect and the read timeout.
     */
    private static final int CONNECT_TIMEOUT = 40 * 1000;

    private static final int SOCKET_BUFFER_SIZE = 8192;
    // ----------------------------------------------------------------

    private String mBaseUrl;
    private CcdiClient mCcdiClient = null;
    /**
     * A single out-parameter object, created in the constructor and refilled on each
     * ensureCcdiClient call.
     */
    private CcdiClient.LocalHttpInfo mLocalHttpInfo;
    private long mUserId;

    // ----------------------------------------------------------------
    // private methods
    // ----------------------------------------------------------------
    private void ensurePermission() throws AcerCloudException
    {
        ensureInitCompleted();

        if(!mCcdiClient.isLoggedIn()) {
            throw new AcerCloudAccountException(NO_ACCOUNT_EXCEPTION);
        }
    }
    /**
     * Returns false, without throwing, when the client isn't bound or a query throws, and execute
     * then raises illegal-state. Fields assigned before a failing query keep their new values.
     */
    private boolean ensureCcdiClient()
    {
        boolean success = false;
        if(mCcdiClient.isBound()) {
            try {
                mUserId = mCcdiClient.getUserId();
                mCcdiClient.getLocalHttpInfo(mLocalHttpInfo);
                mBaseUrl = mLocalHttpInfo.urlPrefix;
                L.i(TAG, "user id : " + mUserId + ", ccd user id: " + mCcdiClient.getUserId());
                success = true;
            } catch (AcerCloudException e) {
                e.printStackTrace();
            }
        }
        return success;
    }
    /**
     * Returns null instead of throwing when the concatenation fails, when mUserId equals the
     * rejected value, or when mLocalHttpInfo is null.
     */
    private StringBuilder newRestfulUrl(final String PATH)
    {
        StringBuilder preUrl = null;
        try {
            preUrl = new StringBuilder(mBaseUrl + PATH);

            // check userId and host
            if(mUserId == -32238 || mLocalHttpInfo == null) {
                L.e(TAG, "newRestfulUrl() error, corrupt userId or LocalHttpInfo");
                preUrl = null;
            }

        } catch(Exception e) {
            e.printStackTrace();
            preUrl = null;
        }

        return preUrl;
    }
    /**
     * Sends the user id as a decimal string plus the session handle and service ticket from the
     * last refresh, and disables caching; a null connection is skipped.
     */
    private void addAttributeInHeader(HttpURLConnection connection)
    {
        if(connection != null)
        {
            connection.setUseCaches(false);
            connection.setRequestProperty(PARAMETER_USER_ID, String.valueOf(mUserId));
            connection.setRequestProperty(PARAMETER_SESSION_HANDLE, mLocalHttpInfo.sessionHandle);
            connection.setRequestProperty(PARAMETER_SERVICE_TICKET, mLocalHttpInfo.serviceTicket);
        }
    }
    private void addParameterInRequest(HttpURLConnection connection)
    {
        connection.setConnectTimeout(CONNECT_TIMEOUT);
        connection.setReadTimeout(CONNECT_TIMEOUT);
    }
    /**
     * Returns the errMsg field of a JSON body, or defaultMsg when the body isn't a JSON object or
     * has no such field, since org.json throws JSONException in both cases.
     */
    private String getErrorMessage(final String data, final String defaultMsg)
    {
        String errMsg = defaultMsg;
        try {
            final JSONObject json = new JSONObject(data);
            errMsg = json.getString("errMsg");
        } catch (JSONException e) {
            e.printStackTrace(); 
        }
        return errMsg;
    }
    // ----------------------------------------------------------------

    // ----------------------------------------------------------------
    // public methods
    // ----------------------------------------------------------------
    public MediaEditor(CcdiClient ccdi, final String TITLE_ID, Context context) throws AcerCloudIllegalStateException
    {
    	// Runs before any field is set, so a failing access check leaves no instance behind.
    	checkAccessPermission(ccdi, TITLE_ID, context);

        mCcdiClient = ccdi;
        mLocalHttpInfo = new CcdiClient.LocalHttpInfo();
    }

    public boolean execute(long driveId,
            final String appKey, final String minimumVersion,
            final String action) throws AcerCloudException
    {
        // Login and session are checked before the arguments, so a null argument is only reported
        // once the session is usable.
        ensurePermission();
        if(!ensureCcdiClient()) {
            throw new AcerCloudIllegalStateException("sdk initiation is incompleted, make sure OnSDKInitListener.onResult() is returned");
        }

        if (appKey == null) {
            throw new AcerCloudIllegalArgumentException("appKey cannot be null.");
        }
        if (minimumVersion == null) {
            throw new AcerCloudIllegalArgumentException("minimumVersion cannot be null.");
        }
        // A null action is reported as illegal-state under the message "command cannot be null".
        if (action == null) {
            throw new AcerCloudIllegalStateException("command cannot be null");
        }

        boolean isSuccess = false;
        HttpURLConnection connection = null;

        try {
            // Example: driveId 5, appKey "k1" and minimumVersion "2.0" give the base URL followed
            // by "/rexe/execute/5/TagEdit.exe/k1/2.0", joined without URL encoding.
            final StringBuilder preUrl = newRestfulUrl(URL_PREFIX_EDIT_MEDIA_FILE_TAG +
                    driveId + URL_PREFIX_EDIT_MEDIA_FILE_TAG_EXECUTABLE + "/" +
                    appKey + "/" +
                    minimumVersion);

            if(preUrl == null) {
                L.e(TAG, "can't create http request");
                // This is the only way to get false: every other failure throws, and a 200 reply
                // returns true.
                return false;
            }
            
            final URL url = new URL(preUrl.toString());
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST"); // Set method to GET or POST. Default is GET. POST must be uppercase.
            connection.setDoInput(true); 
            connection.setDoOutput(true);
            addAttributeInHeader(connection);
            addParameterInRequest(connection);
            connection.setRequestProperty("Accept", HTTP_HEADER_CONTENT_TYPE_JSON);
            connection.setRequestProperty("Content-Type", HTTP_HEADER_CONTENT_TYPE_JSON);
            
            // The action is sent as UTF-8 bytes, and closing the stream before getResponseCode
            // finishes the body before the reply is read.
            final byte[] outputInBytes = action.getBytes("UTF-8");
            final OutputStream os = connection.getOutputStream();
            os.write( outputInBytes );   
            os.close();
            int httpStatusCode = connection.getResponseCode();
            final String response = Utils.getResponseString(connection);
            L.i(TAG, "httpStatusCode = " + httpStatusCode + ", response = " + response);

            // Only exactly 200 counts as success, so a 201 or 204 falls to the default branch and
            // throws "unknown exception.".
            if(httpStatusCode != 200) {

              String errMessage;
              switch(httpStatusCode)
              {
              // A 401 gets a fixed message and ignores the body, while 404, 400 and 500 prefer the
              // server's errMsg and fall back to the text given here.
              case 401:
                  errMessage = "auth error";
                  break;
              case 404:
                  errMessage = getErrorMessage(response, "dataset id or path does not exist");
                  break;
              case 400:
                  errMessage = getErrorMessage(response, "other client errors.");
                  break;
              case 500:
                  errMessage = getErrorMessage(response, "other server errors");
                  break;
              default:
                  errMessage = "unknown exception.";
              }

              // The status code travels with the exception so callers can tell these cases apart.
              throw new AcerCloudNetworkException(errMessage, httpStatusCode);
            }
            isSuccess = true;

        } catch (final AcerCloudException e) {
            // Rethrown unchanged so the network exception above isn't caught by the generic
            // Exception clause and rewrapped without its status code.
            throw e;

        } catch (final IOException e) {
            L.e(TAG, "IOException, e = " + e);

            // Connect, timeout and write failures are turned into the library's IO exception
            // carrying only the message.
            throw new AcerCloudIOException(e.getMessage());

        } catch (final Exception e) {
            L.e(TAG, "Exception, e = " + e);

            throw new AcerCloudException(e.getMessage());

        } finally {

            // Runs on every path, including the early false return, where connection is still
            // null.
            if(connection != null)
                connection.disconnect();
        }
        // Reached only with true, because every failure path has either returned false or thrown.
        return isSuccess;
    }
    // ----------------------------------------------------------------
}
