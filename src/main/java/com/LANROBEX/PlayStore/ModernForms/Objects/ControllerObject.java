/*
 * Stores, as a Realm record keyed by a string id, the link between a DeviceObject and a
 * GroupObject, along with flags for local and cloud control and an optional local IP. The two
 * control setters keep the canControl bitmask in step with their booleans, so the mask is derived
 * and should be changed only through them.
 */
package com.LANROBEX.PlayStore.ModernForms.Objects;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class ControllerObject extends RealmObject {

	@PrimaryKey
	String			id;				//ID
	DeviceObject	device;
	GroupObject		group;
	int				canControl;		//Bitwise, 1 = local control, 2 = cloud control.
	boolean			localControl;	//Can control using local network.
	boolean			cloudControl;	//Can control via the cloud.
	boolean			isLocalDeviceOnly; // Is a local device only.
	String localIP;

	public String getLocalIP() {
		return this.localIP;
	}

	public void setLocalIP(String ip) {
		this.localIP = ip;
	}

	public ControllerObject() {
	}

	/**
	 * Sets no control flags, so canControl starts at 0 and localControl, cloudControl and localIP
	 * keep their defaults until the setters are called.
	 */
	public ControllerObject(String id, DeviceObject device, GroupObject group, boolean isLocalDeviceOnly) {
		this.id			= id;
		this.device		= device;
		this.group		= group;
		this.isLocalDeviceOnly = isLocalDeviceOnly;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public DeviceObject getDevice() {
		return device;
	}

	public void setDevice(DeviceObject device) {
		this.device = device;
	}

	public GroupObject getGroup() {
		return group;
	}

	public void setGroup(GroupObject group) {
		this.group = group;
	}

	public void setIsLocalDevice(boolean bIsLocalDevice) { this.isLocalDeviceOnly = bIsLocalDevice; }

	public boolean getIsLocalDevice() { return this.isLocalDeviceOnly; }

    /**
     * Updates bit 1 and leaves bit 2 alone, e.g. canControl 3 with false gives 3 & 0xFE = 2.
     */
    public void setLocalControl(boolean bControl) {
		this.localControl = bControl;
		if (this.localControl) {
			this.canControl = this.canControl | 1;
		} else {
			this.canControl = this.canControl & 0xFE;
		}
	}

	public boolean getLocalControl() {
		return this.localControl;
	}

	/**
	 * Updates bit 2 only, e.g. canControl 1 with true gives 1 | 2 = 3, and false then gives 3 &
	 * 0xFD = 1.
	 */
	public void setCloudControl(boolean bControl) {
		this.cloudControl = bControl;
		if (this.cloudControl) {
			this.canControl = this.canControl | 2;
		} else {
			this.canControl = this.canControl & 0xFD;
		}
	}

	public boolean getCloudControl() {
		return this.cloudControl;
	}

	/**
	 * In the code shown, only the two control setters change this value.
	 */
	public int getCanControl() {
		return canControl;
	}

}
