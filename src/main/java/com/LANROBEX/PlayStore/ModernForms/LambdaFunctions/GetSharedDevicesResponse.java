/*
 * Holds a shared-device query reply: the list of shared devices, the count returned and a separate
 * scanned count.
 */
package com.LANROBEX.PlayStore.ModernForms.LambdaFunctions;

import com.LANROBEX.PlayStore.ModernForms.Objects.SharedDeviceObject;

import java.util.ArrayList;

public class GetSharedDevicesResponse {
    int Count;
    /**
     * ScannedCount is set independently of Count, and no code here ties it to Items.
     */
    int ScannedCount;
    ArrayList<SharedDeviceObject> Items;

    /**
     * The parameters go in the order count, scanned count, items, and all three are stored as
     * given with no checks.
     */
    public GetSharedDevicesResponse(int Count, int scannedCount, ArrayList<SharedDeviceObject> Items) {
        this.Count = Count;
        ScannedCount = scannedCount;
        this.Items = Items;
    }

    public GetSharedDevicesResponse() {
    }

    public int getCount() {
        return Count;
    }

    public void setCount(int count) {
        this.Count = count;
    }

    public int getScannedCount() {
        return ScannedCount;
    }

    public void setScannedCount(int scannedCount) {
        ScannedCount = scannedCount;
    }

    public ArrayList<SharedDeviceObject> getItems() {
        return Items;
    }

    public void setItems(ArrayList<SharedDeviceObject> items) {
        this.Items = items;
    }
}
