/*
 * Plain model of a shadow: public fields hold the values, plain getters and a few setters expose
 * some of them, and the realmGet$ methods return the same fields directly.
 */
package com.LANROBEX.PlayStore.ModernForms.Objects;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * Realm-stored reported state of one fan, keyed by clientId. It is filled from the device's or the
 * cloud shadow's reported JSON (Realm and Gson), so the field names are the shadow keys.
 */
public class DeviceShadow extends RealmObject {

	/**
	 * Unique among stored shadows, so a second object with the same clientId refers to the same
	 * row.
	 */
	@PrimaryKey
	public String clientId;

	public String deviceName;
	public String localIP;
	public String mac;
	public String firmwareVersion;
	/**
	 * Primitive fields keep false or 0 when the reported JSON lacks their key, so a missing value
	 * cannot be told apart from off or zero.
	 */
	public boolean connected;
	/**
	 * Readable only through realmGet$isUvcFan; there is no plain getter.
	 */
	public boolean isUvcFan;

	public boolean fanOn;
	public int fanSpeed;
	public String fanDirection;
	public String wind;
	public String windSpeed;
	public boolean lightOn;
	public long lightBrightness;
	public String lightType;
	public boolean awayModeEnabled;
	public boolean adaptiveLearning;

	public long fanSleepTimer;
	public long lightSleepTimer;
	public long fanTimer;
	public long lightTimer;

	public boolean uvcLampAtEol;
	public int uvcUsageInMins;
	public boolean uvcAutoOffEnabled;
	public int uvcAutoOffTimeInMins;

	public String scheduleVer;
	/**
	 * Capitalised to match its shadow key; it is read only through realmGet$FrCodes.
	 */
	public String FrCodes;

	/**
	 * Only clientId, deviceName, localIP and adaptiveLearning have setters; the other fields are
	 * written directly, since they are public, or by deserialization.
	 */
	public String getClientId() { return this.clientId; }
	public void setClientId(String _clientId) { this.clientId = _clientId; }
	public String getDeviceName() { return this.deviceName; }
	public void setDeviceName(String dn) { this.deviceName = dn; }
	public String getLocalIP() { return this.localIP; }
	public void setLocalIP(String ip) { this.localIP = ip; }
	public String getMac() { return this.mac; }
	public String getFirmwareVersion() { return this.firmwareVersion; }
	public boolean getConnected() { return this.connected; }
	public String getLightType() { return this.lightType; }
	public boolean getAdaptiveLearning() { return this.adaptiveLearning; }
	public void setAdaptiveLearning(boolean al) { this.adaptiveLearning = al; }
	public long getFanSleepTimer() { return this.fanSleepTimer; }
	public long getLightSleepTimer() { return this.lightSleepTimer; }
	public long getFanTimer() { return this.fanTimer; }
	public long getLightTimer() { return this.lightTimer; }
	public int getUvcUsageInMins() { return this.uvcUsageInMins; }
	public int getUvcAutoOffTimeInMins() { return this.uvcAutoOffTimeInMins; }
	public boolean isUvcAutoOffEnabled() { return this.uvcAutoOffEnabled; }

	/**
	 * The deviceName, localIP, firmwareVersion and connected methods here repeat the plain getters
	 * above; for the other fields listed here, these are the only read methods.
	 */
	public String realmGet$deviceName() { return this.deviceName; }
	public String realmGet$localIP() { return this.localIP; }
	public String realmGet$firmwareVersion() { return this.firmwareVersion; }
	public boolean realmGet$connected() { return this.connected; }
	public boolean realmGet$isUvcFan() { return this.isUvcFan; }
	public boolean realmGet$fanOn() { return this.fanOn; }
	public int realmGet$fanSpeed() { return this.fanSpeed; }
	public String realmGet$fanDirection() { return this.fanDirection; }
	public String realmGet$wind() { return this.wind; }
	public String realmGet$windSpeed() { return this.windSpeed; }
	public boolean realmGet$lightOn() { return this.lightOn; }
	public long realmGet$lightBrightness() { return this.lightBrightness; }
	public boolean realmGet$awayModeEnabled() { return this.awayModeEnabled; }
	public boolean realmGet$uvcLampAtEol() { return this.uvcLampAtEol; }
	public String realmGet$scheduleVer() { return this.scheduleVer; }
	public String realmGet$FrCodes() { return this.FrCodes; }

	/**
	 * No-argument constructor required by Realm.
	 */
	public DeviceShadow() {}
}
