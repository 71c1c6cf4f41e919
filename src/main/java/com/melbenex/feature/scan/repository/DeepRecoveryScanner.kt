/*
 * Walks a storage tree depth-first and sorts each regular file larger than 3 KB by its first 12
 * bytes, gathering matches into groups by day. scan drives the whole process. It pops entries from
 * an explicit stack and expands directories. For each file it calls isInterestedFile, then
 * checkFile (which reads through headOfFile), then the condition check, then addFileToGroup. One
 * FileCheckResult is overwritten for every file, and four running counters feed both the live
 * callback and the returned ScanResult. The caller's DeepRecoveryCallback is polled for
 * cancellation and receives progress and each grouped file as it is found.
 */
package com.melbenex.feature.scan.repository

import android.os.Environment
import android.util.Log

import com.melbenex.feature.scan.bean.DeepRecoveryFileGroup
import com.melbenex.feature.scan.bean.DeepRecoveryFileInfo
import com.melbenex.feature.scan.bean.FileType
import com.melbenex.feature.scan.bean.FoundFilesCount
import com.melbenex.feature.scan.bean.ScanConstraintCondition
import com.melbenex.util.RecoveryFileUtils
import com.melbenex.util.closeQuietly
import com.melbenex.util.getDayOfTime

import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStreamReader
import java.nio.charset.Charset
import java.util.Stack

/**
 * 深度扫描 (IO密集型操作)
 */
class DeepRecoveryScanner {

    private val EXTERNAL_APP_DIR = Environment.getExternalStorageDirectory().absolutePath + "/Android/data"

    // 定义回调接口，用于实时汇报扫描进度和结果
    interface DeepRecoveryCallback {
        /**
         * Receives the running total of regular files popped so far; directories are not counted.
         */
        fun onScannedFiles(fileCount: Long)
        /**
         * groups 深度恢复分组数据
         * file 当前找到的文件
         * foundFilesCount 各类型已找到的文件数目
         */
        fun onFoundRecoveryFile(
            groups: List<DeepRecoveryFileGroup>,
            file: DeepRecoveryFileInfo,
            foundFilesCount: FoundFilesCount
        )
        /**
         * Polled once before each stack pop, so a cancel takes effect within one entry and scan
         * returns whatever was grouped up to that point.
         */
        fun isCancelled(): Boolean // 检查扫描是否被取消
    }

    /** 深度扫描结果对象 (内部静态类) */
    data class ScanResult(
        val groups: List<DeepRecoveryFileGroup>,
        val foundFilesCount: FoundFilesCount
    )

    /**
     * 文件包装类 (内部静态类)
     */
    private class FileWrap(var file: File, var noMedia: Boolean)

    /**
     * 文件检查结果 (内部静态类)
     */
    private class FileCheckResult {
        /**
         * Overwritten by checkFile for every checked file; scan compares it against the FileType
         * constants.
         */
        var fileType: Int = 0
        /**
         * The Unknown paths in checkFile do not reset this, so it can keep the previous file's
         * value, but scan only reads it when fileType is not Unknown.
         */
        var formatCategoryId: String? = null
        var fileTypeDisplay: String? = null
    }

