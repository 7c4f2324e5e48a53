package com.zalravex.blueairandroid.ui.fragment;

import android.support.annotation.Nullable;
import android.view.View;

public interface SensorListPresenter {
    int size();

    void refresh(final boolean forceUpdate);

    void showSensor(String mac);

    void onServiceFail(String sql);

    boolean onBackPressedIntercept();

    /**
     * View to show messages such as snackbars in, if any.
     */
    @Nullable
    View getMessagingContainer();
}
