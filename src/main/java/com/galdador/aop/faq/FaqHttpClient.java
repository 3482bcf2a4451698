/*
 * Builds GET URLs for the FAQ web API and runs each request on its own thread, handing the result
 * back through the Handler given to the constructor. Each request is a NetworkTask that posts one
 * MSG_HTTP_RESPONSE message: arg1 is the API id defined in FaqManager, arg2 is the HTTP status or
 * -1 after any exception, and obj is the body text or an empty string. Only the most recent FAQ
 * task is kept in mHttpTask, so cancelHttpTask can only affect that one.
 */
package com.galdador.aop.faq;

import android.os.Handler;

import com.galdador.aop.debug.L;
import com.galdador.aop.util.belvolia.Utils;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class FaqHttpClient {
    //-------------------------------------------------------------------------------
    // Constant
    //-------------------------------------------------------------------------------
    private static final String TAG = "FaqHttpClient@FaqProject";

    /**
     * Each request URL is this base plus an API name that ends in "?", so the parameters are
     * appended straight after it.
     */
    private static final String BASE_URL = "https://faq.vendor.example/api/onlinefaq/";
    private static final String API_NAME_GET_DEPT = "dept?";
    private static final String API_NAME_GET_FAQ_OF_DEPT = "deptfaq?";
    
    // Parameter Names
    private static final String PARAMETER_LANGUAGE_CODE = "langcode";
    private static final String PARAMETER_DEPT_ID = "deptid";
    private static final String PARAMETER_PAGE = "page";
    private static final String PARAMETER_COUNT = "count";
    private static final String PARAMETER_OS = "os";
    
    // OS Code
    private static final String OS_CODE = "Android";
    
    // Encoding Method
    private static final String ENCODE_METHOD = "UTF-8";

    // Network exception
    private static final int HTTP_EXCEPTION = -1;
    
    //-------------------------------------------------------------------------------
    // Public Constant
    //-------------------------------------------------------------------------------
    // Handler Message
    public static final int MSG_HTTP_RESPONSE = 1;
    
    //-------------------------------------------------------------------------------
    // Data
    //-------------------------------------------------------------------------------
    private NetworkTask mHttpTask;
    /**
     * Gets every response message; the messages are handled on the thread that owns this handler's
     * Looper, not on the network thread.
     */
    private Handler mHandler = null;
    
    public FaqHttpClient(Handler handler) {
        mHandler = handler;
    }
    
    
    //-------------------------------------------------------------------------------
    // Interface
    //-------------------------------------------------------------------------------
    public void getDeptId(String langCode) {
        StringBuilder sb = new StringBuilder( BASE_URL );
        sb.append( API_NAME_GET_DEPT );
        
        if( appendCommonParameter( sb, langCode ) ) {
            L.i(TAG, "url: " + sb);
            // This task is not stored in mHttpTask, so cancelHttpTask cannot reach it.
            NetworkTask httpTask = new NetworkTask( sb.toString( ), FaqManager.API_GET_DEPTID);
            httpTask.start( );
        } else {
            L.w(TAG, "appendCommonParameter() fail.");
        }
    }
    
    /**
     * Example: langCode "en", deptID "10", page 1 and count 1000 give the base URL plus
     * deptfaq?langcode=en&os=Android&deptid=10&page=1&count=1000.
     */
    public void getFaq(String langCode, String deptID, int page, int count ) {
        StringBuilder sb = new StringBuilder( BASE_URL );
        sb.append( API_NAME_GET_FAQ_OF_DEPT );
        
        if( appendCommonParameter( sb, langCode ) ) {
            try {
                // The "&" before each name is needed because appendCommonParameter leaves no
                // separator after the os value.
                sb.append( "&" ).append( PARAMETER_DEPT_ID ).append( "=" ).append( URLEncoder.encode( deptID, ENCODE_METHOD ));
                sb.append( "&" ).append( PARAMETER_PAGE ).append( "=" ).append( URLEncoder.encode( String.valueOf(page), ENCODE_METHOD ));
                sb.append( "&" ).append( PARAMETER_COUNT ).append( "=" ).append( URLEncoder.encode( String.valueOf( count ), ENCODE_METHOD ));
                
                getFaq( sb.toString( ) );
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace( );
            }
        } else {
            L.w(TAG, "appendCommonParameter() fail.");
        }
    }
    
    /**
     * Also used directly for follow-up pages, with a URL taken from the server. The new task
     * replaces the stored reference, so an earlier task keeps running but can no longer be
     * cancelled.
     */
    public void getFaq(String url) {
        L.i(TAG, "url: " + url);
        mHttpTask = new NetworkTask( url, FaqManager.API_GET_FAQ );
        mHttpTask.start( );       
    }
    
    
    //-------------------------------------------------------------------------------
    // Internal
    //-------------------------------------------------------------------------------
    private boolean appendCommonParameter(StringBuilder url, String langCode) {
        boolean bExecuteSuccess = true;
        
        try {
            // langcode comes first and os second, straight after the "?". The method returns false
            // only if UTF-8 encoding is unsupported, and every Java platform must support it.
            url.append( PARAMETER_LANGUAGE_CODE ).append( "=" ).append( URLEncoder.encode(langCode, ENCODE_METHOD));
            url.append( "&" );
            url.append( PARAMETER_OS ).append( "=" ).append( URLEncoder.encode( OS_CODE, ENCODE_METHOD) );
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace( );
            bExecuteSuccess = false;
        }
        
        return bExecuteSuccess;
    }

    private class NetworkTask extends Thread {
        private String mUrl;
        /**
         * Set through cancel() from the caller's thread and read once on the network thread, after
         * the body has been read.
         */
        private boolean isCancel = false;
        private int mApi;

        public NetworkTask(String url, int method) {
            mUrl = url;
            mApi = method;
        }

        @Override
        public void run() {
            // Declaration
            HttpURLConnection conn = null;
            
            try {
                URL url = new URL(mUrl);
                conn = (HttpURLConnection) url.openConnection( );
                conn.setRequestMethod( "GET" );
                
                // Redirects are not followed, so a 302 reaches the handler as its own status code;
                // both the connect and the read timeout use NETWORK_TIMEOUT milliseconds.
                conn.setUseCaches( false );
                conn.setInstanceFollowRedirects( false );
                conn.setAllowUserInteraction( false );
                conn.setConnectTimeout( FaqManager.NETWORK_TIMEOUT );
                conn.setReadTimeout( FaqManager.NETWORK_TIMEOUT );
                conn.connect( );
                int resCode = conn.getResponseCode( );               
                // The status and the body are both fetched before the cancel check, so cancelling
                // does not shorten the network wait.
                String out = Utils.getResponseString( conn );
                
                // Cancelled: drop the response
                if( isCancel == true ) {
                    return;
                }
                
                // obtainMessage takes what, arg1, arg2 and obj in that order, which is the order
                // FaqManager's handler reads them.
                mHandler.sendMessage(mHandler.obtainMessage( MSG_HTTP_RESPONSE, mApi, resCode, out));
                
            } catch (Exception e) {
                // Any failure, such as a timeout, a bad URL or an I/O error, is reported as status
                // -1 with an empty body; this path ignores isCancel, so a cancelled task that
                // fails still posts.
                mHandler.sendMessage( mHandler.obtainMessage( MSG_HTTP_RESPONSE, mApi, HTTP_EXCEPTION, "" ));
                e.printStackTrace( );
            } finally {
                if( conn != null ) {
                    // Runs on every path, including the early return for a cancelled task.
                    conn.disconnect( );
                }
            }
        }

        public void cancel() {
            // Only sets the flag; the request keeps running, and its response is dropped only if
            // the flag is set before the check in run().
            isCancel = true;
        }
    }
    
    public void cancelHttpTask() {
        if( mHttpTask != null ) {
            mHttpTask.cancel( );
        }
    }
}
