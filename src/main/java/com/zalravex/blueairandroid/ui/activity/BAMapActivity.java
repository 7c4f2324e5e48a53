/*
 * Declares two callbacks that each take a non-null BAStation: one adds or removes a favourite
 * according to its flag, and the other handles dialog dismissal.
 */
package com.zalravex.blueairandroid.ui.activity;

import android.support.annotation.NonNull;

import com.zalravex.blueairandroid.models.BAStation;

public interface BAMapActivity {

    void addRemoveFavouriteStation(final boolean add, @NonNull final BAStation baStation);

    void retainIconOnDialogDismiss(final boolean left, @NonNull final BAStation baStation);


}
