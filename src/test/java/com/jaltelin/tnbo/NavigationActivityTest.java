/*
 * Exercises the frame that the app's screens share: tab colours, tab clicks, the lock button and
 * the battery icon. Setup saves an account and a device address, so the screens open without
 * sending the user to login or scan. The BLE service returned by AppHost.start is kept, so tests
 * can inject packets through sendPacket. The lock test also connects the simulated peripheral and
 * reads the bytes the app writes to it.
 */
package com.jaltelin.tnbo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.a.transport.HexUtil;
import com.jalnefen.lib.e_cigarette.BluetoothLeService;
import com.jalnefen.lib.e_cigarette.TemperatureSetting;
import com.jalnefen.lib.e_cigarette.TextInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The frame around every screen: its tab selected, the tabs opening their screens, the lock button
 * and the battery icon.
 */
@RunWith(RobolectricTestRunner.class)
public class NavigationActivityTest {
    /**
     * The four tab views, checked in this order for each screen.
     */
    private static final int[] MENUS = {R.id.menu1, R.id.menu2, R.id.menu3, R.id.menu4};
    private BluetoothLeService service;

    @Before
    public void setUp() throws Exception {
        service = AppHost.start();
        Context app = RuntimeEnvironment.getApplication();
        Prefs.savePreference(app, "LOGIN_ACCOUNT", "a@example.com");
        Prefs.savePreference(app, "DEVICE_ADDRESS", AppHost.ADDRESS);
    }

    @Test
    public void eachScreenSelectsItsTabAndTabsOpenTheirScreens() {
        // Each row pairs a screen with the tab it should highlight; SmokeBombActivity and
        // ShopActivity share menu3.
        Object[][] screens = {{HomeScreenActivity.class, R.id.menu1}, {RecordListActivity.class, R.id.menu2},
                {SmokeBombActivity.class, R.id.menu3}, {ShopActivity.class, R.id.menu3},
                {DeviceMessageActivity.class, R.id.menu4}};
        for (Object[] screen : screens) {
            Activity activity = Robolectric.buildActivity((Class<? extends Activity>) screen[0]).setup().get();
            for (int menu : MENUS) {
                TextView label = activity.findViewById(menu).findViewById(R.id.textView);
                // The selected tab's label is white and every other tab's label is black. The
                // message names the screen and the tab, so a failure shows which pair broke.
                assertEquals(screen[0] + " tab " + menu, menu == (int) screen[1] ? Color.WHITE : Color.BLACK,
                        label.getCurrentTextColor());
            }
        }
        HomeScreenActivity home = Robolectric.buildActivity(HomeScreenActivity.class).setup().get();
        // A click on the second tab of home starts the record list.
        home.findViewById(R.id.menu2).performClick();
        assertEquals(RecordListActivity.class.getName(), AppHost.nextScreen(home));
    }

    @Test
    public void lockButtonSendsTheLockCommandOnlyWhenConnected() {
        HomeScreenActivity home = Robolectric.buildActivity(HomeScreenActivity.class).setup().get();
        AppHost.idleFor(200);
        // This tap happens before any gatt exists.
        home.findViewById(R.id.safety).performClick();
        BluetoothGatt gatt = AppHost.connectPeripheral();
        byte[] opening = shadowOf(gatt).getLatestWrittenBytes();
        // The device's answer announces the link; the app signs in with its key.
        home.sendBroadcast(new Intent(BluetoothLeService.actionConnected).setPackage(home.getPackageName()));
        // 150 ms of looper time lets the app's reply to the connected broadcast run before the
        // second tap.
        AppHost.idleFor(150);

        home.findViewById(R.id.safety).performClick();

        byte[] lock = shadowOf(gatt).getLatestWrittenBytes();
        // The lock command is 17 bytes long and starts 0x2a 0x45. Its last byte is 38, the same
        // terminator AppHost.frame appends.
        assertEquals(17, lock.length);
        assertArrayEquals(new byte[]{0x2a, 0x45}, HexUtil.copyRange(lock, 0, 2));
        assertEquals(38, lock[16]);
        // The latest write right after connecting was the opening frame, which starts with
        // "SMARTCHIP ". So the earlier tap, made while unconnected, wrote nothing.
        assertEquals('S', opening[0]);

        // The device reports the child lock: a toast, and the lock icon changes.
        TextInfo locked = new TextInfo();
        locked.text = "lock";
        service.sendPacket(BluetoothLeService.actionDataAvailable, locked);
        AppHost.idleFor(0);
        assertEquals(home.getString(R.string.child_locked), ShadowToast.getTextOfLatestToast());
        // getCreatedFromResId tells which drawable resource the background was loaded from.
        assertEquals(R.drawable.lock_1, shadowOf(home.findViewById(R.id.safety).getBackground()).getCreatedFromResId());
    }

    @Test
    public void batteryIconFollowsTheVoltageBand() {
        HomeScreenActivity home = Robolectric.buildActivity(HomeScreenActivity.class).setup().get();
        View battery = home.findViewById(R.id.battery);
        // Voltages and icons pair by index, from 4.2 V showing electric_1 down to 3.5 V showing
        // electric_4.
        float[] volts = {4.2f, 3.9f, 3.7f, 3.5f};
        int[] icons = {R.drawable.electric_1, R.drawable.electric_2, R.drawable.electric_3, R.drawable.electric_4};
        for (int i = 0; i < volts.length; i++) {
            // The voltage is the first constructor argument; the other two stay fixed at 0 and
            // true across every step.
            service.sendPacket(BluetoothLeService.actionDataAvailable, new TemperatureSetting(volts[i], 0, true));
            AppHost.idleFor(0);
            assertEquals(icons[i], shadowOf(battery.getBackground()).getCreatedFromResId());
        }
        // A voltage of 0 leaves the battery view with no background at all.
        service.sendPacket(BluetoothLeService.actionDataAvailable, new TemperatureSetting(0, 0, true));
        AppHost.idleFor(0);
        assertNull(battery.getBackground());
    }
}
