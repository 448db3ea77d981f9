/*
 * Generic SQLite access for one table per database file. A subclass supplies the table name, its
 * CREATE statement, a sort clause and the two mappings toValues and readRow. The Context
 * constructor opens the database through the inner DatabaseHelper, which creates the table on
 * first use. Queries run through findList and findFirst, which sort by orderBy and turn each row
 * into an object with readRow. Saves go through upsertOn, which looks for rows matching a key
 * clause and then either updates them through updateRow or inserts a new row.
 */
package com.jaltelin.tnbo.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseDao<E> {

    /**
     * Column name shared by the subclass CREATE statements and row parsers; those statements are
     * built when each subclass is initialized, so changing this value later does not alter table
     * definitions already built.
     */
    public static String idColumn = "id";

    public Context context;

    /**
     * Stays null for instances made with the no-argument constructor, so only Context-built
     * objects can run queries.
     */
    public SQLiteDatabase db;

    /**
     * Used as the ORDER BY of findList and findFirst; null leaves the row order to SQLite.
     */
    public String orderBy;

    /**
     * Row id filled in by the subclass parsers; DescriptionDao and LogDataDao leave it out of
     * toValues, so inserts get their id from the autoincrement column.
     */
    public long id = 0l;

    private String tableName;

    public abstract ContentValues toValues(E obj);

    /**
     * Used by subclasses to build plain value objects; no database is opened.
     */
    public BaseDao() {

    }

    public List<E> findAll() {
        return findList(null, null);
    }

    /**
     * Null where and whereArgs select every row; each row is cast to E unchecked, so a wrong type
     * from readRow only fails where the element is used.
     */
    public List<E> findList(String where, String[] whereArgs) {
        List<E> list = new ArrayList<E>();
        try {
            Cursor c = db.query(tableName, null, where, whereArgs, null, null, orderBy, null);
            while (c.moveToNext()) {
                list.add((E) readRow(c));
            }
            c.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    public void upsertValue(E obj, String keyColumn, String value) {
        upsertOn(obj, keyColumn, new String[]{value});
    }

    // The key clause gets "=?" appended for its last column. A failed save, such as a null key
    // value, reaches the caller.
    public void upsertOn(E obj, String keys, String[] values) {
        try {
            Cursor c = db.query(tableName, null, keys + "=?", values,
                    null, null, null, null);
            // On a match the update reuses the same clause and values, so every matching row is
            // overwritten with obj's fields, not just the first.
            if (c.getCount() > 0) {
                updateRow(obj, keys, values);
            } else {
                db.insertOrThrow(tableName, null, toValues(obj));
            }
            c.close();
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Also appends "=?" to whereClause, so the clause must end in a bare column name; returns true
     * when at least one row changed.
     */
    public boolean updateRow(E obj, String whereClause, String[] whereArgs) {
        return db.update(tableName, toValues(obj), whereClause + "=?", whereArgs) > 0;
    }

    public abstract E readRow(Cursor c);

    /**
     * Returns null when no row matches; with several matches, the first in orderBy order wins.
     */
    public E findFirst(String where, String[] whereArgs) {
        E obj = null;
        Cursor cursor = db.query(tableName, null, where, whereArgs,
                null, null, orderBy, null);
        if (cursor.moveToFirst()) {
            obj = (E) readRow(cursor);
        }
        cursor.close();
        return obj;
    }

    /**
     * getWritableDatabase runs DatabaseHelper.onCreate when the file is new, so the table exists
     * before any query.
     */
    public BaseDao(Context c, String tn, String createSql, String orderBy) {
        context = c;
        tableName = tn;
        this.orderBy = orderBy;
        try {
            DatabaseHelper helper = new DatabaseHelper(c,
                    tableName, createSql);
            db = helper.getWritableDatabase();
        } catch (Exception e) {

        }
    }

    /**
     * Keeps one database file per table, named after the table with .db appended, at schema
     * version 1.
     */
    public class DatabaseHelper extends SQLiteOpenHelper {

        private String createSql, tableName;

        public DatabaseHelper(Context context, String name,
                              SQLiteDatabase.CursorFactory cursorFactory, int version) {
            super(context, name, cursorFactory, version);
        }

        public DatabaseHelper(Context c, String tn, String ddl) {
            this(c, tn + ".db", null, 1);
            tableName = tn;
            createSql = ddl;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(createSql);
        }

        /**
         * Runs only when a higher version than the stored one is passed to the helper, which the
         * fixed version 1 here never does; it drops the table and all its rows before recreating
         * it.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion,
                              int newVersion) {
            db.execSQL("DROP TABLE IF EXISTS " + tableName);
            onCreate(db);
        }
    }
}
