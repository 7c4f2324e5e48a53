/*
 * Lists the services from a supplied list, showing a title, a summary and an icon chosen by
 * service type. Taps are routed to the hosting context, which must implement AdapterCallback,
 * along with the service at the tapped row.
 */
package com.zalravex.blueairandroid.ui.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalravex.blueairandroid.R;
import com.zalravex.blueairandroid.models.ServicesData;

import java.util.List;

/**
 * RecyclerView to show a list of services of a Fob user may have configured. Currently supported services are, Alexa,
 * IFTTT
 */

public class ServicesListAdapter extends RecyclerView.Adapter<ServicesListAdapter.FobServiceViewHolder> {

    /**
     * Implemented by the context given to the constructor; receives the service behind each tapped
     * row.
     */
    public interface AdapterCallback {

        void onMethodCallback(ServicesData fobService);

    }

    // Holder class to show basic widgets of a Service.
    public class FobServiceViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public TextView title;
        public TextView summary;
        public ImageView icon;

        private FobServiceViewHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.fob_service_name);
            summary = (TextView) view.findViewById(R.id.fob_service_summary);
            icon = (ImageView) view.findViewById(R.id.fob_service_icon);

            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition reads the row's current adapter position, and that position is
            // used as the index into the service list.
            mAdapterCallback.onMethodCallback(mServiceList.get(getAdapterPosition()));
        }
    }

    /**
     * Kept by reference, so changes made to it from outside show up after the next notify.
     */
    private List<ServicesData> mServiceList;
    private AdapterCallback mAdapterCallback;

    public ServicesListAdapter(Context context, List<ServicesData> services) {
        mServiceList = services;

        try {
            // The context itself is the callback; a context without AdapterCallback fails here
            // with a ClassCastException that carries this message.
            mAdapterCallback = ((AdapterCallback) context);
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement AdapterCallback.");
        }
    }

    @Override
    public FobServiceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.holder_services_summary, parent, false);
        return new FobServiceViewHolder(v);
    }

    @Override
    public void onBindViewHolder(FobServiceViewHolder holder, int position) {
        ServicesData service = mServiceList.get(position);
        holder.title.setText(service.title);
        holder.summary.setText(service.summary);

        // Type 0 gets the Alexa logo and type 1 the IFTTT logo; any other type leaves the icon
        // untouched.
        switch (service.type) {
            case 0: // Alexa
                holder.icon.setImageDrawable(ContextCompat.getDrawable(holder.icon.getContext(), R.drawable
                        .fob_alexa_logo));
                break;

            case 1: // IFTTT
                holder.icon.setImageDrawable(ContextCompat.getDrawable(holder.icon.getContext(), R.drawable
                        .fob_ifttt_logo));
                break;

        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so no rows are shown.
        return mServiceList != null ? mServiceList.size() : 0;
    }

}
