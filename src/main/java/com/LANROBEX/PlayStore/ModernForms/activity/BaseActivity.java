/*
 * Base activity that re-checks the user's provider status through WacUserManager on every resume
 * and whenever the network comes back. A flag keeps these checks from overlapping. A failure whose
 * message says the token is expired opens a dialog that signs the user out and returns to
 * LoginActivity. The class also gives subclasses a shared loading HUD and a single toast slot. It
 * keeps one instance of each dialog kind, and each show method dismisses the previous instance of
 * its kind before showing a new one.
 */
package com.LANROBEX.PlayStore.ModernForms.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Observer;

import com.LANROBEX.PlayStore.ModernForms.ConnectionStateMonitor;
import com.LANROBEX.PlayStore.ModernForms.MyApplication;
import com.LANROBEX.PlayStore.ModernForms.dialog.UVCReminderDialog;
import com.LANROBEX.PlayStore.ModernForms.dialog.UVCResetDialog;
import com.LANROBEX.PlayStore.ModernForms.dialog.UVCTipDialog;
import com.LANROBEX.PlayStore.ModernForms.manager.WacUserManager;
import com.LANROBEX.PlayStore.ModernForms.utils.MyToCloudLogManager;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.zentetec.light.common.dialog.MsgDialogFragment;
import com.zentetec.light.common.utils.NetUtils;

public abstract class BaseActivity extends AppCompatActivity {
	private static final String TAG = "BaseActivity";

	/**
	 * The fragment tags let the support FragmentManager tell the dialog kinds apart.
	 */
	private static final String TAG_MSG_DIALOG = "MsgDialogFragment";
	private static final String TAG_NON_OUTSIDE_DIALOG = "Non_outside_MsgDialogFragment";

	private static final String TAG_UVC_DIALOG = "UVCTipDialog";
	private static final String TAG_UVC_RESER_DIALOG = "UVCResetDialog";
	private static final String TAG_UVC_REMINDER_DIALOG = "UVCReminderDialog";

	/**
	 * Each dialog field holds the instance currently shown. Its dismiss method uses the field and
	 * then nulls it.
	 */
	private MsgDialogFragment mMsgDialog;
	private MsgDialogFragment mNonOutsizeDialog;
	private UVCTipDialog mUvcTipDialog;
	private UVCResetDialog mUVCResetDialog;
	private UVCReminderDialog mUVCReminderDialog;
	private Toast mToast;
	private KProgressHUD hud;

	/**
	 * This is true while a checkUserInfo request is in flight, and both callbacks clear it.
	 * onPause and onSaveInstanceState also clear it, so a failure that arrives after either of
	 * them skips the expired-login dialog.
	 */
	private boolean isProviderUpdating = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		//update the provider when the connection comes back
		ConnectionStateMonitor connectionStateMonitor = new ConnectionStateMonitor(MyApplication.getContext(), false);
		// The monitor is observed with this activity as owner. A reconnect while a check is still
		// pending is skipped because of the flag.
		connectionStateMonitor.observe(this, new Observer<NetworkInfo>() {
			@Override
			public void onChanged(NetworkInfo networkInfo) {
				if (!isProviderUpdating && networkInfo != null && networkInfo.isConnected()) {
					// Type 0 marks a reconnect and type 1 marks a resume. The type is only written
					// to the log.
					updateProvider(0);
				}
			}
		});

