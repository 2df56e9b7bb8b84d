package com.LANROBEX.PlayStore.ModernForms.LambdaFunctions;

import java.util.HashMap;

/**
 * devices maps each clientId to its device name.
 */
public class AddDevicesToGroupRequest {
    String groupId;
    HashMap<String, String> devices;

    public AddDevicesToGroupRequest(String groupId, HashMap<String, String> devices) {
        this.groupId = groupId;
        this.devices = devices;
    }
}
