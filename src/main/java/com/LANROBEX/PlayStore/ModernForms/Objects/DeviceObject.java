/*
 * Holds, as a Realm record keyed by clientId, one device's name, owner email, enabled and shared
 * flags, federated identity, and a bucket key and object key. Every getter and setter reads or
 * writes its field directly with no checks. A second set of realmGet$ and realmSet$ accessors
 * reaches the same fields.
 */
package com.LANROBEX.PlayStore.ModernForms.Objects;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class DeviceObject extends RealmObject {

	@PrimaryKey
	public String clientId;

	public String deviceName;
	public String email;
	/**
	 * These are boxed Booleans, so they can be null, and unboxing a null one into a boolean throws
	 * NullPointerException.
	 */
	public Boolean enabled;
	public Boolean shared;
	public String federatedIdentity;
	public String bucketKey;
	public String objectKey;

	public String getClientId() { return this.clientId; }
	public String getDeviceName() { return this.deviceName; }
	public String getEmail() { return this.email; }
	public Boolean getEnabled() { return this.enabled; }
	public Boolean getShared() { return this.shared; }
	public String getFederatedIdentity() { return this.federatedIdentity; }
	public String getBucketKey() { return this.bucketKey; }
	public void setBucketKey(String bk) { this.bucketKey = bk; };
	public String getObjectKey() { return this.objectKey; }
	public void setObjectKey(String ok) { this.objectKey = ok; };

	public void setClientId(String _clientId) { this.clientId = _clientId; }
	public	void setDeviceName(String dn) { this.deviceName = dn; }
	public	void setEmail(String email) { this.email = email; }
	public	void setEnabled(Boolean enabled) { this.enabled = enabled; }
	public	void setShared(Boolean shared) { this.shared = shared; }
	public	void setFederatedIdentity(String fi) { this.federatedIdentity = fi; }

	/**
	 * Each of these returns or sets the same field as the plain accessor with the matching name,
	 * and only bucketKey and objectKey have a realmSet$ counterpart.
	 */
	public String realmGet$clientId() { return this.clientId; }
	public String realmGet$deviceName() { return this.deviceName; }
	public String realmGet$email() { return this.email; }
	public Boolean realmGet$enabled() { return this.enabled; }
	public Boolean realmGet$shared() { return this.shared; }
	public String realmGet$federatedIdentity() { return this.federatedIdentity; }
	public String realmGet$bucketKey() { return this.bucketKey; }
	public void realmSet$bucketKey(String bk) { this.bucketKey = bk; }
	public String realmGet$objectKey() { return this.objectKey; }
	public void realmSet$objectKey(String ok) { this.objectKey = ok; }

	/**
	 * Leaves every field null, including the clientId primary key, until the setters fill them.
	 */
	public DeviceObject() {};

	/**
	 * The argument order puts federated before shared, unlike the field order, so callers must
	 * pass the identity fifth and the shared flag sixth.
	 */
	public DeviceObject(String _clientId, String deviceName, String email, Boolean enabled, String federated, Boolean shared, String bucketKey, String objectKey) {
		this.clientId = _clientId;
		this.deviceName = deviceName;
		this.email = email;
		this.enabled = enabled;
		this.shared = shared;
		this.federatedIdentity = federated;
		this.bucketKey = bucketKey;
		this.objectKey = objectKey;
	}
}
