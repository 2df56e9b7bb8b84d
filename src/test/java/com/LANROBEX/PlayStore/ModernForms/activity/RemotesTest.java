/*
 * Covers a G3 fan's RF remotes and the BLE firmware update of a remote. Pairing, unpairing and the
 * remote list are reached from the fan's info page under local control. The BLE tests open the
 * remote update page from Settings and feed its scan an advertised remote. They answer the
 * connection with a service holding the write characteristic, then check what the app writes or
 * shows. The helpers build the BLE path in order: bluetoothOn, then g3RemoteScanned, which uses
 * scanOnUpdatePage, then connect.
 */
package com.LANROBEX.PlayStore.ModernForms.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.location.LocationManager;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.LANROBEX.PlayStore.ModernForms.AppTest;
import com.LANROBEX.PlayStore.ModernForms.R;
import com.LANROBEX.PlayStore.ModernForms.ShadowManager;
import com.LANROBEX.PlayStore.ModernForms.ble.bean.Device;
import com.LANROBEX.PlayStore.ModernForms.fragment.BleOtaFragment;
import com.LANROBEX.PlayStore.ModernForms.fragment.DeviceInfoFragment;
import com.LANROBEX.PlayStore.ModernForms.fragment.RemoteListFragment;
import com.LANROBEX.PlayStore.ModernForms.utils.PrefUtils;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.UUID;

import standin.FanServer;
import standin.FirmwareHost;

/** Pair, remove and list a fan's RF remotes, and update a remote's firmware over BLE. */
public class RemotesTest extends AppTest {
    /**
     * Address used by most tests; connect reports its connection under this address for whatever
     * device it is given.
     */
    private static final String REMOTE = "C0:00:00:00:00:01";
    /**
     * Kept so a test can change the host's prod channel before the app starts.
     */
    private FirmwareHost host;

    /** Signed in with a G3 fan under local control, on its info page. */
    private DeviceInfoFragment infoOf(FanServer fan) {
        MainActivity main = signedIn();
        // Local control is awaited before the info page opens, so the remote actions go to a fan
        // reachable on this network.
        waitAdvancing("local control", () -> ShadowManager.getInstance().getLocalControl());
        return openDeviceInfo(main);
    }

    private EditRemoteActivity editRemotes(DeviceInfoFragment info) {
        click(info.getView().findViewById(R.id.remote_edit_button));
        // The edit button starts EditRemoteActivity from the info page's activity, and that
        // started activity is returned.
        return next(info.getActivity(), EditRemoteActivity.class);
    }

    @Test
    public void pairingARemoteAddsItToTheFan() {
        FanServer fan = ownedFan("AA:BB:CC:00:36:01", EMAIL, "Porch");
        EditRemoteActivity edit = editRemotes(infoOf(fan));

        // No tab is chosen here. The first alert is taken as the pairing result, and by then the
        // fan holds one remote and has left pair mode.
        Dialog done = Screens.nextAlert(null);
        assertEquals(1, fan.getRemotes().size());
        assertEquals(false, fan.get("rfPairModeActive"));
        click(Screens.button(done, DialogInterface.BUTTON_POSITIVE));
        assertTrue(edit.isFinishing());
    }

    @Test
    public void removingARemoteIsSeenInTheFansTable() {
        FanServer fan = ownedFan("AA:BB:CC:00:37:01", EMAIL, "Porch");
        fan.addRemote(REMOTE, "01.01");
        EditRemoteActivity edit = editRemotes(infoOf(fan));
        TabLayout tabs = edit.findViewById(R.id.edit_remote_tabs);
        // Selecting tab index 1 must put the fan into pair mode, which is awaited before the
        // remote is dropped on the fan's side.
        tabs.getTabAt(1).select();
        waitAdvancing("pair mode", () -> Boolean.TRUE.equals(fan.get("rfPairModeActive")));
        fan.removeRemote(REMOTE);   // the user unpairs the remote on it

        Dialog done = Screens.nextAlert(null);
        click(Screens.button(done, DialogInterface.BUTTON_POSITIVE));
        assertTrue(edit.isFinishing());
        // After the alert is accepted, the fan's own table must be empty, matching the single
        // remote added above.
        assertTrue(fan.getRemotes().isEmpty());
    }

