/*
 * Shows the user's groups as a four-column grid and routes taps to the host activity to add a new
 * group or edit one. onCreateView reads every ControllerObject from Realm, collects the non-null
 * group of each into mAllGroups, and hands that same list to GroupRecyclerAdapter. Each cell shows
 * the group name, a thumbnail for each of up to four of its devices, and the group's own image.
 * Images come from a local file when it exists and are otherwise downloaded through NetworkCenter,
 * with the view's tag holding the requested key. mContext is set in onAttach and cleared in
 * onDetach, and the click handlers and download callbacks check it before acting.
 */
package com.LANROBEX.PlayStore.ModernForms.fragment;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.LANROBEX.PlayStore.ModernForms.NetworkCenter;
import com.LANROBEX.PlayStore.ModernForms.Objects.ControllerObject;
import com.LANROBEX.PlayStore.ModernForms.Objects.DeviceObject;
import com.LANROBEX.PlayStore.ModernForms.Objects.GroupObject;
import com.LANROBEX.PlayStore.ModernForms.R;
import com.LANROBEX.PlayStore.ModernForms.activity.MainActivity;
import com.LANROBEX.PlayStore.ModernForms.listener.OnSingleClickListener;
import com.LANROBEX.PlayStore.ModernForms.utils.BitmapUtils;

