/*
 * Shows the Ecobee intro screen and, when its connect control is tapped, asks EcobeeManager for an
 * existing account link before deciding where to go. The lookup reports back asynchronously: an
 * error sends the user to the account linking screen (EcobeeCodeFragment), and success sends them
 * to the thermostat list (EcobeeDeviceListFragment). isFragmentActive is shared by the lifecycle
 * callbacks and both navigation methods. It lets a late result replace this screen only while it
 * is resumed, and at most once.
 */
package com.LANROBEX.PlayStore.ModernForms.Integrations.ecobee;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.LANROBEX.PlayStore.ModernForms.R;

public class EcobeeIntroFragment extends Fragment {

	// data
	boolean isFragmentActive = false;

	public static EcobeeIntroFragment newInstance() {
		return new EcobeeIntroFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Navigation is allowed only between onResume and onPause, and only once. Link lookups finish
		// asynchronously, and a transaction committed outside this window could land on a stopped
		// screen.
		isFragmentActive = true;
	}

	@Override
	public void onPause() {
		super.onPause();
		isFragmentActive = false;
	}

	/**
	 * Also closes the navigation window once state has been saved, so a lookup that finishes after
	 * this point does not replace the screen.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState){
		super.onSaveInstanceState(outState);
		isFragmentActive = false;
	}

	@Override
	public View onCreateView(
			LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState
	) {
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.fragment_ecobee_intro, container, false);
		setup(view);
		return view;
	}

	private void setup(View view) {
		view.findViewById(R.id.ecobeeLayoutConnect).setOnClickListener(v -> {
			handleLinkRequest();
		});
	}

	private void handleLinkRequest() {
		// Any non-null error goes to linking, including the "Tokens not found" message
		// EcobeeManager sets when either token is missing. A null error goes to the device list.
		EcobeeManager.getInstance(getContext()).getExistingLinkInfo((accessToken, refreshToken, errorMessage) -> {
			if (errorMessage != null) {
				showAccountLinkingView();
			} else {
				showEcobeeDeviceListView();
			}
		});
	}

	private void showEcobeeDeviceListView() {
		// Both navigation methods add a back stack entry so Back returns here. They then reset the
		// flag so a second tap's callback cannot push another screen.
		if (getActivity() != null && !getActivity().isFinishing() && isFragmentActive) {
			FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			fragmentTransaction.addToBackStack("EcobeeDeviceListFragment");
			fragmentTransaction.replace(R.id.main_extra_framelayout, EcobeeDeviceListFragment.newInstance());
			fragmentTransaction.commitAllowingStateLoss();
			isFragmentActive = false;
		}
	}

	private void showAccountLinkingView() {
		if (getActivity() != null && !getActivity().isFinishing() && isFragmentActive) {
			FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			fragmentTransaction.addToBackStack("EcobeeCodeFragment");
			fragmentTransaction.replace(R.id.main_extra_framelayout, EcobeeCodeFragment.newInstance());
			fragmentTransaction.commitAllowingStateLoss();
			isFragmentActive = false;
		}
	}
}
