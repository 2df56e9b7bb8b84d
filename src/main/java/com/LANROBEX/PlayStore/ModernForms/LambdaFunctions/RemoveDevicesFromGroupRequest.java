/*
 * Request body that names one group and the device ids to take out of it.
 */
package com.LANROBEX.PlayStore.ModernForms.LambdaFunctions;

import java.util.ArrayList;

public class RemoveDevicesFromGroupRequest {
    String groupId;
    ArrayList<String> devices;

    /**
     * The accessors are spelled Groupid while the field is groupId, so code that maps by bean
     * property names sees a different name than code that maps by field.
     */
    public String getGroupid() {
        return groupId;
    }

    public void setGroupid(String id) {
        this.groupId = id;
    }

    public ArrayList<String> getDevices() {
        return devices;
    }

    public void setDevices(ArrayList<String> devices) {
        this.devices = devices;
    }

    public RemoveDevicesFromGroupRequest() {
    }

    public RemoveDevicesFromGroupRequest(String groupId, ArrayList<String> devices) {
        this.groupId = groupId;
        this.devices = devices;
    }
}
