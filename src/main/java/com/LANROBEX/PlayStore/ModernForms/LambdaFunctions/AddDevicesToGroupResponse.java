/*
 * Wraps the UnprocessedItems JSON object from an add-devices-to-group reply, so the caller can see
 * which entries the call did not apply.
 */
package com.LANROBEX.PlayStore.ModernForms.LambdaFunctions;

import org.json.JSONObject;

public class AddDevicesToGroupResponse {
    /**
     * The capitalized field name is the JSON key when Gson maps this class by field, so renaming
     * it changes which reply key fills it.
     */
    JSONObject UnprocessedItems;

    public JSONObject getUnprocessedItems() {
        return UnprocessedItems;
    }

    public void setUnprocessedItems(JSONObject unprocessedItems) {
        UnprocessedItems = unprocessedItems;
    }

    public AddDevicesToGroupResponse() {
    }

    public AddDevicesToGroupResponse(JSONObject UnProcessedItems) {
        this.UnprocessedItems = UnProcessedItems;
    }
}
