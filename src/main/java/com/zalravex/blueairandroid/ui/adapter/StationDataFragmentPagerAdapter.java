/*
 * Supplies one station-data fragment per station to a view pager, from a private copy of the list.
 * Position lookups by index or station id use that same order, and a null list passed to
 * setStations leaves the current stations in place.
 */
package com.zalravex.blueairandroid.ui.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.zalravex.blueairandroid.models.BAStation;
import com.zalravex.blueairandroid.ui.fragment.StationDataFragment;
import com.zalravex.blueairandroid.utilities.MiscUtils;

import java.util.ArrayList;
import java.util.List;

public class StationDataFragmentPagerAdapter extends FragmentStatePagerAdapter {
	private List<BAStation> stations = new ArrayList<>();

	public StationDataFragmentPagerAdapter(FragmentManager fm) {
		super(fm);
	}

	/**
	 * A null list is ignored, so the previous pages stay; callers must still notify the pager
	 * after a change.
	 */
	public void setStations(List<BAStation> stations) {
		if (stations != null) {
			this.stations.clear();
			this.stations.addAll(stations);
		}
	}

	public BAStation getStation(int position) {
		// Out-of-range positions return null instead of throwing.
		return (position >= 0 && position < stations.size()) ? stations.get(position) : null;
	}

	public List<BAStation> getStations() {
		return new ArrayList<>(stations);
	}

	/**
	 * Linear search by station id; returns -1 when no station matches.
	 */
	public int getStationPosition(String stationId) {
		int pos = 0;
		for (BAStation station : stations) {
			if (MiscUtils.equals(station.stationId, stationId)) {
				return pos;
			}
			pos++;
		}

		return -1;
	}

	@Override
	public Fragment getItem(int position) {
		// Builds a new fragment from the station at this position.
		return StationDataFragment.newInstance(stations.get(position));
	}

	@Override
	public int getCount() {
		return stations.size();
	}
}
