/*
 * Binds one station row in a list: it shows the station, publishes its id on the pager bus when
 * tapped, and loads the latest fastest-aggregation reading from the content provider.
 * updateStation starts each bind by cancelling pending loads, asking the fetch bus for fresh data
 * and querying stored data on an io thread, with the result handled on the main thread. When an
 * outdoor-data broadcast for the bound station arrives, the inner receiver runs the query again.
 * Every load is held in one composite subscription that is cleared on rebind, recycle and
 * unregister, so a late result cannot reach the view; a result for another station marks the row
 * broken.
 */
package com.zalravex.blueairandroid.ui.viewholder;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalravex.blueairandroid.R;
import com.zalravex.blueairandroid.data.ZalravexContract;
import com.zalravex.blueairandroid.data.CommonData;
import com.zalravex.blueairandroid.event_busses.FetchStationDataBus;
import com.zalravex.blueairandroid.models.BAStation;
import com.zalravex.blueairandroid.models.BAStationDatum;
import com.zalravex.blueairandroid.notifiers.OutdoorDataBroadcastReceiver;
import com.zalravex.blueairandroid.ui.view.StationSummaryView;
import com.zalravex.blueairandroid.utilities.Log;
import com.zalravex.blueairandroid.utilities.MiscUtils;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subjects.PublishSubject;
import rx.subscriptions.CompositeSubscription;

public class StationSummaryHolder extends RecyclerView.ViewHolder implements ItemTouchHelperViewHolder {
    static final String LOG_TAG = "StationSummaryHolder";

    private static final int STATION_NAME_MAX_LENGTH = 30;

    public View swipeLayout;

    private PublishSubject<String> showStationDataPagerBus;

    public StationSummaryView fgLayout;

    private View rootView;

    public BAStation station;

    /**
     * Added and removed through registerForUpdates and unregisterForUpdates; it reads the holder's
     * current station each time a broadcast arrives.
     */
    StationOutdoorDataBroadcastReceiver outdoorStationReceiver = new StationOutdoorDataBroadcastReceiver();

    /**
     * Holds all pending database loads; clearing unsubscribes them so their callbacks no longer
     * run.
     */
    private CompositeSubscription asyncScriptions = new CompositeSubscription();
    /**
     * Reset to false on every bind and set to true once a broadcast for the bound station has
     * arrived.
     */
    private boolean serviceDataFetched;

    public void registerForUpdates() {
        StationOutdoorDataBroadcastReceiver.registerReceiver(rootView.getContext(), outdoorStationReceiver);
    }

    public void unregisterForUpdates() {
        // Pending loads are cancelled before the receiver is removed, so no result lands after the
        // row stops listening.
        asyncScriptions.clear();
        StationOutdoorDataBroadcastReceiver.unregisterReceiver(rootView.getContext(), outdoorStationReceiver);
    }

    public static View createView(ViewGroup parent) {
        return LayoutInflater.from(parent.getContext())
                .inflate(R.layout.holder_station_summary, parent, false);
    }

    public static StationSummaryHolder newInstance(ViewGroup parent, PublishSubject<String> showStationDataPagerBus) {
        View rootView = createView(parent);
        StationSummaryHolder holder = new StationSummaryHolder(rootView, showStationDataPagerBus);
        return holder;
    }

    public StationSummaryHolder(View rootView, PublishSubject<String> showStationDataPagerBus) {
        super(rootView);

        this.showStationDataPagerBus = showStationDataPagerBus;

        this.rootView = rootView;
        fgLayout = (StationSummaryView) rootView.findViewById(R.id.fg_layout);
        swipeLayout = rootView.findViewById(R.id.swipe_layout);

        // Nothing is published before the first bind or when the holder was built without a bus.
        fgLayout.setOnClickListener(view -> {
            if (station != null && showStationDataPagerBus != null) {
                this.showStationDataPagerBus.onNext(station.stationId);
            }
        });
    }

    /**
     * Projection used by fetchData: the reading's aqi, its date and the latest date among the
     * matched rows.
     */
    private static final String[] STATION_DATA_COLUMNS = {
            "location_data.aqi",
            "location_data.date",
            "MAX(location_data.date)", // max time
    };