		// Every activity sets this static flag on create and clears it again in onDestroy, so the
		// flag reflects whichever of those events happened last.
		MyToCloudLogManager.setIsDestroy(false);
	}

	@Override
	protected void onResume() {
		super.onResume();

		//Does not check whether the provider is valid or not
		if (!isProviderUpdating) {
			updateProvider(1);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		isProviderUpdating = false;
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * A request runs only when the current SSID does not contain the marker text. For example, on
	 * SSID "HomeNet" the flag is set and the check starts, and a second call before a callback
	 * arrives is ignored by the callers.
	 */
	private void updateProvider(int type) {
		Log.d(TAG, "updateProvider: type=" + type + ", isProviderValid=" + WacUserManager.getInstance().isProviderValid());
		if (!NetUtils.getCurrentSsid().contains("ModernFormsFan")) {
			Log.d(TAG, "updateProvider: provider is invalid, update now.");
			isProviderUpdating = true;

			WacUserManager.getInstance().checkUserInfo(this, response -> {
				Log.d(TAG, "updateProvider: success.");
				isProviderUpdating = false;
				WacUserManager.getInstance().setProviderStatus(true);
			}, throwable -> {
				Log.d(TAG, "updateProvider: fail.");
				// An expired-login dialog needs both conditions: the request is still tracked, and
				// the message contains "Token is expired". Any other failure only records a false
				// provider status.
				if (isProviderUpdating) {
					if (throwable != null && throwable.getMessage() != null && throwable.getMessage().contains("Token is expired")) {
						showLoginExpired();
					}
				}
				isProviderUpdating = false;
				WacUserManager.getInstance().setProviderStatus(false);
			});
		}
	}

	/**
	 * The no-listener argument is null, so showMsgDialog gets cancel=false. The only way out is
	 * OK, which signs out, starts LoginActivity and finishes this activity.
	 */
	private void showLoginExpired() {
		showMsgDialog("Account Expired", "The account information has expired. Please sign in again, thank you.", (dialog, which) -> {
			dialog.dismiss();
			WacUserManager.getInstance().signOut(this);
			//back to the loginactivity
			Intent intent = new Intent(BaseActivity.this, LoginActivity.class);
			startActivity(intent);
			finish();
		}, null);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		isProviderUpdating = false;
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

	}

	/**
	 * The HUD is built once and then reused. The labels and the cancellable setting are applied
	 * again on every call, so values from an earlier call are replaced.
	 */
	public void showLoading(String message, String msgDetail, boolean flag) {  //Display dots spin loading

		if (hud == null) {
			hud = KProgressHUD.create(this)
					.setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
					.setAnimationSpeed(1)
					.setDimAmount(0.5f)
			;
		}
		hud.setLabel(message);
		hud.setDetailsLabel(msgDetail);
		hud.setCancellable(flag);  // Whether the back button can cancel the loading window

		hud.show();

	}

	public void dismissLoading() {
		// Nothing is dismissed while the activity is finishing. onDestroy therefore dismisses the
		// HUD directly.
		if (hud != null && !isFinishing()) {
			hud.dismiss();
		}
	}

	public boolean isLoading() {
		return hud != null && hud.isShowing();
	}

	public void toastMsg(String msg) {
		//Short Toast by default
		toastShortBase(msg);
	}

	//A true flag shows a short toast, a false flag shows a long toast
	public void toastMsg(String message, Boolean flag) {
		if (flag) {
			toastShortBase(message);
		} else {
			toastLongBase(message);
		}
	}

	/**
	 * An empty or null message is ignored. Any previous toast is cancelled first, so rapid calls
	 * replace each other instead of queuing.
	 */
	private void toastShortBase(String msg) {
		if (TextUtils.isEmpty(msg)) {
			return;
		}
		if (null != mToast) {
			mToast.cancel();
			mToast = null;
		}
		mToast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
		mToast.show();
	}

	private void toastLongBase(String msg) {
		if (TextUtils.isEmpty(msg)) {
			return;
		}
		if (null != mToast) {
			mToast.cancel();
			mToast = null;
		}
		mToast = Toast.makeText(this, msg, Toast.LENGTH_LONG);
		mToast.show();
	}

	public void showMsgDialog(String title, String msg, DialogInterface.OnClickListener yesListener,
							  DialogInterface.OnClickListener noListener) {
		// The dialog can be cancelled only when a no-listener is given. For example, a null
		// noListener makes cancel false, so neither back nor an outside touch closes it.
		showMsgDialog(title, msg, yesListener, noListener, noListener != null, "", "");
	}

	public void showMsgDialog(String title, String msg, DialogInterface.OnClickListener yesListener,
							  DialogInterface.OnClickListener noListener, boolean cancel, String OK, String Cancel) {
		// The previous message dialog is closed first, so at most one is tracked under
		// TAG_MSG_DIALOG.
		dismissMsgDialog();
		mMsgDialog = MsgDialogFragment.newInstance(title, msg, cancel, true, OK, Cancel);
		mMsgDialog.setOkClickListener(yesListener);
		mMsgDialog.setCancelClickListener(noListener);
		mMsgDialog.setCancelable(cancel);
		mMsgDialog.show(getSupportFragmentManager(), TAG_MSG_DIALOG);
	}

	public void showNonCancelOutsideDialog(String title, String msg, DialogInterface.OnClickListener yesListener,
										   DialogInterface.OnClickListener noListener, String yes, String no) {
		dismissNonOutsideDialog();
		// Unlike showMsgDialog, this path always passes false for both flags and always turns off
		// cancelling.
		mNonOutsizeDialog = MsgDialogFragment.newInstance(title, msg, false, false, yes, no);
		mNonOutsizeDialog.setOkClickListener(yesListener);
		mNonOutsizeDialog.setCancelClickListener(noListener);
		mNonOutsizeDialog.setCancelable(false);
		mNonOutsizeDialog.show(getSupportFragmentManager(), TAG_NON_OUTSIDE_DIALOG);
	}

	private void dismissNonOutsideDialog() {
		// isAdded guards against a dialog that was never shown or was already removed. The
		// state-loss form still works after the state is saved, and the field is nulled in every
		// case.
		if (mNonOutsizeDialog != null && mNonOutsizeDialog.isAdded()) {
			mNonOutsizeDialog.dismissAllowingStateLoss();
		}
		mNonOutsizeDialog = null;
	}

	public void showUVCTipDialog(DialogInterface.OnClickListener yesListener,
								 DialogInterface.OnClickListener noListener) {
		dismissUVCTipDialog();
		mUvcTipDialog = UVCTipDialog.getInstance();
		mUvcTipDialog.setYesClickListener(yesListener);
		mUvcTipDialog.setNoClickListener(noListener);
		mUvcTipDialog.show(getSupportFragmentManager(), TAG_UVC_DIALOG);
	}

	public void showUVCResetDialog(DialogInterface.OnClickListener resetListener,
								   DialogInterface.OnClickListener cancelListener) {
		dismissUVCResetDialog();
		mUVCResetDialog = UVCResetDialog.getInstance();
		mUVCResetDialog.setResetClickListener(resetListener);
		mUVCResetDialog.setCancelClickListener(cancelListener);
		mUVCResetDialog.show(getSupportFragmentManager(), TAG_UVC_RESER_DIALOG);
	}

	public void showUVCReminderDialog(String title, DialogInterface.OnClickListener buyListener,
									  DialogInterface.OnClickListener dismissListener) {
		dismissUVCReminderDialog();
		mUVCReminderDialog = UVCReminderDialog.getInstance(title);
		mUVCReminderDialog.setBuyClickListener(buyListener);
		mUVCReminderDialog.setDismissClickListener(dismissListener);
		mUVCReminderDialog.show(getSupportFragmentManager(), TAG_UVC_REMINDER_DIALOG);
	}

	public void dismissUVCReminderDialog() {
		if (mUVCReminderDialog != null && mUVCReminderDialog.isAdded()) {
			mUVCReminderDialog.dismissAllowingStateLoss();
		}
		mUVCReminderDialog = null;
	}

	public void dismissUVCTipDialog() {
		if (mUvcTipDialog != null && mUvcTipDialog.isAdded()) {
			mUvcTipDialog.dismissAllowingStateLoss();
		}
		mUvcTipDialog = null;
	}

	public void dismissUVCResetDialog() {
		if (mUVCResetDialog != null && mUVCResetDialog.isAdded()) {
			mUVCResetDialog.dismissAllowingStateLoss();
		}
		mUVCResetDialog = null;
	}

	public void dismissMsgDialog() {
		if (mMsgDialog != null && mMsgDialog.isAdded()) {
			mMsgDialog.dismissAllowingStateLoss();
		}
		mMsgDialog = null;
	}

	@Override
	protected void onDestroy() {
		// These dismissals use the state-loss form, so they do not depend on whether the state has
		// been saved by now.
		super.onDestroy();
		Log.d("BaseActivity", "Base: " + this.getClass().getSimpleName());
		if (hud != null) {
			hud.dismiss();
		}
		MyToCloudLogManager.setIsDestroy(true);
		dismissMsgDialog();
		dismissNonOutsideDialog();
		dismissUVCTipDialog();
		dismissUVCResetDialog();
	}
}
