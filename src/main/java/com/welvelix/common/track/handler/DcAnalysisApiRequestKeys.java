/*
 * Names the JSON keys for DC Analysis event fields. DcAnalysisCacheHelper uses the same constants
 * both to write each cached event and to read it back. The fields are not final, so reassigning
 * one changes the stored key, and events cached under the old key then read back as empty strings.
 */
package com.welvelix.common.track.handler;

/**
 * DC Analysis 请求字段管理 keys
 */
public class DcAnalysisApiRequestKeys {

    public static String ANDROID_ID = "android_id";
    public static String APP_ID = "app_id";
    public static String APP_VERSION = "app_version";
    public static String APP_VERSION_CODE = "app_version_code";
    public static String CHANNEL = "channel";
    public static String DCID = "dcid";
    public static String DEVICE_MODEL = "device_model";
    public static String EVENT_LOCAL_TIMESTAMP = "event_local_timestamp";
    public static String EVENT_NAME = "event_name";
    public static String EVENT_PARAMS = "event_params";
    public static String EVENT_UUID = "event_uuid";
    public static String IMEI = "imei";
    public static String INSTALL_TIMESTAMP = "install_timestamp";
    public static String IP = "ip";
    /**
     * Written from event.isTablet() but read back as a string through optString.
     */
    public static String IS_TABLET = "is_tablet";
    public static String MAC = "mac";
    public static String MANUFACTURER = "manufacturer";
    public static String OAID = "oaid";
    public static String OS = "os";
    public static String OS_VERSION = "os_version";
    public static String OS_VERSION_CODE = "os_version_code";
    public static String SCREEN_SIZE = "screen_size";
    public static String USER_PROPERTIES = "user_properties";
}