import io.realm.Realm;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class GroupsFragment extends Fragment {
    /**
     * Host context, non-null only between onAttach and onDetach; download callbacks use the null
     * check to drop results that arrive after detach.
     */
    private Context mContext;

    View mView;

    Button addButton;

    RecyclerView groupsRecycler;

    GroupRecyclerAdapter adapter;

    /**
     * The adapter is given this same list object, so a click position indexes exactly the list
     * being rendered.
     */
    List<GroupObject> mAllGroups = new ArrayList<GroupObject>();

    public GroupsFragment() {
        // Required empty public constructor
    }

    public static GroupsFragment newInstance() {

        GroupsFragment fragment = new GroupsFragment();

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        mView = inflater.inflate(R.layout.fragment_groups, container, false);

        groupsRecycler = mView.findViewById(R.id.groups_device_recyclerview);

        addButton = mView.findViewById(R.id.groups_add_button);

        TextView addGroup = mView.findViewById(R.id.tv_add_group);

        addButton.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void onSingleClick(View v) {

                // False when the fragment is detached (mContext null) or hosted by another
                // activity, in which case the tap does nothing.
                if (mContext instanceof MainActivity) {
                    MainActivity mainActivity = (MainActivity) mContext;

                    // Passing null asks the activity for a new group rather than editing an
                    // existing one.
                    mainActivity.didClickAddOrEditGroup(null);

                }

            }
        });

        // The text label starts the same add-group flow as the button.
        addGroup.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (mContext instanceof MainActivity) {
                    MainActivity mainActivity = (MainActivity) mContext;

                    mainActivity.didClickAddOrEditGroup(null);

                }
            }
        });

        adapter = new GroupRecyclerAdapter();

        // copyFromRealm yields detached copies, which is why the instance can be closed straight
        // after while the group objects are still read in the adapter.
        Realm realm = Realm.getDefaultInstance();

        List<ControllerObject> controllerObjectList = realm.copyFromRealm(realm.where(ControllerObject.class).findAll());

        realm.close();

        // The fragment instance and its list outlive a destroyed view, so clearing first stops
        // groups from piling up again each time the view is rebuilt.
        mAllGroups.clear();

        // Controllers without a group are skipped; there is no de-duplication, so a group reached
        // through two controllers is listed twice.
        for(ControllerObject controllerObject : controllerObjectList) {

            if(controllerObject.getGroup() != null) {
                GroupObject groupObject = controllerObject.getGroup();

                mAllGroups.add(groupObject);
            }
        }

        adapter.setAllDevices(mAllGroups);

        adapter.SetOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {

                if(mAllGroups != null) {
                    GroupObject groupObject = mAllGroups.get(position);

                    if(groupObject != null) {

                        // Stores the position and rebinds every cell through notifyDataSetChanged
                        // before the activity is told.
                        adapter.setSelectedIndex(position);

                        if (mContext instanceof MainActivity) {
                            MainActivity mainActivity = (MainActivity) mContext;

                            mainActivity.didClickAddOrEditGroup(groupObject);
                        }
                    }
                }
            }
        });

        // Four columns, so for example nine groups fill three rows, the last holding one cell.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(mContext, 4);

        groupsRecycler.setLayoutManager(gridLayoutManager);

        groupsRecycler.setAdapter(adapter);

        return mView;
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

    /**
     * Position is the adapter position of the tapped cell, as found by the ViewHolder's click
     * handler.
     */
    public interface OnItemClickListener{
        void onItemClick(View view,int position);
    }

    public class GroupRecyclerAdapter extends RecyclerView.Adapter<GroupRecyclerAdapter.ViewHolder> {

        /**
         * Null means no data yet and gives an item count of zero.
         */
        List<GroupObject> allGroups;

        /**
         * -1 stands for no cell selected.
         */
        int selectedIndex = -1;

        OnItemClickListener mItemClickListener;

        public void setAllDevices(List<GroupObject> allDevices) {
            this.allGroups = allDevices;
        }

        public void setSelectedIndex(int index) {
            this.selectedIndex = index;
            notifyDataSetChanged();
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.device_item_layout, parent, false);

            return new ViewHolder(view);
        }

        /**
         * A recycled holder still carries the previous group's images, backgrounds and tags, so
         * all five image views are reset before binding.
         */
        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            try {

                holder.deviceImage.setImageDrawable(null);
                holder.deviceImage.setBackground(null);
                // Clearing the tag also stops a download started for the previous group from
                // drawing into this cell when it completes.
                holder.deviceImage.setTag(null);

                holder.deviceOneImage.setImageDrawable(null);
                holder.deviceOneImage.setBackground(null);
                holder.deviceOneImage.setTag(null);

                holder.deviceTwoImage.setImageDrawable(null);
                holder.deviceTwoImage.setBackground(null);
                holder.deviceTwoImage.setTag(null);

                holder.deviceThreeImage.setImageDrawable(null);
                holder.deviceThreeImage.setBackground(null);
                holder.deviceThreeImage.setTag(null);

                holder.deviceFourImage.setImageDrawable(null);
                holder.deviceFourImage.setBackground(null);
                holder.deviceFourImage.setTag(null);

                if (allGroups != null) {

                    GroupObject groupObject = allGroups.get(position);

                    if (groupObject != null) {

                        holder.deviceName.setText(groupObject.getGroupName());

                        // Counts devices so that only the first four fill the four slots; a group
                        // with six devices shows four, and the loop still walks the rest without
                        // drawing them.
                        int index = 0;

                        for(DeviceObject deviceObject : groupObject.getDevices()) {

                            if(index == 0) {
                                updateIndividualImage(holder.deviceOneImage, deviceObject);
                            }
                            else if(index == 1) {
                                updateIndividualImage(holder.deviceTwoImage, deviceObject);
                            }
                            else if(index == 2) {
                                updateIndividualImage(holder.deviceThreeImage, deviceObject);
                            }
                            else if(index == 3) {
                                updateIndividualImage(holder.deviceFourImage, deviceObject);
                            }

                            index++;
                        }

                        // With no object key the main image stays empty and shows only the outline
                        // drawn below.
                        if (!TextUtils.isEmpty(groupObject.getObjectKey())) {
                            File imageFile = BitmapUtils.getImageFile(groupObject.getObjectKey());
                            if (imageFile != null && imageFile.exists()) {
                                holder.deviceImage.setImageDrawable(BitmapUtils.getRoundedBitmap(imageFile.getAbsolutePath()));
                            } else {
                                downloadImageForGroup(groupObject, holder.deviceImage);
                            }
                        }
                    }
                }

                DisplayMetrics metrics = getResources().getDisplayMetrics();

                GradientDrawable drawable = new GradientDrawable();
                drawable.setColor(Color.TRANSPARENT);
                // The radius is in dp and converted through density, for example 30 × 2.0 = 60 px;
                // the stroke width of 3 is raw pixels.
                drawable.setCornerRadius(30 * metrics.density);
                drawable.setStroke(3, Color.BLACK);
                // The outline and white name color are applied on every bind, even when the list
                // or group was null.
                holder.deviceName.setTextColor(Color.parseColor("#ffffff"));
                holder.deviceImage.setBackground(drawable);
                holder.deviceImage.setPadding(3, 3, 3, 3);

            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }

        /**
         * Always gives the slot a black rounded background with a white 2 px stroke and a 10 dp
         * corner, so a device with no image key still shows an empty framed tile.
         */
        public void updateIndividualImage(ImageView imageView, DeviceObject deviceObject) {

            DisplayMetrics metrics = getResources().getDisplayMetrics();

            GradientDrawable drawable = new GradientDrawable();
            drawable.setColor(Color.BLACK);
            drawable.setCornerRadius(10 * metrics.density);
            drawable.setStroke(2, Color.WHITE);
            imageView.setBackground(drawable);
            imageView.setPadding(2, 2, 2, 2);

            if(deviceObject != null && !TextUtils.isEmpty(deviceObject.realmGet$objectKey())) {
                File imageFile = BitmapUtils.getImageFile(deviceObject.realmGet$objectKey());

                if(imageFile != null && imageFile.exists()) {
                    imageView.setImageDrawable(BitmapUtils.getRoundedBitmap(imageFile.getAbsolutePath()));
                } else {
                    downloadImageForDevice(deviceObject, imageView);
                }
            }
        }

        /**
         * Needs both bucket and object keys; without them nothing is requested and the slot stays
         * empty.
         */
        public void downloadImageForDevice(DeviceObject deviceObject, ImageView imageView) {

            if(deviceObject != null && deviceObject.getBucketKey() != null && deviceObject.getObjectKey() != null) {

                // The key is tagged before the request starts so the callback can tell whether
                // this view still belongs to the same device.
                imageView.setTag(deviceObject.getObjectKey());

                NetworkCenter.downloadImageFromS3ForObject(deviceObject, new NetworkCenter.DownloadImageCompletionHandler() {
                    @Override
                    public void onCompletion(boolean isSuccess, String imagePath) {

                        // The image is applied only if the fragment is attached, the download
                        // succeeded and the view's tag still equals the key; a rebound or reset
                        // view fails the check and the result is dropped.
                        if(mContext != null && isSuccess && deviceObject.getObjectKey().equals(imageView.getTag())) {
                            imageView.setImageDrawable(BitmapUtils.getRoundedBitmap(imagePath));
                        }
                    }
                });
            }
        }

        /**
         * Same tag-guarded download as for devices, applied to the group's own main image.
         */
        public void downloadImageForGroup(GroupObject groupObject, ImageView deviceImage) {

            if(groupObject != null && groupObject.getBucketKey() != null && groupObject.getObjectKey() != null) {

                deviceImage.setTag(groupObject.getObjectKey());

                NetworkCenter.downloadImageFromS3ForObject(groupObject, new NetworkCenter.DownloadImageCompletionHandler() {
                    @Override
                    public void onCompletion(boolean isSuccess, String imagePath) {

                        if(mContext != null && isSuccess && groupObject.getObjectKey().equals(deviceImage.getTag())) {
                            deviceImage.setImageDrawable(BitmapUtils.getRoundedBitmap(imagePath));
                        }
                    }
                });
            }
        }

        @Override
        public int getItemCount() {
            // Null list counts as empty rather than failing.
            return allGroups == null ? 0 : allGroups.size();
        }

        public void SetOnItemClickListener(final OnItemClickListener mItemClickListener) {
            this.mItemClickListener = mItemClickListener;
        }

        public class ViewHolder extends RecyclerView.ViewHolder {

            private ImageView deviceImage;

            private ImageView deviceOneImage;
            private ImageView deviceTwoImage;
            private ImageView deviceThreeImage;
            private ImageView deviceFourImage;

            private TextView deviceName;

            public ViewHolder(@NonNull View itemView) {
                super(itemView);

                deviceImage = itemView.findViewById(R.id.device_item_imageview);
                deviceName = itemView.findViewById(R.id.device_item_textview);
                deviceOneImage = itemView.findViewById(R.id.device_item_device_one_imageview);
                deviceTwoImage = itemView.findViewById(R.id.device_item_device_two_imageview);
                deviceThreeImage = itemView.findViewById(R.id.device_item_device_three_imageview);
                deviceFourImage = itemView.findViewById(R.id.device_item_device_four_imageview);

                // One listener per holder, created once, reads the current adapter position at tap
                // time instead of capturing the bound position.
                itemView.setOnClickListener(new OnSingleClickListener() {
                    @Override
                    public void onSingleClick(View view) {

                        int position = getAdapterPosition();

                        // NO_POSITION happens while the holder is being removed or laid out again,
                        // and such taps are ignored.
                        if(mItemClickListener != null && position != RecyclerView.NO_POSITION) {
                            mItemClickListener.onItemClick(view, position);
                        }
                    }
                });
            }
        }
    }
}
