/*
 * Lets the user pick the days of the week and a time of day for a schedule, then hands them back
 * to the fragment that opened it. onCreate reads an optional ScheduleItemBean, loads the string
 * arrays and builds mListDays, with existing days and hour/minute taken from the bean. initViews
 * seeds the time picker, and a checkbox opens a popup list that edits the same DayElement objects
 * in mListDays. The finish button requires at least one checked day, sends days, hour and minute
 * to the target fragment through onActivityResult, then goes back.
 */
package com.LANROBEX.PlayStore.ModernForms.fragment.schedule

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.format.DateFormat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.PopupWindow
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.LANROBEX.PlayStore.ModernForms.R
import com.LANROBEX.PlayStore.ModernForms.activity.ScheduleContainerActivity
import com.LANROBEX.PlayStore.ModernForms.bean.ScheduleItemBean
import com.LANROBEX.PlayStore.ModernForms.listener.OnSingleClickListener
import com.LANROBEX.PlayStore.ModernForms.manager.ScheduleManager
import com.zentetec.light.common.BaseFragment
import com.zentetec.light.common.adapter.CustomBaseAdapter
import com.zentetec.light.common.utils.LinearItemDivider
import com.zentetec.light.common.utils.LogUtil
import com.zentetec.light.common.utils.PXTool
import kotlinx.android.synthetic.main.fragment_schedule_time.*

private const val TAG_MINUTES_DIALOG_FRAGMENT = "MinutesDialogFragment"

/**
 * Intent extra keys the target fragment reads from the result sent by the finish button.
 */
const val ARG_SCHEDULE_TIME_DAYS = "schedule_time_days"
const val ARG_SCHEDULE_TIME_HOUR = "schedule_time_hour"
const val ARG_SCHEDULE_TIME_MINUTE = "schedule_time_minute"

class ScheduleTimeFragment : BaseFragment() {

    companion object {

        const val ARG_SCHEDULE_ITEMBEAN = "arg_schedule_itembean"

        @JvmStatic
        fun newInstance(scheduleItemBean: ScheduleItemBean?): ScheduleTimeFragment {
            val fragment = ScheduleTimeFragment()
            val bundle = Bundle()
            bundle.putSerializable(ARG_SCHEDULE_ITEMBEAN, scheduleItemBean)
            fragment.arguments = bundle
            return fragment
        }

    }

    /**
     * Set only when the host is a ScheduleContainerActivity, so toolbar setup and closing are
     * skipped under any other host.
     */
    private var mActivity: ScheduleContainerActivity? = null

    override fun getLayoutId(): Int {
        return R.layout.fragment_schedule_time
    }

    override fun lazyFetchData() {

    }

    private var mDaysPopupWindow: PopupWindow? = null

    private var mType: String? = null
    private var mTime: String? = null

    private var mScheduleItemBean: ScheduleItemBean? = null

