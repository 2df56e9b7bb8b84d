/*
 * A fragment screen for creating, editing or deleting a group of devices. It reads the group (when
 * a group id was passed) and every device from the default Realm, shows all devices in a
 * horizontal list and the picked ones in a two-row grid, and tracks picks as lists of client ids.
 * On save it compares the current picks with those loaded at start, then chains network calls in
 * order: rename if the name changed, add devices, remove devices, upload a new photo if one was
 * picked, and finally refetch groups and devices, broadcast a refresh and go back. A loading
 * dialog on the hosting MainActivity brackets each step, and isFragmentActive keeps late callbacks
 * from opening dialogs after the view is gone.
 */
package com.LANROBEX.PlayStore.ModernForms.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.LANROBEX.PlayStore.ModernForms.ImagePro;
import com.LANROBEX.PlayStore.ModernForms.LambdaFunctions.UpdateGroupResponse;
import com.LANROBEX.PlayStore.ModernForms.MyApplication;
import com.LANROBEX.PlayStore.ModernForms.NetworkCenter;
import com.LANROBEX.PlayStore.ModernForms.Objects.DeviceObject;
import com.LANROBEX.PlayStore.ModernForms.Objects.DeviceShadow;
import com.LANROBEX.PlayStore.ModernForms.Objects.GroupObject;
import com.LANROBEX.PlayStore.ModernForms.R;
import com.LANROBEX.PlayStore.ModernForms.activity.MainActivity;
import com.LANROBEX.PlayStore.ModernForms.manager.NetworkManager;
import com.LANROBEX.PlayStore.ModernForms.utils.BitmapUtils;
import com.LANROBEX.PlayStore.ModernForms.utils.GridPagerSnapHelper;
import com.zentetec.light.common.BaseFragment;

import io.reactivex.functions.Consumer;
import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmResults;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The host context is cast to Activity when the view is created and to MainActivity for loading
 * and message dialogs, so the screen expects to live inside MainActivity; every async callback
 * checks mContext and isFragmentActive before touching UI.
 */
public class EditGroupFragment extends BaseFragment {

    /**
     * Request code checked in onRequestPermissionsResult; a result with this code reopens the
     * image picker only when both of the first two permissions were granted.
     */
    private static final int REQUESTIMAGE = 14;
    //arguments
    private static final String PARAMS_GROUP = "group_id";

    View mView;
    RecyclerView allDevicesRecyler;
    Button editPhotoButton;
    /**
     * groupImageView and smallIconView are always shown or hidden together, with noImageView set
     * the opposite way, so a group either shows its photo or the empty placeholder.
     */
    ImageView smallIconView, noImageView, saveImage, deleteImage, groupImageView;
    EditText groupName;
    /**
     * A null value means the screen is creating a new group; it is loaded from Realm in initData,
     * replaced by the server's group in createAGroup and set back to null after a successful
     * delete.
     */
    GroupObject currentGroup;
    /**
     * Live Realm results of every stored DeviceObject; positions reported by the full-device list
     * index straight into these same results.
     */
    RealmResults<DeviceObject> allDevices;
    private Context mContext;
    DeviceRecyclerAdapter adapter;
    SelectedRecyclerAdapter selectedAdapter;
    RecyclerView selectedDevicesRecycler;
    /**
     * Client ids currently picked; the same list object is handed to selectedAdapter, so changes
     * show up there after notifyDataSetChanged without copying.
     */
    ArrayList<String> selectedDevices;
    /**
     * Client ids the group held when it was loaded; checkForAllNewDevices and
     * checkForAllDeleteDevices diff selectedDevices against this baseline, and for a new group it
     * stays empty.
     */
    ArrayList<String> ogSelectedDevices;
    /**
     * The 75x75 scaled photo waiting to be uploaded in checkToUpdatePhotoOrComplete; the previous
     * one is recycled whenever a new photo replaces it.
     */
    Bitmap theMap;
    /**
     * Group name at load time; updateTheGroup sends a rename only when the trimmed text field
     * differs from it.
     */
    String oldName;
    /**
     * Turns true once the user picks a photo and makes checkToUpdatePhotoOrComplete upload theMap
     * before finishing; reset to false each time the view is created.
     */
    boolean updatePhoto;
    private ImagePro mImagePro;
    /**
     * Read from the arguments in onCreate; cleared after a delete so that initData does not look
     * the deleted group up again.
     */
    private String mGroupId;
    //fragment存活标识
    private boolean isFragmentActive = false;
    /**
     * Written by isTheSameType when it rejects a device, and read by the list click handler right
     * after, so it always holds the text for the latest rejection.
     */
    private String mFanTypeTipMsg;
    //本页是否新建了组
    private boolean isCreatingGroupNow=false;

    /**
     * The id is stored in the arguments bundle so it survives the fragment being recreated; a null
     * or empty id makes initData treat the screen as creating a new group.
     */
    public static EditGroupFragment newInstance(String groupId) {
        EditGroupFragment fragment = new EditGroupFragment();
        Bundle args = new Bundle();
        args.putString(PARAMS_GROUP, groupId);
        fragment.setArguments(args);
        return fragment;
    }

    public EditGroupFragment() {
        // Required empty public constructor
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_edit_group;
    }

    /**
     * View setup is done in onViewCreated instead, because it needs mContext from onAttach and the
     * arguments read in onCreate.
     */
    @Override
    protected void initViews() {

    }

    @Override
    protected void lazyFetchData() {

    }

