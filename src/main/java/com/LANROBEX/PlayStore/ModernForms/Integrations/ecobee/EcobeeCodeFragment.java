/*
 * Shows a pairing pin fetched from EcobeeManager and waits for the user to confirm the link before
 * moving to the device list. Creating the view fetches the pin behind a progress overlay. The
 * portal button opens a browser and sets didTapPortal, so the next onResume checks the link by
 * itself, as the done button does. A confirmed link replaces this screen with
 * EcobeeDeviceListFragment on the back stack, while an error leaves it showing a toast. Once the
 * views are found, large screens get bigger text and fixed view sizes.
 */
package com.LANROBEX.PlayStore.ModernForms.Integrations.ecobee;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.LANROBEX.PlayStore.ModernForms.MyApplication;
import com.LANROBEX.PlayStore.ModernForms.R;
import com.LANROBEX.PlayStore.ModernForms.utils.AppUtils;
import com.kaopiz.kprogresshud.KProgressHUD;

public class EcobeeCodeFragment extends Fragment {

    private EcobeeManager ecobeeManager;
    private KProgressHUD hud;
    private ImageView imageView45;
    private TextView txt_link_instructions;
    private TextView lbl_pin_code;
    private TextView lbl_pin_code_header;
    private TextView textView4;
    private TextView txt_done_linking;
    private Button btn_done_linking;
    /**
     * Set when the browser is launched and cleared on the next resume, so each trip to the portal
     * triggers one automatic link check.
     */
    private boolean didTapPortal;

    public EcobeeCodeFragment() {
        // Required empty public constructor
    }

    public static EcobeeCodeFragment newInstance() {
        EcobeeCodeFragment fragment = new EcobeeCodeFragment();

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Obtained in onCreate, before any view exists, because onCreateView starts a pin fetch
        // with it.
        ecobeeManager = EcobeeManager.getInstance(getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_ecobee_code, container, false);
        setupView(view);
        // The fetch starts before onViewCreated binds the fields, so its callback finds the label
        // through getView() rather than through lbl_pin_code.
        getAndShowCode();
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        imageView45 = (ImageView) view.findViewById(R.id.imageView45);
        txt_link_instructions = (TextView) view.findViewById(R.id.txt_link_instructions);
        lbl_pin_code = (TextView) view.findViewById(R.id.lbl_pin_code);
        lbl_pin_code_header = (TextView) view.findViewById(R.id.lbl_pin_code_header);
        textView4 = (TextView) view.findViewById(R.id.textView4);
        txt_done_linking = (TextView) view.findViewById(R.id.txt_done_linking);
        btn_done_linking = (Button) view.findViewById(R.id.btn_done_linking);

        // Must run after the fields are bound, because changeSizeForTab dereferences each of them.
        if (isTablet()) {
            changeSizeForTab();
        }

        // Long-pressing the pin copies its trimmed text to the clipboard as plain text; an empty
        // label leaves the clipboard untouched.
        lbl_pin_code.setOnLongClickListener(v-> {
            ClipboardManager clipboard = (ClipboardManager) requireContext().getSystemService(Context.CLIPBOARD_SERVICE);
            String clipLbl,clipData;

            clipData = lbl_pin_code.getText().toString().trim();

            if(!TextUtils.isEmpty(clipData)) {
                clipLbl = "newPlainTextLabel";
                ClipData clip = ClipData.newPlainText(clipLbl, clipData);
                clipboard.setPrimaryClip(clip);
            }

            // Returning false leaves the long click unconsumed, so the view's default long-click
            // handling still runs.
            return false;
        });
    }

