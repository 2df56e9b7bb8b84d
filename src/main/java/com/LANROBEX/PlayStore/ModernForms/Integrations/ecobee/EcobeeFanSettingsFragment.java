/*
 * Shows and edits the fan settings of one thermostat, chosen by the position argument in
 * EcobeeManager's list. onCreateView wires up the switches, the seek bar and a horizontal fan row,
 * then requests the saved settings. The reply sets the assist switch, level and speed. It also
 * fills the fan row with the Realm devices whose client ids the reply lists, and stores those ids
 * in EcobeeManager for the picker. Each user change calls saveSettings, which sends the shown fan
 * ids with the current mode, level and speed. Assist and power modes switch each other off, and
 * further actions open the fan picker or unlink the thermostat.
 */
package com.LANROBEX.PlayStore.ModernForms.Integrations.ecobee;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.LANROBEX.PlayStore.ModernForms.Objects.DeviceObject;
import com.LANROBEX.PlayStore.ModernForms.R;
import com.LANROBEX.PlayStore.ModernForms.activity.MainActivity;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.List;

public class EcobeeFanSettingsFragment extends Fragment {
    private static final String TAG = EcobeeFanSettingsFragment.class.getSimpleName();
    /**
     * Level values sent to the settings service and compared against the level field.
     */
    private static final String ASSIST_LEVEL_HEAVY = "heavy";
    private static final String ASSIST_LEVEL_LIGHT = "light";
    private boolean enableAssistMode = false;
    private boolean enablePowerMode = false;
    /**
     * Written by updateUI. saveSettings builds the mode it sends from enableAssistMode instead of
     * this field.
     */
    private String mode = "assist";
    private String level = ASSIST_LEVEL_LIGHT;
    /**
     * Speed starts at 1, and the seek bar holds speed minus one, so progress 0 means speed 1.
     */
    private int fanSpeed = 1;
    private int mPosition;

    private ImageView switchAssist, switchPower, switchModeLight, switchModeHeavy;
    private View viewAssistModeDetail, viewPowerModeDetail;
    private SeekBar seekAssistSpeed;
    private Context mContext;
    private RecyclerView fanRecycler;
    private EcobeeDeviceRecyclerAdapter adapter;
    /**
     * Results from settingsRealm for the ids in the last settings reply. This stays null until
     * that reply arrives, and saveSettings reads it.
     */
    private RealmResults<DeviceObject> allDevices;
    private Realm settingsRealm;
    /**
     * True from resume or view-state restore until onSaveInstanceState. Settings replies that
     * arrive while it is false are dropped.
     */
    private boolean isFragmentActive;

    public static EcobeeFanSettingsFragment newInstance() {
        return new EcobeeFanSettingsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Defaults to 0, the first thermostat in the list.
            mPosition = getArguments().getInt("position", 0);
            Log.d(TAG, "onCreate: position=" + mPosition);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_ecobee_device_settings, container, false);

        // setupView must run first, because the reply to loadSettings toggles switches and the
        // seek bar that setupView looks up.
        setupView(view);
        loadSettings();

