/*
 * Sends a command string as a JSON POST to a remote-execute endpoint of the local HTTP service
 * reached through CcdiClient, and gives the caller the raw status code and body. execute checks
 * initialisation and login, then calls ensureCcdiClient, which refreshes the user id, session
 * handle, service ticket and base URL into instance fields. newRestfulUrl and addAttributeInHeader
 * read those fields afterwards, so they only hold current values after a successful
 * ensureCcdiClient. The constructor checks access for the title id and picks an executable name
 * from it.
 */
package com.galdador.aop.httpclient;

import android.content.Context;

import com.galdador.aop.debug.L;
import com.galdador.aop.exception.AcerCloudAccountException;
import com.galdador.aop.exception.AcerCloudException;
import com.galdador.aop.exception.AcerCloudIOException;
import com.galdador.aop.exception.AcerCloudIllegalArgumentException;
import com.galdador.aop.exception.AcerCloudIllegalStateException;
import com.galdador.aop.serviceclient.CcdiClient;
import com.galdador.aop.util.belvolia.Utils;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class LocalPlayToManager extends AbstractMediaObjectBuilder
{
    // ----------------------------------------------------------------
    // private constants
    // ----------------------------------------------------------------
    private static final String TAG = LocalPlayToManager.class.getSimpleName();

    /**
     * Used for both Accept and Content-Type, so the command body is declared as JSON and a JSON
     * reply is requested.
     */
    private static final String HTTP_HEADER_CONTENT_TYPE_JSON = "application/json";
    /**
     * Header names only; the values are taken from mUserId and mLocalHttpInfo when each request is
     * built.
     */
    private static final String PARAMETER_USER_ID = "x-ac-userId";
    private static final String PARAMETER_SESSION_HANDLE = "x-ac-sessionHandle";
    private static final String PARAMETER_SERVICE_TICKET = "x-ac-serviceTicket";

    private static final String URL_PREFIX_REMOTE_EXECUTE = "/rexe/execute/";

    private static final String NO_ACCOUNT_EXCEPTION = "No AcerID was found.";
    
    /**
     * 40 * 1000 = 40000 ms, used for both the connect timeout and the read timeout.
     */
    private static final int CONNECT_TIMEOUT = 40 * 1000;

    private static final int SOCKET_BUFFER_SIZE = 8192;
    // ----------------------------------------------------------------

    // ----------------------------------------------------------------
    // private data structures
    // ----------------------------------------------------------------
    private static final String[] sMediaTypes = {
        "0000000602000004",
        "0000000602000002",
        "0000000602000003",
        "000000060200000B"
    };
    // ----------------------------------------------------------------

    private String mBaseUrl;
    private CcdiClient mCcdiClient = null;
    /**
     * Created once in the constructor and refilled in place by getLocalHttpInfo on every
     * ensureCcdiClient call.
     */
    private CcdiClient.LocalHttpInfo mLocalHttpInfo;
    private long mUserId;
    /**
     * Set by the constructor from the title id. Positions 1 and 3 of sMediaTypes give
     * "LocalPlayPhoto.exe", positions 0 and 2 give null, and a title matching none of them leaves
     * it null.
     */
    private String URL_PREFIX_REMOTE_EXECUTABLE = null; 

    // ----------------------------------------------------------------
    // private methods
    // ----------------------------------------------------------------
    private void ensurePermission() throws AcerCloudException
    {
        // The inherited initialisation check runs first, so an uninitialised instance fails before
        // mCcdiClient is asked about login.
        ensureInitCompleted();

        if(!mCcdiClient.isLoggedIn()) {
            throw new AcerCloudAccountException(NO_ACCOUNT_EXCEPTION);
        }
    }
    /**
     * Returns false without throwing when the client isn't bound or one of its queries throws;
     * execute turns that false into an illegal-state exception. After a mid-way failure the fields
     * keep whatever was already assigned, for example a new mUserId next to the previous mBaseUrl.
     */
    private boolean ensureCcdiClient()
    {
        boolean success = false;
        if(mCcdiClient.isBound()) {
            try {
                mUserId = mCcdiClient.getUserId();
                // Fills the existing mLocalHttpInfo object rather than returning a new one, and
                // mBaseUrl is copied from it right after.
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
     * Returns null instead of throwing in two cases: when building the string fails, or when
     * mUserId equals the rejected value or mLocalHttpInfo is null. execute treats null as a
     * request that can't be created.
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
     * Adds the logged-in user's identity to every request: the user id as a decimal string, plus
     * the session handle and service ticket from the last getLocalHttpInfo. Caching is turned off,
     * and a null connection is ignored.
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
     * Reads the errMsg field of a JSON body. If the body isn't a JSON object or has no errMsg,
     * org.json throws JSONException and defaultMsg is returned instead.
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
    public LocalPlayToManager(CcdiClient ccdi, final String TITLE_ID, Context context) throws AcerCloudIllegalStateException
    {
      	// Runs before any field is set; if it throws, construction fails and no instance is
      	// produced.
      	checkAccessPermission(ccdi, TITLE_ID, context);

        mCcdiClient = ccdi;
        mLocalHttpInfo = new CcdiClient.LocalHttpInfo();
        
        if(TITLE_ID.equalsIgnoreCase(sMediaTypes[0])) {
            URL_PREFIX_REMOTE_EXECUTABLE = null;
        } else if(TITLE_ID.equalsIgnoreCase(sMediaTypes[1])) {
            URL_PREFIX_REMOTE_EXECUTABLE = "LocalPlayPhoto.exe";
        } else if(TITLE_ID.equalsIgnoreCase(sMediaTypes[2])) {
            URL_PREFIX_REMOTE_EXECUTABLE = null;
        } else if(TITLE_ID.equalsIgnoreCase(sMediaTypes[3])) {
            URL_PREFIX_REMOTE_EXECUTABLE = "LocalPlayPhoto.exe";
        }
    }

    // HttpBaseResponse has response data and http response code
    public CcdiClient.HttpBaseResponse execute(long cloudPCId,
            final String appKey, final String minimumVersion,
            final String command, final String executable) throws AcerCloudException
    {
        // Order of checks: initialisation and login, then the session refresh, then the arguments,
        // so a null argument is only reported once the session is usable.
        ensurePermission();
        if(!ensureCcdiClient()) {
            throw new AcerCloudIllegalStateException("sdk initiation is incompleted, make sure OnSDKInitListener.onResult() is returned");
        }

        // A null appKey or minimumVersion raises illegal-argument, while a null command or
        // executable raises illegal-state.
        if (appKey == null) {
            throw new AcerCloudIllegalArgumentException("appKey cannot be null.");
        }
        if (minimumVersion == null) {
            throw new AcerCloudIllegalArgumentException("minimumVersion cannot be null.");
        }
        if (command == null) {
            throw new AcerCloudIllegalStateException("command cannot be null");
        }
        if(executable == null) {
            throw new AcerCloudIllegalStateException("executable cannot be null");
        }
        HttpURLConnection connection = null;
        CcdiClient.HttpBaseResponse httpResponse = new CcdiClient.HttpBaseResponse();

        try {
            // Example: cloudPCId 7, executable "Tool.exe", appKey "k1" and minimumVersion "2.0"
            // give the base URL followed by "/rexe/execute/7/Tool.exe/k1/2.0"; the segments are
            // joined as they are, without URL encoding.
            final StringBuilder preUrl = newRestfulUrl(URL_PREFIX_REMOTE_EXECUTE +
                    cloudPCId + "/" +
                    executable + "/" +
                    appKey + "/" +
                    minimumVersion);

            if(preUrl == null) {
                L.e(TAG, "can't create http request");
                // Returns null rather than throwing, so callers must handle a null result as well
                // as exceptions.
                return null;
            }
            
            final URL url = new URL(preUrl.toString());
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST"); // Set method to GET or POST. Default is GET. POST must be uppercase.
            connection.setDoInput(true); 
            // Output has to be enabled before getOutputStream is called, or HttpURLConnection
            // refuses to hand out a stream for the body.
            connection.setDoOutput(true);
            addAttributeInHeader(connection);
            addParameterInRequest(connection);
            connection.setRequestProperty("Accept", HTTP_HEADER_CONTENT_TYPE_JSON);
            connection.setRequestProperty("Content-Type", HTTP_HEADER_CONTENT_TYPE_JSON);
            
            // The command is sent as UTF-8 bytes, and the stream is closed before getResponseCode
            // so the whole body is written before the reply is read.
            final byte[] outputInBytes = command.getBytes("UTF-8");
            final OutputStream os = connection.getOutputStream();
            os.write( outputInBytes );   
            os.close();
            // The status is not checked here: a 401 is stored in the returned object just like a
            // 200, so the caller must inspect httpResponseCode.
            int httpStatusCode = connection.getResponseCode();
            final String response = Utils.getResponseString(connection);
            L.i(TAG, "httpStatusCode = " + httpStatusCode + ", response = " + response);

            // Fill in http response object
            httpResponse.httpResponseCode = httpStatusCode;
            httpResponse.httpResponse = response;
            
            return httpResponse;

        } catch (final IOException e) {
            // Connection, timeout and write failures are rethrown as the library's IO exception
            // carrying only the message; any other exception becomes the generic library
            // exception.
            L.e(TAG, "IOException, e = " + e);

            throw new AcerCloudIOException(e.getMessage());

        } catch (final Exception e) {
            L.e(TAG, "Exception, e = " + e);

            throw new AcerCloudException(e.getMessage());

        } finally {

            // Runs on success and on every exception path; connection is still null when the URL
            // couldn't be built.
            if(connection != null)
                connection.disconnect();
        }
    }
    // ----------------------------------------------------------------
}
