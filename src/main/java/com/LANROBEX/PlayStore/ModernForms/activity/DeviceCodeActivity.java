/*
 * Activation screen where the user enters a device code. The field forces capitals, and confirm
 * sends the trimmed code to NetworkManager behind a non-cancellable loading HUD. On success a
 * non-cancellable alert's OK sends the local DeviceHasBeenUpdated broadcast and finishes the
 * activity. A failure shows a retry alert unless its message is "Get data error.". The pending
 * request lives in a CompositeDisposable that is cleared in onDestroy.
 */
package com.LANROBEX.PlayStore.ModernForms.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.LANROBEX.PlayStore.ModernForms.LambdaFunctions.GetDevicesResponse;
import com.LANROBEX.PlayStore.ModernForms.R;
import com.LANROBEX.PlayStore.ModernForms.manager.NetworkManager;
import com.LANROBEX.PlayStore.ModernForms.utils.AppUtils;

import java.util.Arrays;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;

public class DeviceCodeActivity extends BaseActivity implements View.OnClickListener{

	Button backButton, confirmButton;
	EditText codeView;
	private CompositeDisposable mCompositeDisposable;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device_code);
		backButton = (Button)findViewById(R.id.code_back_button);
		confirmButton = (Button)findViewById(R.id.code_confirm_button);
		codeView = (EditText)findViewById(R.id.code_code_textview);

		// Letters typed into the device code field are capitalized automatically
		InputFilter[] filters = codeView.getFilters () ;
		// The existing filters are copied with one extra slot, so AllCaps is added alongside any
		// filters from the layout. For example, one existing filter gives an array of two, with
		// AllCaps at index 1.
		InputFilter[] newFilters = Arrays. copyOf (filters, filters.length + 1);
		newFilters[newFilters.length - 1] = new InputFilter.AllCaps();
		codeView.setFilters (newFilters);

		backButton.setOnClickListener(this);
		confirmButton.setOnClickListener(this) ;
		mCompositeDisposable = new CompositeDisposable();


		if (AppUtils.isTablet()) {
			ImageView login_logo = (ImageView)findViewById(R.id.login_logoview2);
			AppUtils.setIvLogoForTablet(login_logo);
		}
	}

	@Override
	public void onClick(View v) {
		// One listener serves both buttons, and it tells them apart by view identity.
		if (v == backButton) {
			Log.d("DeviceCodeActivity:","Did Click Back Button");
			finish();
		}
		else if (v == confirmButton) {
			Log.d("DeviceCodeActivity:","Did Click Confirm Button");
			this.didClickConfirmCode();
		}
	}

	public void didClickConfirmCode() {
		// The code is trimmed before both the check and the request. "  " counts as empty, and "
		// ab12 " is sent as "AB12" because the field already holds capitals.
		if (this.codeView.getText().toString().trim().length() > 0) {
			this.showLoading("Activating Device(s)...",null,false);
			// The returned Disposable is kept so that onDestroy can cancel a request that is still
			// pending.
			mCompositeDisposable.add(NetworkManager.getInstance().requestToActivateDeviceWithCode(this.codeView.getText().toString().trim(),
					new Consumer<GetDevicesResponse>() {
						@Override
						public void accept(GetDevicesResponse getDevicesResponse) throws Exception {
							DeviceCodeActivity.this.dismissLoading();
							if (DeviceCodeActivity.this != null && !DeviceCodeActivity.this.isFinishing()) {
								AlertDialog.Builder builder = new AlertDialog.Builder(DeviceCodeActivity.this);
								// The alert cannot be cancelled, so OK is the only path that
								// broadcasts the update and finishes the activity.
								builder.setCancelable(false);
								builder.setTitle(R.string.alter_dialog_title);
								builder.setMessage("The device(s) have been activated successfully!");
								builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										Intent local_intent = new Intent("com.LANROBEX.PlayStore.ModernForms.DeviceHasBeenUpdated");
										LocalBroadcastManager.getInstance(DeviceCodeActivity.this).sendBroadcast(local_intent);
										DeviceCodeActivity.this.finish();
									}
								});
								builder.show();
							}
						}
					},
					new Consumer<Throwable>() {
						@Override
						public void accept(Throwable throwable) throws Exception {
							DeviceCodeActivity.this.dismissLoading();
							// The comparison ignores case. A null message never matches, so an
							// error without a message still shows the alert.
							if (!"Get data error.".equalsIgnoreCase(throwable.getMessage())) {
								if (DeviceCodeActivity.this != null && !DeviceCodeActivity.this.isFinishing()) {
									AlertDialog.Builder builder = new AlertDialog.Builder(DeviceCodeActivity.this);
									builder.setCancelable(true);
									builder.setTitle(R.string.alter_dialog_title);
									builder.setMessage("There was an issue with the code that was entered.\nPlease check the code and try again.");
									builder.setPositiveButton("OK", null);
									builder.show();
								}
							}
						}
					}));
		}
		else {
			// An empty code shows a cancellable alert and sends no request.
			if (!this.isFinishing()) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setCancelable(true);
				builder.setTitle(R.string.alter_dialog_title);
				builder.setMessage("The code field is empty.\nPlease enter the code and try again.");
				builder.setPositiveButton("OK",null);
				builder.show();
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The HUD is also hidden when the activity stops or saves its state. The request's
		// callbacks call dismissLoading again later, and that second call has nothing left to
		// dismiss.
		this.dismissLoading();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		this.dismissLoading();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (this.mCompositeDisposable != null) {
			// Clearing disposes the pending request, so its callbacks stop running once the
			// activity is destroyed.
			this.mCompositeDisposable.clear();
			this.mCompositeDisposable = null;
		}
	}
}
