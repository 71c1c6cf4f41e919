package com.melbenex.constants

import android.os.Environment
import java.io.File

object AppConstants {

    /**
     * Root folders scanned for the WhatsApp (scan ids 4 to 6) and WeChat (7 to 9) categories.
     */
    val WHATS_APP_ROOT_DIR_ROOT_PATH: String =
        File(Environment.getExternalStorageDirectory(), "WhatsApp").absolutePath

    val WE_CHAT_ROOT_DIR_ROOT_PATH: String =
        File(Environment.getExternalStorageDirectory(), "tencent/MicroMsg").absolutePath
}
