/*
 * Holds one settings row's data: the type and name are required, and every styling field is
 * nullable and starts as null.
 */
package com.zentetec.light.common.view

import android.graphics.drawable.Drawable

/**
 * As a data class, equals, hashCode, toString and copy use only settingType and name; the body
 * properties are left out.
 */
data class SettingItemBean(@SettingType var settingType: Int, var name: String) {

    var nameSize: Int? = null

    var nameColor: Int? = null

    var dividerWidth: Int? = null

    var dividerMarginRight: Int? = null

    var dividerMarginLeft: Int? = null

    var dividerColor: Int? = null

    var indicatorMarginRight: Int? = null

    var indicatorDrawablePadding: Int? = null

    var isSwitchChecked: Boolean? = null

    var switchMarginRight: Int? = null

    var desc: String? = null

    var descSize: Int? = null

    var descColor: Int? = null

    @DescPosition
    var descPosition: Int? = null

    var descMarginLeft: Int? = null

    var indicatorDrawable: Drawable? = null

    var isDividerEnable: Boolean? = null

    var nameMarginLeft: Int? = null
}