    /**
     * 执行深度扫描 (阻塞方法，需在IO线程调用)
     */
    fun scan(
        condition: ScanConstraintCondition,
        callback: DeepRecoveryCallback
    ): ScanResult {
        // Kept sorted newest day first by addFileToGroup; it is also the list handed back in
        // ScanResult.
        val listGroup = ArrayList<DeepRecoveryFileGroup>()
        var imageCount = 0L
        var videoCount = 0L
        var audioCount = 0L
        var docCount = 0L

        // 1. 确定扫描根目录
        val scanRootDir = condition.scanRootDir
        // A null or empty scanRootDir falls back to the external storage root.
        var rootDir = if (scanRootDir.isNullOrEmpty()) {
            Environment.getExternalStorageDirectory()
        } else {
            File(scanRootDir)
        }

        // 2.使用堆栈来模拟递归 (深度优先)
        val fileStack = Stack<FileWrap>()
        // The root starts with noMedia false; the flag is only inherited downward from there.
        fileStack.push(FileWrap(rootDir, false))

        // Counts regular files only, whether or not they pass the size or type checks.
        var scannedCount = 0L
        val result = FileCheckResult() // 复用检查结果对象，减少GC

        // Children are pushed in listFiles order and popped in reverse, so siblings are visited
        // last-listed first.
        while (!fileStack.empty()) {
            // 检查取消状态
            if (callback.isCancelled()) break

            val curWrap = fileStack.pop()
            val curFile = curWrap.file

            // isDirectory is false for a path that does not exist, so a missing root falls into
            // the file branch, where length() gives 0 and the size check rejects it.
            if (curFile.isDirectory) {
                // 计算 noMedia 状态
                val isNoMedia = curWrap.noMedia || hasNoMediaSubDir(curFile)
                // listFiles is null for an unreadable directory, which is then skipped without
                // error.
                val subFiles = curFile.listFiles()
                if (subFiles != null) {
                    for (sub in subFiles) {
                        // Once any ancestor had a .nomedia subdirectory, every entry pushed
                        // beneath it carries noMedia true.
                        fileStack.push(FileWrap(sub, isNoMedia))
                    }
                }
            } else {
                // 扫描文件計數
                scannedCount++
                if (scannedCount % 7 == 0L) {
                    // Fires at every multiple of 7, e.g. after files 7, 14 and 21; a final total
                    // that is not a multiple of 7 is never reported through this call.
                    callback.onScannedFiles(scannedCount)
                }

                // 初步过滤大小
                if (isInterestedFile(curWrap)) {
                    // 文件内容检查
                    checkFile(curFile, result)

                    // 类型 1 表示无法识别，跳过
                    if (result.fileType != FileType.Unknown) {
                        // 检查是否满足扫描条件
                        val isMeetCondition = RecoveryFileUtils.checkScanFileIsMeetCondition(
                            condition,
                            result.fileType,
                            result.formatCategoryId ?: "ALL",
                            curFile
                        )

                        // Only files passing checkScanFileIsMeetCondition are counted, grouped and
                        // reported.
                        if (isMeetCondition) {
                            // 类型分组计数
                            when (result.fileType) {
                                // The counter is bumped before the file is grouped; any other type
                                // skips to the next stack entry without being added.
                                FileType.Image -> imageCount++
                                FileType.Video -> videoCount++
                                FileType.Audio -> audioCount++
                                FileType.Document -> docCount++
                                else -> continue
                            }
                            // A null formatCategoryId is passed on as "ALL", the same fallback
                            // used for the condition check.
                            val fileInfo = DeepRecoveryFileInfo(
                                result.fileType,
                                result.fileTypeDisplay,
                                curFile,
                                result.formatCategoryId ?: "ALL"
                            )
                            // 将文件添加到分组列表
                            addFileToGroup(listGroup, fileInfo)

                            // 实时回调 (深度扫描更新需要)
                            callback.onFoundRecoveryFile(
                                DeepRecoveryFileGroup.cloneDeepRecoveryFileGroups(listGroup),
                                fileInfo,
                                FoundFilesCount(imageCount, videoCount, audioCount, docCount)
                            )
                        }
                    }
                }
            }
        }

        // Reached when the stack empties or after a cancel, with the counts matching what was
        // grouped.
        return ScanResult(listGroup, FoundFilesCount(imageCount, videoCount, audioCount, docCount))
    }

    /**
     * 将数据添加到分组 (内部方法)
     */
    private fun addFileToGroup(
        groups: MutableList<DeepRecoveryFileGroup>,
        recoveryFile: DeepRecoveryFileInfo
    ) {
        // The day key comes from the last-modified time; groups are ordered by comparing these
        // keys numerically.
        val day = getDayOfTime(recoveryFile.file.lastModified())
        // Always set by one of the branches below before the final addFile.
        var desIndex = -1
        if (groups.isEmpty()) {
            // 第一次加入数据
            groups.add(DeepRecoveryFileGroup(day))
            desIndex = 0
        } else {
            // 插入排序/查找逻辑 (确保按日期倒序排列)
            val size = groups.size
            // Scans front to back, stopping at the first group whose day is not newer. For groups
            // [20, 18], day 19 is inserted at index 1, giving [20, 19, 18]; day 17 reaches the
            // last index and is appended at index 2.
            for (i in 0 until size) {
                val group = groups[i]
                val groupDay = group.day
                // A newer day goes in front of the first older group, which keeps the list in
                // descending order.
                if (day > groupDay) {
                    groups.add(i, DeepRecoveryFileGroup(day))
                    desIndex = i
                    break
                }
                else if (day == groupDay) {
                    // An existing group for the same day is reused, so no day ever appears twice.
                    desIndex = i
                    break
                }

                // 如果遍历到末尾仍未找到，则添加到最后
                if (i >= size - 1) {
                    // size is the count taken before this append, so it is the new group's index.
                    groups.add(DeepRecoveryFileGroup(day))
                    desIndex = size
                }
            }
        }

        // 将文件添加到目标分组
        groups[desIndex].addFile(recoveryFile)
    }

