/*
 * Holds one Bluetooth LE advertiser found in a scan (the device, signal strength, raw scan record
 * and version and battery strings) and makes it parcelable so it can travel between Android
 * components. writeToParcel and the Parcel constructor must keep the same field order.
 */
package com.LANROBEX.PlayStore.ModernForms.ble.bean;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;

public class AdvDevice implements Parcelable {
  public BluetoothDevice device;
  public String version;
  public String battery;
  public int rssi;
  public byte[] scanRecord;

  public AdvDevice(BluetoothDevice device, int rssi, byte [] advs,String vers,String battery) {
    this.device = device;
    this.rssi = rssi;
    this.scanRecord  = advs;
    this.version  = vers;
    this.battery  = battery;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  public static final Creator<AdvDevice> CREATOR = new Creator<AdvDevice>() {
    @Override
    public AdvDevice createFromParcel(Parcel in) {
      return new AdvDevice(in);
    }

    @Override
    public AdvDevice[] newArray(int size) {
      return new AdvDevice[size];
    }
  };

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeParcelable(device, 0);
    dest.writeInt(rssi);
    // The array length goes first so the reading constructor can size its buffer before the bytes
    // arrive.
    dest.writeInt(scanRecord.length);
    dest.writeByteArray(scanRecord);
    dest.writeString(version);
    dest.writeString(battery);
  }

  public AdvDevice(Parcel in) {
    device = in.readParcelable(getClass().getClassLoader());
    rssi = in.readInt();
    int len = in.readInt();
    // readByteArray fills an existing array whose length must match the one written, so the buffer
    // is allocated from the length read just before.
    scanRecord = new byte[len];
    in.readByteArray(scanRecord);
    version = in.readString();
    battery = in.readString();
  }

}
