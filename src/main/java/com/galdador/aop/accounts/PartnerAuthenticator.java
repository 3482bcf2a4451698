/*
 * Resolves the app's title ID and partner ID from stored preferences, with fallbacks to string
 * resources. It also checks those IDs against a fixed table of partner IDs and title ID ranges.
 * getTitleId and getPartnerId read PreferencesManager first and use resources only when the stored
 * value is null or empty. checkPartnerIdValid and checkTitleIdValid read only the static table,
 * which is built once when the class loads.
 */
package com.galdador.aop.accounts;

import android.content.Context;
import android.text.TextUtils;

import com.galdador.aop.R;
import com.galdador.aop.cache.PreferencesManager;
import com.galdador.aop.debug.L;

import java.util.HashMap;
import java.util.Set;

public class PartnerAuthenticator {
    
    private static final String TAG = PartnerAuthenticator.class.getSimpleName();
    private static final String DEFAULT_PARTNER_ID = "default";
    /**
     * Maps each partner ID to one or more inclusive {minimum, maximum} pairs of 16-character
     * uppercase hex strings; only the first entry holds two pairs.
     */
    private static HashMap<String, String[][]> sTitleIdRangeForPartnerId = new HashMap<String, String[][]>();
    static{
	sTitleIdRangeForPartnerId.put("acer", new String[][] { {"0000000600000000", "00000006FFFFFFFF"}, {"0006000300000000", "00060003FFFFFFFF"} } );    
	sTitleIdRangeForPartnerId.put("aop_iot_guest", new String[][] { {"0006000A00000000", "0006000AFFFFFFFF"} } );
	sTitleIdRangeForPartnerId.put("ccd_sdk_test", new String[][] { {"0006000800000000", "0006000800000FFF"} } );
	sTitleIdRangeForPartnerId.put("infra_test", new String[][] { {"0006000810000000", "000600081000FFFF"} } );
	sTitleIdRangeForPartnerId.put("aop_evaluation", new String[][] { {"0006000900000000", "0006000900000FFF"} } );
	sTitleIdRangeForPartnerId.put("nti", new String[][] { {"0006000700000000", "00060007000000FF"} } );
	sTitleIdRangeForPartnerId.put("apptog", new String[][] { {"0006000700000100", "00060007000001FF"} } );
	sTitleIdRangeForPartnerId.put("ebm", new String[][] { {"0006000700000200", "00060007000002FF"} } );
	sTitleIdRangeForPartnerId.put("acer_service_it", new String[][] { {"0006000700000300", "00060007000003FF"} } );
	sTitleIdRangeForPartnerId.put("stcloud",new String[][] { {"0006000700000400", "00060007000004FF"} } );
	sTitleIdRangeForPartnerId.put("alchemy", new String[][] { {"0006000700000500", "00060007000005FF"} } );
	sTitleIdRangeForPartnerId.put("ecolumina", new String[][] { {"0006000700000600", "00060007000006FF"} } );
	sTitleIdRangeForPartnerId.put("infra_operation", new String[][] { {"0006000700000700", "00060007000007FF"} } );
   }
    
    /**
     * Returns "" for a null context; otherwise returns the stored "title_id" value, or the
     * R.string.aop_app_title_id resource when nothing non-empty is stored.
     */
    public static String getTitleId(Context context) {
        if (context == null) {
            return "";
        }
        
        String result = PreferencesManager.getString(context, "title_id", null);
        if (TextUtils.isEmpty(result)) {
            result = context.getString(R.string.aop_app_title_id);
        }
        return result;
    }
    
    /**
     * A stored "partner_id" wins; an empty or missing value falls back to R.string.aop_partner_id,
     * or to DEFAULT_PARTNER_ID when context is null. DEFAULT_PARTNER_ID is not a key of the range
     * table, so checkPartnerIdValid returns false for it.
     */
    public static String getPartnerId(Context context) {
        String result = PreferencesManager.getString(context, "partner_id", null);
        if (TextUtils.isEmpty(result)) {                 
            result = DEFAULT_PARTNER_ID;  
            if(context == null) {
                L.e(TAG, "invalid null context");
            } else {              
                result = context.getString(R.string.aop_partner_id);
            }
        }
   
        return result;
    }
    
    public static boolean checkPartnerIdValid(String partnerId) {
        boolean result = false;
        
        Set<String> setPartnerId = sTitleIdRangeForPartnerId.keySet();
        // Scans the key set for an exact, case-sensitive match, which gives the same result as
        // containsKey; a null partnerId matches nothing and yields false.
        for (String id : setPartnerId) {
            if (id.equals(partnerId)) {
                result = true;
                break;
            }
        }
        
        return result;
    }
    
    public static boolean checkTitleIdValid(String partnerId, String titleId) {
        boolean result = false;
        
        if (!TextUtils.isEmpty(partnerId) && !TextUtils.isEmpty(titleId)) {
            String[][] items = sTitleIdRangeForPartnerId.get(partnerId);
            if (items != null) {
                for(String[] range : items) {
                    String minimumValue = range[0];
                    String maximumValue = range[1];
                    // Uses plain String.compareTo ordering, inclusive at both ends:
                    // "00060007000001A0" is neither below "0006000700000100" nor above
                    // "00060007000001FF", so it passes. This agrees with numeric order only while
                    // titleId has the same length and letter case as the bounds.
                    if (titleId.compareTo(minimumValue) < 0 || titleId.compareTo(maximumValue) > 0) {
                        continue;            
                    }else {
                        result = true;
                        break;
                    }
                }
            }
        }       
        
        return result;
    }

}
