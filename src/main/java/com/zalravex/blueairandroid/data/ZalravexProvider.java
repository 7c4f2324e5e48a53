/*
 * Exposes the app's SQLite tables (users, devices, device_data, locations, location_data,
 * favourite_station, user_address) through the ContentProvider API. onCreate creates the database
 * helper and builds a UriMatcher for getAuthority(). After that, getType, query, insert,
 * bulkInsert, update and delete each match the URI to an integer code and switch on it. Each case
 * either reads or writes one table directly or runs one of the static SQLiteQueryBuilder joins.
 * For nested URIs, the caller's selection is ANDed with a fixed key clause, and the key taken from
 * the URI is appended as the last argument. Writes notify the request URI and related URIs, and
 * some also send a notification from WearDataContentObserver that carries the written values as
 * query parameters.
 */
package com.zalravex.blueairandroid.data;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.zalravex.blueairandroid.Zalravex;
import com.zalravex.blueairandroid.services.AnalyticsService;
import com.zalravex.blueairandroid.utilities.ArrayUtils;
import com.zalravex.blueairandroid.utilities.Log;
import com.zalravex.blueairandroid.listeners.WearDataContentObserver;
import com.zalravex.blueairandroid.utilities.MiscUtils;
import com.github.salomonbrys.kodein.TypesKt;

import java.util.HashSet;
import java.util.Set;

/**
 * Content provider over the SQLite database from ZalravexDbHelper. Each URI pattern maps to a table
 * or a join, and writes notify the affected URIs so open cursors refresh.
 */
public class ZalravexProvider extends ContentProvider {

	/**
	 * Limits favourite_station rows to one user. getLocationsByUserFavourite and
	 * getFavouriteLocationsWithData append this clause after the caller's selection and add the
	 * user key as the last argument, so the final placeholder receives the key.
	 */
	public static final String sFavouritesUserKeySelection =
			"favourite_station.user_id = ?";

	/**
	 * Limits devices to one owner. The USERS_WITH_ID_DEVICES query and getUserDevicesWithData add
	 * it after the caller's selection, with the user key from the URI appended as the last
	 * argument.
	 */
	public static final String sDevicesUserKeySelection =
			"devices.user_id = ?";

	/**
	 * Limits device_data to one device. The DEVICES_WITH_ID_DATA branches of both query and delete
	 * add it to the caller's selection.
	 */
	public static final String sDeviceDataDeviceKeySelection =
			"device_data.device_id = ?";

	/**
	 * Limits location_data to one location. It is used only by the LOCATIONS_WITH_ID_DATA query.
	 */
	public static final String sLocationDataLocationKeySelection =
			"location_data.location_id = ?";

	// user table id selection
	private static final String sUserIdSelection =
			"users._id = ? ";
	// devices table id selection
	private static final String sDevicesIdSelection =
			"devices._id = ? ";
	// device data table data id selection
	private static final String sDeviceDataIdSelection =
			"device_data._id = ? ";
	// locations table id selection
	private static final String sLocationsIdSelection =
			"locations._id = ? ";
	// location data table data id selection
	private static final String sLocationDataIdSelection =
			"location_data._id = ? ";
	// favourite station table id selection
	private static final String sFavouritesIdSelection =
			"favourite_station._id = ? ";

	/**
	 * Assigned in onCreate from getAuthority(), so every method that calls match depends on
	 * onCreate having run first.
	 */
	protected UriMatcher sUriMatcher;

	/**
	 * Match codes returned by sUriMatcher. The hundreds digit groups them by root path: 1xx users,
	 * 2xx devices, 3xx locations, 4xx the two data tables, 6xx favourites.
	 */
	static final int USERS = 100;
	static final int USERS_WITH_ID = 101;
	static final int USERS_WITH_ID_DEVICES = 102;
	static final int USERS_WITH_ID_DEVICES_WITH_DATA = 103;
	static final int USERS_WITH_ID_LOCATIONS = 104;
	static final int USERS_WITH_ID_LOCATIONS_WITH_DATA = 105;
	static final int USERS_WITH_ID_ADDRESS_DATA = 106;	// treating user address as part of the user
	/**
	 * Top-level user_address path. insert, update, delete and getType handle it, but query has no
	 * case for it and throws UnsupportedOperationException.
	 */
	static final int USER_ADDRESS = 107;

	static final int DEVICES = 200;
	static final int DEVICES_WITH_ID = 201;
	static final int DEVICES_WITH_ID_DATA = 202;
	static final int DEVICES_DATA_WITH_ID = 203;
	/**
	 * Queried exactly like DEVICES but registered under its own path. Device inserts and deletes
	 * explicitly notify DeviceEntry.getContentStaticUri(), so cursors watching that URI can
	 * refresh separately from the devices URI.
	 */
	static final int DEVICES_STATIC = 204;

	static final int LOCATIONS = 300;
	static final int LOCATIONS_WITH_ID = 301;
	static final int LOCATIONS_WITH_ID_DATA = 302;
	static final int LOCATIONS_DATA_WITH_ID = 303;
	/**
	 * The query for this code ignores the id segment and returns the whole favourites-to-locations
	 * join.
	 */
	static final int LOCATIONS_WITH_FAVOURITES = 304;

	static final int DEVICE_DATA = 400;
	static final int LOCATION_DATA = 401;
	static final int FAVOURITE_STATION = 600;
	static final int FAVOURITE_STATION_WITH_ID = 601;

