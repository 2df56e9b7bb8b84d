/*
 * Request body that names the sender and the recipient and lists the device ids; every field is
 * set once, in the constructor.
 */
package com.LANROBEX.PlayStore.ModernForms.LambdaFunctions;

import java.util.ArrayList;

/**
 * Shares the listed device ids from the signed-in user with the recipient.
 */
public class ShareDevicesRequest {
    String senderUsername;
    String senderEmail;
    String recipientEmail;
    String recipientName;
    ArrayList<String> devices;

    public ShareDevicesRequest(String senderUsername, String senderEmail, String recipientEmail, String recipientName, ArrayList<String> devices) {
        this.senderUsername = senderUsername;
        this.senderEmail = senderEmail;
        this.recipientEmail = recipientEmail;
        this.recipientName = recipientName;
        // The caller's list is kept by reference, so later changes to it show up in this request.
        this.devices = devices;
    }
}
