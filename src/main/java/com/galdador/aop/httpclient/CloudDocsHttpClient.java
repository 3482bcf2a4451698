/*
 * Wraps a local cloud-document REST service in blocking HttpURLConnection calls: listing
 * documents, reading metadata, moving and deleting files, and creating, listing, polling and
 * cancelling asynchronous uploads. Each request method gets a base URL from newRestfulUrl, appends
 * an endpoint path and query, and stamps the identity headers through addAttributeInHeader. It
 * then sends the request and returns the response body, a request id or a boolean on success, or
 * null or false otherwise. Each call stores its HTTP status, or a negative error code, in one
 * shared field that getHttpResponseCode reads back, so the code must be read before the next
 * request on the same instance replaces it.
 */
package com.galdador.aop.httpclient;

import android.util.Log;

import com.galdador.aop.serviceclient.CcdiClient;
import com.galdador.aop.util.belvolia.Utils;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class CloudDocsHttpClient {

	private static final String TAG = "CloudDocsHttpClient";

	public static final int CONNECT_TIMEOUT = 60 * 1000; // ms
	public static final int SOCKET_BUFFER_SIZE = 8 * 1024; // bytes

	/**
	 * Negative codes stored in mHttpStatusCode in place of an HTTP status, so they never clash
	 * with a real one: -1 before any request, -101 after an IOException, and -103 after a
	 * JSONException while building the upload body.
	 */
	public static final int HTTP_REQUEST_ERROR_NOT_INIT = -1;
	public static final int HTTP_REQUEST_ERROR_IO_EXCEPTION = -101;
	public static final int HTTP_REQUEST_ERROR_EXCEPTION = -102;
	public static final int HTTP_REQUEST_CLIENT_PROTOCOL_EXCEPTION = -103;

	private static final String URL_PREFIX_GET_DOC_LIST = "/clouddoc/dir";
	private static final String URL_PREFIX_GET_DOC_METADATA = "/clouddoc/filemetadata/";
	/**
	 * Delete, download and move share one path and differ only in HTTP method (DELETE, unused
	 * here, POST); likewise async create and list share a path, told apart by POST versus GET.
	 */
	private static final String URL_PREFIX_DELETE_DOC = "/clouddoc/file/";
	private static final String URL_PREFIX_GET_DOWNLOAD_DOC = "/clouddoc/file/";
	private static final String URL_PREFIX_CREATE_ASYNC_UPLOAD = "/clouddoc/async";
	private static final String URL_PREFIX_LIST_ASYNC_UPLOAD = "/clouddoc/async";
	private static final String URL_PREFIX_CHECK_ASYNC_UPLOAD_STATUS = "/clouddoc/async/";
	private static final String URL_PREFIX_CANCEL_ASYNC_UPLOAD = "/clouddoc/async/";
	private static final String URL_PREFIX_MOVE_DOC = "/clouddoc/file/";

	/**
	 * The first three names are sent as request headers; the rest are query-string or JSON-body
	 * keys.
	 */
	private static final String PARAMETER_USER_ID = "x-ac-userId";
	private static final String PARAMETER_SERVICE_TICKET = "x-ac-serviceTicket";
	private static final String PARAMETER_SESSION_HANDLE = "x-ac-sessionHandle";
	private static final String PARAMETER_INDEX = "index";
	private static final String PARAMETER_MAX = "max";
	private static final String PARAMETER_SORTBY = "sortBy";
	private static final String PARAMETER_REVISION = "revision";
	private static final String PARAMETER_COMPID = "compId";
	private static final String PARAMETER_NAME = "name";
	private static final String PARAMETER_CONTENT_PATH = "contentPath";
	private static final String PARAMETER_PREVIEW_PATH = "previewPath";
	private static final String PARAMETER_LAST_CHANGED = "lastChanged";
	private static final String PARAMETER_BASE_REVISION = "baseRevision";
	private static final String PARAMETER_MOVE_FROM = "moveFrom";

	private String mUserId;

	private CcdiClient.LocalHttpInfo mLocalHttpInfo;
	/**
	 * When newRestfulUrl returns null, no request runs and this keeps the previous call's code.
	 */
	private int mHttpStatusCode = HTTP_REQUEST_ERROR_NOT_INIT;

	private String mBaseUrl;

	public CloudDocsHttpClient(CcdiClient.LocalHttpInfo localHttpInfo, String userId) {
		mLocalHttpInfo = localHttpInfo;
		mUserId = userId;
		// Endpoint paths all begin with '/', and newRestfulUrl joins them to this prefix with no
		// separator.
		mBaseUrl = mLocalHttpInfo.urlPrefix;
	}

	/**
	 * Lists documents with GET and returns the raw response body only on 200. Each argument goes
	 * through URLEncoder.encode, so none may be null.
	 */
	public String getDocList(String index, String max, String sortBy) {
		String resultStr = null;
		HttpURLConnection urlConnection = null;

		try {
			StringBuilder sb = newRestfulUrl(URL_PREFIX_GET_DOC_LIST);
			if (null == sb) {
				Log.e(TAG, "getDocList() can't create http request");
				return null;
			}

			sb.append("?");

			// For index "0", max "20" and sortBy "s" the query becomes "?index=0&max=20&sortBy=s"
			// after the base URL and "/clouddoc/dir".
			sb.append(PARAMETER_INDEX).append("=").append(URLEncoder.encode(index, "UTF-8"));
			sb.append("&");
			sb.append(PARAMETER_MAX).append("=").append(URLEncoder.encode(max, "UTF-8"));
			sb.append("&");
			sb.append(PARAMETER_SORTBY).append("=").append(URLEncoder.encode(sortBy, "UTF-8"));

			URL url = new URL(sb.toString());

			urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setRequestMethod("GET");
			urlConnection.setConnectTimeout(CONNECT_TIMEOUT);
			urlConnection.setReadTimeout(CONNECT_TIMEOUT);
			addAttributeInHeader(urlConnection);

			// getResponseCode is what actually sends the request, so the method, timeouts and
			// headers must all be set before this line.
			mHttpStatusCode = urlConnection.getResponseCode();
			resultStr = Utils.getResponseString(urlConnection);
			Log.i(TAG, "getDocList() statusCode = " + mHttpStatusCode + ", response = " + resultStr);

			// Any other status, including other 2xx codes, yields null; callers can tell failures
			// apart only through getHttpResponseCode.
			if (mHttpStatusCode == HttpURLConnection.HTTP_OK) {
				return resultStr;
			} else {
				return null;
			}

		} catch (IOException e) {
			Log.e(TAG, "getDocList() IOException, e = " + e);
			mHttpStatusCode = HTTP_REQUEST_ERROR_IO_EXCEPTION;
			return null;
		} finally {
			// Runs on every exit; on the early null-builder return no connection was opened, so
			// the null check skips it.
			if (null != urlConnection) {
				urlConnection.disconnect();
			}
		}
	}

	/**
	 * name is percent-encoded into the path, keeping '/' as a separator; compId is required, and
	 * revision is optional and sent only when non-null.
	 */
	public String getDocMetadata(String name, String compId, String revision) {
		String resultStr = null;
		HttpURLConnection urlConnection = null;

		try {
			StringBuilder sb = newRestfulUrl(URL_PREFIX_GET_DOC_METADATA + encodePath(name));
			if (null == sb) {
				Log.e(TAG, "getDocMetadata() can't create http request");
				return null;
			}

			sb.append("?");

			sb.append(PARAMETER_COMPID).append("=").append(URLEncoder.encode(compId, "UTF-8"));

			// Omitting revision leaves the query as just "?compId=...".
			if (null != revision) {
				sb.append("&");
				sb.append(PARAMETER_REVISION).append("=").append(URLEncoder.encode(revision, "UTF-8"));
			}

			URL url = new URL(sb.toString());

			urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setRequestMethod("GET");
			urlConnection.setConnectTimeout(CONNECT_TIMEOUT);
			urlConnection.setReadTimeout(CONNECT_TIMEOUT);
			addAttributeInHeader(urlConnection);

			mHttpStatusCode = urlConnection.getResponseCode();
			resultStr = Utils.getResponseString(urlConnection);
			Log.i(TAG, "getDocMetadata() statusCode = " + mHttpStatusCode + ", response = " + resultStr);

			if (mHttpStatusCode == HttpURLConnection.HTTP_OK) {
				return resultStr;
			} else {
				return null;
			}
		} catch (IOException e) {
			Log.e(TAG, "getDocMetadata() IOException, e = " + e);
			mHttpStatusCode = HTTP_REQUEST_ERROR_IO_EXCEPTION;
			return null;
		} finally {
			if (null != urlConnection) {
				urlConnection.disconnect();
			}
		}
	}

	// Not implemented; always reports success.
	public boolean downloadDocAsync(int compId, int revision, long rangeFirstBytePos, long rangeLastBytePos, int requestSeqNum) {
		return true;
	}

	// Not implemented; always reports success.
	public boolean downloadThumbnailAsync(int compId, int revision) {
		return true;
	}

	/**
	 * Creates an async upload job by POSTing a JSON body and returns the job id from the Location
	 * header, but only on 201 Created; any other status gives null. compId and baseRevision may be
	 * null and are then left out, while lastChanged is always parsed. A null or non-numeric value
	 * in any of the three makes Long.parseLong throw NumberFormatException, which this method does
	 * not catch.
	 */
	public String uploadDocAsync(String name, String contentPath, String compId, String baseRevision, String lastChanged) {
		String reqId = null;
		HttpURLConnection urlConnection = null;

		try {
			StringBuilder sb = newRestfulUrl(URL_PREFIX_CREATE_ASYNC_UPLOAD);
			if (null == sb) {
				Log.e(TAG, "uploadDocAsync() can't create http request");
				return null;
			}

			URL url = new URL(sb.toString());

			urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setRequestMethod("POST");
			urlConnection.setUseCaches(false);
			urlConnection.setDoOutput(true);
			urlConnection.setDoInput(true);
			urlConnection.setRequestProperty("Connection", "Keep-Alive");
			addAttributeInHeader(urlConnection);

			JSONObject jsonobj = new JSONObject();
			jsonobj.put(PARAMETER_NAME, name);
			jsonobj.put(PARAMETER_CONTENT_PATH, contentPath);
			jsonobj.put(PARAMETER_PREVIEW_PATH, "");
			// Ids are sent as JSON numbers, not strings: compId "42" becomes 42 in the body.
			if (compId != null) {
				jsonobj.put(PARAMETER_COMPID, Long.parseLong(compId));
			}

			if (baseRevision != null) {
				jsonobj.put(PARAMETER_BASE_REVISION, Long.parseLong(baseRevision));
			}

			jsonobj.put(PARAMETER_LAST_CHANGED, Long.parseLong(lastChanged));

			// The body must be fully written and the stream closed before getResponseCode, since
			// that call completes the request; once it has run, the output stream can no longer be
			// obtained.
			OutputStream outputStream = urlConnection.getOutputStream();
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
			writer.write(jsonobj.toString());
			writer.flush();
			writer.close();
			outputStream.close();

			mHttpStatusCode = urlConnection.getResponseCode();
			String resultStr = Utils.getResponseString(urlConnection);

			// Location is read for every status but 404, yet it is returned only with 201, so
			// other statuses still end in null.
			if (mHttpStatusCode != HttpURLConnection.HTTP_NOT_FOUND)
				reqId = urlConnection.getHeaderField("Location");
			Log.i(TAG, "uploadDocAsync() statusCode = " + mHttpStatusCode + ", response = " + resultStr);

			if (mHttpStatusCode == HttpURLConnection.HTTP_CREATED) {
				return reqId;
			} else {
				return null;
			}
		} catch (IOException e) {
			Log.e(TAG, "uploadDocAsync() IOException, e = " + e);
			mHttpStatusCode = HTTP_REQUEST_ERROR_IO_EXCEPTION;
			return null;
		} catch (JSONException e) {
			Log.e(TAG, "uploadDocAsync() JSONException, e = " + e);
			mHttpStatusCode = HTTP_REQUEST_CLIENT_PROTOCOL_EXCEPTION;
			return null;
		} finally {
			if (null != urlConnection) {
				urlConnection.disconnect();
			}
		}
	}

	/**
	 * The request goes to the new name's path, and the old name travels as the moveFrom query
	 * value. newName, like name elsewhere, is percent-encoded into the path.
	 */
	public String moveDoc(String oldName, String newName, String compId, String revision) {
		String resultStr = null;
		HttpURLConnection urlConnection = null;

		try {
			// The two names are encoded differently. For oldName "a/old name.txt" and newName
			// "b/new.txt", the path is "/clouddoc/file/b/new.txt". The query starts
			// "?moveFrom=a%2Fold+name.txt", because URLEncoder escapes '/' and turns the space
			// into '+'.
			StringBuilder sb = newRestfulUrl(URL_PREFIX_MOVE_DOC + encodePath(newName));
			if (null == sb) {
				Log.e(TAG, "moveDoc() can't create http request");
				return null;
			}

			sb.append("?");

			sb.append(PARAMETER_MOVE_FROM).append("=").append(URLEncoder.encode(oldName, "UTF-8"));
			sb.append("&");
			sb.append(PARAMETER_COMPID).append("=").append(URLEncoder.encode(compId, "UTF-8"));

			if (null != revision) {
				sb.append("&");
				sb.append(PARAMETER_REVISION).append("=").append(URLEncoder.encode(revision, "UTF-8"));
			}

			URL url = new URL(sb.toString());

			urlConnection = (HttpURLConnection) url.openConnection();
			// A POST with no body; everything the server needs is in the path and query string.
			urlConnection.setRequestMethod("POST");
			urlConnection.setConnectTimeout(CONNECT_TIMEOUT);
			urlConnection.setReadTimeout(CONNECT_TIMEOUT);
			addAttributeInHeader(urlConnection);

			mHttpStatusCode = urlConnection.getResponseCode();
			resultStr = Utils.getResponseString(urlConnection);
			Log.i(TAG, "moveDoc() statusCode = " + mHttpStatusCode + ", response = " + resultStr);

			if (mHttpStatusCode == HttpURLConnection.HTTP_OK) {
				return resultStr;
			} else {
				return null;
			}
		} catch (IOException e) {
			Log.e(TAG, "moveDoc() IOException, e = " + e);
			mHttpStatusCode = HTTP_REQUEST_ERROR_IO_EXCEPTION;
			return null;
		} finally {
			if (null != urlConnection) {
				urlConnection.disconnect();
			}
		}
	}

	/**
	 * Deletes with DELETE on the same path form as moveDoc and getDocMetadata. compId is required
	 * and revision is optional, and the response body is returned only on 200.
	 */
	public String deleteDoc(String name, String compId, String revision) {
		String resultStr = null;
		HttpURLConnection urlConnection = null;

		try {
			StringBuilder sb = newRestfulUrl(URL_PREFIX_DELETE_DOC + encodePath(name));
			if (null == sb) {
				Log.e(TAG, "deleteDoc() can't create http request");
				return null;
			}

			sb.append("?");

			sb.append(PARAMETER_COMPID).append("=").append(URLEncoder.encode(compId, "UTF-8"));

			if (null != revision) {
				sb.append("&");
				sb.append(PARAMETER_REVISION).append("=").append(URLEncoder.encode(revision, "UTF-8"));
			}

			URL url = new URL(sb.toString());

			urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setRequestMethod("DELETE");
			urlConnection.setConnectTimeout(CONNECT_TIMEOUT);
			urlConnection.setReadTimeout(CONNECT_TIMEOUT);
			addAttributeInHeader(urlConnection);

			mHttpStatusCode = urlConnection.getResponseCode();
			resultStr = Utils.getResponseString(urlConnection);
			Log.i(TAG, "deleteDoc() statusCode = " + mHttpStatusCode + ", response = " + resultStr);

			if (mHttpStatusCode == HttpURLConnection.HTTP_OK) {
				return resultStr;
			} else {
				return null;
			}
		} catch (IOException e) {
			Log.e(TAG, "deleteDoc() IOException, e = " + e);
			mHttpStatusCode = HTTP_REQUEST_ERROR_IO_EXCEPTION;
			return null;
		} finally {
			if (null != urlConnection) {
				urlConnection.disconnect();
			}
		}
	}

	/**
	 * Lists upload jobs with GET on the same path uploadDocAsync POSTs to, returning the body only
	 * on 200.
	 */
	public String listAsyncUpload() {
		String resultStr = null;
		HttpURLConnection urlConnection = null;

		try {
			StringBuilder sb = newRestfulUrl(URL_PREFIX_LIST_ASYNC_UPLOAD);
			if (null == sb) {
				Log.e(TAG, "listAsyncUpload() can't create http request");
				return null;
			}

			URL url = new URL(sb.toString());

			urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setRequestMethod("GET");
			urlConnection.setConnectTimeout(CONNECT_TIMEOUT);
			urlConnection.setReadTimeout(CONNECT_TIMEOUT);
			addAttributeInHeader(urlConnection);

			mHttpStatusCode = urlConnection.getResponseCode();
			resultStr = Utils.getResponseString(urlConnection);
			Log.i(TAG, "listAsyncUpload() statusCode = " + mHttpStatusCode + ", response = " + resultStr);

			if (mHttpStatusCode == HttpURLConnection.HTTP_OK) {
				return resultStr;
			} else {
				return null;
			}
		} catch (IOException e) {
			Log.e(TAG, "listAsyncUpload() IOException, e = " + e);
			mHttpStatusCode = HTTP_REQUEST_ERROR_IO_EXCEPTION;
			return null;
		} finally {
			if (null != urlConnection) {
				urlConnection.disconnect();
			}
		}
	}

	public String getAsyncUploadStatus(String reqId) {
		String resultStr = null;
		HttpURLConnection urlConnection = null;

		try {
			// reqId is appended as given, with no encoding; a null reqId yields the literal path
			// segment "null".
			StringBuilder sb = newRestfulUrl(URL_PREFIX_CHECK_ASYNC_UPLOAD_STATUS + reqId);
			if (null == sb) {
				Log.e(TAG, "getAsyncUploadStatus() can't create http request");
				return null;
			}

			URL url = new URL(sb.toString());

			urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setRequestMethod("GET");
			urlConnection.setConnectTimeout(CONNECT_TIMEOUT);
			urlConnection.setReadTimeout(CONNECT_TIMEOUT);
			addAttributeInHeader(urlConnection);

			mHttpStatusCode = urlConnection.getResponseCode();
			resultStr = Utils.getResponseString(urlConnection);
			Log.i(TAG, "getAsyncUploadStatus() statusCode = " + mHttpStatusCode + ", response = " + resultStr);

			if (mHttpStatusCode == HttpURLConnection.HTTP_OK) {
				return resultStr;
			} else {
				return null;
			}

		} catch (IOException e) {
			Log.e(TAG, "getAsyncUploadStatus() IOException, e = " + e);
			mHttpStatusCode = HTTP_REQUEST_ERROR_IO_EXCEPTION;
			return null;
		} finally {
			if (null != urlConnection) {
				urlConnection.disconnect();
			}
		}
	}

	/**
	 * Returns true only on 200.
	 */
	public boolean cancelAsyncUpload(int reqId) {
		HttpURLConnection urlConnection = null;
		boolean ret = false;

		try {
			// The int is appended in decimal, so reqId 7 gives "/clouddoc/async/7".
			StringBuilder sb = newRestfulUrl(URL_PREFIX_CANCEL_ASYNC_UPLOAD + reqId);
			if (null == sb) {
				Log.e(TAG, "cancelAsyncUpload() can't create http request");
				return false;
			}

			URL url = new URL(sb.toString());

			urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setRequestMethod("POST");
			urlConnection.setConnectTimeout(CONNECT_TIMEOUT);
			urlConnection.setReadTimeout(CONNECT_TIMEOUT);
			addAttributeInHeader(urlConnection);

			mHttpStatusCode = urlConnection.getResponseCode();
			String resultStr = Utils.getResponseString(urlConnection);
			Log.i(TAG, "cancelAsyncUpload() statusCode = " + mHttpStatusCode + ", response = " + resultStr);

			// On IOException the catch returns ret, which is still false at that point.
			ret = mHttpStatusCode == HttpURLConnection.HTTP_OK ? true : false;
			return ret;
		} catch (IOException e) {
			Log.e(TAG, "cancelAsyncUpload() IOException, e = " + e);
			mHttpStatusCode = HTTP_REQUEST_ERROR_IO_EXCEPTION;
			return ret;
		} finally {
			if (null != urlConnection) {
				urlConnection.disconnect();
			}
		}
	}

	/**
	 * Returns the status or negative error code of the most recent request made through this
	 * instance.
	 */
	public int getHttpResponseCode() {
		return mHttpStatusCode;
	}

	/**
	 * Returns a mutable builder so callers can append a query string before building the URL. It
	 * returns null, which callers treat as "can't create http request", when mUserId or
	 * mLocalHttpInfo is null or building the string throws.
	 */
	private StringBuilder newRestfulUrl(String postFixUrl) {
		try {
			StringBuilder sb = new StringBuilder(mBaseUrl + postFixUrl);

			if (null == mUserId || null == mLocalHttpInfo) {
				Log.e(TAG, "newRestfulUrl() error, corrupt userId or LocalHttpInfo");
				return null;
			}

			return sb;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * URLEncoder does form encoding, so a space becomes '+' and '/' becomes %2F; the two replaces
	 * turn that into path encoding. "My Docs/a+b.txt" encodes to "My+Docs%2Fa%2Bb.txt", then
	 * "My%20Docs%2Fa%2Bb.txt", then "My%20Docs/a%2Bb.txt". A literal '+' has already become %2B,
	 * so the first replace leaves it alone.
	 */
	private static String encodePath(String segment) throws IOException {
		return URLEncoder.encode(segment, "UTF-8").replace("+", "%20").replace("%2F", "/");
	}

	/**
	 * Must run before getResponseCode, because request properties can't be set once the connection
	 * is made. It adds the user id, session handle and service ticket to every request, and turns
	 * off caching.
	 */
	private void addAttributeInHeader(HttpURLConnection urlConnection) {
		if (null == urlConnection) {
			return;
		}

		urlConnection.setUseCaches(false);
		urlConnection.setRequestProperty(PARAMETER_USER_ID, String.valueOf(mUserId));
		urlConnection.setRequestProperty(PARAMETER_SESSION_HANDLE, mLocalHttpInfo.sessionHandle);
		urlConnection.setRequestProperty(PARAMETER_SERVICE_TICKET, mLocalHttpInfo.serviceTicket);
	}
}