	/**
	 * Join builders shared by every instance and every query. Only their table expressions are
	 * set, in the static block below, so projection, selection, grouping and order are supplied on
	 * each call.
	 */
	private static final SQLiteQueryBuilder sLocationsByUserQueryBuilder = new SQLiteQueryBuilder();
	private static final SQLiteQueryBuilder sFavouriteLocationDataByUser = new SQLiteQueryBuilder();
	private static final SQLiteQueryBuilder sDevicesWithDataByUserQueryBuilder = new SQLiteQueryBuilder();
	private static final SQLiteQueryBuilder sDevicesByUserQueryBuilder = new SQLiteQueryBuilder();
	private static final SQLiteQueryBuilder sLocationWithFavourites = new SQLiteQueryBuilder();
	private static final SQLiteQueryBuilder sUserAddressDataByUser = new SQLiteQueryBuilder();

	static {
		sDevicesByUserQueryBuilder.setTables(
				"devices INNER JOIN users ON devices.user_id = users._id"
		);

		// Each device appears once per device_data row in this join. getUserDevicesWithData groups
		// by devices.uuid to return one row per device.
		sDevicesWithDataByUserQueryBuilder.setTables(
				"devices INNER JOIN users ON devices.user_id = users._id" +
						" INNER JOIN device_data ON devices._id = device_data.device_id"
		);

		// Uses the same join expression as sLocationWithFavourites. Because it is an inner join,
		// locations without a favourite_station row never appear.
		sLocationsByUserQueryBuilder.setTables(
				"favourite_station INNER JOIN locations ON favourite_station.station_id = locations.station_id"
		);

		sLocationWithFavourites.setTables(
				"favourite_station INNER JOIN locations ON favourite_station.station_id = locations.station_id"
		);

		// Three-way join where each favourite is repeated once per location_data row.
		// getFavouriteLocationsWithData groups by favourite_station.station_id to return one row
		// per station.
		sFavouriteLocationDataByUser.setTables(
				"favourite_station INNER JOIN locations ON favourite_station.station_id = locations.station_id" +
						" INNER JOIN location_data ON locations._id = location_data.location_id"
		);

		// Joining users lets sUserIdSelection, which tests users._id, pick the addresses belonging
		// to one user.
		sUserAddressDataByUser.setTables(
				"user_address INNER JOIN users ON user_address.user_id = users._id"
		);
	}

	/**
	 * Created by createDatabase() in onCreate. Every read and write in this class goes through its
	 * readable or writable database.
	 */
	private ZalravexDbHelper mZalravexDbHelper;

	/**
	 * Returns the favourite stations of the user keyed in the URI, joined to their locations.
	 * Example: if the URI yields user key 7 and the caller passes selection "x = ?" with args
	 * ["a"], the query runs "x = ? AND favourite_station.user_id = ?" with ["a", "7"].
	 * Placeholders bind by position, which is why the key is added after the caller's arguments.
	 */
	private Cursor getLocationsByUserFavourite(Uri uri, String[] projection,
											   String selection,
											   String[] selectionArgs,
											   String sortOrder) {
		final String userKey = ZalravexContract.UserEntry.getIdFromUri(uri);

		String selectionText = appendSelection(selection, sFavouritesUserKeySelection);
		String[] mergedSelectionArgs = ArrayUtils.addAll(selectionArgs, userKey);

		return sLocationsByUserQueryBuilder.query(mZalravexDbHelper.getReadableDatabase(),
				projection,
				selectionText,
				mergedSelectionArgs,
				null,
				null,
				sortOrder
		);
	}

	/**
	 * Returns every favourite_station row joined to its location. The uri parameter is not read,
	 * and no selection, grouping or order is applied.
	 */
	private Cursor getLocationsWithFavourites(Uri uri, String[] projection) {
		return sLocationWithFavourites.query(mZalravexDbHelper.getReadableDatabase(),
				projection,
				null,
				null,
				null,
				null,
				null
		);
	}

	/**
	 * Returns one row per device owned by the user keyed in the URI, joined with its data rows and
	 * grouped by devices.uuid. The rows are ordered by display_order ascending, and the sortOrder
	 * argument is not passed to the query.
	 */
	private Cursor getUserDevicesWithData(Uri uri, String[] projection,
										  String selection,
										  String[] selectionArgs,
										  String sortOrder) {
		final String userKey = ZalravexContract.UserEntry.getIdFromUri(uri);
		final String groupCursorByColumn = "devices.uuid";
		final String orderByColumn = "display_order ASC";

		String selectionText = appendSelection(selection, sDevicesUserKeySelection);
		String[] mergedSelectionArgs = ArrayUtils.addAll(selectionArgs, userKey);

		Cursor c = sDevicesWithDataByUserQueryBuilder.query(mZalravexDbHelper.getReadableDatabase(),
				projection,
				selectionText,
				mergedSelectionArgs,
				groupCursorByColumn,
				null,
				orderByColumn
		);

		return c;
	}

