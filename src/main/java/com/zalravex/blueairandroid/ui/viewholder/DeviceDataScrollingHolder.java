/*
 * A RecyclerView row with an image; tapping anywhere on the row emits an event on the shared
 * scroll subject. updateOrientation turns the image to 0 or 180 degrees to match a scroll
 * direction and animates only when the image is not already at that angle.
 */
package com.zalravex.blueairandroid.ui.viewholder;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;

import com.zalravex.blueairandroid.R;

import rx.subjects.PublishSubject;

public class DeviceDataScrollingHolder extends RecyclerView.ViewHolder {
    @SuppressWarnings("unused")
    static final String LOG_TAG = DeviceDataScrollingHolder.class.getSimpleName();

    /**
     * Supplied by whoever creates the holder; each tap emits null because the subject carries
     * Void.
     */
    PublishSubject<Void> scrollBus;

    View image;

    public static View createView(ViewGroup parentView) {
        return LayoutInflater.from(parentView.getContext()).inflate(R.layout.holder_device_data_scrolling,
                parentView, false);
    }

    public static DeviceDataScrollingHolder newInstance(ViewGroup parentView, PublishSubject<Void> scrollBus) {
        return new DeviceDataScrollingHolder(createView(parentView), scrollBus);
    }


    public DeviceDataScrollingHolder(View itemView, PublishSubject<Void> scrollBus) {
        super(itemView);
        this.scrollBus = scrollBus;
        this.image = itemView.findViewById(R.id.img);

        itemView.setOnClickListener( view -> {
            scrollBus.onNext(null);
        });
    }

    public void updateOrientation(boolean directScrollUp) {
        // The rotation is taken modulo 360, so 360 counts as 0 and 540 as 180. Repeated calls with
        // the same direction then start no new animation.
        if ((directScrollUp && image.getRotation()%360 == 0 ||
                !directScrollUp && image.getRotation()%360 == 180)) {
            return;
        }

        // Turn to the target angle over 500 ms at constant speed.
        image.animate().rotation(directScrollUp ? 0 : 180).setDuration(500).setInterpolator(new LinearInterpolator()).start();
    }
}
