/*
 * Coordinates FAQ loading: it picks the request language from the device locale, starts requests
 * through FaqHttpClient, gets their results on a Handler, parses FAQ responses into one shared
 * FaqList and reports each outcome to the registered OnParseCompleteListener. Offline lists can be
 * built instead from a JSON config or from string and URL resources. Each load entry point clears
 * the shared list first, while follow-up pages named by nextUrl are appended to it. It also maps
 * app types and title IDs to department IDs.
 */
package com.galdador.aop.faq;

import android.content.res.TypedArray;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.SparseArray;

import com.galdador.aop.debug.L;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;

public class FaqManager {
    //-------------------------------------------------------------------------------
    // Constant
    //-------------------------------------------------------------------------------
    private static final String TAG = "FaqManager@FaqProject";
    
    private static final int DEFAULT_PAGE = 1;      // Always page 1
    private static final int DEFAULT_COUNT = 1000;  // Enough for all FAQ items
    
    private static final String OFFLINE_URL_PREFIX = "file:///android_asset/";
    
    public static final String ERROR_DESCRIPTION = "The Help system is busy now.";
    public static final int MSG_SHOW_REPORT_DIALOG = 1;

    //-------------------------------------------------------------------------------
    // Public Constant
    //-------------------------------------------------------------------------------
    public static final int API_GET_DEPTID = 1;
    public static final int API_GET_FAQ = 2;
    /**
     * In milliseconds (30 * 1000 = 30 seconds); FaqHttpClient uses it for both the connect and the
     * read timeout.
     */
    public static final int NETWORK_TIMEOUT = 30 * 1000;
    
    //-------------------------------------------------------------------------------
    // Data
    //-------------------------------------------------------------------------------
    private HashSet<String> mCountryCode = null;
    private HashSet<String> mLanguageCode = null;
    /**
     * Keyed by app type; values are department IDs as strings.
     */
    private SparseArray<String> mDeptIdList = null;
    
    private OnParseCompleteListener mParseCompleteListener = null;
    private FaqHttpClient mHttpClient = null;
    private FaqDataStructure.FaqList mFaqList = null;
    
    /**
     * The no-argument Handler constructor binds to the Looper of the thread that constructs
     * FaqManager, so that thread needs a Looper, and all network results and listener calls from
     * them run on it.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case FaqHttpClient.MSG_HTTP_RESPONSE: {
                    int method = msg.arg1;
                    int responseCode = msg.arg2;
                    String response = (String)msg.obj;
                    
                    // 302 is dropped with no listener call because redirects are not followed;
                    // every other code, including -1 for a network exception, reports failure for
                    // the API given in arg1.
                    if( HttpURLConnection.HTTP_OK == responseCode) {
                        // API: 200
                        parseResponse(method, response);
                    } else if(HttpURLConnection.HTTP_MOVED_TEMP == responseCode) {
                        // API: 302, nothing is reported
                    } else {
                        reportExecutionResult(method, false);
                    }
                    break;
                }
            }
        }
    };
    
    private boolean mIsOnline = false;
    
    //-------------------------------------------------------------------------------
    // Constructor
    //-------------------------------------------------------------------------------
    public FaqManager(boolean bIsOnline) {
        // Each initializer fills its table only while it is still null, so every table is built
        // once per instance.
        initializeSupportedLanguage( );
        initializeChineseCountry( );
        initializeDeptIdList( );
        
        mHttpClient = new FaqHttpClient(mHandler);
        mIsOnline = bIsOnline;
    }
    
    
    //-------------------------------------------------------------------------------
    // Internal
    //-------------------------------------------------------------------------------
    private void initializeChineseCountry() {
        if( mCountryCode == null ) {
            mCountryCode = new HashSet<String>( );
            
            // Traditional Chinese
            mCountryCode.add( Locale.TAIWAN.getCountry( ));
            
            // Simplified Chinese
            mCountryCode.add( Locale.CHINA.getCountry( ));
        }
    }
    
    private void initializeSupportedLanguage() {
        if( mLanguageCode == null ) {
            mLanguageCode = new HashSet<String>( );
            mLanguageCode.add( "ar" );
            mLanguageCode.add( "cs" );
            mLanguageCode.add( "da" );
            mLanguageCode.add( "nl" );
            mLanguageCode.add( Locale.ENGLISH.toString( ));
            mLanguageCode.add( "fi" );
            mLanguageCode.add( Locale.FRENCH.toString( ));
            mLanguageCode.add( Locale.GERMAN.toString( ));
            mLanguageCode.add( "el" );
            mLanguageCode.add( "hu" );
            mLanguageCode.add( Locale.ITALIAN.toString( ));
            mLanguageCode.add( Locale.JAPANESE.toString( ));
            mLanguageCode.add( Locale.KOREAN.toString( ));
            mLanguageCode.add( "nb" );
            mLanguageCode.add( "pl" );
            mLanguageCode.add( "pt" ); // Can't decide it's pt_PT or pt_BR
            mLanguageCode.add( "ru" );
            mLanguageCode.add( Locale.CHINESE.toString( ));
            mLanguageCode.add( "es" ); // Can't decide it's es_ES or es_419
            mLanguageCode.add( "sv" );
            mLanguageCode.add( "th" );
            mLanguageCode.add( "tr" );
            mLanguageCode.add( "ro" );
            mLanguageCode.add( "hr" );
        }
    }
    
    private void initializeDeptIdList() {
        if( mDeptIdList == null) {
            mDeptIdList = new SparseArray<String>( );
            
            // Keys are app types 0 to 5, and each value is one of the department IDs that
            // getDeptIdByAppTitleId returns; for example, type 5 gives "10".
            mDeptIdList.put( 5, "10" );
            mDeptIdList.put( 2, "20" );
            mDeptIdList.put( 0, "31" );
            mDeptIdList.put( 1, "35" );
            mDeptIdList.put( 4, "40" );
            mDeptIdList.put( 3, "50" );
        }
    }
    
    /**
     * Examples: a default locale of fr_FR gives "fr", zh_TW gives "zh_TW", zh_HK gives "en"
     * because HK is not in the country set, and an unsupported language also gives "en".
     */
    private String getCurrentLanguageCode() {
        String langCode = "";
        
        langCode = Locale.getDefault( ).getLanguage( );
        if( mLanguageCode.contains( langCode )) {
            // Chinese needs the country suffix: zh_CN or zh_TW
            if( Locale.CHINESE.toString( ).equals( langCode )) {
                String country = Locale.getDefault( ).getCountry( );
                if( mCountryCode.contains( country )) {
                    langCode += "_" + country;
                } else {
                    // It's neither zh_CN nor zh_TW, use English for it.
                    L.w(TAG, "it's neither zh_CN nor zh_TW. language: " + langCode + ", country: " + country);
                    langCode = Locale.ENGLISH.toString( );
                }
            }
        } else {
            L.w(TAG, "unsupported language code: " + langCode);
            langCode = Locale.ENGLISH.toString( );
        }
        
        return langCode;
    }

    
    //-------------------------------------------------------------------------------
    // Interface
    //-------------------------------------------------------------------------------
    public interface OnParseCompleteListener {
        public void onParseComplete(int methodName, boolean isSuccess);
    }
    
