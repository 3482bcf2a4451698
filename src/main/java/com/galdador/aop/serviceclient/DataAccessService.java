/*
 * Wraps a bound CcdiClient so callers can read and write cloud endpoint, time-series session and
 * store data, and report events, without handling HTTP or accounts themselves. Each data method
 * builds a path under the v1 namespace from the user ID cached at construction, adds an
 * "x-das-userId" header, and runs one create, request, destroy cycle on the client. The body comes
 * back through a one-slot array. Read methods return the body on HTTP 200 and otherwise throw a
 * network exception carrying the status. Write methods return the raw status code. Event reporting
 * either posts system info to a v3 endpoint or hands tracking data to a background task.
 */
package com.galdador.aop.serviceclient;

import android.content.Context;
import android.content.Intent;

import com.galdador.aop.accounts.PartnerAuthenticator;
import com.galdador.aop.debug.L;
import com.galdador.aop.exception.AcerCloudException;
import com.galdador.aop.exception.AcerCloudIllegalArgumentException;
import com.galdador.aop.exception.AcerCloudIllegalStateException;
import com.galdador.aop.exception.AcerCloudNetworkException;
import com.galdador.aop.util.GlobalPreferencesManager;
import com.galdador.aop.util.belvolia.Utils;

import java.net.HttpURLConnection;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * With this class, developer can do server communicate
 * without consider HTTP protocol and user account.
 *
 * Users must make sure {@link CcdiClient} is still bound
 * before invoking each operation.
 */
public class DataAccessService {
    /**
     * Log tag shared by every log call in this class, including the URI, header and response
     * logging around each request.
     */
    private static final String TAG = DataAccessService.class
            .getSimpleName();

    /* Cloud parameter fields */
    private static final String URL_PARAMETER_USER_ID = "userId";
    /**
     * Query or body field names; the same names serve as URL query keys in getSessionData and as
     * JSON keys in the setSessionData body.
     */
    private static final String URL_PARAMETER_DURATION = "duration";
    private static final String URL_PARAMETER_ENDPOINT_ID = "endpointId";
    private static final String URL_PARAMETER_EVENT = "event";
    private static final String URL_PARAMETER_START_TIME = "startTime";
    private static final String URL_PARAMETER_LIMIT = "limit";
    /**
     * Session field key; it is added only when a non-empty session ID is given.
     */
    private static final String URL_PARAMETER_SESSION_ID = "tsSessionId";

    /* Inner API url */
    private static final String DAS_V1_API_NAMESPACE = "/das/cloud/v1";
    /**
     * Path segments appended after DAS_V1_API_NAMESPACE; the endpoints, sessions and stores paths
     * take "/userId/..." suffixes, while tsData uses query parameters or a POST body instead.
     */
    private static final String URL_PREFIX_TSDATA = "/tsData";
    private static final String URL_PREFIX_STORES = "/stores";
    private static final String URL_PREFIX_ENDPOINTS = "/endpoints";
    private static final String URL_PREFIX_TSSESSIONS = "/tsSessions";

    /* Inner defined url header parameter */
    private static final String HEADER_TIME_TO_LIVE = "x-das-timeToLiveSec";

    /**
     * Sent by every request as "x-das-userId:<id>", with name and value joined by a colon and no
     * space, e.g. "x-das-userId:42".
     */
    private static final String HEADER_USER_ID = "x-das-userId";
    /**
     * Used only by event tracking, to read partner, title, version and preference data for the
     * report.
     */
    private Context mContext;
    /**
     * Performs all HTTP traffic; each request allocates a request ID from it and releases it
     * afterwards.
     */
    private CcdiClient mCcdiClient;
    /**
     * Read once in the constructor and reused for every path and header; only setSessionData and
     * reportSystemInfo fetch the ID again from the client.
     */
    private long mUserId;

    /**
     * Package-private, so instances come from other classes in this package. The checks run in
     * order context, client binding, then title ID, and the first failure throws. The title ID is
     * only validated and is not stored.
     */
    DataAccessService(CcdiClient ccdiService,
                      String titleIdString,
                      Context context)
            throws AcerCloudIllegalStateException {
        // A null context is logged before throwing; the other two checks throw without logging.
        if (context == null) {
            L.e(TAG, "invalid null context");
            throw new AcerCloudIllegalStateException(
                    "invalid parameter");
        }

        // The client must already be bound; an unbound client is reported as incomplete SDK
        // initiation rather than as a bad argument.
        if (ccdiService == null || !ccdiService.isBound()) {
            throw new AcerCloudIllegalStateException(
                    "sdk initiation is incompleted, make sure OnSDKInitListener.onResult() is returned");
        }

        // Rejects both null and zero-length title IDs.
        if (titleIdString == null || titleIdString.length() <= 0) {
            throw new AcerCloudIllegalStateException(
                    "invalid application Title ID");
        }

        mContext = context;
        mCcdiClient = ccdiService;
        // A failure to read the user ID is only printed. Construction still succeeds, and mUserId
        // keeps its default of 0 for every later path and header.
        try {
            mUserId = mCcdiClient.getUserId();
        } catch (AcerCloudException e) {
            e.printStackTrace();
        }
    }

