/*
 * Lets the user create, edit or delete a fan schedule, then pushes the resulting event lists to
 * every affected fan. The arguments carry an optional original schedule bean and a map of existing
 * weekly schedules. onCreate derives four summary strings from the bean and deep-copies it, so
 * edits only touch the copy. Row taps open sub-pages through the host activity, and their results
 * come back in onActivityResult, which fills the copy and the summaries. Save validates the copy,
 * may warn about offline fans, sends events per client id and leaves the page once the last device
 * callback arrives.
 */
package com.LANROBEX.PlayStore.ModernForms.fragment.schedule.scheduleInfo

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.widget.Button

import com.LANROBEX.PlayStore.ModernForms.Objects.DeviceObject
import com.LANROBEX.PlayStore.ModernForms.Objects.WeeklySchedule
import com.LANROBEX.PlayStore.ModernForms.R
import com.LANROBEX.PlayStore.ModernForms.activity.ScheduleContainerActivity
import com.LANROBEX.PlayStore.ModernForms.bean.ScheduleItemBean
import com.LANROBEX.PlayStore.ModernForms.fragment.schedule.ScheduleTimeFragment
import com.LANROBEX.PlayStore.ModernForms.listener.OnSingleClickListener
import com.LANROBEX.PlayStore.ModernForms.manager.ScheduleManager
import com.LANROBEX.PlayStore.ModernForms.utils.MyToCloudLogManager
import com.google.gson.Gson
import com.zentetec.light.common.BaseFragment
import com.zentetec.light.common.view.SettingItemView

import java.util.HashMap
import java.util.HashSet

import kotlin.jvm.JvmStatic
import kotlin.jvm.internal.Ref

/**
 * Relies on its host being a ScheduleContainerActivity for navigation and the toolbar; under any
 * other host those calls silently do nothing.
 */
class ScheduleInfoFragment : BaseFragment() {


    /**
     * Set in onAttach only when the host is a ScheduleContainerActivity and cleared in onDetach,
     * so every use goes through a safe call.
     */
    private var mActivity: ScheduleContainerActivity? = null

    /**
     * Request codes passed to the sub-pages and matched again in onActivityResult to tell which
     * page returned.
     */
    private val REQUEST_CODE_CALLBACK_FROM_SCHEDULE_TIME = 1
    private val REQUEST_CODE_CALLBACK_FROM_SCHEDULE_ACTION = 2
    private val REQUEST_CODE_CALLBACK_FROM_SCHEDULE_FANS = 3

    /**
     * Raw values from the last time and action results, kept only long enough to copy them into
     * mScheduleItemBean.
     */
    private var mHour: Int? = null
    private var mMinute: Int? = null
    private var mListDays: ArrayList<ScheduleTimeFragment.DayElement>? = null
    private var mCurrentFanSpeed: Int? = null
    private var mCurrentLightLevel: Int? = null
    private var mTargetFansList: ArrayList<DeviceObject>? = null

    /**
     * Summary texts shown by updateUI; empty strings mean nothing has been chosen yet, and save
     * treats an empty when or action row as missing.
     */
    private var mScheduleName: String? = ""
    private var mScheduleFans: String? = ""
    private var mScheduleWhen: String? = ""
    private var mScheduleAction: String? = ""
    /**
     * The bean passed in, left unmodified; null means create mode, non-null means edit mode with a
     * delete button.
     */
    private var mOriginScheduleItemBean: ScheduleItemBean? = null
    /**
     * Existing schedules handed to ScheduleManager when building the events for create, modify and
     * delete.
     */
    private var mOriginMap: HashMap<String, ArrayList<WeeklySchedule>>? = null

    /**
     * Working copy edited by the sub-page results and sent on save; it stays null in create mode
     * until the first result arrives.
     */
    private var mScheduleItemBean: ScheduleItemBean? = null

