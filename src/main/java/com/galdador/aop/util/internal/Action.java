/*
 * Holds shared constants: action strings and extra-key strings under a common namespace prefix,
 * bit-flag groups meant to be OR-ed into one int, and plain integer codes naming background action
 * types. Nothing here has state or behavior. Callers must pair each value with the group it
 * belongs to, because different groups reuse the same numbers.
 */
package com.galdador.aop.util.internal;

public class Action {
    // Constant for action
    public static final String ACITON_UPDATE_CREDENTIAL     = "com.galdador.aop.action.UPDATE_CREDENTIAL";
    /**
     * Every action string is distinct, so receivers can tell them apart with a plain string
     * equality test.
     */
    public static final String ACTION_REQUEST_CREDENTIAL    = "com.galdador.aop.action.REQUEST_CREDENTIAL";
    public static final String ACTION_UPDATE_PREFERENCE_DB  = "com.galdador.aop.action.UPDATE_PREFERENCE_DB";
    public static final String ACTION_REQUEST_PREFRENCE_DB  = "com.galdador.aop.action.REQUEST_PREFRENCE_DB";
    public static final String ACTION_DATA_SYNC             = "com.galdador.aop.action.ACTION_DATA_SYNC";
    public static final String ACTION_KILL_RCS_PROCESS      = "com.galdador.aop.action.ACTION_KILL_RCS_PROCESS";
    public static final String ACTION_IO_RCS_INFO           = "com.galdador.aop.action.ACTION_IO_RCS_INFO";
    
    /**
     * Each non-zero flag is one bit, so flags combine with OR and are tested with AND. For
     * example, CREDENTIAL_READ | CACHE_WRITE = 0x0001 | 0x0008 = 0x0009.
     */
    public static class AopDataSyncType {
        /**
         * A value of zero has no bits set, so testing (type & FLAG_SYNC_TYPE_CCD_NONE) is always
         * 0; check for none with equality instead.
         */
        public static final int FLAG_SYNC_TYPE_CCD_NONE             = 0x0000;
        public static final int FLAG_SYNC_TYPE_CCD_CREDENTIAL_READ  = 0x0001;
        public static final int FLAG_SYNC_TYPE_CCD_CREDENTIAL_WRITE = 0x0002;
        public static final int FLAG_SYNC_TYPE_CCD_CACHE_READ       = 0x0004;
        public static final int FLAG_SYNC_TYPE_CCD_CACHE_WRITE      = 0x0008;
        /**
         * Bits 0 through 4 are used, so the five flags together give 0x001F.
         */
        public static final int FLAG_SYNC_TYPE_CCD_CLEAR_PREFERENCE = 0x0010;
    }
    
    /**
     * These actions use the "ccd" namespace prefix rather than the "aop" prefix used by the other
     * action strings.
     */
    public static class AsyncEventAction {
        public static final String ACTION_DATASET_CHANGE    = "com.galdador.ccd.action.ACTION_DATASET_CHANGE";
    }
    // Extra Key
    public static final String EXTRA_MIGRATE_OPTION             = "com.galdador.aop.extra.MIGRATE_OPTION";
    /**
     * CLEAR is 0 rather than a bit, so it means "no option bits set" and must be detected with ==
     * rather than with a mask.
     */
    public static final int MIGRATE_OPTION_CLEAR                = 0x00;
    public static final int MIGRATE_OPTION_USERDATA_BIN         = 0x01;
    public static final int MIGRATE_OPTION_MAIN_BIN             = 0x02;
    /**
     * The credential options take bits 2 through 5. For example, requesting ID and token together
     * gives 0x10 | 0x20 = 0x30.
     */
    public static final int MIGRATE_OPTION_CREDENTIAL_CLEAR     = 0x04;
    public static final int MIGRATE_OPTION_CREDENTIAL_SECRET    = 0x08;
    public static final int MIGRATE_OPTION_CREDENTIAL_ID        = 0x10;
    public static final int MIGRATE_OPTION_CREDENTIAL_TOKEN     = 0x20;
    public static final int MIGRATE_OPTION_PREFERENCE_DB        = 0x40;
    /**
     * 1 + 2 + 4 + 8 + 16 + 32 + 64 = 127 = 0x7F. A new option at 0x80 would fall outside this mask
     * unless the mask is widened too.
     */
    public static final int MIGRATE_OPTION_ALL                  = 0x7F;  // all of the option bits above
    
