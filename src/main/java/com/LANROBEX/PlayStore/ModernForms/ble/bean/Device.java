/*
 * Drives a firmware update of a BLE remote as a chain of acknowledged GATT writes. connect opens
 * the link, and the connection callback starts service discovery and forwards connect, disconnect
 * and the discovered services to the DeviceStateCallback. startOta slices the image into
 * PACKET_SIZE chunks and writes the first one; each successful onCharacteristicWrite advances
 * packetIndex and writes the next, so packets go out one at a time. The fields firmware,
 * packetIndex, packetCount, otaProgress and otaRunning carry the transfer between these calls. A
 * refused write, a failed acknowledgement or a dropped link clears otaRunning and reports
 * OTA_FAILURE.
 */
package com.LANROBEX.PlayStore.ModernForms.ble.bean;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.util.Log;

import java.util.List;
import java.util.UUID;

/**
 * A BLE remote reached through BluetoothGatt. connect opens the GATT link and discovers its
 * services; the callback hears of connection, disconnection and the discovered services.
 * startOta writes the firmware to the write characteristic of SERVICE_UUID in packets, in order,
 * each one after the previous write is acknowledged in onCharacteristicWrite, and reports through
 * onOtaStateChanged: OTA_FAILURE, OTA_SUCCESS, or OTA_PROGRESS after each packet (getOtaProgress
 * rising to 100).
 */
@SuppressWarnings("deprecation")
public class Device {
    private static final String TAG = "Device";

    /**
     * These values are passed as the state argument of onOtaStateChanged.
     */
    public static final int OTA_FAILURE = 0;
    public static final int OTA_SUCCESS = 1;
    public static final int OTA_PROGRESS = 2;

    /** Characteristic that takes the firmware packets. The remote's firmware must expose it. */
    public static final UUID CHARACTERISTIC_UUID_WRITE = UUID.nameUUIDFromBytes("remote-ota-write".getBytes());

    /** Bytes per packet: the payload of one write with the default ATT MTU of 23. */
    private static final int PACKET_SIZE = 20;

    /** Service holding CHARACTERISTIC_UUID_WRITE; the callers set it after service discovery. */
    public UUID SERVICE_UUID = UUID.nameUUIDFromBytes("remote-ota-service".getBytes());

    private final BluetoothDevice device;
    private BluetoothGatt gatt;
    private DeviceStateCallback callback;

    private byte[] firmware;
    private int packetIndex;
    private int packetCount;
    private int otaProgress;
    private boolean otaRunning;

    /** The scan record and rssi come with the scan result; the link needs only the device. */
    public Device(BluetoothDevice device, byte[] scanRecord, int rssi) {
        this.device = device;
    }

    public void setDeviceStateCallback(DeviceStateCallback callback) {
        this.callback = callback;
    }

    /**
     * Any earlier GATT client is closed first, so one Device never holds two links; autoConnect
     * false makes a direct connection attempt.
     */
    public void connect(Context context) {
        if (gatt != null) {
            gatt.close();
        }
        gatt = device.connectGatt(context, false, gattCallback);
    }

    /**
     * This only asks for the link to drop; the disconnected branch of the callback then closes the
     * GATT and clears the field.
     */
    public void disconnect() {
        if (gatt != null) {
            gatt.disconnect();
        }
    }

    public int getOtaProgress() {
        return otaProgress;
    }

    /**
     * The transfer fails at once, before any transfer state is touched, if the image is empty or
     * the write characteristic cannot be found.
     */
    public void startOta(byte[] firmware) {
        BluetoothGattCharacteristic characteristic = getWriteCharacteristic();
        if (firmware == null || firmware.length == 0 || characteristic == null) {
            Log.d(TAG, "startOta: no firmware or no write characteristic");
            onOtaState(OTA_FAILURE);
            return;
        }
        this.firmware = firmware;
        packetIndex = 0;
        // Ceiling division: a 45-byte image gives (45 + 19) / 20 = 3 packets of 20, 20 and 5
        // bytes.
        packetCount = (firmware.length + PACKET_SIZE - 1) / PACKET_SIZE;
        otaProgress = 0;
        otaRunning = true;
        // Only the first packet is written here; onCharacteristicWrite sends the rest.
        writePacket(characteristic);
    }

