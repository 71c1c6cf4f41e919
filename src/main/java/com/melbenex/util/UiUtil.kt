/*
 * Formats times, file names, images and sizes for display. getHumanFriendlyRelativeTime picks a
 * label from the gap to now, using getTodayStartTime and getWeekStartTime, which cache their
 * results in mutable top-level fields and build on getDayOfTime's default-zone midnight.
 */
package com.melbenex.util

import android.app.Activity
import android.content.Context
import android.text.TextUtils
import android.text.format.DateUtils
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.melbenex.R
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.UnknownFormatConversionException
import kotlin.math.abs
import kotlin.math.ln
import kotlin.math.pow

/**
 * Zeroes the sub-day fields of a default-zone Calendar to get that day's local midnight.
 */
fun getDayOfTime(time: Long): Long {
    val c = Calendar.getInstance()
    c.time = Date(time)
    c.set(Calendar.HOUR_OF_DAY, 0)
    c.set(Calendar.MINUTE, 0)
    c.set(Calendar.SECOND, 0)
    c.set(Calendar.MILLISECOND, 0)
    return c.time.time
}

/**
 * Null for empty names, no dot, a lone leading dot or a trailing dot; archive.tar.gz gives gz,
 * .nomedia gives null.
 */
fun getFileExtension(fileName: String): String? {
    if (TextUtils.isEmpty(fileName)) {
        return null
    }
    val lastDotPosition = fileName.lastIndexOf(".")
    if (lastDotPosition <= 0) {
        return null
    }
    return if (fileName.length > lastDotPosition + 1) {
        fileName.substring(lastDotPosition + 1)
    } else {
        null
    }
}

fun loadDeepRecoveryFile(
    activity: Activity,
    fileType: Int,
    file: File?,
    targetImageView: ImageView,
    isThumbnail: Boolean
) {
    // Glide.with throws for a destroyed Activity, so late calls return early.
    if (activity.isDestroyed) {
        return
    }

    // 2 = picture, 4 = video, 8 = audio
    when (fileType) {
        2 -> {
            // asBitmap decodes one still frame, so animated images stay static as thumbnails.
            if (isThumbnail) {
                Glide.with(activity)
                    .asBitmap()
                    .load(file)
                    .centerCrop()
                    .error(R.drawable.ic_vector_picture_placeholder)
                    .into(targetImageView)
            } else {
                Glide.with(activity)
                    .load(file)
                    .centerCrop()
                    .error(R.drawable.ic_vector_picture_placeholder)
                    .into(targetImageView)
            }
        }

        4 -> {
            Glide.with(activity)
                .load(file)
                .centerCrop()
                .error(R.drawable.ic_vector_video_placeholder)
                .into(targetImageView)
        }

        8 -> {
            // The audio file itself is ignored; only the placeholder is shown.
            Glide.with(activity)
                .load(R.drawable.ic_vector_audio_placeholder)
                .centerCrop()
                .into(targetImageView)
        }

        else -> {
            // Clearing cancels pending loads so the view keeps no earlier image.
            Glide.with(activity).clear(targetImageView)
        }
    }
}

fun getFormatDateMonthDay(timeStamp: Long): String {
    val date = Date()
    date.time = timeStamp
    val dateFormat = SimpleDateFormat("MM/dd", Locale.getDefault())
    return dateFormat.format(date)
}

/**
 * Zero means not yet computed; the cached value is reused only while now is under one day past it.
 */
var gTodayStartTimeCache = 0L

fun getTodayStartTime(): Long {
    val now = System.currentTimeMillis();
    if (1 <= gTodayStartTimeCache
        && gTodayStartTimeCache < now
        && now < gTodayStartTimeCache + DateUtils.DAY_IN_MILLIS
    ) {
        return gTodayStartTimeCache;
    }

    gTodayStartTimeCache = getDayOfTime(now);
    return gTodayStartTimeCache;
}

/**
 * Sunday-based week start, reused until a full week has passed.
 */
var gWeekStartTimeCache = 0L

fun getWeekStartTime(): Long {
    val now = System.currentTimeMillis();
    if (1 <= gWeekStartTimeCache
        && gWeekStartTimeCache < now
        && now < gWeekStartTimeCache + DateUtils.WEEK_IN_MILLIS
    ) {
        return gWeekStartTimeCache;
    }
    val todayStartTime = getTodayStartTime()
    val c = Calendar.getInstance(Locale.getDefault())
    c.time = Date(now)
    // DAY_OF_WEEK is SUNDAY=1 in every locale, so this counts days since Sunday; Wednesday gives
    // 3, three days before today's midnight.
    val dayOfWeek = c.get(Calendar.DAY_OF_WEEK) - 1
    gWeekStartTimeCache = todayStartTime - dayOfWeek * DateUtils.DAY_IN_MILLIS
    return gWeekStartTimeCache
}

fun getHumanFriendlyRelativeTime(context: Context, time: Long): String {
    val currentTime = System.currentTimeMillis()
    val timeAbs = abs(currentTime - time)
    val date = Date(time)
    // The leading space lets branches prepend labels, as in Today 14:05.
    val sdf = SimpleDateFormat(" HH:mm", Locale.US)
    var result: String = sdf.format(date)
    try {
        // Future times skip relative labels and show MM/dd plus time.
        if (currentTime < time) {
            result = getFormatDateMonthDay(time) + result
        } else if (timeAbs < DateUtils.MINUTE_IN_MILLIS) {
            return context.getString(R.string.just_now)
        } else if (timeAbs < DateUtils.HOUR_IN_MILLIS) {
            // Within the hour an abbreviated minute span replaces the clock time.
            result = DateUtils.getRelativeTimeSpanString(
                time,
                currentTime,
                DateUtils.MINUTE_IN_MILLIS,
                DateUtils.FORMAT_ABBREV_RELATIVE
            )?.toString() ?: result
        } else {
            val todayStartTime = getTodayStartTime()
            if (time > todayStartTime) {
                val today = context.getString(R.string.today)
                result = today + result
            } else if (time > todayStartTime - DateUtils.DAY_IN_MILLIS) {
                val yesterday = context.getString(R.string.yesterday)
                result = yesterday + result
            } else if (time > getWeekStartTime()) {
                val sdf2 = SimpleDateFormat("EEEE", Locale.getDefault())
                result = sdf2.format(date) + result
            } else {
                // Before this week: abbreviated relative span followed by the time.
                result = (DateUtils.getRelativeTimeSpanString(
                    time,
                    currentTime,
                    DateUtils.MINUTE_IN_MILLIS,
                    DateUtils.FORMAT_ABBREV_RELATIVE
                ) ?: "").toString() + result
            }
        }
    } catch (e: UnknownFormatConversionException) {
        // Formatting failures fall back to MM/dd plus time.
        result = getFormatDateMonthDay(time) + result
    }
    return result
}

fun getHumanFriendlyByteCount(bytes: Long): String {
    // Zero reads 0 KB; other counts under 1024 stay in bytes.
    if (bytes == 0L) {
        return "0 KB"
    }

    if (bytes < 1024) {
        return "$bytes B"
    }

    // exp is the floor of log base 1024, picking the unit: 1536 gives exp 1, K, and 1.5 KB. Long
    // values stay below 1024^7, so exp peaks at 6, E.
    val exp = (ln(bytes.toDouble()) / ln(1024.0)).toInt()
    val pre = "KMGTPE"[exp - 1].toString()
    return String.format(
        Locale.getDefault(),
        "%.1f %sB",
        bytes / 1024.0.pow(exp.toDouble()),
        pre
    )
}