    /**
     * The group id is only read here; the group itself is looked up later in initData once the
     * views exist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isFragmentActive = true;
        if (getArguments() != null) {
            mGroupId = getArguments().getString(PARAMS_GROUP);
        }
    }

    /**
     * Wires every view and both adapters and then calls initData last, since initData fills the
     * name field, image views and adapters created above; onAttach has already set mContext, which
     * ImagePro needs as an Activity.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.mView = view;

        mImagePro = new ImagePro((Activity) mContext);

        editPhotoButton = mView.findViewById(R.id.edit_group_image_button);
        editPhotoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The photo can only be picked once the group has a non-blank name; a blank or
                // whitespace-only name shows a toast instead.
                if (!TextUtils.isEmpty(groupName.getText().toString().trim())) {
                    didClickTakePhoto();
                } else {
                    Toast.makeText(mContext, getString(R.string.toast_group_name_no_empty), Toast.LENGTH_SHORT).show();
                }
            }
        });

        allDevicesRecyler = mView.findViewById(R.id.edit_group_devices_recycler);
        selectedDevicesRecycler = mView.findViewById(R.id.edit_group_added_devices_recycler);
        noImageView = mView.findViewById(R.id.edit_group_photo_icon);
        smallIconView = mView.findViewById(R.id.edit_group_photo_icon2);
        groupImageView = mView.findViewById(R.id.edit_group_group_imageview);

        smallIconView.setVisibility(View.GONE);
        groupImageView.setVisibility(View.GONE);

        deleteImage = mView.findViewById(R.id.edit_group_delete_button);
        deleteImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // For an existing group the delete button asks for confirmation and then calls
                // deleteCurrentGroup; on a new, unsaved group there is nothing to delete, so it
                // just leaves the screen.
                if (currentGroup != null){
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                    builder.setTitle(R.string.alter_dialog_title);
                    builder.setMessage(R.string.msg_delete_group);
                    builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            deleteCurrentGroup();
                        }
                    });
                    // A null listener on NO just closes the dialog and keeps the group.
                    builder.setNegativeButton("NO",null);
                    builder.show();
                } else{
                    if (mContext instanceof Activity){
                        ((Activity) mContext).onBackPressed();
                    }
                }
            }
        });

        saveImage = mView.findViewById(R.id.edit_group_save_button);
        saveImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                didClickSaveButton();
            }
        });

        groupName = mView.findViewById(R.id.edit_group_name_field);
        // Reset on every view creation so a photo picked on an earlier view is not uploaded again.
        updatePhoto = false;

        selectedDevices = new ArrayList<>();
        ogSelectedDevices = new ArrayList<>();

        // The selected-grid adapter is created further down; the item click handler below only
        // reaches selectedAdapter when a tap happens, by which time it has been assigned.
        adapter = new DeviceRecyclerAdapter();
        //enter键点击事件；

        groupName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // Only the Done action hides the keyboard; returning false still lets the default
                // handling of the action run.
                if (EditorInfo.IME_ACTION_DONE == actionId) {
                    //隐藏软键盘
                    InputMethodManager inputManager = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (inputManager.isActive()) {
                        inputManager.hideSoftInputFromWindow(textView.getWindowToken(), 0);
                    }
                }
                return false;
            }
        });

        // Tapping a device toggles it: a picked device is removed, and an unpicked one is added
        // only if isTheSameType accepts it. For example, with a UVC fan already first in the list,
        // tapping a non-UVC fan leaves the list unchanged and shows the tip message instead.
        adapter.SetOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // The position comes from DeviceRecyclerAdapter, which binds over these same
                // allDevices results, so the index lines up with the row tapped.
                DeviceObject theDevice = allDevices.get(position);
                if (theDevice != null) {
                    if (selectedDevices.contains(theDevice.getClientId())) {
                        selectedDevices.remove(theDevice.getClientId());
                    } else {
                        // The compatibility check runs only when adding; removing a device is
                        // never blocked.
                        if (isTheSameType(theDevice.getClientId())) {
                            selectedDevices.add(theDevice.getClientId());
                        } else {
                            // The rejection dialog is shown only when the host is MainActivity,
                            // and its positive action asks MainActivity to dismiss that same
                            // dialog.
                            if (mContext instanceof MainActivity){
                                showMsgDialog(mContext.getResources().getString(R.string.alter_dialog_title),
                                        mFanTypeTipMsg,
                                        (dialog, which) -> {
                                            if (mContext instanceof MainActivity){
                                                ((MainActivity)mContext).dismissMsgDialog();
                                            }
                                        },
                                        null
                                );
                            }

                        }
                    }
                }

                // Both lists are redrawn because the full list also depends on selectedDevices for
                // its highlight border and text colour.
                selectedAdapter.setAllDevices(selectedDevices);
                selectedAdapter.notifyDataSetChanged();
                adapter.notifyDataSetChanged();

            }
        });

       // All devices are shown in a single horizontal row.
       LinearLayoutManager manager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        allDevicesRecyler.setLayoutManager(manager);
        allDevicesRecyler.setAdapter(adapter);

        selectedAdapter = new SelectedRecyclerAdapter();
        // Taps on the picked-device grid do nothing; devices are removed by tapping them again in
        // the full list.
        selectedAdapter.SetOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {

            }
        });

        // With span count 2 and horizontal orientation, GridLayoutManager lays the picked devices
        // in two rows that fill column by column.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), 2, GridLayoutManager.HORIZONTAL, false);
        selectedDevicesRecycler.setLayoutManager(gridLayoutManager);
        GridPagerSnapHelper pagerSnapHelper = new GridPagerSnapHelper(3, 2);
        pagerSnapHelper.attachToRecyclerView(selectedDevicesRecycler);
        selectedDevicesRecycler.setAdapter(selectedAdapter);

        // Must come after both adapters and all views are assigned, since it fills them.
        initData();
    }

    /**
     * 判断要加的设备和组内其他设备是否同类型
     */
    private boolean isTheSameType(String clientId) {
        // Returns true for an empty id, an empty selection or a missing shadow on either side;
        // only the UVC flag of the candidate and of the first picked device is compared.
        if (!TextUtils.isEmpty(clientId)) {
            if (selectedDevices != null && selectedDevices.size() > 0) {
                // The Realm instance opened here is closed on both exits inside this block, the
                // rejection return and the normal fall-through.
                Realm realm = Realm.getDefaultInstance();
                DeviceShadow theDeviceShadow = realm.where(DeviceShadow.class).equalTo("clientId", clientId).findFirst();
                if (theDeviceShadow != null) {
                    //其他设备
                    String id = selectedDevices.get(0);
                    DeviceShadow shadow = realm.where(DeviceShadow.class).equalTo("clientId", id).findFirst();
                    if (shadow != null) {
                        // Mixed UVC and non-UVC fans are refused in both directions; the message
                        // names the candidate device and depends on which side it is on.
                        if(theDeviceShadow.realmGet$isUvcFan() != shadow.realmGet$isUvcFan()){
                            //组内含有非UVC风扇的时候，不能加UVC风扇；组内含有UVC风扇的时候，不能加非UVC风扇；
                            if (theDeviceShadow.realmGet$isUvcFan()){
                                mFanTypeTipMsg = String.format("UVC fan %s cannot be added to a group containing non-UVC fans.",theDeviceShadow.realmGet$deviceName());
                            } else {
                                mFanTypeTipMsg = String.format("Fan %s cannot be added to a group containing UVC fans.",theDeviceShadow.realmGet$deviceName());
                            }
                            realm.close();
                            return false;
                        }
                    }
                }
                realm.close();
            }
        }

        return true;
    }

