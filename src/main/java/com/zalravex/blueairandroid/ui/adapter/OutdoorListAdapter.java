/*
 * Keeps the outdoor station list for a RecyclerView. When a current-location station is set, it
 * comes first: a label row, then that station, then a second label row, then the saved stations.
 * Positions and indexes into the stations list are mapped through fixed offsets computed from
 * which labels are shown. The adapter's list is not only changed by setStations and reset. The
 * observer registered in the constructor also removes and moves entries whenever
 * notifyItemRangeRemoved or notifyItemRangeMoved is called, so those notifications are what keep
 * the list in step with drag and swipe edits.
 */
package com.zalravex.blueairandroid.ui.adapter;

import android.support.annotation.IntDef;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalravex.blueairandroid.R;
import com.zalravex.blueairandroid.models.BAStation;
import com.zalravex.blueairandroid.ui.viewholder.StationLocationInfoHolder;
import com.zalravex.blueairandroid.ui.viewholder.StationSummaryHolder;
import com.zalravex.blueairandroid.utilities.Log;
import com.zalravex.blueairandroid.utilities.MiscUtils;

import java.util.ArrayList;
import java.util.List;

import rx.subjects.PublishSubject;

public class OutdoorListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	static final String LOG_TAG = "OutdoorListAdapter";

	/**
	 * Setting this to a non-null station adds the current-location label and station rows at
	 * positions 0 and 1. It also shifts every saved station down, so callers must notify a data
	 * change afterwards.
	 */
	public BAStation currentLocationStation;

	@IntDef({SUMMARY_HOLDER, EMPTY_HOLDER, LOCATION_INFO_HOLDER})
	private @interface HolderType {
	}

	/**
	 * View type ids returned by getItemViewType and switched on in onCreateViewHolder;
	 * EMPTY_HOLDER falls to the default branch there.
	 */
	private static final int SUMMARY_HOLDER = 0;
	private static final int EMPTY_HOLDER = 1;
	private static final int LOCATION_INFO_HOLDER = 2;

	/**
	 * Handed to every summary holder created here, so station ids from every row reach whoever
	 * subscribes to this one subject.
	 */
	public PublishSubject<String> showStationDataPagerBus = PublishSubject.create();

	/**
	 * Stays true until setStations gets a non-empty list or an explicit false, and decides whether
	 * an empty list shows no rows or a single empty-state row.
	 */
	private boolean waitingForStations = true;
	private List<BAStation> stations = new ArrayList<>();

	public boolean hasData() {
		return stations.size() > 0 || currentLocationStation != null;
	}

	boolean showCurrentLocationLabel() {
		return currentLocationStation != null;
	}

	boolean showGeneralLocationsLabel() {
		// The second label only separates the two groups, so it needs both a current-location
		// station and at least one saved station.
		return showCurrentLocationLabel() && stations.size() >= 1;
	}

	public boolean isCurrentLocationLabelPosition(int position) {
		return position == 0 && showCurrentLocationLabel();
	}

	public boolean isGeneralLocationLabelPosition(int position) {
		return position == 2 && showGeneralLocationsLabel();
	}

	/**
	 * True only for the row holding currentLocationStation, which follows its label at position 1.
	 */
	public boolean isCurrentLocationStation(int position) {
		// Current location loc label is 0, station is 1

		if (currentLocationStation == null || position < 0 || position > 1) return false;

		boolean showCurrentLocLabel = showCurrentLocationLabel();
		return (showCurrentLocLabel && position == 1) || (!showCurrentLocLabel && position == 0);
	}

	public int convertPositionToStationIndex(int position) {
		// From position 2 on, skip the current location label and station, then the general locations label
		int offset = 0;
		// With both labels shown, the offset is 2 + 1 = 3, so position 3 maps to index 0 and
		// position 2 maps to -1. Positions 0 and 1 are returned unchanged.
		if (position >= 2) offset += (showCurrentLocationLabel() ? 2 : 0) + (showGeneralLocationsLabel() ? 1 : 0);
		int index = position - offset;
		Log.d(LOG_TAG, "convertPositionToStationIndex: position = " + position + ", index = " + index);
		return index;
	}

	public int convertStationIndexToPosition(int index) {
		Log.d(LOG_TAG, "convertStationIndexToPosition(" + index + "): stationCount = " + stations.size()
				+ ", showCurrentLocationLabel() = " + showCurrentLocationLabel()
				+ ", showGeneralLocationsLabel() = " + showGeneralLocationsLabel());

		// Rows for the current location label and station, then the general locations label, come first
		int offset = 0;
		// Unlike the reverse mapping, the offset applies to every index. With both labels shown,
		// index 0 becomes position 3; with no current-location station, the position equals the
		// index.
		offset += (showCurrentLocationLabel() ? 2 : 0) + (showGeneralLocationsLabel() ? 1 : 0);
		int pos = index + offset;
		Log.d(LOG_TAG, "convertStationIndexToPosition: index = " + index + ", position = " + pos);
		return pos;
	}

	public int minMovePosition() {
		// The first row that may take part in a move. It is 3 after both labels and the current
		// station, 2 when only the current-location rows exist, and 0 when there are no labels.
		int minMovePos = showGeneralLocationsLabel() ? 3 :
						showCurrentLocationLabel() ? 2 : 0;
		return minMovePos;
	}

	public boolean isWaitingForStations() {
		return waitingForStations;
	}

	/**
	 * Copies into the adapter's own list and sends no notification, so the caller must notify. A
	 * null or empty list takes the caller's waiting flag; any non-empty list ends waiting.
	 */
	public void setStations(List<BAStation> stations, boolean isWaitingForStations) {
		Log.d(LOG_TAG, "setStations: newStations = " + stations);
		this.stations.clear();
		if (stations != null && stations.size() > 0) {
			this.stations.addAll(stations);
			waitingForStations = false;
		} else {
			this.waitingForStations = isWaitingForStations;
		}
	}

	public List<BAStation> getStations() {
		// Returns a copy, so editing the result does not change the adapter's rows.
		return new ArrayList<>(stations);
	}

	public int getStationPosition(String stationId) {
		int index = -1;

		List<BAStation> stations = new ArrayList<>(this.stations); // Take a snapshot

		// Searches a snapshot copy, so the loop works from a fixed list; the index found is turned
		// into an adapter position with the label offset added.
		for (int i=0; i < stations.size(); i++) {
			BAStation station = stations.get(i);

			if (MiscUtils.equals(station.stationId, stationId)) {
				index = i;
				break;
			}
		}

		// When nothing matches, index stays -1 and the result is -1, whichever labels are shown.
		return index < 0 ? -1 : convertStationIndexToPosition(index);
	}

	public OutdoorListAdapter() {
		// This observer keeps the stations list in step with removal and move notifications, so
		// callers announce an edit by notifying rather than by changing the list themselves.
		registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
			@Override
			public void onChanged() {
				super.onChanged();
				Log.d(LOG_TAG, "onChanged");
			}

			@Override
			public void onItemRangeChanged(int positionStart, int itemCount) {
				super.onItemRangeChanged(positionStart, itemCount);
				Log.d(LOG_TAG, "onItemRangeChanged");
			}

			@Override
			public void onItemRangeRemoved(int positionStart, int itemCount) {
				Log.d(LOG_TAG, "onItemRangeRemoved: orig: positionStart = " + positionStart + ", itemCount = " + itemCount);
				super.onItemRangeRemoved(positionStart, itemCount);
				// Example with both labels: a removal at position 2 covering 3 rows gives
				// indexStart -1. The label row is then trimmed away, leaving indexStart 0 and
				// itemCount 2.
				int indexStart = convertPositionToStationIndex(positionStart);
				if (indexStart < 0 && indexStart + itemCount > 0) {
					itemCount = itemCount + indexStart;
					indexStart = 0;
				}
				Log.d(LOG_TAG, "onItemRangeRemoved, indexStart = " + indexStart);

				if (indexStart < 0 || itemCount <= 0) return;
				List<BAStation> remStations = new ArrayList<>();
				// Stations are collected only when the whole range fits inside the list; otherwise
				// nothing is removed.
				if (indexStart + itemCount <= stations.size()) {
					for (int i=indexStart; i < (indexStart + itemCount); i++) {
						if (!stations.isEmpty() && i >= 0 && i < stations.size())
							remStations.add(stations.get(i));
					}
				}
				Log.d(LOG_TAG, "onItemRangeRemoved, remStations = " + remStations);
				stations.removeAll(remStations);
			}

			@Override
			public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
				Log.d(LOG_TAG, "onItemRangeMoved, orig: fromPosition = " + fromPosition
								+ ", toPosition = " + toPosition
								+ ", itemCount = " + itemCount);

				// Clamp these to our lowest boundary value so absolute positions don't go below
				fromPosition = Math.max(minMovePosition(), fromPosition);
				toPosition = Math.max(minMovePosition(), toPosition);

				super.onItemRangeMoved(fromPosition, toPosition, itemCount);
				Log.d(LOG_TAG, "onItemRangeMoved, update: fromPosition = " + fromPosition
								+ ", toPosition = " + toPosition
								+ ", itemCount = " + itemCount);

				// After clamping, both positions lie at or past the first station row. For
				// example, with both labels, a move from position 4 to 3 becomes index 1 to 0.
				int fromIndex = convertPositionToStationIndex(fromPosition);
				int toIndex = convertPositionToStationIndex(toPosition);
				int stationCount = itemCount;

				Log.d(LOG_TAG, "onItemRangeMoved: fromIndex = " + fromIndex + ", toIndex = " + toIndex + ", stationCount = " + stationCount);
				// The moving stations are copied before removal, because subList is a view that
				// the removals would invalidate. toIndex is then applied to the already-shortened
				// list.
				List<BAStation> movingStations = new ArrayList<>(stations.subList(fromIndex, fromIndex + stationCount));
				for (int i=0; i < stationCount; i++) {
					stations.remove(fromIndex); // Position of fromIndex always maps to our station item placeholder that just shuffled up
				}
				stations.addAll(toIndex, movingStations);
			}
		});
	}

	public void reset() {
		// Unlike setStations, this notifies the view, and because waiting is true the list drops
		// to zero rows.
		waitingForStations = true;
		stations.clear();
		notifyDataSetChanged();
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		RecyclerView.ViewHolder holder = null;

		switch (viewType) {
			case SUMMARY_HOLDER:
				holder = StationSummaryHolder.newInstance(parent, showStationDataPagerBus);
				break;
			case LOCATION_INFO_HOLDER:
				holder = StationLocationInfoHolder.newInstance(parent);
				break;
			default:
				// EMPTY_HOLDER: a plain holder over a static layout that needs no binding.
				View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.outdoor_no_stations_layout, parent, false);
				holder = new RecyclerView.ViewHolder(v) {
				};
				break;
		}

		return holder;
	}

	@Override
	public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
		super.onViewAttachedToWindow(holder);
		// Summary holders receive live updates only while on screen. Detach unregisters them
		// before the framework call, and recycling lets them release their state.
		if (holder instanceof StationSummaryHolder) {
			((StationSummaryHolder) holder).registerForUpdates();
		}
	}

	@Override
	public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
		if (holder instanceof StationSummaryHolder) {
			((StationSummaryHolder) holder).unregisterForUpdates();
		}
		super.onViewDetachedFromWindow(holder);
	}

	@Override
	public void onViewRecycled(RecyclerView.ViewHolder holder) {
		if (holder instanceof StationSummaryHolder) {
			((StationSummaryHolder) holder).onRecycled();
		}
		super.onViewRecycled(holder);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

		// Without data, the only row is the static empty layout, which has nothing to bind.
		if (!hasData()) return;

		@HolderType int holderType = getItemViewType(position);

		// Summary rows take the current-location station or a saved station by converted index.
		// Label rows are told whether they are the current-location label at position 0.
		if (holderType == SUMMARY_HOLDER) {
			BAStation station;
			if (isCurrentLocationStation(position)) {
				station = currentLocationStation;
			} else {
				int index = convertPositionToStationIndex(position);
				station = stations.get(index);
			}
			((StationSummaryHolder) holder).updateStation(station);
		} else {
			((StationLocationInfoHolder) holder).update(position == 0);
		}
	}

	@HolderType
	@Override
	public int getItemViewType(int position) {
		// When no station is present, every position is the empty row. Otherwise positions 0 and 2
		// are labels when the matching condition holds, and all other rows are summaries.
		if (!hasData()) {
			return EMPTY_HOLDER;
		} else if (isCurrentLocationLabelPosition(position) || isGeneralLocationLabelPosition(position)) {
			return LOCATION_INFO_HOLDER;
		} else return SUMMARY_HOLDER;
	}

	public int getStationCount() {
		return stations.size();
	}

	@Override
	public int getItemCount() {
		// Example: a current station and 4 saved stations give 4 + 2 + 1 = 7 rows. With no data,
		// this is 1 empty row once waiting ends, and 0 while waiting.
		int itemCount = stations.size() + (showCurrentLocationLabel() ? 2 : 0) + (showGeneralLocationsLabel() ? 1 : 0);
		return Math.max(itemCount, !waitingForStations ? 1 : 0);
	}

}
