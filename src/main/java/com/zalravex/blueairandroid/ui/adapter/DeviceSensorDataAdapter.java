/*
 * Drives a RecyclerView for one device's sensor screen. When gauge data and recent graph points
 * are both present it shows three rows: gauges, a title and a graph; otherwise it shows one
 * empty-state row. Callers push state through setGaugeData, setCareData, setHistoricPoints and
 * setRealtimePoints, each of which also updates the "waiting" flags that the empty row uses.
 * hasData() decides both the row count and each row's view type, so callers must notify after
 * changing data; the notify helpers target one row each. Graph holders are hooked to the lifecycle
 * bus while attached to the window.
 */
package com.zalravex.blueairandroid.ui.adapter;

import android.support.annotation.IntDef;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.zalravex.blueairandroid.data.CommonData;
import com.zalravex.blueairandroid.device.DeviceUtils;
import com.zalravex.blueairandroid.event_busses.InfoDialogBus;
import com.zalravex.blueairandroid.models.BADevice;
import com.zalravex.blueairandroid.models.BADeviceCareData;
import com.zalravex.blueairandroid.models.BADeviceSensorData;
import com.zalravex.blueairandroid.ui.viewholder.DataGraphHolder;
import com.zalravex.blueairandroid.ui.viewholder.DeviceMiniGaugesHolder;
import com.zalravex.blueairandroid.ui.viewholder.EmptyStateHolder;
import com.zalravex.blueairandroid.ui.viewholder.TitleHolder;
import com.zalravex.blueairandroid.utilities.Log;
import com.shinobicontrols.charts.Data;
import com.shinobicontrols.charts.DataPoint;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import rx.Observable;
import rx.subjects.PublishSubject;

