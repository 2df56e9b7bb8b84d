/*
 * Holds the code string sent back when devices are shared.
 */
package com.LANROBEX.PlayStore.ModernForms.LambdaFunctions;

public class ShareDevicesResponse {
    String code;

    public ShareDevicesResponse(String code) {
        this.code = code;
    }

    public ShareDevicesResponse() {
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }
}
