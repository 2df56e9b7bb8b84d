/*
 * Shows one merged list of weekly schedules for every device stored in Realm and keeps it up to
 * date. On lazy load or a swipe refresh, client ids are read from Realm, online status and
 * per-device schedule strings are requested, each string is parsed into WeeklySchedule lists keyed
 * by client id, and the merged list becomes display items. mOriginMap (client id to schedules) and
 * mTargetScheduleList (rows bound by the adapter) are the shared state; each update path rewrites
 * the map first, then rebuilds the list in place and notifies the adapter. A local broadcast
 * replaces a single device's entry. Taps open ScheduleContainerActivity with the item and schedule
 * map as Serializable extras.
 */
package com.LANROBEX.PlayStore.ModernForms.fragment.schedule

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.widget.TextView

import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.LANROBEX.PlayStore.ModernForms.Objects.DeviceObject
import com.LANROBEX.PlayStore.ModernForms.Objects.WeeklySchedule
import com.LANROBEX.PlayStore.ModernForms.R
import com.LANROBEX.PlayStore.ModernForms.activity.MainActivity
import com.LANROBEX.PlayStore.ModernForms.activity.ScheduleContainerActivity
import com.LANROBEX.PlayStore.ModernForms.bean.ScheduleItemBean
import com.LANROBEX.PlayStore.ModernForms.listener.OnSingleClickListener
import com.LANROBEX.PlayStore.ModernForms.manager.NetworkManager
import com.LANROBEX.PlayStore.ModernForms.manager.ScheduleManager
import com.LANROBEX.PlayStore.ModernForms.utils.AppUtils
import com.LANROBEX.PlayStore.ModernForms.utils.MyToCloudLogManager
import com.google.gson.Gson
import com.zentetec.light.common.BaseFragment
import com.zentetec.light.common.adapter.CustomBaseAdapter
import com.zentetec.light.common.utils.LinearItemDivider
import com.zentetec.light.common.utils.LogUtil

import io.reactivex.disposables.CompositeDisposable
import io.realm.Realm
import io.realm.RealmResults

import kotlinx.android.synthetic.main.fragment_schedules_list.*

import java.io.Serializable
import java.util.ArrayList
import java.util.HashMap

/**
 * Implementing OnRefreshListener lets the swipe gesture on swipe_refresh_schedule_list call
 * onRefresh, which reloads through checkForAllDeviceShadows.
 */
class SchedulesListFragment : BaseFragment(), SwipeRefreshLayout.OnRefreshListener {

    /**
     * Set in onAttach only when the host is a MainActivity and cleared in onDetach; the null
     * checks below skip loading dialogs, dialogs and navigation when it is absent.
     */
    private var mActivity: MainActivity? = null

    /**
     * Only iterated inside checkForAllDeviceShadows, before the Realm instance that produced it is
     * closed.
     */
    private var allDevices : RealmResults<DeviceObject>? = null
    /**
     * Holds the schedule request subscription; onDestroy clears and nulls it, so later add calls
     * are skipped by the safe call.
     */
    private var mCompositeDisposable: CompositeDisposable? = null

    /**
     * Built in onViewCreated around mTargetScheduleList itself, so every refresh mutates that list
     * in place and then calls notifyDataSetChanged.
     */
    private var mScheduleListAdapter: ScheduleListAdapter? = null

    // this list is for list view display
    private val mTargetScheduleList = ArrayList<ScheduleItemBean>()
    // this default HashMap is from lambda
    private val mOriginMap = HashMap<String, ArrayList<WeeklySchedule>>()

