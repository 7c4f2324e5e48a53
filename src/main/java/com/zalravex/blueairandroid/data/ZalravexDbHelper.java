/*
 * Defines the schema of zalravex.db as CREATE TABLE strings and hands them to SQLiteOpenHelper,
 * which calls onCreate when the file has no schema yet and onUpgrade when its stored version is
 * below DATABASE_VERSION. onCreate builds all seven tables, while onUpgrade drops and rebuilds
 * only the tables that changed, discarding their rows. The version checks in onUpgrade are
 * separate ifs, not else-ifs, so an old database runs through every later block in turn. A schema
 * change needs both a higher DATABASE_VERSION and a matching oldVersion block.
 */
package com.zalravex.blueairandroid.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zalravex.blueairandroid.utilities.Log;

/**
 * Opens zalravex.db and builds or rebuilds its tables. No upgrade step ever drops the users table,
 * so user rows survive every schema version change.
 */
public class ZalravexDbHelper extends SQLiteOpenHelper {
    protected static final String LOG_TAG = ZalravexDbHelper.class.getSimpleName();

    // If you change the database schema, you must increment the database version.
    static final int DATABASE_VERSION = 11;
    static final int DATABASE_VERSION_BREEZOMETER = 10;
    static final String DATABASE_NAME = "zalravex.db";
    /**
     * Each reading row belongs to one devices row through device_id, and every other column may be
     * null.
     */
    final String SQL_CREATE_DEVICE_DATA_TABLE = "CREATE TABLE device_data (" +
              "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
              "device_id INTEGER NOT NULL, " +
              "date INTEGER, " +
              "voc REAL, " +
              "temperature REAL, " +
              "parts_per_million REAL, " +
              "humidity REAL, " +
              "co2 REAL, " +
              "all_pollution REAL, " +
              "aggregation INTEGER, " +
              // Set up the device_id column as a foreign key to device table.
              " FOREIGN KEY (device_id) REFERENCES devices (_id) );";
    final String SQL_CREATE_LOCATION_DATA_TABLE = "CREATE TABLE location_data (" +
              "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
              "location_id INTEGER NOT NULL, " +
              "date INTEGER, " +
              "O3 REAL, " +
              "temperature REAL, " +
              "temperature_min REAL, " +
              "temperature_max REAL, " +
              "parts_per_million_25 REAL, " +
              "parts_per_million_10 REAL, " +
              "humidity REAL, " +
              "CO REAL, " +
              "weather TEXT, " +
              "aqi REAL, " +
              "aqi_category TEXT, " +
              "NO2 REAL, " +
              "SO2 REAL, " +
              "aggregation INTEGER, " +
              // Set up the location_id column as a foreign key to location table.
              " FOREIGN KEY (location_id) REFERENCES locations (_id) );";
    /**
     * users has two identifiers: the integer _id that the other tables reference, and the text
     * user_id, which is required and unique, so a second row with the same user_id breaks the
     * UNIQUE constraint. Without AUTOINCREMENT, SQLite may reuse the highest _id after that row is
     * deleted.
     */
    final String SQL_CREATE_USER_TABLE = "CREATE TABLE users (" +
              "_id INTEGER PRIMARY KEY," +
              "name TEXT, " +
              "last_name TEXT, " +
              "language TEXT, " +
              "user_permission TEXT, " +
              "user_role TEXT, " +
              "user_id TEXT  UNIQUE NOT NULL, " +
              "login TEXT, " +
              "password TEXT, " +
              "phone TEXT, " +
              "confirmed INTEGER, " +
              "create_date INTEGER, " +
              "last_access_date INTEGER  );";
    /**
     * devices.user_id is an INTEGER that points at users._id, not at the text users.user_id; uuid
     * and mac_address are required.
     */
    final String SQL_CREATE_DEVICE_TABLE = "CREATE TABLE devices (" +
              "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
              "user_id INTEGER NOT NULL, " +
              "uuid TEXT NOT NULL, " +
              "timezone TEXT, " +
              "name TEXT, " +
              "model TEXT, " +
              "firmware TEXT, " +
              "mcu_firmware TEXT, " +
              "mac_address TEXT NOT NULL, " +
              "last_sync_date INTEGER, " +
              "install_date INTEGER, " +
              "init_usage_period INTEGER, " +
              "compatibility TEXT, " +
              "status TEXT, " +
              "s_led_brightness TEXT, " +
              "s_fan_speed TEXT, " +
              "s_childlock TEXT, " +
              "s_auto TEXT, " +
              "s_linked_device TEXT, " +
              "s_location TEXT, " +
              "is_aware TEXT, " +
              "n_fan_speed TEXT, " +
              "n_led_brightness TEXT, " +
              "n_active TEXT, " +
              "n_brightness_jobid TEXT, " +
              "n_days_of_the_week TEXT, " +
              "n_end_time TEXT, " +
              "n_start_time TEXT, " +
              "n_fan_jobid TEXT, " +
              "display_order INTEGER, " +
              "filter_type TEXT, " +
              "filter_usage TEXT, " +
              "last_calib_date INTEGER, " +
              "aim_serial_number TEXT, " +
              "aim_update_date INTEGER, " +
              // Set up the user_id column as a foreign key to user table.
              " FOREIGN KEY (user_id) REFERENCES users (_id) );";
    /**
     * locations has no foreign keys of its own; location_data rows point at its _id.
     */
    final String SQL_CREATE_LOCATION_TABLE = "CREATE TABLE locations (" +
              "_id INTEGER PRIMARY KEY, " +
              "latitude TEXT, " +
              "longitude TEXT, " +
              "city_name TEXT, " +
              "city_name_cn TEXT, " +
              "station_name TEXT, " +
              "station_id TEXT, " +
              "region TEXT, " +
              "country TEXT, " +
              "provider TEXT  );";
    // Create a table for favourite stations.
    final String SQL_CREATE_USER_STATION_MAP_TABLE = "CREATE TABLE favourite_station (" +
              "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
              "user_id INTEGER NOT NULL, " +
              "station_id TEXT NOT NULL, " +
              "display_order INTEGER, " +
              // Set up the user_id column as a foreign key to user table.
              " FOREIGN KEY (user_id) REFERENCES users (_id)  );";
    // Create a table to store user's address.
    final String SQL_CREATE_USER_ADDRESS_TABLE = "CREATE TABLE user_address (" +
              "user_id INTEGER PRIMARY KEY, " +
              "street_address TEXT, " +
              "zip_code INTEGER, " +
              "address_area TEXT, " +
              "address_city TEXT, " +
              "address_country TEXT, " +
              // Set up the user_id column as a foreign key to user table.
              " FOREIGN KEY (user_id) REFERENCES users (_id)  );";

