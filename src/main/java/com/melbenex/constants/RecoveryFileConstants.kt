package com.melbenex.constants

import androidx.annotation.IntDef
import androidx.annotation.StringDef

object RecoveryFileConstants {

    /**
     * Scan category ids: 0 picture, 1 audio, 2 video, 3 document; 4 to 6 are picture, audio and
     * video in the WhatsApp folder, 7 to 9 the same in the WeChat folder.
     */
    @IntDef(0, 1, 2, 3, 4, 5, 6, 7, 8, 9)
    @Retention(AnnotationRetention.SOURCE)
    @Target(AnnotationTarget.VALUE_PARAMETER, AnnotationTarget.FUNCTION)
    annotation class ScanFileCategoryIdDef

    /**
     * File category ids: 0 picture, 1 audio, 2 video, 3 document.
     */
    @IntDef(0, 1, 2, 3)
    @Retention(AnnotationRetention.SOURCE)
    @Target(AnnotationTarget.VALUE_PARAMETER, AnnotationTarget.PROPERTY_GETTER)
    annotation class FileCategoryIdDef

    @StringDef("MKV", "AVI", "MP4", "FLV")
    @Retention(AnnotationRetention.SOURCE)
    @Target(AnnotationTarget.VALUE_PARAMETER, AnnotationTarget.PROPERTY_GETTER)
    annotation class VideoCategoryIdDef

    @StringDef("3GP", "MP3", "OGG", "FLAC", "MID", "WAV", "M4A")
    @Retention(AnnotationRetention.SOURCE)
    @Target(AnnotationTarget.VALUE_PARAMETER, AnnotationTarget.PROPERTY_GETTER)
    annotation class AudioCategoryIdDef

    @StringDef("TXT", "XLS", "DOC", "PDF")
    @Retention(AnnotationRetention.SOURCE)
    @Target(AnnotationTarget.VALUE_PARAMETER, AnnotationTarget.PROPERTY_GETTER)
    annotation class DocumentCategoryIdDef

    /**
     * The format ids below are the ones DeepRecoveryScanner gives, in the order it checks them.
     */
    object PictureCategoryId {
        val pictureCategoryIds = listOf("GIF", "JPG", "PNG", "WEBP", "BMP")
    }

    object AudioCategoryId {
        val audioCategoryIds = listOf("3GP", "MP3", "OGG", "FLAC", "MID", "WAV", "M4A")
    }

    object VideoCategoryId {
        val videoCategoryIds = listOf("MKV", "AVI", "MP4", "FLV")
    }

    object DocumentCategoryId {
        val documentCategoryIds = listOf("TXT", "XLS", "DOC", "PDF")
    }

    /**
     * MIME type by format id, used to open a found document in another app.
     */
    val fileMimeTypeMap: Map<String, String> = mapOf(
        "TXT" to "text/plain",
        "XLS" to "application/vnd.ms-excel",
        "DOC" to "application/msword",
        "PDF" to "application/pdf"
    )
}
