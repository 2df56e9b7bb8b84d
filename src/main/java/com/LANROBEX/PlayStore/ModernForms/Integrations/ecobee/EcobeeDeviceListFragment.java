/*
 * Lists the devices returned by EcobeeManager and lets the user open fan settings for one device
 * or disconnect the account. The attached context is kept in mContext from onAttach to onDetach.
 * It feeds the manager, the progress overlay, the dialog, row inflation and navigation, so each of
 * these needs the fragment attached. setupView builds the overlay and starts the device fetch, and
 * the fetch callback installs a fresh adapter. Tapping a row name pushes the fan settings screen
 * with that row's position, and a confirmed disconnect pops this screen off the back stack.
 */
package com.LANROBEX.PlayStore.ModernForms.Integrations.ecobee;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import com.LANROBEX.PlayStore.ModernForms.MyApplication;
import com.LANROBEX.PlayStore.ModernForms.R;
import com.LANROBEX.PlayStore.ModernForms.activity.MainActivity;
import com.kaopiz.kprogresshud.KProgressHUD;

import java.util.List;

public class EcobeeDeviceListFragment extends Fragment {

    /**
     * Set in onAttach and cleared in onDetach; onCreate can read it because attachment comes
     * before creation.
     */
    private Context mContext;
    private EcobeeManager ecobeeManager;
    private KProgressHUD hud;
    private RecyclerView resultsView;
    private EcobeeDeviceListAdapter listAdapter;

    public EcobeeDeviceListFragment() {
        // Required empty public constructor
    }

