/*
 * Shows the users with whom devices have been shared, as one row per distinct recipient read from
 * Realm, and hands add and edit actions to the hosting MainActivity. The Realm instance lives from
 * onCreate to onDestroy, and so does a local broadcast receiver that re-runs the query and redraws
 * the whole list when "SharedDevicesHaveUpdated" arrives. The fragment and its adapter hold the
 * same query results. A tapped row position is looked up in the fragment's copy to find the
 * recipient to edit. mContext is set in onAttach and cleared in onDetach, which limits when the
 * host can be called.
 */
package com.LANROBEX.PlayStore.ModernForms.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.LANROBEX.PlayStore.ModernForms.MyApplication;
import com.LANROBEX.PlayStore.ModernForms.Objects.SharedDeviceObject;
import com.LANROBEX.PlayStore.ModernForms.R;
import com.LANROBEX.PlayStore.ModernForms.activity.MainActivity;
import com.LANROBEX.PlayStore.ModernForms.listener.OnSingleClickListener;
import com.LANROBEX.PlayStore.ModernForms.utils.AppUtils;
import com.zentetec.light.common.utils.OnClickUtils;

import io.realm.Realm;
import io.realm.RealmResults;

/**
 * Add User, User List
 */
public class UsersFragment extends Fragment implements View.OnClickListener {

    RecyclerView usersRecycler;
    UsersRecyclerAdapter adapter;
    View mView;
    Button addUserButton;
    /**
     * Replaced on every broadcast. The row click handler reads this field, so it always indexes
     * the list most recently handed to the adapter.
     */
    RealmResults<SharedDeviceObject> allSharedDevices;
    private Context mContext;
    /**
     * Both queries run on this instance, so it must stay open while the receiver is registered.
     */
    private Realm realm;