	/**
	 * Returns one row per favourite station of the user keyed in the URI, with location and
	 * location_data columns, grouped by station_id. Rows are ordered by display_order ascending;
	 * sortOrder is not passed on.
	 */
	private Cursor getFavouriteLocationsWithData(Uri uri, String[] projection,
																							 String selection,
																							 String[] selectionArgs,
																							 String sortOrder) {
		final String userKey = ZalravexContract.UserEntry.getIdFromUri(uri);
		final String groupCursorByColumn = "favourite_station.station_id";
		final String orderByColumn = "display_order ASC";

		String selectionText = appendSelection(selection, sFavouritesUserKeySelection);
		String[] mergedSelectionArgs = ArrayUtils.addAll(selectionArgs, userKey);

		Cursor c = sFavouriteLocationDataByUser.query(mZalravexDbHelper.getReadableDatabase(),
				projection,
				selectionText,
				mergedSelectionArgs,
				groupCursorByColumn,
				null,
				orderByColumn
		);

		return c;
	}

	/**
	 * Returns the address rows of the user keyed in the URI by filtering on users._id, which the
	 * join ties to user_address.user_id. No grouping or order is applied, and sortOrder is not
	 * used.
	 */
	private Cursor getUserAddressWithData(Uri uri, String[] projection,
										  String selection,
										  String[] selectionArgs,
										  String sortOrder) {
		final String userKey = ZalravexContract.UserEntry.getIdFromUri(uri);
		final String groupCursorByColumn = null;
		final String orderByColumn = null;

		String selectionText = appendSelection(selection, sUserIdSelection);
		String[] mergedSelectionArgs = ArrayUtils.addAll(selectionArgs, userKey);

		Cursor c = sUserAddressDataByUser.query(mZalravexDbHelper.getReadableDatabase(),
				projection,
				selectionText,
				mergedSelectionArgs,
				groupCursorByColumn,
				null,
				orderByColumn
		);

		return c;
	}

	static UriMatcher buildUriMatcher(String authority) {
		// NO_MATCH is supplied as the root of the tree.
		UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
		matcher.addURI(authority,
				"users",
				USERS);
		matcher.addURI(authority,
				"users" + "/*",
				USERS_WITH_ID);
		matcher.addURI(authority,
				"users" + "/*" + "/devices",
				USERS_WITH_ID_DEVICES);
		matcher.addURI(authority,
				"users" + "/*" + "/devices" + "/device_data",
				USERS_WITH_ID_DEVICES_WITH_DATA);
		matcher.addURI(authority,
				"users" + "/*" + "/locations",
				USERS_WITH_ID_LOCATIONS);
		matcher.addURI(authority,
				"users" + "/*" + "/locations" + "/location_data",
				USERS_WITH_ID_LOCATIONS_WITH_DATA);
		matcher.addURI(authority,
				"users" + "/*" + "/user_address",
				USERS_WITH_ID_ADDRESS_DATA);
		matcher.addURI(authority,
				"user_address",
				USER_ADDRESS);
		matcher.addURI(authority,
				"devices",
				DEVICES);
		matcher.addURI(authority,
				"devices" + "/*",
				DEVICES_WITH_ID);
		matcher.addURI(authority,
				"devices" + "/*" + "/device_data",
				DEVICES_WITH_ID_DATA);
		matcher.addURI(authority,
				"devices_static",
				DEVICES_STATIC);
		matcher.addURI(authority,
				"locations",
				LOCATIONS);
		matcher.addURI(authority,
				"locations" + "/*",
				LOCATIONS_WITH_ID);
		matcher.addURI(authority,
				"locations" + "/*" + "/location_data",
				LOCATIONS_WITH_ID_DATA);
		matcher.addURI(authority,
				"locations" + "/*" + "/favourite_station",
				LOCATIONS_WITH_FAVOURITES);
		matcher.addURI(authority,
				"device_data",
				DEVICE_DATA);
		matcher.addURI(authority,
				"device_data" + "/*",
				DEVICES_DATA_WITH_ID);
		matcher.addURI(authority,
				"location_data",
				LOCATION_DATA);
		matcher.addURI(authority,
				"location_data" + "/*",
				LOCATIONS_DATA_WITH_ID);
		matcher.addURI(authority,
				"favourite_station",
				FAVOURITE_STATION);
		matcher.addURI(authority,
				"favourite_station" + "/*",
				FAVOURITE_STATION_WITH_ID);
		return matcher;
	}

	/**
	 * Returning true reports that the provider loaded. The helper and the matcher must both be set
	 * here before any CRUD call arrives.
	 */
	@Override
	public boolean onCreate() {
		mZalravexDbHelper = createDatabase();
		sUriMatcher = buildUriMatcher(getAuthority());
		Log.d(LOG_TAG, "onCreate");
		return true;
	}

	static final String LOG_TAG = "ZalravexProvider";

	/**
	 * Overridable so a subclass can serve another authority; onCreate builds the matcher from this
	 * value, so URIs under a different authority match nothing.
	 */
	protected String getAuthority() {
		return "com.zalravex.blueairandroid.provider";
	}

	/**
	 * Overridable factory, so a subclass can supply its own helper bound to the provider's
	 * context.
	 */
	protected ZalravexDbHelper createDatabase() {
		return new ZalravexDbHelper(getContext());
	}

	/**
	 * The framework calls this with the manifest's provider info. The check below runs only when
	 * Java assertions are enabled.
	 */
	@Override
	public void attachInfo(Context context, ProviderInfo info) {
		super.attachInfo(context, info);

		// the authority declared for this provider must match getAuthority()
		assert(getAuthority().equals(info.authority));
	}