        return view;
    }



    private void setupView(View rootView) {
        fanRecycler = rootView.findViewById(R.id.ecobee_fan_recycler);
        adapter = new EcobeeDeviceRecyclerAdapter(mContext);
        LinearLayoutManager layoutManager = new LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false);
        fanRecycler.setLayoutManager(layoutManager);
        fanRecycler.setAdapter(adapter);

        viewAssistModeDetail = rootView.findViewById(R.id.detail_assist_mode);
        // Initial visibility and switch images follow the current fields, which keep their values
        // when the view is rebuilt on this same fragment.
        viewAssistModeDetail.setVisibility(enableAssistMode ? View.VISIBLE : View.GONE);

        viewPowerModeDetail = rootView.findViewById(R.id.detail_power_mode);
        viewPowerModeDetail.setVisibility(enablePowerMode ? View.VISIBLE : View.GONE);

        switchAssist = rootView.findViewById(R.id.switch_assist_mode);
        switchAssist.setImageResource(enableAssistMode ? R.drawable.warm_switch : R.drawable.switch_grey);
        // An assist click flips assist, switches power off if it was on, then saves. Turning
        // assist on while power is on therefore leaves only assist on.
        switchAssist.setOnClickListener(v -> {
            toggleAssistMode();
            if (enablePowerMode) {
                togglePowerMode();
            }
            saveSettings();
        });

        switchPower = rootView.findViewById(R.id.switch_power_mode);
        switchPower.setImageResource(enablePowerMode ? R.drawable.warm_switch : R.drawable.switch_grey);
        // The power switch changes local state and the exclusivity. It sends a save only when it
        // turns assist off.
        switchPower.setOnClickListener(v -> {
            togglePowerMode();
            if (enableAssistMode) {
                toggleAssistMode();
                saveSettings();
            }
        });

        switchModeLight = viewAssistModeDetail.findViewById(R.id.switch_light_mode);
        boolean isLightOn = ASSIST_LEVEL_LIGHT.equals(level);
        switchModeLight.setImageResource(isLightOn ? R.drawable.warm_switch : R.drawable.switch_grey);
        // Each level switch sets the level, redraws both switches so that exactly one is lit, and
        // saves.
        switchModeLight.setOnClickListener(v -> {
            level = ASSIST_LEVEL_LIGHT;
            toggleAssistModeFanSpeed();
            saveSettings();
        });

        switchModeHeavy = viewAssistModeDetail.findViewById(R.id.switch_heavy_mode);
        boolean isHeavyOn = ASSIST_LEVEL_HEAVY.equals(level);
        switchModeHeavy.setImageResource(isHeavyOn ? R.drawable.warm_switch : R.drawable.switch_grey);
        switchModeHeavy.setOnClickListener(v -> {
            level = ASSIST_LEVEL_HEAVY;
            toggleAssistModeFanSpeed();
            saveSettings();
        });

        seekAssistSpeed = viewAssistModeDetail.findViewById(R.id.seek_fan_speed);
        // The default speed of 1 maps to progress 0.
        seekAssistSpeed.setProgress(fanSpeed - 1);
        seekAssistSpeed.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // For example, progress 2 gives speed 3. A setProgress call from updateUI also
                // lands here with fromUser false, which updates fanSpeed without sending a save.
                fanSpeed = progress + 1;
                if (fromUser) {
                    saveSettings();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        rootView.findViewById(R.id.layout_add_remove_fan).setOnClickListener(v -> {
            showFanPicker();
        });

        rootView.findViewById(R.id.layout_add_remove_ecobee_device).setOnClickListener(v -> {
            promptToDisconnect();
        });
    }

    private void doDisconnect() {
        // The thermostat is looked up inside the completion callback of removeExistingLinkInfo,
        // and that callback's success flag is not checked.
        EcobeeManager.getInstance(mContext).removeExistingLinkInfo(isSuccess -> {
            List<EcobeeDevice> devices = EcobeeManager.getInstance(mContext).getecobeeDevicesList();
            EcobeeDevice selectedDevice = null;
            if (devices != null && devices.size() > mPosition) {
                selectedDevice = devices.get(mPosition);
            }
            // Pops this screen whatever the response is.
            EcobeeNetworkCenter.ThermostatTaskHandler settingsHandler = response -> {
                if (getFragmentManager() != null) {
                    getFragmentManager().popBackStack();
                }
            };
            if (selectedDevice != null) {
                EcobeeNetworkCenter.getInstance().removeDeviceLink(selectedDevice.getId(), settingsHandler);
            } else {
                Toast.makeText(mContext, "No Ecooee device selected.", Toast.LENGTH_LONG).show();
            }
        });
    }



    private void promptToDisconnect() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle("Unlink Thermostat");
        builder.setMessage("Are you sure you would like to unlink this thermostat?");
        // Only YES unlinks; NO just cancels the dialog.
        builder.setPositiveButton("YES", (dialog, which) -> {
            doDisconnect();
        });
        builder.setNegativeButton("NO", (dialog, which) -> {
            dialog.cancel();
        });

        builder.show();
    }

    private void saveSettings() {
        List<EcobeeDevice> devices = EcobeeManager.getInstance(mContext).getecobeeDevicesList();
        EcobeeDevice selectedDevice = null;
        if (devices != null && devices.size() > mPosition) {
            selectedDevice = devices.get(mPosition);
        }

        // Nothing is sent without a thermostat id.
        if (selectedDevice == null || selectedDevice.getId() == null) {
            Toast.makeText(mContext, "No Ecooee device selected.", Toast.LENGTH_LONG).show();
            return;
        }
        String selectedDeviceId = selectedDevice.getId();

        List<String> fanIds = new ArrayList<>();
        // copyFromRealm returns detached copies, so the client ids are read from plain objects
        // after this temporary instance has been closed. This relies on allDevices having been
        // filled by the reply to loadSettings.
        Realm realm = Realm.getDefaultInstance();
        List<DeviceObject> managedObjects = realm.copyFromRealm(allDevices);
        realm.close();
        for (DeviceObject object : managedObjects) {
            fanIds.add(object.getClientId());
        }
        String[] fans = new String[fanIds.size()];
        // The reply is ignored, because the UI already shows the new state.
        EcobeeNetworkCenter.ThermostatTaskHandler settingsHandler = response -> {};
        // The mode sent is either assist or disabled, taken from the assist switch alone. Power
        // mode is not part of the request.
        String mode = enableAssistMode ? "assist" : "disabled";
        EcobeeNetworkCenter.getInstance()
                .saveEcobeeDeviceSettings(fanIds.toArray(fans), selectedDeviceId, mode, level, fanSpeed, settingsHandler);
    }

    private void loadSettings() {
        List<EcobeeDevice> devices = EcobeeManager.getInstance(mContext).getecobeeDevicesList();
        EcobeeDevice selectedDevice = null;
        if (devices != null && devices.size() > mPosition) {
            selectedDevice = devices.get(mPosition);
        }

        if (selectedDevice == null || selectedDevice.getId() == null) {
            Toast.makeText(mContext, "No Ecooee device selected.", Toast.LENGTH_LONG).show();
            return;
        }
        EcobeeNetworkCenter.ThermostatTaskHandler settingsHandler = response -> {
            // Drops replies once the activity is gone or finishing, or after state has been saved.
            if (getActivity() == null || getActivity().isFinishing() || !isFragmentActive) {
                return;
            }
            try {
                if (response != null) {
                    String mode = response.getFanMode();
                    String level = response.getFanLevel();
                    Integer speed = response.getFanSpeed();

                    // A null speed skips updateUI, so the mode and level from that reply are not
                    // applied either.
                    if (speed != null) {
                        updateUI(mode, level, speed);
                    }

                    // Opened once and reused across replies. It is closed in onDestroy, which also
                    // makes allDevices unusable.
                    if (settingsRealm == null) {
                        settingsRealm = Realm.getDefaultInstance();
                    }
                    // Only devices that are both in the local Realm and listed in the reply are
                    // shown. Ids missing locally are left out of the row, and so out of later
                    // saves.
                    allDevices = settingsRealm.where(DeviceObject.class)
                            .in("clientId", response.getDevices()).findAll();
                    adapter.setAllDevices(allDevices);
                    // Stored so that EcobeeFanPickerFragment preselects these ids.
                    EcobeeManager.getInstance(getActivity().getApplicationContext())
                            .setSelectedFanIds(response.getDevices());
                }
                Log.d(TAG, "loadSettings: response=" + response);
            } catch (Exception e) {
                // Any error while applying the reply is printed, and the screen keeps its current
                // state.
                e.printStackTrace();
            }
        };

        EcobeeNetworkCenter.getInstance().loadEcobeeDeviceSettings(selectedDevice.getId(), settingsHandler);
    }

    private void updateUI(String mode, String level, int fanSpeed) {
        this.mode = mode;
        this.level = level;
        // This only switches assist on; a reply with another mode never turns it off. The mode and
        // level fields are overwritten before this check either way.
        if ("assist".equals(mode) && !enableAssistMode) {
            toggleAssistMode();
            toggleAssistModeFanSpeed();
            // This fires onProgressChanged with fromUser false, which sets the fanSpeed field.
            seekAssistSpeed.setProgress(fanSpeed - 1);
        }
    }

    /**
     * Each toggle flips its flag and keeps the switch image and the detail panel in step with it.
     */
    private void togglePowerMode() {
        enablePowerMode = !enablePowerMode;
        switchPower.setImageResource(enablePowerMode ? R.drawable.warm_switch : R.drawable.switch_grey);
        viewPowerModeDetail.setVisibility(enablePowerMode ? View.VISIBLE : View.GONE);
    }

    private void toggleAssistMode() {
        enableAssistMode = !enableAssistMode;
        switchAssist.setImageResource(enableAssistMode ? R.drawable.warm_switch : R.drawable.switch_grey);
        viewAssistModeDetail.setVisibility(enableAssistMode ? View.VISIBLE : View.GONE);
    }

    private void toggleAssistModeFanSpeed() {
        switchModeLight.setImageResource(ASSIST_LEVEL_LIGHT.equals(level)
                ? R.drawable.warm_switch : R.drawable.switch_grey);
        switchModeHeavy.setImageResource(ASSIST_LEVEL_HEAVY.equals(level)
                ? R.drawable.warm_switch : R.drawable.switch_grey);
    }

    private void showFanPicker() {
        // Does nothing unless the fragment is attached to MainActivity.
        if (mContext instanceof MainActivity) {
            Bundle args = new Bundle();
            args.putInt("position", mPosition);
            FragmentTransaction transaction = ((MainActivity) mContext).getSupportFragmentManager().beginTransaction();
            // Added to the back stack so that back, or the picker's popBackStack, returns here.
            // The same position is passed so the picker saves to this thermostat.
            transaction.addToBackStack("EcobeeFanPickerFragment");
            EcobeeFanPickerFragment fragment = EcobeeFanPickerFragment.newInstance();
            fragment.setArguments(args);
            transaction.replace(R.id.main_extra_framelayout, fragment);
            transaction.commit();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        isFragmentActive = true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // After state has been saved, the reply handler must not touch the UI.
        isFragmentActive = false;
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        isFragmentActive = true;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closing this realm makes allDevices unusable as the fragment goes away.
        if (settingsRealm != null) {
            settingsRealm.close();
            settingsRealm = null;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mContext = null;
    }
}