    /**
     * Returns null when there is no GATT, when the discovered services lack SERVICE_UUID, or when
     * that service lacks the write characteristic.
     */
    private BluetoothGattCharacteristic getWriteCharacteristic() {
        if (gatt == null) {
            return null;
        }
        BluetoothGattService service = gatt.getService(SERVICE_UUID);
        return service == null ? null : service.getCharacteristic(CHARACTERISTIC_UUID_WRITE);
    }

    private void writePacket(BluetoothGattCharacteristic characteristic) {
        // In the 45-byte example, packet 2 starts at byte 40 and Math.min gives a length of 5.
        int start = packetIndex * PACKET_SIZE;
        int length = Math.min(PACKET_SIZE, firmware.length - start);
        byte[] packet = new byte[length];
        System.arraycopy(firmware, start, packet, 0, length);
        // The default write type asks the remote for a response, and that response raises the
        // onCharacteristicWrite that paces the next packet.
        characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        characteristic.setValue(packet);
        // When the write is refused, no write callback will follow, so the transfer has to be
        // ended here.
        if (!gatt.writeCharacteristic(characteristic)) {
            Log.d(TAG, "writePacket: write refused at packet " + packetIndex);
            otaRunning = false;
            onOtaState(OTA_FAILURE);
        }
    }

    private void onOtaState(int state) {
        // The callback is read once into a local, so a concurrent change of the field cannot slip
        // in between the null check and the call.
        DeviceStateCallback cb = callback;
        if (cb != null) {
            cb.onOtaStateChanged(this, state);
        }
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            DeviceStateCallback cb = callback;
            // Services are discovered only after a successful connect, and getWriteCharacteristic
            // depends on them.
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                if (cb != null) {
                    cb.onConnected(Device.this);
                }
                g.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED || status != BluetoothGatt.GATT_SUCCESS) {
                g.close();
                // The field is cleared only if it still refers to this GATT; a connect issued
                // since then has put in a newer client that must stay.
                if (gatt == g) {
                    gatt = null;
                }
                // A link lost mid-transfer ends the transfer with OTA_FAILURE before
                // onDisconnected is called.
                if (otaRunning) {
                    otaRunning = false;
                    onOtaState(OTA_FAILURE);
                }
                if (cb != null) {
                    cb.onDisconnected(Device.this);
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            DeviceStateCallback cb = callback;
            // A failed discovery is not reported to the callback.
            if (status == BluetoothGatt.GATT_SUCCESS && cb != null) {
                cb.onServicesDiscovered(Device.this, g.getServices());
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            // Writes that arrive while no transfer is running, or writes to any other
            // characteristic, are ignored.
            if (!otaRunning || !CHARACTERISTIC_UUID_WRITE.equals(characteristic.getUuid())) {
                return;
            }
            if (status != BluetoothGatt.GATT_SUCCESS) {
                otaRunning = false;
                onOtaState(OTA_FAILURE);
                return;
            }
            packetIndex++;
            // Progress is the share of acknowledged packets. With 3 packets, the second
            // acknowledgement gives 200 / 3 = 66 and the last gives 100.
            otaProgress = packetIndex * 100 / packetCount;
            onOtaState(OTA_PROGRESS);
            // OTA_PROGRESS at 100 is sent before OTA_SUCCESS.
            if (packetIndex >= packetCount) {
                otaRunning = false;
                onOtaState(OTA_SUCCESS);
            } else {
                writePacket(characteristic);
            }
        }
    };

    /**
     * These methods run on the thread that raised the event: the Bluetooth stack's callback thread
     * for GATT events, and the caller's thread for failures reported by startOta.
     */
    public interface DeviceStateCallback {
        void onConnected(Device device);

        void onDisconnected(Device device);

        void onServicesDiscovered(Device device, List<BluetoothGattService> services);

        void onOtaStateChanged(Device device, int state);
    }
}
