/*
 * Immutable holder for a list of client id strings, with data-class equality and copy.
 */
package com.LANROBEX.PlayStore.ModernForms.bean

data class GetOnlineRequestBean(
    val clientIds: List<String>
)
