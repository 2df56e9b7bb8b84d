/*
 * Manages the Ecobee account link and thermostat lookup for the app through one process-wide
 * instance. It keeps the PIN, authorization code and access and refresh tokens in a private
 * SharedPreferences file, and keeps the chosen device, fan ids and device list in memory. Linking
 * runs in order: getEcobeeUserPin stores the code, then userDidConfirmLink swaps that code for
 * tokens, stores them and passes them to EcobeeNetworkCenter.confirmAppLink. getEcobeeDevices
 * sends the stored access token and, on some failures, refreshes the tokens and retries once. All
 * HTTP goes through the shared Volley queue, and every result comes back through one of the
 * completion interfaces at the end.
 */
package com.LANROBEX.PlayStore.ModernForms.Integrations.ecobee;

import android.content.Context;
import android.content.SharedPreferences;

import com.LANROBEX.PlayStore.ModernForms.Hosts;
import com.LANROBEX.PlayStore.ModernForms.R;
import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;
import com.zentetec.light.common.manager.VolleyManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EcobeeManager {
	/**
	 * Name of the preferences file; the four constants after it are the keys stored in it.
	 */
	private static final String WAC_ECOBEE_PREFS = "WAC_ECOBEE_PREFS";
	private static final String WAC_ECOBEE_PIN = "WAC_ECOBEE_PIN";
	private static final String WAC_ECOBEE_CODE = "WAC_ECOBEE_CODE";
	private static final String WAC_ECOBEE_ACCESS_TOKEN = "WAC_ECOBEE_ACCESS_TOKEN";
	private static final String WAC_ECOBEE_REFRESH_TOKEN = "WAC_ECOBEE_REFRESH_TOKEN";


	private static EcobeeManager instance;
	private Context context;
	private List<EcobeeDevice> mEcobeeDevices;
	private EcobeeDevice ecobeeDevice;
	/**
	 * Starts as an empty array, so callers get a zero-length array, not null, before any selection
	 * is set.
	 */
	private String[] selectedFanIds = new String[]{};

	private EcobeeManager(Context context) {
		this.context = context;
	}

	public static EcobeeManager getInstance(Context context) {
		if (instance == null) {
			// Keeps the application context rather than the caller's, so the singleton does not
			// hold on to an Activity. The first caller's context is the one used for good.
			instance = new EcobeeManager(context.getApplicationContext());
		}
		return instance;
	}

	public void getEcobeeDevices(EcobeeDeviceCompletion completion) {
		getEcobeeDevices(completion, true);
	}

	/**
	 * allowRefresh limits retries to one: the public call passes true and the retry after a
	 * refresh passes false, so a second failure reports null.
	 */
	private void getEcobeeDevices(EcobeeDeviceCompletion completion, boolean allowRefresh) {
		String urlString = Hosts.ecobeeApi(context.getString(R.string.ecobeeDevicesURL));

		JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
				Request.Method.GET,
				urlString,
				null,
				jsonObject -> {
					// Thermostats are added before "status" and "message" are read, so if only
					// those fields are missing the full list is still delivered. A parse failure
					// partway through delivers the devices read so far. Success therefore yields a
					// possibly empty list, while the error path yields null.
					List<EcobeeDevice> thermostatList = new ArrayList<>();
					String message = "";
					JSONObject status = null;
					try {
						JSONArray thermostatJSONList = jsonObject.getJSONArray("thermostatList");
						int thermostatListLength = thermostatJSONList.length();
						for (int i = 0; i < thermostatListLength; i++) {
							JSONObject thermostat = thermostatJSONList.getJSONObject(i);
							String name = thermostat.getString("name");
							String identifier = thermostat.getString("identifier");
							thermostatList.add(new EcobeeDevice(name, identifier));
						}
						status = jsonObject.getJSONObject("status");
						message = jsonObject.getString("message");

						System.out.println(status + " " + message);
					} catch (JSONException e) {
						e.printStackTrace();
					}

					if (completion != null) {
						completion.onCompletion(thermostatList);
					}
				},
				error -> {
					// No response or a server error: try refreshing the tokens and retry once
					boolean shouldRefresh = allowRefresh && (error.networkResponse == null || error.networkResponse.statusCode == 500);
					if (completion != null) {
						if (shouldRefresh) {
							EcobeeManager.this.refreshEcobeeTokens((accessToken, refreshToken, errorMessage) -> {
								if (errorMessage != null) {
									if (completion != null) {
										completion.onCompletion(null);
									}
								} else {
									String apiKey = getEcobeeAPIKey();
									try {
										putValue(WAC_ECOBEE_ACCESS_TOKEN, accessToken);
										putValue(WAC_ECOBEE_REFRESH_TOKEN, refreshToken);
									} catch (Exception e) {
										System.out.println(e.getLocalizedMessage());
									}
									// After storing the new tokens, shares them with the network
									// center without waiting for a result, then repeats the device
									// request with retries disabled.
									EcobeeNetworkCenter.getInstance().confirmAppLink(apiKey, accessToken, refreshToken, null);
									EcobeeManager.this.getEcobeeDevices(completion, false);
								}
							});
						} else {
							completion.onCompletion(null);
						}
					}
				}
		) {
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				Map<String, String> params = new HashMap<>();
				// Headers are built when Volley sends the request, so the retry after a refresh
				// reads the newly stored access token.
				String accessToken = getExistingEcobeeAccessToken();
				params.put("Authorization", "Bearer " + accessToken);
				params.put("Content-Type", "text/json");
				return params;
			}
		};

		VolleyManager.getInstance().sendRequest(jsonObjectRequest);
	}

	public void refreshEcobeeTokens(EcobeeTokenCompletion completion) {
		String apiKey = getEcobeeAPIKey();
		String refreshToken = EcobeeManager.this.getExistingEcobeeRefreshToken();
		// Without a stored refresh token, for example after removeExistingLinkInfo, this fails at
		// once without a network call.
		if (refreshToken == null) {
			if (completion != null) {
				completion.onCompletion(null, null, "Unable to refresh tokens. Please re-link your Ecobee acco");
			}
			return;
		}
		String urlString = Hosts.ecobeeApi() + "/token?grant_type=refresh_token&refresh_token=" + refreshToken + "&client_id=" + apiKey;
		JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
				Request.Method.POST,
				urlString,
				null,
				jsonObject -> {
					String access_token = null;
					String refresh_token = null;
					try {
						// A parse failure is only logged. The completion still gets a null error
						// with whatever tokens were read, and the stored tokens change only if
						// both fields were present.
						access_token = jsonObject.getString("access_token");
						refresh_token = jsonObject.getString("refresh_token");
						putValue(WAC_ECOBEE_ACCESS_TOKEN, access_token);
						putValue(WAC_ECOBEE_REFRESH_TOKEN, refresh_token);
					} catch (Exception e) {
						e.printStackTrace();
					}
					if (completion != null) {
						completion.onCompletion(access_token, refresh_token, null);
					}
				},
				error -> {
					if (completion != null) {
						completion.onCompletion(null, null, error.getLocalizedMessage());
					}
				}
		);
		VolleyManager.getInstance().sendRequest(jsonObjectRequest);
	}

	public void setSelectedEcobeeDevice(EcobeeDevice ecobeeDevice) {
		this.ecobeeDevice = ecobeeDevice;
	}

	public EcobeeDevice getSelectedEcobeeDevice() {
		return ecobeeDevice;
	}

	public String[] getSelectedFanIds() {
		return selectedFanIds;
	}

	public void setSelectedFanIds(String[] selectedFanIds) {
		this.selectedFanIds = selectedFanIds;
	}

	public void setecobeeDevicesList(List<EcobeeDevice> ecobeeDevicesList) {
		this.mEcobeeDevices = ecobeeDevicesList;
	}

	public List<EcobeeDevice> getecobeeDevicesList() {
		return mEcobeeDevices;
	}

	public void userDidConfirmLink(EcobeeTokenCompletion completion) {
		EcobeeManager.this.getEcobeeUserTokens((accessToken, refreshToken, errorMessage) -> {
			String apiKey = getEcobeeAPIKey();
			// On success the tokens are stored locally before confirmAppLink. The caller then
			// receives the tokens reported back by the network center's handler, not the ones just
			// fetched.
			if (errorMessage != null && completion != null) {
				completion.onCompletion(null, null, errorMessage);
			} else {
				EcobeeNetworkCenter.ThermostatTaskHandler handler = ecobeeNetworkCenterThermostatTaskHandler -> {
					if (completion != null) {
						completion.onCompletion(ecobeeNetworkCenterThermostatTaskHandler.getAccessToken(), ecobeeNetworkCenterThermostatTaskHandler.getRefreshToken(), null);
					}
				};
				try {
					putValue(WAC_ECOBEE_ACCESS_TOKEN, accessToken);
					putValue(WAC_ECOBEE_REFRESH_TOKEN, refreshToken);
				} catch (Exception e) {
					System.out.println(e.getLocalizedMessage());
				}
				EcobeeNetworkCenter.getInstance().confirmAppLink(apiKey, accessToken, refreshToken, handler);
			}
		});
	}

	public void getExistingLinkInfo(EcobeeTokenCompletion completion) {
		EcobeeNetworkCenter.getInstance().getAppLink(ecobeeNetworkCenterThermostatTaskHandler -> {
			if (completion != null) {
				// Local tokens are overwritten with whatever the network center returns. A null
				// value removes the key from SharedPreferences, so a missing remote link also
				// clears the local tokens.
				String accessToken = ecobeeNetworkCenterThermostatTaskHandler.getAccessToken();
				String refreshToken = ecobeeNetworkCenterThermostatTaskHandler.getRefreshToken();
				String errorMessage = null;
				if (accessToken == null || refreshToken == null) {
					errorMessage = "Tokens not found";
				}
				try {
					putValue(WAC_ECOBEE_ACCESS_TOKEN, accessToken);
					putValue(WAC_ECOBEE_REFRESH_TOKEN, refreshToken);
				} catch (Exception e) {
					System.out.println(e.getLocalizedMessage());
				}
				completion.onCompletion(ecobeeNetworkCenterThermostatTaskHandler.getAccessToken(), ecobeeNetworkCenterThermostatTaskHandler.getRefreshToken(), errorMessage);
			}
		});
	}

	public void removeExistingLinkInfo(EcobeeRemoveTokenCompletion completion) {
		EcobeeNetworkCenter.getInstance().removeAppLink(ecobeeNetworkCenterThermostatTaskHandler -> {
			if (completion != null) {
				try {
					// Clears all four stored values. Later refreshes then stop at the missing
					// refresh token, and token requests lack a stored code until a new PIN is
					// requested.
					putValue(WAC_ECOBEE_PIN, null);
					putValue(WAC_ECOBEE_CODE, null);
					putValue(WAC_ECOBEE_ACCESS_TOKEN, null);
					putValue(WAC_ECOBEE_REFRESH_TOKEN, null);
				} catch (Exception e) {
					System.out.println(e.getLocalizedMessage());
				}
				completion.onCompletion(null);
			}
		});
	}

	public void getEcobeeUserPin(EcobeeCodeCompletion completion) {
		String apiKey = getEcobeeAPIKey();
		// First linking step: the returned code is stored for getEcobeeUserTokens, and the PIN is
		// passed on for the user to enter. The completion gets the PIN on success, null if parsing
		// failed, and an empty string on a network error.
		String urlString = Hosts.ecobeeApi() + "/authorize?response_type=ecobeePin&client_id=" + apiKey + "&scope=smartWrite";
		JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
				Request.Method.GET,
				urlString,
				null,
				jsonObject -> {
					String ecobeePin = null;
					String code = null;
					try {
						code = jsonObject.getString("code");
						ecobeePin = jsonObject.getString("ecobeePin");
						putValue(WAC_ECOBEE_CODE, code);
						putValue(WAC_ECOBEE_PIN, ecobeePin);
					} catch (Exception e) {
						e.printStackTrace();
					}
					if (completion != null) {
						completion.onCompletion(ecobeePin);
					}
				},
				error -> {
					if (completion != null) {
						completion.onCompletion("");
					}
				}
		);
		VolleyManager.getInstance().sendRequest(jsonObjectRequest);
	}

	private void getEcobeeUserTokens(EcobeeTokenCompletion completion) {
		String apiKey = getEcobeeAPIKey();
		String code = getExistingEcobeeCode();
		// Exchanges the code stored by getEcobeeUserPin for a token pair; nothing is stored here,
		// userDidConfirmLink does that.
		String urlString = Hosts.ecobeeApi() + "/token?grant_type=ecobeePin&code=" + code + "&client_id=" + apiKey;
		JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
				Request.Method.POST,
				urlString,
				null,
				jsonObject -> {
					String accessToken = null;
					String refreshToken = null;
					String errorMessage = null;
					try {
						accessToken = jsonObject.getString("access_token");
						refreshToken = jsonObject.getString("refresh_token");
					} catch (JSONException e) {
						errorMessage = "Unable to read tokens";
					}
					if (completion != null) {
						completion.onCompletion(accessToken, refreshToken, errorMessage);
					}
				},
				error -> {
					if (completion != null) {
						// Network errors report empty strings, while a parse failure above reports
						// null tokens; both come with a non-null error message.
						completion.onCompletion("", "", "Account not linked. Please try again.");
					}
				}
		);
		VolleyManager.getInstance().sendRequest(jsonObjectRequest);
	}

	/**
	 * These three readers return null when the key is absent or reading throws.
	 */
	private String getExistingEcobeeAccessToken() {
		try {
			return getValue(WAC_ECOBEE_ACCESS_TOKEN);
		} catch (Exception ignored) {

		}
		return null;
	}

	private String getExistingEcobeeRefreshToken() {
		try {
			return getValue(WAC_ECOBEE_REFRESH_TOKEN);
		} catch (Exception ignored) {

		}
		return null;
	}

	private String getExistingEcobeeCode() {
		try {
			return getValue(WAC_ECOBEE_CODE);
		} catch (Exception ignored) {

		}
		return null;
	}

	String getEcobeeAPIKey() {
		return context.getString(R.string.ecobeeAPIKey);
	}

	// Setting a value
	private void putValue(String key, String value) throws Exception {
		SharedPreferences.Editor editor = context.getSharedPreferences(WAC_ECOBEE_PREFS, Context.MODE_PRIVATE).edit();
		editor.putString(key, value);
		editor.apply();
	}

	// Retrieving a value
	private String getValue(String key) throws Exception {
		SharedPreferences prefs = context.getSharedPreferences(WAC_ECOBEE_PREFS, Context.MODE_PRIVATE);
		return prefs.getString(key, null);
	}

	public interface EcobeeDeviceCompletion {
		void onCompletion(List<EcobeeDevice> devices);
	}

	/**
	 * A non-null errorMessage marks failure. The token values that come with it can be null or
	 * empty depending on which request failed.
	 */
	public interface EcobeeTokenCompletion {
		void onCompletion(String accessToken, String refreshToken, String errorMessage);
	}

	public interface EcobeeRemoveTokenCompletion {
		void onCompletion(String errorMessage);
	}

	public interface EcobeeCodeCompletion{
		void onCompletion(String code);
	}
}