    /**
     * True only when AppUtils.isNotLargePhone() holds and the screen size class is large or above.
     */
    private boolean isTablet(){
        if (AppUtils.isNotLargePhone() && (MyApplication.getContext().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
            return true;
        }else{
            return false;
        }
    }

    private void changeSizeForTab(){

        /*🔥 ImageView Modification - To change the image size accordingly*/
        ViewGroup.LayoutParams imageViewLayoutParams = imageView45.getLayoutParams();
        // Layout param sizes are raw pixels, not dp, so these and the 280 height below are the
        // same pixel count on every density.
        imageViewLayoutParams.width = 90;
        imageViewLayoutParams.height = 60;
        imageView45.setLayoutParams(imageViewLayoutParams);

        /*🔥 Changing height for Instruction Text View*/
        ConstraintLayout.LayoutParams txtLinkInstructionsLayoutParams = (ConstraintLayout.LayoutParams) txt_link_instructions.getLayoutParams();
        txtLinkInstructionsLayoutParams.width = ConstraintLayout.LayoutParams.MATCH_PARENT;
        txtLinkInstructionsLayoutParams.height = 280;
        txt_link_instructions.setLayoutParams(txtLinkInstructionsLayoutParams);

        // The one-argument setTextSize takes scaled pixels, so these sizes follow the user's font
        // scale.
        txt_link_instructions.setTextSize(22);
        lbl_pin_code.setTextSize(22);
        lbl_pin_code_header.setTextSize(22);
        textView4.setTextSize(22);
        txt_done_linking.setTextSize(22);
        btn_done_linking.setTextSize(22);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The flag is cleared before the check so later resumes don't repeat it until the portal
        // is opened again.
        if (didTapPortal) {
            didTapPortal = false;
            checkLink();
        }
    }

    private void setupView(View view) {
        // The overlay needs an activity; when none is attached, hud stays null and showLoading and
        // hideLoading do nothing.
        if (getActivity() != null) {
            this.hud = KProgressHUD.create(getActivity())
                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setCancellable(false)
                    .setAnimationSpeed(1)
                    .setDimAmount(0.5f);
        }
        view.findViewById(R.id.btn_layout_ecobee_portal).setOnClickListener(view1 -> openEcobeePortal());
        Button buttonDone = (Button) view.findViewById(R.id.btn_done_linking);
        buttonDone.setOnClickListener(view12 -> checkLink());
    }

    private void getAndShowCode() {
        showLoading();
        // The pin from the callback goes straight to the label, and the overlay is hidden whatever
        // value arrives.
        ecobeeManager.getEcobeeUserPin(pinCode -> {
            setUserCode(pinCode);
            hideLoading();
        });
    }

    private void setUserCode(String userCode) {
        try {
            // getView() is null before onCreateView returns and after the view is destroyed; the
            // exception this causes is caught and printed, so the pin is then simply not shown.
            TextView lblCode = (TextView) getView().findViewById(R.id.lbl_pin_code);
            if (lblCode != null) {
                lblCode.setText(userCode);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void checkLink() {
        showLoading();
        ecobeeManager.userDidConfirmLink((success,pinCode,error) -> {
            hideLoading();
            // Only error decides the outcome: a null error goes on to the device list, anything
            // else shows a toast, while the fragment is still attached, and stays here.
            if (error != null) {
                if (getContext() != null) {
                    Toast.makeText(getContext(),error,Toast.LENGTH_LONG).show();
                }
            } else {
                showDeviceList();
            }
        });
    }

    private void openEcobeePortal() {
        didTapPortal = true;
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.ecobee.com/home/ecobeeLogin.jsp"));
        startActivity(browserIntent);
    }

    private void showLoading() {
        // Skips the overlay when it was never created, when the fragment is detached, or when the
        // activity is finishing.
        if (this.hud != null) {
            if (getActivity() != null) {
                if (!getActivity().isFinishing()) {
                    this.hud.show();
                }
            }
        }
    }

    private void hideLoading() {
        if (this.hud != null) {
            if (getActivity() != null) {
                if (!getActivity().isFinishing()) {
                    this.hud.dismiss();
                }
            }
        }
    }

    private void showDeviceList() {
        if (getActivity() != null) {
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            // Adding to the back stack lets Back return to this pin screen.
            transaction.addToBackStack("EcobeeDeviceListFragment");
            Fragment targetFragment = EcobeeDeviceListFragment.newInstance();
            transaction.replace(R.id.main_extra_framelayout, targetFragment);
            // commitAllowingStateLoss lets the replace go through even when the callback arrives
            // after the activity has saved its state, at the cost of losing that change if the
            // state is restored.
            transaction.commitAllowingStateLoss();
        }
    }
}
