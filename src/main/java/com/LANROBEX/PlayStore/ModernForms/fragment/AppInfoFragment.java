/*
 * Shows the app-info screen: the installed version name read from PackageManager, and a switch for
 * in-app updates stored in preferences. The host is cast to MainActivity in onAttach, and
 * onCreateView reads that reference, so the view must be built while the fragment is attached. On
 * screens whose size class is large or above, the logo is enlarged and the title set to text size
 * 27. Turning the switch off also records the time it was switched off.
 */
package com.LANROBEX.PlayStore.ModernForms.fragment;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.LANROBEX.PlayStore.ModernForms.R;
import com.LANROBEX.PlayStore.ModernForms.activity.MainActivity;
import com.LANROBEX.PlayStore.ModernForms.utils.AppUtils;
import com.LANROBEX.PlayStore.ModernForms.utils.PrefUtils;
import com.zentetec.light.common.view.SettingItemView;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class AppInfoFragment extends Fragment {

    private MainActivity mMainActivity;

    View mView;

    public AppInfoFragment() {
        // Required empty public constructor
    }

    public static AppInfoFragment newInstance() {
        AppInfoFragment fragment = new AppInfoFragment();
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_app_info, container, false);
        ImageView logo = mView.findViewById(R.id.imageView19);
        TextView title = mView.findViewById(R.id.textView16);
        SettingItemView sivVersion = mView.findViewById(R.id.siv_app_info_version);
        SettingItemView inAppUpdate = mView.findViewById(R.id.siv_in_app_update);

        // Uses the local screen-size check below rather than the AppUtils one.
        if (isTablet(mMainActivity)) {
            AppUtils.setIvLogoForTablet(logo);
            title.setTextSize(27);
        }

        try {
            // Looks up this app's own package; if the lookup throws NameNotFoundException, the row
            // shows "N/A" instead.
            PackageInfo pInfo = mMainActivity.getPackageManager().getPackageInfo(mMainActivity.getPackageName(), 0);
            String version = pInfo.versionName;
            long lastUpdateTime = pInfo.lastUpdateTime;
            SimpleDateFormat sdf = new SimpleDateFormat("MMMM dd, yyyy");
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(lastUpdateTime);
            sivVersion.setDesc(version);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            sivVersion.setDesc("N/A");
        }

        // The in-app update switch counts as on when the preference was never written.
        boolean isTurnOn = PrefUtils.readBoolean("key_switch_in_app_update", true);
        if (isTurnOn) {
            inAppUpdate.setSwitchChecked(true);
        } else {
            inAppUpdate.setSwitchChecked(false);
        }
        inAppUpdate.setSWOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PrefUtils.writeBoolean("key_switch_in_app_update", isChecked);
                if (!isChecked) {
                    // Only switching off stamps the time; switching back on keeps the previous
                    // close time.
                    PrefUtils.writeLong("key_switch_in_app_close_time", System.currentTimeMillis());
                }
            }
        });
        return mView;
    }

    private boolean isTablet(Context context) {
        // Masking screenLayout with SCREENLAYOUT_SIZE_MASK gives the size class. Large and xlarge
        // pass this test, while small and normal do not.
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }


    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        mMainActivity = (MainActivity) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mMainActivity = null;
    }
}