    /**
     * Queries the station's data URI for rows at the FASTEST aggregation and builds a datum from
     * the first row; it returns null for an empty cursor or one that cannot move to its first row.
     * The cursor is closed in finally on every path, and an exception thrown here reaches the
     * error handler in attemptUpdateStationData.
     */
    private static BAStationDatum fetchData(Context context, BAStation station) {
        BAStationDatum stationDatum = null;

        Cursor locationDataCursor = null;

        try {

            // fetch station data from db
            Log.d(LOG_TAG, "fetchData: stationId = " + station.stationDbId);
            // The aggregation value is bound as a string to the placeholder in the selection.
            String[] selectionArgs = new String[]{String.valueOf(CommonData.DataAggregation.FASTEST.getValue())};
            Uri dataUri = ZalravexContract.LocationEntry.buildUriWithData(station.stationDbId);
            locationDataCursor = context.getContentResolver()
                    .query(
                            dataUri,
                            STATION_DATA_COLUMNS,
                            "aggregation =?",
                            selectionArgs,
                            null);

            Log.d(LOG_TAG, "fetchData: count() = " + locationDataCursor.getCount());
            if (locationDataCursor.getCount() > 0) {
                if (!locationDataCursor.moveToFirst()) {
                    return stationDatum;
                }

                // get station data
                stationDatum = BAStationDatum.populateFromCursor(locationDataCursor, station);

                Log.d(LOG_TAG, "fetchData: stationDatum: " + stationDatum);
            }
        } finally {
            if (locationDataCursor != null)
                locationDataCursor.close();
        }

        return stationDatum;
    }

    /**
     * Drops pending loads so a result meant for the old station cannot update a row rebound to
     * another one.
     */
    public void onRecycled() {
        asyncScriptions.clear();
    }

    /**
     * React to Station update event
     *
     * @param station
     */
    public void updateStation(BAStation station) {
        // Cancelling first stops a load started for the previous station on this reused holder
        // from overwriting the new one.
        serviceDataFetched = false;
        asyncScriptions.clear();
        this.station = station;
        fgLayout.updateStation(this.station);
        // request fresh data for this station
        if (this.station.stationId != null) {
            // When the fresh data has been stored, the matching broadcast makes the receiver read
            // the database again.
            FetchStationDataBus.getInstance().request(this.station.stationId);
        }

        // update outdoor station from db
        if (station != null) {
            attemptUpdateStationData();
        }
    }

    private void attemptUpdateStationData() {
        // update outdoor station from db
        Context context = rootView.getContext().getApplicationContext();
        // The read runs on the io scheduler and the result is delivered on the main thread,
        // because the callback touches the view.
        Subscription subscription = rx.Observable.fromCallable(() -> fetchData(context, this.station))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(stationDatum -> {
                    Log.d(LOG_TAG, "updateData success: " + stationDatum + ", my station = " + this.station);
                    // For example, if the bound station is "A" and the datum carries "B", the row
                    // is marked broken instead of showing the wrong reading.
                    if (this.station == null
                            || stationDatum == null
                            || !MiscUtils.equals(this.station.stationId, stationDatum.stationId)
                            || !stationDatum.hasData()) {
                        setBrokenStation();
                    } else {
                        // A row left broken by an earlier load is redrawn from the station before
                        // the new data is applied.
                        if (isBroken()) {
                            this.fgLayout.updateStation(this.station);
                        }

                        updateStationData(stationDatum);
                    }


                }, throwable -> {
                    Log.e(LOG_TAG, "updateData failed", throwable);
                    setBrokenStation();
                });

        // Tracked so a rebind, recycle or unregister can cancel it.
        asyncScriptions.add(subscription);
    }

    private void setBrokenStation() {
        this.fgLayout.setBrokenStation();
    }

    /**
     * The broken state is kept on the view, not in the holder.
     */
    public boolean isBroken() {
        return this.fgLayout.isBrokenStation();
    }

    private void updateStationData(@NonNull BAStationDatum stationDatum) {
        fgLayout.updateStationData(stationDatum);
    }

    @Override
    public void onItemSelected() {
        fgLayout.setIsSelected(true);
    }

    @Override
    public void onItemClear() {
        fgLayout.setIsSelected(false);
    }

    private class StationOutdoorDataBroadcastReceiver extends OutdoorDataBroadcastReceiver {

        @Override
        protected void progressSuccess() {
            // do nothing
        }

        @Override
        protected void progressFail() {
            // do nothing
        }

        @Override
        protected void progressFinally() {
            // A reload is triggered only by a broadcast whose id matches the bound station's id,
            // ignoring case; a bound station with a null id returns early.
            String boundStationId = station != null ? station.stationId : "";
            if (boundStationId == null || !boundStationId.equalsIgnoreCase(stationId)) {
                return;
            }
            serviceDataFetched = true;
            attemptUpdateStationData();
        }
    }
}
