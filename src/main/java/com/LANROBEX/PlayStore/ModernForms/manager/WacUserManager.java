/*
 * Turns three kinds of sign-in into one app-wide session: username and password against a Cognito
 * user pool, and federated Google or Facebook tokens. Each kind yields a Cognito identity id and
 * credentials for an IoT data client. initMobileClient must run first, because checkUserInfo and
 * signInAws fail until its asynchronous callback sets isMobileClientOK, while updateIdentifyId
 * initializes the client itself and retries. Identity ids and AWS errors are posted to the
 * main-thread Handler through sendSuccess and sendError. A user-state listener registered in the
 * constructor keeps fedId, username, email and isProviderValid in step with the mobile client.
 */
package com.LANROBEX.PlayStore.ModernForms.manager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.LANROBEX.PlayStore.ModernForms.MyApplication;
import com.LANROBEX.PlayStore.ModernForms.utils.MyToCloudLogManager;
import com.LANROBEX.PlayStore.ModernForms.utils.PrefUtils;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobile.client.AWSMobileClient;
import com.amazonaws.mobile.client.Callback;
import com.amazonaws.mobile.client.IdentityProvider;
import com.amazonaws.mobile.client.SignOutOptions;
import com.amazonaws.mobile.client.UserState;
import com.amazonaws.mobile.client.UserStateDetails;
import com.amazonaws.mobile.client.UserStateListener;
import com.amazonaws.mobile.client.results.SignInResult;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserPool;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.iotdata.AWSIotDataClient;
import com.facebook.AccessToken;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.gson.Gson;
import com.zentetec.light.common.BaseApplication;
import com.zentetec.light.common.utils.LogUtil;

import io.reactivex.functions.Consumer;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lazily created singleton. Its constructor needs MyApplication's context, because it builds the
 * user pool and a default credentials provider and registers the state listener before any sign-in
 * call.
 */
public class WacUserManager {
    private static final String TAG = "WacUserManager";
    /**
     * volatile is required by the double-checked locking in getInstance, so that another thread
     * never sees a reference to a partly constructed instance.
     */
    private static volatile WacUserManager INSTANCE = null;

    private static final String userPoolId = "YOUR_USER_POOL_ID";
    private static final String identityPoolId = "YOUR_IDENTITY_POOL_ID";
    private static final String clientId = "YOUR_APP_CLIENT_ID";
    private static final String clientSecret = "YOUR_APP_CLIENT_SECRET";
    /**
     * Compared with the "provider" entry of UserStateDetails to tell a user-pool sign-in apart
     * from a federated one.
     */
    private static final String poolToken = "cognito-idp.us-east-1.amazonaws.com/YOUR_USER_POOL_ID";

    public static final String POOL_TOKEN_NEW="cognito-idp.us-east-1.amazonaws.com/YOUR_NEW_USER_POOL_ID";


    public static final Regions cognitoRegion = Regions.US_EAST_1;
    private static final String GOOGLE_CLIENT_ID = "YOUR_GOOGLE_CLIENT_ID";
    private static final String CUSTOMER_SPECIFIC_ENDPOINT = "iot-endpoint.example";

    /**
     * Identity id from the last successful sign-in. It is null until then and again after clear().
     */
    private String fedId = null;

    private GoogleSignInClient googleSignInClient;

    private final CognitoUserPool userPool;

    /**
     * Replaced on every federated sign-in by updateCredentialsProvider. getCredentialsProvider
     * hands it out only while a Google or Facebook session exists.
     */
    private CognitoCachingCredentialsProvider credentialsProvider;
    private AWSIotDataClient iotDataClient;
    /**
     * Cached profile filled from id-token claims, the Google account or the Facebook prefs. An
     * empty string means not yet known, which getEmail and getUsername treat as a cue to look in
     * prefs.
     */
    private String email = "";
    private String username = "";

    /**
     * True only after an identity id has been obtained. The state listener clears it on every
     * state except SIGNED_IN.
     */
    private volatile boolean isProviderValid = false;
    /**
     * Set asynchronously by the initialize callbacks, so it is still false right after
     * initMobileClient returns.
     */
    private volatile boolean isMobileClientOK = false;


