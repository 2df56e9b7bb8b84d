/*
 * Lets the user choose which fans a schedule applies to and returns the chosen devices to the
 * fragment that opened it. onCreate builds the selectable rows from ScheduleManager for the
 * schedule passed through newInstance. initViews shows those rows in a RecyclerView, where tapping
 * a row toggles its selection. On save, the checked rows are resolved to detached DeviceObject
 * copies from Realm, and an offline warning may be shown first. performSave then hands the list to
 * the target fragment's onActivityResult and navigates back. The adapter and the save handler
 * share mAllDevicesList, so the save handler reads the row toggles directly from it.
 */
package com.LANROBEX.PlayStore.ModernForms.fragment.schedule

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.LANROBEX.PlayStore.ModernForms.Objects.DeviceObject
import com.LANROBEX.PlayStore.ModernForms.R
import com.LANROBEX.PlayStore.ModernForms.activity.ScheduleContainerActivity
import com.LANROBEX.PlayStore.ModernForms.bean.ScheduleItemBean
import com.LANROBEX.PlayStore.ModernForms.listener.OnSingleClickListener
import com.LANROBEX.PlayStore.ModernForms.manager.ScheduleManager
import com.zentetec.light.common.BaseFragment
import com.zentetec.light.common.adapter.CustomBaseAdapter

import io.realm.Realm

import java.util.ArrayList
import java.util.HashSet

/**
 * Extra key for the selected DeviceObject list in the result Intent; it is public so the receiving
 * fragment can read the result.
 */
const val ARG_SCHEDULE_FANS_LIST = "arg_schedule_fans_list"

private const val ARG_SCHEDULE_FANS_ITEMBEAN = "arg_schedule_fans_itembean"

class ScheduleFansFragment : BaseFragment() {

    private var mActivity: ScheduleContainerActivity? = null
    private var mScheduleItemBean: ScheduleItemBean? = null
    private var mScheduleFansAdapter: ScheduleFansAdapter? = null