	/**
	 * Maps each match code to a MIME type: collection types for list paths and item types for
	 * single rows. Nested paths report the type of the rows they return; for example,
	 * users/<key>/devices/device_data reports the device collection type because the result has
	 * one row per device. LOCATIONS_WITH_FAVOURITES has no case here, so it throws like an unknown
	 * URI.
	 */
	@Override
	public String getType(Uri uri) {

		// Use the Uri Matcher to determine what kind of uri this is
		final int match = sUriMatcher.match(uri);

		switch (match) {
			case USERS_WITH_ID_LOCATIONS_WITH_DATA:
				return ZalravexContract.LocationEntry.getContentType();
			case FAVOURITE_STATION_WITH_ID:
				return ZalravexContract.FavouriteStationEntry.getContentItemType();
			case USERS_WITH_ID_LOCATIONS:
				return ZalravexContract.LocationEntry.getContentType();
			case USERS_WITH_ID_DEVICES_WITH_DATA:
				return ZalravexContract.DeviceEntry.getContentType();
			case USERS_WITH_ID_DEVICES:
				return ZalravexContract.DeviceEntry.getContentType();
			case LOCATIONS_WITH_ID_DATA:
				return ZalravexContract.LocationDataEntry.getContentType();
			case LOCATIONS_WITH_ID:
				return ZalravexContract.LocationEntry.getContentItemType();
			case DEVICES_WITH_ID_DATA:
				return ZalravexContract.DeviceDataEntry.getContentType();
			case DEVICES_WITH_ID:
				return ZalravexContract.DeviceEntry.getContentItemType();
			case DEVICE_DATA:
				return ZalravexContract.DeviceDataEntry.getContentType();
			case DEVICES_DATA_WITH_ID:
				return ZalravexContract.DeviceDataEntry.getContentItemType();
			case DEVICES_STATIC:
				return ZalravexContract.DeviceEntry.getContentType();
			case LOCATION_DATA:
				return ZalravexContract.LocationDataEntry.getContentType();
			case LOCATIONS_DATA_WITH_ID:
				return ZalravexContract.LocationDataEntry.getContentItemType();
			case FAVOURITE_STATION:
				return ZalravexContract.FavouriteStationEntry.getContentType();
			case DEVICES:
				return ZalravexContract.DeviceEntry.getContentType();
			case USERS_WITH_ID_ADDRESS_DATA:
				return ZalravexContract.UserAddressEntry.getContentType();
			case USERS_WITH_ID:
				return ZalravexContract.UserEntry.getContentItemType();
			case USERS:
				return ZalravexContract.UserEntry.getContentType();
			case USER_ADDRESS:
				return ZalravexContract.UserAddressEntry.getContentType();
			default:
				throw new UnsupportedOperationException("Unknown uri: " + uri);
		}
	}

