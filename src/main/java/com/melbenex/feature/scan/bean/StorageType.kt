/*
 * Maps storage kinds to stored Int values.
 */
package com.melbenex.feature.scan.bean

enum class StorageType(var value: Int) {
    InternalStorage(0),
    ExternalStorage(1),
    SdCard(2);

    companion object {
        /**
         * This overloads the generated valueOf(String) by parameter type. Any value without a
         * match falls back to ExternalStorage, so 5 gives ExternalStorage.
         */
        fun valueOf(value: Int): StorageType {
            for (storageType in values()) {
                if (storageType.value == value) return storageType
            }
            return ExternalStorage
        }
    }
}
