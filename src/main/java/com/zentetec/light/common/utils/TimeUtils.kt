/*
 * Formats the current time with the default locale; each getter builds a new SimpleDateFormat on
 * every read, so no formatter is shared.
 */
package com.zentetec.light.common.utils

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object TimeUtils {

    val currentTime: String
        get() {
            val formatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
            return formatter.format(Date())
        }

    /**
     * Uses underscores only, so the result has no spaces or colons.
     */
    val currentTimeForLogName: String
        get() = SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", Locale.getDefault()).format(Date())


    val currentDay: String
        get() = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())
}
