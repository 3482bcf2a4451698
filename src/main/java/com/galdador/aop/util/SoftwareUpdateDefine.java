/*
 * Holds the compile-time constants the update code shares: string keys and action names, numeric
 * action and state codes, a bitmask of update kinds, identifier strings with package names,
 * initial version strings, a download directory and one feature switch. The class has no state and
 * no methods, and other classes read these values directly. Primitive and String constants with
 * literal values are copied into each class that uses them when that class is compiled. Changing a
 * value here therefore reaches those classes only after they are recompiled.
 */
package com.galdador.aop.util;

public class SoftwareUpdateDefine {
	public static final String	PACKAGENAME_FROM_LIST 					= "PACKAGENAME_FROM_LIST";
	public static final String	ACTION_STOP_DOWNLOAD					= "com.galdador.ccd.action.ACTION_STOP_DOWNLOAD";	
	public static final int		MSG_UPDATE_PROTOCOL_VERSION				= 1000;
	public static final int 	UPDATE_NOTIFICATION_ID					= 1009;
	/**
	 * Action codes sit in two separate ranges, 101–102 and 201–207, and none of them equals any
	 * DOWNLOAD_STATE code from 1 to 8, so the range alone tells an action from a state.
	 */
	public static final int		DOWNLOAD_ACTION_STOP					= 101;
	public static final int		DOWNLOAD_ACTION_ADD_START				= 102;
	
	public static final int		DOWNLOAD_ACTION_CANCELED				= 201;
	public static final int		DOWNLOAD_ACTION_COMPLETED				= 202;
	public static final int		DOWNLOAD_ACTION_FAILED					= 203;
	public static final int		DOWNLOAD_ACTION_FINISHED				= 204;
	public static final int		DOWNLOAD_ACTION_IN_PROGRESS				= 205;
	public static final int		DOWNLOAD_ACTION_START					= 206;
	public static final int		DOWNLOAD_ACTION_OOPS					= 207;
	
	public static final int		DOWNLOAD_STATE_IN_PROGRESS				= 1; // update in progress
	public static final int		DOWNLOAD_STATE_FAILED					= 2; // fail to update
	public static final int		DOWNLOAD_STATE_STOPPED					= 3; // pause the update
	public static final int		DOWNLOAD_STATE_DONE						= 4; // finish update	
	public static final int     DOWNLOAD_STATE_CANCELED                 = 5; // update is canceled
	public static final int		DOWNLOAD_STATE_INSTALLED				= 6; // update file is installed
	public static final int		DOWNLOAD_STATE_REPLACED					= 7; // update file has been installed and replaced.		
	/**
	 * UpdateItem starts every item in this state until a caller sets another one.
	 */
	public static final int		DOWNLOAD_STATE_UNKNOWN					= 8; // unknown
	
	public static final int		CLOUD_PROTOCOL_VERSION_2_1				= 1;
	
	/**
	 * Each nonzero mask is a distinct power of two, so several can be joined with | into one long
	 * and tested with &. For example, OPTIONAL_APP_UPDATE | CCD_UPDATE gives 0x5. NO_UPDATE is
	 * zero, so mask & NO_UPDATE is zero for any mask, and "no update" has to be tested as mask ==
	 * 0.
	 */
	public static final long	UPDATE_BITMASK_NO_UPDATE 				= 0x0000000000000000;
	public static final long	UPDATE_BITMASK_OPTIONAL_APP_UPDATE 		= 0x0000000000000001;
	public static final long	UPDATE_BITMASK_CRITICAL_APP_UPDATE		= 0x0000000000000002;
	public static final long 	UPDATE_BITMASK_CCD_UPDATE				= 0x0000000000000004;
	public static final long    UPDATE_BITMASK_CRITICAL_CCD_UPDATE      = 0x0000000000000008;
	
	// C5 guid
	public static final String  GUID_CLEARFI_PHOTO						= "765C60BE-95A4-46C7-AB56-38104B4D438A";
	public static final String  GUID_CLEARFI_VIDEO						= "D81B5307-CCFE-404F-BEA5-2D9C7B3894AA";
	public static final String  GUID_CLEARFI_MUSIC						= "0CA4401A-BAC6-4280-932D-EBDCC89C5BB0";
	
	// C5 package name
	public static final String  PACKAGENAME_CLEARFI_PHOTO				= "com.galdador.c5photo";
	public static final String  PACKAGENAME_CLEARFI_VIDEO 				= "com.galdador.c5video";
	public static final String  PACKAGENAME_CLEARFI_MUSIC				= "com.galdador.c5music";
	public static final String  PACKAGENAME_DOC_SAVENGO 				= "com.docSaveNGo";
	
	// Aop guid
	public static final String  GUID_AOP_APP_SDK						= "c97b8ba1-3639-4353-8804-a0d94d29bdf7";	
	public static final String  GUID_AOP_DEMOS							= "28436A88-7D9E-4339-86C6-370B7E627D80";
	public static final String  GUID_DOC_SAVENGO                        = "74E844FA-2038-48B7-A9A4-61936AF0149D";
	public static final String  GUID_IP_STORAGE							= "AB430B82-CED8-4600-877A-44D7E1EA4EFB";
	public static final String  GUID_ORBE_MANAGER						= "2F9D0BA0-81CC-49BE-8644-A193C2C53891";
	public static final String  GUID_REMOTE_FILES						= "88F0D387-5C21-4172-94EC-17A8B8034AE0";
	public static final String  GUID_SMART_TRACKER						= "B89E5642-9458-492B-933E-F206E4C6954D";
	public static final String  GUID_TEMP_SENSOR						= "3A76CDB9-35F7-4A52-BD1D-9E38069BE027";
    public static final String  GUID_ACERCLOUD                          = "951D885F-BD9F-4F74-A013-E296B194F46B";
	
	// Aop package name
	public static final String  PACKAGENAME_AOP_DEMOS					= "com.galdador.aopdemos";	
	public static final String  PACKAGENAME_IP_STORAGE					= "com.galdador.aop.ipstorage";
	public static final String  PACKAGENAME_ORBE_MANAGER				= "com.galdador.orbemanager";
	public static final String  PACKAGENAME_REMOTE_FILES				= "com.galdador.remotefiles";
	public static final String  PACKAGENAME_SMART_TRACKER				= "com.galdador.aop.smarttracker";
	public static final String  PACKAGENAME_TEMP_SENSOR					= "com.galdador.aop.tempsensor";	
    public static final String  PACKAGENAME_ACERCLOUD                   = "com.galdador.ccd";

	// Version
	public static final String INIT_VERSION_3 = "0.0.0";
	public static final String INIT_VERSION_4 = "0.0.0.0";
	
	// AcerCloud
	public static final String ACERCLOUD_UPDATE_PATH = CcdSdkDefines.ACER_DOWNLOAD_PATH + "tmp/";

	/**
	 * A literal false constant, so code inside if (SWU_ENABLE_RELEASE_CONTROL) in other classes is
	 * dropped at compile time, and flipping it takes effect only after those classes are rebuilt.
	 */
	public static final boolean SWU_ENABLE_RELEASE_CONTROL = false;
	
}
