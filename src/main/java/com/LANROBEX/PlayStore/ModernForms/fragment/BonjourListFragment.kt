/*
 * Shows network-discovered devices in a list that a switch flips between supported fan products
 * and every advertised service. initViews sets up the adapter over mList, then starts a general
 * DNS-SD scan that fills mAllServiceList. After a delay, a second scan for easylink services fills
 * mEasyServiceList with name-filtered devices. The switch copies one of the two cached lists into
 * mList and refreshes the adapter, and isTextChecked records which view is active so that scan
 * callbacks only redraw the product view. onDestroy cancels the delayed scan start and stops
 * discovery.
 */
package com.LANROBEX.PlayStore.ModernForms.fragment

import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.CompoundButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.LANROBEX.PlayStore.ModernForms.R
import com.LANROBEX.PlayStore.ModernForms.manager.NsdDevicesManager
import com.zentetec.light.common.BaseFragment
import com.zentetec.light.common.adapter.CustomBaseAdapter
import com.zentetec.light.common.utils.LogUtil
import com.zentetec.light.common.view.SettingItemView
import kotlinx.android.synthetic.main.fragment_bonjour_list.*

class BonjourListFragment : BaseFragment() {

    private var bonjourListAdapter: BonjourListAdapter? = null
    // mList is only ever cleared and refilled, never reassigned, so it stays the same instance
    // that initViews hands to the adapter.
    private var mList = ArrayList<NsdDevicesManager.DeviceInfo>()
    // Holds the most recent non-empty result of the all-services scan; an empty callback leaves
    // the earlier contents in place.
    private var mAllServiceList = ArrayList<NsdDevicesManager.DeviceInfo>()
    // Replaced only when a product callback reports at least one device, even if the name filter
    // then leaves it empty.
    private var mEasyServiceList = ArrayList<NsdDevicesManager.DeviceInfo>()
    private var mHandler = Handler(Looper.getMainLooper())
    // true means the product view is shown; it starts true to match the switch state set in
    // initViews.
    private var isTextChecked = true

    override fun getLayoutId(): Int {
        return R.layout.fragment_bonjour_list
    }