    /**
     * Returns true only when a request was started, not when it succeeded; the outcome arrives
     * later through the listener. The shared list is cleared before the arguments are checked, so
     * a rejected call still empties earlier results. API_GET_FAQ expects one String department ID,
     * and any other type fails the cast.
     */
    public boolean executeAPI(int method, Object... params) {
        boolean bExecuteSuccess = false;
        
        if( mFaqList == null ) {
            mFaqList = new FaqDataStructure.FaqList( );
        } else {
            mFaqList.clear( );
        }

        switch( method ) {
            case API_GET_DEPTID:
                // No parameter
                if( params.length != 0) {
                    L.w(TAG, "there should be no arguments for API_GET_DEPTID.");
                } else {
                    mHttpClient.getDeptId( getCurrentLanguageCode( ));
                    bExecuteSuccess = true;
                }
                break;
                
            case API_GET_FAQ:
                // It needs deptID
                if( params.length != 1) {
                    L.w(TAG, "there should be one argument for API_GET_FAQ.");
                } else {
                    // Further pages come only through the server's nextUrl, because this first
                    // call fixes the page and count.
                    mHttpClient.getFaq( getCurrentLanguageCode( ),
                            (String)params[0],
                            DEFAULT_PAGE, DEFAULT_COUNT );
                    bExecuteSuccess = true;
                }
                break;
                
            default:
                L.w(TAG, "invalid method name: " + method);
                break;
        }
            
        return bExecuteSuccess;
    }
    
    /**
     * Runs synchronously and reports success for API_GET_FAQ on the caller's thread, even when
     * strConf is not valid JSON and the list stays empty.
     */
    public void createOfflineFaq(String strConf, ArrayList<String> wantedList) {
        if( mFaqList == null ) {
            mFaqList = new FaqDataStructure.FaqList( );
        } else {
            mFaqList.clear( );
        }
        
        mFaqList.generateOfflineFaqList(strConf, wantedList);
        reportExecutionResult(API_GET_FAQ, true);
    }
    
