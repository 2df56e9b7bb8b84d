/*
 * Request body that names one group by its id, so the devices in that group can be fetched.
 */
package com.LANROBEX.PlayStore.ModernForms.LambdaFunctions;

public class GetGroupDevicesRequest {
    String groupId;

    public GetGroupDevicesRequest(String groupId) {
        this.groupId = groupId;
    }

    public GetGroupDevicesRequest() {
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }
}