    @Test
    public void remoteListShowsTheFansRemotesAndLeadsToTheirUpdate() {
        FanServer fan = ownedFan("AA:BB:CC:00:38:01", EMAIL, "Porch");
        fan.addRemote(REMOTE, "01.01");
        fan.addRemote("C0:00:00:00:00:02", "01.02");
        DeviceInfoFragment info = infoOf(fan);
        MainActivity main = (MainActivity) info.getActivity();
        click(info.getView().findViewById(R.id.tv_remoteControl));
        waitAdvancing("the remote list", () -> page(main) instanceof RemoteListFragment);

        // The list is passed through laidOut before its children are read. The two remotes added
        // above give two rows: REMOTE first, then the one on 01.02.
        RecyclerView list = laidOut(page(main).getView().findViewById(R.id.recyclerview));
        assertEquals(2, list.getChildCount());
        assertEquals(REMOTE, ((TextView) list.getChildAt(0).findViewById(R.id.tv_mac)).getText().toString());
        assertEquals("01.02", ((TextView) list.getChildAt(1).findViewById(R.id.tv_firmwareVersion)).getText().toString());
        // The first row's check button must lead to the BLE update page.
        click(list.getChildAt(0).findViewById(R.id.devicefw_check_button));
        waitAdvancing("the remote update page", () -> page(main) instanceof BleOtaFragment);
    }

    @Test
    public void bleUpdateWritesTheDownloadedFirmwareToTheRemote() throws Exception {
        host = firmwareHost();
        BluetoothAdapter adapter = bluetoothOn();
        // The remote is advertised with firmware 01.01, older than the downloaded 01.02, so the
        // check offers an update.
        View page = g3RemoteScanned(adapter, (byte) 0x01);
        BluetoothGatt gatt = connect(adapter.getRemoteDevice(REMOTE), new BluetoothGattCharacteristic(Device.CHARACTERISTIC_UUID_WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE), page, "01.01");

        click(page.findViewById(R.id.devicefw_check_button));
        // The first alert offers the update and is accepted. The next, different alert is the
        // result, which must still be showing at the end.
        Dialog offer = Screens.confirmNext(null);
        Dialog result = Screens.nextAlert(offer);
        byte[] image = FirmwareHost.image("01.02");
        // Only the last write is checked: the image's final image.length % 20 bytes. For a
        // 1005-byte image, that is the 5 bytes from index 1000; if the length is a multiple of 20,
        // the slice is empty.
        assertArrayEquals(Arrays.copyOfRange(image, image.length - image.length % 20, image.length),
                shadowOf(gatt).getLatestWrittenBytes());
        assertTrue(result.isShowing());
    }

    /** A G3 remote seen first is the one connected, so a UV-C remote seen after it does not change the firmware. */
    @Test
    public void bleUpdateWritesTheG3FirmwareWhenAUvcRemoteIsSeenLater() throws Exception {
        host = firmwareHost();
        // With a UV-C remote firmware 01.03 also offered, the two remote images differ, so the
        // written bytes show which one was sent.
        host.channel("prod").uvcRemote = "01.03";
        BluetoothAdapter adapter = bluetoothOn();
        BluetoothDevice remote = adapter.getRemoteDevice(REMOTE);
        shadowOf(remote).setName("MF-Remote");
        BluetoothDevice uvcRemote = adapter.getRemoteDevice("C0:00:00:00:00:02");
        shadowOf(uvcRemote).setName("UV-Remote");

        MainActivity main = signedIn();
        // Both remote versions are saved before the scan, so either image could be chosen.
        waitUntil("the remote firmware", () -> "01.02".equals(PrefUtils.readString("key_g3_remote_fw_ver"))
                && "01.03".equals(PrefUtils.readString("key_uvc_remote_fw_ver")));
        View page = scanOnUpdatePage(main, adapter);
        // the G3 remote (hardware 02.01) first, then a UV-C remote (hardware 05.01)
        shadowOf(adapter).getSingleLeScanCallback().onLeScan(remote, -50,
                new byte[] {0x07, (byte) 0xFF, 0x02, 0x01, 0x01, 0x01, 0x64});
        // The UV-C remote comes second but with the stronger signal, -40 against -50. Ending up
        // with the G3 image therefore shows that the first remote seen wins over signal strength.
        shadowOf(adapter).getSingleLeScanCallback().onLeScan(uvcRemote, -40,
                new byte[] {0x07, (byte) 0xFF, 0x05, 0x01, 0x01, 0x01, 0x64});
        // Collects every value set on the characteristic, so the whole image can be compared, not
        // just the last packet as in the simpler test.
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        connect(remote, new BluetoothGattCharacteristic(Device.CHARACTERISTIC_UUID_WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE) {
            @Override
            public boolean setValue(byte[] value) {
                written.write(value, 0, value.length);   // every packet the app sends, in order
                return super.setValue(value);
            }
        }, page, "01.01");

        click(page.findViewById(R.id.devicefw_check_button));
        // Accepts the offer, then waits for the result alert before reading what was written.
        Screens.nextAlert(Screens.confirmNext(null));
        assertEquals("01.02", FirmwareHost.versionOf(written.toByteArray()));
        // The writes, joined in order, must equal the G3 image 01.02 byte for byte, with nothing
        // from the UV-C image 01.03.
        assertArrayEquals(FirmwareHost.image("01.02"), written.toByteArray());
    }

