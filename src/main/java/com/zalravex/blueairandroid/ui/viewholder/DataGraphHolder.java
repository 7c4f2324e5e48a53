/*
 * Displays one sensor's time series inside a RecyclerView item: a chart with zoom tabs, a colored
 * threshold overlay, an empty-state view and, for indoor holders built with a device, a
 * calibration view with days remaining. Callers push data through updateDataPoints, which clamps
 * values, stores the x and y bounds that the axis builders read, and then plots, updates in place,
 * shows the learning view or shows the empty state. Zoom moves both ways: tab taps schedule an
 * animated axis range change, while pans and pinches report back through the axis listener, which
 * re-selects the matching tab unless axis-driven changes are paused. The embedded chart view's
 * lifecycle is driven by a small state machine fed by attach, detach and a lifecycle event stream.
 */
package com.zalravex.blueairandroid.ui.viewholder;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Handler;
import android.support.annotation.IntDef;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.ViewStubCompat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zalravex.blueairandroid.Zalravex;
import com.zalravex.blueairandroid.R;
import com.zalravex.blueairandroid.device.DeviceUtils;
import com.zalravex.blueairandroid.event_busses.InfoDialogBus;
import com.zalravex.blueairandroid.event_busses.LoadingIndicatorBus;
import com.zalravex.blueairandroid.models.BADevice;
import com.zalravex.blueairandroid.services.AnalyticsService;
import com.zalravex.blueairandroid.services.AppConfigService;
import com.zalravex.blueairandroid.ui.view.GraphOverlayView;
import com.zalravex.blueairandroid.utilities.GraphUtils;
import com.zalravex.blueairandroid.utilities.Log;
import com.zalravex.blueairandroid.utilities.MiscUtils;
import com.zalravex.blueairandroid.utilities.SensorRangeUtils;
import com.zalravex.blueairandroid.utilities.ViewUtils;
import com.crashlytics.android.Crashlytics;
import com.github.salomonbrys.kodein.TypesKt;
import com.shinobicontrols.charts.Axis;
import com.shinobicontrols.charts.ChartView;
import com.shinobicontrols.charts.Data;
import com.shinobicontrols.charts.DataAdapter;
import com.shinobicontrols.charts.DataPoint;
import com.shinobicontrols.charts.DateRange;
import com.shinobicontrols.charts.DateTimeAxis;
import com.shinobicontrols.charts.LineSeries;
import com.shinobicontrols.charts.NumberAxis;
import com.shinobicontrols.charts.NumberRange;
import com.shinobicontrols.charts.Range;
import com.shinobicontrols.charts.ShinobiChart;
import com.shinobicontrols.charts.SimpleDataAdapter;
import com.shinobicontrols.charts.TickMark;
import com.shinobicontrols.charts.TickStyle;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.subscriptions.CompositeSubscription;

/**
 * Each holder is fixed to indoor or outdoor mode for its whole life; the mode decides the tab set,
 * the empty-state layout, the tab colors and how threshold values map to colors and severities.
 */
@SuppressWarnings("JavadocReference")
public class DataGraphHolder extends RecyclerView.ViewHolder {
    /**
     * Chart view lifecycle states; manualUpdateChartLifecycleState only moves IDLE to CREATE,
     * CREATE or PAUSE to RESUME, RESUME to PAUSE and PAUSE to DESTROY, and DESTROY is final.
     */
    private static final int CHART_IDLE = 0;
    private static final int CHART_CREATE = 1;
    private static final int CHART_RESUME = 2;
    private static final int CHART_PAUSE = 3;
    private static final int CHART_DESTROY = 4;

    @IntDef({CHART_IDLE, CHART_CREATE, CHART_RESUME, CHART_PAUSE, CHART_DESTROY})
    private @interface ChartLifeState {
    }

    /**
     * Label text sizes given to the TickStyle of the time axis and the value axis.
     */
    private static final float X_AXIS_TEXT_SIZE = 7.0F;
    private static final float Y_AXIS_TEXT_SIZE = 9.0F;
    static final String LOG_TAG = "DataGraphHolder";
    /**
     * Half the side of the square touch target around the marker, turned into pixels in
     * updateGraphOverlay; the larger value applies when ViewUtils reports a custom tablet.
     */
    private static final int INFO_TOUCH_RADIUS_DP = 20;
    private static final int INFO_TOUCH_RADIUS_CUSTOM_TAB_DP = 40;

    /**
     * Zoom values equal the indoor tab positions (Live, Day, Week, Month); outdoor holders have no
     * Live tab, so their tab index is the zoom value minus one, e.g. Week is index 1.
     */
    private static final int ZOOM_LIVE = 0;
    private static final int ZOOM_DAY = 1;
    private static final int ZOOM_WEEK = 2;
    private static final int ZOOM_MONTH = 3;

    @IntDef({ZOOM_LIVE, ZOOM_DAY, ZOOM_WEEK, ZOOM_MONTH})
    private @interface ZoomLevel {
    }

    /**
     * Lower bound on the displayed span, compared with DateRange.getSpan(); below it the axis
     * listener turns pinch zoom-in off.
     */
    private final long MIN_VISIBLE_DATE_RANGE = 360L;
    /**
     * Floor for CO2 readings, for the CO2 y minimum and for the bottom row of the CO2 overlay.
     */
    private static final int CO2_MIN_VALUE = 450;

    /**
     * Inflated from the stub in the constructor, so it exists for the holder's whole life; made
     * visible when there is no valid data.
     */
    @NonNull
    private EmptyStateHolder emptyStateHolder;
    /**
     * Only created for indoor holders built with a device, so it is null for outdoor holders.
     */
    private DeviceCalibrationViewHolder calibrationViewHolder;
    boolean indoor;

    // graph paddings (measured in pixels)
    private final int graphHorPad = Zalravex.getAppContext().getResources().getDimensionPixelSize(R.dimen.graph_hor_padding);
    private final int graphTopPad = Zalravex.getAppContext().getResources().getDimensionPixelSize(R.dimen.graph_top_padding);
    TabLayout tabLayout;
    private GraphOverlayView graphOverlay;
    private ChartView chart;
    private TextView edgeLabelX;
    private TextView edgeLabelY;
    private ShinobiChart shinobiChart;
    /**
     * Data type key of the current graph; a change marks the next update as a new graph. Null
     * until the first update.
     */
    private String dataType = null;
    /**
     * The list last passed to updateDataPoints, held by reference: clamping, the prepended
     * current-time point and the learning view's clear() also change the caller's list. Element 0
     * is treated as the newest reading.
     */
    private List<Data<Date, Double>> dataPoints = null;

    /**
     * Y bounds written by getYValues and getYValuesInXRange and read by createYAxis, updateYAxis
     * and setYTicks; setYTicks can raise yMaxValue to a threshold.
     */
    private double yMinValue = 0D;
    private double yMaxValue = 1D;
    @ZoomLevel
    private int zoomLevel = ZOOM_LIVE;
    /**
     * True until the first zoom animation after a new graph is scheduled; that one animation waits
     * 1000 ms.
     */
    private boolean firstDataZoom = true;
    /**
     * Gate for axis-driven zoom changes: while false, updateZoomLevel drops zoom levels reported
     * by the axis listener.
     */
    private boolean allowZoomChangeFromAxis = false;
    /**
     * False while the displayed span is under MIN_VISIBLE_DATE_RANGE; the pinch listener then
     * keeps zoom-in gestures off.
     */
    private boolean allowZoomIn = true;

    /**
     * Start of each zoom window and their shared end, all derived by getXValues from the newest
     * reading.
     */
    private Date xMinLiveDate;
    private Date xMinDayDate;
    private Date xMinWeekDate;
    private Date xMinMonthDate;
    private Date xMaxDate;

    private Handler handler;
    private LineSeries mLineSeries;
    /**
     * One adapter reused for every plot and for the learning view, so it is cleared before each
     * refill.
     */
    private final DataAdapter<Date, Double> dataAdapter = new SimpleDataAdapter<>();

    /**
     * Severity index of the newest reading, set in updateGraphOverlay; picks which info popup
     * layout a tap opens.
     */
    private int infoIndex;
    /**
     * Whether the newest-reading marker is drawn; recomputed on each data update and on every
     * x-axis change.
     */
    private boolean drawFlag = false;
    /**
     * Marker time in milliseconds; replaced with the current time when the newest reading is
     * stale.
     */
    private Long flagDate = null;
    /**
     * Touch target around the marker in chart coordinates; null when no marker is drawn or the
     * type has no thresholds.
     */
    private Rect infoRect = null;
    /**
     * True when the caller reports learning days left; routes updates to the learning view and is
     * passed on to the overlay.
     */
    private boolean shouldShowExtraLearningUi = false;
    // Whether the device needs a learning period; ignored for VOC when bottom scale is enabled.
    private boolean doesDeviceRequireLearning = true;

