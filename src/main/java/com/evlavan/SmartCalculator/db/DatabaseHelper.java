/*
 * Defines the SQLite schema for a single deposit table, which the Android open helper creates on
 * first use and rebuilds when the version number rises.
 */
package com.evlavan.SmartCalculator.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "smarat_calculator.db";
    /**
     * Raising this number makes the framework call onUpgrade on databases already on the device.
     */
    private static final int DATABASE_VERSION = 1;
    public static final String TABLE_NAME = "deposit_info";
    public static final String COLUMN_ID = "id";
    public static final String COLUMN_PRINCIPAL = "principal";
    public static final String COLUMN_RATE = "rate";
    public static final String COLUMN_PERIOD = "period";
    public static final String COLUMN_START_DATE = "start_date";
    public static final String COLUMN_TYPE = "type";

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // SQLite assigns the id, while start_date and type are stored as free text, so their
        // format is set entirely by whoever writes the rows.
        String createTable = "CREATE TABLE " + TABLE_NAME + " (" +
                COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                COLUMN_PRINCIPAL + " REAL, " +
                COLUMN_RATE + " REAL, " +
                COLUMN_PERIOD + " INTEGER, " +
                COLUMN_START_DATE + " TEXT, " +
                COLUMN_TYPE + " TEXT)";
        db.execSQL(createTable);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Dropping before recreating discards every stored row on upgrade, whatever oldVersion and
        // newVersion are.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(db);
    }
}
