package com.jaltelin.tnbo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;


import com.a.transport.ble.GattManager;
import com.jalnefen.lib.e_cigarette.BluetoothLeService;
import com.jaltelin.tnbo.server.ApiServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

/**
 * The Android host's part, as the phone gives it: the API server's address, Wi-Fi, and the app's
 * own BLE service ready for bindService. Tests and the start use it; it clears the app's singletons.
 */
public final class AppHost {
    public static final String ADDRESS = "AA:BB:CC:DD:EE:FF";
    public static final UUID WRITE_UUID = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    public static final UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static ApiServer server;

    /**
     * Starts the API server only on the first call and reuses it for the rest of the JVM. Every
     * later step runs on every call, so each test gets a bound service and Wi-Fi on.
     */
    public static BluetoothLeService start() throws Exception {
        if (server == null) {
            // The server's data comes from the "api.data" system property, or
            // "stubs/api-data.json" when that property is unset.
            server = ApiServer.start(System.getProperty("api.data", "stubs/api-data.json"));
        }
        // Set again on every call because the server is reused, so the property always points at
        // the running server.
        System.setProperty("api.url", server.baseUrl());
        // The app's singletons outlive a test in Robolectric's sandbox: each test starts afresh.
        for (Class<?> type : new Class<?>[]{ApiClient.class, DeviceManager.class}) {
            java.lang.reflect.Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        // Static connection state, screen and segment cycle also live on between tests, so they
        // are reset alongside the singletons.
        GattManager.connectedStatus = false;
        HomeScreenActivity.activity = null;
        SegmentView.stopCycle();
        Application app = RuntimeEnvironment.getApplication();
        setWifi(true);
        // A created but unbound instance. Its binder is what any bindService to this component
        // receives, so the app and the test hold the same service.
        BluetoothLeService service = Robolectric.buildService(BluetoothLeService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BluetoothLeService.class), service.onBind(new Intent()));
        return service;
    }

    /**
     * Mobile data is always reported disconnected, so the Wi-Fi state alone decides whether the
     * app sees a network.
     */
    public static void setWifi(boolean on) {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo.State state = on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED;
        NetworkInfo.DetailedState detail = on ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED;
        shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_MOBILE,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED));
        shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                ShadowNetworkInfo.newInstance(detail, ConnectivityManager.TYPE_WIFI, 0, true, state));
    }

    /** Runs the main looper until the condition holds (a server reply arrives on it), at most 5 s. */
    public static void idleUntil(Callable<Boolean> condition) throws Exception {
        // A wall-clock deadline, because the reply comes from a real server thread that looper
        // time does not drive.
        long end = System.currentTimeMillis() + 5000;
        // The condition is checked at least once, even when the deadline has already passed.
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            // Gives the server thread real time to post its reply to the looper.
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
        throw new AssertionError("timed out");
    }

    /**
     * Advances the looper's clock and runs what falls due. It does not sleep in real time, so
     * wall-clock checks see none of it.
     */
    public static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Plays the peripheral at ADDRESS once the app has opened a gatt to it: a service with the
     * ffe1 characteristic, its notification descriptor and a user description after it, then the
     * link comes up.
     */
    public static BluetoothGatt connectPeripheral() {
        BluetoothManager manager = (BluetoothManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothDevice device = manager.getAdapter().getRemoteDevice(ADDRESS);
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        // The gatt the app opened most recently. Fails if the app has opened none yet, so callers
        // idle first.
        BluetoothGatt gatt = gatts.get(gatts.size() - 1);
        BluetoothGattService service = new BluetoothGattService(
                UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(WRITE_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        characteristic.addDescriptor(new BluetoothGattDescriptor(
                CLIENT_CONFIG_UUID, BluetoothGattDescriptor.PERMISSION_WRITE));
        characteristic.addDescriptor(new BluetoothGattDescriptor(
                UUID.fromString("00002901-0000-1000-8000-00805f9b34fb"), BluetoothGattDescriptor.PERMISSION_READ));
        service.addCharacteristic(characteristic);
        // Registered before the link comes up, so the discovery the app starts on connect finds
        // the service.
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        // Runs the connect, discovery and descriptor callbacks that the app posts to the main
        // looper.
        shadowOf(Looper.getMainLooper()).idle();
        return gatt;
    }

    /** The peripheral notifies a frame on its ffe1 characteristic. */
    public static void notifyFrame(BluetoothGatt gatt, byte[] frame) {
        // Takes the first service, which is the one connectPeripheral adds.
        BluetoothGattCharacteristic characteristic = gatt.getServices().get(0).getCharacteristic(WRITE_UUID);
        characteristic.setValue(frame);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Signs a new user up and in through the app's own API client and login screen. */
    public static void signIn(String email, String phone) throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ApiClient client = login.sessionManager;
        client.fetchToken(login);
        java.lang.reflect.Field token = ApiClient.class.getDeclaredField("token");
        token.setAccessible(true);
        // The sign-up below needs the token; without it the client only toasts "try again".
        idleUntil(() -> token.get(client) != null);
        client.addUser("Ann", "0", "2000-01-01", phone, "TW", email, "secret", "", "jpeg");
        client.loginUser(email, "secret");
        idleUntil(login::isFinishing);
    }

    /** A command frame as the protocol sends it: the body, its checksum byte and 0x26. */
    public static byte[] frame(int... body) {
        // Frame layout: body, checksum, then 0x26. For example, body 2a 45 sums to 0x6f, and 0x6f
        // + 0x26 = 0x95, giving 2a 45 95 26.
        byte[] bytes = new byte[body.length + 2];
        // A byte, so the sum wraps modulo 256, as the device computes it.
        byte sum = 0;
        for (int i = 0; i < body.length; i++) {
            bytes[i] = (byte) body[i];
            sum += bytes[i];
        }
        bytes[body.length] = (byte) (sum + 38);
        bytes[body.length + 1] = 38;
        return bytes;
    }

    /** The next screen of the app that the activity started (the host's permission screen passed over). */
    public static String nextScreen(android.app.Activity activity) {
        Intent next;
        // Intents with no component, such as a permission request, are skipped. Returns null once
        // no started activity is left.
        do {
            next = shadowOf(activity).getNextStartedActivity();
        } while (next != null && next.getComponent() == null);
        return next == null ? null : next.getComponent().getClassName();
    }

    /** Waits for the reply in flight to be posted to the main looper, then runs it. */
    public static void awaitReply() throws Exception {
        org.robolectric.shadows.ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // The first idle sends the request. The loop then waits up to 500 × 10 ms = 5 s for the
        // reply to be posted.
        looper.idle();
        for (int i = 0; i < 500 && looper.isIdle(); i++) {
            Thread.sleep(10);
        }
        // If no reply came, this returns without failing; the caller's assertions catch it.
        looper.idle();
    }
}
