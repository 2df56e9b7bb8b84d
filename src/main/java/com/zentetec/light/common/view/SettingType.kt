/*
 * Lint-checked Int values for three setting kinds: text with indicator, switch only, and text
 * only.
 */
package com.zentetec.light.common.view

import androidx.annotation.IntDef

@Retention(AnnotationRetention.RUNTIME)
@IntDef(SettingType.TEXT_INDICATOR, SettingType.SWITCH_ONLY, SettingType.TEXT_ONLY)
annotation class SettingType {
    companion object {
        const val TEXT_INDICATOR = 0
        const val SWITCH_ONLY = 1
        const val TEXT_ONLY = 2
    }
}
