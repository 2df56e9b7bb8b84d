/*
 * Shows one group on screen with its name, its own image and up to four member device thumbnails,
 * and lets the user rename the group or replace its photo. The group arrives as a JSON string
 * argument, which onCreate parses with Gson. onCreateView then fills the views, using cached image
 * files or downloading them. Both edits go through NetworkManager.requestToUpdateGroupInfo, and on
 * success a local "GroupHasBeenUpdated" broadcast is sent. mContext is set in onAttach and cleared
 * in onDetach, and isFragmentActive tracks whether UI such as dialogs may still be shown. Together
 * they guard the asynchronous callbacks.
 */
package com.LANROBEX.PlayStore.ModernForms.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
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
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.LANROBEX.PlayStore.ModernForms.ImagePro;
import com.LANROBEX.PlayStore.ModernForms.LambdaFunctions.UpdateGroupResponse;
import com.LANROBEX.PlayStore.ModernForms.MyApplication;
import com.LANROBEX.PlayStore.ModernForms.NetworkCenter;
import com.LANROBEX.PlayStore.ModernForms.Objects.DeviceObject;
import com.LANROBEX.PlayStore.ModernForms.Objects.GroupObject;
import com.LANROBEX.PlayStore.ModernForms.R;
import com.LANROBEX.PlayStore.ModernForms.activity.MainActivity;
import com.LANROBEX.PlayStore.ModernForms.listener.OnSingleClickListener;
import com.LANROBEX.PlayStore.ModernForms.manager.NetworkManager;
import com.LANROBEX.PlayStore.ModernForms.utils.AppUtils;
import com.LANROBEX.PlayStore.ModernForms.utils.BitmapUtils;
import com.google.gson.Gson;
import com.zentetec.light.common.dialog.EditNameDialogFragment;
import com.zentetec.light.common.utils.LogUtil;

import io.reactivex.functions.Consumer;

import java.io.File;

public class GroupInfoFragment extends Fragment {

    private static final String TAG = "GroupInfoFragment";
    /**
     * Request code matched in onRequestPermissionsResult; on a grant there, the image pick option
     * is reopened.
     */
    private static final int REQUESTIMAGE = 15;
    /** Fragment tag for the EditNameDialogFragment */
    public static final String TAG_EDITNAME_DIALOG = "tag_editname_dialog";

    /**
     * Bundle key under which newInstance stores the group JSON and onCreate reads it back.
     */
    private static final String PARAMS_GROUP = "group_obj";

    TextView deviceName;
    ImageView deviceImage;
    Button editNameButton;
    Button editPhotoButton;
    /**
     * Parsed from the arguments in onCreate. It stays null when there are no arguments or the JSON
     * is empty, and then the screen shows no name or images and neither update sends anything.
     */
    GroupObject mGroupObject;
    private ImageView deviceOneImage;
    private ImageView deviceTwoImage;
    private ImageView deviceThreeImage;
    private ImageView deviceFourImage;
    /**
     * Created in onCreateView; it opens the camera or gallery choice and later turns the returned
     * Intent into a Bitmap.
     */
    private ImagePro mImagePro;
    /**
     * The rename dialog currently shown, kept so it can be dismissed before a new one opens and
     * when the view is destroyed.
     */
    private EditNameDialogFragment mEditNameDialogFragment;

    /**
     * Host context from onAttach, null after onDetach; the network callbacks check it before
     * touching views or resources.
     */
    private Context mContext;

    /**
     * Set true in onCreate, onResume and onViewStateRestored, and false after onSaveInstanceState
     * and onDestroyView. It gates the rename OK handler, both error dialogs and the loading
     * dismissal in getGroups.
     */
    private boolean isFragmentActive = false;
    private ConstraintLayout photoLayout;


    public GroupInfoFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param mGroupObject Parameter for group obj.
     * @return A new instance of fragment GroupInfoFragment.
     */

