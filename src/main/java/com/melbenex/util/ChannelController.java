/*
 * Records and reads the app distribution channel. initChannel stores the build channel's id in
 * GlobalConfigController, and getFirstOpenChannel maps the stored id back to a Channel, so the
 * reported value is whatever id initChannel last stored rather than the running build's channel.
 */
package com.melbenex.util;

import android.content.Context;

import com.melbenex.data.local.sp.GlobalConfigController;
import com.welvelix.common.ThLog;

public class ChannelController {

    private static final ThLog gDebug = ThLog.createCommonLogger(ThLog.getDecryptedLogTag("24070E0A31021A240001102D081A0B0A1D"));


    /**
     * 将当前版本的渠道保存为首次启动渠道
     */
    public static void initChannel(Context context) {
        GlobalConfigController.INSTANCE.setChannelId(getBuildChannel().getId());
    }

    /**
     * 获取首次启动渠道
     */
    public static Channel getFirstOpenChannel(Context context) {
        return Channel.valueOfId(GlobalConfigController.INSTANCE.getChannelId());
    }

    /**
     * 当前版本的渠道
     */
    public static Channel getBuildChannel() {
        // No constant is named china, so valueOfName returns Other here (id 0).
        return Channel.valueOfName("china");
    }


    /*
     * APP渠道
     *
     */
    public enum Channel {

        Other(0, "Other"),
        Huawei(1, "Huawei"),
        Xiaomi(2, "Xiaomi"),
        Oppo(3, "Oppo"),
        Vivo(4, "Vivo"),
        Yingyongbao(5,"Yingyongbao");

        private int mId;
        private String mName;

        Channel(int id, String name) {
            mId = id;
            mName = name;
        }

        public int getId() {
            return mId;
        }

        public String getName() {
            return mName;
        }

        /**
         * Linear scan over values(); an id matching no constant yields Other rather than null.
         */
        public static Channel valueOfId(int id) {
            for (Channel channel : Channel.values()) {
                if (channel.getId() == id) {
                    return channel;
                }
            }
            return Other;
        }

        /**
         * Case-insensitive match, so huawei gives Huawei; no match yields Other.
         */
        public static Channel valueOfName(String name) {
            for (Channel channel : Channel.values()) {
                if (channel.getName().equalsIgnoreCase(name)) {
                    return channel;
                }
            }
            return Other;
        }
    }
}