    public ZalravexDbHelper(Context context) {
        // Opens the standard file at the current DATABASE_VERSION.
        this(context, DATABASE_NAME);
    }

    public ZalravexDbHelper(Context context, String dbName) {
        // Opens another file name, still at DATABASE_VERSION, and null selects the default cursor
        // factory.
        this(context, dbName, null, DATABASE_VERSION);
    }

    public ZalravexDbHelper(Context context, String dbName, SQLiteDatabase.CursorFactory factory, int version) {
        // SQLiteOpenHelper rejects a version below 1. A version lower than the stored one goes to
        // onDowngrade, which this class leaves to the base class, and that throws.
        super(context, dbName, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // Each parent table is created before the tables that reference it: users, then devices
        // and device_data, then locations and location_data, then favourite_station and
        // user_address.
        sqLiteDatabase.execSQL(SQL_CREATE_USER_TABLE);
        sqLiteDatabase.execSQL(SQL_CREATE_DEVICE_TABLE);
        sqLiteDatabase.execSQL(SQL_CREATE_DEVICE_DATA_TABLE);
        sqLiteDatabase.execSQL(SQL_CREATE_LOCATION_TABLE);
        sqLiteDatabase.execSQL(SQL_CREATE_LOCATION_DATA_TABLE);
        sqLiteDatabase.execSQL(SQL_CREATE_USER_STATION_MAP_TABLE);
        // user_address uses user_id as its primary key, so a user has at most one address row;
        // this is the only place that creates it.
        sqLiteDatabase.execSQL(SQL_CREATE_USER_ADDRESS_TABLE);
    }

    /**
     * Rebuilt tables lose all their rows. For example, oldVersion 8 skips the < 4 and < 5 blocks,
     * then runs < 9, < 10 and < 11, so it rebuilds devices twice and locations, location_data and
     * favourite_station once.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // We default to dropping existing data!
        Log.d(LOG_TAG, "oldVersion: " + String.valueOf(oldVersion) + " newVersion: " + String.valueOf(newVersion));
        // A database this old enters every later block too, so the location_data built here is
        // dropped again by the < 10 block.
        if (oldVersion < 4) {
            db.execSQL("DROP TABLE IF EXISTS " + "device_data");
            db.execSQL("DROP TABLE IF EXISTS " + "location_data");
            db.execSQL(SQL_CREATE_DEVICE_DATA_TABLE);
            db.execSQL(SQL_CREATE_LOCATION_DATA_TABLE);
        }
        // DROP TABLE IF EXISTS makes each step harmless when a table is absent, including cities,
        // which no current schema creates.
        if (oldVersion < 5) {
            db.execSQL("DROP TABLE IF EXISTS " + "locations");
            db.execSQL(SQL_CREATE_LOCATION_TABLE);
            // Drop the old cities table if it exists.
            db.execSQL("DROP TABLE IF EXISTS " + "cities");
        }
        // Any oldVersion below 9 rebuilds devices here and again in the < 11 block, and ends with
        // the same schema either way.
        if (oldVersion < 9) {
            db.execSQL("DROP TABLE IF EXISTS " + "devices");
            db.execSQL(SQL_CREATE_DEVICE_TABLE);
        }
        // For oldVersion 5 to 9, this is the only block that touches the location tables and
        // favourite stations.
        if (oldVersion < 10) {
            db.execSQL("DROP TABLE IF EXISTS " + "locations");
            db.execSQL("DROP TABLE IF EXISTS " + "location_data");
            db.execSQL("DROP TABLE IF EXISTS " + "favourite_station");
            db.execSQL(SQL_CREATE_LOCATION_TABLE);
            db.execSQL(SQL_CREATE_LOCATION_DATA_TABLE);
            db.execSQL(SQL_CREATE_USER_STATION_MAP_TABLE);
        }
        // A version 10 database reaches only this block, so only devices is rebuilt and users,
        // device_data and the location tables keep their rows.
        if (oldVersion < 11) {
            db.execSQL("DROP TABLE IF EXISTS " + "devices");
            db.execSQL(SQL_CREATE_DEVICE_TABLE);
        }
    }
}
