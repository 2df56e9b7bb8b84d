/*
 * Request body for getSchedulesFromDeviceShadows2 that lists the thing names whose stored
 * schedules are read.
 */
package com.LANROBEX.PlayStore.ModernForms.LambdaFunctions;

import java.util.List;

public class GetSchedulesFromDeviceRequest {
    /**
     * The caller's list is kept by reference, so later changes to that list show up in this
     * request.
     */
    private List<String> thingNames;

    public GetSchedulesFromDeviceRequest(List<String> thingNames) {
        this.thingNames = thingNames;
    }

    public GetSchedulesFromDeviceRequest() {
    }

    public List<String> getThingNames() {
        return thingNames;
    }

    public void setThingNames(List<String> thingNames) {
        this.thingNames = thingNames;
    }
}
