/*
 * Plain model of one share. The composite key is built only by the full constructor, and the
 * realmGet$ methods return each field directly.
 */
package com.LANROBEX.PlayStore.ModernForms.Objects;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * Realm-stored share of one device with one recipient, keyed by clientId + "|" + recipient. Gson
 * also fills it from the cloud's shared-device items, so the field names are the JSON keys.
 */
public class SharedDeviceObject extends RealmObject {

	/**
	 * Set only by the ten-argument constructor; the no-argument constructor leaves it null unless
	 * the key is assigned afterwards.
	 */
	@PrimaryKey
	public String clientIdAndRecipient;

	public String clientId;
	/**
	 * Boolean wrappers, like sharingEnabled, so an absent value stays null and is not read as
	 * false.
	 */
	public Boolean activated;
	public String code;
	public String federatedIdentity;
	public String recipient;
	public String recipientName;
	public String sender;
	public String senderName;
	public Boolean sharingEnabled;
	public String recipientUsername;

	public String getRecipient() { return this.recipient; }
	public String getRecipientName() { return this.recipientName; }

	public String realmGet$clientId() { return this.clientId; }
	public Boolean realmGet$activated() { return this.activated; }
	public String realmGet$code() { return this.code; }
	public String realmGet$federatedIdentity() { return this.federatedIdentity; }
	public String realmGet$recipient() { return this.recipient; }
	public String realmGet$recipientName() { return this.recipientName; }
	public String realmGet$sender() { return this.sender; }
	public String realmGet$senderName() { return this.senderName; }
	public Boolean realmGet$sharingEnabled() { return this.sharingEnabled; }
	public String realmGet$recipientUsername() { return this.recipientUsername; }

	/**
	 * No-argument constructor required by Realm.
	 */
	public SharedDeviceObject() {}

	public SharedDeviceObject(String clientId, Boolean activated, String code, String federatedIdentity, String recipient, String recipientName, String sender, String senderName, Boolean sharingEnabled, String recipientUsername) {
		// Example: clientId "abc" and recipient "r1" give "abc|r1", so each device has one row per
		// recipient, and sharing again with the same recipient hits the same key; a null part
		// becomes the text "null".
		this.clientIdAndRecipient = clientId + "|" + recipient;
		this.clientId = clientId;
		this.activated = activated;
		this.code = code;
		this.federatedIdentity = federatedIdentity;
		this.recipient = recipient;
		this.recipientName = recipientName;
		this.sender = sender;
		this.senderName = senderName;
		this.sharingEnabled = sharingEnabled;
		this.recipientUsername = recipientUsername;
	}
}
