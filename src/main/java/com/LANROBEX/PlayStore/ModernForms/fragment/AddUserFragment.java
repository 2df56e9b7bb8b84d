package com.LANROBEX.PlayStore.ModernForms.fragment;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.LANROBEX.PlayStore.ModernForms.NetworkCenter;
import com.LANROBEX.PlayStore.ModernForms.Objects.DeviceObject;
import com.LANROBEX.PlayStore.ModernForms.R;
import com.LANROBEX.PlayStore.ModernForms.activity.MainActivity;
import com.LANROBEX.PlayStore.ModernForms.utils.AppUtils;
import com.LANROBEX.PlayStore.ModernForms.utils.BitmapUtils;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.zentetec.light.common.utils.OnClickUtils;

import io.realm.Realm;
import io.realm.RealmResults;

import java.io.File;
import java.util.ArrayList;

/**
 * Invite form. It takes a full name and an email address typed twice, and a set of this account's
 * non-shared devices picked from a horizontal list.
 */
public class AddUserFragment extends Fragment implements View.OnClickListener {

    // Configure Recyclerview
    public interface OnItemClickListener{
        public void onItemClick(View view, int position);
    }

    public class DeviceRecyclerAdapter extends RecyclerView.Adapter<DeviceRecyclerAdapter.ViewHolder> {

        public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            private TextView deviceName;
            private ImageView deviceImage;

            public ViewHolder(View itemView) {
                super(itemView);

                deviceImage =  itemView.findViewById(R.id.device_item_imageview);
                deviceName =  itemView.findViewById(R.id.device_item_textview);

                itemView.setOnClickListener(this);
            }

            @Override
            public void onClick(View view) {
                // The listener must be set before the first tap. The position is the adapter's
                // current one. A tap is ignored while it is NO_POSITION (-1), that is while the
                // row is detached or waiting for layout.
                if (this.getAdapterPosition() != RecyclerView.NO_POSITION) {
                    mItemClickListener.onItemClick(view, this.getAdapterPosition());
                }
            }
        }

        RealmResults<DeviceObject> allDevices;
        int selectedIndex = -1;
        OnItemClickListener mItemClickListener;

        public void setAllDevices(RealmResults<DeviceObject> allDevices) {
            this.allDevices = allDevices;
        }

        public void setSelectedIndex(int selectedIndex) {
            this.selectedIndex = selectedIndex;
            notifyDataSetChanged();
        }

