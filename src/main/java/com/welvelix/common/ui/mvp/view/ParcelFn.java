/*
 * marshall writes one value into a pooled Parcel and returns its bytes. unmarshall loads those
 * bytes into a new Parcel and reads the value back using this class's loader. Each method recycles
 * its parcel in a finally block, even when the write or read throws.
 */
package com.welvelix.common.ui.mvp.view;

import android.os.Parcel;

/**
 * Turns a parcelable value into bytes and back, which gives a deep copy of it.
 */
public final class ParcelFn {

    private static final ClassLoader CLASS_LOADER = ParcelFn.class.getClassLoader();

    private ParcelFn() {
    }

    public static byte[] marshall(Object o) {
        Parcel parcel = Parcel.obtain();
        try {
            parcel.writeValue(o);
            return parcel.marshall();
        } finally {
            parcel.recycle();
        }
    }

    public static Object unmarshall(byte[] array) {
        Parcel parcel = Parcel.obtain();
        try {
            parcel.unmarshall(array, 0, array.length);
            // Loading the bytes leaves the data position at the end, so it is rewound before the
            // value is read.
            parcel.setDataPosition(0);
            return parcel.readValue(CLASS_LOADER);
        } finally {
            parcel.recycle();
        }
    }
}
