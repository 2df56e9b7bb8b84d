/*
 * Every public method builds an EcobeeRequest, whose email is filled from WacUserManager at
 * construction, and sets the fields that function needs. It then hands invoke a lambda naming one
 * LambdaEcobee function, so the network work, threading and failure handling live in one place.
 * The link methods send no thermostat id, and the thermostat methods send one. Apart from the
 * singleton reference, no state is kept between calls, so calls may overlap and finish in any
 * order.
 */
package com.LANROBEX.PlayStore.ModernForms.Integrations.ecobee;

import android.os.AsyncTask;
import android.util.Log;

import com.LANROBEX.PlayStore.ModernForms.MyApplication;
import com.LANROBEX.PlayStore.ModernForms.manager.WacUserManager;
import com.amazonaws.mobileconnectors.lambdainvoker.LambdaFunction;
import com.amazonaws.mobileconnectors.lambdainvoker.LambdaInvokerFactory;
import com.amazonaws.regions.Regions;

/**
 * Keeps the user's ecobee link (the tokens) and each thermostat's fans and fan settings in the
 * app's cloud, through Lambda functions keyed by the signed-in user's email. Each call runs in the
 * background and hands its response to the handler on the main thread; a failed call hands over
 * null, except for the link calls, whose callers read the tokens at once: they get an empty
 * response (no tokens).
 */
@SuppressWarnings("deprecation")
public class EcobeeNetworkCenter {
    private static final String TAG = "EcobeeNetworkCenter";
    /**
     * Created lazily by getInstance; the class has no other fields, so the singleton only saves
     * allocations.
     */
    private static EcobeeNetworkCenter instance;

    private EcobeeNetworkCenter() {
    }

    /**
     * Synchronized so that two threads reaching the first call together cannot each create an
     * instance.
     */
    public static synchronized EcobeeNetworkCenter getInstance() {
        if (instance == null) {
            instance = new EcobeeNetworkCenter();
        }
        return instance;
    }

    /**
     * Sends the three link values with no thermostat id; with emptyOnFailure true, a failed call
     * still gives the handler a response whose getters return null instead of a null response.
     */
    public void confirmAppLink(String apiKey, String accessToken, String refreshToken, ThermostatTaskHandler handler) {
        EcobeeRequest request = new EcobeeRequest(null);
        request.apiKey = apiKey;
        request.accessToken = accessToken;
        request.refreshToken = refreshToken;
        invoke(lambda -> lambda.windermierEcobeeConfirmLink(request), handler, true);
    }

    public void getAppLink(ThermostatTaskHandler handler) {
        EcobeeRequest request = new EcobeeRequest(null);
        invoke(lambda -> lambda.windermierEcobeeGetLink(request), handler, true);
    }

    public void removeAppLink(ThermostatTaskHandler handler) {
        EcobeeRequest request = new EcobeeRequest(null);
        invoke(lambda -> lambda.windermierEcobeeRemoveLink(request), handler, true);
    }

    /**
     * With emptyOnFailure false, a failure reaches the handler as null, so callers of the
     * thermostat methods must check for it.
     */
    public void saveEcobeeDevices(String[] fanIds, String thermostatId, ThermostatTaskHandler handler) {
        EcobeeRequest request = new EcobeeRequest(thermostatId);
        request.devices = fanIds;
        invoke(lambda -> lambda.windermierEcobeeSaveDevices(request), handler, false);
    }

    public void removeDeviceLink(String thermostatId, ThermostatTaskHandler handler) {
        EcobeeRequest request = new EcobeeRequest(thermostatId);
        invoke(lambda -> lambda.windermierEcobeeRemoveDeviceLink(request), handler, false);
    }

    /**
     * fanSpeed is boxed into the Integer field and is therefore always present, even when it is 0,
     * while mode and level may be null.
     */
    public void saveEcobeeDeviceSettings(String[] fanIds, String thermostatId, String mode, String level, int fanSpeed, ThermostatTaskHandler handler) {
        EcobeeRequest request = new EcobeeRequest(thermostatId);
        request.devices = fanIds;
        request.fanMode = mode;
        request.fanLevel = level;
        request.fanSpeed = fanSpeed;
        invoke(lambda -> lambda.windermierEcobeeSaveDeviceSettings(request), handler, false);
    }

