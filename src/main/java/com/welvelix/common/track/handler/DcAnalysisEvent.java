/*
 * Holds one event's fields. Each field has a getter and a setter that store and return the String
 * exactly as given, with no check, conversion or default value. This class neither builds nor
 * sends the event, so the caller must fill every field that the receiver needs.
 */
package com.welvelix.common.track.handler;

/**
 * One analytics event with the device and app facts sent along with it. Every value is kept as
 * text, the way it is cached locally and sent.
 */
public class DcAnalysisEvent {

    /**
     * Every field starts as null, and a field that is never set comes back from its getter as
     * null.
     */
    private String mAppId;
    private String mAndroidId;
    /**
     * Nothing here creates this id, so two events carry the same uuid if the caller gives them the
     * same value.
     */
    private String mEventUuid;
    private String mOaid;
    private String mDcid;
    private String mImei;
    /**
     * The whole set of user properties is one String, so the caller must encode it into text and
     * the reader must decode it again.
     */
    private String mUserProperties;
    private String mEventName;
    /**
     * The event params are held the same way, as one String that has to be encoded before it is
     * set.
     */
    private String mEventParams;
    /**
     * Both timestamps are held as text in whatever unit and format the caller wrote, so any
     * arithmetic on them needs parsing first.
     */
    private String mEventLocalTimestamp;
    private String mInstallTimestamp;
    private String mOs;
    private String mOsVersion;
    private String mOsVersionCode;
    private String mManufacturer;
    private String mAppVersion;
    private String mAppVersionCode;
    private String mChannel;
    private String mScreenSize;
    private String mIp;
    private String mMac;
    private String mDeviceModel;
    /**
     * Held as text like every other field. Its getter is isTablet, not getTablet.
     */
    private String mTablet;

    public String getAppId() {
        return mAppId;
    }

    /**
     * Each setter replaces the value, even with null. Strings are immutable, so the stored value
     * cannot change after the call.
     */
    public void setAppId(String appId) {
        mAppId = appId;
    }

    public String getAndroidId() {
        return mAndroidId;
    }

    public void setAndroidId(String androidId) {
        mAndroidId = androidId;
    }

    public String getEventUuid() {
        return mEventUuid;
    }

    public void setEventUuid(String eventUuid) {
        mEventUuid = eventUuid;
    }

    public String getOaid() {
        return mOaid;
    }

    public void setOaid(String oaid) {
        mOaid = oaid;
    }

    public String getDcid() {
        return mDcid;
    }

    public void setDcid(String dcid) {
        mDcid = dcid;
    }

    public String getImei() {
        return mImei;
    }

    public void setImei(String imei) {
        mImei = imei;
    }

    public String getUserProperties() {
        return mUserProperties;
    }

    public void setUserProperties(String userProperties) {
        mUserProperties = userProperties;
    }

    public String getEventName() {
        return mEventName;
    }

    public void setEventName(String eventName) {
        mEventName = eventName;
    }

    public String getEventParams() {
        return mEventParams;
    }

    public void setEventParams(String eventParams) {
        mEventParams = eventParams;
    }

    public String getEventLocalTimestamp() {
        return mEventLocalTimestamp;
    }

    public void setEventLocalTimestamp(String eventLocalTimestamp) {
        mEventLocalTimestamp = eventLocalTimestamp;
    }

    public String getInstallTimestamp() {
        return mInstallTimestamp;
    }

    public void setInstallTimestamp(String installTimestamp) {
        mInstallTimestamp = installTimestamp;
    }

    public String getOs() {
        return mOs;
    }

    public void setOs(String os) {
        mOs = os;
    }

    public String getOsVersion() {
        return mOsVersion;
    }

    public void setOsVersion(String osVersion) {
        mOsVersion = osVersion;
    }

    public String getOsVersionCode() {
        return mOsVersionCode;
    }

    public void setOsVersionCode(String osVersionCode) {
        mOsVersionCode = osVersionCode;
    }

    public String getManufacturer() {
        return mManufacturer;
    }

    public void setManufacturer(String manufacturer) {
        mManufacturer = manufacturer;
    }

    public String getAppVersion() {
        return mAppVersion;
    }

    public void setAppVersion(String appVersion) {
        mAppVersion = appVersion;
    }

    public String getAppVersionCode() {
        return mAppVersionCode;
    }

    public void setAppVersionCode(String appVersionCode) {
        mAppVersionCode = appVersionCode;
    }

    public String getChannel() {
        return mChannel;
    }

    public void setChannel(String channel) {
        mChannel = channel;
    }

    public String getScreenSize() {
        return mScreenSize;
    }

    public void setScreenSize(String screenSize) {
        mScreenSize = screenSize;
    }

    public String getIp() {
        return mIp;
    }

    public void setIp(String ip) {
        mIp = ip;
    }

    public String getMac() {
        return mMac;
    }

    public void setMac(String mac) {
        mMac = mac;
    }

    public String getDeviceModel() {
        return mDeviceModel;
    }

    public void setDeviceModel(String deviceModel) {
        mDeviceModel = deviceModel;
    }

    /**
     * "true" or "false".
     */
    public String isTablet() {
        // Returns a String despite the "is" prefix, so callers must compare it with "true" rather
        // than use it as a condition. It is null when never set.
        return mTablet;
    }

    public void setTablet(String tablet) {
        // Accepts any text; nothing here limits it to "true" or "false".
        mTablet = tablet;
    }
}
