/*
 * Lists the third-party services (Alexa and IFTTT) that the app configuration allows, and lets the
 * user open per-device links for each. onCreate builds one ServicesData per allowed service and
 * hands the list to a RecyclerView adapter. Each ServicesData's deviceUrls maps a device key (1
 * Aware, 2 Sense+, 100 Classic I, 101 Classic 05) to the link from the config. When the adapter
 * reports a tapped service, configureBottomSheet rewrites one shared bottom sheet before it is
 * shown. Links open in a Custom Tab and are reported through the inherited analyticsService.
 */
package com.zalravex.blueairandroid.ui.activity;

import android.net.Uri;
import android.os.Bundle;
import android.support.customtabs.CustomTabsIntent;
import android.support.design.widget.BottomSheetDialog;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalravex.blueairandroid.R;
import com.zalravex.blueairandroid.device.DeviceUtils;
import com.zalravex.blueairandroid.models.IotDeviceConfig;
import com.zalravex.blueairandroid.models.IotTypeConfig;
import com.zalravex.blueairandroid.models.ServicesData;
import com.zalravex.blueairandroid.ui.adapter.ServicesListAdapter;

import java.util.ArrayList;

public class ServicesActivity extends CoreActivity implements ServicesListAdapter.AdapterCallback {

    /**
     * One dialog and one sheet view are reused for every service; configureBottomSheet overwrites
     * their content before each show.
     */
    BottomSheetDialog mBottomSheetDialog;
    View mSheetView;

    TextView mSelectDeviceText;
    LinearLayout mMoreInfoButton;

    /**
     * Built once in onCreate and shared by the more-info button and every device row.
     */
    CustomTabsIntent customTabIntent;

    /**
     * Compared with IotDeviceConfig.type; a device whose type matches none of these four strings
     * is skipped.
     */
    private static final String AWARE = "Aware";
    private static final String SENSE = "Sense+";
    private static final String CLASSIC_I = "Classic I";
    private static final String CLASSIC_05 = "Classic 05";

    @Override
    protected int getContentViewRes() {
        return R.layout.activity_services;
    }

    @Override
    protected void initToolbar() {
        toolbar.inflateMenu(R.menu.menu_services);
        toolbar.setNavigationIcon(R.drawable.btn_back);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ArrayList<ServicesData> servicesArray = new ArrayList<>();

        // A null result means the service is not allowed, so it is left out; with neither service
        // allowed the list is empty.
        if(setAlexaSettings() != null)
            servicesArray.add(setAlexaSettings());
        if(setIftttSettings() != null)
            servicesArray.add(setIftttSettings());


        ServicesListAdapter adapter = new ServicesListAdapter(this, servicesArray);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.services_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

        CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
        builder.setToolbarColor(ContextCompat.getColor(this, R.color.dark_blue));
        builder.setExitAnimations(this, android.R.anim.slide_in_left,
                android.R.anim.slide_out_right);
        customTabIntent = builder.build();


        mBottomSheetDialog = new BottomSheetDialog(this);
        mSheetView  = View.inflate(this, R.layout.sheet_services_devices, null);
        mBottomSheetDialog.setContentView(mSheetView);

        mSelectDeviceText = (TextView) mSheetView.findViewById(R.id.services_select_device);
        mMoreInfoButton = (LinearLayout) mSheetView.findViewById(R.id.services_more_info);

    }

    /**
     * Reads the Alexa config, and only if Alexa is allowed builds ServicesData with id 0. For
     * example, config devices of type "Aware" and "Classic 05" give deviceUrls {1: link, 101:
     * link}. Two devices of the same type leave the later link in place.
     */
    private ServicesData setAlexaSettings() {

        IotTypeConfig configAlexa = appConfigService.getIotAlexa();
        ServicesData data = null;
        if (appConfigService.isAlexaAllowed()) {
            SparseArray<String> alexaDevices = new SparseArray<>();

            for (IotDeviceConfig device : configAlexa.devices) {

                switch (device.type) {

                    case AWARE:
                        alexaDevices.put(1, device.link);
                        break;

                    case SENSE:
                        alexaDevices.put(2, device.link);
                        break;

                    case CLASSIC_I:
                        alexaDevices.put(100, device.link);
                        break;

                    case CLASSIC_05:
                        alexaDevices.put(101, device.link);
                        break;
                }
            }

            data = new ServicesData(0,
                    getString(R.string.services_title_alexa),
                    getString(R.string.services_summary_alexa),
                    configAlexa.moreInfo,
                    alexaDevices);
        }
        return data;
    }

