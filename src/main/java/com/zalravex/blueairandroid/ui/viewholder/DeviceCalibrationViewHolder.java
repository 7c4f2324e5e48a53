/*
 * A RecyclerView row shown while a device is learning, with a bold header, a message chosen by
 * device compatibility, a days-remaining count and a "more info" link. The link formats a URL
 * resource and opens it in a custom tab whose toolbar uses the app's dark blue color. The day
 * count shows 0 until updateDaysRemaining supplies the real value. The location service is
 * resolved from the app's Kodein container each time a holder is created.
 */
package com.zalravex.blueairandroid.ui.viewholder;

import android.graphics.Typeface;
import android.net.Uri;
import android.support.customtabs.CustomTabsIntent;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalravex.blueairandroid.Zalravex;
import com.zalravex.blueairandroid.R;
import com.zalravex.blueairandroid.device.DeviceUtils;
import com.zalravex.blueairandroid.services.LocationService;
import com.zalravex.blueairandroid.utilities.Log;
import com.github.salomonbrys.kodein.TypesKt;

import java.util.Locale;

public class DeviceCalibrationViewHolder extends RecyclerView.ViewHolder {
    private static final String LOG_TAG = DeviceCalibrationViewHolder.class.getSimpleName();

    /**
     * Resolved from the app-wide Kodein container as a field initializer, so it is ready before
     * the constructor body runs.
     */
    private LocationService locationService = Zalravex.getKodein().Instance(TypesKt.TT(LocationService.class), null);

    private TextView days;
    private TextView title;
    private TextView body;
    private TextView moreInfo;

    /**
     * Built once per holder and reused for every tap on the link.
     */
    CustomTabsIntent customTabIntent;

    public DeviceCalibrationViewHolder(View itemView, int compatibility) {
        super(itemView);

        days = (TextView) itemView.findViewById(R.id.days_remaining);
        title = (TextView) itemView.findViewById(R.id.calibration_header);
        body = (TextView) itemView.findViewById(R.id.calibration_message);
        moreInfo = (TextView) itemView.findViewById(R.id.more_info);

        // A cast compatibility value of 1 selects the aware message; any other value selects the
        // classic one.
        body.setText(DeviceUtils.INSTANCE.castDeviceCompatibility(compatibility) == 1 ? itemView.getResources().getString(R.string.device_learn_msg_aware) : itemView.getResources().getString(R.string.device_learn_msg_classic));

        Typeface tf = Typeface.defaultFromStyle(Typeface.BOLD);
        title.setTypeface(tf);
        Log.d(LOG_TAG, "TextView valid check : " + days.isEnabled());
        // Starts at 0 days until updateDaysRemaining supplies the real count.
        days.setText(String.format(itemView.getContext().getResources().getString(R.string.holder_learning_days_remain), 0));

        CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
        builder.setToolbarColor(ContextCompat.getColor(itemView.getContext(), R.color.dark_blue));
        customTabIntent = builder.build();

        moreInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String urlFormat = view.getResources().getString(R.string.url_learning_info);
                locationService.getCountry();
                Locale.getDefault().getLanguage();

                // The link always uses the fixed country and language below
                String country = "se";
                String language = "en";
                // The URL format is filled with country first and language second, so its
                // placeholders must be in that order.
                customTabIntent.launchUrl(view.getContext(), Uri.parse(String.format(urlFormat, country, language)));
            }
        });
    }

    public static DeviceCalibrationViewHolder newInstance(ViewGroup parentView, int compatibility) {
        return new DeviceCalibrationViewHolder(createView(parentView), compatibility);
    }

    public static View createView(ViewGroup parentView) {
        return LayoutInflater.from(parentView.getContext()).inflate(R.layout.holder_calibration_layout,
                parentView, false);
    }

    public void updateDaysRemaining(int daysRemaining) {
        // The format string is expected to take a single integer for the number of days.
        days.setText(String.format(itemView.getContext().getResources().getString(R.string.holder_learning_days_remain), daysRemaining));
    }
}