    public static final String EXTRA_CREDENTIAL_MAIN            = "com.galdador.aop.extra.CREDENTIAL_MAIN";
    public static final String EXTRA_CREDENTIAL_USERDATA        = "com.galdador.aop.extra.CREDENTIAL_USERDATA";
    public static final String EXTRA_CREDENTIAL_DEVICE_TOKEN    = "com.galdador.aop.extra.CREDENTIAL_DEVICE_TOKEN";
    public static final String EXTRA_CREDENTIAL_DEVICE_ID       = "com.galdador.aop.extra.CREDENTIAL_DEVICE_ID";
    public static final String EXTRA_CREDENTIAL_DEVICE_SECRET   = "com.galdador.aop.extra.CREDENTIAL_DEVICE_SECRET";
    public static final String EXTRA_CREDENTIAL_DEVICE_CLEAR    = "com.galdador.aop.extra.CREDENTIAL_DEVICE_CLEAR";
    
    public static final String EXTRA_PREFERENCE_DATABASE        = "com.galdador.aop.extra.PREFERENCE_DATABASE";
    public static final String EXTRA_SENDER_PACKAGE_NAME        = "com.galdador.aop.extra.PACKAGE_NAME";
    public static final String EXTRA_BEST_RCS_PACKAGE_NAME      = "com.galdador.aop.extra.EXTRA_BEST_RCS_PACKAGE_NAME";
    
    public static final String EXTRA_DATA_SYNC_TYPE             = "com.galdador.aop.extra.EXTRA_DATA_SYNC_TYPE";
    
    public static final String EXTRA_RCS_PACKAGE_NAME           = "com.galdador.aop.extra.EXTRA_RCS_PACKAGE_NAME";
    public static final String EXTRA_RCS_IO_TYPE                = "com.galdador.aop.extra.EXTRA_RCS_IO_TYPE";
    public static final String EXTRA_RCS_TITLE_ID               = "com.galdador.aop.extra.EXTRA_RCS_TITLE_ID";
    public static final String EXTRA_RCS_VERSION                = "com.galdador.aop.extra.EXTRA_RCS_VERSION";
    public static final String EXTRA_USER_ID                    = "com.galdador.aop.extra.USER_ID";
    public static final String EXTRA_RCS_STATUS                 = "com.galdador.aop.extra.EXTRA_RCS_STATUS";
    /**
     * Like the other extras, this key is a fixed string, so sender and receiver must use the
     * identical constant.
     */
    public static final String EXTRA_NEED_TO_REPORT_DIFFERENT_NETWORK = "com.galdador.aop.extra.EXTRA_NEED_TO_REPORT_DIFFERENT_NETWORK";
    public static final String EXTRA_START_REGISTRATION_RETRY   = "com.galdador.aop.extra.EXTRA_START_REGISTRATION_RETRY";
    /**
     * These report-event keys share one naming scheme, so each field of an event report travels
     * under its own key.
     */
    public static final String EXTRA_REPORT_EVENT_ACCOUNT_TYPE  = "com.galdador.aop.extra.EXTRA_REPORT_EVENT_ACCOUNT_TYPE";
    public static final String EXTRA_REPORT_EVENT_PARTNER_ID    = "com.galdador.aop.extra.EXTRA_REPORT_EVENT_PARTNER_ID";
    public static final String EXTRA_REPORT_EVENT_APP_ID        = "com.galdador.aop.extra.EXTRA_REPORT_EVENT_APP_ID";
    public static final String EXTRA_REPORT_EVENT_TYPE          = "com.galdador.aop.extra.EXTRA_REPORT_EVENT_TYPE";
    public static final String EXTRA_REPORT_EVENT_APP_VERSION   = "com.galdador.aop.extra.EXTRA_REPORT_EVENT_APP_VERSION";
    public static final String EXTRA_REPORT_EVENT_ACTION        = "com.galdador.aop.extra.EXTRA_REPORT_EVENT_ACTION";
    public static final String EXTRA_REPORT_EVENT_DEVICE_CLASS  = "com.galdador.aop.extra.EXTRA_REPORT_EVENT_DEVICE_CLASS";
    public static final String EXTRA_REPORT_EVENT_INFO          = "com.galdador.aop.extra.EXTRA_REPORT_EVENT_INFO";
    public static final String EXTRA_REPORT_EVENT_PRELOAD       = "com.galdador.aop.extra.EXTRA_REPORT_EVENT_PRELOAD";
    /**
     * Unlike the other extra keys, this value has no namespace prefix.
     */
    public static final String EXTRA_BACKGROND_SERV_ACTION_TYPE = "bundle_process_type";
    