    override fun getLayoutId(): Int = R.layout.fragment_schedule_info

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // Missing arguments yield null here, which puts the page in create mode.
            mOriginScheduleItemBean = it.getSerializable(ARG_SCHEDULE_ITEMBEAN) as ScheduleItemBean?
            mOriginMap = it.getSerializable(ARG_SCHEDULE_ORIGINMAP) as HashMap<String, ArrayList<WeeklySchedule>>?
        }

        mOriginScheduleItemBean?.let {
            mScheduleName = it.getAllDeviceName()

            val tempIds = it.clientIds
            // The fan row shows a count only when there is at least one id; otherwise it keeps its
            // empty default.
            if (tempIds != null && tempIds.size > 0) {
                mScheduleFans = tempIds.size.toString()
            }
            mScheduleWhen = ScheduleManager.getInstance().getScheduleTimeString(it)
            mScheduleAction = ScheduleManager.getInstance().getActionDesString(it.speed, it.brightness)
        }

        //clone new object
        mOriginScheduleItemBean?.let {
            // Round-trips through JSON so the working copy shares no objects with the original;
            // only fields Gson serializes survive the copy.
            val jsonStr = Gson().toJson(it)
            mScheduleItemBean = Gson().fromJson(jsonStr, ScheduleItemBean::class.java)
        }

    }

    override fun initViews() {
        initToolbar()
        updateUI()


        // Delete only makes sense for an existing schedule, so it is hidden in create mode.
        if (mOriginScheduleItemBean == null) {
            requireView().findViewById<Button>(R.id.schedule_bt_delete).visibility = View.GONE
        } else {
            requireView().findViewById<Button>(R.id.schedule_bt_delete).visibility = View.VISIBLE
        }

        val fragment = this
        // Each row passes this fragment, its request code and the working copy (possibly null), so
        // the sub-page's result returns to onActivityResult below.
        requireView().findViewById<SettingItemView>(R.id.siv_schedule_info_fan).setOnClickListener(object : OnSingleClickListener() {
            override fun onSingleClick(view: View?) {
                mActivity?.openScheduleFansPage(fragment, REQUEST_CODE_CALLBACK_FROM_SCHEDULE_FANS, mScheduleItemBean)
            }
        })

        requireView().findViewById<SettingItemView>(R.id.siv_schedule_info_when).setOnClickListener {
            mActivity?.startScheduleTime(fragment, REQUEST_CODE_CALLBACK_FROM_SCHEDULE_TIME, mScheduleItemBean)
        }

        requireView().findViewById<SettingItemView>(R.id.siv_schedule_info_action).setOnClickListener {
            mActivity?.startScheduleAction(fragment, REQUEST_CODE_CALLBACK_FROM_SCHEDULE_ACTION, mScheduleItemBean)
        }

        requireView().findViewById<Button>(R.id.schedule_bt_delete).setOnClickListener(object : OnSingleClickListener() {
            override fun onSingleClick(v: View?) {
                deleteSchedule()
            }
        })

    }


    private fun updateUI() {

        requireView().findViewById<SettingItemView>(R.id.siv_schedule_info_name).setDesc(mScheduleName)
        requireView().findViewById<SettingItemView>(R.id.siv_schedule_info_fan).setDesc(mScheduleFans)
        requireView().findViewById<SettingItemView>(R.id.siv_schedule_info_when).setDesc(mScheduleWhen)
        requireView().findViewById<SettingItemView>(R.id.siv_schedule_info_action).setDesc(mScheduleAction)

    }


    private fun initToolbar() {
        // setHasOptionsMenu is needed for onCreateOptionsMenu and onOptionsItemSelected to be
        // called.
        mActivity?.setScheduleToolbar(true, getString(R.string.schedule))
        setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // Clears any items already in the menu so only the save item is shown.
        menu.clear()
        inflater.inflate(R.menu.menu_save, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when {
            item.itemId == R.id.menu_save -> {
                createOrUpdateSchedules()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Checks run in order (a bean exists, at least one fan, a time, an action) and the first
     * failure shows a toast and stops. Create mode targets only the selected fans, while edit mode
     * targets the union of original and selected fans.
     */
    private fun createOrUpdateSchedules() {

        if (mScheduleItemBean == null) {
            toastMsg("Please select a fan first.")
            return
        }
        mScheduleItemBean?.let {
            if (it.clientIds == null || it.clientIds!!.isEmpty()) {
                toastMsg("Please select one fan at lease.")
                return
            }

            // The when and action checks read the rows' displayed descriptions rather than the
            // bean's fields.
            if (requireView().findViewById<SettingItemView>(R.id.siv_schedule_info_when).getDesc()?.length == 0) {
                toastMsg("Please choose one time at lease.")
                return
            }

            if (requireView().findViewById<SettingItemView>(R.id.siv_schedule_info_action).getDesc()?.length == 0) {
                toastMsg("Please choose one action at lease.")
                return
            }

            // No original bean means every selected fan receives a brand-new schedule.
            if (mOriginScheduleItemBean == null) {
                //create new schedues

                var tempIds = it.clientIds
                //get current select devices' status by offline

                tempIds?.let { ids ->
                    val s = ScheduleManager.getInstance().getAllDeviceStatusStringByMap(ids)
                    // A non-empty status string lists fans reported offline; confirming still
                    // sends to all of them, while cancelling leaves the page open with nothing
                    // sent.
                    if (s.isNotEmpty()) {
                        // Warn about offline fans before sending
                        showMsgDialog(
                            getString(R.string.fan_offline),
                            s,
                            { di, i ->
                                di.dismiss()
                                // Callback from dialog
                                startCreateSchedule(it, ids)
                            },
                            { di, i ->
                                // Callback from dialog
                                di.dismiss()
                            },
                            true,
                            "",
                            ""
                        )
                    } else {
                        startCreateSchedule(it, ids)
                    }

                }
            } else {
                // Send to the original and the current fans together, so removed fans are updated too
                var tempIds = it.clientIds
                // If the original bean has no ids, only the current selection is targeted.
                var originIds = mOriginScheduleItemBean?.clientIds

                // For example, original {a,b} and current {c} sends to a, b and c.
                if (originIds != null) {
                    tempIds = HashSet(originIds.union(it.clientIds!!))
                }

                //get current select devices' status by offline
                var s = ScheduleManager.getInstance().getAllDeviceStatusStringByMap(tempIds)
                // Same offline warning as in create mode, applied to the merged id set.
                if (s.isNotEmpty()) {
                    // Warn about offline fans before sending
                    showMsgDialog(
                        getString(R.string.fan_offline),
                        s,
                        { di, i ->
                            di.dismiss()
                            // Callback from dialog
                            startModifySchedule(it, tempIds)
                        },
                        { di, i ->
                            // Callback from dialog
                            di.dismiss()
                        },
                        true,
                        "",
                        ""
                    )
                } else {
                    startModifySchedule(it, tempIds)
                }
            }
        }
    }

    /**
     * Sends one rebuilt event list to each client. A shared counter starts at the set size and
     * each callback decrements it: with 3 ids, the third callback brings it to 0, which hides the
     * loading dialog and leaves the page whether or not any send failed. A null or empty set does
     * nothing, not even the loading dialog.
     */
    private fun startModifySchedule(scheduleItemBean: ScheduleItemBean, currentClientIds: HashSet<String>?) {
        currentClientIds?.let {
            if (it.size > 0) {
                showLoading("Update Schedules", "Sending updates to device.\nPlease Wait.", true)
                val fragment = this
                val count = Ref.IntRef()
                count.element = it.size

                // Shared across all callbacks so the network error toast appears at most once per
                // save.
                var dataIsNetworkError = Ref.BooleanRef()

                for (id in it) {
                    // ScheduleManager merges the edited bean with this client's entries in
                    // mOriginMap; a client that was removed from the selection gets its list
                    // rebuilt too.
                    val events = ScheduleManager.getInstance().getAllEventsByClientId(id, scheduleItemBean, mOriginMap)

                    val msg = String.format(
                        "Start Modify Schedule : ClientId = %s, Schedule events = %s",
                        id, Gson().toJson(events)
                    )
                    // Logs each client id with the exact events being sent.
                    MyToCloudLogManager.saveLogForCloud(0, msg, "")
                    ScheduleManager.getInstance().saveCurrentSchedulesToDevice(id, events) { isOK ->

                        if (!isOK) {
                            if (!dataIsNetworkError.element) {
                                dataIsNetworkError.element = true
                                toastMsg("Network error in update data.", false)
                            }
                        }

                        count.element--
                        if (count.element == 0) {
                            fragment.dismissLoading()
                            mActivity?.onBackPressed()
                        }
                    }
                }
            }
        }
    }

    /**
     * Same counting pattern as startModifySchedule, but ScheduleManager may return null events for
     * a client. That client is skipped without a send, yet still decremented, so the counter can
     * still reach zero and close the page.
     */
    private fun startCreateSchedule(scheduleItemBean: ScheduleItemBean, tempIds: HashSet<String>) {
        val fragment = this
        val count = Ref.IntRef()
        count.element = tempIds.size
        showLoading("Create Schedules", "Sending updates to device.\nPlease Wait.", true)

        var dataIsNetworkError = Ref.BooleanRef()

        for (id in tempIds) {
            // Events here are built by the create variant, which adds the new schedule to this
            // client's existing entries in mOriginMap.
            val events = ScheduleManager.getInstance().getAllEventsByClientIdForCreate(id, scheduleItemBean, mOriginMap)
            events?.let {
                val msg = String.format(
                    "Start Create Schedule : ClientId = %s, Schedule events = %s",
                    id, Gson().toJson(it)
                )
                MyToCloudLogManager.saveLogForCloud(0, msg, "")
                ScheduleManager.getInstance().saveCurrentSchedulesToDevice(id, it) { isOK ->
                    if (!isOK) {
                        if (!dataIsNetworkError.element) {
                            dataIsNetworkError.element = true
                            toastMsg("Network error in update data.", false)
                        }
                    }

                    count.element--
                    if (count.element == 0) {
                        fragment.dismissLoading()
                        mActivity?.onBackPressed()
                    }
                }
            } ?: run {
                count.element--
                if (count.element == 0) {
                    dismissLoading()
                    mActivity?.onBackPressed()
                }
            }




        }
    }

    /**
     * Sends each of the original bean's clients a list built by the delete variant from
     * mOriginMap. Nothing happens when there is no original bean or it has no client ids.
     */
    private fun deleteSchedule() {
        if (mOriginScheduleItemBean != null) {

            mOriginScheduleItemBean?.clientIds?.let {
                showLoading("Delete Schedules", "Sending updates to device.\nPlease Wait.", true)
                val fragment = this
                val count = Ref.IntRef()
                count.element = it.size
                var dataIsNetworkError = Ref.BooleanRef()

                for (id in it) {
                    val msg = String.format(
                        "Start Delete Schedule : ClientId = %s",
                        id
                    )
                    MyToCloudLogManager.saveLogForCloud(0, msg, "")
                    ScheduleManager.getInstance().saveCurrentSchedulesToDevice(
                        id,
                        ScheduleManager.getInstance().getAllEventsByClientIdForDelete(id, mOriginMap)
                    ) { isOK ->
                        if (!isOK) {
                            if (!dataIsNetworkError.element) {
                                dataIsNetworkError.element = true
                                toastMsg("Network error in update data.", false)
                            }
                        }

                        // The final toast reflects only the isOK of the callback that brings the
                        // counter to zero, not the earlier ones.
                        count.element--
                        if (count.element == 0) {
                            fragment.dismissLoading()

                            if (isOK) {
                                toastMsg("Delete schedule successfully.")
                            } else {
                                toastMsg("Delete schedule fail.")
                            }
                            mActivity?.onBackPressed()

                        }
                    }
                }
            }
        }
    }


    /**
     * Nothing is loaded lazily; all data comes from the arguments and the sub-page results.
     */
    override fun lazyFetchData() {
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Cancelled or failed sub-pages leave all state unchanged.
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                REQUEST_CODE_CALLBACK_FROM_SCHEDULE_TIME -> {
                    data?.let {
                        // Missing extras default to 0, so an absent hour and minute become
                        // midnight.
                        mHour = it.getIntExtra("schedule_time_hour", 0)
                        mMinute = it.getIntExtra("schedule_time_minute", 0)
                        mListDays =
                            it.getSerializableExtra("schedule_time_days") as ArrayList<ScheduleTimeFragment.DayElement>?

                        val daysSet = HashSet<Int>()
                        mListDays?.let { it1 ->
                            for (dayElement: ScheduleTimeFragment.DayElement in it1) {
                                if (dayElement.isChecked) {
                                    // Reverse lookup in daysNameMap: for each checked day, every
                                    // key whose value equals the day's name is added. For example,
                                    // if a key maps to the checked day's name, that key goes into
                                    // daysSet.
                                    for (entry in ScheduleManager.getInstance().daysNameMap.entries) {
                                        if (entry.value == dayElement.name) {
                                            daysSet.add(entry.key)
                                        }
                                    }
                                }
                            }
                        }

                        // An empty daysSet still produces a when string, so that row is never
                        // empty after a time result.
                        val daysStr = ScheduleManager.getInstance().getDaysString(daysSet)

                        mHour?.let { hour ->
                            mMinute?.let { minute ->
                                mScheduleWhen = daysStr + " " + ScheduleManager.getInstance().getTimeString(hour, minute)

                                // In create mode the bean is created by whichever sub-page returns
                                // first.
                                if (mScheduleItemBean == null) {
                                    mScheduleItemBean = ScheduleItemBean()
                                }

                                mScheduleItemBean?.days = daysSet
                                mScheduleItemBean?.hour = hour
                                // The minute is stored in increment.
                                mScheduleItemBean?.increment = minute

                            }
                        }

                    }
                }
                REQUEST_CODE_CALLBACK_FROM_SCHEDULE_ACTION -> {
                    data?.let {
                        // Both extras default to 0 when absent.
                        mCurrentFanSpeed = it.getIntExtra("schedule_action_fan_speed", 0)
                        mCurrentLightLevel = it.getIntExtra("schedule_action_light_level", 0)
                        mScheduleAction = ScheduleManager.getInstance().getActionDesString(mCurrentFanSpeed, mCurrentLightLevel)

                        if (mScheduleItemBean == null) {
                            mScheduleItemBean = ScheduleItemBean()
                        }

                        // getIntExtra never returns null, so these lets always assign.
                        mCurrentFanSpeed?.let {
                            mScheduleItemBean?.speed = it
                        }

                        mCurrentLightLevel?.let {
                            mScheduleItemBean?.brightness = it
                        }

                    }
                }
                REQUEST_CODE_CALLBACK_FROM_SCHEDULE_FANS -> {
                    data?.let {
                        mTargetFansList = it.getSerializableExtra("arg_schedule_fans_list") as ArrayList<DeviceObject>

                        // The schedule name is derived from the selected device list.
                        mScheduleName = ScheduleManager.getInstance().getTargetScheduleName(mTargetFansList)

                        val tempIds = HashSet<String>()

                        mTargetFansList?.let { list ->
                            if (!list.isEmpty()) {
                                mScheduleFans = list.size.toString()

                                for (deviceObject in list) {
                                    tempIds.add(deviceObject.clientId)
                                }

                            }
                        }

                        // An empty selection keeps the previous clientIds and fan count rather
                        // than clearing them.
                        if (tempIds.size > 0) {
                            if (mScheduleItemBean == null) {
                                mScheduleItemBean = ScheduleItemBean()
                            }

                            mScheduleItemBean?.clientIds = tempIds
                        }


                    }
                }
            }
        }

    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Any other host leaves mActivity null, turning navigation calls into no-ops.
        if (context is ScheduleContainerActivity) {
            this.mActivity = context
        }
    }

    override fun onDetach() {
        super.onDetach()
        // Cleared so callbacks arriving after detach do not reach the old activity.
        this.mActivity = null
    }

    override fun onDestroy() {
        super.onDestroy()
        // Empties the map and the lists this fragment holds.
        mOriginMap?.let {
            it.clear()
        }
        mListDays?.let {
            it.clear()
        }
        mTargetFansList?.let {
            it.clear()
        }
    }

    companion object {

        /**
         * Bundle keys read back in onCreate.
         */
        const val ARG_SCHEDULE_ITEMBEAN = "arg_schedule_itembean"
        const val ARG_SCHEDULE_ORIGINMAP = "arg_schedule_originmap"

        /**
         * Passing a null bean opens the page in create mode, and a non-null bean opens it in edit
         * mode.
         */
        @JvmStatic
        fun newInstance(scheduleItemBean: ScheduleItemBean?, originMap: HashMap<String, ArrayList<WeeklySchedule>>?) =
            ScheduleInfoFragment().apply {
                arguments = Bundle().apply {
                    putSerializable(ARG_SCHEDULE_ITEMBEAN, scheduleItemBean)
                    putSerializable(ARG_SCHEDULE_ORIGINMAP, originMap)
                }
            }
    }
}
