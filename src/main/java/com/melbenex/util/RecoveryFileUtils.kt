/*
 * Maps scan category ids, file type codes and format ids to labels, icons, scan settings and model
 * objects for recovered files, and formats sizes, dates and durations for display. The four
 * checkScanFileIs functions decide which category ids mean picture, audio, video or document, and
 * several other functions branch on them in that order. checkScanFileIsMeetCondition tests a
 * scanned File against a ScanConstraintCondition, and createRecoveryFile turns a
 * DeepRecoveryFileInfo into a Picture, Audio, Video or Document. startFileWithMimeType opens such
 * a file in another app. Both date formatters are created lazily and shared by every caller.
 */
package com.melbenex.util

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.core.content.FileProvider
import com.melbenex.MainApplication
import com.melbenex.R
import com.melbenex.constants.RecoveryFileConstants
import com.melbenex.data.bean.Audio
import com.melbenex.data.bean.Document
import com.melbenex.data.bean.IRecoveryFile
import com.melbenex.data.bean.Picture
import com.melbenex.data.bean.Video
import com.melbenex.data.local.sp.ScanConfigController
import com.melbenex.feature.scan.bean.DeepRecoveryFileInfo
import com.melbenex.feature.scan.bean.ScanConstraintCondition
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object RecoveryFileUtils {

    /**
     * Built on first use, so MainApplication.application must already be available by then; the
     * pattern puts the app's localized year, month and day strings after the yyyy, MM and dd
     * fields.
     */
    private val mFileDateFormatter: SimpleDateFormat by lazy {
        SimpleDateFormat(
            ("yyyy" + MainApplication.application.getString(R.string.year) + "MM"
                    + MainApplication.application.getString(R.string.month) + "dd"
                    + MainApplication.application.getString(R.string.day)),
            Locale.getDefault()
        )
    }
    private val mDocumentDateFormatter: SimpleDateFormat by lazy {
        SimpleDateFormat(
            "yyyy-MM-dd HH:mm:ss", Locale.getDefault()
        )
    }

    @StringRes
    fun getFileCategoryName(@RecoveryFileConstants.ScanFileCategoryIdDef categoryId: Int): Int {
        // The category sets are disjoint, so the check order does not change the result; any id
        // outside 0 to 9 falls through to the photo label, e.g. 12 gives R.string.photo.
        return if (checkScanFileIsPicture(categoryId)) {
            R.string.photo
        } else if (checkScanFileIsAudio(categoryId)) {
            R.string.audio
        } else if (checkScanFileIsVideo(categoryId)) {
            R.string.video
        } else if (checkScanFileIsDocument(categoryId)) {
            R.string.document
        } else R.string.photo
    }

    /**
     * Same mapping as getFileCategoryName but to the plural strings, with the same photos fallback
     * for unknown ids.
     */
    @StringRes
    fun getFilesNameWithCategory(@RecoveryFileConstants.ScanFileCategoryIdDef categoryId: Int): Int {
        return if (checkScanFileIsPicture(categoryId)) {
            R.string.photos
        } else if (checkScanFileIsAudio(categoryId)) {
            R.string.audios
        } else if (checkScanFileIsVideo(categoryId)) {
            R.string.videos
        } else if (checkScanFileIsDocument(categoryId)) {
            R.string.documents
        } else R.string.photos
    }

    @DrawableRes
    fun getDocumentIconResId(
        @RecoveryFileConstants.DocumentCategoryIdDef categoryId: String
    ): Int {
        // Matching is exact and case-sensitive, so "pdf" or an unlisted id such as "PPT" gets the
        // TXT icon.
        return when (categoryId) {
            "TXT" -> R.drawable.ic_txt
            "PDF" -> R.drawable.ic_pdf
            "DOC" -> R.drawable.ic_doc
            "XLS" -> R.drawable.ic_xls
            else -> R.drawable.ic_txt
        }
    }

    fun getFormattedSize(size: Long): String {
        // Uses strict greater-than and integer division, so exactly 1048576 bytes gives "1024KB",
        // 1610612736 bytes gives "1GB", 1024 bytes gives "1KB" and anything under 1024 bytes gives
        // "0KB".
        return if (size > 1024L * 1024L * 1024L) {
            val result = size / (1024 * 1024 * 1024)
            result.toString() + "GB"
        } else if (size > 1024L * 1024L) {
            val result = size / (1024 * 1024)
            result.toString() + "MB"
        } else {
            val result = size / 1024
            result.toString() + "KB"
        }
    }

    fun getFileFormatDate(date: Long): String {
        // date is epoch milliseconds, and the text follows mFileDateFormatter's pattern in the
        // default locale and time zone.
        return mFileDateFormatter.format(Date(date))
    }

    fun getDocumentFormattedDate(date: Long): String {
        return mDocumentDateFormatter.format(Date(date))
    }

    data class TimeInfo(
        val hours: String,
        val minutes: String,
        val seconds: String
    )

    /**
     * The input is in milliseconds: 3725000 gives 01, 02, 05. The
     * sub-second remainder is dropped and hours are not capped.
     */
    fun formatTime(milliseconds: Long): TimeInfo {
        var time = milliseconds
        var hours = 0L
        var minutes = 0L
        var seconds = 0L
        /**
         * Each unit is taken off time before the next is computed, so the remainder carries down:
         * 3725000 leaves 125000 after hours and 5000 after minutes.
         */
        if (time >= 60 * 60 * 1000) {
            hours = time / (60 * 60 * 1000)
            time -= hours * (60 * 60 * 1000)
        }
        if (time >= 60 * 1000) {
            minutes = time / (60 * 1000)
            time -= minutes * (60 * 1000)
        }
        if (time >= 1000) {
            seconds = time / 1000
        }
        /**
         * The %1$02d format pads to at least two digits but never truncates, so 100 hours stays
         * "100".
         */
        val sh = String.format("%1$02d", hours)
        val sm = String.format("%1$02d", minutes)
        val ss = String.format("%1$02d", seconds)
        return TimeInfo(sh, sm, ss)
    }

    /**
     * 获取播放时长
     */
    fun getTimeDuration(time: Int): String {
        var duration = time
        val minute: Int
        // Inputs below one second get one millisecond added; since only whole seconds are shown,
        // 500 becomes 501 and still prints "00:00".
        duration = if (duration / 1000 < 1) duration + 1 else duration
        var hour = 0
        if (duration >= 60 * 60 * 1000) {
            hour = duration / (60 * 60 * 1000)
            duration -= hour * (60 * 60 * 1000)
        }
        minute = if (duration >= 60 * 1000) {
            duration / (60 * 1000)
        } else {
            0
        }
        duration -= minute * (60 * 1000)
        val second = if (duration >= 1000) {
            duration / 1000
        } else {
            0
        }
        var durationText = ""
        // Hours appear only when non-zero, while minutes and seconds are always padded to two
        // digits: 125000 gives "02:05" and 3725000 gives "01:02:05".
        if (hour > 0) {
            durationText += if (hour in 1..9) "0" else ""
            durationText += hour.toString() + ":"
        }
        durationText += if (minute in 0..9) "0" else ""
        durationText += minute.toString() + ":"
        durationText += if (second in 0..9) "0$second" else second.toString()
        return durationText
    }

    /**
     * 获取文件格式标识
     */
    fun getFileFormatCategoryId(@RecoveryFileConstants.ScanFileCategoryIdDef scanCategoryId: Int): String {
        // Returns the format currently stored in ScanConfigController for the category; the "ALL"
        // returned for an unknown id is the same value that checkScanFileIsMeetCondition treats as
        // matching every format.
        return if (checkScanFileIsPicture(scanCategoryId)) {
            ScanConfigController.pictureFormat
        } else if (checkScanFileIsAudio(scanCategoryId)) {
            ScanConfigController.audioFormat
        } else if (checkScanFileIsVideo(scanCategoryId)) {
            ScanConfigController.videoFormat
        } else if (checkScanFileIsDocument(scanCategoryId)) {
            ScanConfigController.documentFormat
        } else "ALL"
    }

    /**
     * 获取文件扫描最小文件大小阈值
     */
    fun getFileMinimumSize(@RecoveryFileConstants.ScanFileCategoryIdDef scanCategoryId: Int): Long {
        // Reads the per-category threshold from ScanConfigController; an id outside every category
        // gives -1L.
        return if (checkScanFileIsPicture(scanCategoryId)) {
            ScanConfigController.pictureScanMinimumSize
        } else if (checkScanFileIsAudio(scanCategoryId)) {
            ScanConfigController.audioScanMinimumSize
        } else if (checkScanFileIsVideo(scanCategoryId)) {
            ScanConfigController.videoScanMinimumSize
        } else if (checkScanFileIsDocument(scanCategoryId)) {
            ScanConfigController.documentScanMinimumSize
        } else -1L
    }

    /**
     * 是否满足扫描约束条件
     */
    fun checkScanFileIsMeetCondition(
        condition: ScanConstraintCondition,
        fileType: Int,
        formatCategoryId: String,
        file: File
    ): Boolean {
        // 判断文件格式
        val meetFormat =
            condition.formatCategoryId == formatCategoryId || condition.formatCategoryId == "ALL"
        // 判断文件大小是否满足约束条件
        val meetSize = file.length() >= condition.filterSize
        // Format and size are tested first so extraFilter runs only on candidates; a null
        // extraFilter excludes nothing, and false from it means exclude.
        return if (meetSize && meetFormat) {
            val fileExclude = condition.extraFilter?.filter(
                file.absolutePath
            )?.not() ?: false
            // The file's fileType must agree with the condition's category: fileType 4 with
            // scanCategoryId 6 passes, fileType 4 with scanCategoryId 3 fails, and a fileType
            // other than 2, 4, 8 or 16 always fails.
            if (!fileExclude) {
                // fileType: 2 图片, 4 视频, 8 音频, 16 文档
                when (fileType) {
                    8 -> checkScanFileIsAudio(condition.scanCategoryId)
                    4 -> checkScanFileIsVideo(condition.scanCategoryId)
                    2 -> checkScanFileIsPicture(condition.scanCategoryId)
                    16 -> checkScanFileIsDocument(condition.scanCategoryId)
                    else -> false
                }
            } else false
        } else false
    }

    /**
     * 创建某个已恢复的文件
     */
    fun createRecoveryFile(fileInfo: DeepRecoveryFileInfo): IRecoveryFile {
        // The first constructor argument follows the category ids of the check functions (0
        // picture, 1 audio, 2 video, 3 document); any fileType other than 4, 8 or 16, including 2,
        // yields a Picture. Only Audio and Document also receive the file name, and size and
        // modification time are read from disk at this call.
        return when (fileInfo.fileType) {
            4 -> Video(
                2,
                fileInfo.formatCategoryId,
                fileInfo.file.absolutePath,
                fileInfo.file.length(),
                fileInfo.file.lastModified()
            )
            8 -> Audio(
                1,
                fileInfo.formatCategoryId,
                fileInfo.file.name,
                fileInfo.file.absolutePath,
                fileInfo.file.length(),
                fileInfo.file.lastModified()
            )
            16 -> Document(
                3,
                fileInfo.formatCategoryId,
                fileInfo.file.name,
                fileInfo.file.absolutePath,
                fileInfo.file.length(),
                fileInfo.file.lastModified()
            )
            else -> Picture(
                0,
                fileInfo.formatCategoryId,
                fileInfo.file.absolutePath,
                fileInfo.file.length(),
                fileInfo.file.lastModified()
            )
        }
    }

    fun startFileWithMimeType(context: Context, file: IRecoveryFile) {
        // An id with no entry in fileMimeTypeMap makes the whole call a no-op, so nothing is
        // opened.
        RecoveryFileConstants.fileMimeTypeMap[file.fileFormatCategoryId]?.let { mimeType ->
            val intent = Intent(Intent.ACTION_VIEW)
            // 设置intent的data和Type属性。
            val file = File(file.filePath)
            var data: Uri?
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // "content://" 格式的Uri
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                data = FileProvider.getUriForFile(
                    context,
                    context.packageName + ".frfileprovider",
                    file
                )
            } else {
                data = Uri.fromFile(file)
            }
            // NEW_TASK lets the viewer start from a Context that is not an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.setDataAndType(data, mimeType)
            context.startActivity(intent)
        }
    }

    /**
     * 音频扫描类型
     */
    fun checkScanFileIsAudio(@RecoveryFileConstants.ScanFileCategoryIdDef scanCategoryId: Int): Boolean {
        // Audio ids are 1, 5 and 8; together with the other three checks, each id from 0 to 9
        // belongs to exactly one category.
        return scanCategoryId == 1 ||
                scanCategoryId == 5 || scanCategoryId == 8
    }

    /**
     * 文档扫描类型
     */
    fun checkScanFileIsDocument(@RecoveryFileConstants.ScanFileCategoryIdDef scanCategoryId: Int): Boolean {
        // Document has the single id 3, the same value createRecoveryFile passes to Document.
        return scanCategoryId == 3
    }

    /**
     * 图片扫描类型
     */
    fun checkScanFileIsPicture(@RecoveryFileConstants.ScanFileCategoryIdDef scanCategoryId: Int): Boolean {
        // Picture ids are 0, 4 and 7; 0 is also the value createRecoveryFile passes to Picture.
        return scanCategoryId == 0 ||
                scanCategoryId == 4 ||
                scanCategoryId == 7
    }

    /**
     * 视频扫描类型
     */
    fun checkScanFileIsVideo(@RecoveryFileConstants.ScanFileCategoryIdDef scanCategoryId: Int): Boolean {
        // Video ids are 2, 6 and 9; 2 is also the value createRecoveryFile passes to Video.
        return scanCategoryId == 2 ||
                scanCategoryId == 6 ||
                scanCategoryId == 9
    }

}
