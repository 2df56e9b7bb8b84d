/*
 * Shows the signed-in user's name and email from the WacUserManager singleton, picks an account
 * icon and which buttons to show by sign-in type, and passes button taps to the host MainActivity.
 * The host reference is set in onAttach and cleared in onDetach, and onClick does nothing while it
 * is null. On large screens the views are enlarged before the account data is filled in. The host
 * must be a MainActivity, because onAttach casts the context to it.
 */
package com.LANROBEX.PlayStore.ModernForms.fragment;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.LANROBEX.PlayStore.ModernForms.R;
import com.LANROBEX.PlayStore.ModernForms.activity.MainActivity;
import com.LANROBEX.PlayStore.ModernForms.manager.WacUserManager;
import com.LANROBEX.PlayStore.ModernForms.utils.AppUtils;
import com.zentetec.light.common.utils.OnClickUtils;

/**
 * The view controller for account information.
 */
public class AccountFragment extends Fragment implements View.OnClickListener {


    /**
     * Host activity that receives sign-out, update-password and delete taps; it is null before
     * onAttach and after onDetach.
     */
    private MainActivity mMainActivity;

    public static AccountFragment newInstance() {
        AccountFragment fragment = new AccountFragment();
        return fragment;
    }
    public AccountFragment() {
        // Required empty public constructor
    }
    View mView;
    Button updatePasswordButton;
    Button signoutButton;
    Button deleteButton;
    TextView userName;
    TextView userEmail;
    private ImageView iv_logo,iv_icon;
    private TextView title, tv_name, tv_email;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mView = inflater.inflate(R.layout.fragment_account, container, false);
        signoutButton = mView.findViewById(R.id.account_signout_button);
        updatePasswordButton = mView.findViewById(R.id.account_update_password);
        deleteButton = mView.findViewById(R.id.account_delete_button);
        userName = mView.findViewById(R.id.account_name_field);
        userEmail = mView.findViewById(R.id.account_email_field);

        iv_logo = mView.findViewById(R.id.imageView24);
        iv_icon = mView.findViewById(R.id.imageView25);
        title = mView.findViewById(R.id.textView26);
        tv_name = mView.findViewById(R.id.textView27);
        tv_email = mView.findViewById(R.id.textView28);
        // isTablet reads resources through mMainActivity, which is already set here because
        // onAttach runs before onCreateView.
        if (isTablet(mMainActivity)) {
            changeSizeforTab();
        }

        signoutButton.setOnClickListener(this);
        updatePasswordButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);

        userName.setText(WacUserManager.getInstance().getUsername());
        userEmail.setText(WacUserManager.getInstance().getEmail());

        // Facebook sign-in is checked first, then Google, and any other account falls to the last
        // branch. Only that last branch calls setBtVisible, so the update-password button shows
        // only for accounts with neither social sign-in.
        if (WacUserManager.getInstance().isLoggedInWithFacebook()) {
            iv_icon.setImageResource(R.drawable.com_facebook_favicon_blue);
            setBtGone();
        }else if (WacUserManager.getInstance().isLoggedInWithGoogle()) {
            iv_icon.setImageResource(R.drawable.common_google_signin_btn_icon_light);
            setBtGone();
        }else  {
            iv_icon.setImageResource(R.drawable.account_icon);
            setBtVisible();
        }
        return mView;
    }

    /**
     * Makes both the update-password and delete buttons visible, whatever the layout set.
     */
    private void setBtVisible(){
        updatePasswordButton.setVisibility(View.VISIBLE);
        deleteButton.setVisibility(View.VISIBLE);
    }

    /**
     * Used for social sign-ins; it changes only the update-password button, so the delete button
     * keeps whatever visibility it already has.
     */
    private void setBtGone(){
        updatePasswordButton.setVisibility(View.GONE);
    }

    /**
     * Enlarges the screen for tablets. The logo goes through AppUtils, the icon gets fixed 100 by
     * 70 layout dimensions, and each label and button gets text size 27, which setTextSize(float)
     * reads as sp.
     */
    private void changeSizeforTab() {

        AppUtils.setIvLogoForTablet(iv_logo);
        ViewGroup.LayoutParams params = iv_icon.getLayoutParams();
        setparams(params);
        iv_icon.setLayoutParams(params);
        title.setTextSize(27);
        tv_name.setTextSize(27);
        userName.setTextSize(27);
        tv_email.setTextSize(27);
        userEmail.setTextSize(27);
        updatePasswordButton.setTextSize(27);
        deleteButton.setTextSize(27);
        signoutButton.setTextSize(27);
    }

    /**
     * The values are raw pixels, not dp, so the icon's physical size changes with screen density.
     */
    private void setparams(ViewGroup.LayoutParams params) {
        params.width = 100;
        params.height = 70;
    }

    @Override
    public void onClick(View v) {
        // Taps that arrive while detached are ignored, so nothing is called on a null host.
        if(mMainActivity != null) {
            if(v == signoutButton) {

                // When OnClickUtils.isFastClick returns true, the tap is dropped before logging or
                // forwarding; the other two buttons use the same guard.
                if(OnClickUtils.isFastClick()){
                    return;
                }

                Log.d("Account:","Did Click Sign out Button from Account Info");
                mMainActivity.didClickSignOutButton();
            } else if (v == updatePasswordButton) {
                if(OnClickUtils.isFastClick()){
                    return;
                }

                Log.d("Account:","Did Click Update Password Button from Account Info");
                mMainActivity.didClickUpdatePassword();
            } else if(v == deleteButton) {

                if(OnClickUtils.isFastClick()){
                    return;
                }

                Log.d("Account:","Did Click Delete Button from Account Info");
                mMainActivity.didClickDeleteUser();
            }
        }
    }

    /**
     * Masking screenLayout with SCREENLAYOUT_SIZE_MASK leaves only the size class. Large (3) and
     * xlarge (4) pass the >= SCREENLAYOUT_SIZE_LARGE test, and normal (2) or small (1) screens do
     * not.
     */
    private boolean isTablet(Context context) {
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException if the fragment is attached to any other activity.
        mMainActivity =  (MainActivity)context;
    }

    @Override
    public void onDetach() {
        // The host reference is cleared before super.onDetach, so onClick sees null from this
        // point on.
        if(mMainActivity != null) {
            mMainActivity = null;
        }
        super.onDetach();
    }
}