    /**
     * Extracts the server's "errMsg" text from a JSON error body. If the body is not JSON or lacks
     * that key, the JSONException is printed and the default is returned. For example,
     * {"errMsg":"bad id"} gives "bad id", and plain text gives the default.
     */
    private String getErrorMessage(String response,String defaultValue){
        String errMsg = defaultValue;
        try {
            JSONObject json = new JSONObject(response);
            // getString throws if the key is missing, so errMsg keeps the default assigned above.
            errMsg = json.getString("errMsg");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return errMsg;
    }

    /**
     *
     * Retrieves endpoint list for a user.
     *
     * @return the response data.
     * @throws AcerCloudNetworkException
     *             http error
     * @throws AcerCloudException
     *             Other error
     */
    public String getEndpointLists() throws AcerCloudException {
        // The whole body is inside one try, so any unexpected runtime failure, such as one from
        // the client, ends in the generic handler at the bottom.
        try {
            String ELUrl = DAS_V1_API_NAMESPACE + URL_PREFIX_ENDPOINTS;

            // The user ID goes in as a query parameter. For user 42 this gives
            // "/das/cloud/v1/endpoints?userId=42".
            ELUrl = ELUrl + "?" + URL_PARAMETER_USER_ID + "=" + String.valueOf(mUserId);

            // One-slot out-parameter: the client writes the response body into index 0, which is
            // read just after the call.
            String[] resp_data = new String[1];
            String header[] = new String[1];
            header[0] = HEADER_USER_ID + ":" + String.valueOf(mUserId);

            L.i(TAG, "getEndpointLists() uri:" + ELUrl
                    + ", header: " + Arrays.toString(header));

            // Each request gets its own request ID, which is released right after the response is
            // read. A new ID is allocated per call and never reused.
            long reqId = mCcdiClient.httpServiceCreate();
            // The null argument fills a slot that the write methods use for the request body; a
            // GET sends none.
            int statusCode = mCcdiClient.httpServiceGet(reqId, ELUrl, header, null, resp_data);
            String response = resp_data[0];
            mCcdiClient.httpServiceDestroy(reqId);

            L.i(TAG, "getEndpointLists() statusCode = " + statusCode + ", response = " + response);

            // Only exactly 200 counts as success; any other status, including other 2xx codes,
            // falls through to the error branch.
            if (statusCode == HttpURLConnection.HTTP_OK) {
                return response;
            } else {
                String errorMsg = "unknown exception.";
                // Maps the status to a message. For 400, 404 and 500, the server's errMsg is used
                // when it parses, with a fixed fallback otherwise. 401 always uses a fixed text,
                // and any other code keeps "unknown exception.". For example, 404 with body
                // {"errMsg":"no store"} throws with message "no store" and code 404.
                switch (statusCode) {
                    case HttpURLConnection.HTTP_BAD_REQUEST:
                        errorMsg = getErrorMessage(response,"other client errors.");
                        break;
                    case HttpURLConnection.HTTP_UNAUTHORIZED:
                        errorMsg = "auth error";
                        break;
                    case HttpURLConnection.HTTP_NOT_FOUND:
                        errorMsg = getErrorMessage(response,"dataset id or path does not exist.");
                        break;
                    case HttpURLConnection.HTTP_INTERNAL_ERROR:
                        errorMsg = getErrorMessage(response,"other server errors");
                        break;
                    default:
                        break;
                }
                // The HTTP status travels with the exception, so callers can branch on the code
                // instead of the message text.
                throw new AcerCloudNetworkException(errorMsg, statusCode);
            }
        } catch (AcerCloudException e) {
            // AcerCloudException and its subtypes, including those thrown deliberately above, are
            // rethrown as they are so the generic handler below does not re-wrap them.
            throw e;
        } catch (Exception ex) {
            L.e(TAG, "Exception, e = " + ex);
            // Any other exception is turned into a plain AcerCloudException that keeps only the
            // original message; its type and stack trace are not carried over, so the log line
            // above is the only record of them.
            throw new AcerCloudException(ex.getMessage());
        }
    }

    /**
     * Retrieves a endpoint information for a user.
     *
     * @param endpointId
     *            endpoint ID
     * @return the response data.
     * @throws AcerCloudNetworkException
     *             http error
     * @throws AcerCloudException
     *             Other error
     */
    public String getEndpointAttributes(String endpointId)
            throws AcerCloudException {
        try {
            // Only endpointId is checked. A null here is reported through the same rethrow path as
            // server errors.
            if (endpointId == null) {
                throw new AcerCloudIllegalArgumentException(
                        "arguments cannot be null.");
            }

            // The user ID and endpoint ID form path segments rather than query parameters. For
            // example, user 42 and endpoint "e1" give "/das/cloud/v1/endpoints/42/e1".
            String EPUrl = DAS_V1_API_NAMESPACE + URL_PREFIX_ENDPOINTS
                    + "/" + String.valueOf(mUserId)
                    + "/" + endpointId;

            String[] resp_data = new String[1];
            String header[] = new String[1];
            header[0] = HEADER_USER_ID + ":" + String.valueOf(mUserId);

            L.i(TAG, "getEndpointAttributes() uri:" + EPUrl
                    + ", header: " + Arrays.toString(header));

            long reqId = mCcdiClient.httpServiceCreate();
            int statusCode = mCcdiClient.httpServiceGet(reqId, EPUrl, header, null, resp_data);
            String response = resp_data[0];
            mCcdiClient.httpServiceDestroy(reqId);

            L.i(TAG, "getEndpointAttributes() statusCode = " + statusCode + ", response = " + response);

            if (statusCode == HttpURLConnection.HTTP_OK) {
                return response;
            } else {
                String errorMsg = "unknown exception.";
                switch (statusCode) {
                    case HttpURLConnection.HTTP_BAD_REQUEST:
                        errorMsg = getErrorMessage(response,"other client errors.");
                        break;
                    case HttpURLConnection.HTTP_UNAUTHORIZED:
                        errorMsg = "auth error";
                        break;
                    case HttpURLConnection.HTTP_NOT_FOUND:
                        errorMsg = getErrorMessage(response,"dataset id or path does not exist.");
                        break;
                    case HttpURLConnection.HTTP_INTERNAL_ERROR:
                        errorMsg = getErrorMessage(response,"other server errors");
                        break;
                    default:
                        break;
                }
                throw new AcerCloudNetworkException(errorMsg, statusCode);
            }
        } catch (AcerCloudException e) {
            throw e;
        } catch (Exception ex) {
            L.e(TAG, "Exception, e = " + ex);
            throw new AcerCloudException(ex.getMessage());
        }
    }

    /**
     * Retrieves a session information for a endpoint.
     *
     * @param endpointId
     *            endpoint ID.
     * @param tsSessionId
     *            session ID.
     * @return the response data.
     * @throws AcerCloudNetworkException
     *             http error
     * @throws AcerCloudException
     *             Other error
     */
    public String getSessionAttributes(String endpointId, String tsSessionId)
            throws AcerCloudException {
        try {
            // Only endpointId is checked for null; tsSessionId is concatenated as given.
            if (endpointId == null) {
                throw new AcerCloudIllegalArgumentException(
                        "arguments cannot be null.");
            }

            // Builds the path in the order user, endpoint, session. For example, user 42, endpoint
            // "e1" and session "s9" give "/das/cloud/v1/tsSessions/42/e1/s9".
            String SIUrl = DAS_V1_API_NAMESPACE + URL_PREFIX_TSSESSIONS
                    + "/" + String.valueOf(mUserId)
                    + "/" + endpointId
                    + "/" + tsSessionId;

            String[] resp_data = new String[1];
            String header[] = new String[1];
            header[0] = HEADER_USER_ID + ":" + String.valueOf(mUserId);

            L.i(TAG, "getSessionAttributes() uri:" + SIUrl
                    + ", header: " + Arrays.toString(header));

            long reqId = mCcdiClient.httpServiceCreate();
            int statusCode = mCcdiClient.httpServiceGet(reqId, SIUrl, header, null, resp_data);
            String response = resp_data[0];
            mCcdiClient.httpServiceDestroy(reqId);

            L.i(TAG, "getSessionAttributes() statusCode = " + statusCode + ", response = " + response);

            if (statusCode == HttpURLConnection.HTTP_OK) {
                return response;
            } else {
                String errorMsg = "unknown exception.";
                switch (statusCode) {
                    case HttpURLConnection.HTTP_BAD_REQUEST:
                        errorMsg = getErrorMessage(response,"other client errors.");
                        break;
                    case HttpURLConnection.HTTP_UNAUTHORIZED:
                        errorMsg = "auth error";
                        break;
                    case HttpURLConnection.HTTP_NOT_FOUND:
                        errorMsg = getErrorMessage(response,"dataset id or path does not exist.");
                        break;
                    case HttpURLConnection.HTTP_INTERNAL_ERROR:
                        errorMsg = getErrorMessage(response,"other server errors");
                        break;
                    default:
                        break;
                }
                throw new AcerCloudNetworkException(errorMsg, statusCode);
            }
        } catch (AcerCloudException e) {
            throw e;
        } catch (Exception ex) {
            L.e(TAG, "Exception, e = " + ex);
            throw new AcerCloudException(ex.getMessage());
        }
    }

    /**
     * Retrieves a session data for a endpoint.
     *
     * @param endpointId
     *            endpoint ID.
     * @param event
     *            event.
     * @param startTime
     *            start time to query.
     * @param duration
     *            duration.
     * @param limit (if limit <= 0, will not set this param)
     *            max rows of query data.
     * @param tsSessionId
     *            session ID.
     * @return http response.
     * @throws AcerCloudNetworkException
     *             http error
     * @throws AcerCloudException
     *             Other error
     */
    public String getSessionData(String endpointId, String event,
                                 long startTime, int duration,
                                 int limit, String tsSessionId)
            throws AcerCloudException {
        try {
            // endpointId and event are required; the numeric arguments are always sent, whatever
            // their value.
            if (endpointId == null || event == null) {
                throw new AcerCloudIllegalArgumentException(
                        "arguments cannot be null.");
            }

            // Query parameters are appended in a fixed order and concatenated as given, without
            // encoding. userId comes first, so every later parameter starts with "&".
            StringBuilder SDUrl = new StringBuilder(DAS_V1_API_NAMESPACE)
                    .append(URL_PREFIX_TSDATA).append("?");

            SDUrl.append(URL_PARAMETER_USER_ID).append("=")
                    .append(String.valueOf(mUserId));

            SDUrl.append("&").append(URL_PARAMETER_ENDPOINT_ID).append("=")
                    .append(endpointId);

            SDUrl.append("&").append(URL_PARAMETER_EVENT).append("=").append(event);

            SDUrl.append("&").append(URL_PARAMETER_START_TIME).append("=")
                    .append(String.valueOf(startTime));

            SDUrl.append("&").append(URL_PARAMETER_DURATION).append("=")
                    .append(String.valueOf(duration));

            // A limit of 0 or less leaves the parameter out entirely, so the server's own row
            // limit applies.
            if (limit > 0) {
                SDUrl.append("&").append(URL_PARAMETER_LIMIT).append("=")
                        .append(String.valueOf(limit));
            }

            // The session filter is added only for a non-null, non-empty ID. For example, endpoint
            // "e1", event "step", startTime 1000, duration 60, limit 0 and no session give
            // "/das/cloud/v1/tsData?userId=42&endpointId=e1&event=step&startTime=1000&duration=60".
            if (tsSessionId != null && tsSessionId.length() > 0) {
                SDUrl.append("&").append(URL_PARAMETER_SESSION_ID).append("=")
                        .append(tsSessionId);
            }

            // The finished string is used both for logging and for the request, so the logged URI
            // matches what is sent.
            String uri = SDUrl.toString();

            String[] resp_data = new String[1];
            String header[] = new String[1];
            header[0] = HEADER_USER_ID + ":" + String.valueOf(mUserId);

            L.i(TAG, "getSessionData() uri:" + uri
                    + ", header: " + Arrays.toString(header));

            long reqId = mCcdiClient.httpServiceCreate();
            int statusCode = mCcdiClient.httpServiceGet(reqId, uri, header, null, resp_data);
            String response = resp_data[0];
            mCcdiClient.httpServiceDestroy(reqId);

            L.i(TAG, "getSessionData() statusCode = " + statusCode + ", response = " + response);

            if (statusCode == HttpURLConnection.HTTP_OK) {
                return response;
            } else {
                String errorMsg = "unknown exception.";
                switch (statusCode) {
                    case HttpURLConnection.HTTP_BAD_REQUEST:
                        errorMsg = getErrorMessage(response,"other client errors.");
                        break;
                    case HttpURLConnection.HTTP_UNAUTHORIZED:
                        errorMsg = "auth error";
                        break;
                    case HttpURLConnection.HTTP_NOT_FOUND:
                        errorMsg = getErrorMessage(response,"dataset id or path does not exist.");
                        break;
                    case HttpURLConnection.HTTP_INTERNAL_ERROR:
                        errorMsg = getErrorMessage(response,"other server errors");
                        break;
                    default:
                        break;
                }
                throw new AcerCloudNetworkException(errorMsg, statusCode);
            }
        } catch (AcerCloudException e) {
            throw e;
        } catch (Exception ex) {
            L.e(TAG, "Exception, e = " + ex);
            throw new AcerCloudException(ex.getMessage());
        }
    }

    /**
     * Retrieves the contents of a store.
     *
     * @param storeId
     *            store ID.
     * @return the response data.
     * @throws AcerCloudNetworkException
     *             http error
     * @throws AcerCloudException
     *             Other error
     */
    public String getStoreContents(String storeId)
            throws AcerCloudException {
        try {
            // storeId is not checked and is inserted as given. For example, user 42 and store
            // "prefs" give "/das/cloud/v1/stores/42/prefs".
            String SCUrl = DAS_V1_API_NAMESPACE
                    + URL_PREFIX_STORES + "/"
                    + String.valueOf(mUserId) + "/"
                    + storeId;

            String[] resp_data = new String[1];
            String header[] = new String[1];
            header[0] = HEADER_USER_ID + ":" + String.valueOf(mUserId);

            L.i(TAG, "getStoreContents() uri:" + SCUrl
                    + ", header: " + Arrays.toString(header));

            long reqId = mCcdiClient.httpServiceCreate();
            int statusCode = mCcdiClient.httpServiceGet(reqId, SCUrl, header, null, resp_data);
            String response = resp_data[0];
            mCcdiClient.httpServiceDestroy(reqId);

            L.i(TAG, "getStoreContents() statusCode = " + statusCode + ", response = " + response);

            if (statusCode == HttpURLConnection.HTTP_OK) {
                return response;
            } else {
                String errorMsg = "unknown exception.";
                switch (statusCode) {
                    case HttpURLConnection.HTTP_BAD_REQUEST:
                        errorMsg = getErrorMessage(response,"other client errors.");
                        break;
                    case HttpURLConnection.HTTP_UNAUTHORIZED:
                        errorMsg = "auth error";
                        break;
                    case HttpURLConnection.HTTP_NOT_FOUND:
                        errorMsg = getErrorMessage(response,"dataset id or path does not exist.");
                        break;
                    case HttpURLConnection.HTTP_INTERNAL_ERROR:
                        errorMsg = getErrorMessage(response,"other server errors");
                        break;
                    default:
                        break;
                }
                throw new AcerCloudNetworkException(errorMsg, statusCode);
            }
        } catch (AcerCloudException e) {
            throw e;
        } catch (Exception ex) {
            L.e(TAG, "Exception, e = " + ex);
            throw new AcerCloudException(ex.getMessage());
        }
    }

    /**
     * Upload time series data to cloud.
     *
     * @param endpointId
     *            endpoint ID.
     * @param tsSessionId
     *            time series session ID, sent only if not empty.
     * @param currentClock
     *            current clock, sent only if greater than 0.
     * @param startClock
     *            start clock.
     * @param tsType The type of this time series data.
     * @param tsData
     *            json format string. time series data.
     * @return http response code
     * @throws AcerCloudException
     *             Other error
     */
    public int setSessionData(String endpointId,
                              String tsSessionId, long currentClock,
                              long startClock, String tsType,
                              String tsData)
            throws AcerCloudException {
        try {
            // The upload posts to the bare tsData path; all parameters travel in the JSON body
            // instead of the query string.
            StringBuilder SDUrl = new StringBuilder(DAS_V1_API_NAMESPACE)
                    .append(URL_PREFIX_TSDATA);

            String uri = SDUrl.toString();

            JSONObject content = new JSONObject();
            // The body's user ID is read again from the client, while the header below uses the
            // cached mUserId. The two match only if the client's user has not changed since
            // construction. If this read throws, it propagates unchanged through the
            // AcerCloudException rethrow.
            content.put(URL_PARAMETER_USER_ID,
                    String.valueOf(mCcdiClient.getUserId()));
            content.put(URL_PARAMETER_ENDPOINT_ID, endpointId);
            if (tsSessionId != null && tsSessionId.length() > 0)
                content.put(URL_PARAMETER_SESSION_ID, tsSessionId);
            // The current clock is sent only when positive, while startClock is always sent. Both
            // are sent as decimal strings rather than JSON numbers.
            if (currentClock > 0)
                content.put("currClock", String.valueOf(currentClock));
            content.put("startClock", String.valueOf(startClock));
            content.put("tsType", tsType);
            // tsData must parse as a JSON object. Any other text raises a JSONException, which
            // reaches the caller as an AcerCloudException carrying the parse message, and nothing
            // is sent.
            content.put("tsData", new JSONObject(tsData));

            // The body is later encoded with getBytes(), which uses the platform default charset.
            String body =content.toString();

            String[] resp_data = new String[1];
            String header[] = new String[1];
            header[0] = HEADER_USER_ID + ":" + String.valueOf(mUserId);

            L.i(TAG, "uploadSessionData() uri:" + uri
                    + ", header: " + Arrays.toString(header)
                    + ", body: " + body);

            long reqId = mCcdiClient.httpServiceCreate();
            // Unlike the read methods, the status is not checked here, and the response body is
            // only logged.
            int statusCode = mCcdiClient.httpServicePost(reqId, uri, header, body.getBytes(), resp_data);
            String response = resp_data[0];
            mCcdiClient.httpServiceDestroy(reqId);

            L.i(TAG, "uploadSessionData() statusCode = " + statusCode + ", response = " + response);

            // The caller gets the raw HTTP status and must interpret non-200 values itself; no
            // network exception is thrown for them.
            return statusCode;
        } catch (AcerCloudException e) {
            throw e;
        } catch (Exception ex) {
            L.e(TAG, "Exception, e = " + ex);
            throw new AcerCloudException(ex.getMessage());
        }
    }

    /**
     * Sets the attributes of an endpoint.
     *
     * @param endpointId
     *            endpoint Id.
     * @param jsonData
     *            json format string. key-value data.
     * @return http response code
     * @throws AcerCloudException
     *             Other error
     */
    public int setEndpointAttributes(String endpointId,
                                     String jsonData)
            throws AcerCloudException {
        try {
            // The PUT goes to the same path that getEndpointAttributes reads, so a set followed by
            // a get targets the same resource.
            String SEUrl = DAS_V1_API_NAMESPACE + URL_PREFIX_ENDPOINTS
                    + "/" + String.valueOf(mUserId)
                    + "/" + endpointId;

            String[] resp_data = new String[1];
            String header[] = new String[1];
            header[0] = HEADER_USER_ID + ":" + String.valueOf(mUserId);

            L.i(TAG, "updateEndpoint() uri:" + SEUrl
                    + ", header: " + Arrays.toString(header)
                    + ", body: " + jsonData);

            long reqId = mCcdiClient.httpServiceCreate();
            // jsonData is sent as given, without JSON validation. A null value fails at getBytes()
            // and reaches the caller as a generic AcerCloudException.
            int statusCode = mCcdiClient.httpServicePut(reqId, SEUrl, header, jsonData.getBytes(), resp_data);
            String response = resp_data[0];
            mCcdiClient.httpServiceDestroy(reqId);

            L.i(TAG, "updateEndpoint() statusCode = " + statusCode + ", response = " + response);

            // The raw status is returned, so callers decide what counts as success.
            return statusCode;
        } catch (AcerCloudException e) {
            throw e;
        } catch (Exception ex) {
            L.e(TAG, "Exception, e = " + ex);
            throw new AcerCloudException(ex.getMessage());
        }
    }

    /**
     * Sets the attributes of a time series session.
     *
     * @param endpointId
     *          endpoint Id.
     * @param sessionId
     *          session ID.
     * @param jsonData
     *          json format string. key-value data.
     * @return http response code
     * @throws AcerCloudException
     *             Other error
     */
    public int setSessionAttributes(String endpointId,
                                    String sessionId,
                                    String jsonData)
            throws AcerCloudException {
        try {
            // This path has the same shape as the one in getSessionAttributes, so the PUT targets
            // what that method reads.
            String SSUrl = DAS_V1_API_NAMESPACE + URL_PREFIX_TSSESSIONS
                    + "/" + String.valueOf(mUserId)
                    + "/" + endpointId
                    + "/" + sessionId;

            String[] resp_data = new String[1];
            String header[] = new String[1];
            header[0] = HEADER_USER_ID + ":" + String.valueOf(mUserId);

            L.i(TAG, "updateSession() uri:" + SSUrl
                    + ", header: " + Arrays.toString(header)
                    + ", body: " + jsonData);

            long reqId = mCcdiClient.httpServiceCreate();
            int statusCode = mCcdiClient.httpServicePut(reqId, SSUrl, header, jsonData.getBytes(), resp_data);
            String response = resp_data[0];
            mCcdiClient.httpServiceDestroy(reqId);

            L.i(TAG, "updateSession() statusCode = " + statusCode + ", response = " + response);

            return statusCode;
        } catch (AcerCloudException e) {
            throw e;
        } catch (Exception ex) {
            L.e(TAG, "Exception, e = " + ex);
            throw new AcerCloudException(ex.getMessage());
        }
    }

    /**
     * Sets the contents of a cloud store.
     *
     * @param storeId
     * 			StoreID
     * @param jsonData
     * 			PUT JSON document
     * @param timeToLive
     *      time to live in seconds. 0 to be ignored and not used.
     * @return http response code
     * @throws AcerCloudException
     *             Other error
     */
    public int setStoreContents(String storeId,
                                String jsonData,
                                int timeToLive)
            throws AcerCloudException {
        try {
            // The path has the same shape as the one in getStoreContents; storeId and jsonData are
            // used without checks.
            String SCUrl = DAS_V1_API_NAMESPACE + URL_PREFIX_STORES
                    + "/" + String.valueOf(mUserId)
                    + "/" + storeId;

            String[] resp_data = new String[1];
            String[] header;
            // Exactly 0 omits the TTL header. Any other value, negative included, adds a second
            // header, e.g. 3600 gives "x-das-timeToLiveSec:3600".
            if (timeToLive == 0) {
                header = new String[1];
                header[0] = HEADER_USER_ID + ":" + String.valueOf(mUserId);
            } else {
                header = new String[2];
                header[0] = HEADER_USER_ID + ":" + String.valueOf(mUserId);
                header[1] = HEADER_TIME_TO_LIVE + ":" + String.valueOf(timeToLive);
            }

            L.i(TAG, "updateStoreContents() uri:" + SCUrl
                    + ", header: " + Arrays.toString(header)
                    + ", body: " + jsonData);

            long reqId = mCcdiClient.httpServiceCreate();
            int statusCode = mCcdiClient.httpServicePut(reqId, SCUrl, header, jsonData.getBytes(), resp_data);
            String response = resp_data[0];
            mCcdiClient.httpServiceDestroy(reqId);

            L.i(TAG, "updateStoreContents() statusCode = " + statusCode + ", response = " + response);

            return statusCode;
        } catch (AcerCloudException e) {
            throw e;
        } catch (Exception ex) {
            L.e(TAG, "Exception, e = " + ex);
            throw new AcerCloudException(ex.getMessage());
        }
    }

    /**
     * Sends nothing over HTTP itself. It packs the event, action, info map and app details into
     * Intent extras and passes them to a background task. It returns nothing, so no outcome
     * reaches the caller.
     */
    private void reportTrackingEvent(String event, String action, HashMap<String, String> eventInfo) {
        Intent msg = new Intent();
        // The process-type number is passed through unchanged for the receiving task to dispatch
        // on.
        msg.putExtra("bundle_process_type", 164);
        msg.putExtra("com.galdador.aop.extra.EXTRA_REPORT_EVENT_ACTION", action);
        msg.putExtra("com.galdador.aop.extra.EXTRA_REPORT_EVENT_TYPE", event);
        msg.putExtra("com.galdador.aop.extra.EXTRA_REPORT_EVENT_INFO", eventInfo);
        msg.putExtra("com.galdador.aop.extra.EXTRA_REPORT_EVENT_APP_ID",
                PartnerAuthenticator.getTitleId(mContext));
        msg.putExtra("com.galdador.aop.extra.EXTRA_REPORT_EVENT_PARTNER_ID",
                PartnerAuthenticator.getPartnerId(mContext));
        // The device class is derived at report time from InnerUtils.isTablet, so each report
        // reflects the current context.
        msg.putExtra("com.galdador.aop.extra.EXTRA_REPORT_EVENT_DEVICE_CLASS",
                InnerUtils.isTablet(mContext) ? "Tablet"
                        : "Phone");
        msg.putExtra(
                "com.galdador.aop.extra.EXTRA_REPORT_EVENT_APP_VERSION",
                InnerUtils.getPackageVersionName(mContext,
                        mContext.getPackageName()));
        msg.putExtra(
                "com.galdador.aop.extra.EXTRA_REPORT_EVENT_ACCOUNT_TYPE",
                GlobalPreferencesManager.getString(mContext,
                        "preference_login_account_type",
                        "acer"));
        msg.putExtra("com.galdador.aop.extra.EXTRA_REPORT_EVENT_PRELOAD",
                Utils.isAppInSystemPrivApp(mContext, mContext.getPackageName()));

        // Utils.isUsePortal picks the launch route for the task; this class does not inspect the
        // result.
        Utils.launchBackgroundTask(mContext,
                Utils.isUsePortal(mContext), msg);
    }

    /**
     * Builds a JSON body from the event info plus the partner password, posts it to the v3
     * event-report endpoint, and maps the outcome to 0 for success, 2 for 401 and 1 for every
     * other failure.
     */
    private int reportSystemInfo(HashMap<String, String> eventInfo, String partnerPassword) {
        JSONObject json = new JSONObject();
        try {
            // putOpt skips entries whose key or value is null, so such entries are dropped instead
            // of failing. A JSONException stops the copying, and whatever was added so far is
            // still sent.
            for (Map.Entry<String, String> entry : eventInfo.entrySet()) {
                json.putOpt(entry.getKey(), entry.getValue());
            }

            // The password is added after the event info, so an eventInfo entry with the key
            // "partnerPassword" is overwritten by this argument.
            json.putOpt("partnerPassword", partnerPassword);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String body = json.toString();
        // Starts as failure, so any path that skips the assignments below reports 1.
        int ret = 1;

        try {
            // The body carries the partner password, so only the event info is logged.
            L.i(TAG, "report system info: " + eventInfo);

            // The user ID is read fresh from the client rather than from mUserId; a failure here
            // ends in the AcerCloudException handler with ret still 1.
            long userId = mCcdiClient.getUserId();

            String header[] = new String[1];
            header[0] = HEADER_USER_ID + ":" + String.valueOf(userId);

            String[] resp_data = new String[1];
            long reqId = mCcdiClient.httpServiceCreate();
            // Uses a fixed v3 path instead of DAS_V1_API_NAMESPACE, unlike every other request in
            // this class.
            int statusCode = mCcdiClient.httpServicePost(reqId,
                    "/das/cloud/v3/eventReports",
                    header,
                    body.getBytes(),
                    resp_data);
            mCcdiClient.httpServiceDestroy(reqId);

            String response = resp_data[0];

            L.i(TAG, "responseCode: " + statusCode
                    + ", responseString: " + response);

            // Maps the status: 200 gives 0, 401 gives 2 so callers can tell auth failures apart,
            // and anything else gives 1.
            if (statusCode == HttpURLConnection.HTTP_OK) {
                ret = 0;
            } else if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                ret = 2;
            } else {
                ret = 1;
            }
        } catch (AcerCloudException e) {
            // ret keeps the failure value
        } catch (Exception ex) {
            // Unexpected errors are logged and reported as the generic failure code rather than
            // thrown, so this method never throws.
            L.e(TAG, "Exception, e = " + ex);
            ret = 1;
        }

        return ret;
    }

    /**
     * Convenience overload that passes an empty partner password; tracking events ignore the
     * password anyway.
     */
    public int reportEvent(String eventName, String eventAction, HashMap<String, String> eventInfo) {
        return reportEvent(eventName, eventAction, eventInfo, "");
    }

    /**
     * Routes by event name. "firstBoot" and "sysInfo" post system info and return 0, 1 or 2.
     * "appEventTracking" and "firstAppStart" are handed to a background task and always return 0.
     * Any other name returns 3 without sending anything.
     */
    public int reportEvent(String eventName,
                           String eventAction,
                           HashMap<String, String> eventInfo,
                           String partnerPassword) {
        int result = 0;

        // Matching uses String.equals semantics, so names are case-sensitive: "SysInfo" falls to
        // the default case and yields 3.
        switch (eventName) {
            case "firstBoot":
            case "sysInfo":
                result = reportSystemInfo(eventInfo, partnerPassword);
                break;
            // result stays at its initial 0 here, because reportTrackingEvent gives no outcome to
            // check.
            case "appEventTracking":
            case "firstAppStart":
                reportTrackingEvent(eventName, eventAction, eventInfo);
                break;
            default:
                // 3 marks an unsupported event name, so callers can tell it apart from the 1 and 2
                // failure codes of reportSystemInfo.
                result = 3;
                break;
        }

        return result;
    }
}