    @ChartLifeState
    private int chartSate = CHART_IDLE;
    /**
     * Lifecycle bus subscription; onAttached clears before adding, so a recycled holder keeps at
     * most one subscription.
     */
    @NonNull
    private CompositeSubscription lifecycleSubs = new CompositeSubscription();
    private AnalyticsService analyticsService;
    private AppConfigService configService;
    private boolean resumed = false;

    /**
     * Builds every view once per holder: empty-state and calibration stubs, zoom tabs, chart
     * styling, tick-label clipping and the overlay's info tap handler. The chart is moved to
     * CREATE and then RESUME here, and stays hidden until updateDataPoints has data to show.
     */
    private DataGraphHolder(@NonNull View itemView, boolean indoor, InfoDialogBus infoDialogBus, @Nullable BADevice device) {
        super(itemView);

        Log.d(LOG_TAG, "CREATE " + this);

        this.indoor = indoor;
        // Indoor starts on Live; outdoor starts on Week because it has no Live tab.
        zoomLevel = indoor ? ZOOM_LIVE : ZOOM_WEEK;

        analyticsService = Zalravex.getKodein().Instance(TypesKt.TT(AnalyticsService.class), null);
        configService = Zalravex.getKodein().Instance(TypesKt.TT(AppConfigService.class), null);
        handler = new Handler();

        ViewStubCompat emptyStub = itemView.findViewById(R.id.stub);
        // The stub layout depends on the mode and must be set before inflate().
        emptyStub.setLayoutResource(indoor ? R.layout.holder_empty_state_indoor : R.layout.holder_empty_state_outdoor);
        emptyStateHolder = new EmptyStateHolder(emptyStub.inflate());
        if (indoor && device != null) {
            int deviceCompat = device.getDeviceCompatibilityCode();
            ViewStubCompat calibrationStub = itemView.findViewById(R.id.calib_layout_stub);
            // Devices that need no learning period make every SensorRangeUtils lookup below use
            // the bottom-scale thresholds, and hasMinValue then stops flooring VOC.
            doesDeviceRequireLearning = device.requiresLearning();
            Log.d(LOG_TAG, "overlay check: DeviceUtils.DEMO_DEVICE_LEARNING_UUID = 2507576707301CE9, device.deviceUui = " + device.deviceUuid);


            calibrationViewHolder = new DeviceCalibrationViewHolder(calibrationStub.inflate(),  deviceCompat);
        }

        //region data tabs
        tabLayout = itemView.findViewById(R.id.tabs);
        if (!indoor) {
            //outdoor tabs need extra padding at the bottom to prevent cut off by nav bar
            tabLayout.setPadding(
                    tabLayout.getPaddingLeft(),
                tabLayout.getPaddingTop(),
                tabLayout.getPaddingRight(),
                Math.max(tabLayout.getPaddingBottom(), itemView.getResources().getDimensionPixelSize(R.dimen.default_padding))
                );
        }
        // The stock indicator is hidden; each tab's custom view draws its own indicator through
        // TabViewHolder.
        tabLayout.setSelectedTabIndicatorHeight(0);

        // Each tab's tag is its zoom constant; indoor gets Live, Day, Week and Month, outdoor only
        // Day, Week and Month.
        if (indoor) {
            tabLayout.addTab(
                    tabLayout
                            .newTab()
                            .setTag(ZOOM_LIVE)
                            .setText(itemView.getResources().getString(R.string.date_unit_live))
            );
        }
        tabLayout.addTab(
                tabLayout
                        .newTab()
                        .setTag(ZOOM_DAY)
                        .setText(itemView.getResources().getString(R.string.date_unit_day))
        );
        tabLayout.addTab(
                tabLayout
                        .newTab()
                        .setTag(ZOOM_WEEK)
                        .setText(itemView.getResources().getString(R.string.date_unit_week))
        );
        tabLayout.addTab(
                tabLayout
                        .newTab()
                        .setTag(ZOOM_MONTH)
                        .setText(itemView.getResources().getString(R.string.date_unit_month))
        );

        // Every tab gets the custom tab layout, with its TabViewHolder stored as the view's tag;
        // manualSelect and the selection listener read it back from there.
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            View view = LayoutInflater.from(tabLayout.getContext()).inflate(R.layout.tab_graph, tabLayout, false);
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            if (tab != null) {
                TabViewHolder viewHolder = new TabViewHolder(view, tab.getText().toString(), indoor);
                view.setTag(viewHolder);
                tab.setCustomView(view);
            }
        }
        // Initial selection runs before the listener is attached, so it triggers no zoom
        // animation. Outdoor index is zoom minus one: Week (2) becomes index 1.
        if (!indoor) {
            TabViewHolder.manualSelect(zoomLevel - 1, tabLayout);
        } else {
            TabViewHolder.manualSelect(zoomLevel, tabLayout);
        }
        tabLayout.addOnTabSelectedListener(tabSelectedListener);
        ViewUtils.INSTANCE.changeFontInViewGroup(tabLayout, "fonts/HelveticaNeue-Medium.ttf");
        //endregion

        graphOverlay = itemView.findViewById(R.id.graph_overlay);
        chart = itemView.findViewById(R.id.chart);

        analyticsService.log(3, LOG_TAG, " DataGraphHolder() - manualUpdateChartLifecycleState(CHART_CREATE)");
        // The chart is created before its ShinobiChart is fetched and styled below, and resumed
        // further down.
        manualUpdateChartLifecycleState(CHART_CREATE);

        shinobiChart = chart.getShinobiChart();
        shinobiChart.getStyle().setBackgroundColor(Color.TRANSPARENT);
        shinobiChart.getStyle().setPlotAreaBackgroundColor(Color.TRANSPARENT);
        shinobiChart.getStyle().setCanvasBackgroundColor(Color.TRANSPARENT);
        // Each chart layout pass rebuilds the threshold overlay, since threshold pixel rows move
        // with axis ranges and view size.
        shinobiChart.setOnInternalLayoutListener(new ShinobiChart.OnInternalLayoutListener() {
            @Override
            public void onInternalLayout(ShinobiChart chart) {
                updateGraphOverlay();
            }
        });
        shinobiChart.setOnTickMarkDrawListener(new ShinobiChart.OnTickMarkDrawListener() {
            //for now, don't render x axis labels that are going to clip
            @Override
            public void onDrawTickMark(Canvas canvas, TickMark tickMark, Rect tickMarkRect, Rect labelRect, Axis<?, ?> axis) {
                // X labels are drawn only when the tick's right edge is inside the canvas width,
                // shifted down by half the tick height less 2 px. Y labels are drawn only when the
                // tick's top is more than one tick height below the top edge, dropping labels near
                // the top.
                if (axis.equals(shinobiChart.getXAxis())) {
                    if ((tickMarkRect.left + tickMarkRect.width()) < shinobiChart.getCanvasRect().width()) {
                        canvas.drawText(tickMark.getLabelText(), tickMark.getLabelCenter().x, tickMark.getLabelCenter().y + tickMarkRect.height() / 2 - 2, tickMark.getLabelPaint());
                    }
                } else {
                    if ((tickMarkRect.top - tickMarkRect.height()) > 0) {
                        canvas.drawText(tickMark.getLabelText(), tickMark.getLabelCenter().x, tickMark.getLabelCenter().y, tickMark.getLabelPaint());
                    }
                }
            }
        });

        Crashlytics.log( "DataGraphHolder DataGraphHolder() - manualUpdateChartLifecycleState(CHART_RESUME)");
        manualUpdateChartLifecycleState(CHART_RESUME);