    /**
     * Returns the light type stored on the first picked device's shadow, or an empty string when
     * nothing is picked, no shadow is found or the stored type is empty.
     */
    private String getAllSelectedLightType() {
        if (selectedDevices != null && selectedDevices.size() > 0) {
            Realm realm = Realm.getDefaultInstance();
            String id = selectedDevices.get(0);
            DeviceShadow deviceShadow = realm.where(DeviceShadow.class).equalTo("clientId", id).findFirst();
            if (deviceShadow != null) {
                if (!TextUtils.isEmpty(deviceShadow.getLightType())) {
                    return deviceShadow.getLightType();
                }
            }
        }

        return "";
    }

    /**
     * Marks the screen active again after onSaveInstanceState had cleared the flag.
     */
    @Override
    public void onResume() {
        super.onResume();
        isFragmentActive = true;
    }

    /**
     * Rebuilds all screen state from Realm; both id lists are cleared first so a reload after
     * deleting starts from an empty selection.
     */
    private void initData() {
        selectedDevices.clear();
        ogSelectedDevices.clear();
        // With no id, currentGroup keeps its current value, which is why deleteCurrentGroup nulls
        // it before calling this.
        if (!TextUtils.isEmpty(mGroupId)){
            currentGroup = Realm.getDefaultInstance().where(GroupObject.class)
                    .equalTo("groupId", mGroupId)
                    .findFirst();
        }
        // An existing group fills the name, the picked ids and the photo; otherwise the screen is
        // reset to an empty new group.
        if (currentGroup != null) {
            oldName = currentGroup.getGroupName();
            groupName.setText(currentGroup.getGroupName());

            RealmList<DeviceObject> devices = currentGroup.getDevices();
            for (DeviceObject device : devices) {
                // The contains check keeps each client id only once, and both lists receive the
                // same ids, so right after loading the add and delete diffs are both empty.
                if (!selectedDevices.contains(device.realmGet$clientId())) {
                    selectedDevices.add(device.realmGet$clientId());
                    ogSelectedDevices.add(device.realmGet$clientId());
                }
            }

            // The photo is shown from a local file found by the group's object key; when that file
            // is missing it is fetched with downloadImageForGroup, and a group without an object
            // key keeps whatever the image views already show.
            if (!TextUtils.isEmpty(currentGroup.getObjectKey())) {
                File imageFile = BitmapUtils.getImageFile(currentGroup.getObjectKey());
                if (imageFile != null && imageFile.exists()) {
                    Drawable mDrawable = BitmapUtils.getRoundedBitmap(imageFile.getAbsolutePath());
                    groupImageView.setImageDrawable(mDrawable);
                    groupImageView.setVisibility(View.VISIBLE);
                    smallIconView.setVisibility(View.VISIBLE);
                    noImageView.setVisibility(View.GONE);

                } else {
                    // The download finishes asynchronously and updates the image views only if the
                    // fragment is still attached.
                    downloadImageForGroup();
                }
            }
        } else {
            //新建组，不显示组图片；组名也为空；
            groupName.setText("");
            groupImageView.setVisibility(View.GONE);
            smallIconView.setVisibility(View.GONE);
            noImageView.setVisibility(View.VISIBLE);

        }

        // Every stored device is listed, including ones already in other groups.
        allDevices = Realm.getDefaultInstance().where(DeviceObject.class).findAll();

        // Both adapters get their data here and are redrawn right after.
        adapter.setAllDevices(allDevices);
        selectedAdapter.setAllDevices(selectedDevices);

        adapter.notifyDataSetChanged();
        selectedAdapter.notifyDataSetChanged();
    }

    /**
     * ImagePro decides between camera and gallery; the result comes back through onActivityResult.
     */
    private void didClickTakePhoto() {
        mImagePro.openImagePickOption(this);
    }

    /**
     * Permission results for REQUESTIMAGE retry the picker when granted and otherwise show a toast
     * asking the user to enable them.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == REQUESTIMAGE) {
            // Both of the first two results must be PERMISSION_GRANTED; any denial goes to the
            // toast.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                mImagePro.openImagePickOption(this);
            } else {
                Toast.makeText(mContext, "Please enable the  permissions and try again.", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Camera and gallery results are handled the same way: the bitmap ImagePro returns is passed
     * to didSelectANewPhoto. Cancelled results and other request codes are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // mImagePro is checked because results can arrive for a fragment whose view was never
        // created.
        if (requestCode == ImagePro.CAMERA_CODE && resultCode == Activity.RESULT_OK) {
            if (mImagePro != null) {
                Bitmap theMap = mImagePro.getImagePath(ImagePro.CAMERA_CODE, Activity.RESULT_OK, data).getBitmap();
                didSelectANewPhoto(theMap);
            }
        } else if (requestCode == ImagePro.GALLERY_CODE && resultCode == Activity.RESULT_OK) {
            if (mImagePro != null) {
                Bitmap theMap = mImagePro.getImagePath(ImagePro.GALLERY_CODE, Activity.RESULT_OK, data).getBitmap();
                didSelectANewPhoto(theMap);
            }
        }
    }

    /**
     * Needs both a bucket key and an object key; without either, the placeholder image stays.
     */
    public void downloadImageForGroup() {
        //if there is a group image well download it and display it
        if (currentGroup != null && currentGroup.getBucketKey() != null && currentGroup.getObjectKey() != null) {
            NetworkCenter.downloadImageFromS3ForObject(currentGroup, new NetworkCenter.DownloadImageCompletionHandler() {
                @Override
                public void onCompletion(boolean wasSuccessful, String imagePath) {
                    // A null mContext means the fragment was detached while the download ran, so
                    // the views are left alone; a failed download also changes nothing.
                    if (mContext != null && wasSuccessful) {
                        //rounded drawable to fit
                        Drawable mDrawable = BitmapUtils.getRoundedBitmap(imagePath);
                        groupImageView.setImageDrawable(mDrawable);
                        groupImageView.setVisibility(View.VISIBLE);
                        smallIconView.setVisibility(View.VISIBLE);
                        noImageView.setVisibility(View.GONE);

                    }

                }
            });
        }
    }

    /**
     * Scales the picked photo to 75 by 75 pixels without filtering, keeps it in theMap for upload
     * and shows it as a circle; updatePhoto makes the next save upload it.
     */
    public void didSelectANewPhoto(Bitmap passedMap) {
        updatePhoto = true;
        // Any earlier picked photo is recycled first, so only one scaled bitmap is held at a time.
        if (theMap != null) {
            //reclaim previous image map
            theMap.recycle();
            theMap = null;
        }

        //create the image map you will upload to the cloud
        theMap = Bitmap.createScaledBitmap(passedMap, 75, 75, false);

        //reclaim the original image, unless scaling returned it as is
        if (theMap != passedMap) {
            // createScaledBitmap can hand back the same bitmap when it already has the target
            // size, for example a 75x75 input, so the source is recycled only when a new bitmap
            // was made.
            passedMap.recycle();
        }

        //conver to rounded
        RoundedBitmapDrawable rounded = RoundedBitmapDrawableFactory.create(getResources(), theMap);
        rounded.setCircular(true);
        //set the image to the image view
        groupImageView.setImageDrawable(rounded);
        groupImageView.setVisibility(View.VISIBLE);
        smallIconView.setVisibility(View.VISIBLE);
        noImageView.setVisibility(View.GONE);

    }

