/*
 * Shows one help page chosen by an integer position argument. Position 0 is an index page with a
 * web link and entries for each device page. Positions 1 to 4 are device pages whose contact
 * button opens an email intent. Index entries do not navigate themselves: they push the target
 * position onto a PublishSubject that the host supplies through setDisplayHelpBus, and whoever
 * subscribes does the switching. The Joy entry's visibility follows AppConfigService.isJoyAllowed,
 * read when the view is built and again on every resume.
 */
package com.zalravex.blueairandroid.ui.fragment;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.IntDef;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalravex.blueairandroid.Zalravex;
import com.zalravex.blueairandroid.R;
import com.zalravex.blueairandroid.services.AppConfigService;
import com.zalravex.blueairandroid.utilities.IntentUtils;
import com.zalravex.blueairandroid.utilities.Log;
import com.github.salomonbrys.kodein.TypesKt;

import rx.subjects.PublishSubject;

public class DeviceHelpPageFragment extends Fragment {
    private static final String LOG_TAG = DeviceHelpPageFragment.class.getSimpleName();

    /**
     * Key under which getInstance stores the page position. onCreateView reads it from the
     * arguments, so instances must be created through getInstance.
     */
    protected static final String ARG_POSITION = "position";
    private static final int POSITION_ALL = 0;
    private static final int POSITION_AWARE = 1;
    private static final int POSITION_SENSE = 2;
    private static final int POSITION_CLASSIC = 3;
    private static final int POSITION_JOY = 4;

    private ViewGroup rootView;

    private TextView siteLink;

    /**
     * Resolved from the app's Kodein container when the field initializer runs, that is, at
     * construction time.
     */
    private AppConfigService appConfigService = Zalravex.getKodein().Instance(TypesKt.TT(AppConfigService.class), null);


    /**
     * Lets lint flag calls to getLayoutForPosition that pass a value outside these five constants.
     */
    @IntDef({POSITION_ALL, POSITION_AWARE, POSITION_SENSE, POSITION_CLASSIC, POSITION_JOY})
    private @interface HelpPosition { }

    public static DeviceHelpPageFragment getInstance(int position) {
        DeviceHelpPageFragment fragment = new DeviceHelpPageFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_POSITION, position);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Null until the host calls setDisplayHelpBus. Each index entry checks for null, and a click
     * made before the bus is set is simply dropped.
     */
    private PublishSubject<Integer> displayHelpBus;

    public void setDisplayHelpBus(PublishSubject<Integer> bus) {
        displayHelpBus = bus;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        int position = getArguments().getInt(ARG_POSITION);
        int layout = getLayoutForPosition(position);

        // With no container, the layout is inflated without a parent. Otherwise the container
        // supplies layout params, and attachToRoot is false because the fragment manager adds the
        // returned view itself.
        if(container == null) {
            rootView = (ViewGroup) inflater.inflate(layout, null);
        } else {
            rootView = (ViewGroup) inflater.inflate(layout, container, false);
        }

        // Looked up on every page. Layouts without btn_contact give null, which the check further
        // down skips.
        Button btnContact = (Button) rootView.findViewById(R.id.btn_contact);

        // Index-page wiring only. Device pages get none of these listeners.
        if(position == POSITION_ALL){
            siteLink = (TextView) rootView.findViewById(R.id.ba_web_link);
            siteLink.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String linkText = "http://" + siteLink.getText().toString();
                    try {
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(linkText));
                        startActivity(i);
                    } catch (ActivityNotFoundException e) {
                        Log.e(LOG_TAG, "No activty found to handle intent - " + linkText+"\n"+e);
                    }
                }
            });

            LinearLayout awareButton = (LinearLayout)rootView.findViewById(R.id.aware_btn_container);
            // Emits POSITION_AWARE (1). IndoorUnregisteredFragment passes this value straight to
            // ViewPager.setCurrentItem.
            awareButton.setOnClickListener(v -> {
                if (displayHelpBus != null) displayHelpBus.onNext(POSITION_AWARE);
            });

            LinearLayout senseButton = (LinearLayout) rootView.findViewById(R.id.sense_btn_container);
            senseButton.setOnClickListener(v -> {
                if (displayHelpBus != null) displayHelpBus.onNext(POSITION_SENSE);
            });

            LinearLayout classicButton = (LinearLayout) rootView.findViewById(R.id.classic_btn_container);
            classicButton.setVisibility(View.VISIBLE);
            classicButton.setOnClickListener(v -> {
                if (displayHelpBus != null) displayHelpBus.onNext(POSITION_CLASSIC);
            });

            // The Joy entry is made visible and given a listener only if Joy is allowed at
            // creation time. onResume re-checks visibility on later resumes.
            if (appConfigService.isJoyAllowed()) {
                LinearLayout joyButton = (LinearLayout) rootView.findViewById(R.id.joy_btn_container);
                joyButton.setVisibility(View.VISIBLE);
                joyButton.setOnClickListener(v -> {
                    if (displayHelpBus != null) displayHelpBus.onNext(POSITION_JOY);
                });
            }
        }

        if (btnContact != null) {
            btnContact.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Picks the email intent from the page's own position. Position 0, or any
                    // value outside 1 to 4, matches no branch, so the click does nothing.
                    if(position == POSITION_AWARE) {
                        startActivity(IntentUtils.emailContactUsAware(getActivity()));
                    } else if(position == POSITION_SENSE) {
                        startActivity(IntentUtils.emailContactUsSense(getActivity()));
                    } else if(position == POSITION_CLASSIC) {
                        startActivity(IntentUtils.emailContactUsClassic(getActivity()));
                    } else if(position == POSITION_JOY) {
                        startActivity(IntentUtils.emailContactUsJoy(getActivity()));
                    }
                }
            });
        }

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Re-applies the Joy flag on each resume, so a config change made while the page was away
        // shows up. On device pages the container is absent and the null check skips it.
        if (rootView != null) {
            LinearLayout joyButton = (LinearLayout) rootView.findViewById(R.id.joy_btn_container);
            if (joyButton != null) {
                if (appConfigService.isJoyAllowed()) {
                    joyButton.setVisibility(View.VISIBLE);
                } else {
                    joyButton.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Maps a position to its layout, defaulting to the index layout. For example, 2 selects
     * fragment_view_device_sense, while 0 or an unknown value like 7 keeps fragment_device_help.
     */
    private int getLayoutForPosition(@HelpPosition int position){
        int result = R.layout.fragment_device_help;
        switch (position) {
            case POSITION_AWARE:
                result = R.layout.fragment_view_device_aware;
                break;

            case POSITION_SENSE:
                result = R.layout.fragment_view_device_sense;
                break;

            case POSITION_CLASSIC:
                result = R.layout.fragment_view_device_classic;
                break;

            case POSITION_JOY:
                result = R.layout.fragment_view_device_joy;
                break;
        }
        return result;
    }
}
