package com.LANROBEX.PlayStore.ModernForms.activity;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import com.LANROBEX.PlayStore.ModernForms.LevelSlider;
import com.LANROBEX.PlayStore.ModernForms.Objects.DeviceObject;
import com.LANROBEX.PlayStore.ModernForms.Objects.DeviceShadow;
import com.LANROBEX.PlayStore.ModernForms.Objects.GroupObject;
import com.LANROBEX.PlayStore.ModernForms.PowerSlider;
import com.LANROBEX.PlayStore.ModernForms.R;
import com.LANROBEX.PlayStore.ModernForms.ShadowManager;
import com.LANROBEX.PlayStore.ModernForms.bean.RemoteCtrlBean;
import com.LANROBEX.PlayStore.ModernForms.fragment.AdvancedFragment;
import com.LANROBEX.PlayStore.ModernForms.fragment.BleOtaFragment;
import com.LANROBEX.PlayStore.ModernForms.fragment.ControlFourFragment;
import com.LANROBEX.PlayStore.ModernForms.fragment.GroupInfoFragment;
import com.LANROBEX.PlayStore.ModernForms.fragment.RemoteListFragment;
import com.LANROBEX.PlayStore.ModernForms.fragment.SleepTimerFragment;
import com.LANROBEX.PlayStore.ModernForms.manager.NetworkManager;
import com.LANROBEX.PlayStore.ModernForms.utils.MyTimeUtils;
import com.LANROBEX.PlayStore.ModernForms.utils.ShadowUtils;
import com.google.gson.Gson;
import com.zentetec.light.common.utils.OnClickUtils;
import io.realm.Realm;
import io.realm.RealmList;
import java.util.ArrayList;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BaseActivity
{
	// pending shadow changes, sent by sendRunnable
	JSONObject awaitingChanged;
	DeviceObject currentControlledDevice;
	GroupObject currentControlledGroup;
	GroupInfoFragment groupInfoFragment;
	boolean controllingDevice = true;
	TextView levelText;
	TextView powerText;
	TextView sleepTimerTextView;
	ImageView fanIcon;
	ImageView lightBulbIcon;
	ImageButton powerButton;
	LevelSlider levelSlider;
	PowerSlider powerSlider;
	int level;
	int power;
	private boolean mIsGDevice;
	ImageButton sleepButton;
	/**
	 * Set back to 0 when the picker closes or a timer is chosen.
	 */
	int currentFullScreen; // 0 means no full screen fragment, 2 means sleep timer fragment
	FrameLayout secondaryFrame;
	int currentExtra;
	boolean sendActive = false;
	/**
	 * Batching window in milliseconds between the first queued change and the send.
	 */
	int sendDelay = 300;
	Handler myHandler = new Handler();

	public void didClickNaturalWind(View view) {
		if(OnClickUtils.isFastClick())
				return;
		if(!ShadowManager.getInstance().getCanControl()) {
			toastOfflineMsg();
			return;
		}
		// The toggle and slider change happen even when no shadow is found. Only the labels and
		// the send depend on the shadow.
		isNature = !isNature;
		levelSlider.setIsNature(isNature);
		Realm realm = Realm.getDefaultInstance();
		DeviceShadow shadow = null;
		if(currentControlledDevice != null)
			shadow = realm.where(DeviceShadow.class).equalTo("clientId",
					currentControlledDevice.realmGet$clientId()).findFirst();

		if(shadow!= null)
		{
			if(isNature)
			{
				// Sent as the breeze speed when the shadow has none stored.
				String windSpeedVal = "1";
				levelText.setTextSize(18);
				powerButton.setImageDrawable(getDrawable(R.drawable.power_button_2));
				levelSlider.setOnState(true);

				if(shadow.realmGet$windSpeed() != null) {
					windSpeedVal = shadow.realmGet$windSpeed();
					// The slider works at twice the breeze speed, so windSpeed "3" puts it at
					// level 6. checkAllStates divides by 2 to show it again. windSpeed must hold a
					// decimal integer.
					levelSlider.setCurrentLevel(Integer.valueOf(windSpeedVal) * 2);
					Log.d("didClickNaturalWind", "didClickNaturalWind: windSpeed="+ windSpeedVal);
					levelText.setText("Breeze\n"+"LV" + Integer.valueOf(shadow.realmGet$windSpeed()));
					fanIcon.setImageDrawable(getDrawable(R.drawable.fan_icon_active));
				}else {
					levelSlider.setCurrentLevel(2);
					levelText.setText("Breeze\nLV1");
					fanIcon.setImageDrawable(getDrawable(R.drawable.fan_icon_active));
				}

				setNatureOnUI();
				try {
					awaitingChanged.put("wind", true);
					awaitingChanged.put("windSpeed", windSpeedVal);
					awaitingChanged.put("fanOn", true);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			else
			{
				if(levelSlider.getIsOn())
				{
					levelText.setTextSize(26);
					// Leaving breeze restores the plain fan speed, which must parse as an integer.
					levelSlider.setCurrentLevel(Integer.valueOf(shadow.realmGet$fanSpeed()));
					levelText.setText("LV" + Integer.valueOf(shadow.realmGet$fanSpeed()));
					fanIcon.setImageDrawable(getDrawable(R.drawable.fan_icon_active));
				}
				else
				{
					setLevelOffui();
				}
				setNatureOffUI();
				try {
					awaitingChanged.put("wind", false);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			// Changes build up in awaitingChanged. Only the first change while sendActive is false
			// posts sendRunnable, and later ones within sendDelay go out in the same batch.
			if(sendActive == false)
			{
				sendActive = true;
				myHandler.postDelayed(sendRunnable, sendDelay);
			}
		}
	}

	/**
	 * Also turns off the breeze display, since breeze needs the fan on.
	 */
	private void setLevelOffui(){
		levelText.setText("OFF");
		levelText.setTextSize(26);
		fanIcon.setImageDrawable(getDrawable(R.drawable.fan_icon_off));
		setNatureOffUI();
	}

	private boolean isNature = false;

	public void didClickSleepTimer(View view){
		if(OnClickUtils.isFastClick())
			return;
		if(!ShadowManager.getInstance().getCanControl()) {
			toastOfflineMsg();
			return;
		}
		if(!ShadowManager.getInstance().getLocalControl()){
			toastMsg("Setting sleep timer requires the Android app to be on the same Wi-Fi network as the device.");
		}else if (currentControlledDevice != null && !TextUtils.isEmpty(currentControlledDevice.getClientId())) {
			Realm realm = Realm.getDefaultInstance();
			DeviceShadow shadow = realm.where(DeviceShadow.class).equalTo("clientId", currentControlledDevice.getClientId()).findFirst();

			// Because && binds tighter than ||, a missing shadow alone opens the picker. Otherwise
			// the picker opens directly only when all four timer fields are zero or less and the
			// label reads "Sleep Off". Anything else asks first whether to cancel the running
			// timer.
			if (shadow == null || shadow.getLightSleepTimer() <= 0 && shadow.getFanSleepTimer() <= 0 && shadow.getFanTimer() <= 0 && shadow.getLightTimer() <= 0 &&
					"Sleep Off".equalsIgnoreCase(sleepTimerTextView.getText().toString()))
			{
				// currentFullScreen 2 keeps a second picker from stacking. Clearing the back stack
				// first removes any other panel shown in main_extra_framelayout.
				if (currentFullScreen != 2) {
					currentFullScreen = 2;
					this.getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
					FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
					transaction.addToBackStack("SleepTimerFragment");
					Fragment myFragment = SleepTimerFragment.newInstance();
					transaction.replace(R.id.main_extra_framelayout, myFragment);
					transaction.commit();
					secondaryFrame.setVisibility(View.VISIBLE);
				}
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.alter_dialog_title);
				builder.setNegativeButton("NO", null);
				builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int i) {
						try {
							awaitingChanged.put("lightSleepTimer", 0);
							awaitingChanged.put("fanSleepTimer", 0);
							awaitingChanged.put("lightTimer", 0);
							awaitingChanged.put("fanTimer", 0);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						// The label is reset here only when this click starts a new send cycle. If
						// a send is already pending, the zeroed timers join it and the label is
						// left as is.
						if(sendActive == false)
						{
							sendActive = true;
							setSleepTimerLabel(false, 0, 0, false);
							myHandler.postDelayed(sendRunnable, sendDelay);
						}
						if (currentFullScreen != 2) {
							currentFullScreen = 2;
							getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
							FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
							transaction.addToBackStack("SleepTimerFragment");
							Fragment myFragment = SleepTimerFragment.newInstance();
							transaction.replace(R.id.main_extra_framelayout, myFragment);
							transaction.commit();
							secondaryFrame.setVisibility(View.VISIBLE);
						}
					}
				});
				builder.setMessage("There is an on-going sleep timer. Cancel it and set up a new one?");
				builder.show();
			}

		} else if (currentControlledGroup != null) {

			// A group without devices does nothing on this click.
			if(currentControlledGroup.getDevices() == null || currentControlledGroup.getDevices().size() == 0){
				// a group without devices has no timer to set
			} else {
				Realm realm = Realm.getDefaultInstance();
				// The first device's shadow stands for the whole group's timer state.
				DeviceObject deviceObject = currentControlledGroup.getDevices().get(0);
				if(deviceObject != null && !TextUtils.isEmpty(deviceObject.getClientId())){
					DeviceShadow shadow = realm.where(DeviceShadow.class).equalTo("clientId", deviceObject.getClientId()).findFirst();
					if (shadow == null || shadow.getLightSleepTimer() <= 0 && shadow.getFanSleepTimer() <= 0 && shadow.getFanTimer() <= 0 && shadow.getLightTimer() <= 0 &&
							"Sleep Off".equalsIgnoreCase(sleepTimerTextView.getText().toString()))
					{
						if (currentFullScreen != 2) {
							currentFullScreen = 2;
							this.getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
							FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
							transaction.addToBackStack("SleepTimerFragment");
							Fragment myFragment = SleepTimerFragment.newInstance();
							transaction.replace(R.id.main_extra_framelayout, myFragment);
							transaction.commit();
							secondaryFrame.setVisibility(View.VISIBLE);
						}
					} else {
						AlertDialog.Builder builder = new AlertDialog.Builder(this);
						builder.setTitle(R.string.alter_dialog_title);
						builder.setNegativeButton("NO", null);
						builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int i) {
								try {
									awaitingChanged.put("lightSleepTimer", 0);
									awaitingChanged.put("fanSleepTimer", 0);
									awaitingChanged.put("lightTimer", 0);
									awaitingChanged.put("fanTimer", 0);
								} catch (JSONException e) {
									e.printStackTrace();
								}
								if(sendActive == false)
								{
									sendActive = true;
									setSleepTimerLabel(false, 0, 0, false);
									myHandler.postDelayed(sendRunnable, sendDelay);
								}
								if (currentFullScreen != 2) {
									currentFullScreen = 2;
									getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
									FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
									transaction.addToBackStack("SleepTimerFragment");
									Fragment myFragment = SleepTimerFragment.newInstance();
									transaction.replace(R.id.main_extra_framelayout, myFragment);
									transaction.commit();
									secondaryFrame.setVisibility(View.VISIBLE);
								}
							}
						});
						builder.setMessage("There is an on-going sleep timer. Cancel it and set up a new one?");
						builder.show();
					}
				} else {
					if (currentFullScreen != 2) {
						currentFullScreen = 2;
						this.getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
						FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
						transaction.addToBackStack("SleepTimerFragment");
						Fragment myFragment = SleepTimerFragment.newInstance();
						transaction.replace(R.id.main_extra_framelayout, myFragment);
						transaction.commit();
						secondaryFrame.setVisibility(View.VISIBLE);
					}
				}
			}
		} else {
			if (currentFullScreen != 2) {
				currentFullScreen = 2;
				this.getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
				FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
				transaction.addToBackStack("SleepTimerFragment");
				Fragment myFragment = SleepTimerFragment.newInstance();
				transaction.replace(R.id.main_extra_framelayout, myFragment);
				transaction.commit();
				secondaryFrame.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * lightSec and fanSec are durations in seconds. Each positive one becomes an end time of now
	 * plus the duration, so now 1,000,000 with lightSec 1800 gives 1,001,800. Zero or negative
	 * sends end time 0 but still sends the raw duration.
	 */
	public void setSleepTimersWithTime(int lightSec, int fanSec){
		long lightTime = 0;
		long fanTime = 0;
		long currentSec = System.currentTimeMillis()/1000;
		if(lightSec > 0){
			lightTime = lightSec + currentSec;
		}
		if(fanSec > 0){
			fanTime = fanSec + currentSec;
		}
		Log.d("MainActivity:", "Current Seconds: " + currentSec + " Current LightTime: " + lightTime + " Current FanTime: " + fanTime);
		// Closes the picker before queuing, so the next sleep-timer click can open it again.
		currentFullScreen = 0;
		secondaryFrame.setVisibility(View.GONE);
		try {
			awaitingChanged.put("lightSleepTimer", lightTime);
			awaitingChanged.put("fanSleepTimer", fanTime);
			awaitingChanged.put("lightTimer", lightSec);
			awaitingChanged.put("fanTimer", fanSec);

		} catch (JSONException e) {
			e.printStackTrace();
		}
		if(sendActive == false)
		{
			sendActive = true;
			myHandler.postDelayed(sendRunnable, sendDelay);
		}

		Realm realm = Realm.getDefaultInstance();
		if(controllingDevice)
		{
			if(currentControlledDevice != null)
			{

				DeviceShadow shadow = realm.where(DeviceShadow.class).equalTo("clientId", currentControlledDevice.getClientId()).findFirst();

				if(shadow != null){
					// Firmware containing "01.03" gets the label from end times; other firmware
					// gets it from durations.
					if(shadow.getFirmwareVersion().contains("01.03")){
						setSleepTimerLabel(true, lightTime, fanTime, true);
					} else {
						setSleepTimerLabel(true, lightSec, fanSec, false);
					}
				}
			}
		}
		else if (currentControlledGroup != null)
		{
			RealmList<DeviceObject> devices = currentControlledGroup.getDevices();
			if(devices != null && devices.size() > 0)
			{
				DeviceObject deviceObject = devices.get(0);
				if(deviceObject != null && !TextUtils.isEmpty(deviceObject.realmGet$clientId()))
				{
					DeviceShadow shadow = realm.where(DeviceShadow.class).equalTo("clientId", deviceObject.realmGet$clientId()).findFirst();
					if(shadow != null){
						if(shadow.getFirmwareVersion().contains("01.03")){
							setSleepTimerLabel(true, lightTime, fanTime, true);
						} else {
							setSleepTimerLabel(true, lightSec, fanSec, false);
						}
					}
				}
			}
		}
	}

	/**
	 * Draws the fan line above the light line. Firmware containing "01.03" passes absolute end
	 * times in epoch seconds (isFirm103onward true); other firmware passes remaining seconds. The
	 * text "Sleep Off" must match the check in didClickSleepTimer, which reads it back to decide
	 * whether a timer is running.
	 */
	public void setSleepTimerLabel(boolean hasTimer, long lightTime, long fanTime, boolean isFirm103onward){
		int lightTimeInt = 0;
		int fanTimeInt = 0;

		if(hasTimer){
			long currentSec = System.currentTimeMillis()/1000;
			SpannableStringBuilder builder = new SpannableStringBuilder();
			int fanOff = 0;
			int lightOff = 0;

			// Adding 55 s rounds the remaining time up to the next minute before the integer
			// division. For example 125 s becomes 180 s, shown as "00:03", and 3599 s becomes 3654
			// s, shown as "01:00". The shift is applied before subtracting now, so it works for
			// both time forms.
			if(lightTime > 0) lightTime += 55;
			// newer firmware reports absolute end times, older ones remaining seconds
			if(isFirm103onward) {
				lightTime = lightTime - currentSec;
			}
			lightTimeInt = (int)lightTime;

			int hourLight;
			int minLight ;

			hourLight = lightTimeInt/3600;
			minLight = (lightTimeInt - (hourLight*3600))/60;
			minLight = (int)Math.ceil(minLight);

			String lightTimer = "";

			// Zero or negative time, such as an end time already past, gives hour and minute at or
			// below zero and shows "--:--". A whole hour like "01:00" still counts as running.
			if(hourLight <= 0 && minLight <= 0) {
				lightOff = 1;
				lightTimer += "--:--";
			}
			else {
				lightTimer += (String.format("%02d", hourLight) + ":" + String.format("%02d", minLight));
			}

			String fanTimer = "";

			if(fanTime > 0) fanTime += 55;
			if(isFirm103onward) {
				fanTime = fanTime - currentSec;
			}
			fanTimeInt = (int)fanTime;

			int hourFan ;
			int minFan ;

			hourFan = fanTimeInt/3600;
			minFan = (fanTimeInt - (hourFan*3600))/60;
			minFan = (int)Math.ceil(minFan);

			if(hourFan <= 0 && minFan <= 0) {
				fanOff = 1;
				fanTimer += "Sleep --:--" + "\n";
			}
			else {
				fanTimer += "Sleep " + String.format("%02d", hourFan) + ":" + String.format("%02d", minFan) + "\n";
			}

			// Only when both timers show "--:--" does the label fall back to "Sleep Off" with the
			// grey icon.
			if(fanOff == 1 && lightOff == 1) {
				sleepTimerTextView.setTextColor(Color.WHITE);
				sleepTimerTextView.setText("Sleep Off");
				sleepButton.setImageDrawable(getDrawable(R.drawable.timer_icon_grey));
			}else {
				SpannableString ss1 = new SpannableString(fanTimer);
				ss1.setSpan(new ForegroundColorSpan(Color.parseColor("#EFB211")), 0, fanTimer.length(), 0);
				builder.append(ss1);
				SpannableString ss2 = new SpannableString(lightTimer);
				ss2.setSpan(new ForegroundColorSpan(Color.parseColor("#18DCE3")), 0, lightTimer.length(), 0);
				builder.append(ss2);
				sleepTimerTextView.setText(builder, TextView.BufferType.SPANNABLE);

				Drawable drawable = getDrawable(R.drawable.timer_icon);
				if (drawable != null) {
					drawable.setColorFilter(Color.parseColor("#EFB211"), PorterDuff.Mode.MULTIPLY);
					sleepButton.setImageDrawable(drawable);
				}
			}

		}else {
			sleepTimerTextView.setTextColor(Color.WHITE);
			sleepTimerTextView.setText("Sleep Off");
			sleepButton.setImageDrawable(getDrawable(R.drawable.timer_icon_grey));
		}
	}


	/**
	 * Resets the full-screen marker so didClickSleepTimer will open the picker again.
	 */
	public void didClickCancelSleepTimerSwitch(){
		currentFullScreen = 0;
		secondaryFrame.setVisibility(View.GONE);
	}

	public void checkAllStates()
	{
		// levelslider
		if(levelSlider.getIsOn())
		{
			if(isNature)
			{
				// Breeze levels are stored doubled, so level 6 shows as "LV3".
				levelText.setText("Breeze\n"+"LV" + level / 2);
				levelText.setTextSize(18);
			}
			else
			{
				levelText.setText("LV" + level);
				levelText.setTextSize(26);
			}
			fanIcon.setImageDrawable(getDrawable(R.drawable.fan_icon_active));
		}
		else
		{
			setLevelOffui();
		}

		// powerSlider
		if(powerSlider.getIsOn())
		{
			// This device type has no dimming, so the light shows ON or OFF instead of a
			// percentage.
			if(mIsGDevice)
				powerText.setText("ON");
			else
				powerText.setText(power + "%");
			lightBulbIcon.setImageDrawable(getDrawable(R.drawable.light_icon));
		}
		else
		{
			if(mIsGDevice)
				powerText.setText("OFF");
			else {
				powerText.setText("0%");
			}
			lightBulbIcon.setImageDrawable(getDrawable(R.drawable.light_icon_off));
		}

		// power button
		if(levelSlider.getIsOn() || powerSlider.getIsOn())
		{
			powerButton.setImageDrawable(getDrawable(R.drawable.power_button_2));
		}
		else
		{
			powerButton.setImageDrawable(getDrawable(R.drawable.power_button_off));
			// Restores the normal size in case breeze had set it to 18.
			levelText.setTextSize(26);
		}
	}


	public void makeCurrentExtra(int extra){
		currentExtra = extra;
	}


	public void didClickAGroup(GroupObject groupObject) {
		Gson gson = new Gson();
		// The group is passed to the fragment as a JSON string.
		String objectString = gson.toJson(groupObject);
		groupInfoFragment = GroupInfoFragment.newInstance(objectString);
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.addToBackStack("GroupInfoFragment");
		transaction.replace(R.id.main_extra_framelayout, groupInfoFragment);
		// commitAllowingStateLoss does not throw after the activity state is saved. The
		// transaction may then be lost on restore.
		transaction.commitAllowingStateLoss();
	}

	public void didClickControlFour() {

		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.addToBackStack("ControlFourFragment");
		Fragment myFragment = ControlFourFragment.newInstance();
		transaction.replace(R.id.main_extra_framelayout, myFragment);
		transaction.commitAllowingStateLoss();
	}

	public void didClickSSIDNotify() {
		if(ShadowManager.getInstance().getCanControl()) {
			try {
				awaitingChanged.put("SddpNotifyID", 1);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if(!sendActive) {
				sendActive = true;
				myHandler.postDelayed(sendRunnable, sendDelay);
			}
			// The toast appears once the value is queued. The actual send happens later in
			// sendRunnable.
			toastMsg("Send SSID Notify ID to device successfully");
		}else {
			toastMsg(getString(R.string.the_device_offline));
		}
	}


	public void didCLickBleOTA() {
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.addToBackStack("BleOtaFragment");
		Fragment myFragment = BleOtaFragment.newInstance();
		transaction.replace(R.id.main_extra_framelayout, myFragment);
		transaction.commitAllowingStateLoss();
	}
	public void gotoRemoteListPage(ArrayList<RemoteCtrlBean> remoteCtrlBeans) {
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			RemoteListFragment myFragment = RemoteListFragment.newInstance(remoteCtrlBeans);
			transaction.addToBackStack("RemoteListFragment");
			transaction.replace(R.id.main_extra_framelayout, myFragment);
			transaction.commitAllowingStateLoss();
	}


	public void didClickSendTimeZone() {
		String timeZone = MyTimeUtils.getUserSetTimeZone();
		// This goes straight to the device over the local network, outside the awaitingChanged
		// batch, and needs currentControlledDevice set. Both the success and failure responses are
		// ignored.
		if(ShadowManager.getInstance().getLocalControl() && !TextUtils.isEmpty(timeZone)){
			JSONObject value = new JSONObject();
			try {
				value.put("timezone", timeZone);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			NetworkManager.getInstance().updateShadowLocal(value, ShadowUtils.getDeviceIp(currentControlledDevice.realmGet$clientId()), response -> {

			}, error -> {

			});
		}
	}

	public void didClickResetUVCTime() {
		if(ShadowManager.getInstance().getCanControl()) {
			try {
				awaitingChanged.put("uvcUsageInMins", 0);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if(!sendActive) {
				sendActive = true;
				myHandler.postDelayed(sendRunnable, sendDelay);
			}
		}else {
			toastMsg(getString(R.string.the_device_offline));
		}
	}

	public void didClickSetUVCAutoOffTime(boolean isTurnOn, int time) {
		if(ShadowManager.getInstance().getCanControl()) {
			try {
				awaitingChanged.put("uvcAutoOffEnabled", isTurnOn);
				// The time is sent only when enabling. Disabling sends just the flag.
				if(isTurnOn) {
					awaitingChanged.put("uvcAutoOffTimeInMins", time);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if(!sendActive) {
				sendActive = true;
				myHandler.postDelayed(sendRunnable, sendDelay);
			}
		}else {
			toastMsg(getString(R.string.the_device_offline));
		}
	}

	public void didClickAdvanced() {
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.addToBackStack("AdvancedFragment");
		Fragment myFragment = AdvancedFragment.newInstance();
		transaction.replace(R.id.main_extra_framelayout, myFragment);
		// commit throws IllegalStateException if called after the activity state is saved, unlike
		// the other panels here.
		transaction.commit();
	}
}
