package com.zalravex.blueairandroid.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.zalravex.blueairandroid.data.CommonData.DataAggregation;
import com.zalravex.blueairandroid.device.DeviceUtils;
import com.zalravex.blueairandroid.models.BAStationData;
import com.zalravex.blueairandroid.services.AuthService;

/**
 * The provider of demo mode: the same tables under the demo authority, in their own file, holding
 * the demo account (user row 1), its devices and their readings, and its favourite station.
 * Whenever the file has no user row (new, or cleared by a log out) the demo data is written anew,
 * dated up to now, so the next demo login finds it.
 */
public class ZalravexDemoProvider extends ZalravexProvider {

	static final String DATABASE_NAME = "zalravex_demo.db";
	static final String DEMO_STATION_ID = "2026356";

	// uuid, name, model, compatibility, firmware, fan speed, mode, brightness, child lock,
	// linked device, filter usage (days left), sensor base values (pm, voc, co2, tmp, hum)
	private static final Object[][] DEVICES = {
			{DeviceUtils.DEMO_DEVICE_LEARNING_UUID, "Living room", "Aware", "aware", "1.4.2", null, null, "3", null,
					null, null, new double[]{8, 220, 620, 21.5, 42}},
			{"2507576707302A7D", "Bedroom", "Sense+", "sense", "1.2.8", "2", "auto", "2", "0",
					DeviceUtils.DEMO_DEVICE_LEARNING_UUID, "124", null},
			{"2507576707303B41", "Kitchen", "Classic 05", "classic_05", "2.1.0", "1", "manual", "4", "1",
					null, "37", new double[]{14, 300, 0, 22.5, 38}},
	};

	private ZalravexDbHelper mDemoDbHelper;

	@Override
	protected String getAuthority() {
		return ZalravexContract.CONTENT_AUTHORITY_DEMO;
	}

	@Override
	protected ZalravexDbHelper createDatabase() {
		mDemoDbHelper = new ZalravexDbHelper(getContext(), DATABASE_NAME);
		return mDemoDbHelper;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		fillIfNoUser();
		return super.query(uri, projection, selection, selectionArgs, sortOrder);
	}