    public static WacUserManager getInstance() {
        if (INSTANCE == null) {
            synchronized (WacUserManager.class) {
                if (INSTANCE == null) {
                    INSTANCE = new WacUserManager();
                }
            }
        }
        return INSTANCE;
    }


    /**
     * Returns before initialization finishes. Callers learn the outcome only through
     * isMobileClientOK on a later call.
     */
    public void initMobileClient(Context context){
        AWSMobileClient.getInstance().initialize(context, new Callback<UserStateDetails>() {
            @Override
            public void onResult(final UserStateDetails userStateDetails) {
                LogUtil.d( "AWSMobileClient initialize success, user state=" + userStateDetails.getUserState());
                isMobileClientOK=true;
            }

            @Override
            public void onError(final Exception e) {
                LogUtil.d( "AWSMobileClient initialize error=" + e.getMessage());
                isMobileClientOK=false;
            }
        });
    }



    /**
     * An account without a non-empty id token does not count as a Google login, since federation
     * needs that token.
     */
    public boolean isLoggedInWithGoogle() {
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(MyApplication.getContext());
        return account != null && account.getIdToken() != null && !account.getIdToken().isEmpty();
    }

    public boolean isLoggedInWithFacebook() {
        AccessToken token = AccessToken.getCurrentAccessToken();
        return token != null;
    }

    /**
     * 更新用户信息
     * @param activity
     * @param onSuccess
     * @param onError
     */
    public void checkUserInfo(Activity activity,  Consumer<String> onSuccess,   Consumer<Throwable> onError) {
        Log.d(TAG, "checkUserInfo: " );
        Handler handler = new Handler(Looper.getMainLooper());
        // When the client is not ready, this starts initialization and fails at once with "App is
        // not ready.". The caller has to retry after initialization completes.
        if(!isMobileClientOK){
            initMobileClient(activity.getApplicationContext());
            sendError(handler, onError, new Throwable("App is not ready."));
            return;
        }

        // The order decides which session wins: Google first, then Facebook, then the user pool.
        // If both social sessions exist, the Google one is used.
        if(isLoggedInWithGoogle()){
            getGoogleUserInfo(activity.getApplicationContext(),onSuccess,onError);
        }else if(isLoggedInWithFacebook()){
            getFacebookUserInfo(onSuccess,onError);
        }else{
            AWSMobileClient.getInstance().currentUserState(new Callback<UserStateDetails>() {
                @Override
                public void onResult(UserStateDetails result) {
                    Log.d(TAG, "currentUserState="+result.getUserState().toString());

                    // Only a user-pool session is accepted on this branch. A mobile-client state
                    // from a federated provider is reported as not signed in.
                    if(poolToken.equals(result.getDetails().get("provider"))){
                       if(result.getUserState() == UserState.SIGNED_IN){
                           String token = result.getDetails().get("token");
                           if(!TextUtils.isEmpty(token)){
                               // Takes given_name and email from the decoded JWT payload claims.
                               // The identity id is then read synchronously from the client.
                               JSONObject userInfoObj = parseIdToken(token);
                               Log.d(TAG, "aws token="+userInfoObj.toString());
                               username = userInfoObj.optString("given_name");
                               email = userInfoObj.optString("email");
                               //获取用户信息也要更新下用户状态，这里异步
                               updateAWSIdentifyId(handler, onSuccess, onError);
                           }else{
                               sendError(handler, onError, new Throwable("AWS token is null."));
                           }
                       }else{
                           sendError(handler, onError, new Throwable("User have not singed in."));
                       }
                    }else{
                        sendError(handler, onError, new Throwable("User have not singed in."));
                    }

                }

                @Override
                public void onError(Exception e) {
                    sendError(handler, onError, e);
                }
            });
        }
    }

