package com.welvelix.common.util;

import com.melbenex.util.CommonUtilKt;
import com.melbenex.util.FileUtilKt;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

/**
 * The library's name for the app's stream helpers in com.melbenex.util (CommonUtil.kt and
 * FileUtil.kt).
 */
public class IOUtils {

    /**
     * Null is ignored; only IOException is swallowed.
     */
    public static void closeQuietly(Closeable closeable) {
        CommonUtilKt.closeQuietly(closeable);
    }

    /**
     * True when both streams hold the same bytes to their end.
     */
    public static boolean contentEquals(InputStream input1, InputStream input2) throws IOException {
        return FileUtilKt.contentEquals(input1, input2);
    }
}