    // Reloads the user list when shared devices have been updated
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("UsersFragment:", "\uD83D\uDCE2\uD83D\uDCE2\uD83D\uDCE2\uD83D\uDCE2\uD83D\uDCE2\uD83D\uDCE2\uD83D\uDCE2\uD83D\uDCE2\uD83D\uDCE2\uD83D\uDCE2\uD83D\uDCE2\uD83D\uDCE2\uD83D\uDCE2\uD83D\uDCE2\uD83D\uDCE2\uD83D\uDCE2\uD83D\uDCE2\uD83D\uDCE2\uD83D\uDCE2");
            Log.d("UsersFragment:", "|                                       |");
            Log.d("UsersFragment:", "Got a Notification that Shared Devices has been updated!");
            Log.d("UsersFragment:", "|                                       |");
            Log.d("UsersFragment:", "\uD83D\uDCE2\uD83D\uDCE2\uD83D\uDCE2\uD83D\uDCE2\uD83D\uDCE2\uD83D\uDCE2\uD83D\uDCE2\uD83D\uDCE2\uD83D\uDCE2\uD83D\uDCE2\uD83D\uDCE2\uD83D\uDCE2\uD83D\uDCE2\uD83D\uDCE2\uD83D\uDCE2\uD83D\uDCE2\uD83D\uDCE2\uD83D\uDCE2\uD83D\uDCE2");
            // The distinct filter on recipient merges several shared devices with one recipient
            // into a single row. For example, three devices shared with the same recipient give
            // one entry, so positions count users, not devices.
            allSharedDevices = realm.where(SharedDeviceObject.class).distinct("recipient").findAll();
            // A broadcast can arrive after onCreate but before onCreateView has built the adapter.
            // The redraw is then skipped, and onCreateView runs its own query anyway.
            if (adapter != null) {
                adapter.setAllDevices(allSharedDevices);
                adapter.notifyDataSetChanged();
            }

        }
    };

    public static UsersFragment newInstance() {
        UsersFragment fragment = new UsersFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Realm is opened before the receiver is registered because onReceive queries it. mContext
        // is already set here because onAttach runs before onCreate.
        realm = Realm.getDefaultInstance();
        LocalBroadcastManager.getInstance(mContext).registerReceiver(
                mMessageReceiver,
                new IntentFilter("SharedDevicesHaveUpdated"));
    }

    @Override
    public void onDestroy() {
        // The receiver is unregistered before Realm closes, so no late broadcast queries a closed
        // instance.
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mMessageReceiver);
        realm.close();
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_users, container, false);
        addUserButton = mView.findViewById(R.id.users_add_user_button);

        ImageView statsImage = (ImageView) mView.findViewById(R.id.imageView26);
        // On tablets the logo is resized and the add button text is set to 25.
        if(isTablet()) {
            AppUtils.setIvLogoForTablet(statsImage);

            addUserButton.setTextSize(25);
        }

        addUserButton.setOnClickListener(this);
        usersRecycler = mView.findViewById(R.id.users_user_recyclerview);
        adapter = new UsersRecyclerAdapter();
        // The same result object goes to the adapter, so row positions and click positions refer
        // to the same list.
        allSharedDevices = realm.where(SharedDeviceObject.class).distinct("recipient").findAll();
        adapter.setAllDevices(allSharedDevices);


        adapter.SetOnItemClickListener((view, position) -> {
            if(allSharedDevices != null) {
                // The position comes from the adapter, whose list matches this field, so the index
                // points to the tapped row.
                SharedDeviceObject deviceObject = (SharedDeviceObject) allSharedDevices.get(position);
                if (deviceObject != null) {

                    // Only a MainActivity host receives the edit request. After onDetach, mContext
                    // is null, so the check fails and nothing is called.
                    if (mContext instanceof MainActivity) {
                        ((MainActivity) mContext).didClickEditUser(deviceObject.realmGet$recipient());
                    }

                }
            }
        });

        // A span count of 1 gives a single-column list.
        GridLayoutManager layoutManager = new GridLayoutManager(mContext, 1);
        usersRecycler.setLayoutManager(layoutManager);
        usersRecycler.setAdapter(adapter);

        return mView;
    }

    @Override
    public void onClick(View view) {
        if (view == addUserButton) {


            // OnClickUtils.isFastClick reports a tap too soon after the previous one, and such
            // taps are ignored so the add screen isn't requested twice.
            if (OnClickUtils.isFastClick()) {
                return;
            }

            Log.d("UsersFragment:", "Did Click Add User Button from Users");
            if (mContext instanceof MainActivity) {
                ((MainActivity) mContext).didClickAddUser();
            }
        }
    }

    public static class UsersRecyclerAdapter extends RecyclerView.Adapter<UsersRecyclerAdapter.ViewHolder> {
        OnItemClickListener mItemClickListener;
        RealmResults<SharedDeviceObject> allSharedDevices;
        /**
         * -1 stands for no selection. setSelectedIndex stores a new value and rebinds every row.
         */
        int selectedIndex = -1;

        public void setAllDevices(RealmResults<SharedDeviceObject> allDevices) {
            allSharedDevices = allDevices;
        }

        public void setSelectedIndex(int selectedIndex) {
            this.selectedIndex = selectedIndex;
            notifyDataSetChanged();
        }


        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.users_item_layout, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(UsersRecyclerAdapter.ViewHolder viewHolder, final int i) {
            // Any exception during binding is printed and swallowed, so one bad row does not stop
            // the list from drawing.
            try {


                if(allSharedDevices != null) {
                    SharedDeviceObject deviceObject = (SharedDeviceObject) allSharedDevices.get(i);
                    if (deviceObject != null) {

                         /*
                                Update UI
                                */
                        viewHolder.userName.setText(deviceObject.getRecipientName());
                        viewHolder.userEmail.setText(deviceObject.getRecipient());


                    }
                }

            }

            catch (Exception e) {
                e.printStackTrace();
            }

        }

        @Override
        public int getItemCount() {
            // Before setAllDevices is called, the list counts as empty.
            if (allSharedDevices != null) {
                return allSharedDevices.size();
            }
            return 0;
        }

        public void SetOnItemClickListener(final OnItemClickListener mItemClickListener) {
            this.mItemClickListener = mItemClickListener;
        }

        public class ViewHolder extends RecyclerView.ViewHolder {

            private TextView userName;
            private TextView userEmail;

            public ViewHolder(View itemView) {
                super(itemView);

                userEmail = itemView.findViewById(R.id.userEmail_textview);
                userName = itemView.findViewById(R.id.userName_textview);


                itemView.setOnClickListener(new OnSingleClickListener() {

                    @Override
                    public void onSingleClick(View v) {
                        // Taps do nothing until SetOnItemClickListener has been called, or while the
                        // position is unknown.
                        if (mItemClickListener != null && getAdapterPosition() != RecyclerView.NO_POSITION)
                            mItemClickListener.onItemClick(v, getAdapterPosition());
                    }
                });
            }
        }
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }



    private boolean isTablet() {
        // Both tests must pass. The screen size class is masked out of screenLayout and compared
        // with at least LARGE, so large and xlarge screens qualify when AppUtils.isNotLargePhone
        // also holds.
        return AppUtils.isNotLargePhone()
                && (MyApplication.getContext().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept for the host checks and for LocalBroadcastManager in onCreate and onDestroy.
        mContext = context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing this makes the MainActivity checks fail after detach, so no add or edit call
        // reaches a host that is gone.
        mContext = null;
    }
}
