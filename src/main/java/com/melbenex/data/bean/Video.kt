/*
 * Describes a recoverable video by adding a video format category to the shared RecoveryFile
 * fields, and makes it Parcelable so it can be written to a Parcel and rebuilt from one field by
 * field.
 */
package com.melbenex.data.bean

import android.os.Parcel
import android.os.Parcelable
import com.melbenex.constants.RecoveryFileConstants.FileCategoryIdDef
import com.melbenex.constants.RecoveryFileConstants.VideoCategoryIdDef

data class Video(
        @FileCategoryIdDef
        override val categoryId: Int,
        @VideoCategoryIdDef
        val videoCategoryId: String,
        override val path: String,
        override val size: Long,
        override val date: Long
) : RecoveryFile(categoryId, path, size, date) {

    /**
     * Exposes the video-specific category as the interface's format category.
     */
    override val fileFormatCategoryId: String
        @VideoCategoryIdDef
        get() = videoCategoryId

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Writes five fields in a fixed order; createFromParcel reads them back in the same order, so
     * a change to either method must be made in both.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        with(parcel) {
            writeInt(categoryId)
            writeString(videoCategoryId)
            writeString(path)
            writeLong(size)
            writeLong(date)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Video> = object : Parcelable.Creator<Video> {
            override fun createFromParcel(parcel: Parcel): Video {
                // The !! calls throw if a string slot was written as null, so a Parcel not laid
                // out by writeToParcel fails here.
                return with(parcel) {
                    Video(
                            readInt(),
                            readString()!!,
                            readString()!!,
                            readLong(),
                            readLong()
                    )
                }
            }

            override fun newArray(size: Int): Array<Video?> {
                return arrayOfNulls(size)
            }
        }
    }

}
