/*
 * Process-wide channel that turns raw device readings into BADeviceSensorData and broadcasts them.
 * Readings arrive either as an array of ContentValues, from which only the entry with the latest
 * date is used, or as a single SimpleDatapoint. Both paths build sensor data through
 * BADeviceSensorData factory methods and emit it only if it is non-null and hasData reports
 * content. The direct BADeviceSensorData overload emits without any checks. Subscribers get a
 * stream that drops events under backpressure.
 */
package com.zalravex.blueairandroid.event_busses;

import android.content.ContentValues;

import com.zalravex.blueairandroid.models.BADeviceSensorData;
import com.quarorix.liblabclient.domain.SimpleDatapoint;

import rx.Observable;
import rx.subjects.PublishSubject;

public class DeviceRealtimeDataUpdatedBus {

    private static DeviceRealtimeDataUpdatedBus instance;
    private PublishSubject<BADeviceSensorData> subject = PublishSubject.create();

    public static DeviceRealtimeDataUpdatedBus getInstance() {
        if (instance == null) {
            instance = new DeviceRealtimeDataUpdatedBus();
        }
        return instance;
    }

    public void onNext(ContentValues[] deviceDataPointContentValues, String deviceUUID) {

        if (deviceDataPointContentValues == null ||
                deviceDataPointContentValues.length == 0 ||
                deviceUUID == null ||
                deviceUUID.isEmpty()) {
            return;
        }

        // Find the latest data point based on the date value
        ContentValues latestDeviceDataPointContentValues = null;
        // Because the starting value is 0, an entry wins only if its date is greater than 0, so an
        // array whose dates are all 0 or negative emits nothing.
        int latestDate = 0;

        for (ContentValues deviceValues : deviceDataPointContentValues) {
            try {
                // A missing or unconvertible date gives a null Integer, and unboxing it throws;
                // the catch below skips that entry.
                int latestDataPointEpoch = deviceValues.getAsInteger("date");
                // The comparison is strict, so with dates 100, 250 and 250 the first 250 entry is
                // kept.
                if (latestDataPointEpoch > latestDate) {
                    latestDate = latestDataPointEpoch;
                    latestDeviceDataPointContentValues = deviceValues;
                }
            }
            catch (Exception e) {
                // Skip data points without a usable date
            }
        }

        // Create the device sensor data from the content values
        if (latestDeviceDataPointContentValues != null) {
            // The uuid is supplied separately because the chosen ContentValues are turned into
            // sensor data together with it.
            BADeviceSensorData deviceSensorData = BADeviceSensorData.populateFromContentValues(latestDeviceDataPointContentValues, deviceUUID);
            if (deviceSensorData != null && deviceSensorData.hasData()) {
                onNext(deviceSensorData);
            }
        }
    }

    public void onNext(SimpleDatapoint content, String deviceUUID) {

        if (content == null || deviceUUID == null || deviceUUID.isEmpty()) {
            return;
        }

        // Create the device sensor data from the stomp message
        BADeviceSensorData deviceSensorData = BADeviceSensorData.populateFromStompMessage(content, deviceUUID);
        if (deviceSensorData != null && deviceSensorData.hasData()) {
            onNext(deviceSensorData);
        }
    }

    public void onNext(BADeviceSensorData content) {
        // This overload skips the null and hasData checks that the other two apply.
        subject.onNext(content);
    }

    public Observable<BADeviceSensorData> getDataStream() {
        // onBackpressureDrop discards readings a slow subscriber cannot keep up with, instead of
        // buffering them.
        return subject.asObservable().onBackpressureDrop();
    }
}
