/*
 * Shows an empty-state row for an indoor or outdoor card, switching between a no-data message and
 * a broken-device layout. createView picks the layout from the indoor flag. The constructor fills
 * in the message text. update then toggles the two views from the waiting and broken flags.
 */
package com.zalravex.blueairandroid.ui.viewholder;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalravex.blueairandroid.Zalravex;
import com.zalravex.blueairandroid.R;
import com.zalravex.blueairandroid.services.AppConfigService;
import com.zalravex.blueairandroid.utilities.Log;
import com.github.salomonbrys.kodein.TypesKt;

public class EmptyStateHolder extends RecyclerView.ViewHolder {
    final static String LOG_TAG = EmptyStateHolder.class.getSimpleName();

    private TextView noData;
    private LinearLayout brokenLayout;
    /**
     * Resolved from the Kodein container during field initialisation, so it is set before the
     * constructor body reads it.
     */
    private AppConfigService appConfigService =  Zalravex.getKodein().Instance(TypesKt.TT(AppConfigService.class), null) ;

    public static View createView(ViewGroup parentView, boolean indoor) {
        Log.d(LOG_TAG, "createView:  indoor = " + indoor);

        View view;

        if(indoor) {
            view = (ViewGroup)LayoutInflater.from(parentView.getContext())
                    .inflate(R.layout.holder_empty_state_indoor, parentView, false);
            // Only the indoor layout reveals its device_offline view; the outdoor layout is used
            // as inflated.
            view.findViewById(R.id.device_offline).setVisibility(View.VISIBLE);
        } else {
            view = LayoutInflater.from(parentView.getContext())
                    .inflate(R.layout.holder_empty_state_outdoor, parentView, false);
        }

        return view;
    }

    public static EmptyStateHolder newInstance(ViewGroup parentView, boolean indoor) {
        return new EmptyStateHolder(createView(parentView, indoor));
    }

    public EmptyStateHolder(View itemView) {
        super(itemView);

        Log.d(LOG_TAG, "create");

        noData = (TextView) itemView.findViewById(R.id.no_data);
        brokenLayout = (LinearLayout) itemView.findViewById(R.id.broken_layout_holder);
        // The message is blanked when extra calibration UI is allowed and otherwise shows the
        // no_data string.
        noData.setText(appConfigService.isExtraCalibrationUIAllowed() ? "" : itemView.getResources().getString(R.string.no_data));
    }

    public void update(boolean waitingForData, boolean broken) {
        Log.d(LOG_TAG, "update, waitingForData = " + waitingForData + ", broken = " + broken);

        // Waiting hides both views. Otherwise broken = true shows only brokenLayout, and broken =
        // false shows only noData.
        int noDataVis = !broken && !waitingForData ? View.VISIBLE: View.GONE;
        noData.setVisibility(noDataVis);

        int brokenVis = !broken || waitingForData ?  View.GONE: View.VISIBLE;
        brokenLayout.setVisibility(brokenVis);
    }

}
