/*
 * Describes one file found by a deep scan: its type id, extension, File and format category. It
 * can be sent through a Parcel, and it compares and hashes by absolute path, so two instances for
 * the same path count as one in sets and maps. DeepRecoveryFileGroup orders these objects by the
 * last-modified time of file.
 */
package com.melbenex.feature.scan.bean

import android.content.Context
import android.os.Parcel
import android.os.Parcelable

import java.io.File

class DeepRecoveryFileInfo : FileInfo, Parcelable {
    override val fileType: Int
    override val fileTypeExtension: String?
    var file: File
    val formatCategoryId: String
    /**
     * Not written to the Parcel, so it comes back null after a round trip.
     */
    var tag: Any? = null
    override fun toString(): String {
        return "type: $fileTypeExtension ($fileType),"+" file: "+file.absolutePath +
                ", formatCategoryId: $formatCategoryId"
    }

    constructor(
        fileType: Int, fileTypeExtension: String?,
        file: File,
        formatCategoryId: String
    ) {
        this.fileType = fileType
        this.fileTypeExtension = fileTypeExtension
        this.file = file
        this.formatCategoryId = formatCategoryId
    }

    override fun getFile(context: Context?): File? {
        return file
    }

    override val fileName: String
        get() = file.name

    override fun hashCode(): Int {
        return file.absolutePath.hashCode()
    }

    /**
     * Equality is decided by the absolute path, matching hashCode.
     */
    override fun equals(other: Any?): Boolean {
        return (other is DeepRecoveryFileInfo && if (this === other) true else file.absolutePath == other.file.absolutePath)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The write order (int, string, serializable File, string) must match the read order in
     * CREATOR.createFromParcel, or the fields get swapped or the read fails.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeInt(fileType)
        out.writeString(fileTypeExtension)
        out.writeSerializable(file)
        out.writeString(formatCategoryId)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<DeepRecoveryFileInfo> =
            object : Parcelable.Creator<DeepRecoveryFileInfo> {
                override fun createFromParcel(parcel: Parcel): DeepRecoveryFileInfo {
                    return DeepRecoveryFileInfo(
                        parcel.readInt(),
                        parcel.readString(),
                        parcel.readSerializable() as File,
                        parcel.readString()!!
                    )
                }

                override fun newArray(size: Int): Array<DeepRecoveryFileInfo?> {
                    return arrayOfNulls(size)
                }
            }
    }
}
