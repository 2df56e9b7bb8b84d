/*
 * Keeps device data and status fresh while a client is bound. Binding starts a fixed-rate Timer
 * that fetches devices through the network manager. It also starts two countdown timers that hand
 * over to each other and raise a status tick whenever one runs out. The client gets callbacks
 * through the listener set on the returned binder, and the shared updateEnable flag gates both
 * paths. Unbinding cancels every timer and pending fetch; onDestroy then drops the references,
 * which is why most calls check for null first.
 */
package com.LANROBEX.PlayStore.ModernForms.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.LANROBEX.PlayStore.ModernForms.ShadowManager;
import com.LANROBEX.PlayStore.ModernForms.manager.NetworkManager;
import com.LANROBEX.PlayStore.ModernForms.manager.WacUserManager;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;

import java.util.Timer;
import java.util.TimerTask;

public class UpdateDataService extends Service {

    private static final String TAG = UpdateDataService.class.getSimpleName();

    /**
     * This Handler is created with the service, on the main thread where the framework constructs
     * services, so status ticks are delivered there.
     */
    private Handler mHandler = new Handler();
    /**
     * The device fetch waits 120000 ms (two minutes) before its first run, then repeats every
     * 60000 ms.
     */
    private static final long mDelayTime = 120000, mRateTime = 60000;
    /**
     * Both counter lengths are in seconds and are multiplied by 1000 when the timers are built.
     */
    private static final int mFasterTime = 15, mSlowerTime = 120;

    private IService.OnServiceUpdateListListener mUpdateListListener;
    /**
     * The flag is volatile because binder calls write it while the Timer thread and the network
     * callbacks read it.
     */
    private volatile boolean updateEnable = true;

    private Timer mTimer;
    private CompositeDisposable mCompositeDisposable = new CompositeDisposable();

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "onBind:MainActivity");
        // Each bind restarts the refresh cycle, so a rebind replaces the running Timer instead of
        // adding a second one.
        updateMainDataList();
        return new UpdateDataService.MyBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand: MainActivity");
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.d(TAG, "onUnbind: MainActivity");
        // Stops all three timers and disposes pending fetches, so no further fetch or countdown
        // starts after the client leaves.
        if (mFasterTimer != null)
            mFasterTimer.cancel();
        if (mSlowerTimer != null)
            mSlowerTimer.cancel();
        if (mTimer != null)
            mTimer.cancel();
        if (mCompositeDisposable != null)
            mCompositeDisposable.clear();
        return super.onUnbind(intent);
    }

    public class MyBinder extends Binder implements IService {

        @Override
        public void setOnUpdateListener(IService.OnServiceUpdateListListener onUpdateListener) {
            mUpdateListListener = onUpdateListener;
        }

        @Override
        public void setUpdateEnable(boolean enable) {
            updateEnable = enable;
            // Disabling also disposes in-flight fetches so their results are dropped; the timers
            // keep running and skip their work until updates are enabled again.
            if (!enable && mCompositeDisposable != null)
                mCompositeDisposable.clear();
        }
    }

    public void updateMainDataList() {
        if (mTimer != null)
            mTimer.cancel();
        // A fresh Timer is needed because a cancelled java.util.Timer cannot schedule again.
        mTimer = new Timer();
        mTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // This delegates to the shared task body rather than scheduling it directly,
                // because a TimerTask instance can be scheduled only once.
                mTimerDevicesTask.run();
            }
        }, mDelayTime, mRateTime);
        startFasterCounter();
    }

    private TimerTask mTimerDevicesTask = new TimerTask() {

        @Override
        public void run() {
            try {
                Log.d(TAG, "TimerTask" + ", isLoggedIn=" + WacUserManager.getInstance().isLoggedIn() +
                        ", isProviderValid=" + WacUserManager.getInstance().isProviderValid());
                if (WacUserManager.getInstance().isProviderValid() && updateEnable) {
                    if (mCompositeDisposable != null) {
                        // Finished subscriptions stay in the container until it is cleared, so it
                        // is emptied once it passes 10000; at one tick a minute that is about a
                        // week.
                        if (mCompositeDisposable.size() > 10000) {
                            mCompositeDisposable.clear();
                        }
                        mCompositeDisposable.add(NetworkManager.getInstance().getDevicesAndGroupsWithDevicesToSave(new Consumer<Boolean>() {
                            @Override
                            public void accept(Boolean aBoolean) throws Exception {
                                // The flag is checked again because updates may have been disabled
                                // while the request was in flight.
                                if (mUpdateListListener != null && updateEnable)
                                    mUpdateListListener.onDevicesUpdate();
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Exception {
                                // errors are ignored; the next tick retries
                            }
                        }));
                    }
                }
            } catch (Exception e) {
                // Catching here keeps one failing tick from ending the Timer thread, which an
                // exception escaping run would do.
                e.printStackTrace();
            }
        }
    };

    /**
     * Runs for 15 s and ticks every 3000 ms. If cloud control is on and local control is off, it
     * hands over to the slower counter. Otherwise it runs out and triggers a status tick.
     */
    private CountDownTimer mFasterTimer = new CountDownTimer(mFasterTime * 1000, 3000) {
        @Override
        public void onTick(long millisUntilFinished) {
            if (WacUserManager.getInstance().isProviderValid()) {
                if (ShadowManager.getInstance().getCloudControl() && !ShadowManager.getInstance().getLocalControl()) {
                    startSlowerCounter();
                }
            }
        }

        @Override
        public void onFinish() {
            timeToNotify();
        }
    };

    /**
     * Runs for 120 s and ticks every 3000 ms. As soon as local control is reported, it switches
     * back to the faster counter, which restarts the 15 s wait.
     */
    private CountDownTimer mSlowerTimer = new CountDownTimer(mSlowerTime * 1000, 3000) {
        @Override
        public void onTick(long millisUntilFinished) {
            if (WacUserManager.getInstance().isProviderValid()) {
                if (ShadowManager.getInstance().getLocalControl()) {
                    startFasterCounter();
                }
            }
        }

        @Override
        public void onFinish() {
            timeToNotify();
        }
    };

    private void startFasterCounter() {
        // The other counter is cancelled first, so only one countdown is running at a time.
        if (mSlowerTimer != null)
            mSlowerTimer.cancel();
        if (mFasterTimer != null)
            mFasterTimer.start();
    }

    private void startSlowerCounter() {
        if (mFasterTimer != null)
            mFasterTimer.cancel();
        if (mSlowerTimer != null)
            mSlowerTimer.start();
    }

    /**
     * Notifies only when allowed but always restarts a counter, so the countdowns loop until
     * cancelled: about every 15 s with local control and every 120 s otherwise.
     */
    private void timeToNotify() {
        if (WacUserManager.getInstance().isProviderValid() && updateEnable) {
            if (mHandler != null)
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mUpdateListListener != null)
                            mUpdateListListener.onStatusTick();
                    }
                });
        }

        if (ShadowManager.getInstance().getLocalControl())
            startFasterCounter();
        else
            startSlowerCounter();
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy: MainActivity");
        super.onDestroy();
        mHandler = null;
        mUpdateListListener = null;
        mFasterTimer = null;
        mSlowerTimer = null;
        mTimer = null;
        mCompositeDisposable = null;
    }
}
