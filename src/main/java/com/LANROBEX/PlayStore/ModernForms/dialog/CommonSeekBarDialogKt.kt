/*
 * Argument keys written by CommonSeekBarDialog.newInstance and read back in its onCreate.
 */
package com.LANROBEX.PlayStore.ModernForms.dialog

const val KEY_CURRENT_IS_DO_NOTHING = "current_is_do_nothing"
const val KEY_SEEKBAR_MAXPROGRESS = "seekBarMaxProgress"
const val KEY_DIALOG_TITLE = "dialogTitle"
const val KEY_INIT_PROGRESS_VALUE = "currentValue"
