/*
 * Drives the scan screen against Robolectric's Bluetooth shadows. One named device is fed to the
 * LE scanner, and the screen's list is checked for a single entry. An item click is then followed
 * to three results: the saved preferences, the gatt the app opened to that address, and the next
 * screen started. AppHost.start runs first, so the app's singletons are reset and its BLE service
 * is bound before the screen is built.
 */
package com.jaltelin.tnbo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Pairing: a device found by the scan is listed; picking it saves it, connects to it and opens the
 * home screen.
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothScanActivityTest {

    @Test
    public void pickedDeviceIsSavedConnectedAndHomeOpens() throws Exception {
        // Resets the app's singletons and binds the BLE service, so the scan screen starts from a
        // fresh state.
        AppHost.start();
        Context app = RuntimeEnvironment.getApplication();
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(AppHost.ADDRESS);
        shadowOf(device).setName("E-CIG");
        // The result has no advertising record; -60 is the signal strength and 0 the timestamp, in
        // the order ScanResult's constructor takes them.
        ScanResult result = new ScanResult(device, null, -60, 0);
        // The peripheral advertises; the same device seen again is listed once.
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(result);
        BluetoothScanActivity scan = Robolectric.buildActivity(BluetoothScanActivity.class).setup().get();
        // The pause and resume make the screen's scan report the already added result again.
        scan.onPause();
        scan.onResume();
        // idleFor(0) runs only the tasks already due on the main looper, so the scan callbacks are
        // delivered without moving the clock.
        AppHost.idleFor(0);
        ListView list = scan.findViewById(R.id.deviceList);
        assertEquals(1, list.getAdapter().getCount());
        // Each list item is the device name and its address joined by a newline.
        assertEquals("E-CIG\n" + AppHost.ADDRESS, list.getAdapter().getItem(0));

        shadowOf(list).performItemClick(0);
        // Advances the main looper 200 ms, so the work the click posted, delayed tasks included,
        // has run before the checks.
        AppHost.idleFor(200);

        assertEquals(AppHost.ADDRESS, Prefs.getPreference(app, "DEVICE_ADDRESS", ""));
        assertEquals("E-CIG", Prefs.getPreference(app, "DEVICE_NAME", ""));
        // Exactly one gatt exists for the address, so the click opened a single connection.
        assertEquals(1, shadowOf(device).getBluetoothGatts().size());
        assertEquals(HomeScreenActivity.class.getName(), AppHost.nextScreen(scan));
        assertTrue(scan.isFinishing());
    }
}