    /**
     * Clears the flag before anything else, so a user with no groups never keeps the right left by
     * a previous user. Only the first group is checked: ["Test","admin"] gives true, while
     * ["admin","test"] gives false.
     */
    private void saveSaleStatus(JSONObject aws_identity ){
        PrefUtils.writeBoolean("key_user_sale_right",false);
        Log.d(TAG, "saveSaleStatus: userInfoObj=" + aws_identity);
        if (aws_identity != null) {

            JSONArray array = aws_identity.optJSONArray("cognito:groups");
            if(array != null && array.length()>0){
                try {
                    String saleValue = array.getString(0);
                    Log.d(TAG, "saveSaleStatus: saleValue="+saleValue);
                    if("test".equalsIgnoreCase( saleValue)){
                        PrefUtils.writeBoolean("key_user_sale_right",true);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * 成功回调 identityId
     * @param context
     * @param onSuccess
     * @param onError
     */
    public synchronized  void getGoogleUserInfo(Context context, Consumer<String> onSuccess, Consumer<Throwable> onError){
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(context.getApplicationContext());
        if (account != null  ) {

            // An expired account first gets a fresh id token through a silent sign-in, and that
            // new token is federated instead of the stale one.
            if(account.isExpired()){
                Log.d(TAG, "google token is invalid: "  );
                updateGoogleToken(context.getApplicationContext(),token->{
                    Log.d(TAG, "onSuccess: google token updated" );
                    updateIdentifyId(IdentityProvider.GOOGLE, token, onSuccess, onError);
                },error->{
                    if(onError != null){
                        onError.accept(error);
                    }
                });
            }else{
                Log.d(TAG, "google token is valid: "  );
                updateIdentifyId(IdentityProvider.GOOGLE, account.getIdToken(), onSuccess, onError);
            }
        }

    }


    public synchronized void getFacebookUserInfo(Consumer<String> onSuccess, Consumer<Throwable> onError){

        // A current, non-expired access token is federated directly. Otherwise the token is
        // refreshed asynchronously, and this branch is also taken when no token exists at all.
        if(AccessToken.getCurrentAccessToken()!=null && ! AccessToken.getCurrentAccessToken().isExpired()){
            Log.d(TAG, "facebook token is valid: "  );
            updateIdentifyId(IdentityProvider.FACEBOOK, AccessToken.getCurrentAccessToken().getToken(), onSuccess, onError);

        }else{
            Log.d(TAG, "facebook token is invalid: "   );
            AccessToken.refreshCurrentAccessTokenAsync(new AccessToken.AccessTokenRefreshCallback() {
                @Override
                public void OnTokenRefreshed(AccessToken newAccessToken) {
                    updateIdentifyId(IdentityProvider.FACEBOOK, newAccessToken.getToken(), onSuccess, onError);
                }
                @Override
                public void OnTokenRefreshFailed(FacebookException exception) {
                    if(onError !=null){
                        try {
                            // Facebook refresh failures go straight to the consumer on the SDK
                            // callback thread, not through a Handler. Exceptions thrown by the
                            // consumer are printed.
                            onError.accept(exception);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }


    }

    /**
     * 成功的话，identityId
     * @param username
     * @param password
     * @param onSuccess
     * @param onError
     */
    public void signInAws(String username, String password,
                          Consumer<String> onSuccess, Consumer<Throwable> onError) {

        Handler handler = new Handler(Looper.getMainLooper());
        // Same readiness rule as checkUserInfo: an uninitialized client triggers initialization
        // plus an immediate error.
        if(isMobileClientOK){
            AWSMobileClient.getInstance().signIn(username, password, null, new Callback<SignInResult>() {
                @Override
                public void onResult(final SignInResult signInResult) {
                    Log.d(TAG, "Sign-in callback state: " + signInResult.getSignInState());
                    switch (signInResult.getSignInState()) {
                        // Only DONE leads on to fetching the identity id. The other states are
                        // logged here.
                        case DONE:
                            Log.d(TAG, "Sign-in done.");
                            updateAWSIdentifyId(handler, onSuccess, onError);

                            break;
                        case SMS_MFA:
                            Log.d(TAG,  "Please confirm sign-in with SMS.");
                            break;
                        case NEW_PASSWORD_REQUIRED:
                            Log.d(TAG,  "Please confirm sign-in with new password.");
                            break;
                        default:
                            Log.d(TAG,  "Unsupported sign-in confirmation: " + signInResult.getSignInState());
                            break;
                    }
                }

                @Override
                public void onError(final Exception e) {
                    Log.e(TAG, "Sign-in error", e);
                    sendError(handler, onError, e);
                }
            });
        }else{
            initMobileClient(BaseApplication.getContext());
            sendError(handler, onError, new Throwable("APP is not ready, please try again later."));
        }

    }





    /**
     * The mobile client itself acts as the credentials source here. An empty identity id is
     * reported as an error and leaves fedId and isProviderValid unchanged.
     */
    private void updateAWSIdentifyId(Handler handler, Consumer<String> onSuccess, Consumer<Throwable> onError) {
        String identityId = AWSMobileClient.getInstance().getIdentityId();
        Log.i(TAG, "updateAWSIdentifyId, IdentityId: " + identityId);
        if (!TextUtils.isEmpty(identityId)) {
            fedId = identityId;
            isProviderValid = true;
            // Replaces any IoT client built from federated credentials, so later calls use the
            // user-pool session.
            iotDataClient = new AWSIotDataClient(AWSMobileClient.getInstance());
            iotDataClient.setEndpoint(CUSTOMER_SPECIFIC_ENDPOINT);
            sendSuccess(handler, onSuccess, identityId);
        }else{
            sendError(handler, onError, new Throwable("identityId is null"));
        }
    }
    /**
     * 更新身份验证，通知远程云
     *
     * @param userType  登录状态： Facebook or Google
     * @param idToken
     */
    private synchronized void updateIdentifyId(final IdentityProvider userType, final String idToken,
                                               Consumer<String> onSuccess,
                                               Consumer<Throwable> onError) {

        Log.d(TAG, "updateIdentifyId: userType="+userType.toString() );
        Handler handler = new Handler(Looper.getMainLooper());
        try {
            if(isMobileClientOK){
                // The provider key sent to federatedSignIn is IdentityProvider's toString, and the
                // same string keys the logins map in updateCredentialsProvider.
                AWSMobileClient.getInstance().federatedSignIn(userType.toString(), idToken, new Callback<UserStateDetails>() {


                    @Override
                    public void onResult(UserStateDetails result) {
                        Log.d(TAG, "onResult: "+new Gson().toJson(result));
                        // Builds a separate caching provider with the same token. The identity id
                        // reported to the caller is read from that provider, not from the mobile
                        // client.
                        updateCredentialsProvider(userType.toString(), idToken);

                        if(userType == IdentityProvider.GOOGLE){
                            GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(MyApplication.getContext());
                            if (account != null  ) {
                                email = account.getEmail();
                                username = account.getDisplayName();
                            }
                        }else if(userType == IdentityProvider.FACEBOOK){
                            // The Facebook profile comes from the prefs written by setEmail and
                            // setUserName.
                            email=PrefUtils.readString("key_facebook_bind_email");
                            username=PrefUtils.readString("key_facebook_name");
                        }else{
                            return;
                        }
                        // A non-empty id is stored as fedId and marks the provider valid. An empty
                        // one is reported as "identityId is null".
                        String identityID = credentialsProvider.getIdentityId();
                        Log.d(TAG, "updateIdentityId: after update identityId="+identityID );
                        if(!TextUtils.isEmpty(identityID )){
                            fedId = identityID;
                            isProviderValid = true;
                            sendSuccess(handler, onSuccess, identityID);
                        }else{
                            sendError(handler, onError, new Throwable("identityId is null"));
                        }

                    }

                    @Override
                    public void onError(final Exception ex) {
                        Log.e(TAG, "sign-in error", ex);
                        sendError(handler, onError, ex);

                    }
                });
            }else{
               // login 中重新 initMobile
                AWSMobileClient.getInstance().initialize(BaseApplication.getContext(), new Callback<UserStateDetails>() {
                    @Override
                    public void onResult(final UserStateDetails userStateDetails) {
                        LogUtil.d("initialize: user state=" + userStateDetails.getUserState());
                        // The flag must be set before the recursive call, so that the retry takes
                        // the federatedSignIn branch instead of initializing again.
                        isMobileClientOK = true;
                        updateIdentifyId(userType,   idToken, onSuccess,onError);
                    }

                    @Override
                    public void onError(final Exception e) {
                        LogUtil.d("initialize  error=" + e.getMessage());
                        isMobileClientOK = false;
                        sendError(handler, onError, e);
                    }
                });
            }


        } catch (Exception ex) {
            // Catches exceptions thrown synchronously while the calls are being started, and
            // routes them through the same error path as the asynchronous failures.
            ex.printStackTrace();
            sendError(handler, onError, ex);
        }
    }

    /**
     * A null consumer or handler makes this a no-op, which lets the state listener pass null
     * callbacks. Exceptions thrown by the consumer are printed and swallowed on the main thread.
     */
    private void sendSuccess(Handler handler, Consumer<String> consumer, String t1) {
        if (consumer != null && handler != null) {
            handler.post(() -> {
                try {
                    consumer.accept(t1);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
        }
    }

    /**
     * if userType is google, token is google's id token
     * if userType is facebook, token is facebook's access token
     * @param userType
     * @param idToken
     */
    public void updateCredentialsProvider(String userType, String idToken){

        // The cloud log records only whether a token was present, never the token itself.
        String msg = "updateCredentialsProvider, providerKey" + userType;
        MyToCloudLogManager.saveLogForCloud(System.currentTimeMillis(),msg,"idToken present="+!TextUtils.isEmpty(idToken));

        credentialsProvider = new CognitoCachingCredentialsProvider(
                MyApplication.getContext(),
                identityPoolId,
                WacUserManager.cognitoRegion);
        Map<String, String> logins = new HashMap<String, String>();
        // A single entry keyed by provider name. Each call starts a fresh provider and map, so an
        // earlier provider's login does not carry over.
        logins.put(userType, idToken);
        credentialsProvider.setLogins(logins);
        // The IoT client is rebuilt so that it signs requests with the new federated credentials.
        iotDataClient = new AWSIotDataClient(credentialsProvider);
        iotDataClient.setEndpoint(CUSTOMER_SPECIFIC_ENDPOINT);
    }

    /**
     * Unwraps one level of cause. An exception wrapping an IOException delivers the IOException,
     * while deeper causes stay wrapped.
     */
    private void sendError(Handler handler, Consumer<Throwable> consumer, Throwable t2) {
        if (consumer != null && handler != null) {
            handler.post(() -> {
                try {
                    if (t2.getCause() != null) {
                        consumer.accept(t2.getCause());
                    } else {
                        consumer.accept(t2);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
        }
    }


    /**
     * Null before any successful sign-in and after clear().
     */
    public String getFedId() {
        return fedId;
    }


    public synchronized  void setProviderStatus(boolean b) {
        this.isProviderValid = b;
    }


    /**
     * Reflects only the mobile client's own state.
     */
    public boolean isLoggedIn() {
        return AWSMobileClient.getInstance().isSignedIn();
    }

    /**
     * Resets only the session fields. email, username and credentialsProvider keep their values.
     */
    public synchronized void clear() {
        fedId = null;
        isProviderValid = false;
        iotDataClient=null;
    }


    /**
     * Local state is cleared first, then each provider is signed out. Each sign-out method checks
     * its own session, so this works when only one provider was used.
     */
    public void signOut(Activity activity) {
        clear();
        signOutAws();
        signOutFacebook();
        signOutGoogle(activity);
    }

    public void signOutGoogle(Context context) {
        if (isLoggedInWithGoogle()) {
            // Google sign out
            GoogleSignInClient signInClient = getGoogleSignInClient(context);
            // The sign-out result is not acted on, and both listeners are empty.
            Task task = signInClient.signOut();
            task.addOnCompleteListener(new OnCompleteListener() {
                @Override
                public void onComplete(@NonNull Task task) {

                }
            });
            task.addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {

                }
            });
        }
    }

    public synchronized void signOutAws() {
        if (AWSMobileClient.getInstance().isSignedIn()) {
            // A global sign-out invalidates the user's pool tokens on every device, not only this
            // one.
            SignOutOptions signOutOptions = SignOutOptions.builder().signOutGlobally(true).build();

            AWSMobileClient.getInstance().signOut(signOutOptions, new Callback<Void>() {
                @Override
                public void onResult(Void result) {

                }

                @Override
                public void onError(Exception error) {

                }
            });
        }
    }

    public void signOutFacebook() {
        if (isLoggedInWithFacebook()) {
            // Facebook sign out
            LoginManager.getInstance().logOut();
            // Removes the prefs that getEmail, getUsername and Facebook federation fall back to.
            PrefUtils.remove("key_facebook_bind_email");
            PrefUtils.remove("key_facebook_name");
        }
    }

    /**
     * Built once and cached. The context passed on later calls is ignored.
     */
    public GoogleSignInClient getGoogleSignInClient(Context context) {
        if(googleSignInClient == null) {
            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestIdToken(GOOGLE_CLIENT_ID)
                    .requestEmail()
                    .build();
            googleSignInClient = GoogleSignIn.getClient(context.getApplicationContext(), gso);
        }
        return googleSignInClient;
    }

    public AWSCredentialsProvider getCredentialsProvider() {
        // A social session selects the federated provider and otherwise the mobile client. This
        // matches how updateIdentifyId and updateAWSIdentifyId build the IoT client.
        if(isLoggedInWithGoogle() || isLoggedInWithFacebook()) {
            return credentialsProvider;
        } else {
            return AWSMobileClient.getInstance();
        }
    }

    public CognitoUserPool getPool() {
        return userPool;
    }

    public AWSIotDataClient getIotDataClient() {
        // Built lazily only when no sign-in path has set one. The choice of credentials follows
        // getCredentialsProvider.
        if(iotDataClient == null) {
            if (isLoggedInWithGoogle() || isLoggedInWithFacebook()) {
                iotDataClient = new AWSIotDataClient(credentialsProvider);
            } else {
                iotDataClient = new AWSIotDataClient(AWSMobileClient.getInstance());
            }
            iotDataClient.setEndpoint(CUSTOMER_SPECIFIC_ENDPOINT);
        }
        return iotDataClient;
    }

    private WacUserManager() {
        userPool = new CognitoUserPool(MyApplication.getContext(), userPoolId, clientId, clientSecret, cognitoRegion);
        // A default provider exists from the start, so getCredentialsProvider and getIotDataClient
        // never see null before the first federated sign-in.
        credentialsProvider = new CognitoCachingCredentialsProvider(
                MyApplication.getContext(),
                identityPoolId,
                cognitoRegion);

        AWSMobileClient.getInstance().addUserStateListener(new UserStateListener() {
            @Override
            public void onUserStateChanged(final UserStateDetails state) {
                // The whole state, which can include token details, is written to the log as JSON.
                Log.d(TAG, "onUserStateChanged: json ="+new Gson().toJson(state));
                switch (state.getUserState()) {
                    case GUEST:
                        Log.i(TAG, "user is in guest mode");
                        isProviderValid = false;
                        break;
                    case SIGNED_OUT:
                        Log.i(TAG, "user is signed out");
                        isProviderValid = false;
                        break;
                    case SIGNED_IN:
                        Log.i(TAG, "user is signed in");
                        // Only user-pool sign-ins refresh the cached profile here. A federated
                        // SIGNED_IN leaves the fields as updateIdentifyId set them.
                        if (state.getDetails() != null && poolToken.equals(state.getDetails().get("provider"))) {
                            String token = state.getDetails().get("token");
                            if (token != null && !TextUtils.isEmpty(token)) {
                                JSONObject userInfoObj = parseIdToken(token);
                                // The sale right is recomputed on every user-pool sign-in from the
                                // token's cognito:groups claim.
                                saveSaleStatus(userInfoObj);
                                fedId = AWSMobileClient.getInstance().getIdentityId();
                                Log.i(TAG, "addUserStateListener, IdentityId: " + fedId);
                                username = userInfoObj.optString("given_name");
                                email = userInfoObj.optString("email");
                                isProviderValid = true;
                            }
                        }
                        break;
                    // Expired user-pool tokens end the session globally and broadcast an intent,
                    // so the UI can send the user back to login.
                    case SIGNED_OUT_USER_POOLS_TOKENS_INVALID:
                        Log.i(TAG, "need to login again");
                        isProviderValid = false;
                        signOutAws();
                        LocalBroadcastManager.getInstance(MyApplication.getContext())
                                .sendBroadcast(new Intent("com.LANROBEX.PlayStore.ModernForms.AWS_TOKEN_INVALID"));
                        break;
                    // Expired federated tokens are renewed by running federation again with null
                    // callbacks. This is allowed because sendSuccess and sendError skip null
                    // consumers.
                    case SIGNED_OUT_FEDERATED_TOKENS_INVALID:
                        Log.i(TAG, "user logged in via federation, but currently needs new tokens");
                        isProviderValid = false;
                        if(isLoggedInWithGoogle()) {
                            getGoogleUserInfo(MyApplication.getContext(), null, null);
                        } else if (isLoggedInWithFacebook()) {
                            getFacebookUserInfo(null, null);
                        }
                        break;
                    default:
                        isProviderValid = false;
                        Log.e(TAG, "unsupported");
                }
            }
        });
    }

    public boolean isProviderValid() {
        return isProviderValid;
    }

    /**
     * The value is persisted only for Facebook, because the Facebook profile is otherwise restored
     * from prefs and not from an account object.
     */
    public void setEmail(String newEmail) {
        email = newEmail;
        if(isLoggedInWithFacebook()) {
            PrefUtils.writeString("key_facebook_bind_email", email);
        }
    }

    public String getEmail() {
        // The cached value wins. For Facebook an empty cache is refilled from prefs, and otherwise
        // the empty string is returned.
        if(!TextUtils.isEmpty(email)) {
            return email;
        }
        if(isLoggedInWithFacebook()) {
            email = PrefUtils.readString("key_facebook_bind_email");
            return email;
        }
        return email;
    }

    public void setUserName(String newUserName) {
        username = newUserName;
        // Persisted for Facebook only, for the same reason as in setEmail.
        if(isLoggedInWithFacebook()) {
            PrefUtils.writeString("key_facebook_name", username);
        }
    }

    public String getUsername() {
        // Same fallback order as getEmail, using the Facebook name pref.
        if(!TextUtils.isEmpty(username)) {
            return username;
        }
        if(isLoggedInWithFacebook()) {
            username = PrefUtils.readString("key_facebook_name");
            return username;
        }
        return username;
    }

    private void updateGoogleToken(Context context, Consumer<String> success, Consumer<Throwable> fail) {
        GoogleSignInClient signInClient = getGoogleSignInClient(context);
        // The silent sign-in reuses the cached sign-in client, so it gets the same id-token
        // request options.
        Task<GoogleSignInAccount> silentSignTask = signInClient.silentSignIn();
        silentSignTask.addOnCompleteListener(new OnCompleteListener<GoogleSignInAccount>() {
            @Override
            public void onComplete(@NonNull Task<GoogleSignInAccount> task) {
                if(success != null) {
                    try {
                        // getResult throws on a failed task. The exception is caught and printed,
                        // so failures reach the caller only through the failure listener below.
                        String idToken = task.getResult().getIdToken();
                        success.accept(idToken);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        silentSignTask.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception error) {
                if(fail != null) {
                    try {
                        fail.accept(error);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Splits the JWT into header.payload.signature and decodes the middle part as base64url. For
     * "aaa.bbb.ccc" only "bbb" is decoded, and payload text that is not valid JSON makes the
     * result null.
     */
    private JSONObject parseIdToken(String idToken) {

        JSONObject userInfo = null;
        String[] parts = idToken.split("\\.");
        // JWT payload is base64url encoded
        String userInfoString = new String(Base64.decode(parts[1], Base64.URL_SAFE));
        try {
            userInfo = new JSONObject(userInfoString);
        } catch (JSONException e) {
            Log.d(TAG, "parseIdToken: error");
            e.printStackTrace();
        }
        return userInfo;
    }

}