    /**
     * 判断目录下是否存在 .nomedia 子目录 (内部工具方法)
     */
    private fun hasNoMediaSubDir(dir: File): Boolean {
        // An unreadable directory counts as having no .nomedia.
        val subFiles = dir.listFiles() ?: return false
        // Only a subdirectory named .nomedia matches; a plain file with that name does not.
        return subFiles.any {
            it.isDirectory && it.name == ".nomedia"
        }
    }

    /**
     * 确定当前文件是否大于3KB (内部工具方法)
     */
    private fun isInterestedFile(fileWrap: FileWrap): Boolean {
        // Strictly greater: a file of exactly 3072 bytes is skipped.
        return fileWrap.file.length() > 3 * 1024
    }

    /**
     * 读取文件头12个字节 (内部工具方法): enough for the brands at offset 4-11 ("ftypisom",
     * "ftypM4A") and the RIFF forms at offset 8 ("WEBP", "WAVE", "AVI ")
     */
    private fun headOfFile(file: File): String? {
        // Declared outside try so finally can close it even when reading throws.
        var reader: BufferedReader? = null
        try {
            val headerChars = CharArray(12)
            // ISO-8859-1 maps each byte to one char in 0..255, so the signature literals in
            // checkFile compare byte for byte.
            reader = BufferedReader(
                InputStreamReader(FileInputStream(file),
                    Charset.forName("ISO-8859-1")), 12)
            // Fewer than 12 chars read, for example from a short file, makes the whole check
            // return null.
            val bytesRead: Int = reader.read(headerChars, 0, 12)
            if (bytesRead != 12) {
                return null
            }
            return String(headerChars)
        } catch (e: IOException) {
            // Open or read failures are logged and turn into a null header, which checkFile treats
            // as Unknown.
            Log.e("TAG", "", e)
        } finally {
            // 使用工具函数关闭资源
            closeQuietly(reader)
        }
        return null
    }