    /**
     * Two distinct codes for the playlist update direction.
     */
    public static final int MUSIC_PLAYLIST_ACTION_UPDATE_DB2XML = 0x01;
    public static final int MUSIC_PLAYLIST_ACTION_UPDATE_XML2DB = 0x02;

    // Action types
    public static final int ACTION_TYPE_INVALID                 = 0x00;
    /**
     * Action types are whole codes, not bit flags, so compare them with ==. For example, 0x00AB is
     * 171 and shares bits with 0x00AA without being related to it.
     */
    public static final int ACTION_TYPE_CHANGE_MM_THUMBNAIL_LOCATION = 0x00AB;
    public static final int ACTION_TYPE_PROCESS_PICSTREAM_MIGRATION = 0x00AA;
    public static final int ACTION_TYPE_MOVE_PICSTREAM_TO_EXTERNAL_STOREAGE = 0x00AC;
    public static final int ACTION_TYPE_SET_PICSTREAM_TO_INTERNAL_STOREAGE = 0x00AD;
    public static final int ACTION_TYPE_REVISE_EXTERNAL_PICSTREAM_PATH     = 0x00AE;
    public static final int ACTION_TYPE_DATA_SYNC               = 0x00AF;
    public static final int ACTION_TYPE_ENSURE_ACCOUNT_USER_DATA= 0x00B0;
    public static final int ACTION_TYPE_POSTDELETE_CLOUD_DATA   = 0x00B2;
    public static final int ACTION_TYPE_STOP_NATIVE_SERVICE     = 0x00B4;

    /**
     * This network and account group fills 0xA1 to 0xA8 and adds 0xB3, interleaving with the group
     * above. A new code must therefore be checked against both lists to stay unique.
     */
    public static final int ACTION_TYPE_UPDATE_NETWORK_STATE    = 0x00A1;
    public static final int ACTION_TYPE_LOGOUT                  = 0x00A2;
    public static final int ACTION_TYPE_REGISTRATION_RETRY      = 0x00A3;
    public static final int ACTION_TYPE_EVENT_REPORT            = 0x00A4;
    public static final int ACTION_TYPE_IOT_EVENT_REPORT        = 0x00A5;
    public static final int ACTION_TYPE_ENSURE_DATASET_ROBUSTNESS = 0x00A6;
    public static final int ACTION_TYPE_UPDATE_MOBILE_NETWORK_SYNC = 0x00A7;
    public static final int ACTION_TYPE_UPDATE_NETWORK_SYNC_SETTINGS = 0x00A8;
    public static final int ACTION_TYPE_NETWORK_CONNECTION_CHANGED = 0x00B3;

    /**
     * These two codes sit below the other action types (0x20 is 32, 0x19 is 25). 0x20 also equals
     * MIGRATE_OPTION_CREDENTIAL_TOKEN, so the group a value belongs to must come from context.
     */
    public static final int ACTION_TYPE_DELETE_FROM_XML         = 0x0020;
    public static final int ACTION_TYPE_SAVE_PLAYLIST_XML       = 0x0019;
}
