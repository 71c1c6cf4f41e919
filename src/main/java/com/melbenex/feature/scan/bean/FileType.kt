/*
 * Defines the file-type ids as single bits: Unknown is bit 0 and Image through Other are bits 1 to
 * 6, while All is 0. The IntDef restricts annotated Int values to these constants.
 */
package com.melbenex.feature.scan.bean

import androidx.annotation.IntDef
import kotlin.annotation.AnnotationRetention
import kotlin.annotation.Retention

/**
 * All fileType must be `exclusive`.
 * eg: Image = 0x1 << 1, Video = 0x1 << 2, Audio = 0x1 << 3, Document = 0x1 << 4.
 *
 */
class FileType {
    /**
     * All fileType must be `exclusive`.
     * Only:
     * Image = 0x1 << 1,
     * Video = 0x1 << 2,
     * Audio = 0x1 << 3,
     * Document = 0x1 << 4.
     * App = 0x1 << 5.
     * Other = 0x1 << 6.
     */
    @Retention(AnnotationRetention.SOURCE)
    @IntDef(
        *intArrayOf(
            All,
            Image,
            Video,
            Audio,
            Document,
            App,
            Unknown,
            Other,
        )
    )
    annotation class FileTypeId

    /**
     * Leaves out All and Unknown. It lists Other before App, which is not the order of their bit
     * values.
     */
    fun normalTypes(): IntArray {
        return intArrayOf(
            Image,
            Video,
            Audio,
            Document,
            Other,
            App,
        )
    }

    /**
     * The initial " " is always replaced, because every branch assigns typeStr. when matches only
     * exact values, so a combined mask such as Image or Video (6) returns "Error!".
     */
    fun toString(type: Int): String? {
        var typeStr: String? = " "
        when (type) {
            All -> typeStr = "All"
            Image -> typeStr = "Image"
            Video -> typeStr = "Video"
            Audio -> typeStr = "Audio"
            Document -> typeStr = "Document"
            App -> typeStr = "App"
            Other -> typeStr = "Other"
            Unknown -> {
                typeStr = "Unknown"
            }
            else -> typeStr = "Error!"
        }
        return typeStr
    }

    companion object {
        const val All = 0
        const val Unknown = 0x1 shl 0
        const val Image = 0x1 shl 1
        const val Video = 0x1 shl 2
        const val Audio = 0x1 shl 3
        const val Document = 0x1 shl 4
        const val Other = 0x1 shl 6
        const val App = 0x1 shl 5
    }
}
