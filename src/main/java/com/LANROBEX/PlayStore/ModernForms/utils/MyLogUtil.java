package com.LANROBEX.PlayStore.ModernForms.utils;

import com.zentetec.light.common.utils.LogUtil;

/**
 * The app's name for the common log helper.
 */
public class MyLogUtil extends LogUtil {
}
