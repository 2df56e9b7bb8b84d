/*
 * Shows the stored controllers, each wrapping either one device or a group of devices, as a
 * four-column grid, and lets the user select one or drag it to a new place. onCreateView copies
 * every ControllerObject out of Realm into deviceList; the adapter renders that same list, and the
 * drag callback reorders it in place. After each drag step, positionChangeDev writes the list back
 * to Realm and sends a local broadcast. Each image is read from a local file through BitmapUtils
 * when one exists, or else downloaded through NetworkCenter. The hosting MainActivity is held from
 * onAttach to onDetach and receives click events.
 */
package com.LANROBEX.PlayStore.ModernForms.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.LANROBEX.PlayStore.ModernForms.MyApplication;
import com.LANROBEX.PlayStore.ModernForms.NetworkCenter;
import com.LANROBEX.PlayStore.ModernForms.Objects.ControllerObject;
import com.LANROBEX.PlayStore.ModernForms.Objects.DeviceObject;
import com.LANROBEX.PlayStore.ModernForms.Objects.GroupObject;
import com.LANROBEX.PlayStore.ModernForms.R;
import com.LANROBEX.PlayStore.ModernForms.activity.MainActivity;
import com.LANROBEX.PlayStore.ModernForms.utils.BitmapUtils;

import io.realm.Realm;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DevicesFragment extends Fragment {
    private final String TAG = this.getClass().getSimpleName();
    View mView;
    RecyclerView mainRecycler;
    DeviceRecyclerAdapter adapter;
    private List<ControllerObject> controllerObjectList;
    /**
     * Holds the same object references as controllerObjectList. The adapter is given this list
     * itself, not a copy, so swaps made in onMove show up directly in the grid.
     */
    private List<ControllerObject> deviceList;
    long delay = 20000;
    /**
     * Set by casting the attach context and cleared in onDetach. Download callbacks check it for
     * null so they do nothing once the fragment is detached.
     */
    private MainActivity mMainActivity;
    /**
     * Set to true in onViewStateRestored and onResume, and set to false once onSaveInstanceState
     * has run.
     */
    private boolean isFragmentActive;


    public static DevicesFragment newInstance() {
        DevicesFragment fragment = new DevicesFragment();
        return fragment;
    }


    /**
     * Builds the grid: it inflates the layout, resizes the header on large screens, loads the
     * controllers from Realm, and wires up the click listener, layout manager and drag helper, in
     * that order.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView: devicesfragment create...");
        Realm realm = Realm.getDefaultInstance();
        mView = inflater.inflate(R.layout.fragment_devices, container, false);
        mainRecycler = mView.findViewById(R.id.devices_main_recyclerview);


        ImageView imageView = (ImageView)mView.findViewById(R.id.imageView22);
        TextView textView = (TextView)mView.findViewById(R.id.textView20);
        // mMainActivity is already set here because onAttach runs before onCreateView. On large or
        // bigger screens the image takes 66% of its constrained width and the text is set to 18sp.
        if (isTablet(mMainActivity)) {
            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams)imageView.getLayoutParams();
            params.matchConstraintPercentWidth = 0.66f;
            imageView.setLayoutParams(params);

            textView.setTextSize(18);
        }

        adapter = new DeviceRecyclerAdapter();

        // copyFromRealm returns detached objects. They stay readable after realm.close on the next
        // line and can be edited outside a write transaction.
        controllerObjectList = realm.copyFromRealm(realm.where(ControllerObject.class).findAll());
        realm.close();

        deviceList = new ArrayList<>();
        for(int i=0; i < controllerObjectList.size(); i ++){
            deviceList.add(controllerObjectList.get(i));
            controllerObjectList.get(i).getGroup();
        }

        // setAllDevices must run before the adapter is attached, because getItemCount reads this
        // list.
        adapter.setAllDevices(deviceList);


        adapter.SetOnItemClickListener(new MainActivity.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // getAdapterPosition reports NO_POSITION when the clicked holder is no longer
                // bound to an adapter position.
                if (position == RecyclerView.NO_POSITION) {
                    return;
                }

                Log.d(TAG, "onItemClick: controllerObjects.get(0)=" + deviceList.get(0).getId());

                // A controller with a device is sent to didClickADevice. Any other controller is
                // treated as a group. The highlight is updated before the activity is told.
                ControllerObject controllerObject = deviceList.get(position);
                if (controllerObject == null) {
                    return;
                }
                adapter.setSelectedIndex(position);
                if (controllerObject.getDevice() != null) {
                    mMainActivity.didClickADevice(controllerObject.getDevice());
                }
                else {
                    mMainActivity.didClickAGroup(controllerObject.getGroup());
                }
            }
        });

        // With a GridLayoutManager, getMovementFlags allows dragging in all four directions.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(mMainActivity, 4);
        mainRecycler.setLayoutManager(gridLayoutManager);

        mainRecycler.setAdapter(adapter);

        // Long-press dragging is turned off in the callback, so a drag starts only when the item's
        // long-click listener calls startDrag.
        mItemHelper.attachToRecyclerView(mainRecycler);

        return mView;
    }

    /**
     * Binds each ControllerObject to a tile. A device tile shows one rounded image. A group tile
     * shows its own image plus thumbnails of up to four member devices.
     */
    public class DeviceRecyclerAdapter extends RecyclerView.Adapter<DeviceRecyclerAdapter.ViewHolder> {
        List<ControllerObject> controllerObjects;
        MainActivity.OnItemClickListener mItemClickListener;

        /**
         * -1 means nothing is highlighted, because no bound position ever equals it.
         */
        int selectedIndex = -1;

        public DeviceRecyclerAdapter(){

        }

        public void setAllDevices(List<ControllerObject> controllerObjects2){
            controllerObjects = controllerObjects2;
        }

        /**
         * A full rebind is used so that both the previously highlighted tile and the newly
         * highlighted tile are repainted.
         */
        public void setSelectedIndex(int index) {
            selectedIndex = index;
            notifyDataSetChanged();
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.device_item_layout, parent, false);
            ViewHolder holder = new ViewHolder(view);
            return holder;
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            // Any exception during binding is printed and swallowed, which leaves the tile only
            // partly drawn.
            try {
            // set image to null
                holder.deviceImage.setImageDrawable(null);
                holder.deviceImage.setBackground(null);
                holder.deviceOneImage.setImageDrawable(null);
                holder.deviceOneImage.setBackground(null);
                holder.deviceTwoImage.setImageDrawable(null);
                holder.deviceTwoImage.setBackground(null);
                holder.deviceThreeImage.setImageDrawable(null);
                holder.deviceThreeImage.setBackground(null);
                holder.deviceFourImage.setImageDrawable(null);
                holder.deviceFourImage.setBackground(null);
                // Clearing the tags makes download callbacks started for an item this recycled
                // holder showed earlier fail their tag check, so they no longer write into it.
                holder.deviceImage.setTag(null);
                holder.deviceOneImage.setTag(null);
                holder.deviceTwoImage.setTag(null);
                holder.deviceThreeImage.setTag(null);
                holder.deviceFourImage.setTag(null);

                // Returning false reports the long click as not consumed. The drag itself is
                // started by the helper's startDrag.
                holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        mItemHelper.startDrag(holder);

                        return false;
                    }
                });


                ControllerObject controllerObject = controllerObjects.get(position);

                // Corner radii are given in dp and converted with the display density, for example
                // 30 dp at density 2.0 gives 60 px.
                DisplayMetrics dm = getResources().getDisplayMetrics();
                GradientDrawable drawable = new GradientDrawable();

                if (controllerObject.getDevice() != null) {
                    holder.deviceName.setText(controllerObject.getDevice().getDeviceName());

                    drawable.setColor(Color.BLACK);
                    drawable.setCornerRadius(30 * dm.density);
                    // A device with an empty or null object key gets no image, only the framed
                    // background.
                    if (!TextUtils.isEmpty(controllerObject.getDevice().realmGet$objectKey())) {
                        File file = BitmapUtils.getImageFile(controllerObject.getDevice().realmGet$objectKey());
                        if (file != null && file.exists()) {
                            holder.deviceImage.setImageDrawable(BitmapUtils.getRoundedBitmap(file.getAbsolutePath()));
                        } else {
                            // download from server
                            downloadImageForDevice(controllerObject.getDevice(), holder.deviceImage);
                        }
                    }
                    // The drawable is the same object that becomes the background, so the
                    // selection check after this branch still changes its stroke afterwards.
                    drawable.setStroke(3, Color.WHITE);
                    holder.deviceName.setTextColor(Color.parseColor("#ffffff"));
                    holder.deviceImage.setBackground(drawable);
                    holder.deviceImage.setPadding(3,3,3,3);
                }
                else {
                    // A group tile has a transparent fill, so the member thumbnails show around
                    // the group image.
                    holder.deviceName.setText(controllerObject.getGroup().getGroupName());

                    GroupObject groupObject = controllerObject.getGroup();
                    // i counts members so that only the first four fill the thumbnail slots. For a
                    // group of six devices, devices 0 to 3 go into slots one to four, and devices
                    // 4 and 5 are skipped.
                    int i = 0;

                    drawable.setColor(Color.TRANSPARENT);
                    drawable.setCornerRadius(30 * dm.density);
                    holder.deviceName.setText(groupObject.getGroupName());
                    holder.deviceName.setTextColor(Color.parseColor("#ffffff"));

                    // show the images of up to four member devices
                    for(DeviceObject deviceObject : groupObject.getDevices()){
                        if (i == 0) {
                            updateIndividualImage(holder.deviceOneImage, deviceObject);
                        }
                        else if (i == 1) {
                            updateIndividualImage(holder.deviceTwoImage, deviceObject);
                        }
                        else if (i == 2) {
                            updateIndividualImage(holder.deviceThreeImage, deviceObject);
                        }
                        else if (i == 3) {
                            updateIndividualImage(holder.deviceFourImage, deviceObject);
                        }
                        i = i + 1;
                    }
                    // The group's own image goes into the main image view, the same view a device
                    // tile uses.
                    if (!TextUtils.isEmpty(groupObject.getObjectKey())) {
                        File file = BitmapUtils.getImageFile(groupObject.getObjectKey());

                        if (file != null && file.exists()) {
                            holder.deviceImage.setImageDrawable(BitmapUtils.getRoundedBitmap(file.getAbsolutePath()));
                        } else {
                            downloadImageForGroup(groupObject, holder.deviceImage);
                        }
                    }
                    drawable.setStroke(3, Color.WHITE);
                    holder.deviceName.setTextColor(Color.parseColor("#ffffff"));
                    holder.deviceImage.setBackground(drawable);
                    holder.deviceImage.setPadding(3,3,3,3);
                }

                // The selected tile gets a stroke and name colour of rgb(111,205,221), which is
                // the same colour as #6fcddd. Every other tile goes back to white.
                if (position == selectedIndex) {
                    drawable.setStroke(3, Color.rgb(111,205,221));
                    holder.deviceName.setTextColor(Color.parseColor("#6fcddd"));
                }
                else {
                    drawable.setStroke(3, Color.WHITE);
                    holder.deviceName.setTextColor(Color.parseColor("#ffffff"));
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        /**
         * Does nothing unless the group has both a bucket key and an object key. The view is
         * tagged with the object key before the request is made, so the callback can tell whether
         * the view still shows this group.
         */
        private void downloadImageForGroup(GroupObject groupObject, ImageView deviceImage) {
            if (groupObject == null || groupObject.getBucketKey() == null || groupObject.getObjectKey() == null) {
                return;
            }
            final String imageKey = groupObject.getObjectKey();
            deviceImage.setTag(imageKey);
            NetworkCenter.downloadImageFromS3ForObject(groupObject, new NetworkCenter.DownloadImageCompletionHandler() {
                @Override
                public void onCompletion(boolean succeeded, String deviceKey) {
                    // A result that arrives after onDetach is dropped.
                    if (mMainActivity == null) {
                        return;
                    }
                    // The string the handler delivers is passed to getRoundedBitmap, just as local
                    // file paths are elsewhere. It is shown only when the download succeeded and
                    // the view's tag still equals the key requested.
                    if (succeeded && imageKey.equals(deviceImage.getTag())) {
                        Log.d(TAG, "onCompletion: loadgroup ....over...");
                        deviceImage.setImageDrawable(BitmapUtils.getRoundedBitmap(deviceKey));
                    }
                }
            });
        }

        /**
         * Draws one member thumbnail with a black fill, 10 dp corners and a 2 px white stroke. The
         * image comes from the local file when it exists and is downloaded otherwise.
         */
        private void updateIndividualImage(ImageView imageView, DeviceObject deviceObject) {
            DisplayMetrics dm = getResources().getDisplayMetrics();
            GradientDrawable drawable = new GradientDrawable();

            drawable.setColor(Color.BLACK);
            drawable.setCornerRadius(10 * dm.density);

            drawable.setStroke(2, Color.WHITE);

            imageView.setBackground(drawable);
            imageView.setPadding(2,2,2,2);

            if (!TextUtils.isEmpty(deviceObject.realmGet$objectKey())) {
                File file = BitmapUtils.getImageFile(deviceObject.realmGet$objectKey());

                if (file != null && file.exists()) {
                    imageView.setImageDrawable(BitmapUtils.getRoundedBitmap(file.getAbsolutePath()));
                } else {
                    // download from server
                    downloadImageForDevice(deviceObject, imageView);
                }
            }
        }

        /**
         * Works the same way as downloadImageForGroup, but for a single device. It is used both
         * for device tiles and for group thumbnails.
         */
        public void downloadImageForDevice(DeviceObject device, ImageView deviceImage) {
            if (device == null || device.getBucketKey() == null || device.getObjectKey() == null) {
                return;
            }
            final String imageKey = device.getObjectKey();
            deviceImage.setTag(imageKey);
            NetworkCenter.downloadImageFromS3ForObject(device, new NetworkCenter.DownloadImageCompletionHandler() {
                @Override
                public void onCompletion(boolean succeeded, String deviceKey) {
                    if (mMainActivity == null) {
                        return;
                    }
                    if (succeeded && imageKey.equals(deviceImage.getTag())) {
                        deviceImage.setImageDrawable(BitmapUtils.getRoundedBitmap(deviceKey));
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            // Returns the size of the list given to setAllDevices. That list must be set before
            // the RecyclerView asks for the count.
            return controllerObjects.size();
        }

        /**
         * Looks up the main image, the name and the four thumbnail slots once per holder, and
         * forwards clicks on the tile to the adapter's listener.
         */
        public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            private TextView deviceName;
            private ImageView deviceImage;
            private ImageView deviceOneImage;
            private ImageView deviceTwoImage;
            private ImageView deviceThreeImage;
            private ImageView deviceFourImage;

            public ViewHolder(@NonNull View itemView) {
                super(itemView);
                deviceImage = itemView.findViewById(R.id.device_item_imageview);
                deviceName = itemView.findViewById(R.id.device_item_textview);
                deviceOneImage = itemView.findViewById(R.id.device_item_device_one_imageview);
                deviceTwoImage = itemView.findViewById(R.id.device_item_device_two_imageview);
                deviceThreeImage = itemView.findViewById(R.id.device_item_device_three_imageview);
                deviceFourImage = itemView.findViewById(R.id.device_item_device_four_imageview);
                // getContext can be null while the fragment is not attached, so the tablet text
                // size of 15 is applied only when a context exists.
                if (getContext() != null && isTablet(getContext())) {
                    deviceName.setTextSize(15);
                }

                itemView.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                // The listener must be set before the first click. onCreateView sets it before
                // attaching the adapter. A NO_POSITION value is passed through for the listener to
                // reject.
                mItemClickListener.onItemClick(v, getAdapterPosition());
            }

        }

        /**
         * Stores the listener that ViewHolder.onClick calls.
         */
        public void SetOnItemClickListener(final MainActivity.OnItemClickListener mItemClickListener) {
            this.mItemClickListener = mItemClickListener;
        }
    }

    /**
     * Created when the fragment instance is constructed. It reorders deviceList while the user
     * drags, and it never swipes items away.
     */
    ItemTouchHelper mItemHelper = new ItemTouchHelper(new ItemTouchHelper.Callback() {

        @Override
        public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
            // Swipe flags are 0, so onSwiped is never triggered by a gesture.
            if (recyclerView.getLayoutManager() instanceof GridLayoutManager) {
                // grid
                final int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
                return makeMovementFlags(dragFlags,0);
            }
            final int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
            return makeMovementFlags(dragFlags, 0);
        }

        @Override
        public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
            // Moves the dragged item one slot at a time with adjacent swaps, which has the same
            // effect as removing it and inserting it elsewhere. Moving from 1 to 4 swaps (1,2),
            // (2,3) and (3,4), so the item ends at 4 and the old items 2 to 4 shift to 1 to 3.
            final int fromPos = viewHolder.getAdapterPosition();
            final int toPos = target.getAdapterPosition();
            if (fromPos < toPos) {
                for (int i = fromPos; i < toPos; i++) {
                    Collections.swap(deviceList, i, i + 1);
                }
            } else {
                for (int i = fromPos; i > toPos; i--) {
                    Collections.swap(deviceList, i, i - 1);
                }
            }
            // Keeps the highlight on the same item after the shift. With the selection at 3, a
            // move from 1 to 4 makes it 2. A move from 5 to 2 makes it 4. A move of the selected
            // item itself carries the highlight to toPos.
            int sel = adapter.selectedIndex;
            if (sel == fromPos) {
                adapter.selectedIndex = toPos;
            } else if (fromPos < sel && sel <= toPos) {
                adapter.selectedIndex = sel - 1;
            } else if (toPos <= sel && sel < fromPos) {
                adapter.selectedIndex = sel + 1;
            }
            // notifyItemMoved animates the move without rebinding, so the tiles keep their current
            // stroke colours.
            adapter.notifyItemMoved(fromPos, toPos);
            Log.d(TAG, "onMove: fromPosition="+fromPos+",toPosition="+toPos);

            // Persists the new order after every single drag step, not only when the drag ends.
            positionChangeDev(deviceList);
            return true;
        }

        @Override
        public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int i) {
            Log.e(TAG,"drag complete direction="+i);
        }

        @Override
        public void onSelectedChanged(@Nullable RecyclerView.ViewHolder viewHolder, int actionState) {
            super.onSelectedChanged(viewHolder, actionState);
            Log.e(TAG,"onSelectedChanged()");
        }

        // Turns off the helper's built-in long-press drag, so only the tile's long-click listener
        // starts a drag.
        @Override
        public boolean isLongPressDragEnabled() {
            return false;
        }

        @Override
        public void clearView(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
            super.clearView(recyclerView, viewHolder);
            // Resets the dragged tile's background to transparent once the drag ends.
            viewHolder.itemView.setBackgroundColor(Color.TRANSPARENT);
            Log.d(TAG, "clearView: drag is done");
        }
    });


    /**
     * Rewrites the given controllers and their devices in the order of the list. It collects the
     * devices, deletes the stored devices that match by clientId and writes them back, then does
     * the same for controllers matched by id. It joins a transaction if one is already open. The
     * broadcast is sent before the commit. Exceptions are printed, and the Realm is closed in
     * every case.
     */
    private void positionChangeDev(List<ControllerObject> result) {
        Realm realm = Realm.getDefaultInstance();
        try {
            if (!realm.isInTransaction()) realm.beginTransaction();

            // update the devices first.
            List<DeviceObject> deviceObjects = new ArrayList<>();
            // Group controllers have no device and are skipped here. Their controllers are still
            // rewritten in the later loops.
            for (int i = 0; i < result.size(); i = i + 1) {
                DeviceObject deviceObject = result.get(i).getDevice();
                if (deviceObject != null) {
                    deviceObjects.add(deviceObject);
                }
            }

            // First delete any devices that we have saved.
            for (int i = 0; i < deviceObjects.size(); i = i + 1) {
                DeviceObject deviceObject = realm.where(DeviceObject.class).equalTo("clientId", deviceObjects.get(i).getClientId()).findFirst();
                if (deviceObject != null) {
                    deviceObject.deleteFromRealm();
                }
            }

            // Save those devices.
            for (int i = 0; i < deviceObjects.size(); i = i + 1) {
                // copyToRealmOrUpdate writes the detached object into Realm, inserting it or
                // overwriting the row with the same primary key.
                realm.copyToRealmOrUpdate(deviceObjects.get(i));
            }

            // delete all old controllers
            for (int i = 0; i < result.size(); i = i + 1) {
                ControllerObject controllerObject = realm.where(ControllerObject.class).equalTo("id", result.get(i).getId()).findFirst();
                if (controllerObject != null) {
                    controllerObject.deleteFromRealm();
                }
            }
            // save the new controllers
            for (int i = 0; i < result.size(); i = i + 1) {
                // Controllers are written in list order after the device rows exist again.
                realm.copyToRealmOrUpdate(result.get(i));
            }
            Intent intent = new Intent("com.LANROBEX.PlayStore.ModernForms.DeviceHasBeenUpdated");
            LocalBroadcastManager.getInstance(MyApplication.getContext()).sendBroadcast(intent);
            realm.commitTransaction();
        }
        catch (Exception e){
            e.printStackTrace();
        }
        finally {
            realm.close();
        }

    }



    /**
     * Counts a screen as a tablet when its size class is LARGE or XLARGE, meaning the masked
     * screenLayout value is at least SCREENLAYOUT_SIZE_LARGE. A NORMAL screen does not count.
     */
    private boolean isTablet(Context context) {
        Configuration configuration = context.getResources().getConfiguration();
        boolean isTablet = (configuration.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
        return isTablet;
    }


    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The host must be a MainActivity. Any other context makes this cast throw a
        // ClassCastException.
        mMainActivity = (MainActivity) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that download callbacks arriving after detach skip their image update.
        mMainActivity = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Marks the fragment as inactive once its state has been saved.
        isFragmentActive = false;
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        isFragmentActive = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Marks the fragment as active again when it comes back to the foreground.
        isFragmentActive = true;
    }
}
