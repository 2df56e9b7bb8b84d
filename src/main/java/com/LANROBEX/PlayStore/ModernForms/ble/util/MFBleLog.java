package com.LANROBEX.PlayStore.ModernForms.ble.util;

import com.zentetec.light.common.utils.LogUtil;

/**
 * The BLE code's name for the common log helper.
 */
public class MFBleLog extends LogUtil {
}
