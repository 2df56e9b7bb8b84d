package com.LANROBEX.PlayStore.ModernForms.LambdaFunctions;

/**
 * Renames a device and/or sets its picture. image is the base64 PNG, or null for no new picture.
 */
public class UpdateDeviceRequest {
    String email;
    String clientId;
    String name;
    String imageType;
    String image;

    public UpdateDeviceRequest(String email, String clientId, String name, String imageType, String image) {
        this.email = email;
        this.clientId = clientId;
        this.name = name;
        this.imageType = imageType;
        this.image = image;
    }
}
