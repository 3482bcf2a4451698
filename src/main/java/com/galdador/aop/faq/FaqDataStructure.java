/*
 * Holds the FAQ data models and turns JSON text into them. FaqCommon reads the envelope fields of
 * a response (total, status, message, next page URL). FaqList, the class FaqManager uses, reads
 * that envelope first and reads the item array under "Data" only when the status is "Success"
 * (case ignored) and the total is positive. FaqList can also be filled offline from a JSON config
 * or one item at a time, with links pointed into the app's assets. JSON errors are caught and
 * printed, and fields not yet assigned keep their old values.
 */
package com.galdador.aop.faq;

import com.galdador.aop.debug.L;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FaqDataStructure {
    //-------------------------------------------------------------------------------
    // Data Structure
    //-------------------------------------------------------------------------------
    public static class FaqCommon {
        /**
         * Set from the server's "Total", or 0 when it is absent; the offline builders count the
         * items they add instead, so online it need not equal the list size.
         */
        public int    totalCount;
        public String status;
        public String message;
        /**
         * Empty when absent; a non-empty value makes FaqManager request that URL as the next page.
         */
        public String nextUrl;
        
        /**
         * Missing keys get the opt defaults (0 or an empty string). The JSON is parsed before any
         * field is assigned, so malformed text leaves every envelope field of data unchanged.
         */
        protected static void parseFromJSONString(FaqCommon data, String strJSon) {
            try {
                JSONObject jsonObj = new JSONObject(strJSon);

                // Total count
                data.totalCount = jsonObj.optInt( JSON_TAG_TOTAL, 0 );

                // Status
                data.status = jsonObj.optString( JSON_TAG_STATUS, "" );

                // Message
                data.message = jsonObj.optString( JSON_TAG_MESSAGE, "" );

                // Next url
                data.nextUrl = jsonObj.optString( JSON_TAG_NEXT_URL, "" );
                
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
    
    public static class FaqDept extends FaqCommon {
        // Department ID
        public int      deptID;
        public String   deptName;
                
        // OS
        public int      intOS;
        public String   strOS;
        
        // Language
        public String   langCode;
        
        public ArrayList<FaqItem> faqList;
        
        private String mJsonString = null;
        
        /**
         * Only keeps the raw JSON; nothing is read until parseFromJSONString() is called.
         */
        public FaqDept(String strJSon) {
            faqList = null;
            mJsonString = strJSon;
        }
        
        public void parseFromJSONString() {
            // Resolves to FaqCommon's static two-argument method, so status is filled in before it
            // is checked.
            parseFromJSONString( this, mJsonString );
            if( STATUS_SUCCESS.equalsIgnoreCase(status)) {
                try {
                    JSONObject jsonObj = new JSONObject( mJsonString );
                    // optJSONArray gives null when "Data" is absent, and the count is then
                    // taken as zero.
                    JSONArray jArray = jsonObj.optJSONArray( JSON_TAG_DATA );
                    
                    int total = ( jArray == null ) ? 0 : jArray.length( );
                    for( int i = 0; i < total; i++ ) {
                        JSONObject item = jArray.getJSONObject( i );
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                L.w(TAG, "status: " + status);
            }
        }
    }
    
    public static class FaqItem extends FaqCommon {
        // Department ID
        public int      deptID;

        // FAQ item
        public String   faqID;       
        public String   title;       
        public String   linkUrl;     
        public String   langCode;    
                
        // OS
        public int      intOS;
        public String   strOS;
        
        public FaqItem() {
            
        }
        
        /**
         * Missing keys give -1 for deptID and empty strings for the text fields; intOS, strOS and
         * the inherited envelope fields are not set here.
         */
        public FaqItem(JSONObject json) {
            deptID = json.optInt( JSON_TAG_DEPT_ID, -1 );

            faqID = json.optString( JSON_TAG_FAQ_ID, "" );
            title = json.optString( JSON_TAG_TITLE, "" );
            linkUrl = json.optString( JSON_TAG_LINK_URL, "" );
            langCode = json.optString( JSON_TAG_LANG_CODE, "" );
        }
        
        /**
         * Only id, title and URL are assigned, so deptID stays 0 and langCode stays null.
         */
        public FaqItem(String id, String title, String url) {
            faqID = id;
            this.title = title;
            linkUrl = url;
        }
    }
    
    public static class FaqList extends FaqCommon {
        /**
         * Created lazily by whichever filling method runs first, so it is null until then and
         * getContentList can return null.
         */
        private ArrayList<FaqItem> mContents;
        
        public FaqList() {
            mContents = null;
        }
        
        /**
         * Returns true for a "Success" status even when no items were added. Items are appended to
         * mContents rather than replacing it, so callers clear the list first when they want fresh
         * results.
         */
        public boolean parseFromJSONString(String strJSon) {
            boolean bIsSuccess;
            parseFromJSONString( this, strJSon );
            
            if( STATUS_SUCCESS.equalsIgnoreCase(status)) {
                // A missing or zero "Total" skips the "Data" array even if it holds items.
                if( totalCount > 0 ) {
                    if( mContents == null ) {
                        mContents = new ArrayList<FaqItem>( );
                    }
                    generateOnlineFaqList(strJSon);
                } else {
                    L.w(TAG, "totalCount: " + totalCount);
                }
                
                bIsSuccess = true;
            } else {
                L.w(TAG, "status: " + status);
                bIsSuccess = false;
            }
            
            return bIsSuccess;
        }
        
        /**
         * strConf must be a JSON array of item objects. A null wantedList keeps every item.
         * Example: entries with FaqID "a" and "b" and a wantedList of ["a"] keep one item,
         * prefixed with OFFLINE_URL_PREFIX, and leave totalCount at 1.
         */
        public void generateOfflineFaqList(String strConf, ArrayList<String> wantedList) {
            if( mContents == null ) {
                mContents = new ArrayList<FaqItem>( );
            }
            
            try {
                JSONArray jArray = new JSONArray(strConf);
                
                int total = jArray.length( );
                // The count restarts here and rises only for kept items; a JSON error midway keeps
                // the items added so far, and the count still matches them.
                totalCount = 0;
                for( int i = 0; i < total; i++ ) {
                    FaqItem data = new FaqItem( jArray.getJSONObject( i ));
                    if( wantedList != null && !wantedList.contains( data.faqID ) ) {
                        // Skip the unwanted item                        
                        L.i(TAG, "the id is not wanted: " + data.faqID);
                    } else {
                        // Update the path of url
                        data.linkUrl = OFFLINE_URL_PREFIX + data.linkUrl;
                        mContents.add( data );
                        ++totalCount;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        
        /**
         * Adds one item and bumps totalCount, so repeated calls after clear() keep the count equal
         * to the list size.
         */
        public void appendOfflineContents(String id, String quiestion, String url) {
            if( mContents == null ) {
                mContents = new ArrayList<FaqItem>( );
            }
            
            FaqItem data = new FaqItem( id, quiestion, url );
            mContents.add( data );
            ++totalCount;
        }
        
        /**
         * Resets the count and empties the list, but status, message and nextUrl keep their values
         * from the last parse.
         */
        public void clear() {
            totalCount = 0;
            clearContentList( );
        }
        
        public void clearContentList() {
            if( mContents != null ) {
                mContents.clear( );                
            }
        }
        
        /**
         * Returns the live list, not a copy; changes made by a caller show up in this FaqList.
         */
        public ArrayList<FaqItem> getContentList() {
            return mContents;
        }
        
        public int getSize() {
            int size = 0;
            if( mContents != null ) {
                size = mContents.size( );
            }
            return size;
        }
        
        /**
         * Its only caller creates mContents first. A response without a "Data" array resets
         * totalCount to 0 even though the envelope gave a total; a bad element stops the loop and
         * keeps the earlier items.
         */
        private void generateOnlineFaqList(String strJSon) {    
            try {
                JSONObject jsonObj = new JSONObject(strJSon);
                JSONArray jArray = jsonObj.optJSONArray( JSON_TAG_DATA );
                
                if( jArray == null ) {
                    L.w(TAG, "array is null.");
                    totalCount = 0;
                } else {
                    int total = jArray.length( );
                    for( int i = 0; i < total; i++ ) {
                        FaqItem data = new FaqItem( jArray.getJSONObject( i ));
                        mContents.add( data );
                    }
                }
             } catch (JSONException e) {
                 e.printStackTrace();
             }
         }
     }
    
    //-------------------------------------------------------------------------------
    // Constant
    //-------------------------------------------------------------------------------
    private static final String TAG = "FaqDataStructure@FaqProject";
    
    // Status
    private static final String STATUS_SUCCESS = "Success";
    private static final String STATUS_FAILURE = "Failure";
    
    // JSON Tag
    private static final String JSON_TAG_TOTAL = "Total";
    private static final String JSON_TAG_STATUS = "Status";
    private static final String JSON_TAG_MESSAGE = "Message";
    private static final String JSON_TAG_NEXT_URL = "NextURL";
    
    
    private static final String JSON_TAG_DATA = "Data";
    
    private static final String JSON_TAG_DEPT_ID = "DeptID";
    private static final String JSON_TAG_DEPT_NAME = "DeptName";
    
    private static final String JSON_TAG_OS = "OS";
    
    private static final String JSON_TAG_FAQ_ID = "FaqID";
    private static final String JSON_TAG_LINK_URL = "LinkURL";
    private static final String JSON_TAG_LANG_CODE = "LangCode";
    
    private static final String JSON_TAG_TITLE = "Title";

    /**
     * Equal to FaqManager's own prefix for resource-based offline URLs; keep both the same so
     * every offline link points into the same asset location.
     */
    private static final String OFFLINE_URL_PREFIX = "file:///android_asset/";
}
