package com.LANROBEX.PlayStore.ModernForms.Objects;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * Realm-stored group keyed by groupId. Gson also fills it from the cloud's group JSON, so the
 * field names are the JSON keys.
 */
public class GroupObject extends RealmObject {

	@PrimaryKey
	public String groupId;

	public String email;
	public String groupName;
	public String bucketKey;
	public String objectKey;
	public RealmList<DeviceObject> devices;

	public String getGroupId() { return this.groupId; }
	public String getEmail() { return this.email; }
	public String getGroupName() { return this.groupName; }
	public void setGroupName(String name) { this.groupName = name; }
	public String getBucketKey() { return this.bucketKey; }
	public void setBucketKey(String bk) { this.bucketKey = bk; }
	public String getObjectKey() { return this.objectKey; }
	public void setObjectKey(String ok) { this.objectKey = ok; }
	public RealmList<DeviceObject> getDevices() { return this.devices; }

	/**
	 * No-argument constructor required by Realm.
	 */
	public GroupObject() {}

	public GroupObject(String groupId, String email, String groupName, String bucketKey, String objectKey) {
		this.groupId = groupId;
		this.email = email;
		this.groupName = groupName;
		this.bucketKey = bucketKey;
		this.objectKey = objectKey;
	}
}
