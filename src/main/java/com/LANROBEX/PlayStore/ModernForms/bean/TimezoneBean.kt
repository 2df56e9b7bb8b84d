/*
 * Pairs a display item name with its timezone string for one list row.
 */
package com.LANROBEX.PlayStore.ModernForms.bean

data class TimezoneBean(
    var itemName: String,
    var timezone: String
)
