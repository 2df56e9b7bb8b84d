package com.LANROBEX.PlayStore.ModernForms.LambdaFunctions;

/**
 * Renames a group and/or sets its picture. image is the base64 PNG, or null for no new picture.
 */
public class UpdateGroupRequest {
    String email;
    String groupId;
    String groupName;
    String image;
    String objectKey;

    public UpdateGroupRequest(String email, String groupId, String groupName, String image, String objectKey) {
        this.email = email;
        this.groupId = groupId;
        this.groupName = groupName;
        this.image = image;
        this.objectKey = objectKey;
    }
}
