/*
 * Appends a shared set of device and app identification parameters to outgoing requests, either as
 * form fields or as URL query parameters. Both overloads add the same ten keys in the same order
 * and return the builder they were given, so callers can keep chaining; a new key has to be added
 * to both. The imei value comes from getImei, which asks the telephony service.
 */
package com.melbenex.util;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.welvelix.common.ThLog;
import com.welvelix.common.ad.oaid.OAIDController;
import com.welvelix.common.track.handler.DcAnalysisManager;
import com.welvelix.common.util.AndroidUtils;
import com.welvelix.common.util.CustomLocaleUtils;
import com.welvelix.common.util.StringUtils;

import okhttp3.FormBody;

public class ApiHelper {
    private static final ThLog gDebug = ThLog.fromClass(ApiHelper.class);

    /**
     * Builds POST form fields; most values are wrapped in StringUtils.nonNullString, but
     * manufacture and the channel name are added as they are.
     */
    public static FormBody.Builder addGenericPara(FormBody.Builder builder, Context context) {
        // language joins language and country with an underscore, so a zh-CN locale sends zh_CN;
        // os_version sends the SDK level as text, such as 30.
        builder.add("device_uuid", StringUtils.nonNullString(AndroidUtils.getAndroidId(context)))
                .add("dcid", StringUtils.nonNullString(DcAnalysisManager.getDCID(context)))
                .add("oaid", StringUtils.nonNullString(OAIDController.getInstance(context).getOAID()))
                .add("imei", StringUtils.nonNullString(getImei(context)))
                .add("language", CustomLocaleUtils.getLocale().getLanguage() + "_" + CustomLocaleUtils.getLocale().getCountry())
                .add("device_model", StringUtils.nonNullString(Build.MODEL))
                .add("os_version", Build.VERSION.SDK_INT + "")
                .add("channel", ChannelController.getFirstOpenChannel(context).getName())
                .add("manufacture", Build.MANUFACTURER)
                .add("app_version", StringUtils.nonNullString(CommonUtils.getVersionName()));
        return builder;
    }


    /**
     * Adds the same parameters as URL query parameters, which Uri.Builder encodes as it appends
     * them.
     */
    public static Uri.Builder addGenericPara(Uri.Builder builder, Context context) {
        builder.appendQueryParameter("device_uuid", StringUtils.nonNullString(AndroidUtils.getAndroidId(context)))
                .appendQueryParameter("dcid", StringUtils.nonNullString(DcAnalysisManager.getDCID(context)))
                .appendQueryParameter("oaid", StringUtils.nonNullString(OAIDController.getInstance(context).getOAID()))
                .appendQueryParameter("imei", StringUtils.nonNullString(getImei(context)))
                .appendQueryParameter("language", CustomLocaleUtils.getLocale().getLanguage() + "_" + CustomLocaleUtils.getLocale().getCountry())
                .appendQueryParameter("device_model", StringUtils.nonNullString(Build.MODEL))
                .appendQueryParameter("os_version", Build.VERSION.SDK_INT + "")
                .appendQueryParameter("channel", ChannelController.getFirstOpenChannel(context).getName())
                .appendQueryParameter("manufacture", Build.MANUFACTURER)
                .appendQueryParameter("app_version", StringUtils.nonNullString(CommonUtils.getVersionName()));
        return builder;
    }


    /**
     * Returns the empty string when the lookup throws, for example a SecurityException without
     * phone-state permission or a null manager; a null from getDeviceId is returned unchanged.
     */
    public static String getImei(Context context) {
        TelephonyManager tm = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
        String imei = "";
        try {
            imei = tm.getDeviceId(); // 用于获取手机的IMEI （国际移动设备身份码）

        } catch (Exception e) {
            gDebug.e(e.getMessage());
        }
        return imei;
    }

}
