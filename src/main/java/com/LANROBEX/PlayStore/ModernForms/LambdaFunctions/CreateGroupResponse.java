package com.LANROBEX.PlayStore.ModernForms.LambdaFunctions;

/**
 * The new group's id and name as the cloud stored them.
 */
public class CreateGroupResponse {
    String groupId;
    String groupName;

    public String getGroupId() {
        return groupId;
    }

    public String getGroupName() {
        return groupName;
    }
}
