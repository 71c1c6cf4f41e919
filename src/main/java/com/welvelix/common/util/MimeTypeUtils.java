package com.welvelix.common.util;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.welvelix.common.ThLog;

/**
 * MIME_TYPE 辅助操作类。
 */
public class MimeTypeUtils {
    private static final ThLog gDebug = ThLog.createCommonLogger("MimeTypeUtils");

    /**
     * 标识任意类型数据的MIME_TYPE。
     */
    public static final String MIMI_TYPE_ALL = "*/*";

    /**
     * 标识任意图片数据的MIME_TYPE。
     */
    public static final String MIMI_TYPE_IMAGE_ALL = "image/*";

    /**
     * 标识jpeg的MIME_TYPE。
     */
    public static final String MIMI_TYPE_IMAGE_JPG = "image/jpeg";

    /**
     * 标识png的MIME_TYPE。
     */
    public static final String MIMI_TYPE_IMAGE_PNG = "image/png";

    /**
     * 标识任意视频数据的MIME_TYPE。
     */
    public static final String MIMI_TYPE_VIDEO_ALL = "video/*";

    /**
     * 标识mp4的MIME_TYPE。
     */
    public static final String MIMI_TYPE_VIDEO_MP4 = "video/mp4";

    /**
     * 标识任意音频数据的MIME_TYPE。
     */
    public static final String MIMI_TYPE_AUDIO_ALL = "audio/*";

    /**
     * 是否为视频。
     *
     * @param mimeType MIME_TYPE
     * @return 是否
     */
    public static boolean isVideo(String mimeType) {
        // Case-insensitive prefix test without the slash, so "VIDEO/MP4" matches; null gives
        // false. isImage and isAudio follow the same rule.
        return mimeType != null && mimeType.toLowerCase().startsWith("video");
    }

    /**
     * 是否为图片。
     *
     * @param mimeType MIME_TYPE
     * @return 是否
     */
    public static boolean isImage(String mimeType) {
        return mimeType != null && mimeType.toLowerCase().startsWith("image");
    }

    /**
     * 是否为Gif。PNG格式，JPG格式，JEPG格式等，都是静态图。
     *
     * @param mimeType MIME_TYPE
     * @return 是否
     */
    public static boolean isGif(String mimeType) {
        // Unlike the prefix checks, the whole string must equal image/gif, ignoring case.
        return mimeType != null && mimeType.toLowerCase().equals("image/gif");
    }

    /**
     * 是否为音频。
     *
     * @param mimeType MIME_TYPE
     * @return 是否
     */
    public static boolean isAudio(String mimeType) {
        return mimeType != null && mimeType.toLowerCase().startsWith("audio");
    }

    /**
     * 获取文件的MIME_TYPE。
     *
     * @param appContext Application Context
     * @param uri        文件Uri
     * @return MIME_TYPE
     */
    public static String getMimeType(Context appContext, Uri uri) {
        if (uri == null) {
            return null;
        }

        String mimeType = null;
        ContentResolver contentResolver = appContext.getContentResolver();
        try {
            mimeType = contentResolver.getType(uri);
        } catch (IllegalStateException e) {
            gDebug.e(e);
        }
        if (TextUtils.isEmpty(mimeType) || mimeType.equals(MIMI_TYPE_ALL)) {
            // 无法通过contentResolver.getType(uri)获取到MIME_TYPE时，若Uri是file协议的路径，
            // 可以通过文件后缀名获得
            String uriStr = uri.toString();
            if (uriStr.startsWith("file://")) {
                mimeType = FileUtils.getMimeType(Uri.decode(uriStr.substring(7)));
            }
        }
        if (mimeType == null) {
            mimeType = MIMI_TYPE_ALL;
        }
        return mimeType;
    }

}