    public void loadEcobeeDeviceSettings(String thermostatId, ThermostatTaskHandler handler) {
        EcobeeRequest request = new EcobeeRequest(thermostatId);
        invoke(lambda -> lambda.windermierEcobeeGetDeviceSettings(request), handler, false);
    }

    /**
     * emptyOnFailure picks what the handler sees when the call fails: true gives an empty
     * response, false gives null.
     */
    private void invoke(EcobeeCall call, ThermostatTaskHandler handler, boolean emptyOnFailure) {
        new AsyncTask<Void, Void, ThermostatTaskResponse>() {
            @Override
            protected ThermostatTaskResponse doInBackground(Void... voids) {
                try {
                    // The proxy is built anew for every call, from the credentials provider
                    // WacUserManager returns at that moment.
                    LambdaEcobee lambda = LambdaInvokerFactory.builder()
                            .context(MyApplication.getContext())
                            .region(Regions.US_EAST_1)
                            .credentialsProvider(WacUserManager.getInstance().getCredentialsProvider())
                            .build()
                            .build(LambdaEcobee.class);
                    return call.invoke(lambda);
                } catch (Exception e) {
                    Log.e(TAG, "Failed to invoke ecobee function", e);
                    return null;
                }
            }

            @Override
            protected void onPostExecute(ThermostatTaskResponse response) {
                // A null handler still lets the call run; its result is simply dropped.
                if (handler != null) {
                    // Example: a failed getAppLink yields null, and since emptyOnFailure is true
                    // the handler gets a new ThermostatTaskResponse with every field null; a
                    // failed loadEcobeeDeviceSettings passes null on as it is.
                    handler.onCompletion(response == null && emptyOnFailure ? new ThermostatTaskResponse() : response);
                }
            }
        }.execute();
    }

    private interface EcobeeCall {
        ThermostatTaskResponse invoke(LambdaEcobee lambda);
    }

    public interface LambdaEcobee {
        @LambdaFunction
        ThermostatTaskResponse windermierEcobeeConfirmLink(EcobeeRequest request);

        @LambdaFunction
        ThermostatTaskResponse windermierEcobeeGetLink(EcobeeRequest request);

        @LambdaFunction
        ThermostatTaskResponse windermierEcobeeRemoveLink(EcobeeRequest request);

        @LambdaFunction
        ThermostatTaskResponse windermierEcobeeSaveDevices(EcobeeRequest request);

        @LambdaFunction
        ThermostatTaskResponse windermierEcobeeRemoveDeviceLink(EcobeeRequest request);

        @LambdaFunction
        ThermostatTaskResponse windermierEcobeeSaveDeviceSettings(EcobeeRequest request);

        @LambdaFunction
        ThermostatTaskResponse windermierEcobeeGetDeviceSettings(EcobeeRequest request);
    }

    /**
     * Called on the main thread from onPostExecute, so a handler may touch views directly.
     */
    public interface ThermostatTaskHandler {
        void onCompletion(ThermostatTaskResponse response);
    }

    /**
     * Request of every ecobee function (field names are the JSON keys; unset fields are left out).
     */
    public static class EcobeeRequest {
        private final String email;
        /**
         * Null for the three link functions.
         */
        private final String thermostatId;
        private String apiKey;
        private String accessToken;
        private String refreshToken;
        private String[] devices;
        private String fanMode;
        private String fanLevel;
        /**
         * Integer rather than int, so it stays null and is left out of every request except
         * saveEcobeeDeviceSettings.
         */
        private Integer fanSpeed;

        EcobeeRequest(String thermostatId) {
            this.email = WacUserManager.getInstance().getEmail();
            this.thermostatId = thermostatId;
        }
    }

    /**
     * Response of every ecobee function: the link's tokens, or a thermostat's fans and settings.
     */
    public static class ThermostatTaskResponse {
        /**
         * Filled only from the reply JSON; nothing here sets them, so a field missing from the
         * reply reads as null.
         */
        private String accessToken;
        private String refreshToken;
        private String[] devices;
        private String fanMode;
        private String fanLevel;
        private Integer fanSpeed;

        public String getAccessToken() {
            return accessToken;
        }

        public String getRefreshToken() {
            return refreshToken;
        }

        public String[] getDevices() {
            return devices;
        }

        public String getFanMode() {
            return fanMode;
        }

        public String getFanLevel() {
            return fanLevel;
        }

        public Integer getFanSpeed() {
            return fanSpeed;
        }
    }
}
