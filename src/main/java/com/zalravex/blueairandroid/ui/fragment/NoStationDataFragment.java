/*
 * A full-screen dialog showing a city name for which no station data is available. newInstance
 * stores the name in the arguments, onCreate reads it into a field, and onCreateView puts it into
 * an autofit text view below a toolbar. The toolbar's back arrow cancels the dialog.
 */
package com.zalravex.blueairandroid.ui.fragment;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalravex.blueairandroid.R;
import com.zalravex.blueairandroid.ui.fragment.dialog.BaseNavDialogFragment;
import com.zalravex.blueairandroid.ui.views.AutofitTextView;

public class NoStationDataFragment extends BaseNavDialogFragment {
    public static final String TAG = "NoStationDataFragment";
    static final String LOG_TAG = "NoStationDataFragment";

    /**
     * Each instance holds its own value, read from its arguments in onCreate and shown by
     * onCreateView.
     */
    private String cityName;
    /**
     * newInstance writes the name under this key and onCreate reads it back.
     */
    private static String CITY_NAME_KEY = "CITY_NAME_KEY";
    private Toolbar toolbar;
    private AutofitTextView stationName;
    private ViewGroup rootView;

    public static NoStationDataFragment newInstance(String cityName) {
        NoStationDataFragment dataFragment = new NoStationDataFragment();
        Bundle args = new Bundle();
        args.putString(CITY_NAME_KEY, cityName);
        dataFragment.setArguments(args);
        return dataFragment;
    }

    @Override
    protected int getScreenNameRes() {
        return 0;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, R.style.AppTheme);
        // Requires creation through newInstance, because getArguments() is null otherwise.
        cityName = getArguments().getString(CITY_NAME_KEY);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // When container is null the layout is inflated with no parent. Otherwise attachToRoot is
        // false, because the fragment machinery attaches the returned view itself.
        if (container == null) {
            rootView = (ViewGroup)inflater.inflate(R.layout.fragment_no_station_data, null);
        }else {
            rootView = (ViewGroup)inflater.inflate(R.layout.fragment_no_station_data, container, false);
        }
        toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24px);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // cancel() rather than dismiss() runs the dialog's cancel handling before it
                // closes.
                getDialog().cancel();
            }
        });
        stationName = (AutofitTextView)rootView.findViewById(R.id.station_city_name);
        stationName.setTextAndResetAutofit(cityName);
        return rootView;
    }
}