public class DeviceSensorDataAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    // use unique tag to force notify
    private static final String RETAIN_IDENTITY = "foo";
    public static final String LOG_TAG = "DeviceSensorDataAdapter";

    private String uuid;
    private Observable<Integer> lifecycleBus;

    private BADeviceCareData careData;
    private BADeviceSensorData gaugeData;

    /**
     * Starts true so that the empty row shows loading until the first setGaugeData call decides
     * otherwise.
     */
    private boolean waitingForGaugeData = true;
    /**
     * Each list is read as sorted oldest first: the oldest and newest getters take index 0 and the
     * last index. The setters store the caller's list reference directly, while the getters hand
     * out copies.
     */
    private List<Data<Date, Double>> historicMonthPoints = new ArrayList<>();
    private List<Data<Date, Double>> historicWeekPoints = new ArrayList<>();
    private List<Data<Date, Double>> historicDayPoints = new ArrayList<>();
    private List<Data<Date, Double>> realtimePoints = new ArrayList<>();
    public boolean waitingForHistoricDataPoints = true;
    public boolean waitingForRealtimeDataPoints = true;
    private String graphTitle = "parts_per_million";
    /**
     * Given to the gauge holder when it is created, so that holder can publish requests on it.
     */
    public PublishSubject<String> fetchDataPointsBus = PublishSubject.create();
    private final InfoDialogBus infoDialogBus = InfoDialogBus.getInstance();

    private BADevice device;
    private boolean isExtraCalibrationUIAllowed;
    private boolean isCO2Allowed;

    private @interface HolderPos {}

    public DeviceSensorDataAdapter (String uuid, Observable<Integer> lifecycleBus, BADevice device, boolean isExtraCalibrationUIAllowed, boolean isCO2Allowed) {
        this.uuid = uuid;
        this.lifecycleBus = lifecycleBus;
        this.device = device;
        this.isExtraCalibrationUIAllowed = isExtraCalibrationUIAllowed;
        this.isCO2Allowed = isCO2Allowed;
    }

    public BADeviceCareData getCareData() { return careData; }

    public void setCareData(BADeviceCareData nuCareData) {
        Log.d(LOG_TAG, "setCareData: " + nuCareData);
        careData = nuCareData;
    }

    public void setGraphTitle(String title) {
        graphTitle = title;
    }

    public String getGraphTitle() {
        return graphTitle;
    }

    /**
     * Returns 0 when no care data has been set, so hasLearnPeriodRemaining is then false.
     */
    public long getLearnPeriodRemain() {
        return (careData != null) ? careData.getLearningDaysRemaining() : 0L;
    }

    public boolean hasLearnPeriodRemaining() {
        return getLearnPeriodRemain() > 0L;
    }

    /**
     * An empty source returns 0, and that 0 wins the min. For example, if the oldest historic
     * point is at 1000 and there are no realtime points, the result is 0.
     */
    public long getOldestDataPointTime() {
        return Math.min(getOldestHistoricTime(), getOldestRealTime());
    }

    /**
     * Takes the first point of the first non-empty list, checking month, then week, then day;
     * returns 0 when all three are empty.
     */
    public long getOldestHistoricTime() {
        return historicMonthPoints.size() > 0 ? historicMonthPoints.get(0).getX().getTime() :
                (historicWeekPoints.size() > 0 ? historicWeekPoints.get(0).getX().getTime() :
                        (historicDayPoints.size() > 0 ? historicDayPoints.get(0).getX().getTime() : 0L));
    }

    public long getOldestRealTime() {
        return realtimePoints.size() > 0 ? realtimePoints.get(0).getX().getTime() : 0L;
    }

    public long getNewestDataPointTime() {
        return Math.max(getNewestHistoricTime(), getNewestRealTime());
    }

    /**
     * Checks the lists in the reverse order of getOldestHistoricTime: day, then week, then month,
     * taking the last point.
     */
    public long getNewestHistoricTime() {
        return historicDayPoints.size() > 0 ? historicDayPoints.get(historicDayPoints.size()-1).getX().getTime() :
                (historicWeekPoints.size() > 0 ? historicWeekPoints.get(historicWeekPoints.size()-1).getX().getTime() :
                        (historicMonthPoints.size() > 0 ? historicMonthPoints.get(historicMonthPoints.size()-1).getX().getTime() : 0L));
    }

    public long getNewestRealTime() {
        return realtimePoints.size() > 0 ? realtimePoints.get(realtimePoints.size()-1).getX().getTime() : 0L;
    }

    /**
     * Held data is replaced only by data that has values and a strictly newer point time. For
     * example, if held data is at 500, incoming data at 400 is ignored. When nothing usable is
     * held, any value is accepted, including null. Once usable gauge data exists, waiting is
     * forced false; otherwise the caller's flag is kept.
     */
    public void setGaugeData(BADeviceSensorData nugaugeData, boolean nuWaitingForGaugeData) {
        Log.d(LOG_TAG, "setGaugeData: " + nugaugeData + ", nuWaitingForGaugeData = " + nuWaitingForGaugeData);
        boolean hasGaugeData = hasGaugeData();
        if (hasGaugeData && nugaugeData != null && nugaugeData.hasData() && nugaugeData.getDataPointTime() > gaugeData.getDataPointTime()) {
            gaugeData = nugaugeData;
        } else if (!hasGaugeData) {
            gaugeData = nugaugeData;
        }
        if (!hasGaugeData()) {
            waitingForGaugeData = nuWaitingForGaugeData;
        } else {
            waitingForGaugeData = false;
        }
        Log.d(LOG_TAG, "setGaugeData: hasGaugeData = " + hasGaugeData() + ", waitingForDataPoints = " + waitingForGaugeData + ", hasData = " + hasData());
    }

    /**
     * Day points are reseeded with a zero-valued point one second in the past. Because it is
     * within seven days, hasHistoricPoints() stays true, and setRealtimePoints afterwards only
     * accepts lists ending after that point.
     */
    public void clearPoints() {
        Date now = new Date();
        realtimePoints.clear();
        historicDayPoints.clear();
        historicDayPoints.add(new DataPoint(new Date(now.getTime() - 1000), 0d));
        historicWeekPoints.clear();
        historicMonthPoints.clear();
        waitingForHistoricDataPoints = true;
        waitingForRealtimeDataPoints = true;
    }

    /**
     * A non-empty list replaces only the list for its aggregation, while a null or empty list
     * clears only that aggregation. The waiting flag is forced false as soon as any recent
     * realtime or historic points exist.
     */
    public void setHistoricPoints(List<Data<Date, Double>> dataPoints, boolean nuWaitingForHistoricDataPoints, CommonData.DataAggregation aggregation) {
        Log.d(LOG_TAG, "setHistoricPoints: nuWaitingForHistoricDataPoints = " + nuWaitingForHistoricDataPoints + ", dataPoints = " + dataPoints);
        if (dataPoints != null && dataPoints.size() > 0) {
            switch (aggregation) {
                case MONTH:
                    historicMonthPoints = dataPoints;
                    break;
                case WEEK:
                    historicWeekPoints = dataPoints;
                    break;
                case DAY:
                    historicDayPoints = dataPoints;
                    break;
            }
            // Keeps the merged graph from holding realtime points dated before the newest historic
            // point.
            if (realtimePoints.size() > 0) {
                updateRealtimeDataForHistoricalData();
            }
        } else {
            switch (aggregation) {
                case MONTH:
                    historicMonthPoints.clear();
                    break;
                case WEEK:
                    historicWeekPoints.clear();
                    break;
                case DAY:
                    historicDayPoints.clear();
                    break;
            }
        }
        if (!hasDataPoints()) {
            waitingForHistoricDataPoints = nuWaitingForHistoricDataPoints;
        } else {
            waitingForHistoricDataPoints = false;
        }
        Log.d(LOG_TAG, "setHistoricPoints: hasHistoricPoints = " + hasHistoricPoints() + ", waitingForHistoricDataPoints = " + waitingForHistoricDataPoints + ", hasDataPoints() = " + hasDataPoints() + ", hasData() = " + hasData());
    }

    public void setRealtimePoints(List<Data<Date, Double>> dataPoints, boolean nuWaitingForRealtimeDataPoints) {
        Log.d(LOG_TAG, "setRealtimePoints: nuWaitingForRealtimeDataPoints = " + nuWaitingForRealtimeDataPoints);
        // A realtime list is accepted only if its last point is newer than the newest historic
        // point; otherwise realtime is emptied. For example, with historic data ending at 10:00, a
        // list ending at 9:59 is dropped.
        if (dataPoints != null && dataPoints.size() > 0 && dataPoints.get(dataPoints.size()-1).getX().getTime() > getNewestHistoricTime()) {
            realtimePoints = dataPoints;
            updateRealtimeDataForHistoricalData();
        } else {
            realtimePoints.clear();
        }
        if (!hasRealtimePoints()) {
            waitingForRealtimeDataPoints = nuWaitingForRealtimeDataPoints;
        } else {
            waitingForRealtimeDataPoints = false;
        }
        Log.d(LOG_TAG, "setRealtimePoints: hasRealtimePoints() = " + hasRealtimePoints() + ", waitingForRealtimeDataPoints = " + waitingForRealtimeDataPoints + ", hasDataPoints() = " + hasDataPoints() + ", hasData() = " + hasData());
    }

    public boolean isWaitingForDataPoints() {  return waitingForHistoricDataPoints || waitingForRealtimeDataPoints;  }

    public BADeviceSensorData getGaugeData() {
        return gaugeData;
    }

    /**
     * Copies the list, so adding or removing entries in the result leaves the adapter's lists
     * unchanged.
     */
    public List<Data<Date, Double>> getHistoricMonthPoints() {
        return new ArrayList<>(historicMonthPoints);
    }

    public List<Data<Date, Double>> getHistoricWeekPoints() {
        return new ArrayList<>(historicWeekPoints);
    }

    public List<Data<Date, Double>> getHistoricDayPoints() {
        return new ArrayList<>(historicDayPoints);
    }

    /**
     * Concatenates month, week and day points in that order without removing overlaps.
     */
    public List<Data<Date, Double>> getHistoricPoints() {
        List<Data<Date, Double>> points = new ArrayList<>(historicMonthPoints);
        points.addAll(historicWeekPoints);
        points.addAll(historicDayPoints);
        return points;
    }

    public List<Data<Date, Double>> getRealtimePoints() {
        return new ArrayList<>(realtimePoints);
    }

    /**
     * Appends realtime after historic points and then reverses the list, so the graph receives the
     * newest point first.
     */
    private List<Data<Date, Double>> getGraphPoints() {
        List<Data<Date, Double>> graphPoints = getHistoricPoints();
        graphPoints.addAll(realtimePoints);
        Collections.reverse(graphPoints);
        return graphPoints;
    }

    /**
     * Relies on the realtime list being sorted ascending. It drops every point before the first
     * one at or after the newest historic time. For example, with newest historic 100 and realtime
     * times 90, 95, 100, 110, startIdx becomes 2 and 100, 110 remain. subList keeps a view backed
     * by the earlier list.
     */
    private void updateRealtimeDataForHistoricalData() {
        // remove realtime data that is older than historical data
        long newestHistoricTime = getNewestHistoricTime();
        if (realtimePoints.size() > 0 && newestHistoricTime > getOldestRealTime()) {
            // find first realtime point at or after newestHistoricTime
            int startIdx = 0;
            for (Data<Date, Double> point : realtimePoints) {
                if (newestHistoricTime <= point.getX().getTime()) {
                    break;
                }
                startIdx++;
            }
            realtimePoints = realtimePoints.subList(startIdx, realtimePoints.size());
        }
    }

    public boolean hasGaugeData() {
        return gaugeData != null && gaugeData.hasData();
    }

    /**
     * Points count only if the last one is within seven days; see checkDataIsInDays.
     */
    public boolean hasRealtimePoints() {
        return realtimePoints.size() > 0 && checkDataIsInDays(realtimePoints);
    }

    public boolean hasHistoricPoints() {
        return (historicDayPoints.size() > 0 && checkDataIsInDays(historicDayPoints)) ||
                (historicWeekPoints.size() > 0 && checkDataIsInDays(historicWeekPoints)) ||
                (historicMonthPoints.size() > 0 && checkDataIsInDays(historicMonthPoints));
    }

    public boolean hasDataPoints() {
        return hasRealtimePoints() || hasHistoricPoints();
    }

    /**
     * Gauge data and recent points are both required; if either is missing, the adapter collapses
     * to the single empty row.
     */
    public boolean hasData() {
        return hasGaugeData() && hasDataPoints();
    }

    @Retention(RetentionPolicy.SOURCE)
    @IntDef({GAUGE_HOLDER, TITLE_HOLDER, GRAPH_HOLDER, NO_DATA_HOLDER})
    public @interface HolderType{}

    public static final int GAUGE_HOLDER = 0,
            TITLE_HOLDER = 1,
            GRAPH_HOLDER = 2,
            NO_DATA_HOLDER = 3;

    /**
     * Row indices used when data is present. The empty row reuses index 0 because it is then the
     * only row.
     */
    private static final int GAUGE_HOLDER_POS = 0,
            TITLE_HOLDER_POS = 1,
            GRAPH_HOLDER_POS = 2,
            EMPTY_HOLDER_POS = 0; // if no data

    /**
     * Without data every position maps to the empty type. With data, positions above 2 throw, and
     * getItemCount keeps positions within 0 to 2.
     */
    @Override
    @HolderType
    public int getItemViewType(@HolderPos int position) {
        int vtype;
        if (!hasData()) {
            vtype = NO_DATA_HOLDER;
        } else {
            switch (position) {
                case GAUGE_HOLDER_POS:
                    vtype = GAUGE_HOLDER;
                    break;
                case TITLE_HOLDER_POS:
                    vtype = TITLE_HOLDER;
                    break;
                case GRAPH_HOLDER_POS:
                    vtype = GRAPH_HOLDER;
                    break;
                default:
                    throw new RuntimeException("invalid StationDataAdapter position");
            }
        }
        return vtype;
    }

    /**
     * Returns null for an unknown view type.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                      @HolderType int viewType) {
        Log.d(LOG_TAG, "onCreateViewHolder: viewType = " + viewType + ", isExtraCalibrationUIAllowed = " + isExtraCalibrationUIAllowed);
        RecyclerView.ViewHolder holder;
        switch (viewType) {
            case GAUGE_HOLDER:
                holder = DeviceMiniGaugesHolder.newInstance(parent, fetchDataPointsBus, uuid, isCO2Allowed);
                break;
            case TITLE_HOLDER:
                holder = TitleHolder.newInstance(parent, true, infoDialogBus);
                break;
            case GRAPH_HOLDER:
                holder = DataGraphHolder.newIndoorInstance(parent, infoDialogBus, device);
                break;
            case NO_DATA_HOLDER:
                holder = EmptyStateHolder.newInstance(parent, true);
                break;
            default:
                return null;
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, @HolderPos int position) {
        // The casts below depend on hasData() giving the same answer as when the view type was
        // chosen. Data changes therefore need a matching notify before the next bind.
        if (hasData()) {
            // Computed once per bind and used by the gauge, title and graph rows.
            boolean shouldShowExtraCalibrationUi = DeviceUtils.INSTANCE.shouldShowExtraCalibrationUi(
                    careData,
                    isExtraCalibrationUIAllowed,
                    device
            );
            switch (position) {
                case GAUGE_HOLDER_POS:
                    Log.d(LOG_TAG, "updateData");
                    ((DeviceMiniGaugesHolder) holder).updateData(
                            gaugeData,
                            graphTitle,
                            shouldShowExtraCalibrationUi);
                    break;
                case TITLE_HOLDER_POS:
                    // The title shows learning days only when the extra calibration UI is off,
                    // care data exists and the device requires learning; otherwise it passes 0.
                    Log.d(LOG_TAG, "updateTitle");
                    ((TitleHolder) holder).updateDataHeader(
                            graphTitle,
                            (!shouldShowExtraCalibrationUi && careData != null && device.requiresLearning()) ? careData.getLearningDaysRemaining() : 0,
                            gaugeData != null ? gaugeData.date : 0L,
                            gaugeData.uuid,
                            device.getDeviceCompatibilityCode()
                    );
                    break;
                case GRAPH_HOLDER_POS:
                    // The graph receives learning days only when the extra calibration UI is
                    // shown, the reverse of the title's rule.
                    Log.d(LOG_TAG, "updateDataPoints");
                    ((DataGraphHolder) holder).updateDataPoints(
                            graphTitle,
                            getGraphPoints(),
                            waitingForHistoricDataPoints,
                            (gaugeData != null ? gaugeData.getDataPointTime() : null),
                            shouldShowExtraCalibrationUi ? careData.getLearningDaysRemaining() : 0
                    );
                    break;
            }
        } else {
            // The empty row shows a loading state while gauge, historic or realtime data is still
            // awaited.
            Log.d(LOG_TAG, "onBindViewHolder: noData, waitingForGaugeData = " + waitingForGaugeData + ", isWaitingForDataPoints() = " + isWaitingForDataPoints() + ", waitingForHistoricDataPoints = " + waitingForHistoricDataPoints + ", waitingForRealtimeDataPoints = " + waitingForRealtimeDataPoints);
            ((EmptyStateHolder) holder).update(waitingForGaugeData || isWaitingForDataPoints(), false);
        }
    }

    /**
     * Graph holders subscribe to the lifecycle bus only while attached, and
     * onViewDetachedFromWindow releases them before calling super.
     */
    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        Log.d(LOG_TAG, "onViewAttachedToWindow: holder = " + holder);
        super.onViewAttachedToWindow(holder);
        if (holder.getItemViewType() == GRAPH_HOLDER) {
            Log.d(LOG_TAG, "onViewAttachedToWindow DataGraphHolder");
            ((DataGraphHolder) holder).onAttached(lifecycleBus);
        }
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        Log.d(LOG_TAG, "onViewDetachedFromWindow " + holder);
        if (holder.getItemViewType() == GRAPH_HOLDER) {
            ((DataGraphHolder) holder).onDetached();
        }
        super.onViewDetachedFromWindow(holder);
    }

    @Override
    public int getItemCount() {
        // 3 rows (gauges, title, graph) with data; otherwise 1 empty row.
        return hasData() ? 3 : 1;
    }

    public void notifyGaugesChanged() {
        Log.d(LOG_TAG, "notifyGaugesChanged");
        notifyItemChanged(GAUGE_HOLDER_POS, RETAIN_IDENTITY);
    }

    public void notifyTitleChanged() {
        Log.d(LOG_TAG, "notifyTitleChanged");
        notifyItemChanged(TITLE_HOLDER_POS, RETAIN_IDENTITY);
    }

    public void notifyGraphChanged() {
        Log.d(LOG_TAG, "notifyGraphChanged");
        notifyItemChanged(GRAPH_HOLDER_POS, RETAIN_IDENTITY);
    }

    public void notifyEmptyItemChanged() {
        Log.d(LOG_TAG, "notifyEmptyItemChanged");
        // Sent without a payload, unlike the three row-specific notify methods.
        notifyItemChanged(EMPTY_HOLDER_POS);
    }

    /**
     * Only the last element, taken as the newest, is checked; a null or empty list gives false.
     */
    private boolean checkDataIsInDays(List<Data<Date, Double>> data) {
        return (data != null && data.size() > 0) ?
                checkDataIsInDays(data.get(data.size()-1)) :
                false;
    }

    private boolean checkDataIsInDays(Data<Date, Double> datum) {
        boolean result = false;

        if (datum != null) {
            Date date = datum.getX();
            long latestDataTime = date.getTime();
            long currentTime = System.currentTimeMillis();
            // Integer division truncates to whole days. An age of 7 days 23 hours gives 7 and
            // passes, while 8 days fails. A timestamp in the future gives a negative value and
            // passes.
            long diff = (currentTime - latestDataTime)/1000/60/60/24;
            result = (diff <= 7);
        }

        return result;
    }

}
