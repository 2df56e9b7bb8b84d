/*
 * Lets the user choose a fan speed and a light level for a schedule action, then returns both to
 * the fragment that opened this screen. onCreate reads the schedule item from the arguments set by
 * newInstance. initData turns its speed and brightness into the four current-state fields,
 * treating 255 as "do nothing", and fills in both rows. Tapping a row opens a seek-bar dialog
 * whose callback rewrites those fields and the row text. Save folds each do-nothing flag back into
 * 255, passes both values to the target fragment's onActivityResult, and then goes back.
 */
package com.LANROBEX.PlayStore.ModernForms.fragment.schedule

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import com.LANROBEX.PlayStore.ModernForms.R
import com.LANROBEX.PlayStore.ModernForms.activity.ScheduleContainerActivity
import com.LANROBEX.PlayStore.ModernForms.bean.ScheduleItemBean
import com.LANROBEX.PlayStore.ModernForms.dialog.CommonSeekBarDialog
import com.LANROBEX.PlayStore.ModernForms.listener.OnSingleClickListener
import com.LANROBEX.PlayStore.ModernForms.manager.ScheduleManager
import com.LANROBEX.PlayStore.ModernForms.utils.MyLogUtil
import com.zentetec.light.common.BaseFragment
import kotlinx.android.synthetic.main.fragment_schedule_action.*

const val ARG_SCHEDULE_ITEMBEAN = "arg_schedule_itembean"
/**
 * Intent extra keys that Save uses to return the results; each value is either the chosen level or
 * 255 for do nothing.
 */
const val ARG_SCHEDULE_ACTION_FAN_SPEED = "schedule_action_fan_speed"
const val ARG_SCHEDULE_ACTION_LIGHT_LEVEL = "schedule_action_light_level"

/**
 * Both rows use this one tag, so an earlier seek-bar dialog can be found and dismissed before a
 * new one is added.
 */
private const val TAG_COMMON_SEEKBAR_DIALOG = "common_seekbar_dialog"

