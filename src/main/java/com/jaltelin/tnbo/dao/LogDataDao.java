/*
 * Stores usage log entries in the LogDataSQL table, one object per row, with numeric settings, two
 * timings, a description, date strings and an upload marker. As with DescriptionDao, instances
 * built with a Context run the queries, while those from the other constructors are plain records.
 * Rows come back sorted by date text. They can be filtered by upload marker or by date range, and
 * are saved through an upsert keyed on date, description and mouth.
 */
package com.jaltelin.tnbo.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.io.Serializable;
import java.util.List;

public class LogDataDao extends BaseDao implements Serializable {
    public int bomb;

    public int bombFunction;

    public int mode;

    public int power;

    public int mouth;

    public float singleTime;

    public float totalTime;

    /**
     * Dates are stored as TEXT, so both the sort and the BETWEEN range compare them as strings;
     * they follow time order only if the stored format sorts that way.
     */
    public String description, date, dateSn;

    /**
     * Not set by the field constructor, so new records start at 0 unless it is assigned.
     */
    public int upload;

    public LogDataDao() {

    }

    public LogDataDao(int bomb, int bombFunction, int mode, int power, int mouth, float singleTime, float totalTime, String description, String date, String dateSn) {
        this.bomb = bomb;
        this.bombFunction = bombFunction;
        this.mode = mode;
        this.power = power;
        this.mouth = mouth;
        this.singleTime = singleTime;
        this.totalTime = totalTime;
        this.description = description;
        this.date = date;
        this.dateSn = dateSn;
    }

    public static final String createTableSql = "CREATE TABLE LogDataSQL (" +
            idColumn + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            "bomb INTEGER, " +
            "bombFunction INTEGER, " +
            "mode INTEGER, " +
            "power INTEGER, " +
            "mouth INTEGER, " +
            "singleTime REAL, " +
            "totalTime REAL, " +
            "description TEXT, " +
            "date TEXT, " +
            "dateSn TEXT, " +
            "upload INTEGER " +
            ")";

    public LogDataDao(Context c) {
        super(c, "LogDataSQL", createTableSql, "date ASC ");
    }

    @Override
    public ContentValues toValues(Object obj) {
        return toContentValues((LogDataDao) obj);
    }

    @Override
    public Object readRow(Cursor c) {
        return parseRecord(c);
    }

    /**
     * Same pattern as the other parsers: the id is read outside the try and the rest inside, so an
     * IllegalStateException partway through leaves the later fields at 0 or null.
     */
    public LogDataDao parseRecord(Cursor c) {
        LogDataDao r = new LogDataDao();
        r.id = c.getLong(c.getColumnIndex(idColumn));
        try {
            r.bomb = c.getInt(c.getColumnIndex("bomb"));
            r.bombFunction = c.getInt(c.getColumnIndex("bombFunction"));
            r.mode = c.getInt(c.getColumnIndex("mode"));
            r.power = c.getInt(c.getColumnIndex("power"));
            r.mouth = c.getInt(c.getColumnIndex("mouth"));
            r.singleTime = c.getFloat(c.getColumnIndex("singleTime"));
            r.totalTime = c.getFloat(c.getColumnIndex("totalTime"));
            r.description = c.getString(c.getColumnIndex("description"));
            r.date = c.getString(c.getColumnIndex("date"));
            r.dateSn = c.getString(c.getColumnIndex("dateSn"));
            r.upload = c.getInt(c.getColumnIndex("upload"));
        } catch (IllegalStateException ise) {
        }
        return r;
    }

    /**
     * The marker is bound as text; the column's INTEGER affinity makes SQLite compare it as a
     * number, so "0" matches rows whose upload is 0.
     */
    public List<LogDataDao> findByUpload(String uploadNum) {
        return findList("upload=?", new String[]{uploadNum});
    }

    /**
     * BETWEEN includes both ends, so rows dated exactly date1 or date2 are returned.
     */
    public List<LogDataDao> findByDateRange(String date1, String date2) {
        return findList("date BETWEEN ? AND ?", new String[]{date1, date2});
    }

    public void saveRecord(LogDataDao obj) {
        // upsertOn completes the clause to "date=? AND description=? AND mouth=?" with three
        // values; e.g. mouth 3 is bound as "3", and a matching row is overwritten in full, upload
        // included.
        upsertOn(obj, "date=? AND description=? AND mouth", new String[]{obj.date, obj.description, obj.mouth + ""});
    }

    /**
     * Leaves out id, so saves never change a row's id; upload is written as well, so a save
     * replaces the stored marker with the object's value.
     */
    public ContentValues toContentValues(LogDataDao obj) {
        ContentValues values = new ContentValues();
        values.put("bomb", obj.bomb);
        values.put("bombFunction", obj.bombFunction);
        values.put("mode", obj.mode);
        values.put("power", obj.power);
        values.put("mouth", obj.mouth);
        values.put("singleTime", obj.singleTime);
        values.put("totalTime", obj.totalTime);
        values.put("description", obj.description);
        values.put("date", obj.date);
        values.put("dateSn", obj.dateSn);
        values.put("upload", obj.upload);
        return values;
    }
}
