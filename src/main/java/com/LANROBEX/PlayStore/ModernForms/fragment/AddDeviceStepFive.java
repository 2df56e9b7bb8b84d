/*
 * Lets the user attach a photo to a device in the add-device flow. The device is found in Realm by
 * the "clientId" argument and copied out as an unmanaged object, and its name is shown. The
 * take-photo and choose-photo buttons go through ImagePro and come back via
 * onRequestPermissionsResult or onActivityResult. The chosen bitmap is scaled and uploaded with
 * NetworkCenter, the returned keys are written back to Realm, and the image is shown as a circle.
 * isFragmentActive and the host reference decide whether async callbacks may still touch the UI.
 * Next requires an image in the view, and skip moves on without one.
 */
package com.LANROBEX.PlayStore.ModernForms.fragment;

import static android.app.Activity.RESULT_OK;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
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
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.fragment.app.Fragment;

import com.LANROBEX.PlayStore.ModernForms.ImagePro;
import com.LANROBEX.PlayStore.ModernForms.LambdaFunctions.UpdateDeviceResponse;
import com.LANROBEX.PlayStore.ModernForms.NetworkCenter;
import com.LANROBEX.PlayStore.ModernForms.Objects.DeviceObject;
import com.LANROBEX.PlayStore.ModernForms.R;
import com.LANROBEX.PlayStore.ModernForms.activity.AddDeviceActivity;
import com.LANROBEX.PlayStore.ModernForms.utils.BitmapUtils;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.zentetec.light.common.utils.OnClickUtils;

import io.realm.Realm;

public class AddDeviceStepFive extends Fragment implements View.OnClickListener {
    private static final String TAG = "AddDeviceStepFive";
    private AddDeviceActivity mAddDeviceActivity;

    public static AddDeviceStepFive newInstance() {
        AddDeviceStepFive fragment = new AddDeviceStepFive();
        return fragment;
    }

    public AddDeviceStepFive() {
        // Required empty public constructor
    }

    View mView;
    Button nextButton;
    Button skipButton;
    Button takePhotoButton;
    Button choosePhotoButton;
    ImageView deviceImageView;
    TextView deviceName;
    /**
     * Read from the "clientId" argument in onCreate; it stays null when no arguments were
     * supplied, and then no device is loaded.
     */
    private String mClientId;

    /**
     * Default Realm opened in onCreateView and closed in onDestroyView.
     */
    private Realm mRealm;
    /**
     * Unmanaged copy of the device row. It stays readable after mRealm closes and can be edited
     * outside a transaction before copyToRealmOrUpdate. It is null when the id is empty or no row
     * matched, and then sendUpdateBitmap does nothing.
     */
    DeviceObject mainDevice;
    /**
     * Permission request codes handled in onRequestPermissionsResult.
     */
    private static final int REQUES_PICK = 11;
    public static final int REQUES_CAPTURE = 12;
    /**
     * Created on the first photo-button tap and then reused; onActivityResult does nothing while
     * it is still null.
     */
    private ImagePro imagePro;