    /**
     * Builds items with ids "0", "1" and so on from parallel arrays. The question count sets the
     * loop length, and a size mismatch is only logged. A null input makes no listener call at all,
     * unlike the other overload.
     */
    public void createOfflineFaq(String[] questionList, TypedArray url) {
        if( mFaqList == null ) {
            mFaqList = new FaqDataStructure.FaqList( );
        } else {
            mFaqList.clear( );
        }
        
        if( questionList == null ) {
            L.w(TAG, "questions is null!");
        } else if( url == null ) {
            L.w(TAG, "urls is null!");
        } else {
            int questionSize = questionList.length;
            if( questionSize != url.length( )) {
                L.w(TAG, "questions size: " + questionSize + ", url size: " + url.length( ));
            }
            
            for( int i = 0; i < questionSize; i++ ) {
                mFaqList.appendOfflineContents(String.valueOf(i),
                        questionList[i],
                        OFFLINE_URL_PREFIX + url.getString( i ));
            }
            
            reportExecutionResult(API_GET_FAQ, true);
        }
    }
    
    private void parseResponse(int method, String response) {
        // Responses that arrive while offline are logged and dropped, so the listener is not
        // called for them.
        if( mIsOnline == false) {
            L.w(TAG, "it's not online now.");
        } else {
            boolean isSuccess = false;
            switch( method ) {
                case API_GET_DEPTID:
                    // The department response is only logged, nothing is stored, and the listener
                    // gets isSuccess at its initial false value.
                    L.i(TAG, "response: " + response);
                    reportExecutionResult(method, isSuccess);
                    break;
                    
                case API_GET_FAQ:
                    // The result is reported before the next page is requested, so the listener
                    // can run once per page; later pages are appended to the same list because
                    // getFaq(String) skips executeAPI's clear.
                    isSuccess = mFaqList.parseFromJSONString(response);
                    reportExecutionResult(method, isSuccess);
                    
                    // Send request for ongoing items
                    if( !TextUtils.isEmpty( mFaqList.nextUrl )) {
                        L.i(TAG, "send request because there are ongoing items.");
                        mHttpClient.getFaq( mFaqList.nextUrl );
                    }
                    break;
                    
                default:
                    L.w(TAG, "invalid method: " + method);
                    break;
            }
        }
    }
    
    /**
     * Without a listener the result is logged and lost; nothing is kept for a listener set later.
     */
    private void reportExecutionResult(int methodName, boolean isSuccess) {
        if( mParseCompleteListener != null ) {
            mParseCompleteListener.onParseComplete(methodName, isSuccess);
        } else {
            L.w(TAG, "mParseCompleteListener is null.");
        }
    }
    
    /**
     * Returns a new empty list when nothing has been loaded yet; otherwise it returns FaqList's
     * live list, which is null after an online load that added no items.
     */
    public ArrayList<FaqDataStructure.FaqItem> getItemList() {
        ArrayList<FaqDataStructure.FaqItem> aryData = null;
        
        if( mFaqList == null ) {
            aryData = new ArrayList<FaqDataStructure.FaqItem>( );
        } else {
            aryData = mFaqList.getContentList( );
        }
        
        return aryData;
    }
    
    /**
     * For online loads this is the server's Total from the last page parsed, not the number of
     * items held.
     */
    public int getFaqCount() {
        int total = 0;
        if( mFaqList != null ) {
            total = mFaqList.totalCount;
        }
        return total;
    }
    
    /**
     * After this is set to false, later 200 responses are ignored; requests already started still
     * run.
     */
    public void updateOnlineStatus(boolean bIsOnline) {
        mIsOnline = bIsOnline;
    }

    public void setOnParseCompleteListener(OnParseCompleteListener listener) {
        mParseCompleteListener = listener;
    }

    public String getDeptIdByAppType(int appType) {
        // Unknown app types give an empty string.
        return mDeptIdList.get(appType, "");
    }
    
    /**
     * A null titleId is accepted because each literal is the receiver of equals, so it takes the
     * fallback branch.
     */
    public String getDeptIdByAppTitleId(String titleId) {
        String deptId = "";
        
        if( "0000000602000001".equals( titleId )) {
            deptId = "10";
        } else if( "0000000602000002".equals( titleId )) {
            deptId = "20";
        } else if( "0000000602000004".equals( titleId )) {
            deptId = "31";
        } else if( "0000000602000003".equals( titleId )) {
            deptId = "35";
        } else if( "0000000602000005".equals( titleId )) {
            deptId = "40";
        } else if( "0000000602000008".equals( titleId )) {
            deptId = "50";
        } else {
            // Fall back to the first department
            deptId = "10";
        }
        
        return deptId;
    }
    
    public void cancelHttpTask() {
        // Only the most recent FAQ page request can be cancelled; department requests are not
        // tracked.
        mHttpClient.cancelHttpTask( );
    }
}
