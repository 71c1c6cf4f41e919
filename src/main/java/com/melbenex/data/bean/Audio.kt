/*
 * Describes one found audio file and moves it between components as a Parcelable, writing its six
 * fields in a fixed order and reading them back through CREATOR in that same order.
 */
package com.melbenex.data.bean

import android.os.Parcel
import android.os.Parcelable
import com.melbenex.constants.RecoveryFileConstants.AudioCategoryIdDef
import com.melbenex.constants.RecoveryFileConstants.FileCategoryIdDef

/**
 * Overrides the base class's four shared properties with the constructor's values and adds the
 * audio format id and a name.
 */
data class Audio(
        @FileCategoryIdDef
        override val categoryId: Int,
        @AudioCategoryIdDef
        val audioCategoryId: String,
        val name: String,
        override val path: String,
        override val size: Long,
        override val date: Long
) : RecoveryFile(categoryId, path, size, date) {

    override val fileFormatCategoryId: String
        @AudioCategoryIdDef
        get() = audioCategoryId

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Field order here must match the read order in createFromParcel.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        with(parcel) {
            // The three strings are non-null properties, so readString()!! in createFromParcel
            // succeeds for parcels written here.
            writeInt(categoryId)
            writeString(audioCategoryId)
            writeString(name)
            writeString(path)
            writeLong(size)
            writeLong(date)
        }
    }

    companion object {
        /**
         * JvmField exposes CREATOR as a static field, which the Android Parcelable mechanism looks
         * up by that name.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<Audio> = object : Parcelable.Creator<Audio> {
            override fun createFromParcel(parcel: Parcel): Audio {
                return with(parcel) {
                    Audio(
                            readInt(),
                            readString()!!,
                            readString()!!,
                            readString()!!,
                            readLong(),
                            readLong()
                    )
                }
            }

            override fun newArray(size: Int): Array<Audio?> {
                return arrayOfNulls(size)
            }
        }
    }

}
