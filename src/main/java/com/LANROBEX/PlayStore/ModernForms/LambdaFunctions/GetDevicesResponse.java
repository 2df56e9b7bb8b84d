/*
 * Carries the device list returned by windermierGetMyDevices2 and reports the count of that list.
 */
package com.LANROBEX.PlayStore.ModernForms.LambdaFunctions;

import com.LANROBEX.PlayStore.ModernForms.Objects.DeviceObject;

import java.util.ArrayList;

public class GetDevicesResponse {
    ArrayList<DeviceObject> devices;

    /**
     * The count is taken from the list instead of being stored, so it always matches the items,
     * and a response with no list gives 0 instead of throwing.
     */
    public int getCount() {
        if(devices != null) {
            return devices.size();
        }
        else{
            return 0;
        }
    }

    public ArrayList<DeviceObject> getItems() {
        return devices;
    }

    public void setItems(ArrayList<DeviceObject> devices) {
        this.devices = devices;
    }

    public GetDevicesResponse(ArrayList<DeviceObject> devices) {
        this.devices = devices;
    }

    public GetDevicesResponse() {
    }
}