	/**
	 * Cases for a whole table pass the caller's selection, args and sortOrder straight through.
	 * Cases for a single row by id drop the caller's selection and sort and bind only the id from
	 * the URI. The join cases delegate to the helper methods above.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// Here's the switch statement that, given a URI, will determine what kind of request it is,
		// and query the database accordingly.
		Cursor retCursor = null;
		switch (sUriMatcher.match(uri)) {
			// Only projection and sortOrder apply here; the caller's selection and args are
			// dropped.
			case USERS: {
				retCursor = mZalravexDbHelper.getReadableDatabase().query(
						"users",
						projection,
						null,
						null,
						null,
						null,
						sortOrder
				);
				break;
			}
			// The key from the URI is bound to users._id as the only argument, so at most the rows
			// with that _id are returned.
			case USERS_WITH_ID: {
				final String userKey = ZalravexContract.UserEntry.getIdFromUri(uri);
				String[] selectionKey = {userKey};
				retCursor = mZalravexDbHelper.getReadableDatabase().query(
						"users",
						projection,
						sUserIdSelection,
						selectionKey,
						null,
						null,
						null
				);
				break;
			}
			case DEVICES: {
				retCursor = mZalravexDbHelper.getReadableDatabase().query(
						"devices",
						projection,
						selection,
						selectionArgs,
						null,
						null,
						sortOrder
				);
				break;
			}
			// Same table and arguments as DEVICES. The difference is the notification URI set at
			// the end, which device inserts and deletes notify explicitly.
			case DEVICES_STATIC: {
				retCursor = mZalravexDbHelper.getReadableDatabase().query(
						"devices",
						projection,
						selection,
						selectionArgs,
						null,
						null,
						sortOrder
				);
				break;
			}
			case DEVICES_WITH_ID: {
				final String deviceKey = ZalravexContract.DeviceEntry.getIdFromUri(uri);
				String[] selectionKey = {deviceKey};
				retCursor = mZalravexDbHelper.getReadableDatabase().query(
						"devices",
						projection,
						sDevicesIdSelection,
						selectionKey,
						null,
						null,
						null
				);
				break;
			}
			// The device key from the URI goes after the caller's arguments, matching the clause
			// appendSelection places last.
			case DEVICES_WITH_ID_DATA: {
				final String deviceDataKey = ZalravexContract.DeviceEntry.getIdFromUri(uri);
				String selectionText = appendSelection(selection, sDeviceDataDeviceKeySelection);
				String[] selectionKey = ArrayUtils.addAll(selectionArgs, deviceDataKey);
				retCursor = mZalravexDbHelper.getReadableDatabase().query(
						"device_data",
						projection,
						selectionText,
						selectionKey,
						null,
						null,
						sortOrder
				);
				break;
			}
			case DEVICE_DATA: {
				retCursor = mZalravexDbHelper.getReadableDatabase().query(
						"device_data",
						projection,
						selection,
						selectionArgs,
						null,
						null,
						sortOrder
				);
				break;
			}
			case DEVICES_DATA_WITH_ID: {
				final String deviceDataKey = ZalravexContract.DeviceDataEntry.getIdFromUri(uri);
				String[] selectionKey = {deviceDataKey};
				retCursor = mZalravexDbHelper.getReadableDatabase().query(
						"device_data",
						projection,
						sDeviceDataIdSelection,
						selectionKey,
						null,
						null,
						null
				);
				break;
			}
			case LOCATIONS: {
				retCursor = mZalravexDbHelper.getReadableDatabase().query(
						"locations",
						projection,
						selection,
						selectionArgs,
						null,
						null,
						sortOrder
				);
				break;
			}
			case LOCATIONS_WITH_ID: {
				final String locationKey =  ZalravexContract.LocationEntry.getIdFromUri(uri);
				String[] selectionKey = {locationKey};
				retCursor = mZalravexDbHelper.getReadableDatabase().query(
						"locations",
						projection,
						sLocationsIdSelection,
						selectionKey,
						null,
						null,
						null
				);
				break;
			}
			// This is the only case that checks for null before merging. With selection and args
			// both null, it runs "location_data.location_id = ?" with just [key].
			case LOCATIONS_WITH_ID_DATA: {
				final String locationDataKey =  ZalravexContract.LocationEntry.getIdFromUri(uri);
				final String selectionText = selection != null ?
						appendSelection(selection, sLocationDataLocationKeySelection) :
						sLocationDataLocationKeySelection;
				final String[] selectionKey = selectionArgs != null ?
						ArrayUtils.addAll(selectionArgs, locationDataKey) :
						new String[] { locationDataKey };
				retCursor = mZalravexDbHelper.getReadableDatabase().query(
						"location_data",
						projection,
						selectionText,
						selectionKey,
						null,
						null,
						sortOrder
				);
				break;
			}
			// The id segment is not used; see getLocationsWithFavourites.
			case LOCATIONS_WITH_FAVOURITES: {
				retCursor = getLocationsWithFavourites(uri, projection);
				break;
			}
			case LOCATION_DATA: {
				retCursor = mZalravexDbHelper.getReadableDatabase().query(
						"location_data",
						projection,
						selection,
						selectionArgs,
						null,
						null,
						sortOrder
				);
				break;
			}
			case LOCATIONS_DATA_WITH_ID: {
				final String locationDataKey =  ZalravexContract.LocationDataEntry.getIdFromUri(uri);
				String[] selectionKey = {locationDataKey};
				retCursor = mZalravexDbHelper.getReadableDatabase().query(
						"location_data",
						projection,
						sLocationDataIdSelection,
						selectionKey,
						null,
						null,
						null
				);
				break;
			}
			case FAVOURITE_STATION_WITH_ID: {
				final String favouriteStationKey =  ZalravexContract.FavouriteStationEntry.getIdFromUri(uri);
				String[] selectionKey = {favouriteStationKey};
				retCursor = mZalravexDbHelper.getReadableDatabase().query(
						"favourite_station",
						projection,
						sFavouritesIdSelection,
						selectionKey,
						null,
						null,
						null
				);
				break;
			}
			case FAVOURITE_STATION: {
				retCursor = mZalravexDbHelper.getReadableDatabase().query(
						"favourite_station",
						projection,
						selection,
						selectionArgs,
						null,
						null,
						sortOrder
				);
				break;
			}
			// Rows always come back in display_order ascending; the caller's sortOrder is ignored.
			case USERS_WITH_ID_DEVICES: {
				final String userKey = ZalravexContract.UserEntry.getIdFromUri(uri);
				final String selectionText = appendSelection(selection, sDevicesUserKeySelection);
				final String[] selectionKey = ArrayUtils.addAll(selectionArgs, userKey);
				retCursor = mZalravexDbHelper.getReadableDatabase().query(
						"devices",
						projection,
						selectionText,
						selectionKey,
						null,
						null,
						"display_order ASC"
				);
				break;
			}
			case USERS_WITH_ID_DEVICES_WITH_DATA: {
				retCursor = getUserDevicesWithData(uri, projection, selection, selectionArgs, sortOrder);
				break;
			}
			case USERS_WITH_ID_LOCATIONS: {
				retCursor = getLocationsByUserFavourite(uri, projection, selection, selectionArgs, sortOrder);
				break;
			}
			case USERS_WITH_ID_ADDRESS_DATA: {
				retCursor = getUserAddressWithData(uri, projection, selection, selectionArgs, sortOrder);
				break;
			}

			case USERS_WITH_ID_LOCATIONS_WITH_DATA: {
				retCursor = getFavouriteLocationsWithData(uri, projection, selection, selectionArgs, sortOrder);
				break;
			}
			default:
				throw new UnsupportedOperationException("Query unknown uri: " + uri);
		}
		// Registering the request URI means a later notifyChange on this URI, from the write
		// methods below, reaches observers of this cursor.
		retCursor.setNotificationUri(getContext().getContentResolver(), uri);
		return retCursor;
	}

	/**
	 * Inserts into the table chosen by the URI. A non-positive row id is treated as failure and
	 * throws SQLException. On success, the method notifies the request URI and may also send a
	 * wear notification, then returns a URI built from the new row id.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		Log.d(LOG_TAG, "insert: uri = " + uri);

		final SQLiteDatabase db = mZalravexDbHelper.getWritableDatabase();
		final int match = sUriMatcher.match(uri);
		Uri returnUri;
		switch (match) {
			case USERS: {
				long _id = db.insert("users", null, values);
				// SQLiteDatabase.insert returns -1 on failure; this test also rejects 0.
				if ( _id > 0 )
					returnUri = ZalravexContract.UserEntry.buildUriWithId(_id);
				else
					throw new android.database.SQLException("Failed to insert row into " + uri);
				break;
			}
			case DEVICES: {
				long _id = db.insert("devices", null, values);
				if ( _id <= 0 ) {
					// Device insert failures are additionally reported through the
					// AnalyticsService instance fetched from Kodein, before the exception is
					// thrown.
					final AnalyticsService analyticsService = Zalravex.getKodein().Instance(TypesKt.TT(AnalyticsService.class), null);
					analyticsService.log(5, LOG_TAG, "insert device failed, _id = " + _id + ",  values = " + values);
					throw new android.database.SQLException("Failed to insert row into " + uri);
				}
				returnUri = ZalravexContract.DeviceEntry.buildUriWithId(_id);

				// Device inserts also notify the static devices URI, so DEVICES_STATIC cursors
				// refresh.
				getContext().getContentResolver().notifyChange(ZalravexContract.DeviceEntry.getContentStaticUri(), null);
				break;
			}
			case LOCATIONS: {
				long _id = db.insert("locations", null, values);
				if ( _id > 0 )
					returnUri = ZalravexContract.LocationEntry.buildUriWithId(_id);
				else
					throw new android.database.SQLException("Failed to insert row into " + uri);
				break;
			}
			case DEVICE_DATA: {
				long _id = db.insert("device_data", null, values);
				if ( _id > 0 )
					returnUri = ZalravexContract.DeviceDataEntry.buildUriWithId(_id);
				else
					throw new android.database.SQLException("Failed to insert row into " + uri);
				break;
			}
			case LOCATION_DATA: {
				long _id = db.insert("location_data", null, values);
				if ( _id > 0 )
					returnUri = ZalravexContract.LocationDataEntry.buildUriWithId(_id);
				else
					throw new android.database.SQLException("Failed to insert row into " + uri);
				break;
			}
			case FAVOURITE_STATION: {
				// Resolves the user row id before inserting, so the user's locations URI can be
				// notified afterwards. getCurrentUserRowId yields 0 when there are no users.
				final int userRowId = getCurrentUserRowId();
				long _id = db.insert("favourite_station", null, values);
				// The returned URI comes from LocationEntry.buildUriWithFavourites with the new
				// favourite_station row id, not from FavouriteStationEntry.
				if ( _id > 0 )
					returnUri = ZalravexContract.LocationEntry.buildUriWithFavourites(_id);
				else
					throw new android.database.SQLException("Failed to insert row into " + uri);

				getContext().getContentResolver().notifyChange(ZalravexContract.UserEntry.buildUriWithLocations(userRowId), null);
				break;
			}
			// Both this nested path and USER_ADDRESS insert into user_address. The user key in
			// this URI is not added to the values.
			case USERS_WITH_ID_ADDRESS_DATA: {
				long _id = db.insert("user_address", null, values);
				if ( _id > 0 )
					returnUri = ZalravexContract.UserAddressEntry.buildUriWithId(_id);
				else
					throw new android.database.SQLException("Failed to insert row into " + uri);
				break;
			}
			case USER_ADDRESS: {
					long _id = db.insert("user_address", null, values);
					if ( _id > 0 )
						returnUri = ZalravexContract.UserAddressEntry.buildUriWithId(_id);
					else
						throw new android.database.SQLException("Failed to insert row into " + uri + " with _id = " + _id + " and values = " + values);
				break;
			}

			default:
				throw new UnsupportedOperationException("Insert unknown uri: " + uri);
		}
		// Every successful insert, whatever its table, notifies the exact request URI.
		getContext().getContentResolver().notifyChange(uri, null);
		// When getNotifyBuilder returns a builder, each inserted value becomes a query parameter,
		// followed by _id taken from the last path segment of returnUri. For example, values
		// {device_id=3} and a URI ending in 40 give "device_id=3&_id=40". A null builder skips
		// this step.
		Uri.Builder wearUri = WearDataContentObserver.getNotifyBuilder(uri, "INSERT");
		if (wearUri != null) {
			for (String key : values.keySet()) wearUri.appendQueryParameter(key, values.getAsString(key));
			getContext().getContentResolver().notifyChange(wearUri.appendQueryParameter("_id", returnUri.getLastPathSegment()).build(), null);
		}
		return returnUri;
	}

	/**
	 * Logs the URI, selection and each argument, then deletes from the table chosen by the URI.
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		Log.d(LOG_TAG, "delete: " + uri + ", selection = " + selection);
		if (selectionArgs != null) {
			int i = 0;
			for (String selectionArg : selectionArgs) {
				Log.d(LOG_TAG, "delete: selectionArg[" + i + "] = " + selectionArgs[i]);
				i++;
			}
		}

		final SQLiteDatabase db = mZalravexDbHelper.getWritableDatabase();
		final int match = sUriMatcher.match(uri);
		int rowsDeleted;
		// this makes delete all rows return the number of rows deleted
		if ( null == selection ) selection = "1";
		switch (match) {
			case USERS: {
				rowsDeleted = db.delete(
						"users", selection, selectionArgs);
				break;
			}
			// Deletes favourite_station rows matching the caller's selection only; the user key in
			// the URI is not applied.
			case USERS_WITH_ID_LOCATIONS_WITH_DATA: {
				rowsDeleted = db.delete(
						"favourite_station", selection, selectionArgs);
				break;
			}
			// Because a null selection was replaced with "1", this becomes "1 AND
			// device_data.device_id = ?" with the device key as the last argument.
			case DEVICES_WITH_ID_DATA: {
				final String deviceDataKey = ZalravexContract.DeviceEntry.getIdFromUri(uri);
				rowsDeleted = db.delete(
						"device_data", appendSelection(selection, sDeviceDataDeviceKeySelection),
						ArrayUtils.addAll(selectionArgs, deviceDataKey));
				break;
			}
			// Device deletes also notify the static devices URI, even when no rows were removed.
			case DEVICES: {
				rowsDeleted = db.delete(
						"devices", selection, selectionArgs);

				getContext().getContentResolver().notifyChange(ZalravexContract.DeviceEntry.getContentStaticUri(), null);
				break;
			}
			case LOCATIONS: {
				rowsDeleted = db.delete(
						"locations", selection, selectionArgs);
				break;
			}
			case DEVICE_DATA: {
				 rowsDeleted = db.delete(
				 		"device_data", selection, selectionArgs);
				 break;
			}
			case LOCATION_DATA: {
				rowsDeleted = db.delete(
						"location_data", selection, selectionArgs);
				break;
			}
			case FAVOURITE_STATION: {
				// The locations URI of the current user is notified unconditionally. A wear DELETE
				// notification carrying station_id is sent only when the selection text equals
				// exactly "user_id=? AND station_id=?" and at least two args are given, in which
				// case the second arg is used as the station id.
				final int userRowId = getCurrentUserRowId();
				rowsDeleted = db.delete(
						"favourite_station", selection, selectionArgs);

				getContext().getContentResolver().notifyChange(ZalravexContract.UserEntry.buildUriWithLocations(userRowId), null);
				if ( selectionArgs != null && selectionArgs.length >= 2 &&
                        MiscUtils.equals(selection, "user_id=? AND station_id=?")) {
					getContext().getContentResolver().notifyChange(WearDataContentObserver.getNotifyBuilder(uri, "DELETE").appendQueryParameter("station_id", selectionArgs[1]).build(), null);
				}
				break;
			}
			case USER_ADDRESS: {
				rowsDeleted = db.delete(
						"user_address", selection, selectionArgs);
				break;
			}
			default:
				throw new UnsupportedOperationException("delete unknown uri: " + uri);
		}
		// The request URI is notified only when at least one row was removed.
		if ( rowsDeleted != 0 ) {
			getContext().getContentResolver().notifyChange(uri, null);
		}
		return rowsDeleted;
	}

	/**
	 * Updates the table chosen by the URI using the caller's selection unchanged. No branch
	 * applies a key from the URI; for example, USERS_WITH_ID_DEVICES updates devices with the
	 * caller's selection only. Single-row URIs have no case here and throw.
	 */
	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		// Returns the number of rows impacted by the update.
		final SQLiteDatabase db = mZalravexDbHelper.getWritableDatabase();
		final int match = sUriMatcher.match(uri);
		int rowsUpdated;