    /**
     * 根据文件头判断文件类型，并将结果存入 'outResult'
     */
    private fun checkFile(file: File, outResult: FileCheckResult) {
        // The checks below run in order and the first match wins, so earlier formats take
        // precedence over later ones.
        val headerStr = headOfFile(file)

        // 如果读取文件头失败，标记为无法识别的类型
        if (headerStr == null) {
            // A null header means the file could not be read or was too short; scan then skips it.
            outResult.fileType = FileType.Unknown
            outResult.fileTypeDisplay = null
            return
        }

        // --- 图片类型检查 ---
        if (headerStr.startsWith("GIF87a") || headerStr.startsWith("GIF89a")) {
            // startsWith checks anchor at offset 0, while contains checks match anywhere in the 12
            // chars.
            outResult.fileType = FileType.Image
            outResult.fileTypeDisplay = "gif"
            outResult.formatCategoryId = "GIF"
            return
        }
        // This must stay ahead of the MP3 check, whose single-char prefix also matches this
        // header.
        if (headerStr.startsWith("\u00FF\u00D8\u00FF")) { // JPEG
            outResult.fileType = FileType.Image
            outResult.fileTypeDisplay = "jpg"
            outResult.formatCategoryId = "JPG"
            return
        }
        if (headerStr.startsWith("\u0089PNG")) { // PNG
            outResult.fileType = FileType.Image
            outResult.fileTypeDisplay = "png"
            outResult.formatCategoryId = "PNG"
            return
        }
        // WEBP, AVI and WAV all start with RIFF and are told apart only by the form name that
        // follows.
        if (headerStr.startsWith("RIFF") && headerStr.contains("WEBP")) { // WEBP
            outResult.fileType = FileType.Image
            outResult.fileTypeDisplay = "webp"
            outResult.formatCategoryId = "WEBP"
            return
        }
        if (headerStr.startsWith("BM")) { // BMP
            outResult.fileType = FileType.Image
            outResult.fileTypeDisplay = "bmp"
            outResult.formatCategoryId = "BMP"
            return
        }

        // --- 视频类型检查 ---
        if (headerStr.contains("E\u00DF\u00A3")) { // MKV
            // Matched anywhere in the header rather than only at the start.
            outResult.fileType = FileType.Video
            outResult.fileTypeDisplay = "mkv"
            outResult.formatCategoryId = "MKV"
            return
        }
        if (headerStr.startsWith("RIFF") && headerStr.contains("AVI")) { // AVI
            outResult.fileType = FileType.Video
            outResult.fileTypeDisplay = "avi"
            outResult.formatCategoryId = "AVI"
            return
        }
        // MP4
        if (headerStr.contains("ftypMSNV") || headerStr.contains("ftypisom") || headerStr.contains("ftypmp")) {
            // The MP4 brands are checked before the 3GP and M4A brands below; each brand string is
            // distinct.
            outResult.fileType = FileType.Video
            outResult.fileTypeDisplay = "mp4"
            outResult.formatCategoryId = "MP4"
            return
        }
        if (headerStr.contains("FLV")) { // FLV
            outResult.fileType = FileType.Video
            outResult.fileTypeDisplay = "flv"
            outResult.formatCategoryId = "FLV"
            return
        }

        // --- 音频/其他音视频格式检查 ---
        if (headerStr.contains("ftyp3g")) { // 3GP (归为音频)
            // 3GP is counted as Audio, not Video, so it adds to audioCount.
            outResult.fileType = FileType.Audio
            outResult.fileTypeDisplay = "3gp"
            outResult.formatCategoryId = "3GP"
            return
        }

        // MP3
        if (headerStr.startsWith("\u00FF") || headerStr.startsWith("ID3")) {
            // Any header whose first char matches this prefix and that no image or video check
            // caught ends up here.
            outResult.fileType = FileType.Audio
            outResult.fileTypeDisplay = "mp3"
            outResult.formatCategoryId = "MP3"
            return
        }
        // OGG
        if (headerStr.startsWith("OggS")) {
            // OGG, FLAC and MID are recognised only when their tag is at offset 0.
            outResult.fileType = FileType.Audio
            outResult.fileTypeDisplay = "ogg"
            outResult.formatCategoryId = "OGG"
            return
        }
        // FLAC
        if (headerStr.startsWith("fLaC")) {
            outResult.fileType = FileType.Audio
            outResult.fileTypeDisplay = "flac"
            outResult.formatCategoryId = "FLAC"
            return
        }
        // MID
        if (headerStr.startsWith("MThd")) {
            outResult.fileType = FileType.Audio
            outResult.fileTypeDisplay = "mid"
            outResult.formatCategoryId = "MID"
            return
        }
        // WAV
        if (headerStr.contains("WAVE") && headerStr.startsWith("RIFF")) {
            outResult.fileType = FileType.Audio
            outResult.fileTypeDisplay = "wav"
            outResult.formatCategoryId = "WAV"
            return
        }
        // M4A
        if (headerStr.contains("ftypM4A")) {
            outResult.fileType = FileType.Audio
            outResult.fileTypeDisplay = "m4a"
            outResult.formatCategoryId = "M4A"
            return
        }

        // --- 文档类型检查 ---
        val fileName = file.name
        // This takes everything after the last dot. "notes.txt" and "a.b.txt" give "txt", and a
        // name with no dot gives the whole name.
        val extension = fileName.substringAfterLast(".").trim().lowercase()

        // Only files that matched no image, video or audio signature get here, so a .txt file with
        // a GIF header is still an Image.
        if (extension == "txt") { // TXT
            outResult.fileType = FileType.Document
            outResult.fileTypeDisplay = "txt"
            outResult.formatCategoryId = "TXT"
            return
        } else if (headerStr.contains("XLS")) { // XLS
            // XLS, DOC and PDF are matched by these tags anywhere in the 12-char header, and only
            // after the .txt extension test.
            outResult.fileType = FileType.Document
            outResult.fileTypeDisplay = "xls"
            outResult.formatCategoryId = "XLS"
            return
        } else if (headerStr.contains("DOC")) { // DOC
            outResult.fileType = FileType.Document
            outResult.fileTypeDisplay = "doc"
            outResult.formatCategoryId = "DOC"
            return
        } else if (headerStr.contains("PDF")) { // PDF
            outResult.fileType = FileType.Document
            outResult.fileTypeDisplay = "pdf"
            outResult.formatCategoryId = "PDF"
            return
        }

        // --- 默认类型 ---
        // 如果所有检查都未命中，标记为无法识别的类型
        outResult.fileType = FileType.Unknown
        // formatCategoryId is left as it was; scan ignores it for Unknown.
        outResult.fileTypeDisplay = null
    }
}
