/*
 * Shows every DeviceObject in the default Realm as a four-column grid of tiles, with the fan ids
 * that EcobeeManager currently holds preselected. Tapping tiles toggles ids in the adapter's list
 * and marks the screen as changed. Save sends the selected ids together with the id of the
 * thermostat at the position given in the arguments, and leaves the screen when the reply is
 * non-null. Back, from either the header button or the hardware key, asks whether to save if any
 * tile was tapped, and otherwise goes straight back. The Realm opened for the grid stays open
 * until onDestroy so the results behind the adapter remain usable.
 */
package com.LANROBEX.PlayStore.ModernForms.Integrations.ecobee;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.LANROBEX.PlayStore.ModernForms.Objects.DeviceObject;
import com.LANROBEX.PlayStore.ModernForms.R;
import com.LANROBEX.PlayStore.ModernForms.listener.OnSingleClickListener;
import com.LANROBEX.PlayStore.ModernForms.utils.AppUtils;
import com.zentetec.light.common.BaseFragment;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class EcobeeFanPickerFragment extends BaseFragment {
    private Context mContext;
    private EcobeeDeviceRecyclerAdapter adapter;
    /**
     * Index into EcobeeManager's thermostat list, read from the "position" argument. It is 0 when
     * no arguments are given.
     */
    private int mPosition;
    /**
     * Set by any tile tap, even one that undoes an earlier tap, so the save prompt can appear when
     * nothing has changed overall.
     */
    private boolean isSelectOne = false;
    /**
     * Owns the RealmResults shown by the adapter, and is closed in onDestroy.
     */
    private Realm mRealm;

    public static EcobeeFanPickerFragment newInstance() {
        return new EcobeeFanPickerFragment();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_device_picker;
    }

    @Override
    protected void initViews() {
        RecyclerView recycler = (RecyclerView) findView(R.id.ecobee_fan_picker_recycler);

        adapter = new EcobeeDeviceRecyclerAdapter(mContext);

        // Closes any instance left from an earlier initViews before opening a new one, so repeated
        // calls don't leave instances open.
        if (mRealm != null && !mRealm.isClosed()) {
            mRealm.close();
        }
        mRealm = Realm.getDefaultInstance();
        RealmResults<DeviceObject> allDevices = mRealm.where(DeviceObject.class).findAll();
        adapter.setAllDevices(allDevices);

        List<String> list = new ArrayList<>();
        // Copied into a new ArrayList because the adapter changes its selection list in place.
        String[] selectedIds = EcobeeManager.getInstance(mContext).getSelectedFanIds();
        if (selectedIds != null) {
            Collections.addAll(list, selectedIds);
        }
        adapter.setSelectedDevices(list);
        // Four tiles per row.
        recycler.setLayoutManager(new GridLayoutManager(mContext, 4));
        recycler.setAdapter(adapter);

        TextView btSave = (TextView) findView(R.id.bt_ecobee_save);
        btSave.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                saveDevicesAndReturn();
            }
        });

        if (AppUtils.isTablet()) {
            ImageView iv_led_background_pic_tab = (ImageView) findView(R.id.iv_led_background_pic_tab);
            AppUtils.setIvLogoForTablet(iv_led_background_pic_tab);
        }

        ImageView btBack = (ImageView) findView(R.id.bt_ecobee_back);
        btBack.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                perforBackCheck();
            }
        });

        adapter.SetOnItemClickListener(new EcobeeDeviceRecyclerAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View v, int position) {
                isSelectOne=true;
            }
        });
    }


    /**
     * Discard leaves without saving through the activity's back handling. Save runs the same path
     * as the save button.
     */
    private void perforBackCheck(){
        if (isSelectOne) {
            showMsgDialog("Save Changes?", "You changed the selected devices.",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            saveDevicesAndReturn();
                        }
                    }, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if (getActivity() != null) {
                                getActivity().onBackPressed();
                            }
                        }
                    }, false, "Save", "Discard");
        } else {
            if (getActivity() != null) {
                getActivity().onBackPressed();
            }
        }
    }
    @Override
    public void onResume() {
        super.onResume();
        if (getView() != null) {
            // The key listener only receives keys while the root view has focus, so the view is
            // made focusable in touch mode and asked for focus.
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Back is consumed on ACTION_DOWN only. Returning false for the matching
                    // ACTION_UP and for other keys lets normal handling continue.
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            perforBackCheck();
                            return true;
                        } else {
                            return false;
                        }
                    } else {
                        return false;
                    }
                }
            });
        }
    }
    @Override
    protected void lazyFetchData() { }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mPosition = getArguments().getInt("position");
        }
    }

    private void saveDevicesAndReturn() {
        List<String> selectedFanIds = adapter.getSelectedDevices();
        // Sized to the selection so that toArray fills this array. With nothing selected, an empty
        // array is sent.
        String[] selectedFanIdsArray = new String[selectedFanIds.size()];
        // A non-null response pops this picker off the back stack, and a null one shows a toast.
        // getFragmentManager and getContext are checked because the reply may arrive after the
        // fragment has detached.
        EcobeeNetworkCenter.ThermostatTaskHandler settingsHandler = response -> {
            if (response != null) {
                if (getFragmentManager() != null) {
                    getFragmentManager().popBackStack();
                }
            } else if (getContext() != null) {
                Toast.makeText(getContext(), "Unable to save settings.", Toast.LENGTH_LONG).show();
            }
        };

        List<EcobeeDevice> devices = EcobeeManager.getInstance(mContext).getecobeeDevicesList();
        EcobeeDevice selectedDevice = null;
        // Bounds check: with 2 thermostats and mPosition 2, no device is chosen and the save is
        // refused below.
        if (devices != null && devices.size() > mPosition) {
            selectedDevice = devices.get(mPosition);
        }

        // No request is sent without a thermostat id.
        if (selectedDevice == null || TextUtils.isEmpty(selectedDevice.getId())) {
            Toast.makeText(getContext(), "No Ecobee device selected.", Toast.LENGTH_LONG).show();
            return;
        }
        EcobeeNetworkCenter.getInstance().saveEcobeeDevices(selectedFanIds.toArray(selectedFanIdsArray),
                selectedDevice.getId(), settingsHandler);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // mContext is used for the adapter and the EcobeeManager lookups, and becomes null once
        // the fragment detaches.
        mContext = context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mContext = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mRealm != null && !mRealm.isClosed()) {
            mRealm.close();
        }
        mRealm = null;
    }
}
