/*
 * Persists scan filter settings for pictures, videos, audio and documents in a private
 * SharedPreferences file named scan_config. Each getter reads straight from the preferences, and
 * each setter writes through an editor with apply(), so later reads see the new value at once
 * while the disk write happens in the background. Keys that were never set fall back to false, 0
 * or "ALL".
 */
package com.melbenex.data.local.sp

import android.content.Context
import android.content.SharedPreferences
import com.melbenex.MainApplication

object ScanConfigController {

    private const val SP_NAME = "scan_config"
    private const val KEY_PICTURE_IS_SCAN_WITHOUT_GALLERY = "picture_is_scan_without_gallery"
    private const val KEY_PICTURE_SCAN_MINIMUM_SIZE = "picture_scan_minimum_size"
    private const val KEY_PICTURE_SCAN_FORMAT = "picture_scan_format"
    private const val KEY_VIDEO_IS_SCAN_WITHOUT_GALLERY = "video_is_scan_without_gallery"
    private const val KEY_VIDEO_SCAN_MINIMUM_SIZE = "video_scan_minimum_size"
    private const val KEY_VIDEO_SCAN_FORMAT = "video_scan_format"
    private const val KEY_AUDIO_SCAN_MINIMUM_SIZE = "audio_scan_minimum_size"
    private const val KEY_AUDIO_SCAN_FORMAT = "audio_scan_format"
    private const val KEY_DOCUMENT_SCAN_MINIMUM_SIZE = "document_scan_minimum_size"
    private const val KEY_DOCUMENT_SCAN_FORMAT = "document_scan_format"

    /**
     * Opened on first use, so MainApplication.application must already be set before any property
     * here is read or written.
     */
    private val mSp: SharedPreferences by lazy {
        MainApplication.application.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)
    }

    var isPictureScanWithoutGallery: Boolean
        get() = mSp.getBoolean(KEY_PICTURE_IS_SCAN_WITHOUT_GALLERY, false)
        set(value) {
            val editor = mSp.edit()
            editor.putBoolean(KEY_PICTURE_IS_SCAN_WITHOUT_GALLERY, value)
            editor.apply()
        }

    /**
     * @return Bytes
     */
    var pictureScanMinimumSize: Long
        get() = mSp.getLong(KEY_PICTURE_SCAN_MINIMUM_SIZE, 0)
        set(value) {
            val editor = mSp.edit()
            // The setter scales its argument by 1024 before storing, while the getter returns the
            // stored value unchanged: assigning 100 stores 102400, and reading it back gives
            // 102400.
            editor.putLong(KEY_PICTURE_SCAN_MINIMUM_SIZE, value * 1024)
            editor.apply()
        }

    /**
     * The elvis fallback also covers a key stored as null, so callers get a non-null format, with
     * "ALL" as the default.
     */
    var pictureFormat: String
        get() = mSp.getString(KEY_PICTURE_SCAN_FORMAT, "ALL") ?: "ALL"
        set(value) {
            val editor = mSp.edit()
            editor.putString(KEY_PICTURE_SCAN_FORMAT, value)
            editor.apply()
        }

    /**
     * Video settings mirror the picture ones key for key, while audio and documents have no
     * gallery switch.
     */
    var isVideoScanWithoutGallery: Boolean
        get() = mSp.getBoolean(KEY_VIDEO_IS_SCAN_WITHOUT_GALLERY, false)
        set(value) {
            val editor = mSp.edit()
            editor.putBoolean(KEY_VIDEO_IS_SCAN_WITHOUT_GALLERY, value)
            editor.apply()
        }

    var videoScanMinimumSize: Long
        get() = mSp.getLong(KEY_VIDEO_SCAN_MINIMUM_SIZE, 0)
        set(value) {
            val editor = mSp.edit()
            // Same 1024 scaling as the picture size; the audio and document size setters below
            // apply it too.
            editor.putLong(KEY_VIDEO_SCAN_MINIMUM_SIZE, value * 1024)
            editor.apply()
        }

    var videoFormat: String
        get() = mSp.getString(KEY_VIDEO_SCAN_FORMAT, "ALL") ?: "ALL"
        set(value) {
            val editor = mSp.edit()
            editor.putString(KEY_VIDEO_SCAN_FORMAT, value)
            editor.apply()
        }

    var audioScanMinimumSize: Long
        get() = mSp.getLong(KEY_AUDIO_SCAN_MINIMUM_SIZE, 0)
        set(value) {
            val editor = mSp.edit()
            editor.putLong(KEY_AUDIO_SCAN_MINIMUM_SIZE, value * 1024)
            editor.apply()
        }

    var audioFormat: String
        get() = mSp.getString(KEY_AUDIO_SCAN_FORMAT, "ALL") ?: "ALL"
        set(value) {
            val editor = mSp.edit()
            editor.putString(KEY_AUDIO_SCAN_FORMAT, value)
            editor.apply()
        }

    var documentScanMinimumSize: Long
        get() = mSp.getLong(KEY_DOCUMENT_SCAN_MINIMUM_SIZE, 0)
        set(value) {
            val editor = mSp.edit()
            editor.putLong(KEY_DOCUMENT_SCAN_MINIMUM_SIZE, value * 1024)
            editor.apply()
        }

    var documentFormat: String
        get() = mSp.getString(KEY_DOCUMENT_SCAN_FORMAT, "ALL")
                ?: "ALL"
        set(value) {
            val editor = mSp.edit()
            editor.putString(KEY_DOCUMENT_SCAN_FORMAT, value)
            editor.apply()
        }

}
