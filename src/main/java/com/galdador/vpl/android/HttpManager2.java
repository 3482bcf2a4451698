/*
 * Runs HTTP requests for native code on Apache HttpClient and addresses each one by a numeric
 * handle. Native code calls init once, then createRequest, then setCommonParams to choose the
 * method, URL, headers and timeout, then optionally one send* method to attach a POST or PUT body,
 * then connectAndRecvResponse, and finally destroyRequest. connectAndRecvResponse blocks on the
 * shared client and passes the status, headers, body chunks and progress back through the native
 * callbacks. The static request map, guarded by its own monitor, and the single client are shared
 * by all threads. The request calls return 0 on success (the HTTP status for
 * connectAndRecvResponse) and a negative error code otherwise.
 */
package com.galdador.vpl.android;

import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLPeerUnverifiedException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class HttpManager2 {

    protected static final String logTag = "HttpManager2";

    /**
     * Created by init and shared by every request. It stays null while init has not succeeded, and
     * connectAndRecvResponse then fails with a NullPointerException that maps to -9601.
     */
    private static MyHttpClient mClient;

    /** Buffer size for reading the HTTP response body. */
    private static final int DOWNLOAD_BUFFER_SIZE = 4096;

    /** Buffer size for HTTP recv. */
    private static final int READ_BUFFER_SIZE = 16384;

    /**
     * Per-handle state: setCommonParams fills httpMethod and request, and the send* methods attach
     * a body. connectAndRecvResponse reads the cancel flag before executing and after each body
     * chunk.
     */
    private static class RequestState {
        /** Current request. */
        public String httpMethod;
        /**
         * Volatile, so a cancel on another thread reads the latest request stored here.
         */
        public volatile HttpUriRequest request;
        /** Whether request was canceled. */
        public boolean cancel = false;

        /**
         * Sets the flag before aborting, so an exception the abort causes inside a running execute
         * is reported as VPL_ERR_CANCELED instead of being mapped. Returns 0, or -9601 when abort
         * throws UnsupportedOperationException.
         */
        public int cancel() {
            int rv = 0;
            this.cancel = true;
            try {
                // Null when cancel comes before setCommonParams. In that case only the flag is
                // set, and connectAndRecvResponse later returns VPL_ERR_CANCELED without
                // connecting.
                if (this.request != null) {
                    this.request.abort();
                }
            } catch (UnsupportedOperationException e) {
                Log.e(logTag, "cancel exception:", e);
                rv = exceptionToVplexError(e);
            }
            return rv;
        }
    }

    /** Keyed by request handle. */
    private static Map<Long, RequestState> requests =
        new HashMap<Long, RequestState>();

    /** Next request handle. */
    private static long nextRequestHandle = 1;

    // True after init() succeeds
    private static AtomicBoolean initialized = new AtomicBoolean(false);

    private HttpManager2() {
    }

    /**
     * Idempotent: locking the AtomicBoolean makes concurrent callers build only one client. A
     * failed construction leaves initialized false, so a later call tries again.
     */
    public static void init() {
        synchronized (initialized) {
            if (!initialized.get()) {
                try {
                    HttpManager2.mClient = new MyHttpClient();
                    initialized.set(true);
                } catch (Exception e) {
                    Log.e(logTag, "init failed", e);
                }
            }
        }
    }

    /** Create new request. */
    public static long createRequest() {
        long newRequestHandle;
        // Allocating the handle and storing its state under one lock keeps two callers from
        // getting the same handle. Handles start at 1 and only grow, so 0 is never issued and none
        // is reused.
        synchronized (requests) {
            RequestState newRequest = new RequestState();
            newRequestHandle = nextRequestHandle++;
            requests.put(newRequestHandle, newRequest);
        }
        Log.d(logTag, "Created HTTP request " + newRequestHandle);
        return newRequestHandle;
    }

    /** Destroy request. */
    public static void destroyRequest(long requestHandle) {
        RequestState reqState;
        synchronized (requests) {
            // Removal happens under the lock, but the abort below runs outside it. Afterwards
            // every int-returning call with this handle logs and returns VPL_ERR_FAIL (-9099).
            reqState = requests.remove(requestHandle);
        }
        if (reqState == null) {
            Log.e(logTag, "Request " + requestHandle + " no longer exists.");
        } else {
            // Aborting stops a connectAndRecvResponse still running with this request on another
            // thread; that call then returns VPL_ERR_CANCELED.
            reqState.cancel();
            Log.d(logTag, "Destroyed HTTP request " + requestHandle);
        }
    }

    /** Cancel request. */
    public static int cancel(long requestHandle) {
        RequestState reqState;
        int rv;
        synchronized (requests) {
            // Looks up without removing, so the handle stays valid for destroyRequest after a
            // cancel.
            reqState = requests.get(requestHandle);
        }
        if (reqState == null) {
            Log.e(logTag, "Request " + requestHandle + " no longer exists.");
            rv = VPL_ERR_FAIL;
        } else {
            Log.d(logTag, "Canceling request " + requestHandle);
            rv = reqState.cancel();
        }
        return rv;
    }

    /**
     * Set HTTP request parameters common to all bodies.
     * @param requestHandle Request's handle.
     * @param url
     * @param headers In the format "header: value\nheader: value...". Separate
     * headers with '\n'. Separate header name with value with ':'. The colon is
     * required even if value is empty.
     * @param method
     * @param timeoutMs
     * @return 0 if successful. Otherwise, a negative error code.
     */
    public static int setCommonParams(
        long requestHandle,
        String url,
        String headers,
        String method,
        int timeoutMs)
    {
        int rv = 0;
        RequestState reqState;
        synchronized (requests) {
            reqState = requests.get(requestHandle);
        }
        if (reqState == null) {
            Log.e(logTag, "Request " + requestHandle + " no longer exists.");
            rv = VPL_ERR_FAIL;
        } else {
            // POST and PUT bodies come from an entity set by the send* methods, so a
            // caller-supplied Content-Length is dropped for those methods.
            boolean customContentLength = false;
            try {
                reqState.httpMethod = method;
                // Method names match case-sensitively; anything other than POST, PUT or DELETE,
                // such as "get" or "HEAD", becomes a GET.
                if (method.equals("POST")) {
                    reqState.request = new HttpPost(url);
                    customContentLength = true;
                } else if (method.equals("PUT")) {
                    reqState.request = new HttpPut(url);
                    customContentLength = true;
                } else if (method.equals("DELETE")) {
                    reqState.request = new HttpDelete(url);
                } else {
                    reqState.request = new HttpGet(url);
                }

                if (headers.length() > 0) {
                    // Limit 0 drops trailing empty pieces, so a final newline does no harm. An
                    // empty line in the middle has no colon, though, and ends the call with -9601
                    // through IllegalArgumentException.
                    String[] headersArray = headers.split("\n", 0);
                    for (int i = 0; i < headersArray.length; i++) {
                        // Limit 2 keeps colons inside the value: "Host: a:8080" splits into "Host"
                        // and " a:8080", and trim turns the second part into "a:8080".
                        String[] hdr = headersArray[i].split(":", 2);
                        if (hdr.length != 2) {
                            throw new IllegalArgumentException(
                                "Invalid header: " + headersArray[i]);
                        }
                        // The name check is exact, so "content-length" written in another case is
                        // still added.
                        if (customContentLength && hdr[0].trim().equals("Content-Length")) {
                            // don't add Content-Length header. HTTP client will fill it.
                        } else {
                            reqState.request.addHeader(hdr[0].trim(), hdr[1].trim());
                        }
                    }
                }
                // Standard client http request headers
                // 'Host' set automatically.
                reqState.request.setHeader("Connection", "Keep-Alive");
                // setHeader replaces any Connection or User-Agent the caller passed, because the
                // loop above only appends with addHeader.
                reqState.request.setHeader("User-Agent", "vplex-android");

                // Keep same timeout for connect and read
                HttpParams params = reqState.request.getParams();
                // Both timeouts take milliseconds, and HttpClient treats 0 as no timeout.
                HttpConnectionParams.setConnectionTimeout(params, timeoutMs);
                HttpConnectionParams.setSoTimeout(params, timeoutMs);
                HttpConnectionParams.setSocketBufferSize(params, 8192);
                reqState.request.setParams(params);
            } catch (Exception e) {
                // If cancel ran meanwhile, the error is reported as VPL_ERR_CANCELED instead of
                // being mapped.
                if (reqState.cancel) {
                    rv = VPL_ERR_CANCELED;
                } else {
                    Log.e(logTag, "connect exception:", e);
                    rv = exceptionToVplexError(e);
                }
            }
        }
        return rv;
    }

    public static int sendHttpContentFromString(long requestHandle, String string_data) {
        int rv = 0;
        RequestState reqState;
        synchronized (requests) {
            reqState = requests.get(requestHandle);
        }
        if (reqState == null) {
            Log.e(logTag, "Request " + requestHandle + " no longer exists.");
            rv = VPL_ERR_FAIL;
        } else {
            try {
                // httpMethod is null until setCommonParams runs, and the resulting
                // NullPointerException is caught and gives -9601. For GET or DELETE the body is
                // not attached and 0 is still returned.
                if (reqState.httpMethod.equals("POST")) {
                    ((HttpPost)reqState.request).setEntity(new StringEntity(string_data, "UTF-8"));
                } else if (reqState.httpMethod.equals("PUT")) {
                    ((HttpPut)reqState.request).setEntity(new StringEntity(string_data, "UTF-8"));
                } else {
                    Log.e(logTag, "Unexpected for " + reqState.httpMethod);
                }
            } catch (Exception e) {
                if (reqState.cancel) {
                    rv = VPL_ERR_CANCELED;
                } else {
                    Log.e(logTag, "sendHttpContentFromString exception:", e);
                    rv = exceptionToVplexError(e);
                }
            }
        }
        return rv;
    }

    public static int sendHttpContentFromFile(long requestHandle, long cHttp2ImplPtr, String file_path) {
        int rv = 0;
        RequestState reqState;
        synchronized (requests) {
            reqState = requests.get(requestHandle);
        }
        if (reqState == null) {
            Log.e(logTag, "Request " + requestHandle + " no longer exists.");
            rv = VPL_ERR_FAIL;
        } else {
            try {
                File fileData = new File(file_path);
                // A missing file has length 0 here, but FileInputStream then throws
                // FileNotFoundException, an IOException, so the call returns -9003.
                long srcLength = fileData.length();
                InputStreamEntityWithProgress reqEntity =
                    new InputStreamEntityWithProgress(
                        new FileInputStream(fileData),
                        srcLength,
                        cHttp2ImplPtr);
                if (reqState.httpMethod.equals("POST")) {
                    ((HttpPost)reqState.request).setEntity(reqEntity);
                } else if (reqState.httpMethod.equals("PUT")) {
                    ((HttpPut)reqState.request).setEntity(reqEntity);
                } else {
                    Log.e(logTag, "Unexpected for " + reqState.httpMethod);
                }
            } catch (Exception e) {
                if (reqState.cancel) {
                    rv = VPL_ERR_CANCELED;
                } else {
                    Log.e(logTag, "sendHttpContentFromFile exception:", e);
                    rv = exceptionToVplexError(e);
                }
            }
        }
        return rv;
    }

    public static int sendHttpContentFromCallback(long requestHandle, long cHttp2ImplPtr, long cSendCallbackPtr, long cSendSize) {
        int rv = 0;
        RequestState reqState;
        synchronized (requests) {
            reqState = requests.get(requestHandle);
        }
        if (reqState == null) {
            Log.e(logTag, "Request " + requestHandle + " no longer exists.");
            rv = VPL_ERR_FAIL;
        } else {
            // There is no try block here, so if setCommonParams was not called, the null
            // httpMethod throws NullPointerException to the caller instead of returning a code.
            // The stream is read only while the body is sent, inside connectAndRecvResponse on its
            // calling thread. cSendSize is passed both as the stream's byte limit and to the
            // entity.
            CSendCallbackInputStream cSendCallbackInputStream =
                new CSendCallbackInputStream(cHttp2ImplPtr, cSendCallbackPtr, cSendSize);
            InputStreamEntityWithProgress reqEntity =
                new InputStreamEntityWithProgress(
                    cSendCallbackInputStream,
                    cSendSize,
                    cHttp2ImplPtr);
            if (reqState.httpMethod.equals("POST")) {
                ((HttpPost)reqState.request).setEntity(reqEntity);
            } else if (reqState.httpMethod.equals("PUT")) {
                ((HttpPut)reqState.request).setEntity(reqEntity);
            } else {
                Log.e(logTag, "Unexpected for " + reqState.httpMethod);
            }
        }
        return rv;
    }

    /** Run HttpRequest. */
    public static int connectAndRecvResponse(final long requestHandle,
            final long http2ImplPtr,
            final long recvCbPtr)
    {
        int rv = 0;
        RequestState reqState;
        synchronized (requests) {
            reqState = requests.get(requestHandle);
        }
        if (reqState == null) {
            Log.e(logTag, "Request " + requestHandle + " no longer exists.");
            rv = VPL_ERR_FAIL;
        } else {
            try {
                // Create a response handler.
                ResponseHandler<Integer> responseHandler = new ResponseHandler<Integer>() {
                    @Override
                    public Integer handleResponse(HttpResponse response) throws IOException {

                        Log.d(logTag, "Handling response");

                        // Handle response status.
                        int statusCode = response.getStatusLine().getStatusCode();
                        // Status goes to native code first, then headers, then body chunks, and
                        // the native side sees them in that order.
                        callCResponseStatusCallback(http2ImplPtr, statusCode);

                        // Handle response headers.
                        Header[] headers = response.getAllHeaders();
                        // Headers are joined as "Name: value\n" lines, the same layout
                        // setCommonParams accepts. The bytes use the platform default charset.
                        String responseHeaders = new String();
                        for (int i = 0; i < headers.length; ++i) {
                            responseHeaders += headers[i].getName();
                            responseHeaders += ": ";
                            responseHeaders += headers[i].getValue();
                            responseHeaders += "\n";
                        }
                        byte[] res = responseHeaders.getBytes();
                        callCResponseHeadersCallback(http2ImplPtr, res);

                        // Handle response body.
                        HttpEntity entity = response.getEntity();
                        if (entity != null) {
                            // getContentLength is -1 when the length is unknown, as with chunked
                            // responses, and that skips the truncation check below.
                            long dlTotal = entity.getContentLength();
                            long dlProgress = 0;
                            InputStream in = entity.getContent();
                            if (in != null) {
                                try {
                                    byte[] buf = new byte[DOWNLOAD_BUFFER_SIZE];
                                    int readAmount = -1;
                                    while ((readAmount = in.read(buf)) != -1) {
                                        // The native callback must accept every byte. Returning
                                        // anything but readAmount, such as 0, stops the download
                                        // with VPL_ERR_IN_RECV_CALLBACK (-9613).
                                        int cbAmount = callCRecvCallback(recvCbPtr, http2ImplPtr, buf, readAmount);
                                        if (cbAmount != readAmount) {
                                            // Callback failed.
                                            Log.w(logTag, "Recv callback returned " + cbAmount + ", expected " + readAmount);
                                            return VPL_ERR_IN_RECV_CALLBACK;
                                        }
                                        dlProgress += readAmount;
                                        // Upload totals are reported as 0. dlProgress is the
                                        // running sum, for example 4096, 8192 and then 9000 for a
                                        // 9000-byte body.
                                        callCProgressCallback(http2ImplPtr, dlTotal, dlProgress, 0, 0);
                                        // Stop reading if the request was canceled meanwhile.
                                        if (reqState.cancel) {
                                            Log.d(logTag, "Http request canceled.");
                                            return VPL_ERR_CANCELED;
                                        }
                                    }
                                } finally {
                                    // The finally also runs on the early returns, so the stream is
                                    // closed whether the download ends, fails or is canceled.
                                    in.close();
                                }
                            }
                            // Example: a declared length of 1000 with 900 bytes received returns
                            // VPL_ERR_RESPONSE_TRUNCATED (-9612), even though the status and
                            // header callbacks already ran.
                            if (dlTotal >= 0 && dlTotal != dlProgress) {
                                Log.w(logTag, "Http response appears to have been truncated.");
                                return VPL_ERR_RESPONSE_TRUNCATED;
                            }
                        }
                        // The handler's value becomes the method's result, so callers get the HTTP
                        // status, for example 404, on success and a negative code on failure.
                        return statusCode;
                    }
                };
                // Read only for the log line. If setCommonParams was not called, the null request
                // throws here and the call gives -9601.
                int tempTimeout = HttpConnectionParams.getSoTimeout(reqState.request.getParams());
                // A cancel before this point skips the network entirely.
                if (reqState.cancel) {
                    Log.d(logTag, "Http request canceled.");
                    rv = VPL_ERR_CANCELED;
                } else {
                    Log.d(logTag, "Executing HTTP request, timeout=" + tempTimeout);
                    // execute blocks on this thread through connect, upload and the whole handler,
                    // and releases the connection when the handler returns or throws.
                    rv = mClient.execute(reqState.request, responseHandler);
                    Log.d(logTag, "HTTP response: " + rv);
                }
            } catch (Exception e) {
                // An abort from cancel or destroyRequest shows up as an exception from execute or
                // from the body read. The flag, set before the abort, turns it into
                // VPL_ERR_CANCELED.
                if (reqState.cancel) {
                    rv = VPL_ERR_CANCELED;
                } else {
                    Log.e(logTag, "recvHttpResponse exception:", e);
                    rv = exceptionToVplexError(e);
                }
            }
        }
        return rv;
    }

    /**
     * HTTP client that registers a custom TLS socket factory on API level 16 and newer.
     */
    public static class MyHttpClient extends DefaultHttpClient {
        /**
         * DefaultHttpClient calls this when it first needs a connection manager. The registry maps
         * http to port 80 and https to 443.
         */
        @Override
        protected ClientConnectionManager createClientConnectionManager() {
            int sdk_int = android.os.Build.VERSION.SDK_INT;
            SchemeRegistry registry = new SchemeRegistry();

            // Register plain HTTP transport
            registry.register(new Scheme("http",
                    PlainSocketFactory.getSocketFactory(), 80));

            if (sdk_int >= 16) {
                try {
                    // Create and initialize a custom SSL Socket Factory
                    KeyStore trustStore = KeyStore.getInstance(KeyStore
                            .getDefaultType());
                    // Loading with null creates an empty key store, which is then handed to
                    // TLSSocketFactory.
                    trustStore.load(null, null);
                    TLSSocketFactory TLS = new TLSSocketFactory(trustStore);
                    TLS.setHostnameVerifier(SSLSocketFactory.STRICT_HOSTNAME_VERIFIER);
                    registry.register(new Scheme("https", TLS, 443));
                } catch (Exception e) {
                    Log.i("createClientConnectionManager Exeception", e.getMessage());
                }
                Log.d(logTag, "run finish TLSSocketFactory TLS1.1");
            } else {
                registry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
                Log.d(logTag, "run finish TLSSocketFactory TLS1.0");
            }

            // The thread-safe manager lets requests on different threads share the one client.
            return new ThreadSafeClientConnManager(getParams(), registry);
        }
    }

    /**
     * Native entry points back into C code. The long pointers are opaque values from the native
     * side and are passed through untouched.
     */
    public native static int callCProgressCallback(
        long httpImplPtr, long dltotal, long dlprog, long uptotal, long upprog);

    private native static int callCRecvCallback(long recvCbPtr,
            long httpImplPtr, byte[] data, long dataLen);

    private native static int callCResponseStatusCallback(
            long httpImplPtr, int statusCode);

    private native static int callCResponseHeadersCallback(
            long httpImplPtr, byte[] bufferData);

    /**
     * Called by CSendCallbackInputStream to fill the body buffer; its result is taken as the
     * number of bytes written.
     */
    protected native static int callCSendCallback(long cSendCallbackPtr,
            long cHttp2ImplPtr, byte[] b);

    // Java error codes
    public static final int VPL_ERR_CANCELED = -9087;
    public static final int VPL_ERR_IN_RECV_CALLBACK = -9613;
    public static final int VPL_ERR_RESPONSE_TRUNCATED = -9612;
    /**
     * Returned by the request calls when the handle is unknown.
     */
    public static final int VPL_ERR_FAIL = -9099;

    /**
     * Maps an exception to a negative error code. Anything matched only by the Throwable clause,
     * such as NullPointerException or IllegalArgumentException, gives -9601.
     */
    public static int exceptionToVplexError(Throwable t) {
        int rv = -9090;
        try {
            // Rethrowing lets the catch clauses pick the code by type, and the first matching
            // clause wins. A ConnectException that is not an HttpHostConnectException lands in
            // IOException and gives -9003, while an IllegalStateException keeps -9090.
            throw t;
        } catch (IllegalStateException e) {
            // Keeps the default error code.
        } catch (UnknownHostException e) {
            // Catch UnknownHostException before IOException.
            rv = -9032;
        } catch (SSLPeerUnverifiedException e) {
            // Catch SSLPeerUnverifiedException before SSLException.
            rv = -9611;
        } catch (SSLException e) {
            // Catch SSLException before HttpHostConnectException and
            // IOException.
            rv = -9610;
        } catch (HttpHostConnectException e) {
            rv = -9039;
        } catch (IOException e) {
            rv = -9003;
        } catch (Throwable e) {
            rv = -9601;
        }
        return rv;
    }

}