    override fun initViews() {
        recycler_bonjour_list.layoutManager = LinearLayoutManager(requireContext())
        bonjourListAdapter = BonjourListAdapter(R.layout.adapter_bonjour_list_item, mList)
        recycler_bonjour_list.adapter = bonjourListAdapter

        // The switch is checked before the listener below is attached, so this listener is not
        // called for the initial state.
        tv_bonjour_list_change_found_info.setSwitchChecked(true)
        initBonjour()

        tv_bonjour_list_change_found_info.setSWOnCheckedChangeListener(object :
            CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                isTextChecked = isChecked
                // Unchecked shows the all-services cache and uses the no_service_is_found message,
                // while checked shows products and uses no_product_is_found.
                if (!isTextChecked) {
                    mList.clear()
                    // The all-services callback never writes to mList, so this view is a snapshot
                    // taken when the switch is turned off and only changes on the next toggle.
                    mList.addAll(mAllServiceList)
                    tv_bonjour_list_no_one_found.text =
                        if (mAllServiceList.isEmpty()) getString(R.string.no_service_is_found) else ""
                    bonjourListAdapter?.notifyDataSetChanged()
                } else {
                    mList.clear()
                    mList.addAll(mEasyServiceList)
                    tv_bonjour_list_no_one_found.text =
                        if (mEasyServiceList.isEmpty()) getString(R.string.no_product_is_found) else ""
                    bonjourListAdapter?.notifyDataSetChanged()
                }
            }
        })
    }

    private fun initBonjour() {
        // This is the DNS-SD meta-query name, which asks responders to list the service types they
        // offer rather than instances of one type.
        NsdDevicesManager.discoverAllServices(
            "_services._dns-sd._udp",
            object : NsdDevicesManager.OnAllSearchDevicesListener {
                override fun onAllSearchDevices(list: List<NsdDevicesManager.DeviceInfo>) {
                    // An empty result is ignored, so a later empty scan never wipes the services
                    // already found.
                    if (list.isNotEmpty()) {
                        mAllServiceList.clear()
                        mAllServiceList.addAll(list)
                    }
                }
            })

        // Start the product discovery after the general service scan has had time to run
        mHandler.postDelayed({
            // Runs 2000 ms after initBonjour unless onDestroy removes it first.
            startBonjour()
        }, 2000)
    }

    private fun startBonjour() {
        NsdDevicesManager.discoverServices(
            "_easylink._tcp.", object :
                NsdDevicesManager.OnSearchDevicesListener {
                override fun onUpdateDevices(devices: Collection<NsdDevicesManager.DeviceInfo>) {
                    // An empty update keeps the old list; for example, if 3 devices arrive and 2
                    // match the names, the list holds 2, and a later update with 0 devices still
                    // leaves those 2.
                    if (devices.size > 0) {
                        mEasyServiceList.clear()
                        // Keep only devices whose name identifies a supported fan product
                        mEasyServiceList.addAll(devices.filter {
                            it.name.contains("Windermier Fan") ||
                                    it.name.contains("MF_Fan") ||
                                    it.name.contains("STRUT") ||
                                    it.name.contains("WAC_Fan")
                        })
                    }
                    // Callbacks can arrive after the fragment is detached, when getString would
                    // throw, or after its view is destroyed, so UI work is skipped then.
                    if (context != null && view != null) {
                        // In the all-services view, product updates only refresh the cache, and
                        // they appear when the switch is turned back on.
                        if (isTextChecked) {
                            mList.clear()
                            mList.addAll(mEasyServiceList)
                            tv_bonjour_list_no_one_found.text =
                                if (mEasyServiceList.isEmpty()) getString(R.string.no_product_is_found) else ""
                            bonjourListAdapter?.notifyDataSetChanged()
                        }
                    }
                }

                // Timeout changes no list; it only resets the empty-result message for whichever
                // view is active.
                override fun onTimeout() {
                    LogUtil.d("onTimeout")
                    if (context != null && view != null) {
                        if (isTextChecked) {
                            tv_bonjour_list_no_one_found.text =
                                if (mEasyServiceList.isEmpty()) getString(R.string.no_product_is_found) else ""
                        } else {
                            tv_bonjour_list_no_one_found.text =
                                if (mAllServiceList.isEmpty()) getString(R.string.no_service_is_found) else ""
                        }
                    }
                }

                // Errors are handled like a timeout: the cached lists are kept and only the
                // message for the current view is recomputed.
                override fun onError(error: Throwable) {
                    LogUtil.d("onError")
                    if (context != null && view != null) {
                        if (isTextChecked) {
                            tv_bonjour_list_no_one_found.text =
                                if (mEasyServiceList.isEmpty()) getString(R.string.no_product_is_found) else ""
                        } else {
                            tv_bonjour_list_no_one_found.text =
                                if (mAllServiceList.isEmpty()) getString(R.string.no_service_is_found) else ""
                        }
                    }
                }

            })
    }

    override fun lazyFetchData() {
    }

    override fun onDestroy() {
        super.onDestroy()
        // Passing null removes every pending runnable, so a fragment destroyed within 2000 ms
        // never starts the product scan.
        mHandler.removeCallbacksAndMessages(null)
        NsdDevicesManager.stopDiscovery()
    }

    // Inner class, so each instance is tied to this fragment; it binds rows from the list passed
    // in, which initViews gives as mList.
    inner class BonjourListAdapter(layoutId: Int, list: ArrayList<NsdDevicesManager.DeviceInfo>) :
        CustomBaseAdapter<NsdDevicesManager.DeviceInfo, BonjourListAdapter.BonjourListHolder>(
            layoutId,
            list
        ) {
        inner class BonjourListHolder(itemView: View) :
            CustomBaseHolder(itemView) {
            val bonjour_item_device_name: AppCompatTextView =
                itemView.findViewById(R.id.bonjour_item_device_name)
            val bonjour_item_ip: AppCompatTextView = itemView.findViewById(R.id.bonjour_item_ip)
        }

        override fun onCreateCustomViewHolder(view: View): BonjourListHolder {
            return BonjourListHolder(view)
        }

        /**
         * Each row shows the device name and its IP text exactly as the discovery manager reports
         * them.
         */
        override fun onBindCustomViewHolder(
            holder: BonjourListHolder,
            deviceInfo: NsdDevicesManager.DeviceInfo
        ) {
            holder.bonjour_item_device_name.text = deviceInfo.name
            holder.bonjour_item_ip.text = deviceInfo.ip
        }
    }

    companion object {
        @JvmStatic
        fun newInstance() = BonjourListFragment()
    }
}
