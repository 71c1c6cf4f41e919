/*
 * Holds one found document and passes it between components as a Parcelable: writeToParcel stores
 * six fields in order, and CREATOR rebuilds the object from them in the same order.
 */
package com.melbenex.data.bean

import android.os.Parcel
import android.os.Parcelable
import com.melbenex.constants.RecoveryFileConstants.DocumentCategoryIdDef
import com.melbenex.constants.RecoveryFileConstants.FileCategoryIdDef

data class Document(
        @FileCategoryIdDef
        override val categoryId: Int,
        @DocumentCategoryIdDef
        val documentCategoryId: String,
        val name: String,
        override val path: String,
        override val size: Long,
        override val date: Long
) : RecoveryFile(categoryId, path, size, date) {

    /**
     * Gives the base-level format id the document's own id, e.g. "PDF", which fileMimeTypeMap
     * turns into application/pdf.
     */
    override val fileFormatCategoryId: String
        @DocumentCategoryIdDef
        get() = documentCategoryId

    /**
     * Zero, because the parcel holds no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Field order here must match the read order in createFromParcel.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        with(parcel) {
            // A format id, name or path that is null when read back would make the !! in
            // createFromParcel throw NullPointerException.
            writeInt(categoryId)
            writeString(documentCategoryId)
            writeString(name)
            writeString(path)
            writeLong(size)
            writeLong(date)
        }
    }

    companion object {
        /**
         * Made static through JvmField so that Android can find the CREATOR field when
         * unparcelling.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<Document> = object : Parcelable.Creator<Document> {
            override fun createFromParcel(parcel: Parcel): Document {
                return with(parcel) {
                    Document(
                            readInt(),
                            readString()!!,
                            readString()!!,
                            readString()!!,
                            readLong(),
                            readLong()
                    )
                }
            }

            override fun newArray(size: Int): Array<Document?> {
                return arrayOfNulls(size)
            }
        }
    }

}
