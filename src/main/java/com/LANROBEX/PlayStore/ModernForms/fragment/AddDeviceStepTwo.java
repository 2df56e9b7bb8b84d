/*
 * Shows the instruction step that sends the user to the system Wi-Fi settings. onViewCreated turns
 * part of the first instruction into a link that opens the Wi-Fi settings screen for a result. It
 * colours a string resource by character position and, when that line is tapped, copies a fixed
 * text to the clipboard with a toast saying the password was copied. On large screens it makes an
 * image taller.
 */
package com.LANROBEX.PlayStore.ModernForms.fragment;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.LANROBEX.PlayStore.ModernForms.R;
import com.LANROBEX.PlayStore.ModernForms.utils.MytextUtils;

import io.reactivex.functions.Consumer;

public class AddDeviceStepTwo extends Fragment {
    /**
     * Request code sent with the Wi-Fi settings intent, so the returned result can be matched to
     * this request.
     */
    public static final int REQUEST_CODE_OPEN_WIFI_SETTING = 1;
    private TextView mTv_step_two_title_two_2;

    public AddDeviceStepTwo() {
    }

    public static AddDeviceStepTwo newInstance() {
        AddDeviceStepTwo fragment = new AddDeviceStepTwo();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_add_device_step_two, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ImageView imageView8 = view.findViewById(R.id.imageView10);
        //Todo 分别适配xhdpi，xxhdpi
        TextView mTv_step_two_title_one = view.findViewById(R.id.tv_step_two_title_one);
        TextView tv_step_two_title_two = view.findViewById(R.id.tv_step_two_title_two_4);
        /**
         * 进行设置逻辑
         */
        MytextUtils.renderDesc(getActivity(), mTv_step_two_title_one, "1.Go to your device's Settings ", "click here", new Consumer<Boolean>() {
            @Override
            public void accept(Boolean result) throws Exception {
                startActivityForResult(new Intent(Settings.ACTION_WIFI_SETTINGS), REQUEST_CODE_OPEN_WIFI_SETTING);
            }
        });

        /**
         * ssid 设置的颜色处理
         */
        SpannableString spannableString = new SpannableString(getResources().getString(R.string.step_two_more_marks));
        ForegroundColorSpan blackColorSpan = new ForegroundColorSpan(Color.parseColor("#FFFFFF"));
        ForegroundColorSpan blueColorSpan = new ForegroundColorSpan(Color.parseColor("#18dce3"));
        // Colours by position: for a text like "abc", 'a' and 'c' are white (#FFFFFF) and 'b' is
        // #18dce3. The string needs at least two characters for these span ranges to be valid.
        spannableString.setSpan(blackColorSpan, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(blueColorSpan, 1, spannableString.length() - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#FFFFFF")), spannableString.length() - 1, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        tv_step_two_title_two.setText(spannableString);
        tv_step_two_title_two.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the coloured line puts a fixed plain-text value on the clipboard and
                // confirms with a toast.
                ClipboardManager mClipboardManager = (ClipboardManager) requireContext().getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData mClipData = ClipData.newPlainText("newPlainTextLabel", "intelligence");
                mClipboardManager.setPrimaryClip(mClipData);
                Toast.makeText(view.getContext(),"Password is copied.",Toast.LENGTH_SHORT).show();
            }
        });

        // The cast needs the image's parent to be a LinearLayout.
        LinearLayout.LayoutParams layoutParams1 = (LinearLayout.LayoutParams) imageView8.getLayoutParams();
        // On large and extra-large screens the image height is set to 600 pixels; other screens
        // keep the layout's height.
        if(isTablet(getContext())){
            layoutParams1.height = 600;
            imageView8.setLayoutParams(layoutParams1);
        }
    }

    /**
     * 检查当前设备是否是平板
     * @param context 上下文
     * @return 是否是平板
     */
    private boolean isTablet(Context context) {
        // Keeps only the size bits; 3 is SCREENLAYOUT_SIZE_LARGE and 4 is
        // SCREENLAYOUT_SIZE_XLARGE, so both count as tablets.
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= 3;
    }
}
