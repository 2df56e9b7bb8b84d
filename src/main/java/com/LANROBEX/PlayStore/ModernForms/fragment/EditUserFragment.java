/*
 * Shows which devices are shared with one recipient and lets the user change or drop that sharing.
 * onCreateView loads the recipient's SharedDeviceObject rows from Realm into two lists of client
 * ids: the live selection and a snapshot of where it started. It also lists unshared DeviceObject
 * rows in a horizontal RecyclerView, where each tap toggles an id in the selection. Saving sends
 * the difference between the lists as one revoke request and one share request, and a shared
 * counter lets didCompleteAllSaves act only once it reaches two. Removing the user, after
 * confirmation, revokes every shared device. mContext and isFragmentActive, kept by lifecycle
 * callbacks, gate the UI work done in network callbacks.
 */
package com.LANROBEX.PlayStore.ModernForms.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.LANROBEX.PlayStore.ModernForms.NetworkCenter;
import com.LANROBEX.PlayStore.ModernForms.Objects.DeviceObject;
import com.LANROBEX.PlayStore.ModernForms.Objects.SharedDeviceObject;
import com.LANROBEX.PlayStore.ModernForms.R;
import com.LANROBEX.PlayStore.ModernForms.activity.MainActivity;
import com.LANROBEX.PlayStore.ModernForms.utils.AppUtils;
import com.LANROBEX.PlayStore.ModernForms.utils.BitmapUtils;

import io.realm.Realm;
import io.realm.RealmResults;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;

public class EditUserFragment extends Fragment implements View.OnClickListener
{
    /**
     * Lets the adapter's ViewHolder report taps back to the fragment with the row's adapter
     * position.
     */
    public interface OnItemClickListener
    {
        void onItemClick(View MediaItemView, int adapterPosition);
    }

    View mView;

    /**
     * Counts finished save steps (revoke and share) for the current save; reset to 0 in
     * didClickSave and checked against 2 in didCompleteAllSaves.
     */
    int serviceCount = 0;

    // MARK :- UI Elements
    Button saveButton;
    Button removeUserButton;
    EditText fullName;
    RecyclerView devicesView;
    DeviceRecyclerAdapter adapter;

    /**
     * Client ids the user currently has chosen; changed by row taps and read by onBindViewHolder
     * to draw the selected border.
     */
    ArrayList<String> selectedDevices;
    /**
     * Snapshot of the ids shared when the view was built; it is never changed afterwards, so
     * diffing it with selectedDevices yields what to revoke and what to share.
     */
    ArrayList<String> ogSelectedDevices;

    /**
     * Read from the "Recipient" argument; used as the Realm query key and sent with share
     * requests.
     */
    String recipient;
    /**
     * Set to false at the start of each save and to true by any completion that returns a null
     * nonce.
     */
    Boolean anError;

    /**
     * Live Realm results of devices whose shared flag is false; adapter positions index directly
     * into it.
     */
    RealmResults<DeviceObject> allDevices;
    /**
     * Kept open for the life of the view because allDevices is read on every bind; closed in
     * onDestroyView.
     */
    private Realm viewRealm;
    private Context mContext;
    /**
     * False after onSaveInstanceState or onDestroyView, true again after restore or resume;
     * callbacks check it before showing dialogs or navigating.
     */
    private boolean isFragmentActive;

    public EditUserFragment() {}