        // Hidden until updateDataPoints shows it.
        chart.setVisibility(View.GONE);
        graphOverlay.setOnTouchListener(new View.OnTouchListener() {
            @SuppressWarnings("unused")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Log.d(LOG_TAG, "onTouch, infoRect = " + infoRect + ", x = " + (event.getX() - graphHorPad) + ", y = " + (event.getY() - graphTopPad));
                // A popup opens only on ACTION_DOWN, for types with thresholds, inside infoRect,
                // after shifting the event by the graph paddings. Any hit consumes the event, even
                // when no layout matches.
                if (event.getAction() == MotionEvent.ACTION_DOWN &&
                        SensorRangeUtils.hasMeasurementThresholds(dataType) &&
                        infoRect != null && infoRect.contains((int) event.getX() - graphHorPad, (int) event.getY() - graphTopPad)) {

                    Log.d(LOG_TAG, "onTouch: showInfo, point=" + event.getX() + "," + event.getY() + ", center=" + (infoRect.left + infoRect.right) / 2 + "," + (infoRect.top + infoRect.bottom) / 2);
                    int infoLayoutRes = 0;

                    // infoIndex 0 to 5 picks the popup for that severity level, in its indoor or
                    // outdoor form; any other index leaves the resource at 0 and posts nothing.
                    switch (infoIndex) {
                        case 0:
                            if (indoor) {
                                infoLayoutRes = R.layout.info_popup_level1;
                            } else {
                                infoLayoutRes = R.layout.info_popup_level1_outdoor;
                            }
                            break;
                        case 1:
                            if (indoor) {
                                infoLayoutRes = R.layout.info_popup_level2;
                            } else {
                                infoLayoutRes = R.layout.info_popup_level2_outdoor;
                            }
                            break;
                        case 2:
                            if (indoor) {
                                infoLayoutRes = R.layout.info_popup_level3;
                            } else {
                                infoLayoutRes = R.layout.info_popup_level3_outdoor;
                            }
                            break;
                        case 3:
                            if (indoor) {
                                infoLayoutRes = R.layout.info_popup_level4;
                            } else {
                                infoLayoutRes = R.layout.info_popup_level4_outdoor;
                            }
                            break;
                        case 4:
                            if (indoor) {
                                infoLayoutRes = R.layout.info_popup_level5;
                            } else {
                                infoLayoutRes = R.layout.info_popup_level5_outdoor;
                            }
                            break;
                        case 5:
                            if (indoor) {
                                infoLayoutRes = R.layout.info_popup_level6;
                            } else {
                                infoLayoutRes = R.layout.info_popup_level6_outdoor;
                            }
                            break;
                    }

                    if (infoLayoutRes > 0) {
                        infoDialogBus.onNext(infoLayoutRes);
                    }

                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Inflated without attaching to the parent, as RecyclerView item views must be.
     */
    public static View createView(ViewGroup parentView) {
        return LayoutInflater.from(parentView.getContext())
                .inflate(R.layout.holder_data_graph, parentView, false);
    }

    /**
     * Indoor holders may get a device, which enables the calibration view and reads its learning
     * flag.
     */
    public static DataGraphHolder newIndoorInstance(ViewGroup parentView, InfoDialogBus infoDialogBus, @Nullable BADevice device) {
        return new DataGraphHolder(createView(parentView), true, infoDialogBus, device);
    }

    /**
     * Outdoor holders are built with no device, so they have no calibration view and keep the
     * default learning flag.
     */
    public static DataGraphHolder newOutdoorInstance(ViewGroup parentView, InfoDialogBus infoDialogBus) {
        return new DataGraphHolder(createView(parentView), false, infoDialogBus, null);
    }

    @SuppressWarnings("unused")
    //Passes in an observable for lifecycle events.
    public void onAttached(Observable<Integer> lifecycleBus) {
        Log.d(LOG_TAG, "onAttached " + this);

        lifecycleSubs.clear();
        lifecycleSubs.add(lifecycleBus
                .subscribe(evt -> {
                            Log.d(LOG_TAG, "lifecycleBus: " + evt);
                            if (evt == ViewUtils.INSTANCE.getLC_RESUME()) {
                                Crashlytics.log( "DataGraphHolder onAttached() - manualUpdateChartLifecycleState(CHART_RESUME)");
                                manualUpdateChartLifecycleState(CHART_RESUME);
                            } else if (evt == ViewUtils.INSTANCE.getLC_PAUSE()) {
                                Crashlytics.log( "DataGraphHolder onAttached() - manualUpdateChartLifecycleState(CHART_PAUSE)");
                                manualUpdateChartLifecycleState(CHART_PAUSE);
                            } else if (evt == ViewUtils.INSTANCE.getLC_DESTROY_VIEW()) {
                                lifecycleSubs.clear();
                                Crashlytics.log( "DataGraphHolder onAttached() - manualUpdateChartLifecycleState(CHART_DESTROY)");
                                manualUpdateChartLifecycleState(CHART_DESTROY);
                            }
                        },
                        throwable -> Log.e(LOG_TAG, "lifecycleBus failed", throwable)));
        // From CREATE or PAUSE this resumes the chart; from RESUME it is logged and ignored.
        manualUpdateChartLifecycleState(CHART_RESUME);
    }

    /**
     * Cancels the pending zoom animation and the pending axis re-enable so neither runs against a
     * detached view, then pauses the chart; onAttached resumes it.
     */
    public void onDetached() {
        Log.d(LOG_TAG, "onDetached " + this);
        handler.removeCallbacks(scheduledZoomAnim);
        handler.removeCallbacks(startZoomChangeFromAxisTask);
        lifecycleSubs.clear();
        Crashlytics.log( "DataGraphHolder onDetached() - manualUpdateChartLifecycleState(CHART_PAUSE)");
        manualUpdateChartLifecycleState(CHART_PAUSE);
    }

    // True if the current view should have a minimum value
    private boolean hasMinValue(String dataType) {
        // VOC is floored only when bottom scaling is off and the device needs learning; CO2 is
        // floored in every case. Example: VOC on a device with no learning period returns false,
        // so its values are only clamped at 0.
        return (
                ("voc".equals(dataType) && (!configService.shouldBottomScaleVoc() && doesDeviceRequireLearning))
                        || "co2".equals(dataType));
    }

    /**
     * Same as the full overload with zero learning days, so the learning view is not chosen.
     */
    public void updateDataPoints(String dataType, List<Data<Date, Double>> dataPoints, boolean waitingForDataPoints, Long flagDate) {
        updateDataPoints(dataType, dataPoints, waitingForDataPoints, flagDate, 0);
    }

    /**
     * Order matters: newGraph is decided before dataType is overwritten, clamping and the
     * current-time point change the list before it is stored, and the axes are updated before the
     * chart's layout callback redraws the overlay.
     */
    public void updateDataPoints(String dataType, List<Data<Date, Double>> dataPoints, boolean waitingForDataPoints, Long flagDate, int daysRemaining) {
        Log.d(LOG_TAG, "updateDataPoints: daysRemaining = " + daysRemaining + " , " + this);
        this.flagDate = flagDate;
        // A new graph is one whose type changed or whose chart is hidden; it gets its axes
        // replotted and the first zoom animation restarted.
        boolean newGraph = !MiscUtils.equals(this.dataType, dataType) || chart.getVisibility() != View.VISIBLE;
        this.dataType = dataType;
        this.shouldShowExtraLearningUi = daysRemaining > 0;
        // Computed before the current-time point is added, so only the caller's data decides
        // validity.
        final boolean validData = !waitingForDataPoints && dataPoints != null && dataPoints.size() > 0;

        //clamp values below the minimum of the data type
        if (hasMinValue(dataType)) {
            // Example: with CO2, a 420 reading is replaced by a copy at 450; with floored VOC, a
            // 90 becomes 125.
            double maxMin = "voc".equals(dataType) ? 125.0 : CO2_MIN_VALUE;
            if (dataPoints != null) {
                Log.d(LOG_TAG, "data size: " + dataPoints.size());
                for (int i = 0; i < dataPoints.size(); i++) {
                    if (dataPoints.get(i).getY() < maxMin) {
                        // The element is swapped for a copy with the new value; the list itself
                        // belongs to the caller.
                        dataPoints.set(i, GraphUtils.duplicateDataPointWithNewMin(dataPoints.get(i), maxMin));
                    }
                }
            }
        } else if ("voc".equals(dataType)) {
            // Without a floor, VOC is still kept at 0 or above.
            if (dataPoints != null) {
                Log.d(LOG_TAG, "data size: " + dataPoints.size());
                for (int i = 0; i < dataPoints.size(); i++) {
                    if (dataPoints.get(i).getY() < 0) {
                        dataPoints.set(i, GraphUtils.duplicateDataPointWithNewMin(dataPoints.get(i), 0.0));
                    }
                }
            }
        }

        // If the newest reading is over a minute old, a copy of its value stamped now goes to the
        // front, so the line reaches the present and the marker moves there. Example: last reading
        // 5 minutes ago at 300 gives a new first point (now, 300) and flagDate = now.
        if (dataPoints != null && dataPoints.size() > 0) {
            Data<Date, Double> lastDatapoint = dataPoints.get(0);
            long lastDataPointTime = lastDatapoint.getX().getTime();
            long currentTime = System.currentTimeMillis();
            if (currentTime - lastDataPointTime > TimeUnit.MINUTES.toMillis(1)) {
                Data<Date, Double> newDataPoint = new DataPoint<>(new Date(), lastDatapoint.getY());
                dataPoints.add(0, newDataPoint);
                flagDate = currentTime;
                this.flagDate = flagDate;
            }
        }
        this.dataPoints = dataPoints;

        // A new graph cancels any pending zoom animation and makes the next one wait the
        // first-time delay.
        if (newGraph) {
            firstDataZoom = true;
            stopZoomAnim();
        }
        if (this.flagDate != null) {
            // The marker is drawn only if doDrawFlag accepts the 1 ms window ending at flagDate.
            drawFlag = GraphUtils.doDrawFlag(dataPoints, this.flagDate, new Date(this.flagDate - 1), new Date(this.flagDate));
        } else {
            drawFlag = false;
        }

        // In-place updates of valid data keep the overlay; new graphs and invalid data reset it.
        if (newGraph || !validData) {
            graphOverlay.reset();
        }

        // Edge labels from an earlier pass are detached from the chart before each update.
        if (edgeLabelX != null) {
            edgeLabelX.setVisibility(View.GONE);
            chart.removeView(edgeLabelX);
            edgeLabelX = null;
        }
        if (edgeLabelY != null) {
            edgeLabelY.setVisibility(View.GONE);
            chart.removeView(edgeLabelY);
            edgeLabelY = null;
        }

        Log.d(LOG_TAG, "updateDataPoints: validData = " + validData);

        Log.d(LOG_TAG, "overlay check: updateDataPoints: should = " + shouldShowExtraLearningUi);
        // Three outcomes: valid data without learning days plots or updates; learning days show
        // the learning view even when data exists; anything else shows the empty state, told
        // whether data is still loading.
        if (validData && !shouldShowExtraLearningUi) {
            emptyStateHolder.itemView.setVisibility(View.GONE);
            if (calibrationViewHolder != null)
                calibrationViewHolder.itemView.setVisibility(View.GONE);
            if (newGraph) {


                //chart only valid if it's been assigned both axes
                Log.d(LOG_TAG, "isLearningCalibration: " + shouldShowExtraLearningUi + "\nis NOT Temp/Hum: " + !DeviceUtils.INSTANCE.isTempHumPollutant(dataType));
                // Axes are rebuilt only when either is missing; otherwise the existing ones are
                // moved to the current zoom window.
                plotPoints(dataPoints, shinobiChart.getXAxis() == null || shinobiChart.getYAxis() == null);
            } else {
                // Same type with a visible chart keeps the user's current window.
                updatePoints(dataPoints);
            }
        } else if (shouldShowExtraLearningUi) {
            Log.d(LOG_TAG, "is Learning Calibration: " + shouldShowExtraLearningUi);
            initLearningViews(daysRemaining);
        } else {
            chart.setVisibility(View.GONE);
            if (calibrationViewHolder != null)
                calibrationViewHolder.itemView.setVisibility(View.GONE);
            emptyStateHolder.update(waitingForDataPoints, false);
            emptyStateHolder.itemView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows an empty chart locked to month zoom with the calibration panel counting days left.
     * Axes are created if missing, from whatever bounds were computed last. The data list and
     * adapter are emptied, which also empties the caller's list.
     */
    private void initLearningViews(int daysRemaining) {
        if (mLineSeries == null) {
            mLineSeries = GraphUtils.createLineSeries(indoor);
            shinobiChart.addSeries(mLineSeries);
            mLineSeries.setDataAdapter(dataAdapter);
        }

        //chart only valid if it's been assigned both axes
        if (shinobiChart.getXAxis() == null || shinobiChart.getYAxis() == null) {
            for (Axis axis : new ArrayList<>(shinobiChart.getAllXAxes())) {
                shinobiChart.removeXAxis(axis);
            }
            shinobiChart.setXAxis(createXAxis());
            for (Axis axis : new ArrayList<>(shinobiChart.getAllYAxes())) {
                shinobiChart.removeYAxis(axis);
            }
            shinobiChart.setYAxis(createYAxis());
        }

        //Set our zoom level.
        zoomLevel = ZOOM_MONTH;
        tabLayout.setClickable(false);
        TabViewHolder.manualSelect(zoomLevel, tabLayout);
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                //no-op
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                //no-op
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                //no-op
            }
        });

        //remove all points after setting the zoom level
        if (dataPoints != null) {
            // Emptying the points leaves the chart blank while learning.
            dataPoints.clear();
        }
        dataAdapter.clear();
        dataAdapter.notifyDataChanged();

        chart.setVisibility(View.VISIBLE);
        shinobiChart.redrawChart();

        calibrationViewHolder.updateDaysRemaining(daysRemaining);
        calibrationViewHolder.itemView.setVisibility(View.VISIBLE);

        //short circuit loading indicators
        LoadingIndicatorBus.getInstance().hide(true);
    }

    /**
     * Draws a full dataset. Bounds are computed first because createXAxis, createYAxis and the
     * range updates read the fields getXValues and getYValues set. dataPoints must be non-empty,
     * since getXValues reads element 0.
     */
    private void plotPoints(List<Data<Date, Double>> dataPoints, boolean firstTime) {
        Log.d(LOG_TAG, "plotPoints");

        getYValues(dataPoints);
        getXValues(dataPoints);

        // The series is created once and bound to the shared adapter.
        if (mLineSeries == null) {
            mLineSeries = GraphUtils.createLineSeries(indoor);
            shinobiChart.addSeries(mLineSeries);
            mLineSeries.setDataAdapter(dataAdapter);
        }

        // On a replot with existing axes, axis-driven zoom changes are held off for 1000 ms so the
        // programmatic range change is not read back as a user zoom.
        if (!firstTime) {
            pauseZoomChangeFromAxis();
        }


        dataAdapter.clear();
        dataAdapter.addAll(dataPoints);
        // First time: existing axes are removed, iterating copies because removal changes the
        // chart's lists, and new axes start at the month window.
        if (firstTime) {
            for (Axis axis : new ArrayList<>(shinobiChart.getAllXAxes())) {
                shinobiChart.removeXAxis(axis);
            }
            shinobiChart.setXAxis(createXAxis());
            for (Axis axis : new ArrayList<>(shinobiChart.getAllYAxes())) {
                shinobiChart.removeYAxis(axis);
            }
            shinobiChart.setYAxis(createYAxis());
        } else {
            // Otherwise jump straight to the current zoom level's window, resetting both axes.
            Date startDate;
            switch (zoomLevel) {
                case ZOOM_LIVE:
                    startDate = xMinLiveDate;
                    break;
                case ZOOM_DAY:
                    startDate = xMinDayDate;
                    break;
                case ZOOM_WEEK:
                    startDate = xMinWeekDate;
                    break;
                case ZOOM_MONTH:
                    startDate = xMinMonthDate;
                    break;
                default:
                    startDate = xMinMonthDate;
                    break;
            }

            Date endDate = xMaxDate;
            updateXAxis(startDate, endDate, true);
            updateYAxis(true);
        }

        chart.setVisibility(View.VISIBLE);
        shinobiChart.redrawChart();
        // New axes open at the month range; the scheduled animation then narrows them to the
        // current zoom level.
        if (firstTime) {
            scheduleZoomAnim();
        }
    }

    /**
     * Refreshes data while keeping the displayed window. Y bounds come only from points inside
     * that window, and axis-driven zoom changes are blocked while ranges are set, then re-enabled
     * right after.
     */
    private void updatePoints(List<Data<Date, Double>> dataPoints) {
        DateRange dateRange = (DateRange) shinobiChart.getXAxis().getCurrentDisplayedRange();
        final Date startDate = dateRange.getMinimum();
        final Date endDate = dateRange.getMaximum();
        Log.d(LOG_TAG, "updatePoints: date span = " + dateRange.getSpan() + ", startDate = " + startDate + ", endDate = " + endDate);

        getYValuesInXRange(dataPoints, startDate, endDate);
        getXValues(dataPoints);

        stopZoomChangeFromAxis();
        dataAdapter.clear();
        dataAdapter.addAll(dataPoints);
        // reset false lets updateXAxis snap the end to the newest data when the view was already
        // close to it.
        updateXAxis(startDate, endDate, false);
        updateYAxis(true);
        shinobiChart.redrawChart();
        startZoomChangeFromAxis();
    }

    /**
     * Blocks axis-driven zoom changes now and re-enables them after 1000 ms, replacing any earlier
     * pending re-enable.
     */
    private void pauseZoomChangeFromAxis() {
        Log.d(LOG_TAG, "pauseZoomChangeFromAxis");
        stopZoomChangeFromAxis();
        handler.removeCallbacks(startZoomChangeFromAxisTask);
        handler.postDelayed(startZoomChangeFromAxisTask, 1000);
    }

    /**
     * Blocks axis-driven zoom changes with no timer to lift them; callers re-enable explicitly.
     */
    private void stopZoomChangeFromAxis() {
        handler.removeCallbacks(startZoomChangeFromAxisTask);
        allowZoomChangeFromAxis = false;
    }

    private void startZoomChangeFromAxis() {
        allowZoomChangeFromAxis = true;
    }

    /**
     * Posted by pauseZoomChangeFromAxis; removed on detach and by stopZoomChangeFromAxis.
     */
    private Runnable startZoomChangeFromAxisTask = () -> startZoomChangeFromAxis();

    /**
     * Only the first animation after a new graph waits 1000 ms; later ones are posted with no
     * delay. A pending animation is replaced, not queued twice.
     */
    private void scheduleZoomAnim() {
        Log.d(LOG_TAG, "schedule anim");
        handler.removeCallbacks(scheduledZoomAnim);
        int delay = 0;
        if (firstDataZoom) {
            delay = 1000;
            firstDataZoom = false;
        }
        Log.d(LOG_TAG, "schedule anim, delay = " + delay);
        handler.postDelayed(scheduledZoomAnim, delay);
    }

    /**
     * Cancels a pending animation and re-enables axis-driven zoom changes at once.
     */
    private void stopZoomAnim() {
        handler.removeCallbacks(scheduledZoomAnim);
        startZoomChangeFromAxis();
    }

    /**
     * Blocks axis feedback for 1000 ms while the range animates, so intermediate spans do not
     * re-select tabs, then moves to the zoom window.
     */
    private Runnable scheduledZoomAnim = () -> {
        pauseZoomChangeFromAxis();
        updateXAxisToZoomLevel();
    };

    /**
     * The end is the newest reading's time, but no earlier than one day before now. Example:
     * newest reading three days ago gives xMaxDate = now minus 24 h; the live window starts 9
     * minutes before that, the others 1 day, 1 week and 1 calendar month before.
     */
    private void getXValues(List<Data<Date, Double>> dataPoints) {
        Date maxDate = new Date();
        long maxTime = Math.max(maxDate.getTime() - TimeUnit.DAYS.toMillis(1), dataPoints.get(0).getX().getTime());
        xMaxDate = new Date(maxTime);
        Calendar calDay = Calendar.getInstance();
        calDay.setTime(xMaxDate);
        calDay.add(Calendar.MINUTE, -9);
        xMinLiveDate = calDay.getTime();
        calDay.setTime(xMaxDate);
        calDay.add(Calendar.DAY_OF_YEAR, -1);
        xMinDayDate = calDay.getTime();
        Calendar calWeek = Calendar.getInstance();
        calWeek.setTime(xMaxDate);
        calWeek.add(Calendar.WEEK_OF_YEAR, -1);
        xMinWeekDate = calWeek.getTime();
        Calendar calMonth = Calendar.getInstance();
        calMonth.setTime(xMaxDate);
        calMonth.add(Calendar.MONTH, -1);
        xMinMonthDate = calMonth.getTime();
    }

    /**
     * Scans every point with the max starting at 1 and the min at 0, so all-zero data still gives
     * a span of at least 0 to 1.
     */
    private void getYValues(List<Data<Date, Double>> dataPoints) {
        double peakAbove1 = 1;
        double peakBelow0 = 0;
        for (Data<Date, Double> data : dataPoints) {
            double yValue = data.getY();
            Date xValue = data.getX();
            if (yValue > peakAbove1) {
                peakAbove1 = yValue;
            } else if (yValue < peakBelow0) {
                peakBelow0 = yValue;
            }
        }

        // Types with thresholds take the top of the band the max falls in, or of the next band
        // when the index is 0; others get 20% headroom. Example without thresholds: peak 50 gives
        // 60; peak 0.5 stays 1, becomes 1.2, rounded up to 2.
        if (SensorRangeUtils.hasMeasurementThresholds(this.dataType)) {
            int indexOfMeasurement = SensorRangeUtils.findIndexOfMeasurement(this.dataType, peakAbove1, (configService.shouldBottomScaleVoc() || !doesDeviceRequireLearning));
            double nextThreshold;
            if (indexOfMeasurement > 0) {
                nextThreshold = SensorRangeUtils.getHighValueForMeasurement(this.dataType, indexOfMeasurement);
            } else {
                nextThreshold = SensorRangeUtils.getHighValueForMeasurement(this.dataType, indexOfMeasurement + 1);
            }
            peakAbove1 = nextThreshold;
        } else {
            peakAbove1 = peakAbove1 + (peakAbove1 / 5);
        }

        yMinValue = peakBelow0;
        yMaxValue = Math.ceil(peakAbove1);
    }

    /**
     * Like getYValues, but only points strictly inside (xMin, xMax) count, and the max starts at
     * 0. A null list is treated as empty. If no point lies in the window,
     * GraphUtils.getMaxForDomain supplies the max.
     */
    private void getYValuesInXRange(List<Data<Date, Double>> dataPoints, Date xMin, Date xMax) {
        if (dataPoints == null) dataPoints = new ArrayList<>();
        double peakAbove0 = 0;
        double peakBelow0 = 0;
        boolean domainHasData = false;

        for (Data<Date, Double> data : dataPoints) {
            double yValue = data.getY();
            Date xValue = data.getX();
            if (xValue.after(xMin) && xValue.before(xMax)) {
                domainHasData = true;
                if (yValue > peakAbove0) {
                    peakAbove0 = yValue;
                } else if (yValue < peakBelow0) {
                    peakBelow0 = yValue;
                }
            }
        }

        if (!domainHasData) {
            peakAbove0 = GraphUtils.getMaxForDomain(xMin, xMax, dataPoints);
        }

        //Minimum depends on the data type
        if (hasMinValue(dataType)) {
            peakBelow0 = "voc".equals(dataType) ? 125.0 : CO2_MIN_VALUE;
        } else if ("voc".equals(this.dataType)) {
            peakBelow0 = 0;
        }

        if (SensorRangeUtils.hasMeasurementThresholds(this.dataType)) {
            int indexOfMeasurement = SensorRangeUtils.findIndexOfMeasurement(this.dataType, peakAbove0, (configService.shouldBottomScaleVoc() || !doesDeviceRequireLearning));
            double nextThreshold;
            if (indexOfMeasurement > 0) {
                nextThreshold = SensorRangeUtils.getHighValueForMeasurement(this.dataType, indexOfMeasurement);
            } else {
                nextThreshold = SensorRangeUtils.getHighValueForMeasurement(this.dataType, indexOfMeasurement + 1);
            }
            peakAbove0 = nextThreshold;
        } else {
            peakAbove0 = peakAbove0 + (peakAbove0 / 5);
        }
        Log.d(LOG_TAG, "getYValues: min = " + peakBelow0 + ", max = " + peakAbove0);

        yMinValue = peakBelow0;
        yMaxValue = Math.ceil(peakAbove0);
    }

    /**
     * Opens at the month window when xMinMonthDate is before xMaxDate, else lets the axis pick its
     * range. Panning past the default range is allowed, past the maximum range is not. Each call
     * also installs a fresh axis listener and gesture listener on the chart.
     */
    private DateTimeAxis createXAxis() {

        Date minVisibleDate = xMinMonthDate;
        Date maxVisibleDate = xMaxDate;
        Log.d(LOG_TAG, "createXAxis: startDate = " + minVisibleDate + ", endDate = " + xMaxDate);

        DateTimeAxis xAxis;
        if (minVisibleDate != maxVisibleDate && minVisibleDate.getTime() < maxVisibleDate.getTime()) {
            DateRange dateRange = new DateRange(minVisibleDate, maxVisibleDate);
            xAxis = new DateTimeAxis(dateRange);
        } else {
            xAxis = new DateTimeAxis();
        }
        xAxis.setTitle("");
        xAxis.enableGesturePanning(true);
        xAxis.enableGestureZooming(true);
        xAxis.enableAnimation(true);
        xAxis.allowPanningOutOfDefaultRange(true);
        xAxis.allowPanningOutOfMaxRange(false);
        xAxis.setLabelFormat(GraphUtils.DAY_FORMAT);
        xAxis.setTickMarkClippingModeLow(TickMark.ClippingMode.TICKS_AND_LABELS_PERSIST);
        xAxis.setTickMarkClippingModeHigh(TickMark.ClippingMode.TICKS_AND_LABELS_PERSIST);

        int axisColor = GraphUtils.getAxisColor(indoor);
        TickStyle tickStyle = new TickStyle();
        tickStyle.setMinorTicksShown(false);
        tickStyle.setMajorTicksShown(false);
        tickStyle.setLabelTypeface(Typeface.createFromAsset(itemView.getContext().getAssets(), "fonts/HelveticaNeue-Regular.ttf"));
        tickStyle.setLabelTextSize(X_AXIS_TEXT_SIZE);
        tickStyle.setLabelColor(axisColor);
        tickStyle.setLineColor(axisColor);
        xAxis.getStyle().setTickStyle(tickStyle);
        xAxis.getStyle().setLineColor(axisColor);
        xAxis.getStyle().setLineWidth(1);
        OnAxisChangeListener axisChangeListener = new OnAxisChangeListener();
        shinobiChart.setOnAxisRangeChangeListener(axisChangeListener);
        shinobiChart.setOnAxisMotionStateChangeListener(axisChangeListener);
        // Only the two pinch callbacks act; the rest are empty.
        shinobiChart.setOnGestureListener(new ShinobiChart.OnGestureListener() {
            @Override
            public void onDoubleTapDown(ShinobiChart shinobiChart, PointF doubleTapPoint) {
            }

            @Override
            public void onDoubleTapUp(ShinobiChart shinobiChart, PointF doubleTapPoint) {
            }

            @Override
            public void onLongTouchDown(ShinobiChart shinobiChart, PointF longTouchPoint) {
            }

            @Override
            public void onLongTouchUp(ShinobiChart shinobiChart, PointF longTouchPoint) {
            }

            @Override
            public void onSingleTouchDown(ShinobiChart shinobiChart, PointF singleTouchPoint) {
            }

            @Override
            public void onSingleTouchUp(ShinobiChart shinobiChart, PointF singleTouchPoint) {
            }

            @Override
            public void onSwipe(ShinobiChart shinobiChart, PointF swipePoint, PointF velocity) {
            }

            @Override
            public void onSwipeEnd(ShinobiChart shinobiChart, PointF previousFingerPoint, boolean stayedStationary, PointF velocity) {
            }

            @Override
            public void onSecondTouchDown(ShinobiChart shinobiChart, PointF previousTouchPoint, PointF newTouchPoint) {
            }

            @Override
            public void onSecondTouchUp(ShinobiChart shinobiChart, PointF previousTouchPoint, PointF newTouchPoint) {
            }

            //zooming out is always allowed again while zooming in is blocked
            @Override
            public void onPinch(ShinobiChart chart, PointF startFocus, PointF endFocus, PointF scaleFactor) {
                if (scaleFactor.x < 1 && !allowZoomIn) {
                    xAxis.enableGestureZooming(true);
                }
            }

            @Override
            public void onPinchEnd(ShinobiChart chart, PointF focus, boolean flinging, PointF scaleFactor) {
                // A pinch that ends zooming in while zoom-in is blocked switches gesture zooming
                // off again, undoing the re-enable from onPinch.
                if (scaleFactor.x > 1 && !allowZoomIn) {
                    xAxis.enableGestureZooming(false);
                }
            }
        });
        return xAxis;
    }

    /**
     * With reset false the end snaps to xMaxDate when it lies just before it: within 5 min on
     * Live, 2 h on Day, 14 h on Week, 60 h on Month. Example: on Week, an end 10 h early moves to
     * xMaxDate; 20 h early stays. The start is not moved.
     */
    private void updateXAxis(Date startDate, Date endDate, boolean reset) {
        Log.d(LOG_TAG, "updateXAxis: startDate = " + startDate);
        DateTimeAxis xAxis = ((DateTimeAxis) shinobiChart.getXAxis());
        Date origEndDate = endDate;
        if (!reset) {
            long deltaEndDate = xMaxDate.getTime() - endDate.getTime();
            if (deltaEndDate > 0 && ((deltaEndDate <= TimeUnit.MINUTES.toMillis(5) && zoomLevel == ZOOM_LIVE) ||
                    (deltaEndDate <= TimeUnit.HOURS.toMillis(2) && zoomLevel == ZOOM_DAY) ||
                    (deltaEndDate <= TimeUnit.HOURS.toMillis(14) && zoomLevel == ZOOM_WEEK)
                    || (deltaEndDate <= TimeUnit.HOURS.toMillis(60) && zoomLevel == ZOOM_MONTH))) {
                Log.d(LOG_TAG, "update end date");
                endDate = xMaxDate;
            } else {
                Log.d(LOG_TAG, "keep end date");
            }
        }
        // A failing setDefaultRange is logged with all inputs and rethrown unchanged.
        try {
            xAxis.setDefaultRange(new DateRange(startDate, endDate));
        } catch (Throwable t) {
            analyticsService.log(5, LOG_TAG, "updateXAxis setDefaultRange failed: startDate=" + startDate + "|endDate=" + endDate + "|reset=" + reset + "|xMaxDate=" + xMaxDate + "|origEndDate=" + origEndDate);
            throw t;
        }


        xAxis.requestCurrentDisplayedRange(startDate, endDate, reset, reset);
    }

    /**
     * Moves the x axis to the stored window of the current zoom level and redraws; does nothing
     * before the axis exists or before getXValues has set the dates.
     */
    private void updateXAxisToZoomLevel() {
        DateTimeAxis xAxis = ((DateTimeAxis) shinobiChart.getXAxis());
        if (xAxis != null) {
            Log.d(LOG_TAG, "updateXAxisToZoomLevel2 " + zoomLevel);
            Date startDate;
            switch (zoomLevel) {
                case ZOOM_LIVE:
                    startDate = xMinLiveDate;
                    break;
                case ZOOM_DAY:
                    startDate = xMinDayDate;
                    break;
                case ZOOM_WEEK:
                    startDate = xMinWeekDate;
                    break;
                case ZOOM_MONTH:
                    startDate = xMinMonthDate;
                    break;
                default:
                    startDate = xMinMonthDate;
                    break;
            }

            Date endDate = xMaxDate;
            Log.d(LOG_TAG, "updateXAxisToZoomLeve3l " + zoomLevel + ": startDate = " + startDate + ", endDate = " + endDate);
            if (startDate != null && endDate != null) {
                xAxis.requestCurrentDisplayedRange(startDate, endDate, true, true);
                shinobiChart.redrawChart();
            }
        }
    }

    /**
     * Places evenly spaced inner ticks between the bounds. Example: 0 to 60 gives 8 inner ticks,
     * gap 6.67, marks 0, 7, 13, 20, 27, 33, 40, 47, 53, 60. A range of 2 or less gets only the two
     * end marks.
     */
    private void setYTicks(NumberAxis yAxis) {
        double range = yMaxValue - yMinValue;
        final int maxTicks = 8;
        double innerRange = range - 2;
        // Inner tick count is the range minus 2, clamped to 0..8 and truncated; a range of 5.5
        // gives 3.
        int ticks = (int) Math.max(0, Math.min(innerRange, maxTicks));

        double gap = range / (ticks + 1);

        List<Double> tickMarks = new ArrayList<>();
        double nextTickValue = yMinValue;
        tickMarks.add(nextTickValue);
        for (int i = 0; i < ticks; ++i) {
            nextTickValue += gap;
            // Ticks are rounded to whole numbers while the running sum stays exact, so rounding
            // does not build up.
            tickMarks.add((double) Math.round(nextTickValue));
        }
        // Indoor threshold types end at the top of a severity band, which also overwrites
        // yMaxValue for later readers such as the overlay.
        if (indoor && SensorRangeUtils.hasMeasurementThresholds(this.dataType)) {
            int indexOfMeasurement = SensorRangeUtils.findIndexOfMeasurement(this.dataType, yMaxValue, (configService.shouldBottomScaleVoc() || !doesDeviceRequireLearning));
            if (indexOfMeasurement > 0) {
                yMaxValue = SensorRangeUtils.getHighValueForMeasurement(this.dataType, indexOfMeasurement);
            } else {
                yMaxValue = SensorRangeUtils.getHighValueForMeasurement(this.dataType, indexOfMeasurement + 1);
            }
        }
        tickMarks.add(yMaxValue);

        yAxis.setMajorTickMarkValues(tickMarks);
    }

    /**
     * A fixed value axis, with no pan or zoom, from yMinValue to GraphUtils.getPlotYMax of the
     * bounds; lines are transparent so only labels show.
     */
    private NumberAxis createYAxis() {
        Log.d(LOG_TAG, "createYAxis: ymin = " + yMinValue + ", yMAx = " + yMaxValue);
        NumberAxis yAxis = new NumberAxis(
                new NumberRange(yMinValue, GraphUtils.getPlotYMax(yMaxValue, yMinValue))
        );
        yAxis.setTitle("");
        yAxis.enableGesturePanning(false);
        yAxis.enableGestureZooming(false);
        yAxis.setTickMarkClippingModeLow(TickMark.ClippingMode.TICKS_AND_LABELS_PERSIST);
        yAxis.setTickMarkClippingModeHigh(TickMark.ClippingMode.TICKS_AND_LABELS_PERSIST);

        setYTicks(yAxis);

        int axisColor = GraphUtils.getAxisColor(indoor);
        int gridColor = Color.TRANSPARENT;

        TickStyle tickStyle = new TickStyle();
        tickStyle.setLabelTypeface(Typeface.createFromAsset(itemView.getContext().getAssets(), "fonts/HelveticaNeue-Regular.ttf"));
        tickStyle.setLabelTextSize(Y_AXIS_TEXT_SIZE);
        tickStyle.setLabelsShown(true);
        tickStyle.setLineColor(gridColor);
        tickStyle.setMinorTicksShown(false);
        tickStyle.setLabelColor(axisColor);
        tickStyle.setMajorTicksShown(false);
        yAxis.getStyle().setTickStyle(tickStyle);

        yAxis.getStyle().setLineColor(gridColor);
        yAxis.getStyle().setLineWidth(1);

        return yAxis;
    }

    /**
     * Changes the axis only when the new min or plot max differs from the current default range by
     * more than 1; e.g. 0 to 60 against a new 0 to 60.5 is ignored.
     */
    private void updateYAxis(boolean reset) {
        NumberAxis yAxis = (NumberAxis) shinobiChart.getYAxis();
        Range<Double> yRange = yAxis.getDefaultRange();
        NumberRange numRange = (NumberRange) yRange;

        double adjYMax = GraphUtils.getPlotYMax(yMaxValue, yMinValue);
        if (Math.abs(numRange.getMinimum() - yMinValue) > 1 || Math.abs(numRange.getMaximum() - adjYMax) > 1) {
            setYTicks(yAxis);
            yAxis.setDefaultRange(new NumberRange(yMinValue, adjYMax));


            yAxis.requestCurrentDisplayedRange(yMinValue, adjYMax, reset, reset);
        } else {
            Log.d(LOG_TAG, "updateYAxis IGNORE");
        }
    }

    /**
     * Runs on each chart layout. Recomputes y bounds for the visible window, updates the y axis,
     * turns thresholds into pixel rows with colors and severities, and places the marker and its
     * touch target before handing everything to the overlay view.
     */
    private void updateGraphOverlay() {
        Log.d(LOG_TAG, "updateGraphOverlay");
        DateTimeAxis xAxis = ((DateTimeAxis) shinobiChart.getXAxis());
        NumberAxis yAxis = (NumberAxis) shinobiChart.getYAxis();

        // Pixel row of value 0, passed to the overlay.
        float yZeroPix = (float) yAxis.getPixelValueForUserValue(0.0);

        DateRange dateRange = (DateRange) shinobiChart.getXAxis().getCurrentDisplayedRange();
        final Date startDate = dateRange.getMinimum();
        final Date endDate = dateRange.getMaximum();
        getYValuesInXRange(dataPoints, startDate, endDate);

        updateYAxis(true);

        int[] yThreshPix;
        int[] yColors;
        String[] ySeverities = null;
        if (SensorRangeUtils.hasMeasurementThresholds(dataType)) {

            final boolean bottomScaleEnabled = (configService.shouldBottomScaleVoc() || !doesDeviceRequireLearning);
            double[] yThreshValues = SensorRangeUtils.getOfficialThresholdsHigh(dataType);
            int yMax = (int) yMaxValue;
            List<Integer> yThreshIntegers = new ArrayList<>();

            if (hasMinValue(dataType)) {
                //for voc and co2 the minimum y value is 125 or 450, so the severity table starts there
                int minThreshIndex = "voc".equals(dataType) ? 125 : CO2_MIN_VALUE;
                yThreshIntegers.add(minThreshIndex);
            } else {
                yThreshIntegers.add(0);
            }

            // Thresholds are rounded up and kept only below the axis top, which is appended when
            // it is not already last. Example: floor 0, thresholds 12.2 and 35.4, yMax 40 gives
            // rows 0, 13, 36, 40.
            for (double threshVal : yThreshValues) {
                int threshInt = (int) Math.ceil(threshVal);
                if (threshInt < yMax) {
                    yThreshIntegers.add(threshInt);
                }
            }

            if (yMax != yThreshIntegers.get(yThreshIntegers.size() - 1)) {
                yThreshIntegers.add(yMax);
            }

            int severityCountForHolder = SensorRangeUtils.getSeverityCount(itemView.getContext(),  indoor);
            // Example with 4 severities: 0, 10, 20, 30, 40, 50 becomes 0, 10, 20, 30, 50, keeping
            // the top row.
            if (yThreshIntegers.size() > severityCountForHolder + 1) {
                // Clip any extra values beyond the severity count
                yThreshIntegers.set(severityCountForHolder, yThreshIntegers.get(yThreshIntegers.size() - 1));
                yThreshIntegers = yThreshIntegers.subList(0, severityCountForHolder + 1);
            }

            ySeverities = new String[yThreshIntegers.size()];
            yColors = new int[yThreshIntegers.size()];
            yThreshPix = new int[yThreshIntegers.size()];
            for (int i = 0; i < yThreshIntegers.size(); i++) {
                yThreshPix[i] = (int) yAxis.getPixelValueForUserValue((double) yThreshIntegers.get(i).intValue());
                // Indoor maps the raw threshold value; outdoor first converts it with
                // convertMeasurementToiAQI.
                if (indoor) {
                    yColors[i] = SensorRangeUtils.mapValueToGraphColorIndoor(itemView.getContext(), yThreshIntegers.get(i), dataType, bottomScaleEnabled);
                    ySeverities[i] = SensorRangeUtils.mapValueToSeverityIndoor(itemView.getContext(), yThreshIntegers.get(i), dataType, bottomScaleEnabled);
                } else {
                    yColors[i] = SensorRangeUtils.mapValueToColorOutdoor(itemView.getContext(), SensorRangeUtils.convertMeasurementToiAQI(dataType, Double.valueOf(yThreshIntegers.get(i))));
                    ySeverities[i] = SensorRangeUtils.mapValueToSeverityOutdoor(itemView.getContext(), SensorRangeUtils.convertMeasurementToiAQI(dataType, Double.valueOf(yThreshIntegers.get(i))));
                }
            }
        } else {
            // Types without thresholds get one axis-colored band from yMinValue to yMaxValue and
            // no severity labels.
            yColors = new int[]{GraphUtils.getAxisColor(indoor)};
            yThreshPix = new int[]{(int) yAxis.getPixelValueForUserValue(yMinValue), (int) yAxis.getPixelValueForUserValue(yMaxValue)};
        }


        Rect plotAreaRect = shinobiChart.getPlotAreaRect();
        Rect canvasRect = shinobiChart.getCanvasRect();

        // The overlay is sized to the chart so both use the same pixel positions.
        graphOverlay.setMinimumWidth(chart.getWidth());
        graphOverlay.setMinimumHeight(chart.getHeight());
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) graphOverlay.getLayoutParams();
        params.width = chart.getWidth();
        params.height = chart.getHeight();

        int lastY = -1;
        int lastYPix = -1;
        int lastXPix = -1;
        infoRect = null;
        // Marker position comes from the newest reading; -1 means no marker. infoRect was reset to
        // null above and is only rebuilt here.
        if (dataPoints != null && dataPoints.size() > 0) {
            Data<Date, Double> lastData = dataPoints.get(0);
            lastY = lastData.getY().intValue();
            if (drawFlag) {
                lastYPix = (int) yAxis.getPixelValueForUserValue(lastData.getY());

            } else {
                lastYPix = -1;
            }

            if (drawFlag) {
                lastXPix = (int) xAxis.getPixelValueForUserValue(lastData.getX());
            } else {
                lastXPix = -1;
            }

            // Touch target radius in pixels, larger on custom tablets.
            final int infoTouchRadiusPx = ViewUtils.INSTANCE.dipToPixels(ViewUtils.INSTANCE.isCustomTablet(itemView) ? INFO_TOUCH_RADIUS_CUSTOM_TAB_DP : INFO_TOUCH_RADIUS_DP, itemView.getContext());
            if (drawFlag && (SensorRangeUtils.hasMeasurementThresholds(dataType))) {
                infoRect = new Rect(lastXPix - infoTouchRadiusPx,
                        lastYPix - infoTouchRadiusPx,
                        lastXPix + infoTouchRadiusPx,
                        lastYPix + infoTouchRadiusPx);
                // Severity index of the truncated newest value, read later by the tap handler.
                infoIndex = SensorRangeUtils.findIndexOfMeasurement(dataType, lastY, (configService.shouldBottomScaleVoc() || !doesDeviceRequireLearning));
            }
        }
        graphOverlay.updateValues(indoor, yZeroPix, canvasRect, plotAreaRect, yThreshPix, yColors, ySeverities, lastXPix, lastYPix, lastY, chart.getPaddingLeft(), chart.getPaddingTop(), drawFlag, SensorRangeUtils.hasMeasurementThresholds(dataType), null, shouldShowExtraLearningUi);

    }

    /**
     * Applies a zoom level from a tab (fromAxisChange false) or from the axis listener (true).
     * Axis reports are dropped while allowZoomChangeFromAxis is false, and a level equal to the
     * current one does nothing.
     */
    final void updateZoomLevel(@ZoomLevel int newZoomLevel, boolean fromAxisChange) {
        Log.d(LOG_TAG, "updateZoomLevel: allowZoomChangeFromAxis = " + allowZoomChangeFromAxis + ", fromAxisChange = " + fromAxisChange + ", newZoomLevel = " + newZoomLevel + ", zoomLevel = " + zoomLevel);
        if ((!fromAxisChange || allowZoomChangeFromAxis)) {
            if (newZoomLevel != zoomLevel) {
                zoomLevel = newZoomLevel;

                if (fromAxisChange) {
                    // The tab listener is detached while selecting, so an axis-driven change does
                    // not return as a tab tap and animate the axis.
                    tabLayout.removeOnTabSelectedListener(tabSelectedListener);
                    TabViewHolder.manualSelect(indoor ? newZoomLevel : newZoomLevel - 1, tabLayout);
                    tabLayout.addOnTabSelectedListener(tabSelectedListener);
                } else {
                    // Tab-driven changes animate the axis to the new window on a later handler
                    // turn.
                    handler.post(() -> scheduleZoomAnim());
                }
            }
        }

    }

    // Moves the chart view through its lifecycle, ignoring transitions that are not valid from the current state
    private void manualUpdateChartLifecycleState(@ChartLifeState int newState) {
        Log.d(LOG_TAG, "manualUpdateChartLifecycleState: request chart state " + newState + ", current state " + chartSate + ", for " + this);
        Crashlytics.log("DataGraphHolder request chart state " + newState + ", current state " + chartSate + ", for " + this);
        if (chartSate != newState && chartSate != CHART_DESTROY && chart != null) {
            switch (newState) {
                case CHART_CREATE:
                    Log.d(LOG_TAG, "onCreate(), chartSate = " + chartSate);
                    if (chartSate == CHART_IDLE) {
                        Crashlytics.log("DataGraphHolder onCreate()");
                        chartSate = newState;
                        // onCreate gets no saved state.
                        chart.onCreate(null);
                    }
                    break;
                case CHART_RESUME:
                    Log.d(LOG_TAG, "onResume(), chartSate = " + chartSate);
                    if (chartSate == CHART_CREATE || chartSate == CHART_PAUSE) {
                        Crashlytics.log("DataGraphHolder onResume()");
                        chartSate = newState;
                        chart.onResume();
                    }
                    break;
                case CHART_PAUSE:
                    Log.d(LOG_TAG, "onPause(), chartSate = " + chartSate);
                    if (chartSate == CHART_RESUME) {
                        Crashlytics.log("DataGraphHolder onPause()");
                        chartSate = newState;
                        chart.onPause();
                    }
                    break;
                case CHART_DESTROY:
                    Log.d(LOG_TAG, "onDestroy(), chartSate = " + chartSate);
                    if (chartSate == CHART_PAUSE) {
                        Crashlytics.log("DataGraphHolder onDestroy()");
                        chartSate = newState;
                        chart.onDestroy();
                    }
                    break;
                default:
                    break;
            }
            // An unchanged state here means the switch refused the move.
            if (chartSate != newState) {
                Log.w(LOG_TAG, "Current chart state of " + chartSate + " is not valid for move to new state " + newState);
                Crashlytics.log("DataGraphHolder Current chart state of " + chartSate + " is not valid for move to new state " + newState);
            } else {
                Log.d(LOG_TAG, "set chart state to " + chartSate);
                Crashlytics.log("DataGraphHolder set chart state to " + chartSate);
            }
        } else {
            Log.w(LOG_TAG, "Cannot set new chart sate of + " + newState + ", current chart state = " + chartSate + ", (chart == null) = " + (chart == null));
            Crashlytics.log("DataGraphHolder Cannot set new chart sate of + " + newState + ", current chart state = " + chartSate + ", (chart == null) = " + (chart == null));
        }
    }

    /**
     * Maps the tapped tab to a zoom level, shifting outdoor positions by one because they lack
     * Live, and updates the tab's own look. The zoom update is posted to the tab layout so it runs
     * after the selection finishes.
     */
    private TabLayout.OnTabSelectedListener tabSelectedListener = new TabLayout.OnTabSelectedListener() {
        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            Log.d(LOG_TAG, "onTabSelected");
            TabViewHolder tabViewHolder = (TabViewHolder) tab.getCustomView().getTag();
            tabViewHolder.setSelected(true);

            int newZoomLevel;
            int position = tab.getPosition();
            if (!indoor) {
                position += 1;
            }
            switch (position) {
                case 0:
                    newZoomLevel = ZOOM_LIVE;
                    break;
                case 1:
                    newZoomLevel = ZOOM_DAY;
                    break;
                case 2:
                    newZoomLevel = ZOOM_WEEK;
                    break;
                case 3:
                    newZoomLevel = ZOOM_MONTH;
                    break;
                default:
                    newZoomLevel = ZOOM_MONTH;
            }
            Log.d(LOG_TAG, "onTabSelected, newZoomLevel = " + newZoomLevel);
            tabLayout.post(() -> updateZoomLevel(newZoomLevel, false));
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {
            TabViewHolder tabViewHolder = (TabViewHolder) tab.getCustomView().getTag();
            tabViewHolder.setSelected(false);
        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {
        }
    };

    /**
     * Holds one tab's custom title and indicator; selection shows through indicator visibility and
     * title color, not through the TabLayout indicator.
     */
    static class TabViewHolder {
        private View tabIndicator;
        private TextView titleView;
        private int selectedColor;
        private int unselectedColor;

        /**
         * Selects the tab at the given index and sets every tab's look to match. tab.select()
         * notifies attached listeners, which is why updateZoomLevel detaches tabSelectedListener
         * first. An index outside the tabs leaves every tab looking unselected.
         */
        private static void manualSelect(int newZoomLevel, TabLayout tablayout) {
            for (int i = 0; i < tablayout.getTabCount(); i++) {
                TabLayout.Tab tab = tablayout.getTabAt(i);
                boolean selected = (i == newZoomLevel);
                if (selected) {
                    tab.select();
                }
                TabViewHolder tabViewHolder = (TabViewHolder) tab.getCustomView().getTag();
                tabViewHolder.setSelected(selected);
            }
        }

        /**
         * Indoor tabs use accent and light gray, outdoor white and light blue. The indicator color
         * is set once; setSelected only toggles visibility.
         */
        private TabViewHolder(View view, String title, boolean indoor) {
            titleView = view.findViewById(R.id.tab_title);
            titleView.setText(title);
            tabIndicator = view.findViewById(R.id.tab_indicator);
            selectedColor = view.getContext().getResources().getColor(indoor ? R.color.accent : R.color.white);
            unselectedColor = view.getContext().getResources().getColor(indoor ? R.color.light_gray : R.color.light_blue);

            tabIndicator.setBackgroundColor(selectedColor);
            titleView.setTextColor(unselectedColor);
        }

        public void setSelected(boolean selected) {
            tabIndicator.setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
            titleView.setTextColor(selected ? selectedColor : unselectedColor);
        }
    }

    //Helpers
    private class OnAxisChangeListener implements ShinobiChart.OnAxisRangeChangeListener, ShinobiChart.OnAxisMotionStateChangeListener {

        @Override
        public void onAxisMotionStateChange(Axis<?, ?> axis) {
            onAxisChange(axis);
        }

        @Override
        public void onAxisRangeChange(Axis<?, ?> axis) {
            onAxisChange(axis);
        }

        /**
         * Range and motion-state changes both come here; only x-axis events count. Each recomputes
         * whether the marker is visible, toggles zoom-in gestures, and picks label format and zoom
         * level from the displayed span.
         */
        private void onAxisChange(Axis<?, ?> axis) {
            DateTimeAxis xAxis = ((DateTimeAxis) shinobiChart.getXAxis());
            if (xAxis != null && axis == xAxis) {
                DateRange dateRange = (DateRange) xAxis.getCurrentDisplayedRange();

                Calendar cal = Calendar.getInstance();
                cal.setTime(new Date());
                cal.add(Calendar.DAY_OF_YEAR, -1);
                final Date startDate = dateRange.getMinimum();
                final Date endDate = dateRange.getMaximum();

                drawFlag = GraphUtils.doDrawFlag(dataPoints, flagDate, dateRange.getMinimum(), dateRange.getMaximum());


                // Spans under MIN_VISIBLE_DATE_RANGE switch pinch zoom-in off; larger spans switch
                // it back on.
                if (dateRange.getSpan() < MIN_VISIBLE_DATE_RANGE) {
                    allowZoomIn = false;
                    xAxis.enableGestureZooming(false);
                } else {
                    allowZoomIn = true;
                    xAxis.enableGestureZooming(true);
                }


                //pick the zoom level and label format from the displayed span
                if (xAxis.getCurrentDisplayedRange().getSpan() < TimeUnit.HOURS.toSeconds(1)) {
                    // Spans are compared in seconds: under 3600 is Live with minute labels, under
                    // 129600 (1.5 days) Day with hour labels, up to 691200 (8 days) Week, beyond
                    // that Month, both with day labels. Y bounds are recomputed only when the
                    // format changes. Example: a 2-day span (172800) selects Week.
                    if (xAxis.getLabelFormat() != GraphUtils.MINUTE_FORMAT) {
                        xAxis.setLabelFormat(GraphUtils.MINUTE_FORMAT);
                        getYValuesInXRange(dataPoints, startDate, endDate);
                    }
                    updateZoomLevel(ZOOM_LIVE, true);
                } else if (xAxis.getCurrentDisplayedRange().getSpan() < TimeUnit.DAYS.toSeconds(1) + TimeUnit.HOURS.toSeconds(12)) {
                    if (xAxis.getLabelFormat() != GraphUtils.HOUR_FORMAT) {
                        xAxis.setLabelFormat(GraphUtils.HOUR_FORMAT);
                        getYValuesInXRange(dataPoints, startDate, endDate);
                    }
                    updateZoomLevel(ZOOM_DAY, true);
                } else if (xAxis.getCurrentDisplayedRange().getSpan() <= TimeUnit.DAYS.toSeconds(8)) {
                    if (xAxis.getLabelFormat() != GraphUtils.DAY_FORMAT) {
                        xAxis.setLabelFormat(GraphUtils.DAY_FORMAT);
                        getYValuesInXRange(dataPoints, startDate, endDate);
                    }
                    updateZoomLevel(ZOOM_WEEK, true);
                } else {
                    if (xAxis.getLabelFormat() != GraphUtils.DAY_FORMAT) {
                        xAxis.setLabelFormat(GraphUtils.DAY_FORMAT);
                        getYValuesInXRange(dataPoints, startDate, endDate);
                    }
                    updateZoomLevel(ZOOM_MONTH, true);
                }
            }
        }
    }
}