    /** A remote's version bytes read as hex: its 01.0A is newer than the downloaded 01.02. */
    @Test
    public void bleCheckReadsTheRemotesVersionAsHex() {
        firmwareHost();
        BluetoothAdapter adapter = bluetoothOn();
        // Minor byte 0x0A is shown as 0A, so connect waits for a version ending in 01.0A; read as
        // decimal, it would be 10.
        View page = g3RemoteScanned(adapter, (byte) 0x0A);
        connect(adapter.getRemoteDevice(REMOTE), new BluetoothGattCharacteristic(Device.CHARACTERISTIC_UUID_WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE), page, "01.0A");

        click(page.findViewById(R.id.devicefw_check_button));
        // An offer instead of this message would mean 01.0A was not compared as newer than 01.02.
        assertEquals("The firmware is the latest.",
                ((TextView) Screens.nextAlert(null).findViewById(android.R.id.message)).getText().toString());
    }

    /** Bluetooth and location on, with the scan and connect permissions granted. */
    private static BluetoothAdapter bluetoothOn() {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        // Location services and the GPS provider are switched on, together with the granted
        // location permissions, before the adapter is enabled.
        LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setLocationEnabled(true);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        return adapter;
    }

    /** The remote update page from Settings, with its scan started. */
    private static View scanOnUpdatePage(MainActivity main, BluetoothAdapter adapter) {
        openSettingsEntry(main, R.id.bt_bleOTA);
        waitAdvancing("the remote update page", () -> page(main) instanceof BleOtaFragment);
        View page = page(main).getView();
        click(page.findViewById(R.id.bt_scan));
        // Waits until the adapter has a registered LE scan callback, which callers then drive
        // through getSingleLeScanCallback.
        waitAdvancing("the scan", () -> !shadowOf(adapter).getLeScanCallbacks().isEmpty());
        return page;
    }

    /** Ann's G3 remote "MF-Remote", firmware 01.minor, seen by the update page's scan once the app has its firmware 01.02. */
    private View g3RemoteScanned(BluetoothAdapter adapter, byte minor) {
        BluetoothDevice remote = adapter.getRemoteDevice(REMOTE);
        // The name is set before signing in, so the advertisement arrives from a device already
        // called MF-Remote.
        shadowOf(remote).setName("MF-Remote");
        MainActivity main = signedIn();
        // The downloaded G3 remote version 01.02 must be saved before the page opens, so the check
        // has a version to compare against.
        waitUntil("the remote firmware", () -> "01.02".equals(PrefUtils.readString("key_g3_remote_fw_ver")));
        View page = scanOnUpdatePage(main, adapter);
        // advertising: length, type FF, hardware 02.01, firmware 01.minor, battery
        shadowOf(adapter).getSingleLeScanCallback().onLeScan(remote, -50, new byte[] {0x07, (byte) 0xFF, 0x02, 0x01, 0x01, minor, 0x64});
        return page;
    }

    /** The remote the page connects to answers with a service holding the write characteristic; the page shows its version. */
    private static BluetoothGatt connect(BluetoothDevice remote, BluetoothGattCharacteristic write, View page, String version) {
        // Waits until the app has opened a GATT connection to this device, then uses the first
        // one.
        waitAdvancing("the connection attempt", () -> !shadowOf(remote).getBluetoothGatts().isEmpty());
        BluetoothGatt gatt = shadowOf(remote).getBluetoothGatts().get(0);
        // The service UUID is random; only the characteristic passed in carries
        // Device.CHARACTERISTIC_UUID_WRITE.
        BluetoothGattService service = new BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(write);
        shadowOf(gatt).addDiscoverableService(service);
        // The connection is reported only after the service is added, so discovery finds the write
        // characteristic.
        shadowOf(gatt).notifyConnection(REMOTE);
        // Only the end of the version text is compared, for example 01.01 or 01.0A.
        waitAdvancing("the remote's version", () -> ((TextView) page.findViewById(R.id.tv_firmwareVersion))
                .getText().toString().endsWith(version));
        return gatt;
    }
}