    /**
     * Picker values sent back on finish, seeded from the bean's hour and increment, or 0 when
     * there is no bean.
     */
    private var mHour = 0
    private var mMinute = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // Read before initDaysAndTimeData, which depends on whether a bean was passed.
            mScheduleItemBean = it.getSerializable(ARG_SCHEDULE_ITEMBEAN) as ScheduleItemBean?
        }
        mListDaysMode.addAll(resources.getStringArray(R.array.schedule_days_mode))
        mListTimeMode.addAll(resources.getStringArray(R.array.schedule_time_mode))
        mListBeforeAfter.addAll(resources.getStringArray(R.array.schedule_time_before_after))
        // Must run after the arrays above are loaded, and before initViews binds mListDays to the
        // picker and label.
        this.initDaysAndTimeData()
    }

    //初始化天数和时间数据
    private fun initDaysAndTimeData() {
        val daysStrArray = resources.getStringArray(R.array.schedule_days)
        val daysSimpleStrArray = resources.getStringArray(R.array.schedule_days_simple2)
        val daysList = ArrayList<DayElement>()
        var index = 0
        daysStrArray.forEach {
            // Pairs each day name with the entry at the same index in schedule_days_simple2, so
            // that array must be at least as long as schedule_days.
            val simple = daysSimpleStrArray[index++]
            val dayElement = DayElement(it, false, simple)
            daysList.add(dayElement)
        }
        mListDays.clear()
        val scheduleItemBean = mScheduleItemBean
        if (scheduleItemBean == null) {
            mListDays.addAll(daysList)
        } else {
            // An existing schedule gets its day list and check states from ScheduleManager instead
            // of the default list.
            mListDays.addAll(ScheduleManager.getInstance().getDaysByScheduleItem(scheduleItemBean))
            mHour = scheduleItemBean.hour
            mMinute = scheduleItemBean.increment
        }
        var hasChecked = false
        mListDays.forEach {
            if (it.isChecked) {
                hasChecked = true
                return@forEach
            }
        }
        // If no day is checked, for example a fresh list where all start false, every day is
        // checked so the schedule defaults to all days.
        if (!hasChecked) {
            mListDays.forEach {
                it.isChecked = true
            }
        }
    }

    override fun initViews() {
        mActivity?.setScheduleToolbar(true, getString(R.string.schedule))
        // Seeds the picker before the time listener below is attached.
        tp_schedule_time_hour.currentHour = mHour
        tp_schedule_time_hour.currentMinute = mMinute
        //天数模式选择
        cbx_schedule_time_when.setOnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked) {
                // The popup's dismiss listener unchecks this box, and the resulting call to
                // dismissDaysModeWindow does nothing because the window is no longer showing.
                showDaysModeWindow()
            } else {
                dismissDaysModeWindow()
            }
        }
        //完成
        btn_schedule_time_finish.setOnClickListener(object :OnSingleClickListener(){
            override fun onSingleClick(v: View) {
                var hasChecked = false
                mListDays.forEach {
                    if (it.isChecked) {
                        hasChecked = true
                        return@forEach
                    }
                }
                // A user can uncheck every day in the popup, so this blocks sending an empty day
                // set.
                if (!hasChecked) {
                    toastMsg(getString(R.string.please_choose_a_day)) //请选择一天
                    return
                }
                targetFragment?.let { target ->
                    val code = targetRequestCode
                    val intent = Intent().apply {
                        putExtra(ARG_SCHEDULE_TIME_DAYS,mListDays)
                        putExtra(ARG_SCHEDULE_TIME_HOUR,mHour)
                        putExtra(ARG_SCHEDULE_TIME_MINUTE,mMinute)
                    }
                    // The result goes straight to the target fragment's onActivityResult instead
                    // of through the activity, and uses the request code it registered.
                    target.onActivityResult(code,Activity.RESULT_OK,intent)
                }
                // Closes this screen after the result is sent, or right away if there is no
                // target.
                mActivity?.onBackPressed()
            }
        })
        // Sets the checkbox label from the current checks, because the popup has not been opened
        // yet.
        setDaysMode()
        tp_schedule_time_hour.setOnTimeChangedListener { view, hourOfDay, minute ->
            this.mHour = hourOfDay
            this.mMinute = minute
            LogUtil.d("mHour=$mHour, mMinute=$mMinute")
        }
    }

    override fun onResume() {
        super.onResume()
        context?.let {
            // Switches the picker between 12- and 24-hour display when the system setting has
            // changed while the fragment was away.
            if (tp_schedule_time_hour.visibility== View.VISIBLE
                && tp_schedule_time_hour.is24HourView!=DateFormat.is24HourFormat(it)) {
                tp_schedule_time_hour.setIs24HourView(DateFormat.is24HourFormat(it))
            }
        }
    }

    //显示天数模式列表
    private fun showDaysModeWindow() {
        context?.let {
            // The popup and its adapter are built on first open and reused afterwards, so day
            // checks survive closing and reopening.
            if (mDaysPopupWindow == null) {
                val popupView = LayoutInflater.from(it).inflate(R.layout.layout_schedule_pop, null)
                val recyclerView: RecyclerView = popupView.findViewById(R.id.recycler_view_schedule)
                val popupWindow = PopupWindow(it)
                this.mDaysPopupWindow = popupWindow
                popupWindow.isFocusable = true
                popupWindow.contentView = recyclerView
                //给popWindow设置属性
                popupWindow.width = cbx_schedule_time_when.width
                popupWindow.height = ViewGroup.LayoutParams.WRAP_CONTENT
                popupWindow.setOnDismissListener {
                    cbx_schedule_time_when.isChecked = false
                    // Refreshes the label after each edit session, for example switching to the
                    // all-days text when every day is checked again.
                    this.setDaysMode()
                }
                mAdapterDays = ScheduleDaysAdapter(R.layout.adapter_schedule_day_item, mListDays)
                recyclerView.adapter = mAdapterDays
                recyclerView.layoutManager = LinearLayoutManager(it)
                recyclerView.addItemDecoration(LinearItemDivider(Color.WHITE).apply {
                    val padding = PXTool.dip2px(requireContext(), 8.0f)
                    setDividerPaddingLeft(padding)
                    setDividerPaddingRight(padding)
                })
                // Flips the row's checkbox and copies the state into the DayElement, which is the
                // same object held in mListDays and read on finish.
                mAdapterDays?.setOnItemClickListener { view, item, position ->
                    val cbxDay: CheckBox = view.findViewById(R.id.cbx_schedule_day)
                    cbxDay.isChecked = !cbxDay.isChecked
                    item.isChecked = cbxDay.isChecked
                }
            }
            mDaysPopupWindow?.showAsDropDown(cbx_schedule_time_when, 0, 0)
        }
    }

    //隐藏天数选择窗口
    private fun dismissDaysModeWindow() {
        mDaysPopupWindow?.let {
            if (it.isShowing) {
                it.dismiss()
            }
        }
    }

    //设置天数模式
    private fun setDaysMode() {
        var totalCount = 0
        mListDays.forEach {
            if (it.isChecked) totalCount++
        }
        // Index 0 is the label when every day is checked; anything less, for example 3 of 7, uses
        // index 1.
        if (totalCount==mListDays.size) {
            cbx_schedule_time_when.text = mListDaysMode[0]
        }else {
            cbx_schedule_time_when.text = mListDaysMode[1]
        }
    }

    //生成schedule_type
    private fun generateScheduleType(): String {
        // Returns "O" when no day is checked, "A" when all are checked, and otherwise the checked
        // days' simpleName values joined in list order.
        var scheduleType = ""
        val checkedDays = ArrayList<DayElement>()
        mListDays.forEach {
            if (it.isChecked) checkedDays.add(it)
        }
        if (checkedDays.size == 0) {
            scheduleType = "O"
        } else if (checkedDays.size == mListDays.size) {
            scheduleType = "A"
        } else {
            val builder = StringBuilder()
            checkedDays.forEach {
                builder.append(it.simpleName)
            }
            scheduleType = builder.toString()
        }
        return scheduleType
    }


    private val mListDaysMode = ArrayList<String>()
    private val mListTimeMode = ArrayList<String>()
    private val mListDays = ArrayList<DayElement>()
    private val mListBeforeAfter = ArrayList<String>()

    /**
     * name is the text shown in the popup row; simpleName is the short form joined by
     * generateScheduleType.
     */
    class DayElement(var name: String, var isChecked: Boolean, var simpleName: String) {}

    inner class ScheduleDaysAdapter(layoutId: Int, list: MutableList<DayElement>) :
        CustomBaseAdapter<DayElement, ScheduleDaysAdapter.ScheduleDayHolder>(layoutId, list) {

        override fun onCreateCustomViewHolder(view: View): ScheduleDayHolder {
            return ScheduleDayHolder(view)
        }

        /**
         * Shows the stored check state, so recycled rows match the data and not their old view
         * state.
         */
        override fun onBindCustomViewHolder(vh: ScheduleDayHolder, t: DayElement) {
            try {
                vh.cbxDay.isChecked = t.isChecked
                vh.tvDay.text = t.name
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        inner class ScheduleDayHolder(itemView: View) :
            CustomBaseHolder(itemView) {
            val cbxDay: CheckBox = itemView.findViewById(R.id.cbx_schedule_day)
            val tvDay: TextView = itemView.findViewById(R.id.tv_schedule_day)
        }
    }

    private var mAdapterDays: ScheduleDaysAdapter? = null

    inner class ScheduleTimeAdapter(layoutId: Int, list: MutableList<String>) :
        CustomBaseAdapter<String, ScheduleTimeAdapter.ScheduleTimeHolder>(layoutId, list) {

        override fun onCreateCustomViewHolder(view: View): ScheduleTimeHolder {
            return ScheduleTimeHolder(view)
        }

        /**
         * Sets each row's text to the plain string item.
         */
        override fun onBindCustomViewHolder(vh: ScheduleTimeHolder, t: String?) {
            try {
                vh.tvWhat.text = t
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        inner class ScheduleTimeHolder(itemView: View) :
            CustomBaseHolder(itemView) {
            val tvWhat: TextView = itemView.findViewById(R.id.tv_schedule_time_what_item)
        }
    }

    private var mAdapterTime: ScheduleTimeAdapter? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is ScheduleContainerActivity) {
            this.mActivity = context
        }
    }

    override fun onDetach() {
        super.onDetach()
        this.mActivity = null
    }

    override fun onDestroy() {
        super.onDestroy()
        // Dismisses the popup so it is not left attached to this fragment's window, then empties
        // the lists and drops the adapters.
        mDaysPopupWindow?.dismiss()
        this.mListDaysMode.clear()
        this.mListTimeMode.clear()
        this.mListBeforeAfter.clear()
        this.mListDays.clear()
        mAdapterDays = null
        mAdapterTime = null
    }

}
