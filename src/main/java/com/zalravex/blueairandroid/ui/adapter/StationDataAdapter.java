/*
 * Shows one station's data as three rows: mini gauges, a title and a graph. It falls back to a
 * single empty-state row unless the latest reading has data and the first graph point is at most 7
 * whole days old. The setters only store values and the waiting flags, so callers follow them with
 * the notify helpers. Those helpers address fixed positions, and the empty row shares position 0
 * with the gauges. Graph holders receive the lifecycle bus while attached.
 */
package com.zalravex.blueairandroid.ui.adapter;

import android.support.annotation.IntDef;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.zalravex.blueairandroid.event_busses.InfoDialogBus;
import com.zalravex.blueairandroid.models.BAStationData;
import com.zalravex.blueairandroid.ui.viewholder.DataGraphHolder;
import com.zalravex.blueairandroid.ui.viewholder.EmptyStateHolder;
import com.zalravex.blueairandroid.ui.viewholder.StationMiniGaugesHolder;
import com.zalravex.blueairandroid.ui.viewholder.TitleHolder;
import com.zalravex.blueairandroid.utilities.Log;
import com.shinobicontrols.charts.Data;

import java.util.Date;
import java.util.List;

import rx.Observable;
import rx.subjects.PublishSubject;

public class StationDataAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	public static final int GAUGE_HOLDER = 0;
	public static final int TITLE_HOLDER = 1;
	public static final int GRAPH_HOLDER = 2;
	public static final int NO_DATA_HOLDER = 3;

	@IntDef({GAUGE_HOLDER, TITLE_HOLDER, GRAPH_HOLDER, NO_DATA_HOLDER})
	public @interface HolderType {
	}

	/**
	 * Row positions rather than view types: the empty row and the gauges both sit at position 0,
	 * because only one of the two layouts is ever shown.
	 */
	@IntDef({GAUGE_HOLDER_POS, TITLE_HOLDER_POS, GRAPH_HOLDER_POS, EMPTY_HOLDER_POS})
	private @interface HolderPos {
	}

	private static final int GAUGE_HOLDER_POS = 0;
	private static final int TITLE_HOLDER_POS = 1;
	private static final int GRAPH_HOLDER_POS = 2;
	private static final int EMPTY_HOLDER_POS = 0;

	/**
	 * Non-null payload for notifyItemChanged, which lets the default item animator rebind the same
	 * holder; this adapter never reads its content.
	 */
	private static final String RETAIN_IDENTITY = "foo";

	public static final String LOG_TAG = "StationDataAdapter";

	private BAStationData latestStationData;
	/**
	 * The waiting flags tell the empty-state row whether to show loading.
	 */
	private boolean waitingForLatestStationData = true;
	private List<Data<Date, Double>> dataPoints;
	public boolean waitingForDataPoints = true;
	private String graphTitle = "aqi";

	/**
	 * Passed to the gauge holder, which posts requests for graph data on it.
	 */
	public final PublishSubject<String> fetchDataPointsBus = PublishSubject.create();
	private final InfoDialogBus infoDialogBus = InfoDialogBus.getInstance();

	private Observable<Integer> lifecycleBus;

	public StationDataAdapter(Observable<Integer> lifecycleBus) {
		this.lifecycleBus = lifecycleBus;
	}

	public void setGraphTitle(String title) {
		graphTitle = title;
	}

	public String getGraphTitle() {
		return graphTitle;
	}

	/**
	 * Stores the list without copying and without notifying. A list whose first point is in range
	 * ends waiting; otherwise the caller's flag is kept.
	 */
	public void setDataPoints(List<Data<Date, Double>> dataPoints, boolean waitingForDataPoints) {
		this.dataPoints = dataPoints;
		if (!hasDataPoints()) {
			this.waitingForDataPoints = waitingForDataPoints;
		} else {
			this.waitingForDataPoints = false;
		}
		Log.d(LOG_TAG, "setDataPoints, !null = " + (dataPoints != null) + ", hasDataPoints() = " + hasDataPoints() + ", waitingForDataPoints = " + waitingForDataPoints);
	}

	public List<Data<Date, Double>> getDataPoints() {
		return dataPoints;
	}

	public BAStationData getLatestStationData() {
		return latestStationData;
	}

	/**
	 * Same rule as for data points: usable data clears waiting, and anything else keeps the
	 * caller's flag.
	 */
	public void setLatestStationData(BAStationData latestStationData, boolean waitingForLatestStationData) {
		this.latestStationData = latestStationData;
		if (!hasLatestData()) {
			this.waitingForLatestStationData = waitingForLatestStationData;
		} else {
			this.waitingForLatestStationData = false;
		}
	}

	public boolean hasLatestData() {
		return latestStationData != null && latestStationData.hasData();
	}

	public boolean hasDataPoints() {
		// Requires a non-null, non-empty list whose first point is recent; this is the same test
		// that getItemCount and getItemViewType apply.
		return dataPoints != null && checkDataIsInDays(dataPoints);
	}

	public boolean hasData() {
		return hasLatestData() && hasDataPoints();
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, @HolderType int viewType) {
		RecyclerView.ViewHolder holder = null;

		switch (viewType) {
			case GAUGE_HOLDER:
				holder = StationMiniGaugesHolder.newInstance(parent, fetchDataPointsBus);
				break;
			case TITLE_HOLDER:
				holder = TitleHolder.newInstance(parent, false, infoDialogBus);
				break;
			case GRAPH_HOLDER:
				holder = DataGraphHolder.newOutdoorInstance(parent, infoDialogBus);
				break;
			case NO_DATA_HOLDER:
				holder = EmptyStateHolder.newInstance(parent, false);
				break;
		}

		return holder;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, @HolderPos int position) {
		// Matches getItemCount's condition, so here the only row is the empty-state holder. Its
		// second argument is always true, because hasData is false on this path.
		if (!hasData()) {
			EmptyStateHolder emptyStateHolder = (EmptyStateHolder) holder;
			emptyStateHolder.update(waitingForLatestStationData || waitingForDataPoints,
					hasData() ? false : true);
			return;
		}

		switch (position) {
			case GAUGE_HOLDER_POS:
				Log.d(LOG_TAG, "StationMiniGaugesHolder updateData");
				StationMiniGaugesHolder miniGaugesHolder = (StationMiniGaugesHolder) holder;
				miniGaugesHolder.updateData(latestStationData);
				break;
			case TITLE_HOLDER_POS:
				Log.d(LOG_TAG, "StationMiniGaugesHolder updateTitle");
				TitleHolder title = (TitleHolder) holder;
				// A missing reading gives time 0 to the header.
				long time = latestStationData != null ? latestStationData.date :0;
				title.updateDataHeader(graphTitle, time, "", -1);
				break;
			case GRAPH_HOLDER_POS:
				Log.d(LOG_TAG, "DataGraphHolder updateDataPoints");
				DataGraphHolder graphHolder = (DataGraphHolder) holder;
				graphHolder.updateDataPoints(graphTitle, dataPoints, waitingForDataPoints, latestStationData != null ? latestStationData.getDataPointTime() : null);
				break;
		}
	}

	@Override
	public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
		super.onViewAttachedToWindow(holder);
		if (holder instanceof DataGraphHolder) {
			((DataGraphHolder) holder).onAttached(lifecycleBus);
		}
	}

	@Override
	public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
		if (holder instanceof DataGraphHolder) {
			((DataGraphHolder) holder).onDetached();
		}
		super.onViewDetachedFromWindow(holder);
	}

	@HolderType
	@Override
	public int getItemViewType(@HolderPos int position) {
		// The same condition as getItemCount, so each position asked for in data mode is 0 to 2;
		// any other position throws.
		if (!hasLatestData() ||
				(hasLatestData() && !checkDataIsInDays(dataPoints))
				) {
			return NO_DATA_HOLDER;
		} else {
			switch (position) {
				case GAUGE_HOLDER_POS:
					return GAUGE_HOLDER;
				case TITLE_HOLDER_POS:
					return TITLE_HOLDER;
				case GRAPH_HOLDER_POS:
					return GRAPH_HOLDER;
				default:
					throw new RuntimeException("invalid StationDataAdapter position");
			}
		}
	}

	@Override
	public int getItemCount() {
		// Three rows only when both the latest reading and recent points exist; otherwise one
		// empty-state row.
		if (hasLatestData() && checkDataIsInDays(dataPoints)) {
			return 3;
		} else {
			return 1;
		}
	}

	private boolean checkDataIsInDays(List<Data<Date, Double>> dataPoints) {
		boolean hasDataIsInRange;
		if (dataPoints != null && dataPoints.size() > 0) {
			// Only the first point is checked, so the list is assumed to start with the point
			// whose age matters.
			Data<Date, Double> dataPoint = dataPoints.get(0);
			Date d = dataPoint.getX();
			long latestDataTime = d.getTime();
			long nowTime = System.currentTimeMillis();
			// Whole days elapsed since the first data point
			long days = (nowTime - latestDataTime) / 1000L / 60L / 60L / 24L;
			hasDataIsInRange = !(days > 7.0);
		} else {
			hasDataIsInRange = false;
		}
		return hasDataIsInRange;
	}

	public void notifyGaugesChanged() {
		// Payload-carrying updates for the gauge and graph rows; the title and empty rows are
		// notified without one.
		notifyItemChanged(GAUGE_HOLDER_POS, RETAIN_IDENTITY);
	}

	public void notifyTitleChanged() {
		notifyItemChanged(TITLE_HOLDER_POS);
	}

	public void notifyGraphChanged() {
		notifyItemChanged(GRAPH_HOLDER_POS, RETAIN_IDENTITY);
	}

	public void notifyEmptyItemChanged() {
		notifyItemChanged(EMPTY_HOLDER_POS);
	}
}
