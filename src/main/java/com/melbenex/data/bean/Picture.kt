/*
 * Holds one found picture for the scan list and the previews and passes it between components as a
 * Parcelable; unlike Audio and Document it has no name, so five fields are written and read back
 * in the same order.
 */
package com.melbenex.data.bean

import android.os.Parcel
import android.os.Parcelable
import com.melbenex.constants.RecoveryFileConstants.FileCategoryIdDef

data class Picture(
        @FileCategoryIdDef
        override val categoryId: Int,
        val pictureCategoryId: String,
        override val path: String,
        override val size: Long,
        override val date: Long
) : RecoveryFile(categoryId, path, size, date) {

    override val fileFormatCategoryId: String
        get() = pictureCategoryId

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Field order here must match the read order in createFromParcel.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        with(parcel) {
            // Category id first, then format id and path; createFromParcel reads one readInt, two
            // readString and two readLong calls in exactly this order.
            writeInt(categoryId)
            writeString(pictureCategoryId)
            writeString(path)
            writeLong(size)
            writeLong(date)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Picture> = object : Parcelable.Creator<Picture> {
            override fun createFromParcel(parcel: Parcel): Picture {
                return with(parcel) {
                    Picture(
                            readInt(),
                            readString()!!,
                            readString()!!,
                            readLong(),
                            readLong()
                    )
                }
            }

            // Gives an array of nulls of the requested size for the Parcelable mechanism to fill.
            override fun newArray(size: Int): Array<Picture?> {
                return arrayOfNulls(size)
            }
        }
    }

}
