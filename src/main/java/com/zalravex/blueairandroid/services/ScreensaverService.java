/*
 * Stores screensaver settings in preferences and runs an idle timer. User values live under
 * resource-string keys and defaults under fixed keys, and the getters fall back from user values
 * to defaults. resumeTimer hands the enabled flag and timeout to Timer, whose background thread
 * emits on getObservable each time a full period passes without a ping. pingTimer restarts the
 * countdown, and pauseTimer stops the thread.
 */
package com.zalravex.blueairandroid.services;

import android.app.Activity;
import android.content.Intent;

import com.zalravex.blueairandroid.Zalravex;
import com.zalravex.blueairandroid.R;
import com.zalravex.blueairandroid.helpers.PreferenceHelper;
import com.zalravex.blueairandroid.models.ScreensaverConfig;
import com.zalravex.blueairandroid.ui.activity.ScreensaverActivity;
import com.zalravex.blueairandroid.utilities.Log;
import com.zalravex.blueairandroid.utilities.StringUtils;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import rx.Observable;
import rx.subjects.PublishSubject;

public class ScreensaverService {
    private static final String LOG_TAG = ScreensaverService.class.getSimpleName();
    private static final int SECONDS_TO_MS = 1000;
    private static final int MINUTES_TO_SECONDS = 60;

    private static final String KEY_SAVER_TIMER_DEFAULT = "key_saver_timer_default";
    private static final String KEY_SAVER_URL_DEFAULT = "key_saver_url_default";

    /**
     * A null config leaves the stored defaults untouched. The timeout is stored as a string and
     * later parsed as minutes.
     */
    public void setScreensaverDefaults(ScreensaverConfig config) {
        if(config != null){
            PreferenceHelper.setString(KEY_SAVER_URL_DEFAULT, config.url);
            PreferenceHelper.setString(KEY_SAVER_TIMER_DEFAULT, config.timeout);
        }
    }

    /**
     * Removes only the user's URL and timer. The enabled flag and the stored defaults stay, so
     * later reads fall back to the defaults.
     */
    public void resetToDefaults() {
        PreferenceHelper.remove(Zalravex.getAppContext().getString(R.string.key_saver_url));
        PreferenceHelper.remove(Zalravex.getAppContext().getString(R.string.key_saver_timer));
    }

    public boolean isScreensaverEnabled() {
        return PreferenceHelper.getBool(Zalravex.getAppContext().getString(R.string.key_saver_enabled));
    }

    public void setEnableScreenSaver(boolean isEnabled) {
        PreferenceHelper.setBool(Zalravex.getAppContext().getString(R.string.key_saver_enabled), isEnabled);
    }

    public int getScreensaverTimerSeconds() {
        return getScreensaverTimerMinutes() * MINUTES_TO_SECONDS;
    }

    /**
     * For example, a stored "5" gives 5 minutes, 300 seconds and 300000 ms. A result of 0 keeps
     * the timer disabled because Timer.update requires a positive delay.
     */
    public int getScreensaverTimerMilliseconds() {
        return getScreensaverTimerSeconds() * SECONDS_TO_MS;
    }

    public int getScreensaverTimerMinutes() {
        // The value -1 marks "no valid value yet". A parse failure or a negative stored number
        // leaves it below zero and triggers the default lookup.
        int timeout = -1;

        try {
            timeout = Integer.parseInt(PreferenceHelper.getString(Zalravex.getAppContext().getString(R.string.key_saver_timer)));
            Log.d(LOG_TAG, "getScreensaverTimerMinutes: actual val of " + timeout);
        } catch (Throwable t) {
            Log.w(LOG_TAG, "parse screen saver timeout from prefs failed", t);
        }

        if (timeout < 0) {
            try {
                timeout = Integer.parseInt(PreferenceHelper.getString(KEY_SAVER_TIMER_DEFAULT));
                Log.d(LOG_TAG, "getScreensaverTimerMinutes: DEFAULT val of " + timeout);
            } catch (Throwable t) {
                Log.w(LOG_TAG, "parse screen saver DEFAULT timeout from prefs failed", t);
            }
        }

        if(timeout < 0){ Log.d(LOG_TAG, "getScreensaverTimerMinutes: both actual and DEFAULT val is invalid"); }

        // Clamps to 0 when both values are invalid. User "abc" with default "-3" gives 0, while
        // "abc" with default "10" gives 10.
        return Math.max(timeout, 0);
    }

    public void setScreenSaverTimerMinutes(final String minutes) {
        PreferenceHelper.setString(Zalravex.getAppContext().getString(R.string.key_saver_timer), minutes);
    }

