/*
 * Defines the vocabulary of update events: integer action and result codes, string keys for values
 * passed with an event, action names, and short field names for update status. Senders and
 * receivers must use identical strings, so the key's text, not the constant's name, is what has to
 * match on both sides. Literal values here are copied at compile time into the classes that use
 * them, so those classes need recompiling after any change.
 */
package com.galdador.aop.util;

public class SoftwareUpdateEvent {
	/**
	 * The value -1 lies outside the action codes 301 and 401, so it can stand for an action that
	 * is absent or was not read.
	 */
	public static final int    INVALID_UPDATE_ACTION                = -1;
	
	public static final int    UPDATE_ACTION_START_BG_CHECK				= 301;
	public static final int	   UPDATE_ACTION_CHECK_COMPLETED			= 401;
	
	/**
	 * Despite the BIT names, these are consecutive values from 0 to 5, one result per value, and
	 * they cannot be combined with |. For example, CRITICAL | OPTIONAL = 1 | 2 = 3, which is
	 * IS_UNKNOWN.
	 */
	public static final int    UPDATE_BIT_NO_UPDATE                     = 0;
	public static final int    UPDATE_BIT_IS_CRITICAL					= 1;
	public static final int    UPDATE_BIT_IS_OPTIONAL					= 2;	
	public static final int	   UPDATE_BIT_IS_UNKNOWN					= 3;
	public static final int	   UPDATE_BIT_IS_LIMITED_NETWORK	        = 4;
	public static final int	   UPDATE_BIT_IS_INVALID_VERSION			= 5;	
		
	public static final String SERVICE_INTENT                           = "com.galdador.ccd.UpdateService";
	public static final String INTENT_ACTION_START_UPDATE_ACTIVITY      = "com.galdador.aop.SOFTWARE_UPDATE_ACTIVITY";

	/**
	 * Every key below except EXTRA_UPDATE_FORCE_INFRA_DOWNLOAD shares the com.galdador.ccd.extra
	 * prefix. Any code that looks a key up by a hand-written string must copy the constant's exact
	 * text, character for character.
	 */
	public static final String EXTRA_UPDATE_ACTION                      = "com.galdador.ccd.extra.UPDATE_ACTION";
	public static final String ACTION_SW_UPDATE                         = "com.galdador.ccd.ACTION.SW_UPDATE";
	public static final String EXTRA_UPDATE_BIT                         = "com.galdador.ccd.extra.UPDATE_BIT";
	public static final String EXTRA_UPDATE_HANDLE                      = "com.galdador.ccd.extra.UPDATE_HANDLE";
	public static final String EXTRA_UPDATE_VERSION                     = "com.galdador.ccd.extra.UPDATE_VERSION";
	public static final String EXTRA_UPDATE_LATEST_CCD_VERSION          = "com.galdador.ccd.extra.UPDATE_LAEST_CCD_VERSION";
    public static final String EXTRA_UPDATE_LATEST_APP_VERSION          = "com.galdador.ccd.extra.UPDATE_LAEST_APP_VERSION";
    public static final String EXTRA_UPDATE_TOTAL_SIZE            		= "com.galdador.ccd.extra.UPDATE_TOTAL_SIZE";
    public static final String EXTRA_UPDATE_TRANSFERRED_SIZE       		= "com.galdador.ccd.extra.UPDATE_TRANSFERRED_SIZE";
	public static final String EXTRA_UPDATE_GUID                        = "com.galdador.ccd.extra.UPDATE_GUID";
	public static final String EXTRA_UPDATE_PACKAGENAME                 = "com.galdador.ccd.extra.UPDATE_PACKAGENAME";
	public static final String EXTRA_UPDATE_FILE                        = "com.galdador.ccd.extra.UPDATE_FILE";
	public static final String EXTRA_UPDATE_INSTALLLIST                 = "com.galdador.ccd.extra.EXTRA_UPDATE_INSTALLLIST";
	public static final String EXTRA_UPDATE_LIST                        = "com.galdador.ccd.extra.UPDATE_LIST";
	public static final String EXTRA_UPDATE_IS_QA                       = "com.galdador.ccd.extra.UPDATE_IS_QA";
	public static final String EXTRA_UPDATE_IS_INFRA_DOWNLOAD			= "com.galdador.ccd.extra.UPDATE_IS_INFRA_DOWNLOAD";
	/**
	 * Only this key uses the com.galdador.aop prefix; the other extras use com.galdador.ccd.
	 */
	public static final String EXTRA_UPDATE_FORCE_INFRA_DOWNLOAD        = "com.galdador.aop.extra.FORCE_INFRA_DOWNLOAD";
	public static final String EXTRA_UPDATE_CLEAR_CACHE                 = "com.galdador.ccd.extra.UPDATE_CLEAR_CACHE";
	public static final String EXTRA_UPDATE_SHOW_CANCEL                 = "com.galdador.ccd.extra.UPDATE_SHOW_CANCEL";

	
	/**
	 * These short names carry no package prefix, unlike the EXTRA_ keys, so they can collide with
	 * identically named keys if both kinds are stored in the same map.
	 */
	public static final String SW_UPDATE_CCD_VERSION                    = "LatestCcdVersion";
	public static final String SW_UPDATE_APP_VERSION                    = "LatestAppVersion";
	public static final String SW_UPDATE_MASK                           = "UpdateMask";
	public static final String SW_UPDATE_TOTAL_TRANSFER_SIZE            = "TotalTransferSize";
	public static final String SW_UPDATE_BYTE_TRANSFERRED               = "BytesTransferredCnt";
	public static final String SW_UPDATE_APP_SIZE                       = "AppSize";
    public static final String SW_UPDATE_DOWNLOAD_STATE                 = "DownloadState";
    public static final String SW_UPDATE_CHANGE_LOG                     = "ChangeLog";
    public static final String SW_UPDATE_IS_QA                          = "IsQA";
    public static final String SW_UPDATE_IS_INFRA_DOWNLOAD				= "IsInfraDownload";
	

	/**
	 * Each critical update kind has its own action string, so a receiver matching one of them does
	 * not match the others.
	 */
	public static final String ACTION_DOCS_CRITICAL_UPDATE				= "com.galdador.ccd.DOCS_CRITICAL_UPDATE";
	public static final String ACTION_MUSIC_CRITICAL_UPDATE				= "com.galdador.ccd.MUSIC_CRITICAL_UPDATE";
	public static final String ACTION_PHOTO_CRITICAL_UPDATE				= "com.galdador.ccd.PHOTO_CRITICAL_UPDATE";
	public static final String ACTION_VIDEO_CRITICAL_UPDATE				= "com.galdador.ccd.VIDEO_CRITICAL_UPDATE";
	public static final String ACTION_REMOTEFILES_CRITICAL_UPDATE		= "com.galdador.ccd.REMOTEFILES_CRITICAL_UPDATE";

	
}