    /**
     * Deletes only when the group exists and has an id. On success the screen is reset to an empty
     * new-group state and getGroups refetches local data and leaves; on failure an error dialog is
     * shown and OK leaves the screen.
     */
    public void deleteCurrentGroup() {
        if (currentGroup != null && !TextUtils.isEmpty(currentGroup.getGroupId())) {

            // The loading dialog stays up on success and is handled by getGroups, which shows its
            // own loading and dismisses it.
            if (mContext instanceof MainActivity) {
                ((MainActivity) mContext).showLoading("Delete Group", "Deleting Current Group.\nPlease Wait.", false);
            }

            NetworkCenter.requestToDeleteGroup(currentGroup.getGroupId(), new NetworkCenter.DeleteGroupCompletionHandler() {
                @Override
                public void onCompletion(boolean wasSuccessful) {
                    if (wasSuccessful) {
                        // Both are nulled so initData does not look the deleted group up again and
                        // falls into the new-group branch.
                        currentGroup = null;
                        mGroupId = null;
                        if (mContext != null) {
                            initData();
                        }

                        // Runs even when mContext is null; getGroups itself skips the UI steps
                        // when detached.
                        getGroups();
                    } else {
                        // The error dialog is shown only while the view is active, since showing a
                        // dialog after the state is saved or the view is destroyed would fail.
                        if (mContext instanceof MainActivity && isFragmentActive) {
                            ((MainActivity) mContext).dismissLoading();
                            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                            builder.setTitle(R.string.alter_dialog_title);
                            builder.setMessage("There was an error deleting group.\nPlease try again later.");
                            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // getActivity is checked because the user may tap OK after the
                                    // fragment has been detached.
                                    if (getActivity() != null) {
                                        getActivity().onBackPressed();
                                    }


                                }
                            });
                            builder.show();
                        }
                    }
                }
            });

        }
    }

    /**
     * A trimmed name is required; with a name it updates an existing group or creates a new one,
     * decided by whether currentGroup is set.
     */
    public void didClickSaveButton() {
        //click the save button
        Log.d("EditGroup:", "🔗🔗🔗🔗🔗🔗🔗🔗🔗🔗🔗🔗🔗🔗🔗🔗🔗🔗🔗");
        Log.d("EditGroup:", "|                                       |");
        Log.d("EditGroup:", " Clicked to save changes or add New Device");
        Log.d("EditGroup:", "|                                       |");
        Log.d("EditGroup:", "🔗🔗🔗🔗🔗🔗🔗🔗🔗🔗🔗🔗🔗🔗🔗🔗🔗🔗🔗");

        // Whitespace-only names count as empty, so "   " opens the error dialog and nothing is
        // sent.
        if (groupName.getText().toString().trim().length() > 0) {
            if (currentGroup != null) {
                updateTheGroup();
            } else {
                createAGroup();
            }
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setTitle(R.string.alter_dialog_title);
            builder.setMessage("The group name can not be empty.\nPlease add a name and try again.");
            builder.setPositiveButton("OK", null);
            builder.show();
        }
    }

    /**
     * Computes the added and removed devices once, before any network call, so every callback in
     * the chain works from that same snapshot even if the user changes picks meanwhile. Order is
     * rename, then add, then delete, then checkToUpdatePhotoOrComplete; the first failure shows an
     * error dialog and stops the chain.
     */
    private void updateTheGroup() {
        Log.d("EditGroup:", "|                                       |");
        Log.d("EditGroup:", " There is a group... Will Save Changes");
        Log.d("EditGroup:", "|                                       |");
        //if group is not null then the group exists so you will update the pervious group
        //check you diffs for device added and removed
        final HashMap<String, String> addDevices = checkForAllNewDevices();
        final ArrayList<String> deleteDevices = checkForAllDeleteDevices();

        // The loading dialog opened here is dismissed by whichever branch finishes the chain, or
        // by checkToUpdatePhotoOrComplete.
        if (mContext instanceof MainActivity) {
            ((MainActivity) mContext).showLoading("Update Group", "Updating Current Group.\nPlease Wait.", false);
        }
        //проверка названия на изменение
        if (!groupName.getText().toString().trim().equals(oldName)) {
            // Only the new name and the group id are passed; the three remaining arguments are
            // null here, and the photo is sent later by checkToUpdatePhotoOrComplete.
            NetworkManager.getInstance().requestToUpdateGroupInfo(groupName.getText().toString().trim(), currentGroup.getGroupId(), null, null, null, new Consumer<UpdateGroupResponse>() {
                @Override
                public void accept(UpdateGroupResponse updateGroupResponse) throws Exception {
                    // currentGroup is rechecked because the response arrives later and the group
                    // reference could have been cleared in the meantime.
                    if (addDevices != null && addDevices.size() > 0 && currentGroup != null) {
                        NetworkCenter.requestToAddDevicesToGroup(currentGroup.getGroupId(), addDevices, new NetworkCenter.AddDevicesToGroupCompletionHandler() {
                            @Override
                            public void onCompletion(boolean wasSuccessful) {

                                // Additions must succeed before removals are sent; a failed add
                                // skips the removals and shows the error dialog.
                                if (wasSuccessful) {
                                    // When nothing needs removing, the chain moves straight to the
                                    // photo or completion step.
                                    if (deleteDevices != null && deleteDevices.size() > 0 && currentGroup != null) {
                                        NetworkCenter.requestToDeleteDevicesFromGroup(currentGroup.getGroupId(), deleteDevices, new NetworkCenter.AddDevicesToGroupCompletionHandler() {
                                            @Override
                                            public void onCompletion(boolean wasSuccessful) {
                                                if (mContext instanceof MainActivity && isFragmentActive) {
                                                    ((MainActivity) mContext).dismissLoading();
                                                }
                                                // A failed removal leaves the rename and additions
                                                // already applied on the server, and the dialog's OK
                                                // just leaves the screen.
                                                if (wasSuccessful) {
                                                    checkToUpdatePhotoOrComplete();

                                                } else {
                                                    if (mContext instanceof MainActivity && isFragmentActive) {
                                                        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                                                        builder.setTitle(R.string.alter_dialog_title);
                                                        builder.setMessage("There was an error updating group.\nPlease try again later.");
                                                        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                if (mContext != null) {

                                                                    ((Activity) mContext).onBackPressed();
                                                                }


                                                            }
                                                        });
                                                        builder.show();
                                                    }
                                                }
                                            }
                                        });
                                    } else {
                                        // No removals were needed after the additions, so the
                                        // chain continues to the photo step.
                                        if (mContext instanceof MainActivity && isFragmentActive) {
                                            ((MainActivity) mContext).dismissLoading();
                                        }
                                        checkToUpdatePhotoOrComplete();
                                    }
                                } else {
                                    if (mContext instanceof MainActivity && isFragmentActive) {
                                        ((MainActivity) mContext).dismissLoading();
                                        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                                        builder.setTitle(R.string.alter_dialog_title);
                                        builder.setMessage("There was an error updating group.\nPlease try again later.");
                                        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                if (mContext != null) {

                                                    ((Activity) mContext).onBackPressed();
                                                }

                                            }
                                        });
                                        builder.show();
                                    }
                                }
                            }
                        });
                    } else {
                        //there are no devices to add
                        //check if there are any devices to be delete

                        if (deleteDevices.size() > 0) {
                            // With currentGroup gone, the chain stops after dismissing the loading
                            // dialog.
                            if (currentGroup != null) {
                                NetworkCenter.requestToDeleteDevicesFromGroup(currentGroup.getGroupId(), deleteDevices, new NetworkCenter.AddDevicesToGroupCompletionHandler() {
                                    @Override
                                    public void onCompletion(boolean wasSuccessful) {
                                        if (mContext instanceof MainActivity && isFragmentActive) {
                                            ((MainActivity) mContext).dismissLoading();
                                        }

                                        if (wasSuccessful) {
                                            checkToUpdatePhotoOrComplete();
                                        } else {
                                            if (mContext instanceof MainActivity && isFragmentActive) {
                                                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                                                builder.setTitle(R.string.alter_dialog_title);
                                                builder.setMessage("There was an error updating group.\nPlease try again later.");
                                                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        if (mContext != null) {

                                                            ((Activity) mContext).onBackPressed();
                                                        }

                                                    }
                                                });
                                                builder.show();
                                            }
                                        }
                                    }
                                });
                            } else {
                                // Nothing further runs on this path, so the screen stays open.
                                if (mContext instanceof MainActivity && isFragmentActive) {
                                    ((MainActivity) mContext).dismissLoading();
                                }
                            }

                        } else {
                            //the delete devices is 0 and there is no new devices so just complete the update
                            if (mContext instanceof MainActivity && isFragmentActive) {
                                ((MainActivity) mContext).dismissLoading();
                            }
                            // Name changed but no device changes: only the photo or completion
                            // step is left.
                            checkToUpdatePhotoOrComplete();
                        }
                    }
                }
            }, new Consumer<Throwable>() {
                // A failed rename stops the whole chain; no devices are added or removed.
                @Override
                public void accept(Throwable throwable) throws Exception {
                    if (mContext instanceof MainActivity && isFragmentActive) {
                        ((MainActivity) mContext).dismissLoading();
                        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                        builder.setTitle(R.string.alter_dialog_title);
                        builder.setMessage("There was an error updating group.\nPlease try again later.");
                        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (mContext != null) {
                                    ((Activity) mContext).onBackPressed();
                                }

                            }
                        });
                        builder.show();
                    }
                }
            });
        } else {
            // The name is unchanged, so the same add, then delete, then photo chain runs without
            // the rename call.
            if (addDevices.size() > 0) {
                NetworkCenter.requestToAddDevicesToGroup(currentGroup.getGroupId(), addDevices, new NetworkCenter.AddDevicesToGroupCompletionHandler() {
                    @Override
                    public void onCompletion(boolean wasSuccessful) {

                        if (wasSuccessful) {
                            if (deleteDevices.size() > 0) {
                                NetworkCenter.requestToDeleteDevicesFromGroup(currentGroup.getGroupId(), deleteDevices, new NetworkCenter.AddDevicesToGroupCompletionHandler() {
                                    @Override
                                    public void onCompletion(boolean wasSuccessful) {
                                        if (mContext instanceof MainActivity && isFragmentActive) {
                                            ((MainActivity) mContext).dismissLoading();
                                        }

                                        if (wasSuccessful) {
                                            checkToUpdatePhotoOrComplete();
                                        } else {
                                            if (mContext instanceof MainActivity && isFragmentActive) {
                                                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                                                builder.setTitle(R.string.alter_dialog_title);
                                                builder.setMessage("There was an error updating group.\nPlease try again later.");
                                                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        if (mContext != null) {
                                                            ((Activity) mContext).onBackPressed();
                                                        }

                                                    }
                                                });
                                                builder.show();
                                            }
                                        }
                                    }
                                });
                            } else {
                                if (mContext instanceof MainActivity && isFragmentActive) {
                                    ((MainActivity) mContext).dismissLoading();
                                }
                                checkToUpdatePhotoOrComplete();
                            }
                        } else {
                            if (mContext instanceof MainActivity && isFragmentActive) {
                                ((MainActivity) mContext).dismissLoading();
                                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                                builder.setTitle(R.string.alter_dialog_title);
                                builder.setMessage("There was an error updating group.\nPlease try again later.");
                                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (mContext != null) {
                                            ((Activity) mContext).onBackPressed();
                                        }

                                    }
                                });
                                builder.show();
                            }
                        }
                    }
                });
            } else {
                //there are no devices to add
                //check if there are any devices to be delete

                if (deleteDevices.size() > 0) {
                    // Only removals are pending; success moves on to the photo or completion step.
                    NetworkCenter.requestToDeleteDevicesFromGroup(currentGroup.getGroupId(), deleteDevices, new NetworkCenter.AddDevicesToGroupCompletionHandler() {
                        @Override
                        public void onCompletion(boolean wasSuccessful) {
                            if (mContext instanceof MainActivity && isFragmentActive) {
                                ((MainActivity) mContext).dismissLoading();
                            }

                            if (wasSuccessful) {
                                checkToUpdatePhotoOrComplete();
                            } else {
                                if (mContext instanceof MainActivity && isFragmentActive) {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                                    builder.setTitle(R.string.alter_dialog_title);
                                    builder.setMessage("There was an error updating group.\nPlease try again later.");
                                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            if (mContext != null) {

                                                ((Activity) mContext).onBackPressed();
                                            }

                                        }
                                    });
                                    builder.show();
                                }
                            }
                        }
                    });
                } else {
                    //the delete devices is 0 and there is no new devices so just complete the update
                    if (mContext instanceof MainActivity && isFragmentActive) {
                        ((MainActivity) mContext).dismissLoading();
                    }
                    // Nothing changed in names or devices; the save still runs the photo upload if
                    // a photo was picked, or refetches and leaves.
                    checkToUpdatePhotoOrComplete();
                }
            }
        }

    }

    /**
     * Creates the group with the trimmed name, then adds every picked device, then runs the photo
     * or completion step. currentGroup takes the returned group so the later steps can use its id
     * and object key.
     */
    private void createAGroup() {
        Log.d("EditGroup:", "|                                       |");
        Log.d("EditGroup:", " No Group... Will Create One");
        Log.d("EditGroup:", "|                                       |");
        //no group on the current screen, lets create one

        if (mContext instanceof MainActivity) {
            ((MainActivity) mContext).showLoading("Create Group", "Creating New Group.\nPlease Wait.", false);
        }

        // The flag set in the callback tells checkToUpdatePhotoOrComplete to refetch groups
        // instead of only broadcasting, since a newly created group is not in the local data yet.
        NetworkCenter.requestToCreateGroup(groupName.getText().toString().trim(), new NetworkCenter.CreateGroupCompletionHandler() {
            @Override
            public void onCompletion(final GroupObject newGroup) {
                //标记本页新建了组，图片更新完成后改为重新获取组数据；
                isCreatingGroupNow=true;

                // The flag is set before the null check, so it is true even when creation failed.
                if (mContext instanceof MainActivity && isFragmentActive) {
                    ((MainActivity) mContext).dismissLoading();
                }

                // A null group means creation failed and only the error dialog is shown.
                if (newGroup != null) {
                    //add the devices to the group
                    currentGroup = newGroup;
                    // An empty selection skips the add request entirely.
                    if (selectedDevices.size() > 0) {
                        if (mContext instanceof MainActivity && isFragmentActive) {
                            ((MainActivity) mContext).showLoading("Create Group", "Adding Devices to New Group.\nPlease Wait.", false);
                        }
                        // ogSelectedDevices is empty for a new group, so every picked device
                        // counts as new; picked [a, b] gives {a: name of a, b: name of b}.
                        NetworkCenter.requestToAddDevicesToGroup(newGroup.getGroupId(), checkForAllNewDevices(), new NetworkCenter.AddDevicesToGroupCompletionHandler() {
                            @Override
                            public void onCompletion(boolean wasSuccessful) {
                                if (mContext instanceof MainActivity && isFragmentActive) {
                                    ((MainActivity) mContext).dismissLoading();
                                }

                                if (wasSuccessful) {
                                    checkToUpdatePhotoOrComplete();
                                } else {
                                    if (mContext instanceof MainActivity && isFragmentActive) {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                                        builder.setTitle(R.string.alter_dialog_title);
                                        builder.setMessage("There was an error adding devices to the group.\nPlease try again later.");
                                        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                if (mContext != null) {

                                                    ((Activity) mContext).onBackPressed();
                                                }

                                            }
                                        });
                                        builder.show();
                                    }
                                }
                            }
                        });
                    } else {
                        // No devices to add, so the new group goes straight to the photo upload or
                        // the refetch.
                        checkToUpdatePhotoOrComplete();
                    }
                } else {
                    if (mContext instanceof MainActivity && isFragmentActive) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                        builder.setTitle(R.string.alter_dialog_title);
                        builder.setMessage("There was an error creating group.\nPlease try again later.");
                        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (mContext != null) {

                                    ((Activity) mContext).onBackPressed();
                                }


                            }
                        });
                        builder.show();
                    }
                }
            }
        });
    }

    /**
     * Returns client id to device name for each device to add; ids with no stored DeviceObject are
     * dropped. When the baseline is empty every picked id counts as new, and an empty selection
     * gives an empty map.
     */
    public HashMap<String, String> checkForAllNewDevices() {
        HashMap<String, String> addDevices = new HashMap<>();
        Realm realm = Realm.getDefaultInstance();
        // A non-empty baseline means an existing group, so only ids picked now but absent at load
        // time are kept.
        if (ogSelectedDevices.size() > 0) {
            //get all devices in selectedDevices that are not in ogSelectedDevices
            ArrayList<String> onlyNewDevices = new ArrayList<>();
            for (String tempCID : selectedDevices) {
                if (!ogSelectedDevices.contains(tempCID)) {
                    onlyNewDevices.add(tempCID);
                }
            }

            // Each new id is looked up to fetch its device name for the map.
            for (String currentCID : onlyNewDevices) {
                DeviceObject theOg = realm.where(DeviceObject.class).equalTo("clientId", currentCID).findFirst();
                if (theOg != null) {
                    addDevices.put(theOg.realmGet$clientId(), theOg.realmGet$deviceName());

                }
            }

        } else {
            // Empty baseline: a new group or one loaded with no devices, so all picks are sent.
            for (String currentCID : selectedDevices) {
                DeviceObject theOg = realm.where(DeviceObject.class).equalTo("clientId", currentCID).findFirst();
                if (theOg != null) {
                    addDevices.put(theOg.realmGet$clientId(), theOg.realmGet$deviceName());

                }
            }
        }

        realm.close();
        return addDevices;
    }

    /**
     * Returns the ids present at load time but no longer picked, keeping only those still stored
     * as DeviceObject. Example: loaded [a, b], picked [b] gives [a]; an empty baseline always
     * gives an empty list.
     */
    public ArrayList<String> checkForAllDeleteDevices() {
        ArrayList<String> deleteDevices = new ArrayList<>();
        // Without a baseline nothing can have been removed, so no Realm instance is opened.
        if (ogSelectedDevices.size() > 0) {
            //get all devices in ogSelectedDevices that are not in selected Devices

            ArrayList<String> onlyDeleteDevices = new ArrayList<>();

            for (String tempCID : ogSelectedDevices) {
                if (!selectedDevices.contains(tempCID)) {
                    onlyDeleteDevices.add(tempCID);
                }
            }

            // Ids whose device no longer exists in Realm are not sent for removal.
            Realm realm = Realm.getDefaultInstance();
            for (String currentCID : onlyDeleteDevices) {
                DeviceObject theOg = realm.where(DeviceObject.class).equalTo("clientId", currentCID).findFirst();
                if (theOg != null) {
                    deleteDevices.add(currentCID);
                }
            }
            realm.close();
        }

        return deleteDevices;
    }

    /**
     * Final step of every save path. With a picked photo it uploads theMap and then either
     * broadcasts and leaves, or refetches for a group created here; without a photo it calls
     * getGroups.
     */
    public void checkToUpdatePhotoOrComplete() {
        if (mContext instanceof MainActivity && isFragmentActive) {
            ((MainActivity) mContext).dismissLoading();
        }

        // updatePhoto is set only by didSelectANewPhoto, so theMap is non-null whenever this
        // branch runs.
        if (updatePhoto) {

            if (mContext instanceof MainActivity && isFragmentActive) {
                ((MainActivity) mContext).showLoading("Updating Group", "Updating Group Image.\nPlease Wait.", false);
            }

            // Sends no name, the "png" type, the scaled bitmap and the group's current object key;
            // currentGroup is set on every path that reaches here.
            NetworkManager.getInstance().requestToUpdateGroupInfo(null, currentGroup.getGroupId(), "png", theMap, currentGroup.getObjectKey(), new Consumer<UpdateGroupResponse>() {
                @Override
                public void accept(UpdateGroupResponse updateGroupResponse) throws Exception {

                    //updatePhoto successful

                    //通知列表有数据更新，设备页需要重新获取组
                    if (!isCreatingGroupNow){
                        // For an existing group the broadcast lets listening screens reload their
                        // groups, then the screen leaves; for a group created here getGroups
                        // refetches first.
                        Intent groupRefresh = new Intent("com.LANROBEX.PlayStore.ModernForms.GroupHasBeenUpdated");
                        LocalBroadcastManager.getInstance(MyApplication.getContext()).sendBroadcast(groupRefresh);
                        Log.d("EditGroupFragment:", "Calling Group Refresh");

                        if (mContext instanceof MainActivity && isFragmentActive) {
                            ((MainActivity) mContext).dismissLoading();
                            ((MainActivity) mContext).onBackPressed();
                        }
                    } else {
                        //此时需要获取组数据，并通知列表有数据更新（刷新）
                        getGroups();
                    }
                }
            }, new Consumer<Throwable>() {
                @Override
                public void accept(Throwable throwable) throws Exception {
                    if (mContext instanceof MainActivity && isFragmentActive) {
                        ((MainActivity) mContext).dismissLoading();
                        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                        builder.setTitle(R.string.alter_dialog_title);
                        builder.setMessage("There was an error updating groups.\nPlease try again later.");
                        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                if (mContext != null) {

                                    ((Activity) mContext).onBackPressed();
                                }


                            }
                        });
                        builder.show();
                    }
                }
            });
        } else {
            //the photo update isnt needed just update local db and go back
            getGroups();
        }
    }

    /**
     * Refetches groups and devices, then broadcasts the group-updated action and leaves the
     * screen; on failure it only dismisses the loading dialog and stays.
     */
    public void getGroups() {
        if (mContext instanceof MainActivity && isFragmentActive) {
            ((MainActivity) mContext).showLoading("Update Group", "Updating Local Groups.\nPlease Wait.", false);
        }

        // The broadcast is sent through the application context, so it goes out even if this
        // fragment has been detached.
        NetworkManager.getInstance().getGroupsAndDevices(object -> {
            Intent groupRefresh = new Intent("com.LANROBEX.PlayStore.ModernForms.GroupHasBeenUpdated");
            LocalBroadcastManager.getInstance(MyApplication.getContext()).sendBroadcast(groupRefresh);
            Log.d("EditGroupFragment:", "Calling Group Refresh");

            if (mContext instanceof MainActivity && isFragmentActive) {
                ((MainActivity) mContext).dismissLoading();
                ((MainActivity) mContext).onBackPressed();
            }
        }, throwable -> {
            // A failed refetch leaves the user on the screen with no message.
            if (mContext instanceof MainActivity && isFragmentActive) {
                ((MainActivity) mContext).dismissLoading();
            }
        });
    }

    /**
     * Downloads a device image and shows it rounded in the given view; needs both bucket and
     * object keys.
     */
    public void downloadImageForDevice(DeviceObject theDevice, ImageView deviceImage) {
        //if there is a device image well download it and display it
        if (theDevice != null && theDevice.getBucketKey() != null && theDevice.getObjectKey() != null) {
            final String imageKey = theDevice.getObjectKey();
            // The key is stored as the view's tag so a recycled row can tell a stale download
            // apart: if a row bound to device A is rebound to B before A's image arrives, the tag
            // is B's key and A's image is ignored.
            deviceImage.setTag(imageKey);
            NetworkCenter.downloadImageFromS3ForObject(theDevice, new NetworkCenter.DownloadImageCompletionHandler() {
                @Override
                public void onCompletion(boolean wasSuccessful, String imagePath) {
                    // Applies the image only if still attached, the download succeeded and the
                    // view still shows the same device.
                    if (mContext != null && wasSuccessful && imageKey.equals(deviceImage.getTag())) {
                        //rounded drawable to fit
                        Drawable mDrawable = BitmapUtils.getRoundedBitmap(imagePath);

                        deviceImage.setImageDrawable(mDrawable);

                    }

                }
            });
        }
    }

    /**
     * From here on callbacks skip dialogs and navigation, since the view no longer exists.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        isFragmentActive = false;
    }

    /**
     * After state is saved, showing dialogs or navigating would fail, so callbacks are held back
     * until onViewStateRestored or onResume sets the flag again.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        isFragmentActive = false;
    }

    /**
     * Marks the screen active again when its view state comes back.
     */
    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        isFragmentActive = true;
    }

    /**
     * mContext is the only context the screen and its callbacks use, and it is set only here.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.mContext = context;
    }

    /**
     * Closes any loading or message dialog this screen may have left open on the host before
     * dropping the context.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        ((MainActivity)mContext).dismissLoading();
        ((MainActivity)mContext).dismissMsgDialog();
        // After this, callbacks see a null mContext and skip their UI work.
        this.mContext = null;
    }

    /**
     * Lists every stored device; the row's border and text colour depend on the outer
     * selectedDevices, so it must be redrawn whenever the picks change.
     */
    public class DeviceRecyclerAdapter extends RecyclerView.Adapter<DeviceRecyclerAdapter.ViewHolder> {
        RealmResults<DeviceObject> allDevices;
        int selectedIndex = -1;
        OnItemClickListener mItemClickListener;

        /**
         * Holds the same live results as the outer allDevices, so click positions and bound rows
         * match.
         */
        public void setAllDevices(RealmResults<DeviceObject> allDevices) {
            this.allDevices = allDevices;
        }

        /**
         * Any change redraws every row.
         */
        public void setSelectedIndex(int index) {
            this.selectedIndex = index;
            notifyDataSetChanged();
        }

        public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            private ImageView deviceImage;
            private TextView deviceName;

            public ViewHolder(View v) {
                super(v);
                deviceImage = v.findViewById(R.id.device_item_imageview3);
                deviceName = v.findViewById(R.id.device_item_textview3);

                v.setOnClickListener(this);

            }

            @Override
            public void onClick(View v) {
                // NO_POSITION is skipped, so a tap on a row that is being removed or laid out is
                // dropped.
                if (mItemClickListener != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
                    mItemClickListener.onItemClick(v, getAdapterPosition());
                }
            }
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.tiny_device_item_layout, parent, false);
            ViewHolder vh = new ViewHolder(v);
            return vh;
        }

        /**
         * Rows are recycled, so image, background and tag are cleared first; otherwise a row could
         * show the previous device's picture or accept its late download.
         */
        @Override
        public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {
            try {
                //clear previous image and background

                holder.deviceImage.setImageDrawable(null);
                holder.deviceImage.setBackground(null);
                holder.deviceImage.setTag(null);

                // Converts dp to pixels for the corner radius; at density 3.0 the 30dp radius
                // becomes 90 pixels.
                float density = getResources().getDisplayMetrics().density;

                DeviceObject currentDevice = allDevices.get(position);

                GradientDrawable gradientDrawable = new GradientDrawable();
                gradientDrawable.setColor(Color.BLACK);
                float cornerRad = 30 * density;

                //30dp corner radius
                gradientDrawable.setCornerRadius(cornerRad);


                // A missing device still gets the black rounded background but no name, image or
                // border.
                if (currentDevice != null) {
                    holder.deviceName.setText(currentDevice.getDeviceName());
                    if (!TextUtils.isEmpty(currentDevice.realmGet$objectKey())) {
                        File imageFile = BitmapUtils.getImageFile(currentDevice.realmGet$objectKey());
                        if (imageFile != null && imageFile.exists()) {
                            //rounded drawable to fit
                            Drawable mDrawable = BitmapUtils.getRoundedBitmap(imageFile.getAbsolutePath());
                            holder.deviceImage.setImageDrawable(mDrawable);
                        } else {
                            downloadImageForDevice(currentDevice, holder.deviceImage);
                        }
                    }

                    // Picked devices get a cyan border and name, others white; stroke width and
                    // padding are raw pixels, 3 each.
                    if (selectedDevices.contains(currentDevice.getClientId())) {
                        //highlight border in case it is selected
                        gradientDrawable.setStroke(3, 0xFF6FCDDD);
                        holder.deviceName.setTextColor(Color.parseColor("#6fcddd"));

                    } else {
                        gradientDrawable.setStroke(3, 0xFFFFFFFF);
                        holder.deviceName.setTextColor(Color.parseColor("#ffffff"));
                    }

                }

                // The background is set after the image so the border frames the device picture,
                // with the 3 pixel padding keeping the picture inside the stroke.
                holder.deviceImage.setBackground(gradientDrawable);
                holder.deviceImage.setPadding(3, 3, 3, 3);


            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public int getItemCount() {
            // Zero until setAllDevices is called.
            return allDevices != null ? allDevices.size() : 0;
        }

        public void SetOnItemClickListener(final OnItemClickListener mItemClickListener) {
            this.mItemClickListener = mItemClickListener;
        }
    }
    /**
     * Shows the picked devices; items are client ids, each looked up in Realm when bound, so a
     * removed id simply disappears on the next redraw.
     */
    public class SelectedRecyclerAdapter extends RecyclerView.Adapter<SelectedRecyclerAdapter.ViewHolder> {
        ArrayList<String> allDevices;
        int selectedIndex = -1;
        OnItemClickListener mItemClickListener;

        /**
         * Every call in this fragment passes the outer selectedDevices, so every shown device is a
         * picked one and gets the highlight border.
         */
        public void setAllDevices(ArrayList<String> allDevices) {
            this.allDevices = allDevices;
        }

        public void setSelectedIndex(int index) {
            this.selectedIndex = index;
            notifyDataSetChanged();
        }

        public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            private ImageView deviceImage;
            private TextView deviceName;

            public ViewHolder(View v) {
                super(v);
                deviceImage = v.findViewById(R.id.device_item_imageview3);
                deviceName = v.findViewById(R.id.device_item_textview3);

                v.setOnClickListener(this);

            }

            @Override
            public void onClick(View v) {
                if (mItemClickListener != null) {
                    mItemClickListener.onItemClick(v, getAdapterPosition());
                }
            }
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.tiny_device_item_layout, parent, false);
            ViewHolder vh = new ViewHolder(v);
            return vh;
        }

        @Override
        public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {
            try {
                //clear previous image and background

                holder.deviceImage.setImageDrawable(null);
                holder.deviceImage.setBackground(null);
                holder.deviceImage.setTag(null);

                float density = getResources().getDisplayMetrics().density;

                // A Realm instance is opened per bind and closed at the end of a normal bind.
                Realm realm = Realm.getDefaultInstance();
                // An id with no stored DeviceObject yields null and binds as a blank black tile.
                DeviceObject currentDevice = realm.where(DeviceObject.class).equalTo("clientId",allDevices.get(position)).findFirst();

                GradientDrawable gradientDrawable = new GradientDrawable();
                gradientDrawable.setColor(Color.BLACK);
                float cornerRad = 30 * density;

                //30dp corner radius
                gradientDrawable.setCornerRadius(cornerRad);


                if (currentDevice != null) {
                    holder.deviceName.setText(currentDevice.getDeviceName());
                    if (!TextUtils.isEmpty(currentDevice.realmGet$objectKey())) {
                        File imageFile = BitmapUtils.getImageFile(currentDevice.realmGet$objectKey());
                        if (imageFile != null && imageFile.exists()) {
                            //rounded drawable to fit
                            Drawable mDrawable = BitmapUtils.getRoundedBitmap(imageFile.getAbsolutePath());
                            holder.deviceImage.setImageDrawable(mDrawable);
                        } else {
                            downloadImageForDevice(currentDevice, holder.deviceImage);
                        }
                    }

                    // Every item here comes from selectedDevices, so this check always picks the
                    // highlight colours.
                    if (selectedDevices.contains(currentDevice.getClientId())) {
                        //highlight border in case it is selected
                        gradientDrawable.setStroke(3, 0xFF6FCDDD);
                        holder.deviceName.setTextColor(Color.parseColor("#6fcddd"));

                    } else {
                        gradientDrawable.setStroke(3, 0xFFFFFFFF);
                        holder.deviceName.setTextColor(Color.parseColor("#ffffff"));
                    }

                }

                holder.deviceImage.setBackground(gradientDrawable);
                holder.deviceImage.setPadding(3, 3, 3, 3);
                // Closed only after all data is read from currentDevice.
                realm.close();


            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public int getItemCount() {
            return allDevices != null ? allDevices.size() : 0;
        }

        public void SetOnItemClickListener(final OnItemClickListener mItemClickListener) {
            this.mItemClickListener = mItemClickListener;
        }
    }

    /**
     * The position passed is the adapter position of the tapped row.
     */
    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }
}
