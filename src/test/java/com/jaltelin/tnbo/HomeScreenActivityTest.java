/*
 * Checks the home screen in two states. With no LOGIN_ACCOUNT saved, it starts the login screen.
 * With an account saved, it reacts to packets broadcast by the bound BLE service. The packets are
 * pushed by calling the service's sendPacket directly, so no peripheral is involved. The main
 * looper is then advanced to let the screen's segment cycle and its record saving run.
 */
package com.jaltelin.tnbo;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.View;

import com.jalnefen.lib.e_cigarette.BluetoothLeService;
import com.jalnefen.lib.e_cigarette.LevelInfo;
import com.jalnefen.lib.e_cigarette.LogEvent;
import com.jalnefen.lib.e_cigarette.StatusResponse;
import com.jaltelin.tnbo.dao.LogDataDao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;
import java.util.List;

/**
 * The home screen: the login screen over it while nobody is signed in; during a puff its segments
 * light one after another, and the puff's record is saved when it ends.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenActivityTest {

    @Test
    public void withNobodySignedInTheLoginScreenOpensOverHome() throws Exception {
        AppHost.start();
        HomeScreenActivity home = Robolectric.buildActivity(HomeScreenActivity.class).setup().get();
        // Nothing in this test saves LOGIN_ACCOUNT, so the first screen home starts is the login
        // one.
        assertEquals(LoginActivity.class.getName(), AppHost.nextScreen(home));
    }

    @Test
    public void puffLightsTheSegmentsAndItsEndSavesTheRecord() throws Exception {
        BluetoothLeService service = AppHost.start();
        Context app = RuntimeEnvironment.getApplication();
        Prefs.savePreference(app, "LOGIN_ACCOUNT", "a@example.com");
        HomeScreenActivity home = Robolectric.buildActivity(HomeScreenActivity.class).setup().get();

        LevelInfo running = new LevelInfo();
        running.index = 3;
        // A LevelInfo with index 3 lights segment 2 at once (segments count from zero). After 200
        // ms more of looper time, the light has moved on to segment 3.
        service.sendPacket(BluetoothLeService.actionDataAvailable, running);
        AppHost.idleFor(0);
        assertEquals(View.VISIBLE, highlight(2));
        AppHost.idleFor(200);
        assertEquals(View.INVISIBLE, highlight(2));
        assertEquals(View.VISIBLE, highlight(3));

        LogEvent log = new LogEvent();
        log.mode = 1;
        log.puffCount = 7;
        log.duration = 2.5f;
        log.serial = "0102030405060708";
        log.date = new Date();
        StatusResponse end = new StatusResponse();
        end.status = log;
        service.sendPacket(BluetoothLeService.actionDataAvailable, end);
        // One second of looper time covers both the segment cycle stopping and the record being
        // written.
        AppHost.idleFor(1000);

        // After the end packet, every one of the ten segments is dark.
        for (int i = 0; i < 10; i++) {
            assertEquals(View.INVISIBLE, highlight(i));
        }
        // The stored row takes its fields from the log: serial becomes description, puffCount
        // becomes mouth and duration becomes singleTime. The date is formatted with
        // Prefs.dateTimeFormat.
        List<LogDataDao> rows = new LogDataDao(app).findAll();
        assertEquals(1, rows.size());
        assertEquals("0102030405060708", rows.get(0).description);
        assertEquals(7, rows.get(0).mouth);
        assertEquals(2.5f, rows.get(0).singleTime, 0);
        assertEquals(Prefs.dateTimeFormat.format(log.date), rows.get(0).date);
    }

    /**
     * Reads the visibility of the white view inside a segment; VISIBLE means that segment is lit.
     */
    private static int highlight(int segment) {
        return SegmentView.getSegment(segment).findViewById(R.id.whiteView).getVisibility();
    }
}
