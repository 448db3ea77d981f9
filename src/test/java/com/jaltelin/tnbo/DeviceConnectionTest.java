package com.jaltelin.tnbo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import com.a.transport.HexUtil;
import com.jalnefen.lib.e_cigarette.BluetoothLeService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Device connection: the app binds its BLE service, connects to the saved address, discovers the
 * peripheral's services, turns notifications on and writes the opening frame; after a drop it
 * connects again by itself.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceConnectionTest {
    private HomeScreenActivity home;

    @Before
    public void setUp() throws Exception {
        AppHost.start();
        Context app = RuntimeEnvironment.getApplication();
        // With an account saved, home stays up instead of opening the login screen over itself.
        Prefs.savePreference(app, "LOGIN_ACCOUNT", "a@example.com");
        Prefs.savePreference(app, "DEVICE_ADDRESS", AppHost.ADDRESS);
        home = Robolectric.buildActivity(HomeScreenActivity.class).setup().get();
        // Lets the service bind and open its gatt, which connectPeripheral then picks up.
        AppHost.idleFor(200);
    }

    @Test
    public void connectsToTheSavedDeviceAndWritesTheOpeningFrame() {
        BluetoothGatt gatt = AppHost.connectPeripheral();

        assertTrue(home.bluetoothManager.isConnected());
        assertTrue(BluetoothLeService.isConnected());
        // "SMARTCHIP " and five zero bytes, then the checksum byte and the 0x26 terminator.
        byte[] body = HexUtil.concat(HexUtil.textToBytes("SMARTCHIP "), new byte[5]);
        // Wraps as a byte, as in AppHost.frame.
        byte sum = 0;
        for (byte b : body) {
            sum += b;
        }
        // Only the latest write is kept, so the opening frame must be the last one sent once
        // connected.
        assertArrayEquals(HexUtil.concat(body, new byte[]{(byte) (sum + 38), 38}), shadowOf(gatt).getLatestWrittenBytes());
    }

    @Test
    public void notificationsAreTurnedOnAtTheConfigurationDescriptor() {
        BluetoothGatt gatt = AppHost.connectPeripheral();

        BluetoothGattDescriptor config = gatt.getServices().get(0).getCharacteristic(AppHost.WRITE_UUID)
                .getDescriptor(AppHost.CLIENT_CONFIG_UUID);
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, config.getValue());
    }

    @Test
    public void aManagerReleasedBeforeItsServiceIsBoundStillLetsGoOfItsReceiver() {
        Application app = RuntimeEnvironment.getApplication();
        // Counted first, because the service and app may already hold receivers of their own.
        int receivers = shadowOf(app).getRegisteredReceivers().size();

        // Released without ever being bound: the receiver must still be unregistered, leaving the
        // count unchanged.
        new DeviceManager(app).release();

        assertEquals(receivers, shadowOf(app).getRegisteredReceivers().size());
    }

    @Test
    public void aDroppedLinkIsConnectedAgain() throws Exception {
        BluetoothGatt gatt = AppHost.connectPeripheral();
        // The link counts as established after a second (GattEventCallback reads the wall clock).
        Thread.sleep(1100);

        // A drop of an established link is reported; the auto-connect then reopens the link.
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, 8, BluetoothProfile.STATE_DISCONNECTED);
        assertFalse(home.bluetoothManager.isConnected());
        // Looper time for the auto-connect to run.
        AppHost.idleFor(200);

        assertTrue(home.bluetoothManager.isConnected());
        // The same gatt object comes back up.
        assertTrue(shadowOf(gatt).isConnected());
    }
}
