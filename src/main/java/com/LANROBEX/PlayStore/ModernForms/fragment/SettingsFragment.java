/*
 * Routes taps on the six settings-menu buttons to the host MainActivity and to actions from
 * SettingsActions. getLayoutId supplies the layout, and initViews looks up the buttons and
 * registers this fragment as the one click listener for all of them, so onClick tells them apart
 * by reference. Each tap first has to pass three guards: the attached context, the activity and
 * isFragmentActive. Four buttons then pass a fixed number to makeCurrentExtra before executing an
 * action through handle, and sign-out hands off to the activity.
 */
package com.LANROBEX.PlayStore.ModernForms.fragment;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.LANROBEX.PlayStore.ModernForms.R;
import com.LANROBEX.PlayStore.ModernForms.action.BaseAction;
import com.LANROBEX.PlayStore.ModernForms.action.SettingsActions;
import com.LANROBEX.PlayStore.ModernForms.activity.MainActivity;
import com.zentetec.light.common.BaseFragment;

public class SettingsFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Assigned in initViews; onClick compares the clicked view against these by identity, so they
     * must be the same instances that received the listener.
     */
    Button thermostatButton, settingsButton, usersButton, faqButton, awayModeButton, signOutButton;
    /**
     * Set in onAttach and cleared in onDetach; a null value fails the instanceof test in onClick,
     * so taps after detach are ignored.
     */
    private Context mContext;

    /**
     * 判断当前Fragment是否可用
     */
    private boolean isFragmentActive = false;

    public static SettingsFragment newInstance(){
        SettingsFragment fragment = new SettingsFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        isFragmentActive = true;
    }

    @Override
    protected void initViews() {

        thermostatButton = (Button)findView(R.id.button4);
        settingsButton = (Button)findView(R.id.button5);
        usersButton = (Button)findView(R.id.button6);
        faqButton = (Button)findView(R.id.button7);
        awayModeButton = (Button)findView(R.id.button8);
        signOutButton = (Button)findView(R.id.button9);

        // A single listener serves all six buttons, so a button added later needs both a
        // registration here and a matching branch in onClick.
        thermostatButton.setOnClickListener(this);
        settingsButton.setOnClickListener(this);
        usersButton.setOnClickListener(this);
        faqButton.setOnClickListener(this);
        awayModeButton.setOnClickListener(this);
        signOutButton.setOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        isFragmentActive = true;
    }

    @Override
    public void onClick(View v) {
        if(this.mContext instanceof MainActivity) {
            final MainActivity mainActivity = (MainActivity)this.mContext;
            if (getActivity() == null) {
                return;
            }
            if (!isFragmentActive) {
                return;
            }
            if (v == this.thermostatButton) {
                Log.d("SettingsFragment:","Did Click Thermostat Button");
                // The activity receives 3 here (4, 5 and 6 in the next three branches) before the
                // action executes, so that value is already set when the action runs.
                mainActivity.makeCurrentExtra(3);
                this.handle(SettingsActions.getOpenIntegrationsView());

            } else if (v == this.settingsButton) {
                Log.d("SettingsFragment:","Did Click Settings Button");
                mainActivity.makeCurrentExtra(4);
                this.handle(SettingsActions.getOpenSubSettingsView());
            } else if(v == this.usersButton) {
                Log.d("SettingsFragment:","Did Click Users Button");
                mainActivity.makeCurrentExtra(5);
                this.handle(SettingsActions.getOpenUsersView());

            } else if(v == this.faqButton) {
                Log.d("SettingsFragment:","Did Click FAQ Button");
                mainActivity.makeCurrentExtra(6);
                this.handle(SettingsActions.getOpenFAQView());

            } else if(v == this.awayModeButton) {
                Log.d("SettingsFragment:","Did Click Away Mode Button");

            } else if(v == this.signOutButton) {
                Log.d("SettingsFragment:","Did Click Sign Out Button");
                mainActivity.didClickSignOutButton();
            }
        }
    }

    /**
     * Executes the action with getContext() at the moment of the call; onClick only reaches here
     * after confirming that the fragment is attached and active.
     */
    public void handle(BaseAction action) {
        Context ctx = this.getContext();
        action.execute(ctx);
    }

    @Override
    public void onStop() {
        super.onStop();
        isFragmentActive = false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        isFragmentActive = false;
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        isFragmentActive = true;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        isFragmentActive = false;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
    }

    @Override
    protected void lazyFetchData() {

    }

    /**
     * The layout must contain Buttons with the ids button4 through button9 so that initViews can
     * cast them and wire their listeners.
     */
    @Override
    protected int getLayoutId() {
        return R.layout.fragment_settings;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mContext = null;
    }
}