        @Override
        public AddUserFragment.DeviceRecyclerAdapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.device_item_two_layout, viewGroup, false);

            AddUserFragment.DeviceRecyclerAdapter.ViewHolder viewHolder = new AddUserFragment.DeviceRecyclerAdapter.ViewHolder(view);
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(AddUserFragment.DeviceRecyclerAdapter.ViewHolder viewHolder, int position) {
            try {
                // Holders are recycled, so clear the last device's image and ring first. Otherwise
                // that image stays while a download runs or when the object key is empty.
                viewHolder.deviceImage.setImageDrawable(null);
                viewHolder.deviceImage.setBackground(null);

                // Convert dp to px and multiple by the screen density
                DisplayMetrics dm = getResources().getDisplayMetrics();

                DeviceObject devObj = allDevices.get(position);
                viewHolder.deviceImage.setTag(devObj.getObjectKey());

                GradientDrawable circle = new GradientDrawable();
                circle.setColor(Color.BLACK);  // Black background
                // dp to px, e.g. a density of 2.0 gives a 60 px corner radius.
                circle.setCornerRadius(30 * dm.density);

                viewHolder.deviceName.setText(devObj.getDeviceName());

                // Only devices with an object key get an image. Use a cached file if it exists, or
                // else fetch it.
                if (!TextUtils.isEmpty(devObj.realmGet$objectKey())) {
                    File aFile = BitmapUtils.getImageFile(devObj.realmGet$objectKey());
                    if ((aFile != null) && (aFile.exists())) {

                        // Generate Circular Bitmap Image
                        Drawable cropImage = BitmapUtils.getRoundedBitmap(aFile.getAbsolutePath());
                        viewHolder.deviceImage.setImageDrawable(cropImage);
                    } else {
                        downloadImageForDevice(devObj, viewHolder.deviceImage);
                    }
                }

                // Check for selected item
                if (selectedObjects.contains(devObj.getClientId())) {
                    // The stroke width is 3 raw pixels, not dp. The selected colour matches the
                    // label's #6fcddd.
                    circle.setStroke(3, 0xFF6FCDDD);
                    viewHolder.deviceName.setTextColor(Color.parseColor("#6fcddd"));
                } else {
                    circle.setStroke(3, Color.WHITE);
                    viewHolder.deviceName.setTextColor(Color.parseColor("#ffffff"));
                }

                viewHolder.deviceImage.setBackground(circle);
                // The 3 px padding keeps the image inside the 3 px ring.
                viewHolder.deviceImage.setPadding(3, 3, 3, 3);
            }catch (Exception e) {
                e.printStackTrace();
            }
        }

        public void downloadImageForDevice(DeviceObject devObj, ImageView devicesImageView) {

            // Precheck for devObj and Bucket Key and Object Key.
            if ((devObj == null) || (devObj.getBucketKey() == null) || (devObj.getObjectKey() == null)) {
                return;
            }

            final String objectKey = devObj.getObjectKey();
            NetworkCenter.downloadImageFromS3ForObject(devObj, new NetworkCenter.DownloadImageCompletionHandler() {
                @Override
                public void onCompletion(boolean success, String imagePath) {

                    // The download can finish after detach or after the state is saved, so drop
                    // the result then.
                    if ((mMainActivity == null) || ( mMainActivity.isFinishing() ) || (isFragmentActive == false)) {
                        return;
                    }

                    if (success && objectKey.equals(devicesImageView.getTag())) {
                        if (mMainActivity != null) {
                            // Set the Circular Image to the specified view
                            devicesImageView.setImageDrawable(BitmapUtils.getRoundedBitmap(imagePath));
                        }
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            // setAllDevices must run before the adapter is attached, or this throws.
            return allDevices.size();
        }

        public void SetOnItemClickListener(final OnItemClickListener mItemClickListener) {
            this.mItemClickListener = mItemClickListener;
        }
    }
    // DeviceRecycler - END

    public static AddUserFragment newInstance() {
        return new AddUserFragment();
    }

    // Stores the Main Activity to shorten the code any time we need to use it instead of typing out the entire line.
    private MainActivity mMainActivity;
    /**
     * Client ids of the chosen devices. It is rebuilt in onCreateView, so the selection does not
     * survive the view being recreated.
     */
    ArrayList<String> selectedObjects;
    
    View mView;
    AddUserFragment.DeviceRecyclerAdapter adapter;
    RealmResults<DeviceObject> allDevices;
    private Realm realm;
    /**
     * True from onAttach to onDetach, except between onSaveInstanceState and onViewStateRestored
     * or onStart.
     * Async callbacks check it before touching the UI.
     */
    private boolean isFragmentActive;

    // Prompt
    KProgressHUD hud;

    EditText fullName;
    EditText email;
    EditText confirmEmail;

    RecyclerView devicesView;
    Button sendButton;

    public AddUserFragment() {
        // Required empty public constructor
    }

    // METHODS - BEGIN
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mView = inflater.inflate(R.layout.fragment_add_user, container, false);
		
        sendButton = mView.findViewById(R.id.invite_send_button);
        sendButton.setOnClickListener(this);

        devicesView = mView.findViewById(R.id.invite_devices_recyclerview);
        fullName = mView.findViewById(R.id.invite_fullname_textedit);
        email = mView.findViewById(R.id.invite_email_textedit);
        confirmEmail = mView.findViewById(R.id.invite_confirm_textedit);

        // Initialize Selected Object Array
        selectedObjects = new ArrayList<String>();

        // Initialize the Adapter Object used to handle the contents of the Device's Recyclerview
        adapter = new AddUserFragment.DeviceRecyclerAdapter();

        // Fetch all non-shared devices from the Realm store
        realm = Realm.getDefaultInstance();
        // The query runs once per view creation and keeps only devices whose "shared" field is
        // false.
        allDevices = realm.where(DeviceObject.class).equalTo("shared", false).findAll();

        // Hand the devices to the adapter
        adapter.setAllDevices(allDevices);

        // Setup Recyclerview Item Click Listener
        adapter.SetOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                DeviceObject devObj = allDevices.get(position);
                // A tap toggles: tapping a selected device again removes its client id.
                if (selectedObjects.contains(devObj.getClientId())) {
                    selectedObjects.remove(devObj.getClientId());
                } else {
                    selectedObjects.add(devObj.getClientId());
                }

                // Rebind every row, since each ring depends on the selection.
                adapter.notifyDataSetChanged();
            }
        });

        // Create a linear layout that will handle the contents of the recycler view
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);

        // Attach the layout manger to the Recyclerview Object
        devicesView.setLayoutManager(layoutManager);
        devicesView.setAdapter(adapter);

        // Determine if the device type is tablet and adjust the logo on the main screen to fit accordingly.
        if (AppUtils.isTablet()) {
            AppUtils.setIvLogoForTablet(mView.findViewById(R.id.imageView28));
        }

        return mView;
    }

    @Override
    public void onClick(View v) {

        // Only the send button is routed here.
        if (v == sendButton) {

            // Prevent rapid clicking
            if (OnClickUtils.isFastClick()) {
                return;
            }

            Log.d("AddUserFragment:", "Did Click Send Button from Add User");
            didClickSendButton();
        }
    }

    public void didClickSendButton() {

        // Check if user entered all fields.
        if ((fullName.getText().length() > 0) && (email.getText().length() > 0)) {

            // Check if entered emails matches
            if (email.getText().toString().equalsIgnoreCase(confirmEmail.getText().toString())) {

                // Check if at least one device exists in the selected array
                if (selectedObjects.size() > 0) {
                    sendUpShareRequest();
                } else {

                    // Display alert

                    if ((mMainActivity == null) || (mMainActivity.isFinishing())) {
                        return;
                    }

                    tipDialog(mMainActivity, "There are no devices selected to be shared.\nPlease add one or more to continue.");
                }
            } else {

                // Display alert

                if ((mMainActivity == null) || (mMainActivity.isFinishing())) {
                    return;
                }

                tipDialog(mMainActivity, "The entered emails do not match.\nPlease check them and try again.");
            }
        } else {

            // Display alert

            if ((mMainActivity == null) || (mMainActivity.isFinishing())) {
                return;
            }

            tipDialog(mMainActivity, "One or more fields are empty.\nPlease Fillout all fields.");
        }

    }

    private void tipDialog(Activity activity, String tip) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // The dialog closes on back or on "OK" and does nothing else.
        builder.setCancelable(true);
        builder.setTitle(R.string.alter_dialog_title);
        builder.setMessage(tip);
        builder.setPositiveButton("OK", null);
        builder.show();
    }

    public void sendUpShareRequest() {

        // The HUD cannot be cancelled, so it blocks input until the completion handler dismisses
        // it.
        hud = KProgressHUD.create(getActivity())
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("Invite User")
                .setDetailsLabel("Sending invite to user.\nPlease Wait.")
                .setCancellable(false)
                .setAnimationSpeed(1)
                .setDimAmount(0.5f)
                .show();

        NetworkCenter.requestToShareDevicesToUser(
                email.getText().toString(),
                fullName.getText().toString(),
                selectedObjects, new NetworkCenter.ShareDevicesCompletionHandler() {
                    @Override
                    public void onCompletion(final String error) {
                        // If the reply arrives while the fragment is inactive, the HUD is left
                        // showing and onDestroyView dismisses it.
                        if ((mMainActivity == null) || (mMainActivity.isFinishing()) || (isFragmentActive == false)) {
                            return;
                        }

                        if (hud != null) {
                            hud.dismiss();
                        }

                        if (error != null) {
                            mMainActivity.didSendInvite();
                        } else {

                            // Clear some fields
                            fullName.setText("");
                            email.setText("");
                            confirmEmail.setText("");
                            selectedObjects = new ArrayList<String>();

                            adapter.notifyDataSetChanged();

                            // Display alert
                            tipDialog(mMainActivity, "There was an error sending invite.\nPlease try again later.");
                        }
                    }
                });
    }
    // METHODS - END

    //========================================================
    // LifeCycle - BEGIN


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host must be a MainActivity, or this cast throws ClassCastException.
        mMainActivity = (MainActivity) context;
        isFragmentActive = true;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Pending network callbacks check this flag and the null activity, and then do nothing.
        isFragmentActive = false;

        // Releases the Reference to MainActivity in case the Activity is no longer alive
        if (mMainActivity != null) {
            mMainActivity = null;
        }
    }

    // Called before the fragment's state is saved, so we can avoid making calls/updates to the UI.
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Mark the fragment as inactive until onViewStateRestored() or onStart() is called,
        // so no UI updates happen between onSaveInstanceState() and either of them.
        isFragmentActive = false;
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        // The fragment may update its UI again.
        isFragmentActive = true;
    }

    @Override
    public void onStart() {
        super.onStart();

        // The fragment may update its UI again.
        isFragmentActive = true;
    }

    // Dismiss the progress prompt when the fragment's view is destroyed.
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Dismiss only while the host activity is still alive.
        if ((hud != null) && (mMainActivity != null) && (mMainActivity.isFinishing() == false)) {
            hud.dismiss();
        }

        if (realm != null) {
            realm.close();
            realm = null;
        }
    }

    // LifeCycle - END
    //========================================================
}
