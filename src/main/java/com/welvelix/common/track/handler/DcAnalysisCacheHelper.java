/*
 * Keeps a bounded list of DC Analysis events as one JSON string stored through
 * DcAnalysisConfigHost. cacheEventToLocal reads the stored text, parses it into a
 * DcAnalysisLocalCacheData, appends the new event, trims the oldest entries down to 100,
 * serialises the list and writes it back. clearLocalCacheData stores null instead. The JSON is an
 * object holding a "delay_events" array whose entries use the DcAnalysisApiRequestKeys names. The
 * single instance comes from a holder class.
 */
package com.welvelix.common.track.handler;

import android.content.Context;
import android.text.TextUtils;

import com.welvelix.common.ThLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class DcAnalysisCacheHelper {

    private final static ThLog gDebug = ThLog.createCommonLogger("DcAnalysisCacheHelper");

    /**
     * Upper bound on cached events. Once the list exceeds it, the entries at the front are
     * dropped.
     */
    private final static int DEFAULT_LOCAL_CACHE_EVENT_COUNT = 100;

    private DcAnalysisCacheHelper() {
        // no implementation
    }

    /**
     * The JVM initialises DcAnalysisCacheHelperHolder on the first call here. Class initialisation
     * creates INSTANCE exactly once, even when first calls happen at the same time.
     */
    public static DcAnalysisCacheHelper getInstance() {
        return DcAnalysisCacheHelperHolder.INSTANCE;
    }

    /**
     * 缓存到本地的方法
     */
    public void cacheEventToLocal(Context context, DcAnalysisEvent event) {
        DcAnalysisLocalCacheData localCacheData = null;
        // If the stored text is missing or empty, parsing is skipped. Unparsable text makes the
        // parser return null. Both cases fall back to a new empty container, so the events in
        // unreadable stored text are lost.
        String localCacheText = DcAnalysisConfigHost.getLocalCacheEvents(context);
        if (!TextUtils.isEmpty(localCacheText)) {
            localCacheData = parseLocalCacheDataFromJson(localCacheText);
        }

        if (localCacheData == null) {
            localCacheData = new DcAnalysisLocalCacheData();
        }

        // A container without a list gets a new one attached before the add, so the add never runs
        // on null.
        List<DcAnalysisEvent> localCacheEvents = localCacheData.getCachedEvents();
        if (localCacheEvents == null) {
            localCacheEvents = new ArrayList<>();
            localCacheData.setDelayEvents(localCacheEvents);
        }

        localCacheEvents.add(event);
        // 本地缓存数量最大 DEFAULT_LOCAL_CACHE_EVENT_COUNT
        if (localCacheEvents.size() > DEFAULT_LOCAL_CACHE_EVENT_COUNT) {
            int removeCount = localCacheEvents.size() - DEFAULT_LOCAL_CACHE_EVENT_COUNT;

            List<DcAnalysisEvent> removeEvents = new ArrayList<>(removeCount);
            for (int i = 0; i < removeCount; i++) {
                removeEvents.add(localCacheEvents.get(i));
            }
            localCacheEvents.removeAll(removeEvents);
        }

        // If serialisation fails this is null, and writing null empties the stored cache, the same
        // result as clearLocalCacheData.
        String localCacheStr = parseLocalCacheEventListToString(localCacheData);
        DcAnalysisConfigHost.setLocalCacheEvents(context, localCacheStr);
    }

    /**
     * 清除本地缓存的方法
     */
    public void clearLocalCacheData(Context context) {
        // Storing null empties the cache, so the next cacheEventToLocal starts from a new
        // container.
        DcAnalysisConfigHost.setLocalCacheEvents(context, null);
    }

    /**
     * Returns null when the text is not a JSON object, when "delay_events" is missing, or when any
     * entry is not an object. In those cases no partial list is kept.
     */
    private DcAnalysisLocalCacheData parseLocalCacheDataFromJson(String jsonStr) {
        try {
            JSONObject jsonObject = new JSONObject(jsonStr);
            DcAnalysisLocalCacheData cacheData = new DcAnalysisLocalCacheData();
            List<DcAnalysisEvent> localCacheEvents = new ArrayList<>();

            JSONArray jsonArray = jsonObject.getJSONArray("delay_events");
            int length = jsonArray.length();
            for (int i = 0; i < length; i++) {
                JSONObject eventJsonObject = jsonArray.getJSONObject(i);
                DcAnalysisEvent event = parseLocalCacheEventFromJSONObject(eventJsonObject);
                if (event != null) {
                    localCacheEvents.add(event);
                }
            }
            cacheData.setDelayEvents(localCacheEvents);
            return cacheData;
        } catch (JSONException e) {
            gDebug.e("cacheEventToLocal ===> " + e.getMessage());
        }
        return null;
    }

    /**
     * optString returns "" for a missing key, so fields that were absent come back as empty
     * strings rather than null.
     */
    private DcAnalysisEvent parseLocalCacheEventFromJSONObject(JSONObject eventObject) {
        DcAnalysisEvent event = new DcAnalysisEvent();
        event.setAppId(eventObject.optString(DcAnalysisApiRequestKeys.APP_ID));
        event.setAndroidId(eventObject.optString(DcAnalysisApiRequestKeys.ANDROID_ID));
        event.setEventUuid(eventObject.optString(DcAnalysisApiRequestKeys.EVENT_UUID));
        event.setOaid(eventObject.optString(DcAnalysisApiRequestKeys.OAID));
        event.setDcid(eventObject.optString(DcAnalysisApiRequestKeys.DCID));
        event.setImei(eventObject.optString(DcAnalysisApiRequestKeys.IMEI));
        event.setUserProperties(eventObject.optString(DcAnalysisApiRequestKeys.USER_PROPERTIES));
        event.setEventName(eventObject.optString(DcAnalysisApiRequestKeys.EVENT_NAME));
        event.setEventParams(eventObject.optString(DcAnalysisApiRequestKeys.EVENT_PARAMS));
        event.setEventLocalTimestamp(eventObject.optString(DcAnalysisApiRequestKeys.EVENT_LOCAL_TIMESTAMP));
        event.setInstallTimestamp(eventObject.optString(DcAnalysisApiRequestKeys.INSTALL_TIMESTAMP));
        event.setOs(eventObject.optString(DcAnalysisApiRequestKeys.OS));
        event.setOsVersion(eventObject.optString(DcAnalysisApiRequestKeys.OS_VERSION));
        event.setOsVersionCode(eventObject.optString(DcAnalysisApiRequestKeys.OS_VERSION_CODE));
        event.setManufacturer(eventObject.optString(DcAnalysisApiRequestKeys.MANUFACTURER));
        event.setAppVersion(eventObject.optString(DcAnalysisApiRequestKeys.APP_VERSION));
        event.setAppVersionCode(eventObject.optString(DcAnalysisApiRequestKeys.APP_VERSION_CODE));
        event.setChannel(eventObject.optString(DcAnalysisApiRequestKeys.CHANNEL));
        event.setScreenSize(eventObject.optString(DcAnalysisApiRequestKeys.SCREEN_SIZE));
        event.setIp(eventObject.optString(DcAnalysisApiRequestKeys.IP));
        event.setMac(eventObject.optString(DcAnalysisApiRequestKeys.MAC));
        event.setDeviceModel(eventObject.optString(DcAnalysisApiRequestKeys.DEVICE_MODEL));
        event.setTablet(eventObject.optString(DcAnalysisApiRequestKeys.IS_TABLET));
        return event;
    }

    /**
     * Returns null for a null list. Each event is written at its own index, which keeps the list
     * order that trimming relies on.
     */
    private String parseLocalCacheEventListToString(DcAnalysisLocalCacheData cacheData) {
        List<DcAnalysisEvent> events = cacheData.getCachedEvents();
        if (events == null) {
            return null;
        }

        try {
            JSONObject finalCacheDataObj = new JSONObject();
            JSONArray eventArray = new JSONArray();
            for (int i = 0, size = events.size(); i < size; i++) {
                JSONObject eventObj = parserLocalCacheEventToJSONObject(events.get(i));
                if (eventObj != null) {
                    eventArray.put(i, eventObj);
                }
            }
            finalCacheDataObj.put("delay_events", eventArray);
            return finalCacheDataObj.toString();
        } catch (JSONException e) {
            gDebug.e("parseLocalCacheEventListToString ===> " + e.getMessage());
        }
        return null;
    }

    /**
     * Returns null for a null event. JSONObject.put with a null value removes the key, so null
     * fields are left out and later read back as "".
     */
    private JSONObject parserLocalCacheEventToJSONObject(DcAnalysisEvent event) {
        if (event == null) {
            return null;
        }
        try {
            JSONObject eventObj = new JSONObject();
            eventObj.put(DcAnalysisApiRequestKeys.APP_ID, event.getAppId());
            eventObj.put(DcAnalysisApiRequestKeys.ANDROID_ID, event.getAndroidId());
            eventObj.put(DcAnalysisApiRequestKeys.EVENT_UUID, event.getEventUuid());
            eventObj.put(DcAnalysisApiRequestKeys.OAID, event.getOaid());
            eventObj.put(DcAnalysisApiRequestKeys.DCID, event.getDcid());
            eventObj.put(DcAnalysisApiRequestKeys.IMEI, event.getImei());
            eventObj.put(DcAnalysisApiRequestKeys.USER_PROPERTIES, event.getUserProperties());
            eventObj.put(DcAnalysisApiRequestKeys.EVENT_NAME, event.getEventName());
            eventObj.put(DcAnalysisApiRequestKeys.EVENT_PARAMS, event.getEventParams());
            eventObj.put(DcAnalysisApiRequestKeys.EVENT_LOCAL_TIMESTAMP, event.getEventLocalTimestamp());
            eventObj.put(DcAnalysisApiRequestKeys.INSTALL_TIMESTAMP, event.getInstallTimestamp());
            eventObj.put(DcAnalysisApiRequestKeys.OS, event.getOs());
            eventObj.put(DcAnalysisApiRequestKeys.OS_VERSION, event.getOsVersion());
            eventObj.put(DcAnalysisApiRequestKeys.OS_VERSION_CODE, event.getOsVersionCode());
            eventObj.put(DcAnalysisApiRequestKeys.MANUFACTURER, event.getManufacturer());
            eventObj.put(DcAnalysisApiRequestKeys.APP_VERSION, event.getAppVersion());
            eventObj.put(DcAnalysisApiRequestKeys.APP_VERSION_CODE, event.getAppVersionCode());
            eventObj.put(DcAnalysisApiRequestKeys.CHANNEL, event.getChannel());
            eventObj.put(DcAnalysisApiRequestKeys.SCREEN_SIZE, event.getScreenSize());
            eventObj.put(DcAnalysisApiRequestKeys.IP, event.getIp());
            eventObj.put(DcAnalysisApiRequestKeys.MAC, event.getMac());
            eventObj.put(DcAnalysisApiRequestKeys.DEVICE_MODEL, event.getDeviceModel());
            // The value from isTablet() is stored as it is and read back through optString as its
            // text form.
            eventObj.put(DcAnalysisApiRequestKeys.IS_TABLET, event.isTablet());
            return eventObj;
        } catch (JSONException e) {
            gDebug.e("parserLocalCacheEventToJSONObject ===> " + e.getMessage());
        }

        return null;
    }

    /**
     * Lazy holder for the single DcAnalysisCacheHelper, loaded only when getInstance first touches
     * it.
     */
    private static class DcAnalysisCacheHelperHolder {
        private final static DcAnalysisCacheHelper INSTANCE = new DcAnalysisCacheHelper();
    }
}
