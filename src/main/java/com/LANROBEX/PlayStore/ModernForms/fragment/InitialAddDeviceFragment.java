package com.LANROBEX.PlayStore.ModernForms.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.LANROBEX.PlayStore.ModernForms.R;
import com.LANROBEX.PlayStore.ModernForms.activity.UtilitesActivity;

/**
 * First page of the add-device and utilities flows: step one (get the fan ready) and step two
 * (join the fan's Wi-Fi network). Meanwhile the host activity polls the fan's access point and
 * moves on by itself once the phone is on it. In the utilities flow the host's close button and
 * logo are shown again here, after the pairing pages hid them.
 */
@SuppressWarnings("deprecation")
public class InitialAddDeviceFragment extends Fragment {
    private static final int STEP_COUNT = 2;

    private ViewPager viewPager;
    private Button nextButton;

    public InitialAddDeviceFragment() {
    }

    public static InitialAddDeviceFragment newInstance() {
        return new InitialAddDeviceFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_initial_add_device, container, false);
        viewPager = view.findViewById(R.id.initial_add_viewpager);
        nextButton = view.findViewById(R.id.initial_add_next_button);

        viewPager.setAdapter(new FragmentPagerAdapter(getChildFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @NonNull
            @Override
            public Fragment getItem(int position) {
                return position == 0 ? AddDeviceStepOne.newInstance() : AddDeviceStepTwo.newInstance();
            }

            @Override
            public int getCount() {
                return STEP_COUNT;
            }
        });
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updateButton(position);
            }
        });
        nextButton.setOnClickListener(v -> {
            if (viewPager.getCurrentItem() < STEP_COUNT - 1) {
                viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
            } else {
                startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
            }
        });
        updateButton(viewPager.getCurrentItem());
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() instanceof UtilitesActivity) {
            ((UtilitesActivity) getActivity()).showDissAndLogo();
        }
    }

    private void updateButton(int position) {
        nextButton.setText(position < STEP_COUNT - 1 ? R.string.initial_add_next : R.string.initial_add_wifi_settings);
    }
}
