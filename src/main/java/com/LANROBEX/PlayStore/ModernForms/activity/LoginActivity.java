/*
 * Runs the sign-in screen: a tabbed pager with login, sign-up and utilities pages, and sign-in by
 * Google, Facebook, Cognito password or fingerprint. Each sign-in path first clears WacUserManager
 * and signs out of the other providers, shows a loading dialog, gets a provider token and sends it
 * to NetworkManager.validateUserWithProvider. A matching provider or a "success" message leads to
 * moveToMainActivity; any other answer signs out and shows an alert through tipDialog. On every
 * resume it also fetches the latest firmware versions, stores them with PrefUtils and starts G2
 * and G3 DownloadTask jobs when the saved version differs or the file is missing, with at most ten
 * attempts per download. Nested types give the pager adapter and a privacy-policy dialog.
 */
package com.LANROBEX.PlayStore.ModernForms.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Paint;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Observer;
import androidx.viewpager.widget.ViewPager;

import com.LANROBEX.PlayStore.ModernForms.ConnectionStateMonitor;
import com.LANROBEX.PlayStore.ModernForms.DownloadTask;
import com.LANROBEX.PlayStore.ModernForms.ForgotPasswordActivity;
import com.LANROBEX.PlayStore.ModernForms.LambdaFunctions.GetLatestFWResponse;
import com.LANROBEX.PlayStore.ModernForms.LambdaFunctions.ValidateUserResponse;
import com.LANROBEX.PlayStore.ModernForms.MyApplication;
import com.LANROBEX.PlayStore.ModernForms.NetworkCenter;
import com.LANROBEX.PlayStore.ModernForms.R;
import com.LANROBEX.PlayStore.ModernForms.fragment.AlertDialogFragment;
import com.LANROBEX.PlayStore.ModernForms.fragment.GetStartedFragment;
import com.LANROBEX.PlayStore.ModernForms.fragment.LoginFragment;
import com.LANROBEX.PlayStore.ModernForms.fragment.SignUpFragment;
import com.LANROBEX.PlayStore.ModernForms.fragment.UtilitiesFragment;
import com.LANROBEX.PlayStore.ModernForms.manager.DLoadReFwManager;
import com.LANROBEX.PlayStore.ModernForms.manager.NetworkManager;
import com.LANROBEX.PlayStore.ModernForms.manager.WacUserManager;
import com.LANROBEX.PlayStore.ModernForms.utils.AppUtils;
import com.LANROBEX.PlayStore.ModernForms.utils.PrefUtils;
import com.amazonaws.AmazonClientException;
import com.amazonaws.mobile.client.AWSMobileClient;
import com.amazonaws.mobile.client.Callback;
import com.amazonaws.mobile.client.results.SignUpResult;
import com.amazonaws.mobile.client.results.UserCodeDeliveryDetails;
import com.amazonaws.services.cognitoidentityprovider.model.InvalidParameterException;
import com.amazonaws.services.cognitoidentityprovider.model.NotAuthorizedException;
import com.amazonaws.services.cognitoidentityprovider.model.UserNotFoundException;
import com.amazonaws.services.cognitoidentityprovider.model.UsernameExistsException;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.material.tabs.TabLayout;
import com.nestia.biometriclib.BiometricPromptManager;
import com.zentetec.light.common.dialog.BaseDialogFragment;
import com.zentetec.light.common.utils.OnClickUtils;

