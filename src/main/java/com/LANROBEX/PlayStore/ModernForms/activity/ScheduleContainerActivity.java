/*
 * Hosts the schedule editing screens as fragments in one container, starting with an info page
 * built from the schedule item and origin map passed in the intent. The info page opens the fans,
 * time and action pages through the public methods here. Each of these registers the info fragment
 * as the new page's target under a request code, so that page can report back to it. Each page
 * sets the toolbar's title text and back arrow through setScheduleToolbar, and the arrow and the
 * back key share one rule for leaving.
 */
package com.LANROBEX.PlayStore.ModernForms.activity;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.LANROBEX.PlayStore.ModernForms.Objects.WeeklySchedule;
import com.LANROBEX.PlayStore.ModernForms.R;
import com.LANROBEX.PlayStore.ModernForms.bean.ScheduleItemBean;
import com.LANROBEX.PlayStore.ModernForms.fragment.schedule.ScheduleActionFragment;
import com.LANROBEX.PlayStore.ModernForms.fragment.schedule.ScheduleFansFragment;
import com.LANROBEX.PlayStore.ModernForms.fragment.schedule.ScheduleTimeFragment;
import com.LANROBEX.PlayStore.ModernForms.fragment.schedule.scheduleInfo.ScheduleInfoFragment;
import com.LANROBEX.PlayStore.ModernForms.utils.ActivityUtils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 时间表的具体设置页面
 * <p>
 * 默认初始界面为ScheduleInfoFragment
 */

public class ScheduleContainerActivity extends com.zentetec.light.common.BaseActivity {

    public static final String TAG_SCHEDULE_LIST = "SchedulesListFragment";
    public static final String TAG_SCHEDULE_INFO = "ScheduleInfoFragment";
    public static final String TAG_SCHEDULE_TIME = "ScheduleTimeFragment";
    public static final String TAG_SCHEDULE_FANS = "ScheduleFansFragment";
    public static final String TAG_SCHEDULE_ACTION = "ScheduleActionFragment";


    @Override
    protected int getLayoutId() {
        return R.layout.activity_schedule_container;
    }

    @Override
    protected void initViews() {
        initToolbar();
        //默认加入ScheduleInfoFragment
        if (getIntent() != null) {
            openScheduleInfoPage((ScheduleItemBean) getIntent().getSerializableExtra("arg_schedule_itembean"), (HashMap<String, ArrayList<WeeklySchedule>>) getIntent().getSerializableExtra("arg_schedule_origin_map"));
        }

    }

    private void initToolbar() {
        // The arrow drawable is installed here but stays hidden until a page calls
        // setScheduleToolbar with isBack true. The built-in title is turned off because titles go
        // in a separate TextView.
        hideAppbar();
        Toolbar toolbar = findViewById(R.id.schedule_toolbar_base);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            Drawable drawable = getResources().getDrawable(R.drawable.ic_arrow_back);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setHomeAsUpIndicator(drawable);
        }
    }

    /**
     * Shows or hides the back arrow for the current page and sets the middle title. A null or
     * empty title leaves the previous text in place, and nothing happens when no action bar is
     * set.
     */
    public void setScheduleToolbar(boolean isBack, String title) {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(isBack);
            TextView textView = (TextView) findViewById(R.id.tv_schedule_toolbar_middle_title);
            if (!TextUtils.isEmpty(title))
                textView.setText(title);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar arrow is routed to onBackPressed so it follows the same back-stack rule as
        // the back key.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void openScheduleInfoPage(ScheduleItemBean itemBean, HashMap<String, ArrayList<WeeklySchedule>> originMap) {
        ScheduleInfoFragment scheduleInfoFragment = ScheduleInfoFragment.newInstance(itemBean, originMap);
        ActivityUtils.replaceFragment(this, R.id.fl_schedule_container, scheduleInfoFragment, true, TAG_SCHEDULE_INFO, true);
    }

    /**
     * setTargetFragment lets the fans page send its result back to the info fragment under
     * requestCode; the time and action pages below are linked the same way.
     */
    public void openScheduleFansPage(ScheduleInfoFragment targetFragment, int requestCode, ScheduleItemBean itemBean) {
        ScheduleFansFragment fanCtrlFragment = ScheduleFansFragment.newInstance(itemBean);
        fanCtrlFragment.setTargetFragment(targetFragment, requestCode);
        ActivityUtils.replaceFragment(this, R.id.fl_schedule_container, fanCtrlFragment, true, TAG_SCHEDULE_FANS, true);
    }

    public void startScheduleTime(ScheduleInfoFragment targetFragment, int requestCode, ScheduleItemBean itemBean) {
        ScheduleTimeFragment scheduleTimeFragment = ScheduleTimeFragment.newInstance(itemBean);
        scheduleTimeFragment.setTargetFragment(targetFragment, requestCode);
        ActivityUtils.replaceFragment(this, R.id.fl_schedule_container, scheduleTimeFragment, true, TAG_SCHEDULE_TIME, true);
    }

    public void startScheduleAction(ScheduleInfoFragment targetFragment, int requestCode, ScheduleItemBean itemBean) {
        ScheduleActionFragment actionFragment = ScheduleActionFragment.newInstance(itemBean);
        actionFragment.setTargetFragment(targetFragment, requestCode);
        ActivityUtils.replaceFragment(this, R.id.fl_schedule_container, actionFragment, true, TAG_SCHEDULE_ACTION, true);
    }

    @Override
    public void onBackPressed() {
        // With more than one back-stack entry the top page is popped. With one or none the
        // activity finishes instead of popping the last entry.
        int count = getSupportFragmentManager().getBackStackEntryCount();
        if (count > 1) {
            super.onBackPressed();
        } else {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
