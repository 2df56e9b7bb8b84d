/*
 * Binds Realm DeviceObject rows into small tiles that show a name and a rounded image, and keeps a
 * list of selected client ids that tapping a tile toggles. Owners call setAllDevices and
 * setSelectedDevices, and each setter refreshes the whole list. Binding draws a black rounded
 * background; selected ids also get a highlight stroke, a highlight text colour and an overlay
 * icon, and the rest get white. An image comes from a local file when one exists for the object
 * key; otherwise it is downloaded and applied only if the view still carries that download's tag.
 * Taps are ignored when selection is disabled; otherwise each tap is reported to an optional
 * listener after the toggle.
 */
package com.LANROBEX.PlayStore.ModernForms.Integrations.ecobee;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.LANROBEX.PlayStore.ModernForms.NetworkCenter;
import com.LANROBEX.PlayStore.ModernForms.Objects.DeviceObject;
import com.LANROBEX.PlayStore.ModernForms.R;
import com.LANROBEX.PlayStore.ModernForms.utils.BitmapUtils;

import io.realm.RealmResults;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class EcobeeDeviceRecyclerAdapter extends RecyclerView.Adapter<EcobeeDeviceRecyclerAdapter.ViewHolder>{

    /**
     * Null until setAllDevices is called, and getItemCount reports zero rows until then.
     */
    RealmResults<DeviceObject> allDevices;
    /**
     * Client ids of the selected devices. The list passed to setSelectedDevices is kept as is and
     * changed in place by taps, so the caller's list and getSelectedDevices always show the same
     * contents.
     */
    List<String> selectedDevices;
    int selectedIndex = -1;

    private Context context;
    OnItemClickListener mItemClickListener;

    /**
     * When false, a tap neither changes the selection nor reaches the listener.
     */
    private boolean allowSelection = true;

    public void setAllowSelection(boolean allowSelection) {
        this.allowSelection = allowSelection;
    }

    public void setAllDevices(RealmResults<DeviceObject> allDevices) {
        this.allDevices = allDevices;
        notifyDataSetChanged();
    }

    public void setSelectedDevices(List<String> allDevices) {
        this.selectedDevices = allDevices;
        notifyDataSetChanged();
    }

    public List<String> getSelectedDevices() {
        return selectedDevices;
    }

    public void setSelectedIndex(int index) {
        this.selectedIndex = index;
        notifyDataSetChanged();
    }

    public EcobeeDeviceRecyclerAdapter(Context context) {
        this.context = context;
        this.selectedDevices =  new ArrayList<>();
    }

    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // create a new view
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // attachToRoot is false because RecyclerView adds the row to the parent itself.
        View itemView = inflater.inflate(R.layout.tiny_device_item_layout, parent, false);
        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        try {
            DeviceObject device = allDevices.get(position);
            // Kept on the holder so a tap can toggle this row's client id without looking the row
            // up again.
            holder.deviceId = device.getClientId();

            // Holders are reused, so the previous row's image, background and tag are cleared
            // first. Clearing the tag also stops an older pending download from drawing into this
            // view, because its token no longer matches.
            holder.deviceImage.setImageDrawable(null);
            holder.deviceImage.setBackground(null);
            holder.deviceImage.setTag(null);

            holder.deviceName.setText(device.getDeviceName());

            DisplayMetrics dm = context.getResources().getDisplayMetrics();

            // The corner radius scales with density: at density 2.0 it is 60 px, which is 30 dp.
            // The stroke width and padding below are raw pixels.
            GradientDrawable shape = new GradientDrawable();
            shape.setColor(Color.BLACK);
            // Set corner radius
            shape.setCornerRadius(dm.density*30);

            // With no object key there is no image lookup, and the view stays empty after the
            // reset above.
            if (!TextUtils.isEmpty(device.realmGet$objectKey())) {
                File image = BitmapUtils.getImageFile(device.realmGet$objectKey());
                if (image != null && image.exists()) {
                    holder.deviceImage.setImageDrawable(BitmapUtils.getRoundedBitmap(image.getAbsolutePath()));
                } else {
                    downloadImageForDevice(device, holder.deviceImage);
                }
            }

            // A selected tile gets a stroke in the same colour as its text and shows the overlay
            // icon. Other tiles hide the overlay so that a recycled holder doesn't keep a stale
            // one.
            if (selectedDevices.contains(device.getClientId())) {
                shape.setStroke(3, 0xFF6FCDDD);
                holder.deviceName.setTextColor(Color.parseColor("#6fcddd"));
                holder.deviceImage_top.setVisibility(View.VISIBLE);
                holder.deviceImage_top.setImageDrawable(BitmapUtils.getRoundedBitmap(
                    R.drawable.ecobee_selected));
            } else {
                holder.deviceImage_top.setVisibility(View.GONE);
                shape.setStroke(3, Color.WHITE);
                holder.deviceName.setTextColor(Color.parseColor("#ffffff"));
            }
            holder.deviceImage.setBackground(shape);
            // The 3 px padding matches the stroke width, so the image sits inside the outline.
            holder.deviceImage.setPadding(3, 3, 3, 3);
        } catch (Exception e) {
            // Any failure while binding is printed, and the row keeps whatever had been set before
            // the failure.
            e.printStackTrace();
        }
    }


    /**
     * Downloads only when both bucket and object keys are set. The result is applied only on
     * success, while a context is held and while the view is still bound to this download.
     */
    public void downloadImageForDevice(DeviceObject device, ImageView deviceImage) {
        if (device != null && device.getBucketKey() != null && device.getObjectKey() != null) {
            // A fresh token is made for each request, and the handler compares it by identity, so
            // only the latest request for this view can set its image.
            final Object token = new Object();
            deviceImage.setTag(token);
            NetworkCenter.downloadImageFromS3ForObject(device, new NetworkCenter.DownloadImageCompletionHandler() {
                @Override
                public void onCompletion(boolean success, String savedImagePath) {
                    // Skipped when the download failed, when the context is gone, or when the view
                    // has been rebound or cleared since the request.
                    if (success && context != null && deviceImage.getTag() == token) {
                        deviceImage.setImageDrawable(BitmapUtils.getRoundedBitmap(savedImagePath));
                    }
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return allDevices != null ? allDevices.size() : 0;
    }

    /**
     * Caches the row's views and handles taps on the whole row.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public String deviceId;

        private ImageView deviceImage, deviceImage_top;
        private TextView deviceName;

        public ViewHolder(View view)
        {
            super(view);
            deviceImage = (ImageView) view.findViewById(R.id.device_item_imageview3);
            deviceImage_top = (ImageView) view.findViewById(R.id.device_item_iv_top);
            deviceName = (TextView) view.findViewById(R.id.device_item_textview3);
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if (!allowSelection) {
                return;
            }
            // The tap toggles the id, so a second tap on the same tile removes it again.
            if (selectedDevices.contains(deviceId)) {
                selectedDevices.remove(deviceId);
            } else {
                selectedDevices.add(deviceId);
            }
            // A whole-list refresh redraws this row's highlight. The listener is called afterwards
            // with the current adapter position.
            notifyDataSetChanged();
            if (mItemClickListener == null) return;
            mItemClickListener.onItemClick(view, getAdapterPosition());
        }
    }

    public void SetOnItemClickListener(OnItemClickListener listener)
    {
        this.mItemClickListener = listener;
    }

    /**
     * Called only for taps that changed the selection.
     */
    public interface OnItemClickListener {
        void onItemClick(View v, int position);
    }

}