    /**
     * Stores the name under "Recipient", the same key onCreate reads back.
     */
    public static EditUserFragment newInstance(String name)
    {
        EditUserFragment fragment = new EditUserFragment();
        Bundle args = new Bundle();
        args.putString("Recipient", name);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        isFragmentActive = true;
        if (getArguments() != null)
        {
            recipient = getArguments().getString("Recipient");
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        isFragmentActive = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        mView = inflater.inflate(R.layout.fragment_edit_user, container, false);

        saveButton = mView.findViewById(R.id.profile_save_button);
        removeUserButton = mView.findViewById(R.id.profile_removeuser_button);

        saveButton.setOnClickListener(this);
        removeUserButton.setOnClickListener(this);

        fullName = mView.findViewById(R.id.profile_fullname_field);
        // The name is not editable here; its text comes from the shared records and is sent
        // unchanged with share requests.
        fullName.setEnabled(false);

        selectedDevices = new ArrayList<>();
        ogSelectedDevices = new ArrayList<>();
        // This instance is not closed in this method; it is stored in viewRealm because the
        // RealmResults handed to the adapter need it to stay open.
        Realm realm = Realm.getDefaultInstance();
        viewRealm = realm;
        RealmResults<SharedDeviceObject> sharedDeviceObjects = realm.where(SharedDeviceObject.class).equalTo("recipient", recipient).findAll();
        // The contains check keeps each client id only once even if several rows carry it. The
        // name field is set from every row, so the last row wins, and with no rows it keeps the
        // layout's text.
        for (SharedDeviceObject object : sharedDeviceObjects)
        {
            if (!selectedDevices.contains(object.realmGet$clientId()))
            {
                selectedDevices.add(object.realmGet$clientId());
                ogSelectedDevices.add(object.realmGet$clientId());
            }

            fullName.setText(object.getRecipientName());
        }

        devicesView = mView.findViewById(R.id.profile_device_recyclerview);
        allDevices = realm.where(DeviceObject.class).equalTo("shared", false).findAll();
        adapter = new DeviceRecyclerAdapter();
        adapter.setAllDevices(allDevices);
        adapter.SetOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(View MediaItemView, int adapterPosition) {

                // A tap toggles the device's id. For example, with the selection [A], tapping A
                // gives [] and then tapping B gives [B]; notifyDataSetChanged then rebinds every
                // row so the borders follow the new selection.
                DeviceObject object = allDevices.get(adapterPosition);

                if (object != null)
                {
                    if (selectedDevices.contains(object.getClientId()))
                    {
                        selectedDevices.remove(object.getClientId());
                    }
                    else
                    {
                        selectedDevices.add(object.getClientId());
                    }
                }
                adapter.notifyDataSetChanged();
            }
        });
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        devicesView.setLayoutManager(layoutManager);
        devicesView.setAdapter(adapter);

