/*
 * Returns the running phone's product, device and board names from android.os.Build.
 */
package com.LANROBEX.PlayStore.ModernForms.utils

import android.os.Build

/**
 * Names the phone's build reports.
 */
object PhoneInfoUtils {
    fun getDeviceProduct(): String = Build.PRODUCT

    fun getDeviceDevice(): String = Build.DEVICE

    fun getDeviceBoard(): String = Build.BOARD
}