    /**
     * Runs before onCreateView, so mClientId is set before the Realm query uses it.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mClientId = getArguments().getString("clientId");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        mRealm = Realm.getDefaultInstance();
        DeviceObject mDevice = mRealm.where(DeviceObject.class).equalTo("clientId",mClientId).findFirst();
        // Both conditions must hold before the copy is made; with an empty id or no matching row,
        // mainDevice keeps its previous value.
        if(!TextUtils.isEmpty(mClientId) && mDevice != null) {
            mainDevice = mRealm.copyFromRealm(mDevice);
        }

        mView = inflater.inflate(R.layout.fragment_add_device_step_five, container, false);
        nextButton = mView.findViewById(R.id.step_five_next_button);
        skipButton = mView.findViewById(R.id.step_five_skip_button);
        takePhotoButton = mView.findViewById(R.id.step_five_takeAPhoto_button);
        choosePhotoButton = mView.findViewById(R.id.step_five_choosePhoto_view);
        deviceImageView = mView.findViewById(R.id.step_five_deviceImage_view);
        deviceName = mView.findViewById(R.id.step_five_deviceName_view);

        nextButton.setOnClickListener(this);
        skipButton.setOnClickListener(this);
        takePhotoButton.setOnClickListener(this);
        choosePhotoButton.setOnClickListener(this);
        return mView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The name view is filled only when a device was found, and is left as the layout set it
        // otherwise.
        if(mainDevice != null) {
            deviceName.setText(mainDevice.getDeviceName());
        }
    }

    @Override
    public void onClick(View v) {
        if(v == nextButton) {

            if(OnClickUtils.isFastClick()){
                return;
            }

            Log.d(TAG, "onClick: nextButton");
            // Any drawable counts, whether it came from the upload callback or from
            // downloadImageForDevice.
            if(deviceImageView.getDrawable() != null) {
                //did upload a new device photo;
                mAddDeviceActivity.didClickNextOrSkip();
            } else {
                //no image set.
                AlertDialog.Builder dialog = new AlertDialog.Builder(mAddDeviceActivity);
                dialog.setTitle("Image Missing");
                dialog.setMessage("Please select an image for your device or press skip!");
                dialog.setPositiveButton("OK", null);
                dialog.show();
            }
        } else if (v == skipButton) {

            if(OnClickUtils.isFastClick()){
                return;
            }

            Log.d(TAG, "onClick: skipButton");
            mAddDeviceActivity.didClickNextOrSkip();

        } else if (v == takePhotoButton) {

            if(OnClickUtils.isFastClick()){
                return;
            }

            Log.d(TAG, "onClick: takePhotoButton");
            didClickTakePhoto();

        } else if (v == choosePhotoButton) {

            if(OnClickUtils.isFastClick()){
                return;
            }

            Log.d(TAG, "onClick: choosePhotoButton");
            didClickChoosePhoto();

        }

    }

    private void didClickChoosePhoto() {
        if (imagePro == null) {
            imagePro = new ImagePro(mAddDeviceActivity);
        }
        imagePro.pickImage(this);
    }

    private void didClickTakePhoto() {
        if (imagePro == null) {
            imagePro = new ImagePro(mAddDeviceActivity);
        }
        imagePro.captureImage(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Both codes retry the same ImagePro action once the first two results are granted; any
        // other outcome shows a toast and the user must tap again.
        switch (requestCode) {
            case REQUES_PICK:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED
                        && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    imagePro.pickImage(this);
                } else {
                    Toast.makeText(mAddDeviceActivity, "Please enable the  permissions and try again.", Toast.LENGTH_LONG).show();
                }
                break;
            case REQUES_CAPTURE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED
                        && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    imagePro.captureImage(this);
                } else {
                    Toast.makeText(mAddDeviceActivity, "Please enable the  permissions and try again.", Toast.LENGTH_LONG).show();
                }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Bitmap imagePath;
        // Only RESULT_OK is handled, so a cancelled camera or gallery result changes nothing.
        // These codes are ImagePro's own, separate from REQUES_PICK and REQUES_CAPTURE.
        if (requestCode == ImagePro.CAMERA_CODE && resultCode == RESULT_OK) {
            if (imagePro != null) {
                imagePath = imagePro.getImagePath(ImagePro.CAMERA_CODE, RESULT_OK, data).getBitmap();
                sendUpdateBitmap(imagePath);
            }
        } else if (requestCode == ImagePro.GALLERY_CODE && resultCode == RESULT_OK) {
            if (imagePro != null) {
                imagePath = imagePro.getImagePath(ImagePro.GALLERY_CODE, RESULT_OK, data).getBitmap();
                sendUpdateBitmap(imagePath);
            }
        }
    }

    /**
     * Progress overlay shared by the upload callback, the download callback and onDestroyView,
     * each of which may dismiss it.
     */
    private KProgressHUD mHud;