    /**
     * This same instance is given to the adapter, so isCheck changes made by row clicks are
     * visible when saving.
     */
    private var mAllDevicesList = ArrayList<ScheduleFanBean>()


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Cleared before refilling so that running onCreate again on this instance does not
        // duplicate rows.
        mAllDevicesList.clear()
        arguments?.run {
            mScheduleItemBean = getSerializable(ARG_SCHEDULE_FANS_ITEMBEAN) as ScheduleItemBean?
        }
        // mScheduleItemBean stays null when no arguments were set, and it is passed on unchanged.
        mAllDevicesList.addAll(ScheduleManager.getInstance().getInitFansDevicesList(mScheduleItemBean))
    }

    override fun initViews() {
        initToolbar()

        mScheduleFansAdapter = ScheduleFansAdapter(
                R.layout.adapter_edit_item_with_select,
                mAllDevicesList
        )
        view!!.findViewById<RecyclerView>(R.id.recyclerview_schedule_fans).layoutManager = LinearLayoutManager(context)
        view!!.findViewById<RecyclerView>(R.id.recyclerview_schedule_fans).adapter = mScheduleFansAdapter

        view!!.findViewById<Button>(R.id.btn_schedule_fans_save).setOnClickListener(object : OnSingleClickListener() {
            override fun onSingleClick(v: View?) {
                val mutableList = getDeviceListbyMap(mAllDevicesList)
                // Unchecked rows, and checked rows whose clientId has no stored device, are left
                // out, so an empty list stops the save with a toast.
                if (mutableList.size == 0) {
                    toastMsg("Need select one fan at least.")
                    return
                }

                // The set collapses duplicate clientIds before asking for their status.
                val set = HashSet<String>()
                for (bean in mutableList) {
                    set.add(bean.clientId)
                }

                // Warn about offline fans before saving
                val msgList = ScheduleManager.getInstance().getAllDeviceStatusStringByMap(set)
                // If the fragment is not added, the warning is skipped and the code falls through
                // to save. In the dialog, the first button saves and the second only dismisses,
                // keeping the current selection.
                if (msgList.isNotEmpty() && isAdded) {
                    showMsgDialog(getString(R.string.fan_offline), msgList, DialogInterface.OnClickListener { di: DialogInterface, which: Int ->
                        di.dismiss()
                        performSave(mutableList)

                    }, DialogInterface.OnClickListener { di: DialogInterface, i: Int ->
                        di.dismiss()
                    }, true, "", "")
                    return
                }

                performSave(mutableList)
            }
        })

        mScheduleFansAdapter?.run {
            setOnItemClickListener { view, data, position ->
                val checkbox = view.findViewById<CheckBox>(R.id.edit_item_with_select_checkbox)
                // The row click flips the checkbox and copies its state into the bean, because
                // binding redraws rows from isCheck.
                checkbox.isChecked = !checkbox.isChecked
                data.isCheck = checkbox.isChecked
            }
        }
    }

    private fun performSave(deviceList: ArrayList<DeviceObject>) {
        targetFragment?.run {
            // The result is delivered by calling the target's onActivityResult directly; with no
            // target fragment nothing is delivered, but back is still pressed.
            onActivityResult(this@ScheduleFansFragment.targetRequestCode, Activity.RESULT_OK, Intent().apply {
                putExtra(ARG_SCHEDULE_FANS_LIST, deviceList)
            })
        }
        mActivity?.onBackPressed()
    }

    /**
     * Each checked bean is looked up by clientId and copied out of Realm, so it stays usable after
     * close. Example: three rows, two checked, one of them with no stored device, give a list of
     * one.
     */
    private fun getDeviceListbyMap(currentList: ArrayList<ScheduleFanBean>): ArrayList<DeviceObject> {
        val deviceList = ArrayList<DeviceObject>()
        val realm = Realm.getDefaultInstance()
        for (bean in currentList) {
            if (bean.isCheck) {
                val device = realm.where(DeviceObject::class.java)
                        .equalTo(DeviceObject::clientId.name, bean.clientId)
                        .findFirst()
                if (device != null) {
                    deviceList.add(realm.copyFromRealm(device))
                }
            }
        }
        realm.close()
        return deviceList
    }

    private fun initToolbar() {
        mActivity?.setScheduleToolbar(true, getString(R.string.select_fans))
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_schedule_fans
    }

    override fun lazyFetchData() {

    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // Only a ScheduleContainerActivity is kept; any other host leaves mActivity null, so
        // setting the toolbar and going back do nothing.
        if (context is ScheduleContainerActivity) {
            this.mActivity = context
        }
    }

    override fun onDetach() {
        super.onDetach()

        this.mActivity = null
    }

    class ScheduleFanBean(

            var clientId: String,

            var name: String,

            var isCheck: Boolean
    )

    inner class ScheduleFansAdapter(layoutId: Int, list: ArrayList<ScheduleFanBean>)
        : CustomBaseAdapter<ScheduleFanBean, ScheduleFansAdapter.ScheduleFansHolder>(layoutId, list) {

        override fun onCreateCustomViewHolder(view: View): ScheduleFansHolder {
            return ScheduleFansHolder(view)
        }

        /**
         * The checkbox is set from the bean on every bind, so recycled views show the right
         * selection.
         */
        override fun onBindCustomViewHolder(holder: ScheduleFansHolder, data: ScheduleFanBean) {
            holder.checkBox.isChecked = data.isCheck
            holder.tvName.text = data.name
        }

        inner class ScheduleFansHolder(itemView: View) : CustomBaseHolder(itemView) {
            val tvName: TextView = itemView.findViewById(R.id.tv_edit_item_with_select_name)
            val checkBox: CheckBox = itemView.findViewById(R.id.edit_item_with_select_checkbox)
        }
    }

    companion object {
        @JvmStatic
        fun newInstance(scheduleItemBean: ScheduleItemBean?)
                = ScheduleFansFragment().apply {
            arguments = Bundle().apply {
                putSerializable(ARG_SCHEDULE_FANS_ITEMBEAN, scheduleItemBean)
            }
        }
    }
}
