/*
 * Maps rows of the DescriptionSQL table, each pairing a tag id with a name, and returns them
 * sorted by tag_id. The same class serves as the row object, built with a tag id and a name, and
 * as the accessor, built with a Context; only the Context form can query or save.
 */
package com.jaltelin.tnbo.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.io.Serializable;

/**
 * 自定义描述表
 */
public class DescriptionDao extends BaseDao implements Serializable {

    public String tagId, name;

    public DescriptionDao() {

    }

    public DescriptionDao(String tagId, String name) {
        this.tagId = tagId;
        this.name = name;
    }

    /**
     * Run by DatabaseHelper.onCreate only when the database file is first created; later edits
     * here do not change an existing table.
     */
    public static final String createTableSql = "CREATE TABLE DescriptionSQL (" +
            idColumn + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            "tag_id TEXT, " +
            "name TEXT " +
            ")";

    public DescriptionDao(Context c) {
        super(c, "DescriptionSQL", createTableSql, "tag_id ASC ");
    }

    @Override
    public ContentValues toValues(Object obj) {
        return toContentValues((DescriptionDao) obj);
    }

    @Override
    public Object readRow(Cursor c) {
        return parseRecord(c);
    }

    /**
     * The id is read outside the try, so a failure there propagates; an IllegalStateException
     * while reading tag_id or name leaves the unread fields null.
     */
    public DescriptionDao parseRecord(Cursor c) {
        DescriptionDao r = new DescriptionDao();
        r.id = c.getLong(c.getColumnIndex(idColumn));
        try {
            r.tagId = c.getString(c.getColumnIndex("tag_id"));
            r.name = c.getString(c.getColumnIndex("name"));
        } catch (IllegalStateException ise) {
        }
        return r;
    }

    /**
     * Returns null when no row has this tag id.
     */
    public DescriptionDao findByTagId(String tagId) {
        return (DescriptionDao) findFirst("tag_id=?", new String[]{tagId});
    }

    /**
     * Updates the row with the same tag_id if there is one, otherwise inserts. Errors reach the
     * caller.
     */
    public void saveByTagId(DescriptionDao obj) {
        upsertValue(obj, "tag_id", obj.tagId);
    }

    /**
     * Leaves out id, so an insert gets a new autoincrement id and an update keeps the row's
     * existing one.
     */
    public ContentValues toContentValues(DescriptionDao obj) {
        ContentValues values = new ContentValues();
        values.put("tag_id", obj.tagId);
        values.put("name", obj.name);
        return values;
    }

}