		switch (match) {
			case USERS_WITH_ID_DEVICES: {
				rowsUpdated = db.update(
						"devices", values, selection, selectionArgs);
				break;
			}
			case USERS: {
				rowsUpdated = db.update(
						"users", values, selection, selectionArgs);
				break;
			}
			case USERS_WITH_ID_LOCATIONS_WITH_DATA: {
				rowsUpdated = db.update(
						"favourite_station", values, selection, selectionArgs);
				break;
			}
			case DEVICES: {
				rowsUpdated = db.update(
						"devices", values, selection, selectionArgs);
				break;
			}
			case FAVOURITE_STATION: {
				// The current user's locations URI is notified even when no rows change; the
				// request URI notification below still requires a non-zero count.
				final int userRowId = getCurrentUserRowId();
				rowsUpdated = db.update(
						"favourite_station", values, selection, selectionArgs);
				getContext().getContentResolver().notifyChange(ZalravexContract.UserEntry.buildUriWithLocations(userRowId), null);
				break;
			}
			case LOCATIONS: {
				rowsUpdated = db.update(
						"locations", values, selection, selectionArgs);
				break;
			}
			case DEVICE_DATA: {
				rowsUpdated = db.update(
						"device_data", values, selection, selectionArgs);
				break;
			}
			case LOCATION_DATA: {
				rowsUpdated = db.update(
						"location_data", values, selection,
						selectionArgs);
				break;
			}
			case USER_ADDRESS: {
				rowsUpdated = db.update(
						"user_address", values, selection,
						selectionArgs);
				break;
			}
			default:
				throw new UnsupportedOperationException("Unknown uri: " + uri);
		}
		if ( rowsUpdated != 0 ) {
			getContext().getContentResolver().notifyChange(uri, null);
		}
		return rowsUpdated;
	}

	/**
	 * Returns the _id of the first users row the query yields, or 0 if the table is empty. No
	 * order is given, so the provider relies on there being one stored user. The cursor is closed
	 * in finally even if reading fails.
	 */
	private int getCurrentUserRowId() {
		final Cursor userCursor = mZalravexDbHelper.getReadableDatabase().query(
				"users",
				new String[] { "users._id" },
				null,
				null,
				null,
				null,
				null
		);
		int userRowId = 0;
		try {
			if (userCursor != null && userCursor.getCount() > 0) {
				userCursor.moveToFirst();
				userRowId = userCursor.getInt(userCursor.getColumnIndex("_id"));
			}
		} finally {
			if ( userCursor != null ) {
				userCursor.close();
			}
		}
		return userRowId;
	}

	/**
	 * LOCATION_DATA, LOCATIONS and DEVICE_DATA each insert all rows inside one transaction and
	 * count the inserts that did not return -1. Rows whose insert fails are skipped without
	 * aborting the batch. Any other URI falls back to the base implementation, which calls insert
	 * once per row.
	 */
	@Override
    public int bulkInsert(Uri uri, @NonNull ContentValues[] values) {
        Log.d(LOG_TAG, "bulkInsert: uri = " + uri);

		Set<String> deviceKeysUpdatedFastest, locationKeysUpdatedFastest;
	    final SQLiteDatabase db = mZalravexDbHelper.getWritableDatabase();
        final int match = sUriMatcher.match(uri);
        int returnCount = 0;
        switch (match) {
            case LOCATION_DATA:
				// keep track of all locations with data updated to fastest aggregation data
				locationKeysUpdatedFastest = new HashSet<>();

                // setTransactionSuccessful is reached only if the loop finishes without an
                // exception. If an exception is thrown, endTransaction rolls back every row
                // inserted in this batch.
                db.beginTransaction();
                try {
                    for (ContentValues value : values) {
                        if (db.insert("location_data",
                                null,
                                value) != -1) {
                            returnCount++;

	                        // Rows whose aggregation equals the FASTEST value have their
	                        // location_id recorded. The set keeps each location once, so 50 such
	                        // rows for one location produce a single wear notification.
	                        if ( value.containsKey("location_id") &&
			                        value.containsKey("aggregation") &&
			                        MiscUtils.equals((Integer) value.get("aggregation"), CommonData.DataAggregation.FASTEST.getValue()) ) {
								locationKeysUpdatedFastest.add(value.get("location_id").toString());
	                        }
                        }
                    }
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }

                // need to notify observer of a new uri
                getContext().getContentResolver().notifyChange(uri, null);
				// One wear INSERT notification per distinct location, carrying location_id and the
				// FASTEST aggregation value. It is sent only after the transaction has ended.
				for ( String locationKey : locationKeysUpdatedFastest ) {
					getContext().getContentResolver().notifyChange(WearDataContentObserver.getNotifyBuilder(uri, "INSERT").appendQueryParameter("location_id", locationKey)
							.appendQueryParameter("aggregation", CommonData.DataAggregation.FASTEST.getValue() + "").build(), null);
				}
                break;
			// Location rows get only the plain notification on the request URI, with no wear
			// notification.
			case LOCATIONS:
				db.beginTransaction();
				try {
					for (ContentValues value : values) {
						if (db.insert("locations",
								null,
								value) != -1) {
							returnCount++;
						}
					}
					db.setTransactionSuccessful();
				} finally {
					db.endTransaction();
				}

				// need to notify observer of a new uri
				getContext().getContentResolver().notifyChange(uri, null);
				break;
            case DEVICE_DATA:
				// keep track of all devices with data updated to fastest aggregation data
				deviceKeysUpdatedFastest = new HashSet<>();

                db.beginTransaction();
                try {
                    for (ContentValues value : values) {
                        if (db.insert("device_data",
                                null,
                                value) != -1) {
                            returnCount++;

	                        // Same bookkeeping as for location data, keyed by device_id instead.
	                        if ( value.containsKey("device_id") &&
			                        value.containsKey("aggregation") &&
                            MiscUtils.equals((Integer) value.get("aggregation"), CommonData.DataAggregation.FASTEST.getValue()) ) {
								deviceKeysUpdatedFastest.add(value.get("device_id").toString());
	                        }

                        }
                    }
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }

                // need to notify observer of a new uri
                getContext().getContentResolver().notifyChange(uri, null);
				if ( deviceKeysUpdatedFastest.size() > 0 ) {
					for ( String deviceKey : deviceKeysUpdatedFastest ) {
						getContext().getContentResolver().notifyChange(WearDataContentObserver.getNotifyBuilder(uri, "INSERT").appendQueryParameter("device_id", deviceKey)
								.appendQueryParameter("aggregation", CommonData.DataAggregation.FASTEST.getValue() + "").build(), null);
					}
				}
                break;
            default:
                // The base bulkInsert goes through insert(), so each row there gets its own
                // notifications and its own failure exception.
                return super.bulkInsert(uri, values);
        }
        return returnCount;
    }

	/**
	 * ANDs a fixed key clause after the caller's selection. Example: ("status = ?",
	 * "devices.user_id = ?") gives "status = ? AND devices.user_id = ?". A null or empty original
	 * returns only the key clause.
	 */
	private String appendSelection(final String originalSelection, final String selection) {
		return appendSection(originalSelection, "AND", selection);
	}

	/**
	 * The separator is padded with single spaces on both sides. TextUtils.isEmpty treats both null
	 * and "" as empty.
	 */
	private String appendSection(final String originalSection, final String separator, final String selection) {
		return !TextUtils.isEmpty(originalSection) ?
				originalSection + " " + separator +  " " + selection
				: selection;
	}
}
