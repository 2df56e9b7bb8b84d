/*
 * A dialog fragment where the user picks a value on a seek bar or ticks a "do nothing" box, and OK
 * reports both to the listener given to the constructor. newInstance stores the max, title and the
 * optional starting value and flag in the arguments, and onCreate copies them into fields.
 * onCreateDialog builds, shows and fills an AlertDialog, and onCreateView then finds and wires the
 * views inside that dialog. Moving the seek bar unticks the box, and ticking the box deselects the
 * bar; Cancel only dismisses.
 */
package com.LANROBEX.PlayStore.ModernForms.dialog

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.CheckBox
import android.widget.SeekBar
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import com.LANROBEX.PlayStore.ModernForms.R
import com.zentetec.light.common.dialog.BaseDialogFragment

class CommonSeekBarDialog(
    private val listener: ((isDoNothing: Boolean, targetValue: Int) -> Unit)? = null
) : BaseDialogFragment() {

    private var mDialogTitle = ""

    /**
     * Stays 100 when no max argument was given.
     */
    private var mMaxProgress = 100
    /**
     * Stays 0 unless a non-negative starting value was passed.
     */
    private var mCurrentValue = 0
    private var mCurrentIsNothing = false


    private var mSeekBar: SeekBar? = null
    private var mTvValue: TextView? = null
    private var mCbxDoNothing: CheckBox? = null

    companion object {

        @JvmStatic
        fun newInstance(
            listener: ((isDoNothing: Boolean, targetValue: Int) -> Unit)?,
            currentIsDoNothing: Boolean?,
            currentValue: Int?,
            seekbarMaxProgress: Int,
            dialogTitle: String
        ): CommonSeekBarDialog {
            val fragment = CommonSeekBarDialog(listener)
            Bundle().apply {
                putInt(KEY_SEEKBAR_MAXPROGRESS, seekbarMaxProgress)
                putString(KEY_DIALOG_TITLE, dialogTitle)
                // Null values are not written, so onCreate falls back to its defaults for them.
                currentValue?.apply {
                    putInt(KEY_INIT_PROGRESS_VALUE, this)
                }
                currentIsDoNothing?.apply {
                    putBoolean(KEY_CURRENT_IS_DO_NOTHING, this)
                }

                fragment.arguments = this
            }
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.apply {
            mMaxProgress = this.getInt(KEY_SEEKBAR_MAXPROGRESS, 100)
            mDialogTitle = this.getString(KEY_DIALOG_TITLE, "")
            // A missing key reads as -1, so both a missing value and a negative one such as -5
            // keep mCurrentValue at 0, while 40 becomes 40.
            when (val currentV = this.getInt(KEY_INIT_PROGRESS_VALUE, -1)) {
                in Int.MIN_VALUE..-1 -> {}
                else -> {
                    mCurrentValue = currentV
                }
            }
            // A missing key reads as false.
            mCurrentIsNothing = this.getBoolean(KEY_CURRENT_IS_DO_NOTHING)

        }

    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // By this point the dialog has already been created and given its content by
        // onCreateDialog, so its views can be found here.
        dialog?.apply {
            initViews(this)
        }
        return super.onCreateView(inflater, container, savedInstanceState)
    }


    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        super.onCreateDialog(savedInstanceState)
        // The AlertDialog is shown before setContentView so that its own layout, installed while
        // it is being created, is replaced by the custom one; the window is then stretched to full
        // width with its height fitting the content.
        val dialog = AlertDialog.Builder(requireContext(), R.style.commonDialogCustom).create()
        dialog.show()
        dialog.setContentView(R.layout.dialog_common_seekbar)
        dialog.window?.setLayout(
            WindowManager.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        return dialog
    }


    private fun initViews(dialog: Dialog) {
        mSeekBar = dialog.findViewById(R.id.sb_light_brightness)
        mTvValue = dialog.findViewById(R.id.tv_current_value)
        mCbxDoNothing = dialog.findViewById(R.id.cbx_do_nothing)
        // These !! calls throw if the layout lacks any of these ids.
        val tvCancel = dialog.findViewById<TextView>(R.id.tv_schedule_action_cancel)!!
        val tvOk = dialog.findViewById<TextView>(R.id.tv_schedule_action_ok)!!
        dialog.findViewById<TextView>(R.id.tv_common_seekbar_title)!!.apply {
            this.text = mDialogTitle
        }

        mSeekBar?.apply {
            // The max is set before the progress so the start value is not clamped by the seek
            // bar's default max of 100; for example max 255 with value 200 would otherwise show
            // 100.
            max = mMaxProgress
        }
        // Runs before the change listener is attached, so setting the initial progress does not
        // untick a box that started ticked.
        setOriginData()
        mSeekBar?.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                mCurrentValue = progress
                setTextData(progress)
                // Any progress change unticks the box, whether or not the user caused it.
                mCbxDoNothing?.isChecked = false
                mSeekBar?.isSelected = true

            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {}
            override fun onStopTrackingTouch(seekBar: SeekBar?) {}
        })

        tvCancel.setOnClickListener {
            dialog.dismiss()
        }
        tvOk.setOnClickListener {
            dialog.dismiss()
            // The last seek bar value is reported even when the box is ticked, leaving it to the
            // listener to ignore it.
            val isDoNothing = mCbxDoNothing?.isChecked ?: false
            listener?.invoke(isDoNothing, mCurrentValue)
        }
        // Ticking clears the seek bar's selected state and unticking sets it; only the bar's look
        // changes, not its value.
        mCbxDoNothing?.setOnCheckedChangeListener { buttonView, isChecked ->
            mSeekBar?.isSelected = !isChecked
        }

    }

    private fun setOriginData() {
        mCbxDoNothing?.apply {
            isChecked = mCurrentIsNothing
        }
        mSeekBar?.isSelected = !mCurrentIsNothing
        setTextData(mCurrentValue)
        mSeekBar?.progress = mCurrentValue
    }

    private fun setTextData(value: Int) {
        // Zero shows the "off" string; other values get a percent sign only when the title equals
        // the light_level string, so 40 shows "40%" there and "40" for any other title.
        mTvValue?.text = when (value) {
            0 -> {
                getString(R.string.off)
            }
            else -> {
                when (mDialogTitle == getString(R.string.light_level)) {
                    true -> "${value}%"
                    false -> {
                        value.toString()
                    }
                }
            }
        }
    }


    override fun onDestroy() {
        super.onDestroy()
    }

}