    /**
     * Registered in onCreate and unregistered in onDestroy, so it can update the data while no
     * view exists; the adapter safe call covers that case.
     */
    private val mScheduleListReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == "com.LANROBEX.PlayStore.ModernForms.schedule_have_been_updated") {
                val clientId = intent.getStringExtra("ClientId")
                val updateDefSched = intent.getStringExtra("Schedule")

                val log = String.format("Schedule list page accept update notify: ClientId = %s, Schedule base64 = %s", clientId, updateDefSched)
                MyToCloudLogManager.saveLogForCloud(0, log, "")

                val oldSchedulesList = ScheduleManager.createAWeeklyScheduleWithBase64(updateDefSched, clientId)
                // The cast lets the nullable clientId from getStringExtra serve as the map key,
                // replacing only that device's schedules.
                @Suppress("UNCHECKED_CAST")
                (mOriginMap as MutableMap<String?, ArrayList<WeeklySchedule>>)[clientId] = oldSchedulesList

                // rebuild the displayed list from the schedules of every device
                val weeklyList = ArrayList<WeeklySchedule>()
                // For example, A to [s1, s2] and B to [s3] gives weeklyList [s1, s2, s3], ordered
                // by HashMap iteration.
                for ((deviceId, weeklySchedules) in mOriginMap) {
                    weeklyList.addAll(weeklySchedules)
                    val deviceOriginMapLog = String.format("Schedule list page accept update notify and refresh schedule list, device = %s, schedules event list = %s", deviceId, Gson().toJson(weeklySchedules))
                    MyToCloudLogManager.saveLogForCloud(0, deviceOriginMapLog, "")
                }
                val targetItemList = ScheduleManager.getInstance().getTargetSchedulesList(weeklyList)
                // Cleared and refilled rather than reassigned because the adapter keeps a
                // reference to this exact list.
                mTargetScheduleList.clear()
                mTargetScheduleList.addAll(targetItemList)
                mScheduleListAdapter?.notifyDataSetChanged()
            }
        }
    }



    /**
     * Registering here instead of in onViewCreated pairs the receiver with the unregister call in
     * onDestroy.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val intentFilter = IntentFilter()
        intentFilter.addAction("com.LANROBEX.PlayStore.ModernForms.schedule_have_been_updated")
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(mScheduleListReceiver, intentFilter)

        mCompositeDisposable = CompositeDisposable()
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_schedules_list
    }


    override fun initViews() {

    }




    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initToolbar()
        // Views come from fragment_schedules_list through synthetic properties, so this must run
        // after the view exists.
        schedule_list_recycler_view.layoutManager = LinearLayoutManager(context)
        swipe_refresh_schedule_list.setOnRefreshListener(this)

        val divider = LinearItemDivider(Color.GRAY)
        schedule_list_recycler_view.addItemDecoration(divider)

        mScheduleListAdapter = ScheduleListAdapter(R.layout.adapter_item_schedule_list, mTargetScheduleList)
        mScheduleListAdapter?.apply {
            // data is the tapped ScheduleItemBean.
            setOnItemClickListener { _, data, _ ->
                for ((deviceId, weeklySchedules) in mOriginMap) {
                    val deviceOriginMapLog = String.format("Start Skip to Schedule info page all the originMap: ClientId = %s, Schedule events = %s", deviceId, Gson().toJson(weeklySchedules))
                    MyToCloudLogManager.saveLogForCloud(0, deviceOriginMapLog, "")
                }
                // A shallow copy: the map is new, but its ArrayList values are the same objects
                // held in mOriginMap.
                val copyOriginMap = HashMap<String, ArrayList<WeeklySchedule>>()
                copyOriginMap.putAll(mOriginMap)

                // The result is what the container receives under ARG_SCHEDULE_ORIGINMAP, not the
                // whole map.
                val previousOperationSchedule = ScheduleManager.getInstance().targetOriginMapByScheduleItemBean(data, copyOriginMap)
                if (mActivity != null) {
                    val intent = Intent(mActivity, ScheduleContainerActivity::class.java)
                    // Both casts throw ClassCastException at runtime if the values don't implement
                    // Serializable.
                    intent.putExtra(ARG_SCHEDULE_ITEMBEAN, data as Serializable)
                    intent.putExtra(ARG_SCHEDULE_ORIGINMAP, previousOperationSchedule as Serializable)
                    mActivity?.startActivity(intent)
                }
            }
        }

        schedule_list_recycler_view.adapter = mScheduleListAdapter

        // Unlike the item click, no ARG_SCHEDULE_ITEMBEAN is sent and the live mOriginMap is
        // passed without copying.
        ll_add_schedule.setOnClickListener(object: OnSingleClickListener() {
            override fun onSingleClick(v: View) {
                mActivity?.let {
                    val intent = Intent(requireContext(), ScheduleContainerActivity::class.java)
                    intent.putExtra(ARG_SCHEDULE_ORIGINMAP, mOriginMap as Serializable)
                    it.startActivity(intent)
                }
            }

        })

        if  (AppUtils.isTablet()) {
            AppUtils.setIvLogoForTablet(mf_logo_view)
        }
    }

    override fun lazyFetchData() {
        checkForAllDeviceShadows()
    }

    private fun initToolbar() {
        // Without this, onCreateOptionsMenu is not called and the dismiss item never appears.
        setHasOptionsMenu(true)
    }

    override fun onResume() {
        super.onResume()
        // Rebinds rows when returning, for example from ScheduleContainerActivity, without
        // fetching again.
        mScheduleListAdapter?.notifyDataSetChanged()
    }

    override fun onRefresh() {
        // The swipe spinner is hidden at once; the loading dialog shown by
        // checkForAllDeviceShadows covers the request instead.
        swipe_refresh_schedule_list.isRefreshing = false
        checkForAllDeviceShadows()
    }

    fun checkForAllDeviceShadows() {
        // The Realm instance is opened and closed within this call; client ids are copied into
        // plain strings before the close.
        val realm = Realm.getDefaultInstance()
        allDevices = realm.where(DeviceObject::class.java).findAll()
        val clientIds = ArrayList<String>()

        allDevices?.let {
            for (item : DeviceObject in it) {
                Log.d("Schedule", "ClientId:" + item.clientId)
                clientIds.add(item.clientId)
            }
        }
        realm.close()

        // The online check runs only when devices exist, but the schedule request below still runs
        // with an empty list.
        if (clientIds.isNotEmpty()) {
            queryAllDeviceOnlineStatus(clientIds)
        }

        mActivity?.showLoading("Loading all schedules","Checking devices for current schedules.\nPlease Wait.",true)

        // The response is read by position: result[i] belongs to clientIds[i]. Both callbacks
        // dismiss the dialog; a null result only logs and leaves the current list unchanged.
        mCompositeDisposable?.add(NetworkManager.getInstance().requestToGetSchedulesFromShadows(clientIds, { result ->
            if (mActivity != null) mActivity?.dismissLoading()
            result?.let { it ->
                Log.d("Schedule", it.toString())
                shuffleThroughAllTheShadowsForEvents(clientIds, it)
            } ?: kotlin.run {
                Log.d("Schedule", "onCompletion: result=$result")
            }

        }, {
            if (mActivity != null) mActivity?.dismissLoading()
        }))
    }

    private fun queryAllDeviceOnlineStatus(clientIds: ArrayList<String>) {
        NetworkManager.getInstance().requestToGetOnlineStatus(clientIds, { onlineStatus ->
            val checkAllOnLine = ScheduleManager.getInstance().checkIsAllOnLine(clientIds, onlineStatus)
            if (!checkAllOnLine) {
                // The dialog is skipped unless the fragment is attached and resumed, because the
                // callback can arrive after the user has left.
                if (mActivity == null || !isAdded || !isResumed) return@requestToGetOnlineStatus
                showMsgDialog(getString(R.string.fan_offline), getString(R.string.fan_offline_tip_msg), { dialog, _ ->
                    dialog.dismiss()
                }, null, true, getString(R.string.okay), "")
            }
        }, {

        })

    }

    /**
     * Pairs each response string with the client id at the same index. With clientIds [A, B, C]
     * and result ["x", "", "y"], the new map holds only A and C, so B's earlier schedules
     * disappear. A device whose string parses to an empty list still gets an entry.
     */
    fun shuffleThroughAllTheShadowsForEvents(clientIds: ArrayList<String>, result: List<String>) {
        try {

            val arrayList : ArrayList<WeeklySchedule> = ArrayList()
            // Built fresh so devices missing from this response don't keep stale schedules.
            val newOriginMap = HashMap<String, ArrayList<WeeklySchedule>>()
            for (i in 0 until clientIds.size) {
                if (result[i].isNullOrEmpty()) {
                    continue
                }
                val clientId = clientIds[i]
                val weeklySchedules = WeeklySchedule.createAWeeklyScheduleWithShadow(result[i], clientId)
                if (weeklySchedules.size > 0) {
                    arrayList.addAll(weeklySchedules)
                }
                newOriginMap[clientId] = weeklySchedules
                val deviceOriginMapLog = String.format("Convert lambda response, device = %s, schedules event list = %s", clientId, Gson().toJson(weeklySchedules))
                MyToCloudLogManager.saveLogForCloud(0, deviceOriginMapLog, "")
            }

            val targetScheduleList = ScheduleManager.getInstance().getTargetSchedulesList(arrayList)
            LogUtil.d("get all schedules list="  + Gson().toJson(targetScheduleList))
            val alarmClockLog = String.format("Convert lambda response to all schedules items list = %s", Gson().toJson(targetScheduleList))
            MyToCloudLogManager.saveLogForCloud(0, alarmClockLog, "")
            // The map is replaced only after every entry has parsed, so both structures change
            // together.
            mOriginMap.clear()
            mOriginMap.putAll(newOriginMap)
            mTargetScheduleList.clear()
            mTargetScheduleList.addAll(targetScheduleList)
            mScheduleListAdapter?.notifyDataSetChanged()



        } catch (e : IllegalArgumentException) {
            // If parsing throws partway, mOriginMap and the displayed list both keep their
            // previous contents.
            e.printStackTrace()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Clearing first stops items added by the host from appearing twice next to menu_schedule.
        menu.clear()
        inflater.inflate(R.menu.menu_schedule, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        super.onOptionsItemSelected(item)
        if (item.itemId == R.id.menu_dismiss) {
            mActivity?.onBackPressed()
        }
        // Returns true for every item, so the selection is treated as handled even when it is not
        // menu_dismiss.
        return true
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Any other host leaves mActivity null, which turns off dialogs and navigation in this
        // fragment.
        if (context is MainActivity) {
            mActivity = context
        }
    }

    override fun onDetach() {
        super.onDetach()
        mActivity = null
    }

    override fun onDestroy() {
        super.onDestroy()
        // requireContext still works here because onDetach runs after onDestroy.
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(mScheduleListReceiver)
        // Disposes any pending schedule request so its callbacks don't touch this fragment after
        // it is destroyed.
        mCompositeDisposable?.clear()
        mCompositeDisposable = null
        mTargetScheduleList.clear()
        // mActivity is still set at this point, since it is only cleared in onDetach.
        mActivity?.dismissLoading()
        mOriginMap.clear()
    }

    /**
     * A nested class rather than an inner one; it reaches fragment data only through the list
     * passed in.
     */
    class ScheduleListAdapter(layoutId: Int, private val targetScheduleList: ArrayList<ScheduleItemBean>) : CustomBaseAdapter<ScheduleItemBean, ScheduleListAdapter.ScheduleListViewHolder>(layoutId, targetScheduleList) {

        override fun onCreateCustomViewHolder(view: View): ScheduleListViewHolder {
            return ScheduleListViewHolder(view)
        }

        override fun onBindCustomViewHolder(scheduleListViewHolder: ScheduleListViewHolder, scheduleItemBean: ScheduleItemBean) {
            // The title lists every device in the item, and the subtitle is the time text built by
            // ScheduleManager.
            scheduleListViewHolder.mTv_schedule_name.text = scheduleItemBean.getAllDeviceName()
            scheduleListViewHolder.mTv_schedule_des.text = ScheduleManager.getInstance().getScheduleTimeString(scheduleItemBean)
        }


        /**
         * Declared inner because CustomBaseHolder is an inner class of CustomBaseAdapter.
         */
        inner class ScheduleListViewHolder(itemView: View) : CustomBaseAdapter<ScheduleItemBean, ScheduleListViewHolder>.CustomBaseHolder(itemView) {
            var mTv_schedule_name: TextView = itemView.findViewById(R.id.tv_schedule_name)
            var mTv_schedule_des: TextView = itemView.findViewById(R.id.tv_schedule_des)
        }
    }

    companion object {
        /**
         * Intent extra keys used by both paths that start ScheduleContainerActivity.
         */
        const val ARG_SCHEDULE_ITEMBEAN = "arg_schedule_itembean"
        const val ARG_SCHEDULE_ORIGINMAP = "arg_schedule_origin_map"

        @JvmStatic
        fun newInstance(): SchedulesListFragment {
            return SchedulesListFragment()
        }
    }

}