    /**
     * A null or empty user URL falls back to the default key. The result may still be null or
     * empty and is returned unchanged.
     */
    public String getScreensaverUrl() {
        String url = PreferenceHelper.getString(Zalravex.getAppContext().getString(R.string.key_saver_url));

        if(StringUtils.isNullOrEmpty(url)){
            url =  PreferenceHelper.getString(KEY_SAVER_URL_DEFAULT);
            Log.d(LOG_TAG, "getScreensaverUrl: DEFAULT val of " + url);
        }
        else {
            Log.d(LOG_TAG, "getScreensaverUrl: actual val of " + url);
        }

        if (StringUtils.isNullOrEmpty(url)) { Log.d(LOG_TAG, "getScreensaverUrl: both actual and DEFAULT val is invalid"); }

        return url;
    }

    public void setScreensaverUrl(final String url) {
        // Empty input is ignored rather than clearing the preference; resetToDefaults is the way
        // back to the default URL.
        if (StringUtils.isNonEmpty(url)) {
            PreferenceHelper.setString(Zalravex.getAppContext().getString(R.string.key_saver_url), url);
        }
    }

    // TIMER

    static class Timer {
        /**
         * Emits null each time a full delay elapses without a ping. Subscribers are called on the
         * worker thread.
         */
        private final PublishSubject<Void> screenSaverBus = PublishSubject.create();
        public Observable<Void> getObservable() {
            return screenSaverBus;
        }

        /**
         * True only when enabled with a positive delay; the worker loop exits once it reads false.
         */
        private final AtomicBoolean atomEnabled = new AtomicBoolean(false);
        /**
         * Set by ping so the worker skips emitting for the wait it wakes from; the worker clears
         * it afterwards.
         */
        private final AtomicBoolean atomIgnore = new AtomicBoolean(false);
        private final AtomicInteger atomDelay = new AtomicInteger(0);
        private final Object lockObj = new Object();
        /**
         * Identifies the live worker. Replacing it on re-enable makes an older thread skip
         * emitting and leave the loop at its next check.
         */
        private volatile Thread worker;

        /**
         * Wakes the worker under lockObj with the ignore flag set. Its current wait ends without
         * emitting, and the next wait starts over with the current delay.
         */
        public synchronized void ping() {
            synchronized (lockObj) {
                atomIgnore.set(true);
                lockObj.notify();
            }
        }

        /**
         * Starts a new low-priority worker when the timer turns on, pings so the worker exits when
         * it turns off, and pings to restart the wait when only the delay changes. For example,
         * update(true, 0) counts as disabled.
         */
        public synchronized void update(final boolean enabled, final int delay) {
            boolean oldEnabled = atomEnabled.get();
            int oldDelay = atomDelay.get();
            atomEnabled.set(enabled && delay > 0);
            atomDelay.set(delay);
            atomIgnore.set(false);
            if (oldEnabled != atomEnabled.get()) {
                if (atomEnabled.get()) {
                    Thread t = new Thread(this::work);
                    t.setPriority(Thread.MIN_PRIORITY);
                    worker = t;
                    t.start();
                } else {
                    ping();
                }
            } else {
                if (oldDelay != atomDelay.get()) {
                    ping();
                }
            }
        }

        public synchronized void resume(final boolean enabled, final int delay) {
            update(enabled, delay);
        }

        public synchronized void pause() {
            update(false, 0);
        }

        private void work() {
            // The identity check ends threads superseded by a later enable.
            while (atomEnabled.get() && Thread.currentThread() == worker) {
                int currentDelay = atomDelay.get();
                boolean ignore;
                synchronized (lockObj) {
                    try {
                        // Waits up to currentDelay ms or until ping notifies. The ignore flag is
                        // read and cleared inside the same lock, so it stays paired with that
                        // wake-up.
                        lockObj.wait(currentDelay);
                    } catch (InterruptedException e) {
                        Log.e(LOG_TAG, "lockObj.wait fail", e);
                    }
                    ignore = atomIgnore.get();
                    atomIgnore.set(false);
                }
                // Rechecking the enabled flag and the current worker stops an emission after a pause.
                if (atomEnabled.get() && !ignore && Thread.currentThread() == worker) {
                    screenSaverBus.onNext(null);
                }
            }
        }
    }

    private final Timer timer = new Timer();

    /**
     * Rereads both preferences on each call, so setting changes apply when the timer is next
     * resumed.
     */
    public void resumeTimer(){
        timer.resume(isScreensaverEnabled(), getScreensaverTimerMilliseconds());
    }

    public void pauseTimer() {
        timer.pause();
    }

    public void pingTimer() { timer.ping(); }

    public Observable<Void> getObservable() {
        return timer.getObservable();
    }

    /**
     * Passes the resolved URL, which may be the default or empty, to ScreensaverActivity as the
     * "screensaver_url" extra.
     */
    public void showScreensaver(final Activity context) {
        Intent intent = new Intent(context, ScreensaverActivity.class);
        intent.putExtra("screensaver_url", getScreensaverUrl());
        context.startActivity(intent);
    }
}