        // On tablets the header logo is resized through AppUtils.
        if (AppUtils.isTablet()) {

            ImageView imageView = mView.findViewById(R.id.imageView29);
            AppUtils.setIvLogoForTablet(imageView);
        }
        return mView;
    }

    @Override
    public void onClick(View v)
    {
        // The clicked view is matched by identity against the two buttons this fragment
        // registered.
        if (v == saveButton)
        {
            Log.d("EditUserFragment:", "Did Click Save Button from Edit User");
            didClickSave();
        }
        else if (v == removeUserButton)
        {
            Log.d("EditUserFragment:", "Did Click Remove Button from Edit User");
            didClickRemoveUser();
        }
    }
    /**
     * Each of the two branches below either starts a request or counts its step as done at once,
     * so serviceCount reaches 2 only after both steps. If nothing changed, both increments happen
     * right away and the second call to didCompleteAllSaves finishes the save. Completions may
     * arrive in either order, and the counter does not depend on which comes first.
     */
    public void didClickSave()
    {
        anError = false;
        serviceCount = 0;

        ArrayList<HashMap<String, String>> revoked = getAllRevoked();
        ArrayList<String> saved = getAllSaved();
        if (revoked.size() > 0)
        {
            NetworkCenter.requestToRevokeDevicesToUser(revoked, new NetworkCenter.RevokeDevicesCompletionHandler() {
                @Override
                public void onCompletion(String aNonce) {

                    // If the fragment has detached, the result is dropped without counting, so
                    // this save never reaches 2 and nothing is shown.
                    if (mContext != null)
                    {
                        if (aNonce == null)
                        {
                            anError = true;
                        }
                        serviceCount++;

                        didCompleteAllSaves();
                    }
                }
            });
        }
        else
        {
            // Nothing to revoke counts as a finished step; this call to didCompleteAllSaves does
            // nothing unless the share step has already counted.
            serviceCount++;

            didCompleteAllSaves();
        }



        // The share step runs whatever the revoke step's outcome, so one can succeed while the
        // other fails; either failure shows the same error alert.
        if (saved.size() > 0)
        {
            // The name is trimmed before sending, for example " Sam " becomes "Sam".
            NetworkCenter.requestToShareDevicesToUser(recipient, fullName.getText().toString().trim(), saved, new NetworkCenter.ShareDevicesCompletionHandler()
            {
                @Override
                public void onCompletion(String aNonce)
                {
                    // Unlike the revoke callback, this one counts its step even when mContext is
                    // null; the check in didCompleteAllSaves then skips all UI.
                    if (aNonce == null)
                    {
                        anError = true;
                    }

                    serviceCount++;

                    didCompleteAllSaves();
                }
            });
        }
        else
        {
            serviceCount++;

            didCompleteAllSaves();
        }
    }
    /**
     * Acts only when both steps have counted. On full success with a MainActivity host that is
     * still active, it refreshes the shared-device list and goes back. With any error it shows an
     * alert, provided the fragment is attached and active.
     */
    public void didCompleteAllSaves()
    {
        if (serviceCount == 2)
        {
            if (anError == false)
            {
                if (mContext instanceof MainActivity && isFragmentActive)
                {
                    ((MainActivity) mContext).getAllSharedDevices();
                    ((MainActivity)mContext).onBackPressed();
                }
            }
            else if (mContext != null && isFragmentActive)
            {
                AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
                alert.setCancelable(true);
                alert.setTitle(R.string.alter_dialog_title);
                alert.setMessage("There was an unexpected error when trying to save updates for this user.\nPlease try again later.");
                alert.setPositiveButton("OK", null);
                alert.show();
            }

        }
    }
    /**
     * Only the dialog's positive button goes on to remove the user; Cancel just closes the dialog.
     */
    public void didClickRemoveUser()
    {
        // Show user a confimation message if they're sure they want to delete the user before deletion occurs
        final AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle("Remove User?");
        builder.setMessage("Are you sure you would like to remove this user?");
        builder.setPositiveButton("Remove", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                Log.d("EditUserFragment", "Looks like they want to Remove the user!");
                moveForwardWithRemovingUser();
                dialog.dismiss();
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.show();
    }
    /**
     * Revokes every device shared with this recipient, not just the current selection. A non-null
     * nonce means success: the host refreshes and navigates back. The catch shows the same error
     * alert synchronously if building the list throws.
     */
    public void moveForwardWithRemovingUser()
    {
        try
        {
            NetworkCenter.requestToRevokeDevicesToUser(allDevicesForUser(), new NetworkCenter.RevokeDevicesCompletionHandler() {
                @Override
                public void onCompletion(String aNonce)
                {
                    if (mContext != null && isFragmentActive)
                    {
                        if (aNonce != null)
                        {
                            ((MainActivity) mContext).getAllSharedDevices();
                            ((MainActivity) mContext).onBackPressed();
                        }
                        else
                        {
                            AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
                            alert.setCancelable(true);
                            alert.setTitle(R.string.alter_dialog_title);
                            alert.setMessage("There was an unexpected error when trying to remove this user.\nPlease try again later.");
                            alert.setPositiveButton("OK", null);
                            alert.show();
                        }
                    }

                }
            });
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
            alert.setCancelable(true);
            alert.setTitle(R.string.alter_dialog_title);
            alert.setMessage("There was an unexpected error when trying to remove this user.\nPlease try again later.");
            alert.setPositiveButton("OK", null);
            alert.show();
        }

    }
    /**
     * Builds one map per shared row, holding its code and clientId. Because HashMap equality
     * compares entries, contains drops rows whose code and clientId both repeat. It opens its own
     * Realm instance and closes it before returning the plain string maps.
     */
    public ArrayList<HashMap<String, String>> allDevicesForUser() throws JSONException
    {
        ArrayList<HashMap<String, String>> list = new ArrayList<>();

        Realm realm = Realm.getDefaultInstance();
        RealmResults<SharedDeviceObject> devices = realm.where(SharedDeviceObject.class).equalTo("recipient", recipient).findAll();
        for (SharedDeviceObject object : devices)
        {
            if (object != null)
            {
                HashMap<String, String> devData = new HashMap<>();
                devData.put("code", object.realmGet$code());
                devData.put("clientId", object.realmGet$clientId());

                if (!list.contains(devData))
                {
                    list.add(devData);
                }
            }
        }
        realm.close();
        return list;
    }
    /**
     * Revoked ids are those in the original snapshot but no longer selected. For example, with
     * original [A, B] and selection [B, C], the result is [A]. Each id is looked up again to get
     * its code, and ids with no matching row are skipped.
     */
    public ArrayList<HashMap<String, String>> getAllRevoked()
    {
        ArrayList<HashMap<String, String>> list = new ArrayList<>();
        ArrayList<String> revoked = new ArrayList<>(ogSelectedDevices);
        Realm realm = Realm.getDefaultInstance();

        // remove(Object) removes only the first match, which is enough because the snapshot holds
        // each id once.
        if (selectedDevices != null)
        {
            for (String clientId : selectedDevices)
            {
                if (revoked.contains(clientId))
                {
                    revoked.remove(clientId);
                }
            }
        }

        for (String revokedClientId : revoked)
        {
            SharedDeviceObject object = realm.where(SharedDeviceObject.class).equalTo("recipient", recipient).equalTo("clientId", revokedClientId).findFirst();
            if (object != null)
            {
                HashMap<String, String> devData = new HashMap<>();
                devData.put("code", object.realmGet$code());
                devData.put("clientId", object.realmGet$clientId());

                if (!list.contains(devData))
                {
                    list.add(devData);
                }
            }
        }
        realm.close();
        return list;
    }

    /**
     * New shares are those selected but not in the original snapshot; with the example above, this
     * gives [C].
     */
    public ArrayList<String> getAllSaved()
    {
        // Work on a copy so the current selection survives a failed save
        ArrayList<String> savedIds = new ArrayList<>(selectedDevices);

        for (String original : ogSelectedDevices)
        {
            if (savedIds.contains(original))
            {
                savedIds.remove(original);
            }
        }
        return savedIds;
    }

    //[][] RecyclerView Stuff
    public class DeviceRecyclerAdapter extends RecyclerView.Adapter<DeviceRecyclerAdapter.ViewHolder>
    {
        /**
         * Set by setSelectedIndex, which also rebinds every row.
         */
        int selectedIndex = -1;
        OnItemClickListener mItemClickListener;
        /**
         * The same results as the fragment's field, handed in through setAllDevices; until then
         * getItemCount reports 0.
         */
        RealmResults<DeviceObject> allDevices;

        public void setAllDevices(RealmResults<DeviceObject> devObjects)
        {
            this.allDevices = devObjects;
        }

        public void setSelectedIndex(int selectedIndex)
        {
            this.selectedIndex = selectedIndex;
            notifyDataSetChanged();
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
        {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View view;

            view = inflater.inflate(R.layout.device_item_two_layout, parent, false);

            return new ViewHolder(view);
        }

        /**
         * Holders are recycled, so all five image views and the tag are cleared first; otherwise a
         * row could show an earlier device's picture or border. Clearing the tag also stops a
         * pending download for the old device from landing here. Any exception is logged, and the
         * row is left as far as it got.
         */
        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position)
        {
            try
            {
                holder.deviceImage.setImageDrawable(null);
                holder.deviceImage.setBackground(null);
                holder.deviceImage.setTag(null);

                holder.deviceOneImage.setImageDrawable(null);
                holder.deviceOneImage.setBackground(null);

                holder.deviceTwoImage.setImageDrawable(null);
                holder.deviceTwoImage.setBackground(null);

                holder.deviceThreeImage.setImageDrawable(null);
                holder.deviceThreeImage.setBackground(null);

                holder.deviceFourImage.setImageDrawable(null);
                holder.deviceFourImage.setBackground(null);

                // [ ]Set Border to Main Color
                Resources resources = getResources();
                DisplayMetrics metrics = resources.getDisplayMetrics();
                GradientDrawable gd = new GradientDrawable();
                gd.setColor(Color.BLACK); // Changes this drawbale to use a single color instead of a gradient
                // The corner radius is 30 dp converted to pixels by screen density; for example,
                // at density 2.0 it is 60 px. The stroke width below is in raw pixels.
                gd.setCornerRadius(30 * metrics.density);

                DeviceObject object = allDevices.get(position);
                if (object != null)
                {
                    // Set Device Name
                    holder.deviceName.setText(object.getDeviceName());

                    // Set Desired Image
                    if (!TextUtils.isEmpty(object.realmGet$objectKey()))
                    {
                        File imgFile = BitmapUtils.getImageFile(object.realmGet$objectKey());
                        if (imgFile != null && imgFile.exists())
                        {
                            holder.deviceImage.setImageDrawable(BitmapUtils.getRoundedBitmap(imgFile.getAbsolutePath()));
                        }
                        else
                        {
                            // try to Download Image
                            downloadImageForDevice(object, holder.deviceImage);
                        }
                    }

                    // [ ]Make sure border stays enable if it's selected
                    if (selectedDevices.contains(object.getClientId()))
                    {
                        gd.setStroke(3, 0xFF6FCDDD);
                        holder.deviceName.setTextColor(Color.parseColor("#6fcddd"));
                    }
                    else
                    {
                        gd.setStroke(3, Color.WHITE);
                        holder.deviceName.setTextColor(Color.parseColor("#ffffff"));
                    }
                }
                // The background is applied even when the position yields no object, which leaves
                // a black rounded shape with no stroke.
                holder.deviceImage.setBackground(gd);
                holder.deviceImage.setPadding(3, 3, 3, 3);

            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        /**
         * Needs both a bucket key and an object key, or it returns without downloading. The tag
         * set here is compared in the callback, so the image is only applied if this view still
         * belongs to the same object key and the fragment is attached.
         */
        public void downloadImageForDevice(DeviceObject device, ImageView imageView)
        {
            // Check if device had the vitals
            if (device == null || device.getBucketKey() == null || device.getObjectKey() == null)
            {
                return;
            }

            final String objectKey = device.getObjectKey();
            imageView.setTag(objectKey);
            NetworkCenter.downloadImageFromS3ForObject(device, new NetworkCenter.DownloadImageCompletionHandler()
            {
                @Override
                public void onCompletion(boolean didSucceed, String absPath)
                {
                    if (mContext != null && didSucceed && objectKey.equals(imageView.getTag()))
                    {
                        imageView.setImageDrawable(BitmapUtils.getRoundedBitmap(absPath));
                    }
                }
            });
        }

        @Override
        public int getItemCount()
        {
            return allDevices != null ? allDevices.size() : 0;
        }

        public void SetOnItemClickListener(final OnItemClickListener mItemClickListener)
        {
            this.mItemClickListener = mItemClickListener;
        }

        /**
         * Caches the row's views; the four numbered image views are only cleared on bind, never
         * filled.
         */
        public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
        {
            private TextView deviceName;
            private ImageView deviceImage;

            private ImageView deviceOneImage;
            private ImageView deviceTwoImage;
            private ImageView deviceThreeImage;
            private ImageView deviceFourImage;

            public ViewHolder(View itemView)
            {
                super(itemView);

                deviceImage = itemView.findViewById(R.id.device_item_imageview);
                deviceName = itemView.findViewById(R.id.device_item_textview);
                deviceOneImage = itemView.findViewById(R.id.device_item_device_one_imageview);
                deviceTwoImage = itemView.findViewById(R.id.device_item_device_two_imageview);
                deviceThreeImage = itemView.findViewById(R.id.device_item_device_three_imageview);
                deviceFourImage = itemView.findViewById(R.id.device_item_device_four_imageview);
                itemView.setOnClickListener(this);
            }

            @Override
            public void onClick(View v)
            {
                // Clicks do nothing until SetOnItemClickListener has been called, or while the
                // position is unknown.
                if (mItemClickListener != null && getAdapterPosition() != RecyclerView.NO_POSITION)
                    mItemClickListener.onItemClick(v, getAdapterPosition());
            }
        }
    }


    //Context stuff
    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        mContext = context;
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        isFragmentActive = false;
        if (viewRealm != null)
        {
            viewRealm.close();
            viewRealm = null;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        isFragmentActive = false;
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState)
    {
        super.onViewStateRestored(savedInstanceState);
        isFragmentActive = true;
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        mContext = null;
    }
}