    public static GroupInfoFragment newInstance(String mGroupObject) {
        // The caller passes the group already serialized to JSON, in the form Gson can read back
        // into a GroupObject in onCreate.
        GroupInfoFragment fragment = new GroupInfoFragment();
        Bundle args = new Bundle();
        args.putString(PARAMS_GROUP, mGroupObject);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isFragmentActive = true;
        // With no arguments or an empty string, mGroupObject remains null and later steps skip all
        // group data.
        if (getArguments() != null) {
            String json = getArguments().getString(PARAMS_GROUP);
            if (!TextUtils.isEmpty(json)) {
                Gson gson = new Gson();
                mGroupObject = gson.fromJson(json, GroupObject.class);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        isFragmentActive = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_group_info, container, false);
        // onAttach runs before onCreateView, so mContext is set here; the cast throws
        // ClassCastException if the host is not a MainActivity.
        mImagePro = new ImagePro((MainActivity)mContext);

        editNameButton = v.findViewById(R.id.deviceinfo_editname_button);
        editPhotoButton = v.findViewById(R.id.deviceinfo_editphoto_button);
        deviceName = v.findViewById(R.id.deviceinfo_name_textview);
        deviceImage = v.findViewById(R.id.device_item_imageview);
        ImageView logoImage = v.findViewById(R.id.imageView23);
        deviceOneImage = v.findViewById(R.id.device_item_device_one_imageview);
        deviceTwoImage = v.findViewById(R.id.device_item_device_two_imageview);
        deviceThreeImage = v.findViewById(R.id.device_item_device_three_imageview);
        deviceFourImage = v.findViewById(R.id.device_item_device_four_imageview);
        photoLayout = v.findViewById(R.id.photo_layout);
        TextView photoTitle = v.findViewById(R.id.textView25);


        //setup colors
        deviceName.setTextColor(Color.parseColor("#ffffff"));

        // Re-anchors photoLayout below textView19 and centres it horizontally in the parent; the
        // edited params take effect only once set back on the view.
        ConstraintLayout.LayoutParams layoutParams =
                (ConstraintLayout.LayoutParams) photoLayout.getLayoutParams();

        layoutParams.topToBottom = R.id.textView19;
        layoutParams.startToStart = ConstraintSet.PARENT_ID;
        layoutParams.endToEnd = ConstraintSet.PARENT_ID;

        photoLayout.setLayoutParams(layoutParams);

        // On tablets the four labels and buttons are raised to 18, which setTextSize(float) reads
        // as scaled pixels.
        if(AppUtils.isTablet()) {
            AppUtils.setIvLogoForTablet(logoImage);
            editPhotoButton.setTextSize(18);
            deviceName.setTextSize(18);
            photoTitle.setTextSize(18);
            editNameButton.setTextSize(18);
        }

        // All five image views start with no image and no background. Any device slot left without
        // a matching device stays blank, so a group of two devices leaves slots three and four
        // empty.
        deviceImage.setImageDrawable(null);
        deviceImage.setBackground(null);

        deviceOneImage.setImageDrawable(null);
        deviceOneImage.setBackground(null);

        deviceTwoImage.setImageDrawable(null);
        deviceTwoImage.setBackground(null);

        deviceThreeImage.setImageDrawable(null);
        deviceThreeImage.setBackground(null);

        deviceFourImage.setImageDrawable(null);
        deviceFourImage.setBackground(null);

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Frame for the large group image: transparent fill, corner radius 30dp in pixels, so at
        // density 2.0 the radius is 60px. Its stroke is added further down.
        GradientDrawable gd = new GradientDrawable();
        gd.setColor(Color.TRANSPARENT);
        gd.setCornerRadius(30 * metrics.density);

        if(mGroupObject != null) {

            deviceName.setText(mGroupObject.getGroupName());

            if(mGroupObject.getDevices() != null && mGroupObject.getDevices().size() > 0) {

                int count = 0;
                // count picks the slot: 0 to 3 map to the four thumbnails. Later devices are still
                // iterated but not shown, so a group of six shows its first four and count ends at
                // 6.
                for (DeviceObject deviceObj : mGroupObject.getDevices() ) {

                   if(count == 0) {
                       updateIndividualImage(deviceOneImage, deviceObj);
                   } else if (count == 1) {
                       updateIndividualImage(deviceTwoImage, deviceObj);
                   } else if (count == 2) {
                       updateIndividualImage(deviceThreeImage, deviceObj);
                   } else if (count == 3) {
                       updateIndividualImage(deviceFourImage, deviceObj);
                   }

                   count++;

                }

            }
            // The group image is loaded only when it has an object key. A cached file for that key
            // is used when present; otherwise it is downloaded into deviceImage.
            if(!TextUtils.isEmpty(mGroupObject.getObjectKey())) {

                File file = BitmapUtils.getImageFile(mGroupObject.getObjectKey());

                if (file != null && file.exists()) {
                    deviceImage.setImageDrawable(BitmapUtils.getRoundedBitmap(file.getAbsolutePath()));
                } else {
                    //download image
                    downloadImageForGroup(mGroupObject, deviceImage);
                }

            }

        }

        // A 3px white stroke, not density scaled. The 3px padding below keeps the image inside
        // this border.
        gd.setStroke(3, Color.WHITE);

        deviceName.setTextColor(Color.parseColor("#ffffff"));
        deviceImage.setBackground(gd);
        deviceImage.setPadding(3, 3, 3, 3);

        //on Click
        editNameButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                editGroupName();
            }
        });

        editPhotoButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {

                // Photo picking needs a MainActivity host; with any other host the tap does
                // nothing.
                if(mContext instanceof  MainActivity) {
                    didClickTakePhotoForGInfo();
                }

            }
        });


        return v;
    }


    private void didClickTakePhotoForGInfo() {

        // The fragment itself is handed to ImagePro, and the chosen picture comes back through
        // onActivityResult with CAMERA_CODE or GALLERY_CODE.
        mImagePro.openImagePickOption(GroupInfoFragment.this);

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only this request code is handled. Both of the first two results must be granted before
        // the pick option is offered again; otherwise a toast asks the user to enable them.
        if ( requestCode == REQUESTIMAGE ) {

            if ( grantResults.length > 0 && grantResults[0]== PackageManager.PERMISSION_GRANTED
                    && grantResults[1]== PackageManager.PERMISSION_GRANTED) {

                mImagePro.openImagePickOption(GroupInfoFragment.this);

            } else {

                Toast.makeText(mContext, "Please enable the  permissions and try again.", Toast.LENGTH_LONG).show();

            }

        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Camera and gallery results are handled alike: the bitmap is read back with the matching
        // code and passed to didSelectANewPhoto. Cancelled results and other request codes are
        // ignored.
        if ( requestCode == ImagePro.CAMERA_CODE && resultCode == Activity.RESULT_OK ) {

            if(mImagePro != null) {
                Bitmap bitmap = mImagePro.getImagePath(ImagePro.CAMERA_CODE, Activity.RESULT_OK, data).getBitmap();

                didSelectANewPhoto(bitmap);
            }

        } else if ( requestCode == ImagePro.GALLERY_CODE && resultCode == Activity.RESULT_OK ) {

            if(mImagePro != null) {
                Bitmap bitmap = mImagePro.getImagePath(ImagePro.GALLERY_CODE, Activity.RESULT_OK, data).getBitmap();

                didSelectANewPhoto(bitmap);
            }

        }

    }


    /**
     * Shows the rename dialog through the child fragment manager under TAG_EDITNAME_DIALOG, after
     * dismissing any earlier one so only one is tracked at a time.
     */
    private void showEditNameDialog(String title, String message, String currentName,
                                    EditNameDialogFragment.MyOkClickListener okClick,
                                    DialogInterface.OnClickListener cancelClick) {
        // Clear dialog from screen if already shown
        dismissEditNameDialog();

        // Create the dialog
        mEditNameDialogFragment = EditNameDialogFragment.newInstance(title, message, currentName);
        // set the click listeners
        mEditNameDialogFragment.setOkClickListener(okClick);
        mEditNameDialogFragment.setCancelClickListener(cancelClick);
        // Show the dialog
        mEditNameDialogFragment.show(getChildFragmentManager(), TAG_EDITNAME_DIALOG);
    }

    /**
     * The dialog is dismissed only while it is added, but the reference is cleared in every case
     * so a stale fragment is never reused.
     */
    private void dismissEditNameDialog() {
        // Check if EditNameDialog is being used
        if (mEditNameDialogFragment != null) {
            if (mEditNameDialogFragment.isAdded()) {
                // remove the dialog frag from screen, then destroy
                mEditNameDialogFragment.dismiss();
            }
            // destroy the dialog fragment
            mEditNameDialogFragment = null;
        }
    }

    /**
     * Opens the rename dialog prefilled with the trimmed name currently displayed. Cancel only
     * closes it.
     */
    private void editGroupName() {

        showEditNameDialog(
            "Group Name",
            "Enter the new group name",
             deviceName.getText().toString().trim(),
                (di, editTextString) -> {

                    // Returning here, or on an empty name below, leaves the dialog open, so the
                    // user can correct the input.
                    if (!isFragmentActive) {
                        return;
                    }
                    if (TextUtils.isEmpty(editTextString)) {
                        Toast.makeText(getActivity(), "The group name could not be empty.", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    LogUtil.d("A New group name has been entered, attempting to send update");

                    sendUpdateName(editTextString);

                    di.dismiss(); // closes dialog
                },
                (di, w) -> di.dismiss());

    }

    /**
     * Sends the new name to the server. It needs a non-null group with a non-empty id; otherwise
     * nothing happens and no loading indicator appears. The three image arguments are null, unlike
     * the photo update.
     */
    private void sendUpdateName(String newName) {

        if(mGroupObject != null && !TextUtils.isEmpty(mGroupObject.getGroupId())) {

            if(mContext instanceof MainActivity) {
                ((MainActivity) mContext).showLoading("Update Group","Updating Current Group.\nPlease Wait.",false);
            }

            NetworkManager.getInstance().requestToUpdateGroupInfo(
                    newName,
                    mGroupObject.getGroupId(),
                    null,
                    null,
                    null,

                    new Consumer<UpdateGroupResponse>() {
                        @Override
                        public void accept(UpdateGroupResponse updateGroupResponse) throws Exception {

                            if(mContext instanceof MainActivity) {
                                ((MainActivity) mContext).dismissLoading();
                            }

                            // On success only the label is updated; mGroupObject keeps its old
                            // name. The broadcast lets other receivers reload groups.
                            deviceName.setText(newName);

                            Intent intent = new Intent("com.LANROBEX.PlayStore.ModernForms.GroupHasBeenUpdated");
                            LocalBroadcastManager.getInstance(MyApplication.getContext()).sendBroadcast(intent);

                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {

                            if(mContext instanceof MainActivity) {
                                ((MainActivity) mContext).dismissLoading();
                            }

                            // The error dialog is shown only while the fragment is active. Its OK
                            // button triggers the host's back action, leaving this screen.
                            if (isFragmentActive) {


                                AlertDialog.Builder mBuilder = new AlertDialog.Builder(mContext);

                                // Set a title for alert dialog
                                mBuilder.setTitle(R.string.alter_dialog_title);

                                mBuilder.setMessage("There was an error updating group.\nPlease try again later.");

                                mBuilder.setPositiveButton("OK",new DialogInterface.OnClickListener(){
                                    @Override
                                    public void onClick(DialogInterface dialog, int which){


                                        if(mContext != null) {
                                            ((Activity)mContext).onBackPressed();
                                        }

                                    }
                                });

                                // Display the alert dialog on interface
                                mBuilder.show();

                            }


                        }
                    });

        }

    }

    /**
     * Styles one device slot with a black rounded frame (10dp radius, 2px white stroke, 2px
     * padding). The device image is then drawn from its cached file or downloaded, keyed on the
     * device's object key, and a device without a key keeps just the frame.
     */
    private void updateIndividualImage(ImageView imageView, DeviceObject deviceObject) {

        DisplayMetrics metrics = getResources().getDisplayMetrics();

        GradientDrawable gd = new GradientDrawable();
        gd.setColor(Color.BLACK); // Changes this drawbale to use a single color instead of a gradient
        gd.setCornerRadius(10 * metrics.density);
        gd.setStroke(2, Color.WHITE);

        imageView.setBackground(gd);
        imageView.setPadding(2, 2, 2, 2);

        if (!TextUtils.isEmpty(deviceObject.realmGet$objectKey())) {

            File file = BitmapUtils.getImageFile(deviceObject.realmGet$objectKey());

            if(file != null && file.exists()) {
                imageView.setImageDrawable(BitmapUtils.getRoundedBitmap(file.getAbsolutePath()));
            } else {
                downloadImageForDevice(deviceObject, imageView);
            }

        }

    }

    /**
     * Returns early when the device, its bucket key or its object key is null, leaving the slot
     * framed but empty. The result is drawn only on success and only while mContext is still set,
     * that is, while the fragment is attached.
     */
    public void downloadImageForDevice(DeviceObject singleDevice, ImageView deviceImage) {

        if (singleDevice == null ||
                singleDevice.getBucketKey() == null ||
                singleDevice.getObjectKey() == null) {
            return;
        }

        NetworkCenter.downloadImageFromS3ForObject(singleDevice,
                new NetworkCenter.DownloadImageCompletionHandler() {
                    @Override
                    public void onCompletion(boolean success, String imagePath) {

                        if(mContext != null) {

                            if (success) {
                                deviceImage.setImageDrawable(BitmapUtils.getRoundedBitmap(imagePath));
                            }

                        }

                    }
                });

    }

    /**
     * Same download flow as for a device, but for the group image; a group without bucket or
     * object key keeps an empty image.
     */
    private void downloadImageForGroup(GroupObject singleGroup, ImageView deviceImage) {

        if (singleGroup == null ||
                singleGroup.getBucketKey() == null ||
                singleGroup.getObjectKey() == null) {
            return;
        }

        NetworkCenter.downloadImageFromS3ForObject(singleGroup,
                new NetworkCenter.DownloadImageCompletionHandler() {
                    @Override
                    public void onCompletion(boolean success, String imagePath) {

                        if(mContext != null) {

                            if (success) {
                                deviceImage.setImageDrawable(BitmapUtils.getRoundedBitmap(imagePath));
                            }

                        }

                    }
                });

    }

    /**
     * Entry point for a newly picked photo from onActivityResult; all work happens in
     * checkToUpdatePhotoInCloud.
     */
    public void didSelectANewPhoto(Bitmap bitmap) {

        checkToUpdatePhotoInCloud(bitmap);

    }

    /**
     * Scales the picture to exactly 75x75 without filtering and without keeping the aspect ratio,
     * so a 4000x3000 photo ends up squashed to a 75x75 square.
     */
    public void checkToUpdatePhotoInCloud(final Bitmap bitmap) {

        Bitmap newBmp = Bitmap.createScaledBitmap(bitmap, 75, 75, false);

        // The caller's bitmap is recycled here, unless scaling returned it as is, and must not be
        // drawn afterwards. Only newBmp is used from this point.
        if (newBmp != bitmap) {
            bitmap.recycle();
        }

        // Without a group or group id nothing is uploaded. The caller's bitmap may already have
        // been recycled above by then.
        if(mGroupObject != null && !TextUtils.isEmpty(mGroupObject.getGroupId())) {

            if(mContext instanceof MainActivity) {
                ((MainActivity) mContext).showLoading("Updating Group","Updating Group Image.\nPlease Wait.",false);
            }

            // Uploads the scaled bitmap as "png" together with the group's current object key; the
            // name argument is null, so only the image changes.
            NetworkManager.getInstance().requestToUpdateGroupInfo(
                    null,
                    mGroupObject.getGroupId(),
                    "png",
                    newBmp,
                    mGroupObject.getObjectKey(),
                    new Consumer<UpdateGroupResponse>() {
                        @Override
                        public void accept(UpdateGroupResponse updateGroupResponse) throws Exception {

                            if(mContext instanceof MainActivity) {
                                ((MainActivity) mContext).dismissLoading();
                            }

                            if(mContext != null) {
                                // On success the scaled bitmap is shown as a circular drawable in
                                // the group image view, without reloading from the server.
                                RoundedBitmapDrawable dr = RoundedBitmapDrawableFactory.create(getResources(),newBmp);
                                dr.setCircular(true);

                                deviceImage.setImageDrawable(dr);
                            }

                            Intent intent = new Intent("com.LANROBEX.PlayStore.ModernForms.GroupHasBeenUpdated");
                            LocalBroadcastManager.getInstance(MyApplication.getContext()).sendBroadcast(intent);

                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {

                            if(mContext instanceof MainActivity) {
                                ((MainActivity) mContext).dismissLoading();
                            }

                            if(mContext != null) {

                                // The failure dialog appears only when the fragment is still
                                // attached and active; OK leaves the screen through the host's
                                // back action.
                                if (isFragmentActive) {


                                    AlertDialog.Builder mBuilder = new AlertDialog.Builder(mContext);

                                    // Set a title for alert dialog
                                    mBuilder.setTitle(R.string.alter_dialog_title);

                                    mBuilder.setMessage("There was an error updating groups.\nPlease try again later.");

                                    mBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {


                                            if (mContext != null) {
                                                ((Activity) mContext).onBackPressed();
                                            }

                                        }
                                    });

                                    // Display the alert dialog on interface
                                    mBuilder.show();

                                }

                            }

                        }
                    });

        }

    }

    /**
     * Shows a loading indicator and fetches groups and devices. On success it always sends the
     * update broadcast. On success or failure, the loading indicator is dismissed only when the
     * host is an Activity and the fragment is active.
     */
    public void getGroups() {

        if(mContext instanceof MainActivity) {
            ((MainActivity) mContext).showLoading("Get Group","Updating Local Groups.\nPlease Wait.",false);
        }

        NetworkManager.getInstance().getGroupsAndDevices(
                response -> {

                    Intent intent = new Intent("com.LANROBEX.PlayStore.ModernForms.GroupHasBeenUpdated");
                    LocalBroadcastManager.getInstance(MyApplication.getContext()).sendBroadcast(intent);

                    if(mContext instanceof Activity && isFragmentActive) {
                        ((MainActivity) mContext).dismissLoading();
                    }

                }, throwable -> {

                    if(mContext instanceof Activity && isFragmentActive) {
                        ((MainActivity) mContext).dismissLoading();
                    }

                }
        );

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept for the callbacks and dialogs; every later use checks it for null or its type.
        mContext = context;
    }

    @Override
    public void onDetach() {
        // Dismisses any loading indicator still up before the context is dropped; the cast expects
        // a MainActivity host.
        super.onDetach();

        ((MainActivity) mContext).dismissLoading();

        mContext = null;
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        isFragmentActive = true;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // After state is saved, callbacks skip showing dialogs until onViewStateRestored or
        // onResume sets the flag again.
        isFragmentActive = false;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Marks the fragment inactive and removes any open rename dialog together with the view.
        isFragmentActive = false;
        dismissEditNameDialog();
    }


}
