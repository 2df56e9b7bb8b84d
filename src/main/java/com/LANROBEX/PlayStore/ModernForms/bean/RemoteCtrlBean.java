/*
 * Holds the MAC and firmware version of one remote and flattens them into a Parcel. writeToParcel
 * writes the two strings and the Parcel constructor reads them back in the same order, so a
 * receiving component can rebuild an equal bean.
 */
package com.LANROBEX.PlayStore.ModernForms.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One RF remote paired with a fan, from the fan's remoteTable. Parcelable, so a list of them can
 * travel in a Bundle.
 */
public class RemoteCtrlBean implements Parcelable {
    private String mac;
    private String firmwareVersion;

    /**
     * Both fields stay null until the setters run; writeString accepts null, so an unfilled bean
     * still parcels.
     */
    public RemoteCtrlBean() {
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    /**
     * Reads the fields in the order writeToParcel writes them; reordering either side would swap
     * mac and firmwareVersion on the receiving end.
     */
    protected RemoteCtrlBean(Parcel in) {
        mac = in.readString();
        firmwareVersion = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mac);
        dest.writeString(firmwareVersion);
    }

    @Override
    public int describeContents() {
        // No field holds a file descriptor, so no content flags are reported.
        return 0;
    }

    /**
     * The Parcelable contract requires this field; the framework finds it by name to rebuild
     * single beans and arrays of them.
     */
    public static final Creator<RemoteCtrlBean> CREATOR = new Creator<RemoteCtrlBean>() {
        @Override
        public RemoteCtrlBean createFromParcel(Parcel in) {
            return new RemoteCtrlBean(in);
        }

        @Override
        public RemoteCtrlBean[] newArray(int size) {
            return new RemoteCtrlBean[size];
        }
    };
}