    public static EcobeeDeviceListFragment newInstance() {
        EcobeeDeviceListFragment fragment = new EcobeeDeviceListFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ecobeeManager = EcobeeManager.getInstance(mContext);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_ecobee, container, false);
        setupView(view);
        return view;
    }

    private void setupView(View view) {
        // Built from the attached context; showLoading and hideLoading still check the activity
        // because a callback may arrive after detachment.
        this.hud = KProgressHUD.create(this.mContext)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setCancellable(false)
                .setAnimationSpeed(1)
                .setDimAmount(0.5f);
        resultsView = (RecyclerView) view.findViewById(R.id.ecobee_device_recycler);

        ImageView headerImage = (ImageView) view.findViewById(R.id.img_header_ecobee);
        TextView txt_title_ecobee = (TextView) view.findViewById(R.id.txt_title_ecobee);
        TextView txt_disconnect_ecobee = (TextView) view.findViewById(R.id.txt_disconnect_ecobee);

        // Only the screen size class is tested here, large or above, without the AppUtils phone
        // check that the pin screen uses.
        if (isTablet()) {
            ConstraintLayout.LayoutParams imageLayoutParams = (ConstraintLayout.LayoutParams) headerImage.getLayoutParams();
            // Header width becomes 66% of its constraint space, which takes effect only when the
            // layout sizes the image by a percent width constraint.
            imageLayoutParams.matchConstraintPercentWidth = 0.660f;
            headerImage.setLayoutParams(imageLayoutParams);

            txt_title_ecobee.setTextSize(22);
            txt_disconnect_ecobee.setTextSize(22);
        }

        txt_disconnect_ecobee.setClickable(true);
        txt_disconnect_ecobee.setOnClickListener(view1 -> promptToDisconnect());

        // Called from onCreateView, so the fetch starts while the view is being created;
        // resultsView is already bound when the callback uses it.
        refreshDeviceList();
    }


    private void showLoading() {
        if (this.hud != null) {
            if (getActivity() != null) {
                if (!getActivity().isFinishing()) {
                    this.hud.show();
                }
            }
        }
    }

    private void hideLoading() {
        if (this.hud != null) {
            if (getActivity() != null) {
                if (!getActivity().isFinishing()) {
                    this.hud.dismiss();
                }
            }
        }
    }

    /**
     * Each refresh replaces the adapter with a new one over the returned list; a null list gives
     * an adapter that reports zero items.
     */
    private void refreshDeviceList() {
        showLoading();
        ecobeeManager.getEcobeeDevices(devices -> {
            listAdapter = new EcobeeDeviceListAdapter(devices);
            resultsView.setAdapter(listAdapter);
            listAdapter.notifyDataSetChanged();
            hideLoading();
        });
    }

    private void doDisconnect() {
        // The callback pops this screen whatever the success flag says.
        EcobeeManager.getInstance(getContext()).removeExistingLinkInfo(success -> showIntegrationsScreen());
    }

    private void promptToDisconnect() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
        dialog.setTitle("Disconnect from Ecobee");
        dialog.setMessage("Are you sure you would like to disconnect from Ecobee?");
        dialog.setPositiveButton("YES", (dialogInterface, i) -> doDisconnect());
        // NO only cancels the dialog; the link is kept.
        dialog.setNegativeButton("NO", (dialogInterface, i) -> dialogInterface.cancel());
        dialog.show();
    }

    private void showIntegrationsScreen() {
        // After detach mContext is null, so the instanceof test fails and nothing is popped;
        // otherwise one back stack entry is popped.
        if (mContext instanceof MainActivity) {
            FragmentManager fragmentManager = ((MainActivity) mContext).getSupportFragmentManager();
            fragmentManager.popBackStack();
        }
    }

    private void showFanSettingsScreen(int position) {
        if (mContext instanceof MainActivity) {
            FragmentManager fragmentManager = ((MainActivity) mContext).getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.addToBackStack("EcobeeFanSettingsFragment");
            EcobeeFanSettingsFragment targetFragment = EcobeeFanSettingsFragment.newInstance();

            // The tapped row index travels under the key "position", and the target screen has to
            // read it with that same key.
            Bundle arguments = new Bundle();
            arguments.putInt("position", position);
            targetFragment.setArguments(arguments);

            transaction.replace(R.id.main_extra_framelayout, targetFragment);
            // This uses plain commit(), not the state-loss variant used on the pin screen, so it
            // throws if the activity has already saved its state.
            transaction.commit();
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.mContext = context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.mContext = null;
    }

    private boolean isTablet(){
        if ((MyApplication.getContext().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
            return true;
        }else{
            return false;
        }
    }

    private class EcobeeDeviceListAdapter extends RecyclerView.Adapter<EcobeeDeviceViewHolder> {

        private List<EcobeeDevice> ecobeeDevices;

        public EcobeeDeviceListAdapter(List<EcobeeDevice> ecobeeDevices) {
            this.ecobeeDevices = ecobeeDevices;
        }

        @NonNull
        @Override
        public EcobeeDeviceViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Inflates from mContext, so rows can be created only while the fragment is attached.
            LayoutInflater mInflater = LayoutInflater.from(mContext);
            View mainGroup = mInflater.inflate(R.layout.fragment_ecobee_list_item, parent, false);
            EcobeeDeviceViewHolder holder = new EcobeeDeviceViewHolder(mainGroup);

            return holder;
        }

        @Override
        public void onBindViewHolder(@NonNull EcobeeDeviceViewHolder holder, int position) {
            // With a null list getItemCount is 0, so no row reaches this point in normal binding.
            if (this.ecobeeDevices == null) {
                return;
            }
            EcobeeDevice ecobeeDevice = this.ecobeeDevices.get(position);
            // Each bind stores this row's device as the manager's selected device and hands over
            // the full list, so the stored selection is whichever row was bound last.
            ecobeeManager.setSelectedEcobeeDevice(ecobeeDevice);

            ecobeeManager.setecobeeDevicesList(ecobeeDevices);

            View txtEcobeeDeviceLayout = holder.view.findViewById(R.id.txt_ecboee_device_name);
            txtEcobeeDeviceLayout.setClickable(true);
            txtEcobeeDeviceLayout.setOnClickListener(view -> {
                // position is the index captured when this row was bound.
                showFanSettingsScreen(position);
            });

            if(isTablet()){
                // Row text goes up to 27 scaled pixels on large screens.
                holder.name.setTextSize(27);
            }

            holder.name.setText(ecobeeDevice.getName());
        }

        @Override
        public int getItemCount() {
            EcobeeDeviceListAdapter adapter = this;
            if (adapter.ecobeeDevices != null) {
                return adapter.ecobeeDevices.size();
            } else {
                return 0;
            }
        }
    }

    /**
     * Holds the row root and its name label; the label and the clickable view in onBindViewHolder
     * share the id txt_ecboee_device_name.
     */
    public static class EcobeeDeviceViewHolder extends RecyclerView.ViewHolder {
        private View view;
        private TextView name;

        public EcobeeDeviceViewHolder(View view) {
            super(view);

            this.view = view;
            this.name = (TextView) view.findViewById(R.id.txt_ecboee_device_name);
        }
    }
}
