/*
 * Tests the usage-record screen using rows written straight into LogDataDao and, in one case, a
 * simulated device. Rows are stored under today's date in Prefs.dateFormat, so they fall in the
 * day, week and month charts. The charts are switched by clicking the day, week and moth views.
 * The connected case signs in against the API server and connects the peripheral. It then follows
 * the frames written to the device and the rows' upload flag going from "0" to "1".
 */
package com.jaltelin.tnbo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalnefen.lib.e_cigarette.BluetoothLeService;
import com.jalnefen.lib.e_cigarette.QueryCommand;
import com.jaltelin.tnbo.dao.DescriptionDao;
import com.jaltelin.tnbo.dao.LogDataDao;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Usage records: the day, week and month charts from the stored rows; connected, the device's log
 * is read, and at its end the unsent rows are uploaded, marked and the device's log deleted.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordListActivityTest {
    private Context app;
    private LogDataDao dao;
    private String today;

    @Before
    public void setUp() throws Exception {
        AppHost.start();
        app = RuntimeEnvironment.getApplication();
        Prefs.savePreference(app, "LOGIN_ACCOUNT", "a@example.com");
        dao = new LogDataDao(app);
        // Computed once per test with the app's own date format, so stored rows match the screen's
        // current day.
        today = Prefs.dateFormat.format(new Date());
    }

    /**
     * Stores one row at the given time today. The last argument "0" marks it unsent, which the
     * connected test later checks with findByUpload.
     */
    private void store(String time, String cartridge, int puffs, float seconds) {
        dao.saveRecord(new LogDataDao(1, 1, 1, 1, puffs, seconds, 0, cartridge, today + " " + time, "0"));
    }

    @Test
    public void chartsCountTheStoredRows() {
        store("06:30:00", "0102030405060708", 1, 30);
        store("07:10:00", "0102030405060708", 2, 30);
        store("13:00:00", "1112131415161718", 3, 65);
        // Names cartridge 0102030405060708 "Mint"; the other cartridge gets no description row.
        new DescriptionDao(app).saveByTagId(new DescriptionDao("0102030405060708", "Mint"));
        RecordListActivity records = Robolectric.buildActivity(RecordListActivity.class).setup().get();
        LinearLayout bars = records.findViewById(R.id.progressLinearLayout);

        records.findViewById(R.id.day).performClick();
        // The day view splits into 12 bars.
        assertEquals(12, bars.getChildCount());
        // mouthText counts rows, not puffs: three rows give "3" although their puffs add up to 6.
        // The time sums the seconds: 30 + 30 + 65 = 125 s, shown as 00:02:05.
        assertEquals("3", text(records, R.id.mouthText));
        assertEquals("00:02:05", text(records, R.id.timeLengthText));
        // The first sighting of a cartridge counts 0: Mint (twice) leads the untitled one (once).
        assertEquals("Mint", text(records, R.id.smoeBombText));
        // Bar 3 holds the two morning rows (06:30 and 07:10) and shows its count, 2; bar 6's label
        // stays hidden.
        TextView busiest = bars.getChildAt(3).findViewById(R.id.rightText);
        assertEquals(View.VISIBLE, busiest.getVisibility());
        assertEquals("2", busiest.getText().toString());
        assertEquals(View.INVISIBLE, bars.getChildAt(6).findViewById(R.id.rightText).getVisibility());

        records.findViewById(R.id.week).performClick();
        assertEquals(7, bars.getChildCount());

        records.findViewById(R.id.moth).performClick();
        // The month view has one bar per day of the current month (28 to 31, from Calendar) and
        // counts the same three rows.
        assertEquals(Calendar.getInstance().getActualMaximum(Calendar.DAY_OF_MONTH), bars.getChildCount());
        assertEquals("3", text(records, R.id.mouthText));
    }

    @Test
    public void theWeekChartIsThisMondayToSundayWhereverTheLocaleStartsTheWeek() {
        // The default locale is saved so that the finally block can restore it for later tests.
        Locale locale = Locale.getDefault();
        // A week that starts today, as Sunday does in the US: today's row still counts.
        String day = new SimpleDateFormat("EEE", Locale.US).format(new Date()).toLowerCase(Locale.US);
        // The Unicode -u-fw- extension sets the first day of the week to today's weekday, for
        // example "en-US-u-fw-wed" on a Wednesday.
        Locale.setDefault(Locale.forLanguageTag("en-US-u-fw-" + day));
        try {
            store("10:00:00", "0102030405060708", 4, 30);
            RecordListActivity records = Robolectric.buildActivity(RecordListActivity.class).setup().get();

            records.findViewById(R.id.week).performClick();

            // The one row stored today at 10:00 must appear in the week view, even though this
            // locale's week begins today.
            assertEquals("1", text(records, R.id.mouthText));
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void connectedItReadsTheLogAndUploadsTheUnsentRowsAtItsEnd() throws Exception {
        // With an address saved, the screen's manager opens a gatt that connectPeripheral can
        // answer.
        Prefs.savePreference(app, "DEVICE_ADDRESS", AppHost.ADDRESS);
        // Uploading goes through the API server, so a user is signed up and logged in first.
        AppHost.signIn("records@example.com", "0911000001");
        store("06:30:00", "0102030405060708", 1, 30);
        ActivityController<RecordListActivity> controller = Robolectric.buildActivity(RecordListActivity.class).setup();
        // 200 ms lets the screen bind the service and open its gatt, which connectPeripheral then
        // takes as the latest one.
        AppHost.idleFor(200);
        BluetoothGatt gatt = AppHost.connectPeripheral();
        AppHost.idleFor(150);

        // Pausing and resuming makes the now-connected screen ask the device for its log.
        controller.pause().resume();
        // AppHost.frame adds the checksum byte and the 0x26 terminator, so the whole written frame
        // is compared.
        assertArrayEquals(AppHost.frame(0x2a, 0x45, 0x6c, 0x52, 0xe8, 0x03), shadowOf(gatt).getLatestWrittenBytes());
        // The loading panel is shown while the log read is in progress.
        assertEquals(View.VISIBLE, controller.get().findViewById(R.id.loadingLinearLayout).getVisibility());

        AppHost.idleFor(1000);
        // A QueryCommand packet ends the log read. The wait below returns once no row is still
        // flagged "0", and fails after five seconds.
        controller.get().bluetoothManager.service.sendPacket(BluetoothLeService.actionDataAvailable, new QueryCommand());
        AppHost.idleUntil(() -> dao.findByUpload("0").isEmpty());

        assertEquals(1, dao.findByUpload("1").size());
        // The last write after the upload is the shorter delete frame.
        assertArrayEquals(AppHost.frame(0x2a, 0x45, 0x6c, 0x44), shadowOf(gatt).getLatestWrittenBytes());
    }

    /**
     * Reads a TextView's text as a String for comparison.
     */
    private static String text(RecordListActivity records, int id) {
        return ((TextView) records.findViewById(id)).getText().toString();
    }
}
