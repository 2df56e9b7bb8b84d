/*
 * Lint-checked set of the allowed Int values for where a setting's description is placed.
 */
package com.zentetec.light.common.view

import androidx.annotation.IntDef

@Retention(AnnotationRetention.RUNTIME)
@IntDef(DescPosition.RIGHT_OF_PARENT, DescPosition.AFTER_NAME)
annotation class DescPosition {
    companion object {
        const val RIGHT_OF_PARENT = 0
        const val AFTER_NAME = 1
    }
}
