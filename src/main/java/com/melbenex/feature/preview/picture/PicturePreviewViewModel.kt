/*
 * Produces the display strings for the picture preview: the image's pixel size read from the file
 * header, and a formatted modification date. Both are wrapped in string resources through the base
 * view model's context.
 */
package com.melbenex.feature.preview.picture

import android.graphics.BitmapFactory
import com.melbenex.R
import com.melbenex.base.viewmodel.BaseFileViewModel
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import javax.inject.Inject

class PicturePreviewViewModel @Inject constructor(

) : BaseFileViewModel() {
    /**
     * Built once with the device locale at construction; the pattern gives a four-digit year,
     * month and day separated by slashes.
     */
    private val mTimeFormatter = SimpleDateFormat("yyyy/MM/dd", Locale.getDefault())

    fun getPictureDimension(filePath: String?): String {
        if (filePath == null) return "-*-"

        val options = BitmapFactory.Options()
        // Only the header is decoded, so no pixel memory is allocated; if decoding fails, outWidth
        // and outHeight stay at -1 and the text shows "-1 * -1".
        options.inJustDecodeBounds = true
        BitmapFactory.decodeFile(filePath, options)

        return context.getString(R.string.fill_dimension,
            "${options.outWidth} * ${options.outHeight}")
    }

    /**
     * The time is taken as milliseconds since the epoch, which is what the Date constructor
     * expects.
     */
    fun getFileTime(time: Long): String =
        context.getString(R.string.fill_time, mTimeFormatter.format(Date(time)))


    override fun release() {

    }
}