class ScheduleActionFragment: BaseFragment() {
    private var mScheduleItemBean: ScheduleItemBean? = null
    private var mActivity: ScheduleContainerActivity? = null
    /**
     * The do-nothing flags are kept apart from the values, so each dialog reopens with its last
     * value while still showing the do-nothing choice.
     */
    var mCurrentFanSpeedDoNothing: Boolean = false
    var mCurrentFanSpeed: Int = 0
    var mCurrentLightLevelDoNothing: Boolean = false
    var mCurrentLightLevel: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (arguments != null){
            // If there is no bean, the four fields keep their defaults of false and 0, and the
            // rows keep their layout text.
            mScheduleItemBean = arguments!!.getSerializable(ARG_SCHEDULE_ITEMBEAN) as ScheduleItemBean?
        }
    }

    override fun initViews() {
        // mActivity is set only when the host is a ScheduleContainerActivity; otherwise the
        // toolbar call is skipped.
        mActivity?.setScheduleToolbar(true, getString(R.string.actions))
        initData()
        siv_fan_speed.setOnClickListener(object : OnSingleClickListener() {
            override fun onSingleClick(v: View?) {
                // Dismisses any dialog still shown under the shared tag, so a quick tap on the
                // other row does not stack two dialogs.
                val fragment = childFragmentManager.findFragmentByTag(TAG_COMMON_SEEKBAR_DIALOG)
                if (fragment is CommonSeekBarDialog) {
                    fragment.dismiss()
                }
                // The dialog opens from the current flag and value and reports back through the
                // lambda; the fan row's text for a real value comes from ScheduleManager.
                val dialog =  CommonSeekBarDialog.newInstance(
                    { isDoNothing, value ->
                        mCurrentFanSpeedDoNothing = isDoNothing
                        mCurrentFanSpeed = value
                        MyLogUtil.d("speed isDoNothing =$isDoNothing, value=$value")
                        if (isDoNothing) {
                            siv_fan_speed.desc = getString(R.string.do_nothing)
                        } else {
                            siv_fan_speed.desc = ScheduleManager.getInstance().getActionValueString(value)
                        }
                    }, mCurrentFanSpeedDoNothing, mCurrentFanSpeed, MAX_FAN_PROGRESS, getString(R.string.fan_speed))
                val transaction = childFragmentManager.beginTransaction()
                transaction.add(dialog, TAG_COMMON_SEEKBAR_DIALOG)
                // commitAllowingStateLoss lets the dialog be added even after the state has been
                // saved, but the add may then be lost on restore.
                transaction.commitAllowingStateLoss()
            }

        })
        siv_fan_light_level.setOnClickListener(object : OnSingleClickListener() {
            override fun onSingleClick(v: View?) {
                val fragment = childFragmentManager.findFragmentByTag(TAG_COMMON_SEEKBAR_DIALOG)
                if (fragment is CommonSeekBarDialog) {
                    fragment.dismiss()
                }
                val dialog =  CommonSeekBarDialog.newInstance(
                    { isDoNothing, level ->
                        mCurrentLightLevelDoNothing = isDoNothing
                        mCurrentLightLevel = level
                        MyLogUtil.d("light level =$isDoNothing, level=$level")
                        if (isDoNothing) {
                            siv_fan_light_level.desc = getString(R.string.do_nothing)
                        } else {
                            // Level 0 shows as off and any other level as a percentage, so 40
                            // shows "40%".
                            if (level == 0 ) {
                                siv_fan_light_level.desc = getString(R.string.off)
                            } else {
                                siv_fan_light_level.desc = "$level%"
                            }
                        }
                    }, mCurrentLightLevelDoNothing,  mCurrentLightLevel, MAX_LIGHT_PROGRESS, getString(R.string.light_level))
                val transaction = childFragmentManager.beginTransaction()
                transaction.add(dialog, TAG_COMMON_SEEKBAR_DIALOG)
                transaction.commitAllowingStateLoss()
            }

        })

        btn_schedule_action_save.setOnClickListener(object : OnSingleClickListener() {
            override fun onSingleClick(v: View?) {
                // 255 means "do nothing" for the schedule action
                val fanSpeed = if (mCurrentFanSpeedDoNothing) 255 else mCurrentFanSpeed
                val lightLevel = if (mCurrentLightLevelDoNothing) 255 else mCurrentLightLevel
                // Without a target fragment the values are not delivered, but the screen still
                // tries to go back.
                val targetFragment = targetFragment
                if (targetFragment != null) {
                    val intent = Intent()
                    intent.putExtra(ARG_SCHEDULE_ACTION_FAN_SPEED, fanSpeed)
                    intent.putExtra(ARG_SCHEDULE_ACTION_LIGHT_LEVEL, lightLevel)
                    targetFragment.onActivityResult(targetRequestCode, Activity.RESULT_OK, intent)

                }
                // Goes back only through the container activity; if no ScheduleContainerActivity
                // is attached, nothing happens here.
                mActivity?.onBackPressed()
            }
        })
    }

    private fun initData() {
        mScheduleItemBean?.let {
            // A stored speed of 255 gives value 0 with the flag true; a speed of 4 gives value 4
            // with the flag false.
            mCurrentFanSpeed = if (it.speed == 255) 0 else it.speed
            mCurrentLightLevel = if (it.brightness == 255) 0 else it.brightness
            mCurrentFanSpeedDoNothing = it.speed == 255
            mCurrentLightLevelDoNothing = it.brightness == 255

            if (mCurrentFanSpeedDoNothing) {
                siv_fan_speed.desc = getString(R.string.do_nothing)
            } else {
                siv_fan_speed.desc = ScheduleManager.getInstance().getActionValueString(it.speed)
            }
            // Uses the same mapping as the dialog callback: 0 shows off, 255 shows do nothing, and
            // 75 shows "75%".
            when(it.brightness) {
                0 -> siv_fan_light_level.desc = getString(R.string.off)
                255 -> siv_fan_light_level.desc = getString(R.string.do_nothing)
                else -> siv_fan_light_level.desc = "${it.brightness}%"
            }
        }
    }

    override fun onResume() {
        super.onResume()

    }

    override fun onStop() {
        super.onStop()

    }

    /**
     * 获取LayoutId的方法
     */
    override fun getLayoutId() = R.layout.fragment_schedule_action

    /**
     * 需要在该方法中实现懒加载的数据
     */
    override fun lazyFetchData() {

    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is ScheduleContainerActivity) {
            // Kept only while attached and cleared in onDetach, so every use goes through a
            // null-safe call.
            mActivity = context
        }
    }

    override fun onDetach() {
        super.onDetach()
        mActivity = null
    }

    override fun onDestroy() {
        super.onDestroy()

    }

    companion object {
        /**
         * Passed to the dialogs as the upper bound of each seek bar.
         */
        const val MAX_FAN_PROGRESS = 6
        const val MAX_LIGHT_PROGRESS = 100
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @return A new instance of fragment ScheduleActionFragment.
         */
        @JvmStatic
        fun newInstance(scheduleItemBean: ScheduleItemBean?) =
            ScheduleActionFragment().apply {
                // The bean is stored in the arguments as a Serializable, so onCreate can read it
                // back even after the fragment is recreated.
                arguments = Bundle().apply {
                    putSerializable(ARG_SCHEDULE_ITEMBEAN, scheduleItemBean)
                }
            }
    }
}