    /**
     * Does nothing unless there is a bitmap and a device; isValid returns true for an unmanaged
     * copy such as mainDevice.
     */
    public void sendUpdateBitmap(Bitmap newImage) {
        if(newImage != null && mainDevice != null && mainDevice.isValid()) {

            // Scales to exactly 75x75 with filtering off, so the aspect ratio is not kept. The
            // source bitmap is recycled right away, unless it was returned as is, and must not be
            // touched after this line.
            Bitmap resizedBitmap = Bitmap.createScaledBitmap(newImage, 75, 75, false);
            if (resizedBitmap != newImage) {
                newImage.recycle();
            }
            // The overlay can be cancelled by the user, and the completion handler still calls
            // dismiss on it.
            mHud = KProgressHUD.create(mAddDeviceActivity)
                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setDetailsLabel("Adding Photo...")
                    .setCancellable(true)
                    .setAnimationSpeed(1)
                    .setDimAmount(0.5f);
            mHud.show();
            Log.d(TAG, "sendUpdateBitmap: sendUpdate start..");
            // Sends the scaled bitmap as "png" with a null name argument and the device's current
            // object key; the handler receives null on failure.
            NetworkCenter.requestToChangeDevice(mainDevice.realmGet$clientId(), null, "png", resizedBitmap, mainDevice.realmGet$objectKey(), new NetworkCenter.UpdateDeviceCompletionHandler() {
                @Override
                public void onCompletion(final UpdateDeviceResponse response) {
                    // The keys are saved even if the fragment has gone. The handler opens its own
                    // Realm instance because mRealm may already be closed by onDestroyView.
                    if (response != null && mainDevice != null) {
                        Realm realm = Realm.getDefaultInstance();
                        // A transaction is begun only when none is open; commit then runs in
                        // either case.
                        if(!realm.isInTransaction()) {
                            realm.beginTransaction();
                        }
                        mainDevice.realmSet$bucketKey(response.getBucketKey());
                        mainDevice.realmSet$objectKey(response.getObjectKey());
                        // copyToRealmOrUpdate upserts the unmanaged copy by its primary key,
                        // overwriting the stored row with the new bucket and object keys.
                        realm.copyToRealmOrUpdate(mainDevice);
                        realm.commitTransaction();
                        realm.close();
                    }
                    // The UI work is skipped when detached, when the activity is finishing, or
                    // after onSaveInstanceState, so no dialog or view change happens after state
                    // is saved.
                    if(mAddDeviceActivity != null && getActivity() != null && !(getActivity().isFinishing()) && isFragmentActive) {
                        // The overlay is dismissed on success and on failure; only success changes
                        // the image.
                        if (response != null) {
                            if(mHud != null) {
                                mHud.dismiss();
                            }
                            if(mainDevice != null) {
                                //update bitmap
                                RoundedBitmapDrawable roundedBitmapDrawable = RoundedBitmapDrawableFactory.create(getResources(), resizedBitmap);
                                roundedBitmapDrawable.setCircular(true);
                                deviceImageView.setImageDrawable(roundedBitmapDrawable);
                            }
                        }  else {
                            if(mHud != null) {
                                mHud.dismiss();
                            }
                            AlertDialog.Builder dialog = new AlertDialog.Builder(mAddDeviceActivity);
                            dialog.setTitle(R.string.alter_dialog_title);
                            dialog.setMessage("There was an issue updating your devices name.\nPlease try again later");
                            dialog.setPositiveButton("OK", null);
                            dialog.show();
                        }
                    }

                }
            });
        }
    }

    /**
     * mainDevice must be non-null here. The download is requested only when both S3 keys exist,
     * and the handler shows the file as a rounded image when the download succeeded.
     */
    public void downloadImageForDevice() {
        if(mainDevice.getObjectKey() != null && mainDevice.getBucketKey() != null) {
            NetworkCenter.downloadImageFromS3ForObject(mainDevice, new NetworkCenter.DownloadImageCompletionHandler() {
                @Override
                public void onCompletion(final boolean success, String resultFilePath) {
                    if(mAddDeviceActivity != null && getActivity() != null && !(getActivity().isFinishing())) {
                        if(mainDevice != null) {

                                if(mHud != null) {
                                    mHud.dismiss();
                                }
                                if(success) {
                                    deviceImageView.setImageDrawable(BitmapUtils.getRoundedBitmap(resultFilePath));
                                }


                        }
                    }
                }
            });
        }
    }

    /**
     * True between onResume or onViewStateRestored and onSaveInstanceState; the upload callback
     * needs it to be true before touching the UI.
     */
    private boolean isFragmentActive;
    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume: ");
        isFragmentActive = true;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Cleared once state is saved, so later callbacks skip dialogs and view changes.
        isFragmentActive = false;
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        isFragmentActive = true;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException unless the host is an AddDeviceActivity.
        mAddDeviceActivity = (AddDeviceActivity)context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mAddDeviceActivity = null;
    }

    /**
     * Dismisses any open overlay and closes this fragment's Realm. mainDevice is an unmanaged
     * copy, so it stays usable for callbacks that arrive later.
     */
    @Override
    public void onDestroyView() {
            super.onDestroyView();
        if(mHud != null) {
            mHud.dismiss();
        }
        if(mRealm != null) {
            mRealm.close();
            mRealm = null;
        }
    }
}
