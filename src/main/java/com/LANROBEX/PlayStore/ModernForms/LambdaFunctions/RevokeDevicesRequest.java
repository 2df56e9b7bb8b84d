/*
 * Request body that carries the devices to revoke, each described by its own org.json JSONObject.
 */
package com.LANROBEX.PlayStore.ModernForms.LambdaFunctions;

import java.util.ArrayList;

import org.json.JSONObject;

public class RevokeDevicesRequest {
    /**
     * Each entry is an org.json JSONObject, not a Gson type, so how it is written out depends on
     * the serializer used.
     */
    ArrayList<JSONObject> devices;

    public RevokeDevicesRequest(ArrayList<JSONObject> devices) {
        this.devices = devices;
    }

    public RevokeDevicesRequest() {
    }

    public ArrayList<JSONObject> getDevices() {
        return devices;
    }

    public void setDevices(ArrayList<JSONObject> devices) {
        this.devices = devices;
    }
}
