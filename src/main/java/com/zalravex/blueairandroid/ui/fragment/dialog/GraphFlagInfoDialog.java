/*
 * Explains one air-quality severity level. newInstance stores the level in the arguments, and
 * onCreateDialog reads it to fill a title and message from string resources. Levels 0 to 5 map to
 * popup_level1 through popup_level6. The title is indoor_popup_title_start, a space, and the level
 * label in lower case. It extends the framework DialogFragment, so it is shown with a framework
 * FragmentManager, not the support one.
 */
package com.zalravex.blueairandroid.ui.fragment.dialog;

import android.app.DialogFragment;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.zalravex.blueairandroid.R;

public class GraphFlagInfoDialog extends DialogFragment {
    /**
     * Bundle key for the level given to newInstance.
     */
    private static final String SEVERITY = "severity";
    /**
     * Severity codes, from best to worst; callers pass one of 0 to 5 to newInstance.
     */
    private static final int EXCELLENT = 0;
    private static final int GOOD = 1;
    private static final int MODERATE = 2;
    private static final int SL_POLLUTED = 3;
    private static final int POLLUTED = 4;
    private static final int HI_POLLUTED = 5;


    public GraphFlagInfoDialog() {
    }

    public static GraphFlagInfoDialog newInstance(int severityLevel) {
        GraphFlagInfoDialog frag = new GraphFlagInfoDialog();
        Bundle args = new Bundle();
        args.putInt(SEVERITY, severityLevel);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @NonNull
    @Override
    public AppCompatDialog onCreateDialog(Bundle savedInstanceState) {

        // The level is read twice, once for the title and once for the message. A missing key
        // reads as 0, the Excellent level.
        String title = getTitle(getArguments().getInt(SEVERITY));
        String message = getMessage(getArguments().getInt(SEVERITY));
        AlertDialog severityDialog;
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Inflated with no parent, since the alert attaches the view to its own container.
        View dialogView = inflater.inflate(R.layout.fragment_severity_dialog, null);
        dialogBuilder.setView(dialogView);

        TextView titleView = (TextView) dialogView.findViewById(R.id.severity_title);
        TextView messageView = (TextView) dialogView.findViewById(R.id.severity_message);
        titleView.setText(title);
        messageView.setText(message);

        severityDialog = dialogBuilder.create();

        return severityDialog;
    }


    private String getMessage(int severity) {
        // Any level outside 0 to 5 hits the default case and leaves the message empty.
        String message = "";

        switch (severity) {
            case EXCELLENT:
                message = getString(R.string.popup_level1);
                break;
            case GOOD:
                message = getString(R.string.popup_level2);
                break;
            case MODERATE:
                message = getString(R.string.popup_level3);
                break;
            case SL_POLLUTED:
                message = getString(R.string.popup_level4);
                break;
            case POLLUTED:
                message = getString(R.string.popup_level5);
                break;
            case HI_POLLUTED:
                message = getString(R.string.popup_level6);
                break;
            default:
                break;
        }

        return message;
    }

    private String getTitle(int severity) {
        String title = "";
        switch (severity) {
            case EXCELLENT:
                title = getString(R.string.popup_level1_label);
                break;
            case GOOD:
                title = getString(R.string.popup_level2_label);
                break;
            case MODERATE:
                title = getString(R.string.popup_level3_label);
                break;
            case SL_POLLUTED:
                title = getString(R.string.popup_level4_label);
                break;
            case POLLUTED:
                title = getString(R.string.popup_level5_label);
                break;
            case HI_POLLUTED:
                title = getString(R.string.popup_level6_label);
                break;
            default:
                break;

        }

        // For example, level 2 gives indoor_popup_title_start, a space and popup_level3_label in
        // lower case. An unknown level gives the start string and a trailing space. toLowerCase
        // uses the device's default locale.
        return getString(R.string.indoor_popup_title_start) + " " + title.toLowerCase();

    }
}