	private synchronized void fillIfNoUser() {
		SQLiteDatabase db = mDemoDbHelper.getWritableDatabase();
		if (DatabaseUtils.queryNumEntries(db, "users") > 0) {
			return;
		}
		long now = System.currentTimeMillis() / 1000 / 300 * 300;
		db.beginTransaction();
		try {
			for (String table : new String[]{"device_data", "devices", "location_data", "favourite_station",
					"locations", "user_address"}) {
				db.delete(table, null, null);
			}
			ContentValues user = new ContentValues();
			user.put("_id", 1);
			user.put("user_id", "0");
			user.put("login", AuthService.DEMO_USER);
			user.put("name", "Demo");
			user.put("last_name", "User");
			user.put("language", "en");
			user.put("confirmed", 1);
			user.put("create_date", now);
			user.put("last_access_date", now);
			db.insert("users", null, user);

			for (int k = 0; k < DEVICES.length; k++) {
				long deviceKey = db.insert("devices", null, device(k, DEVICES[k], now));
				double[] base = (double[]) DEVICES[k][11];
				// 5-minute readings for the last week (the newest one as the latest reading), then
				// 12-hour readings back to a month
				for (long t = now; base != null && t > now - 31 * 86400L; t -= t > now - 7 * 86400L ? 300 : 43200) {
					ContentValues v = new ContentValues();
					v.put("device_id", deviceKey);
					v.put("date", t);
					v.put("parts_per_million", wave(t, base[0], base[0] / 2, k));
					v.put("voc", wave(t, base[1], base[1] / 3, k + 1));
					if (base[2] > 0) {
						v.put("co2", wave(t, base[2], base[2] / 4, k + 2));
					}
					v.put("temperature", wave(t, base[3], 1.2, k + 3));
					v.put("humidity", wave(t, base[4], 6, k + 4));
					v.put("aggregation", (t == now ? DataAggregation.FASTEST : DataAggregation.MONTH).getValue());
					db.insert("device_data", null, v);
				}
			}

			ContentValues location = new ContentValues();
			location.put("station_id", DEMO_STATION_ID);
			location.put("latitude", "59.336834733264546");
			location.put("longitude", "8.062352240085602");
			location.put("city_name", "Telemark");
			location.put("station_name", "Telemark");
			location.put("country", "Norway");
			location.put("provider", "BM");
			long locationKey = db.insert("locations", null, location);
			ContentValues favourite = new ContentValues();
			favourite.put("user_id", 1);
			favourite.put("station_id", DEMO_STATION_ID);
			favourite.put("display_order", 0);
			db.insert("favourite_station", null, favourite);
			// the latest reading, then one a day over the month
			long hour = now / 3600 * 3600;
			db.insert("location_data", null, stationData(locationKey, hour, DataAggregation.FASTEST));
			for (int d = 0; d < 31; d++) {
				db.insert("location_data", null, stationData(locationKey, hour - d * 86400L, DataAggregation.MONTH));
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	private static ContentValues device(int order, Object[] d, long now) {
		ContentValues v = new ContentValues();
		v.put("user_id", 1);
		v.put("uuid", (String) d[0]);
		v.put("name", (String) d[1]);
		v.put("model", (String) d[2]);
		v.put("compatibility", (String) d[3]);
		v.put("firmware", (String) d[4]);
		v.put("mcu_firmware", "1.0.3");
		v.put("mac_address", ((String) d[0]).substring(4).replaceAll("(..)(?!$)", "$1:"));
		v.put("timezone", "Europe/Oslo");
		v.put("status", "ok");
		v.put("is_aware", "aware".equals(d[3]) ? "1" : "0");
		v.put("s_location", "Home");
		v.put("s_fan_speed", (String) d[5]);
		v.put("s_auto", (String) d[6]);
		v.put("s_led_brightness", (String) d[7]);
		v.put("s_childlock", (String) d[8]);
		v.put("s_linked_device", (String) d[9]);
		v.put("n_active", "0");
		v.put("filter_type", d[10] != null ? "row" : null);
		v.put("filter_usage", (String) d[10]);
		// the learning demo device is on its first day
		long inUse = order == 0 ? 86400L : 200 * 86400L;
		v.put("init_usage_period", inUse);
		v.put("install_date", now - inUse);
		v.put("last_calib_date", now - inUse);
		v.put("last_sync_date", now);
		v.put("display_order", order);
		return v;
	}

	private static ContentValues stationData(long locationKey, long t, DataAggregation aggregation) {
		float pm25 = (float) wave(t, 9, 4, 0);
		float pm10 = Math.round(pm25 * 16) / 10f;
		float o3 = (float) wave(t, 55, 15, 1);
		float no2 = (float) wave(t, 12, 5, 2);
		float so2 = (float) wave(t, 1.5, 0.5, 3);
		float co = (float) wave(t, 0.25, 0.06, 4);
		double temperature = wave(t, 8, 5, 5);
		ContentValues v = new ContentValues();
		v.put("location_id", locationKey);
		v.put("date", t);
		v.put("parts_per_million_25", pm25);
		v.put("parts_per_million_10", pm10);
		v.put("O3", o3);
		v.put("NO2", no2);
		v.put("SO2", so2);
		v.put("CO", co);
		v.put("aqi", BAStationData.getCalculatedAQI(o3, so2, pm25, pm10, co, no2));
		v.put("temperature", temperature);
		v.put("temperature_min", temperature - 3);
		v.put("temperature_max", temperature + 3);
		v.put("humidity", wave(t, 70, 12, 6));
		v.put("aggregation", aggregation.getValue());
		return v;
	}

	/**
	 * A reading that follows the time of day and of the week, to one decimal; never below zero.
	 */
	private static double wave(long t, double base, double amp, int phase) {
		double value = base + amp * Math.sin(2 * Math.PI * (t % 86400) / 86400 + phase)
				+ amp * 0.4 * Math.sin(2 * Math.PI * (t % 604800) / 604800 + phase);
		return Math.max(0, Math.round(value * 10) / 10.0);
	}
}
