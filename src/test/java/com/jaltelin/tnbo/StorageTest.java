/*
 * Each test creates its DAOs on the Robolectric application context and reads back through the
 * same DAO or through Prefs; the expected values show that Prefs sees the descriptions the DAO
 * saved. The size checks assume that each test starts with empty tables.
 */
package com.jaltelin.tnbo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.content.Context;

import com.jaltelin.tnbo.dao.DescriptionDao;
import com.jaltelin.tnbo.dao.LogDataDao;
import com.jaltelin.tnbo.tagcount.TagCounter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Storage the usage records rest on: log rows keyed by date, tag and mouth, read back by date
 * range and upload state; tag descriptions; the top-flavour count and the duration text.
 */
@RunWith(RobolectricTestRunner.class)
public class StorageTest {
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Only date, tag, mouth, power and upload vary between rows; every other constructor argument
     * is fixed, and upload is set on the field after construction.
     */
    private static LogDataDao row(String date, String tag, int mouth, int power, int upload) {
        LogDataDao row = new LogDataDao(1, 2, 3, power, mouth, 1.5F, 10F, tag, date, "0");
        row.upload = upload;
        return row;
    }

    @Test
    public void aRecordIsUpdatedOnTheSameDateTagAndMouthAndInsertedOtherwise() {
        LogDataDao dao = new LogDataDao(app);
        dao.saveRecord(row("2024-01-02 10:00:00", "t1", 1, 5, 0));
        // Same date, tag and mouth as the first save, so power 5 is replaced by 7 instead of a
        // second row being added.
        dao.saveRecord(row("2024-01-02 10:00:00", "t1", 1, 7, 0));
        List<LogDataDao> rows = dao.findAll();
        assertEquals(1, rows.size());
        assertEquals(7, rows.get(0).power);

        // Only the mouth differs, 2 instead of 1, and that is enough to add a new row.
        dao.saveRecord(row("2024-01-02 10:00:00", "t1", 2, 5, 0));
        assertEquals(2, dao.findAll().size());
    }

    @Test
    public void aRecordThatCannotBeSavedTellsTheCaller() {
        LogDataDao dao = new LogDataDao(app);
        assertThrows(IllegalArgumentException.class, () -> dao.saveRecord(row("2024-01-02 10:00:00", null, 1, 5, 0)));
    }

    @Test
    public void dateRangeIncludesBothEndsAndUploadStateSelectsRows() {
        LogDataDao dao = new LogDataDao(app);
        // Upload alternates with i % 2, so rows 0, 2 and 4 are unsent, and each end of the range
        // is flanked by a date one second outside it.
        String[] dates = {"2024-01-01 23:59:59", "2024-01-03 00:00:00", "2024-01-02 12:00:00",
                "2024-01-02 00:00:00", "2024-01-03 00:00:01"};
        for (int i = 0; i < dates.length; i++) {
            dao.saveRecord(row(dates[i], "t1", 1, 5, i % 2));
        }
        List<String> inRange = new ArrayList<>();
        for (LogDataDao r : dao.findByDateRange("2024-01-02 00:00:00", "2024-01-03 00:00:00")) {
            inRange.add(r.date);
        }
        // Expected in ascending date order, although the rows were saved as 01-03, then 01-02
        // 12:00, then 01-02 00:00.
        assertEquals(List.of("2024-01-02 00:00:00", "2024-01-02 12:00:00", "2024-01-03 00:00:00"), inRange);

        List<String> unsent = new ArrayList<>();
        for (LogDataDao r : dao.findByUpload("0")) {
            unsent.add(r.date);
        }
        assertEquals(List.of("2024-01-01 23:59:59", "2024-01-02 12:00:00", "2024-01-03 00:00:01"), unsent);
    }

    @Test
    public void descriptionsAreUpsertedByTagAndUnknownTagsReadAsPeach() {
        DescriptionDao dao = new DescriptionDao(app);
        dao.saveByTagId(new DescriptionDao("t1", "Mint"));
        dao.saveByTagId(new DescriptionDao("t1", "Grape"));
        dao.saveByTagId(new DescriptionDao("t2", "Lemon"));
        assertEquals(2, dao.findAll().size());
        assertEquals("Grape", dao.findByTagId("t1").name);
        // An unknown tag gives null from the DAO, while Prefs.loadRecordValue falls back to Peach.
        assertNull(dao.findByTagId("t9"));
        assertEquals("Grape", Prefs.loadRecordValue(app, "t1"));
        assertEquals("Peach", Prefs.loadRecordValue(app, "t9"));
    }

    @Test
    public void theTopTagIsTheMostCountedNameAndAFirstSightingCountsZero() {
        DescriptionDao dao = new DescriptionDao(app);
        dao.saveByTagId(new DescriptionDao("t1", "Mint"));
        dao.saveByTagId(new DescriptionDao("t2", "Lemon"));
        TagCounter counter = new TagCounter();
        assertEquals("", counter.getTopTag());
        // Traced: t2 gives Lemon 0, t9 gives Peach 0 and t1 gives Mint 0. The second t2 lifts
        // Lemon to 1, and the last two t1 lift Mint to 2. Counts are kept per name and ranked
        // highest first.
        for (String tag : new String[]{"t2", "t9", "t1", "t2", "t1", "t1"}) {
            counter.record(app, tag);
        }
        List<String> ranking = new ArrayList<>();
        for (Map.Entry<String, Integer> entry : counter.getRanking()) {
            ranking.add(entry.getKey() + "=" + entry.getValue());
        }
        assertEquals(List.of("Mint=2", "Lemon=1", "Peach=0"), ranking);
        assertEquals("Mint", counter.getTopTag());
    }

    @Test
    public void durationsAreWrittenAsHoursMinutesSeconds() {
        // 3725 seconds is 1 h, 2 min and 5 s. 360000 seconds is 100 hours, so hours do not wrap at
        // 24 and can take three digits.
        assertEquals("01:02:05", Prefs.formatDuration(3725));
        assertEquals("100:00:00", Prefs.formatDuration(360000));
    }
}