import io.reactivex.functions.Consumer;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 登录
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Static so the nested DownloadUtiliTaskComplete, which holds no activity reference, can log
     * under the same tag.
     */
    private static final String TAG = "LoginActivity";

    private LoginFragment mLoginFragment;

    /**
     * Hidden in onCreate, shown only after a confirmed sign-up with GetStartedFragment inside it,
     * and hidden again by didSwipeAwayView.
     */
    private FrameLayout successLayout;
    private ViewPager mViewPager;

    /**
     * Starts false and is changed only through setTermCheck; loginAsUser returns early with a
     * toast while it is false, and this also blocks the fingerprint path.
     */
    private boolean isTermCheck;
    //指纹识别
    private BiometricPromptManager mBiometricPromptManager;

    public static final int REQUEST_CODE_INAPP_UPDATE = 9000;

    //打开utili页面的请求码
    public static final int REQUEST_CODE_UTILITES = 17;

    /**
     * Shown instead of the generic login failure whenever a provider error message contains
     * "HTTP".
     */
    private static final String mNetErrorMsg = "The network is unavailable, please check it and try again!";

    /**
     * onActivityResult uses this code to tell the Google sign-in result apart; every other request
     * code goes to the Facebook callbackManager.
     */
    private static final int RC_SIGN_IN = 8;

    //Facebook callbackManager
    private CallbackManager callbackManager;

    //未绑定邮箱提示框
    private AlertDialog mEmailDialog;

    //下载固件线程
    private DownloadTask mDownloadG2FwTask;
    private DownloadTask mDownloadG3FwTask;
    /**
     * Runs with the cloud firmware answer started by checkToSeeIfFirmwareIsDownloaded. Example:
     * saved G2 name "1.0" and cloud version "1.1" start a G2 download; equal versions still start
     * one if the file at key_g2_fw_file_path does not exist. G3 is checked the same way on its
     * own.
     */
    NetworkCenter.GetLatestFwCompletion mGetLatestFwCompletion = new NetworkCenter.GetLatestFwCompletion() {
        @Override
        public void onCompletion(GetLatestFWResponse getLatestFWResponse) {
            // A null response skips the version writes, both download checks and the BLE remote
            // download.
            if (getLatestFWResponse != null) {
                final String newG2FwVersion = getLatestFWResponse.getVersion();
                String newG3FwVersion = getLatestFWResponse.getGen3fan().getVersion();
                String newUvcFwVersion = getLatestFWResponse.getUvcfan().getVersion();
                // Cloud versions go under *_cloud_ver keys, separate from the *_fw_name keys read
                // below, so writing them does not change the comparison.
                PrefUtils.writeString("key_g2_fw_cloud_ver", newG2FwVersion);
                PrefUtils.writeString("key_g3_fw_cloud_ver", newG3FwVersion);
                PrefUtils.writeString("key_uvc_fw_cloud_ver", newUvcFwVersion);
                String saveG2FwVersion = PrefUtils.readString("key_g2_fw_name");
                String saveG3FwVersion = PrefUtils.readString("key_g3_fw_name");
                String saveUvcFwVersion = PrefUtils.readString("key_uvc_fw_name");

                Log.d(TAG, "utili onCompletion: G2 saved version=" + saveG2FwVersion + ", new version=" + newG2FwVersion);
                Log.d(TAG, "utili onCompletion: G3 saved version=" + saveG3FwVersion + ", new version=" + newG3FwVersion);
                Log.d(TAG, "utili onCompletion: UVC saved version=" + saveUvcFwVersion + ", new version=" + newUvcFwVersion);
                final File downFwFile = new File(PrefUtils.readString("key_g2_fw_file_path"));
                final File downG3FwFile = new File(PrefUtils.readString("key_g3_fw_file_path"));
                // equals is called on the saved string, so the comparison runs against whatever
                // PrefUtils.readString gives for key_g2_fw_name.
                if (!saveG2FwVersion.equals(newG2FwVersion) || !downFwFile.exists()) {
                    //G2固件下载任务
                    if (mDownloadG2FwTask != null && !mDownloadG2FwTask.isCancelled()) {
                        mDownloadG2FwTask.cancel(true);
                    }
                    // An earlier G2 task that is not yet cancelled was stopped just above, so the
                    // field holds only the newest task. Count 0 gives this download the full set
                    // of ten attempts.
                    mDownloadG2FwTask = attemptToDownloadFirmware2(0,
                            getLatestFWResponse.getLink(), getLatestFWResponse.getVersion());
                }
                // Same rule as G2, using the Gen3 part of the response for both the version and
                // the download link.
                if (!saveG3FwVersion.equals(newG3FwVersion) || !downG3FwFile.exists()) {
                    //G3固件下载任务
                    if (mDownloadG3FwTask != null && !mDownloadG3FwTask.isCancelled()) {
                        mDownloadG3FwTask.cancel(true);
                    }
                    mDownloadG3FwTask = attemptToDownloadFirmware2(0,
                            getLatestFWResponse.getGen3fan().getLink(), getLatestFWResponse.getGen3fan().getVersion());
                }

                // Called on every non-null response, whatever the G2 and G3 checks decided.
                DLoadReFwManager.getInstance().downBleRemoteBin(getLatestFWResponse);
            }
        }
    };

    /**
     * 提示对话框
     * @param msg 提示消息
     */
    public void tipDialog(String msg, boolean exit) {
        // Does nothing while finishing. It dismisses the loading dialog, drops any fragment
        // already tagged "alert_dialog" so only one alert shows, then shows a new one with the
        // exit flag passed on. Any exception raised while doing this is printed, not thrown.
        try {
            if (!isFinishing()) {
                dismissLoading();

                AlertDialogFragment dialogFragment = (AlertDialogFragment) getSupportFragmentManager().findFragmentByTag("alert_dialog");
                if (dialogFragment != null) {
                    dialogFragment.dismissAllowingStateLoss();
                }
                AlertDialogFragment.newInstance(getResources().getString(R.string.alter_dialog_title), msg, exit)
                        .show(getSupportFragmentManager(), "alert_dialog");
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Orientation and layout both come from isTablet, so a tablet always gets landscape with
        // the large layout and a phone portrait with the normal one.
        setOrientation();

        if (isTablet(this)) {
            setContentView(R.layout.activity_login_large);
        } else {
            setContentView(R.layout.activity_login);
        }

        //google
        (findViewById(R.id.google_sign_in_button)).setOnClickListener(this);

        // Starts hidden; only a confirmed sign-up shows it.
        successLayout = findViewById(R.id.login_successful_layout);
        successLayout.setVisibility(View.GONE);

        mViewPager = findViewById(R.id.login_viewpager);
        // Page order sets the indexes the rest of the class relies on: 0 login, 1 sign up, 2
        // utilities. onPageSelected and onResume compare against these numbers.
        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());
        mLoginFragment = LoginFragment.newInstance();
        adapter.addFragment(mLoginFragment, "LOGIN");
        adapter.addFragment(SignUpFragment.newInstance(), "SIGN UP");
        adapter.addFragment(UtilitiesFragment.newInstance(), "UTILITIES");
        mViewPager.setAdapter(adapter);

        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                //utilites
                if (position == 2) {
                    // Selecting the utilities tab starts UtilitesActivity over this screen; on
                    // return onResume moves the pager back to page 0.
                    openUtilitesPage();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // Tab labels come from ViewPagerAdapter.getPageTitle, so the titles given to addFragment
        // appear on the tabs.
        TabLayout tabLayout = findViewById(R.id.login_tabs);
        tabLayout.setupWithViewPager(mViewPager);

        // Must run before any Facebook result reaches onActivityResult, which uses callbackManager
        // without a null check.
        initFacebookAuth();

        //监控网络连接
        ConnectionStateMonitor connectionStateMonitor = new ConnectionStateMonitor(MyApplication.getContext(), false);
        // The observer body is empty, so network changes do nothing on this screen.
        connectionStateMonitor.observe(this, new Observer<NetworkInfo>() {
            @Override
            public void onChanged(NetworkInfo networkInfo) {

            }
        });

    }

    /**
     * 打开utili页面
     */
    private void openUtilitesPage() {
        // The result comes back to onActivityResult with REQUEST_CODE_UTILITES and, not matching
        // RC_SIGN_IN, is handed to the Facebook callbackManager.
        Intent intent = new Intent(this, UtilitesActivity.class);
        startActivityForResult(intent, REQUEST_CODE_UTILITES);
    }

    /**
     * Creates the callbackManager used by onActivityResult and unregistered in onDestroy, and asks
     * for the email permission that checkFacebookEmail needs later.
     */
    private void initFacebookAuth() {
        callbackManager = CallbackManager.Factory.create();
        LoginButton facebookSignIn = findViewById(R.id.login_facebook_button);
        facebookSignIn.setReadPermissions(Arrays.asList("email"));

        facebookSignIn.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                // A non-null result first resets every other session so only the Facebook login
                // stays active.
                if (loginResult != null) {
                    Log.d(TAG, "Facebook Auth success, LoginResult=" + loginResult.toString());
                    WacUserManager.getInstance().clear();
                    WacUserManager.getInstance().signOutGoogle(LoginActivity.this);
                    WacUserManager.getInstance().signOutAws();

                    if (!isFinishing()) {
                        showLoading("Please wait", "Logging in...", false);

                        // On success checkFacebookEmail uses the access token from the login
                        // result. On failure the user is signed out, and the dialog depends on the
                        // message: containing "HTTP" gives the network message, anything else
                        // including null gives the generic failure.
                        WacUserManager.getInstance().getFacebookUserInfo(userInfo -> checkFacebookEmail(loginResult.getAccessToken()), (error) -> {
                            WacUserManager.getInstance().signOut(LoginActivity.this);
                            if (error.getMessage() == null || !error.getMessage().contains("HTTP")) {
                                failedToLogin(null);
                            } else {
                                tipDialog(mNetErrorMsg, false);
                            }
                            if (error.getMessage() != null) {
                                Log.d(TAG, "facebook fed error:" + error.getMessage());
                            }
                        });
                    }
                } else {
                    // A null result signs everything out without any dialog.
                    if (!isFinishing()) {
                        dismissLoading();
                    }
                    WacUserManager.getInstance().signOut(LoginActivity.this);
                }
            }

            @Override
            public void onCancel() {
                // Cancelling only logs; no loading dialog is shown before this point on that path.
                Log.d(TAG, "Facebook Auth ancelled");
            }

            @Override
            public void onError(FacebookException exception) {
                WacUserManager.getInstance().signOut(LoginActivity.this);
                Log.d(TAG, "Facebook Auth Exception, " + exception);
                // Passes exit as true, unlike the other alerts in this class.
                tipDialog("There was an error using Facebook login. Please restart again.", true);
            }
        });
    }

    /**
     * Get Facebook email address if user allowed
     */
    private void checkFacebookEmail(AccessToken accessToken) {
        // Without a token there is nothing to query, so loading is dismissed and the user signed
        // out with no message.
        if (accessToken == null) {
            dismissLoading();
            WacUserManager.getInstance().signOut(LoginActivity.this);
            return;
        }
        showLoading("Please wait", "Checking Facebook Email...", false);
        GraphRequest request = GraphRequest.newMeRequest(accessToken,
                (data, response) -> {
                    if (!isFinishing()) {
                        dismissLoading();
                    }
                    Log.v(TAG, "checkFacebookEmail response=" + response);
                    String id = "";
                    String displayName = "";
                    if (data != null) {
                        // id holds the email address, not the Facebook id, and is what goes to
                        // setEmail.
                        id = data.optString("email", "");
                        displayName = data.optString("name", "");
                    }
                    if (!TextUtils.isEmpty(id) && !TextUtils.isEmpty(displayName)) {
                        //Wac user
                        WacUserManager.getInstance().setEmail(id);
                        WacUserManager.getInstance().setUserName(displayName);
                        moveToMainActivity();
                    } else {
                        //Facebook账号未提供邮箱或名字
                        WacUserManager.getInstance().signOut(LoginActivity.this);
                        if (!isFinishing()) {
                            showBindEmailAlert();
                        }
                    }
                });
        Bundle parameters = new Bundle();
        // Only the fields listed here come back in data; name and email are the ones read above.
        parameters.putString("fields", "id, name, email");
        request.setParameters(parameters);
        request.executeAsync();
    }

    /**
     * Alert login as Facebook user, but not link a email address
     */
    private void showBindEmailAlert() {
        // Any dialog already showing is dismissed first, so repeated calls keep a single alert.
        if (mEmailDialog != null && mEmailDialog.isShowing()) {
            mEmailDialog.dismiss();
            mEmailDialog = null;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        builder.setTitle(R.string.title_facebook_not_link_email);
        builder.setMessage(R.string.msg_facebook_not_link_email);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Dismisses through the field; the field keeps its reference until the next show
                // or onDestroy.
                if (mEmailDialog != null) {
                    mEmailDialog.dismiss();
                }
            }
        });
        mEmailDialog = builder.show();
    }

    public void setOrientation() {
        if (isTablet(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    /**
     * Both parts must hold: AppUtils.isNotLargePhone is true and the screen size bucket is LARGE
     * or XLARGE. Example: a NORMAL screen (2) is below LARGE (3), so this gives false and the
     * phone layout in portrait.
     */
    public boolean isTablet(Context context) {
        return AppUtils.isNotLargePhone() && (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Closes any loading dialog left open, for example when coming back from another activity.
        dismissLoading();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Leaves the sign-up page in place but sends every other page, utilities included, back to
        // login. Without this, returning from UtilitesActivity would land on page 2 again.
        if (mViewPager != null && mViewPager.getCurrentItem() != 1) {
            mViewPager.setCurrentItem(0);
        }

        //检查固件是否下载
        checkToSeeIfFirmwareIsDownloaded();
    }

    /**
     * Check to see if there is an update to the Firmware File?
     */
    public void checkToSeeIfFirmwareIsDownloaded() {
        // mkdir's result is not checked; an existing directory is left as it is, and the version
        // check below runs either way.
        String firmwarePath = MyApplication.getContext().getFilesDir().toString() + "/Firmware";
        File firmwareDirectory = new File(firmwarePath);
        firmwareDirectory.mkdir();

        //检查固件最新版本
        NetworkCenter.getLatestFWVers(mGetLatestFwCompletion);
    }

    /**
     * DownloadTask.DownloadComplete used to attempt to download the Firmware once more.
     */
    private static class DownloadUtiliTaskComplete implements DownloadTask.DownloadComplete {
        /**
         * Static and holding only primitives and strings, so a pending retry keeps no reference to
         * the activity. count is the number of attempts already made for this url.
         */
        int count = 0;
        String url = "";
        String version = "";

        DownloadUtiliTaskComplete(int count, String linkUrl, String version) {
            this.count = count;
            this.url = linkUrl;
            this.version = version;
        }

        @Override
        public void onCompletion(boolean result) {
            if (result) {
                Log.d(TAG, "DownloadUtiliTaskComplete onCompletion: Successful");
            } else {
                Log.d(TAG, "DownloadUtiliTaskComplete onCompletion: Failed");
                // Retries with the stored count; attemptToDownloadFirmware2 stops once the count
                // reaches ten.
                attemptToDownloadFirmware2(count, url, version);
            }
        }
    }

    /**
     * Download the update to the fans Firmware
     */
    public static DownloadTask attemptToDownloadFirmware2(int countLoop, String fileUrl, String version){
        // Example: countLoop 9 builds a task whose callback holds 10; if that attempt fails the
        // retry call gets 10, fails the check and returns null, so there are ten attempts in all.
        // A null return means no task was started.
        DownloadTask mDownloadFwTask = null;
        if (countLoop < 10) {
            DownloadUtiliTaskComplete downloadTaskComplete = new DownloadUtiliTaskComplete(countLoop + 1, fileUrl, version);
            mDownloadFwTask = new DownloadTask(downloadTaskComplete);
            // The version goes to the task together with the URL.
            mDownloadFwTask.execute(fileUrl,version);
        }
        return mDownloadFwTask;
    }

    public void setTermCheck(boolean termCheck) {
        isTermCheck = termCheck;
    }

    /**
     * Called from outside to hide the sign-up success overlay again.
     */
    public void didSwipeAwayView() {
        successLayout.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {
        // Taps that OnClickUtils.isFastClick treats as too quick are dropped, so one press cannot
        // start two Google sign-in intents.
        if (OnClickUtils.isFastClick()) {
            return;
        }
        if (v.getId() == R.id.google_sign_in_button) {
            googleSignIn();
        }
    }

    private void googleSignIn() {
        // The result comes back to onActivityResult under RC_SIGN_IN.
        GoogleSignInClient mGoogleSignInClient = WacUserManager.getInstance().getGoogleSignInClient(this);
        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
        startActivityForResult(signInIntent, RC_SIGN_IN);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Result returned from launching the Intent from GoogleSignInClient.getSignInIntent(...);
        if (requestCode == RC_SIGN_IN) {
            // getResult below throws ApiException when sign-in failed; it is caught here rather
            // than passed on.
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            try {
                GoogleSignInAccount account = task.getResult(ApiException.class);
                firebaseAuthWithGoogle(account);
            } catch (ApiException e) {
                // A message containing "12501" gets no dialog, and a null message always gets one;
                // every failure is logged.
                if (e.getMessage() == null || !e.getMessage().contains("12501")) {
                    tipDialog("There was an issue logging in, Please check your information and try again.", false);
                }
                Log.w(TAG, "Google sign in failed=" + e.getMessage());
            }
        } else {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Resets the other sessions and shows loading, then needs a non-empty ID token. WacUserManager
     * turns it into a token for validateUserWithProvider with provider "GOOGLE" and the account's
     * email and display name. A GOOGLE provider or, with no user object, a "success" message opens
     * MainActivity; otherwise the user is signed out with an alert.
     */
    private void firebaseAuthWithGoogle(GoogleSignInAccount acct) {
        Log.d(TAG, "firebaseAuthWithGoogle:" + acct.getId());
        WacUserManager.getInstance().clear();
        WacUserManager.getInstance().signOutFacebook();
        WacUserManager.getInstance().signOutAws();
        showLoading("Please wait", "Google Login...", false);
        // A null or empty ID token ends the attempt at once: loading is dismissed and all
        // providers signed out.
        if (acct.getIdToken() != null && !acct.getIdToken().isEmpty()) {
            Log.d(TAG + ":", "GetTokenResult received");
            WacUserManager.getInstance().getGoogleUserInfo(this, idToken -> {
                if (!isFinishing()) {
                    NetworkManager.getInstance().validateUserWithProvider(acct.getEmail(), "GOOGLE", idToken, acct.getDisplayName(),
                            new Consumer<ValidateUserResponse>() {
                                @Override
                                public void accept(ValidateUserResponse validateUserResponse) throws Exception {
                                    if (!isFinishing()) {
                                        dismissLoading();
                                    }
                                    if (validateUserResponse != null) {
                                        ValidateUserResponse.UserObject user = validateUserResponse.getUser();
                                        if (user != null) {
                                            Log.d(TAG, "User: " + user.toString());
                                            // An account registered through another provider is
                                            // refused, so one email cannot be used by two sign-in
                                            // methods.
                                            if ("GOOGLE".equalsIgnoreCase(user.getProvider())) {
                                                Log.d("GOOGLE", "onCompletion: moveToMainActivity");
                                                moveToMainActivity();
                                            } else {
                                                WacUserManager.getInstance().signOut(LoginActivity.this);
                                                tipDialog("This email signed up using another method. Please try again.", false);
                                            }
                                        } else {
                                            // With no user object, only a "success" message counts
                                            // as a valid login.
                                            if ("success".equalsIgnoreCase(validateUserResponse.getMessage())) {
                                                moveToMainActivity();
                                            } else {
                                                WacUserManager.getInstance().signOut(LoginActivity.this);
                                                failedToLogin(null);
                                            }
                                            Log.d("GOOGLE", "User is null");
                                        }
                                    }
                                }
                            }, new Consumer<Throwable>() {
                                @Override
                                public void accept(Throwable throwable) throws Exception {
                                    if (!isFinishing()) {
                                        dismissLoading();
                                    }
                                    WacUserManager.getInstance().signOut(LoginActivity.this);
                                    failedToLogin(null);
                                }
                            });
                } else {
                    // The activity is finishing, so the validation call is skipped and the session
                    // is only signed out.
                    WacUserManager.getInstance().signOut(LoginActivity.this);
                }

            }, (error) -> {
                // readable is true only when a message exists and contains "HTTP"; only the Google
                // client is signed out on this path.
                boolean readable = !(error.getMessage() == null || !error.getMessage().contains("HTTP"));
                WacUserManager.getInstance().getGoogleSignInClient(LoginActivity.this).signOut();
                if (readable) {
                    tipDialog(mNetErrorMsg, false);
                } else {
                    failedToLogin(null);
                }
                if (error.getMessage() != null) {
                    Log.d(TAG, "google fed error:" + error.getMessage());
                }
            });
        } else {
            if (!isFinishing()) {
                dismissLoading();
            }
            WacUserManager.getInstance().signOut(LoginActivity.this);
        }
    }

    /**
     * 指纹识别登录
     */
    public void loginAsFingerPrint() {
        // Reads the credentials stored by saveThePrintAccount; if none are saved, empty strings
        // are passed to loginAsUser after a match. The hardware, enrolled-finger and
        // secure-keyguard checks run in that order, and the first one that fails shows its own
        // toast.
        SharedPreferences passwordPrefs = getSharedPreferences("WACPreferences", MODE_PRIVATE);
        String fingerEmail = passwordPrefs.getString("fingerEmail", "");
        String fingerPassword = passwordPrefs.getString("fingerPassword", "");

        mBiometricPromptManager = BiometricPromptManager.from(this);
        if (mBiometricPromptManager.isHardwareDetected()) {
            if (mBiometricPromptManager.hasEnrolledFingerprints()) {
                if (mBiometricPromptManager.isKeyguardSecure()) {
                    mBiometricPromptManager.authenticate(new BiometricPromptManager.OnBiometricIdentifyCallback() {
                        @Override
                        public void onSucceeded() {
                            Log.d(TAG, "onSucceeded: finger login with:email=" + fingerEmail);
                            if (!isFinishing()) {
                                // A match still goes through loginAsUser, so the terms check and
                                // the server validation still apply.
                                loginAsUser(fingerEmail, fingerPassword);
                            }
                        }

                        @Override
                        public void onFailed() {
                            tipDialog("There was an issue login with Fingerprint , Please try again later", false);
                        }

                        @Override
                        public void onError(int code, String reason) {
                            tipDialog("There was an issue login with Fingerprint , Please try again later", false);
                        }

                        // Cancelling the prompt is silent on purpose: no dialog and no loading
                        // dialog to close.
                        @Override
                        public void onCancel() {
                        }
                    });
                } else {
                    Toast.makeText(this, "Please make sure the fingerPrint have a guard Secure", Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(this, "Please add a fingerPrint in your phone first", Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(this, "The phone do not support fingerPrint", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 点击忘记密码
     *
     */
    public void clickedForgotPassword() {
        Intent forgot = new Intent(this, ForgotPasswordActivity.class);
        startActivity(forgot);
    }

    /**
     * 普通登录
     *
     * @param username
     * @param password
     */
    public void loginAsUser(final String username, final String password) {

        // Stops here before any session is cleared, so a refused attempt leaves the current login
        // state as it was.
        if (!isTermCheck) {
            toastMsg("Need check the " + getString(R.string.term_privacy));
            return;
        }

        // Clears stored user data and signs out of Google and Facebook so only the Cognito session
        // remains.
        WacUserManager.getInstance().clear();
        WacUserManager.getInstance().signOutGoogle(LoginActivity.this);
        WacUserManager.getInstance().signOutFacebook();

        showLoading("Please wait", "Logging in...", false);

        // signInAws gives a token to validateUserWithProvider with provider "COGNITO" and an empty
        // display name. If signInAws itself fails, handleLoginError maps the error to a message.
        WacUserManager.getInstance().signInAws(username, password,
                token -> NetworkManager.getInstance().validateUserWithProvider(username, "COGNITO", token, "", new Consumer<ValidateUserResponse>() {
            @Override
            public void accept(ValidateUserResponse validateUserResponse) throws Exception {
                if (!isFinishing()) {
                    dismissLoading();
                }
                if (validateUserResponse != null) {
                    ValidateUserResponse.UserObject user = validateUserResponse.getUser();
                    if (user != null) {
                        // Credentials are saved for fingerprint login only after the server
                        // confirms a COGNITO account, never after a refused login.
                        if ("COGNITO".equalsIgnoreCase(user.getProvider())) {
                            Log.d("COGNITO", "onCompletion: moveToMainActivity");
                            saveThePrintAccount(username, password);
                            moveToMainActivity();
                        } else {
                            WacUserManager.getInstance().signOut(LoginActivity.this);
                            tipDialog("This email signed up using another method. Please try again.", false);
                        }
                        Log.d(TAG, "User: " + user.toString());
                    } else {
                        // As in the Google flow, a missing user object is accepted only with a
                        // "success" message.
                        if ("success".equalsIgnoreCase(validateUserResponse.getMessage())) {
                            saveThePrintAccount(username, password);
                            moveToMainActivity();
                        } else {
                            WacUserManager.getInstance().signOut(LoginActivity.this);
                            failedToLogin(null);
                        }
                        Log.d(TAG, "User: null");
                    }
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                if (!isFinishing()) {
                    dismissLoading();
                }
                WacUserManager.getInstance().signOut(LoginActivity.this);
                failedToLogin(null);
            }
        }), (error) -> {
            // Unlike the callbacks above, this dismisses loading without checking isFinishing.
            dismissLoading();
            handleLoginError(error);
        });
    }

    /**
     * NotAuthorizedException and UserNotFoundException are tested before AmazonClientException,
     * which in the AWS SDK is their superclass; in the other order both would go to the generic
     * branch. The AmazonClientException branch returns without signing out. Any other error leaves
     * msg empty, and failedToLogin then shows the generic message.
     */
    private void handleLoginError(Throwable e) {
        String msg = "";
        e.printStackTrace();
        if (e instanceof NotAuthorizedException) {
            msg = "Incorrect password.";
        } else if (e instanceof UserNotFoundException) {
            msg = "User does not exist.";
        } else if (e instanceof AmazonClientException) {
            if (e.getMessage() != null && e.getMessage().contains("HTTP")) {
                tipDialog(mNetErrorMsg, false);
            } else {
                failedToLogin(null);
            }
            return;
        }

        WacUserManager.getInstance().signOut(LoginActivity.this);
        failedToLogin(msg);
    }

    /**
     * 保存登录信息
     * @param fingerEmail
     * @param fingerPassword
     */
    private void saveThePrintAccount(String fingerEmail, String fingerPassword) {
        // Writes only when "isFingerPrintOn" is true in WACPreferences, the same file
        // loginAsFingerPrint reads; apply saves in the background.
        SharedPreferences passwordPrefs = getSharedPreferences("WACPreferences", MODE_PRIVATE);
        boolean isFingerOn = passwordPrefs.getBoolean("isFingerPrintOn", false);
        if (isFingerOn) {
            SharedPreferences.Editor edit = passwordPrefs.edit();
            edit.putString("fingerEmail", fingerEmail);
            edit.putString("fingerPassword", fingerPassword);
            edit.apply();
        }
    }

    /**
     * 注册用户
     * @param name 用户名
     * @param username 帐号
     * @param password 密码
     */
    public void signUpAsUser(String name, final String username, final String password) {
        // The email attribute is always the username, and given_name is sent only when name is
        // non-empty. The AWSMobileClient callbacks move to the UI thread before touching views or
        // dialogs.
        showLoading("Please wait", "Signing up...", false);

        Map<String, String> signUpAttrs = new HashMap<>();
        signUpAttrs.put("email", username);
        if (!TextUtils.isEmpty(name)) {
            signUpAttrs.put("given_name", name);
        }

        AWSMobileClient.getInstance().signUp(username, password, signUpAttrs, null,
                new Callback<SignUpResult>() {
                    @Override
                    public void onResult(final SignUpResult signUpResult) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Log.d(TAG, "Sign-up callback state: " + signUpResult.getConfirmationState());
                                // An unconfirmed sign-up shows where the confirmation code went;
                                // tipDialog also closes the loading dialog.
                                if (!signUpResult.getConfirmationState()) {
                                    final UserCodeDeliveryDetails details = signUpResult.getUserCodeDeliveryDetails();
                                    Log.d(TAG, "Confirm sign-up with: " + details.getDestination());
                                    tipDialog("A confirmation message was sent to " + details.getDestination() + ". Please confirm your account.", false);
                                } else {
                                    Log.d(TAG, "Sign-up done.");
                                    if (!isFinishing()) {
                                        runOnUiThread(() -> {
                                            dismissLoading();

                                            // A confirmed sign-up shows GetStartedFragment over
                                            // the pager and moves back to the login page.
                                            // commitAllowingStateLoss lets the swap go through
                                            // even after the state has been saved.
                                            successLayout.setVisibility(View.VISIBLE);

                                            FragmentManager fragmentManager = getSupportFragmentManager();
                                            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                                            fragmentTransaction.replace(R.id.login_successful_layout, new GetStartedFragment());
                                            fragmentTransaction.commitAllowingStateLoss();

                                            mViewPager.setCurrentItem(0);
                                        });
                                    }
                                }
                            }
                        });
                    }
                    @Override
                    public void onError(final Exception e) {
                        Log.e(TAG, "Sign-up error", e);
                        if (!isFinishing()) {
                            runOnUiThread(() -> {
                                dismissLoading();
                                // The raw message is the default; an existing username gets a
                                // string resource and InvalidParameterException its localized
                                // message.
                                String tipMsg = e.getMessage();
                                if (e instanceof UsernameExistsException) {
                                    tipMsg = getString(R.string.an_account_with_given_email_exists);
                                } else if (e instanceof InvalidParameterException) {
                                    tipMsg = e.getLocalizedMessage();
                                }
                                tipDialog("Error: " + tipMsg, false);
                            });
                        }
                    }
                });
    }

    /**
     * 跳转到主要页面
     */
    public void moveToMainActivity() {
        // Starts MainActivity and finishes this one, so back does not return to login; nothing
        // happens while already finishing.
        Log.d(TAG, "moveToMainActivity: now");
        if (!isFinishing()) {
            Intent main = new Intent(this, MainActivity.class);
            startActivity(main);
            this.finish();
        }
    }

    /**
     * 登录失败，显示提示消息
     * @param errorMsg
     */
    public void failedToLogin(String errorMsg) {
        // Both null and empty give the generic message, which covers the empty msg that
        // handleLoginError passes for unmapped errors.
        if (TextUtils.isEmpty(errorMsg)) {
            tipDialog("There was an issue logging in, Please check your information and try again.", false);
        } else {
            tipDialog(errorMsg, false);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stops a loading dialog from staying on top while the activity is hidden.
        dismissLoading();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses the bind-email dialog and unregisters the Facebook callbacks. Running G2 and
        // G3 tasks are cancelled with false, where the completion callback above uses true.
        if (mEmailDialog != null && mEmailDialog.isShowing()) {
            mEmailDialog.dismiss();
            mEmailDialog = null;
        }

        LoginManager.getInstance().unregisterCallback(callbackManager);

        mGetLatestFwCompletion = null;
        if (mDownloadG2FwTask != null) {
            mDownloadG2FwTask.cancel(false);
            mDownloadG2FwTask = null;
        }

        if (mDownloadG3FwTask != null) {
            mDownloadG3FwTask.cancel(false);
            mDownloadG3FwTask = null;
        }
    }

    /**
     * Fragments and titles are kept in two parallel lists; addFragment appends to both, so a
     * position gives the same page in getItem and getPageTitle. getItem returns the instances
     * built in onCreate instead of creating new ones.
     */
    static class ViewPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();

        ViewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        void addFragment(Fragment fragment, String title) {
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitleList.get(position);
        }
    }

    /**
     * 隐私政策协议dialog
     */
    public static class PrivacyPolicyDialog extends BaseDialogFragment {

        /**
         * Optional; the agree button checks it for null, so the dialog works without a listener.
         */
        private OnAgreePrivacyListener agreePrivacyListener;

        public static PrivacyPolicyDialog newInstance() {
            return new PrivacyPolicyDialog();
        }

        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            return inflater.inflate(R.layout.fragment_privacy_policy, container);
        }

        @Override
        public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            TextView tv = view.findViewById(R.id.title);
            TextView tvViewFull = view.findViewById(R.id.tv_viewFull);
            Button btnExit = view.findViewById(R.id.bt_exit);
            Button btnAgree = view.findViewById(R.id.bt_agree);
            // setFlags replaces all paint flags with underline alone, so anti-aliasing is switched
            // on again right after, for both text views.
            tv.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
            tv.getPaint().setAntiAlias(true);
            tvViewFull.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
            tvViewFull.getPaint().setAntiAlias(true);
            // Opens TermsOfServiceActivity with the privacy page address in the "url" extra.
            tvViewFull.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startActivity(new Intent(getContext(), TermsOfServiceActivity.class)
                            .putExtra("url", "http://www.vendor.example/privacy"));
                }
            });
            btnExit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Exit only closes the dialog; the listener is not told, so no agreement is
                    // recorded.
                    getDialog().dismiss();
                }
            });
            btnAgree.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The dialog is closed before the listener runs, and the listener always gets
                    // true.
                    getDialog().dismiss();
                    if (agreePrivacyListener != null) agreePrivacyListener.onAgreePrivacy(true);
                }
            });
        }

        public void setAgreePrivacyListener(OnAgreePrivacyListener agreePrivacyListener) {
            this.agreePrivacyListener = agreePrivacyListener;
        }

        /**
         * Package-private, so only code in this package can implement it and pass it to
         * setAgreePrivacyListener.
         */
        interface OnAgreePrivacyListener {
            void onAgreePrivacy(boolean isAgreePrivacy);
        }
    }
}
