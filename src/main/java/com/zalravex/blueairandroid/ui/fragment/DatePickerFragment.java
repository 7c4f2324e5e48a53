/*
 * Builds a DatePickerDialog on today's date with this fragment as its listener. On a choice it
 * passes the date to the target fragment as an OK result carrying the target request code; with no
 * target fragment set, nothing is delivered.
 */
package com.zalravex.blueairandroid.ui.fragment;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.widget.DatePicker;

import java.util.Calendar;

/**
 * Date picker opening on today. The chosen date goes to the target fragment's onActivityResult
 * as int extras "day", "month" (1 to 12) and "year".
 */
public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Calendar today = Calendar.getInstance();
        // Calendar.MONTH is zero-based, as the dialog expects, so it is passed unchanged.
        return new DatePickerDialog(getActivity(), this, today.get(Calendar.YEAR),
                today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        Fragment target = getTargetFragment();
        if (target != null) {
            // The dialog reports months 0 to 11; adding 1 gives March as 3 rather than 2.
            Intent data = new Intent()
                    .putExtra("day", dayOfMonth)
                    .putExtra("month", month + 1)
                    .putExtra("year", year);
            target.onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, data);
        }
    }
}