    /**
     * Same mapping as setAlexaSettings, built from the IFTTT config with id 1 and returning null
     * when IFTTT is not allowed.
     */
    private ServicesData setIftttSettings() {

        IotTypeConfig configIfttt = appConfigService.getIotIfttt();
        ServicesData data = null;
        if (appConfigService.isIFTTTAllowed()) {
            SparseArray<String> iftttDevices = new SparseArray<>();

            for (IotDeviceConfig device : configIfttt.devices) {
                switch (device.type) {

                    case AWARE:
                        iftttDevices.put(1, device.link);
                        break;

                    case SENSE:
                        iftttDevices.put(2, device.link);
                        break;

                    case CLASSIC_I:
                        iftttDevices.put(100, device.link);
                        break;

                    case CLASSIC_05:
                        iftttDevices.put(101, device.link);
                        break;
                }
            }

            data = new ServicesData(1,
                    getString(R.string.services_title_ifttt),
                    getString(R.string.services_summary_ifttt),
                    configIfttt.moreInfo,
                    iftttDevices);
        }
        return data;
    }

    @Override
    protected int getScreenNameRes() {
        return R.string.screen_services;
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_services, menu);
        return true;
    }

    /**
     * Adds nothing to the inherited menu handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }



    /**
     * Called by ServicesListAdapter when a service row is chosen; the sheet is filled before it is
     * shown.
     */
    @Override
    public void onMethodCallback(final ServicesData services) {

        configureBottomSheet(services);
        mBottomSheetDialog.show();
    }

    private void configureBottomSheet(final ServicesData services) {

        // The service title fills the placeholder in the device-select string.
        mSelectDeviceText.setText(String.format(getString(R.string.services_device_select), services.title));

        mMoreInfoButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                customTabIntent.launchUrl(view.getContext(), Uri.parse(services.moreInfo));

                analyticsService.evtServiceMoreInfo(services.moreInfo);

            }
        });

        // The keys here must be the same ones the settings builders put in deviceUrls, because
        // every deviceUrls key is looked up in this map.
        final SparseArray<View> deviceViews = new SparseArray<>();

        deviceViews.put(1,  mSheetView.findViewById(R.id.services_device_aware));
        deviceViews.put(2,  mSheetView.findViewById(R.id.services_device_sense));
        deviceViews.put(100,  mSheetView.findViewById(R.id.services_device_classic_i));
        deviceViews.put(101,  mSheetView.findViewById(R.id.services_device_classic_05));

        // All four rows are hidden first so that rows shown for a previously opened service do not
        // stay visible.
        for(int i = 0; i < deviceViews.size(); i++) {
            final int key = deviceViews.keyAt(i);
            deviceViews.get(key).setVisibility(View.GONE);
        }

        for(int i = 0; i < services.deviceUrls.size(); i++) {
            final int key = services.deviceUrls.keyAt(i);
            final String url = services.deviceUrls.get(key);

            deviceViews.get(key).setVisibility(View.VISIBLE);
            // Each open replaces the row's listener, which captures this service's url and key.
            deviceViews.get(key).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // A null link skips the launch and the analytics event, but the sheet is still
                    // dismissed.
                    if (url != null) {
                        customTabIntent.launchUrl(view.getContext(), Uri.parse(url));
                        // The key is turned back into a compatibility value so the event carries a
                        // display model name.
                        analyticsService.evtServiceUsedData(services.title,
                                                                DeviceUtils.INSTANCE.getDeviceModelNameForDisplay(DeviceUtils.INSTANCE.castDeviceCompatibility(key)));

                    }

                    mBottomSheetDialog.dismiss();
                }
            });
        }
    }

}
