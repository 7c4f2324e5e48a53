// Stand-in for AppUpdater's AppUpdaterUtils (not served): fetches the JSON update feed
// ({"latestVersion", "latestVersionCode", "url", "releaseNotes": [..]}; latestVersion and url are
// required) with OkHttp off the main thread, compares latestVersion with the installed versionName
// part by part, and reports to the listener on the main thread. stop() cancels the fetch and its report.
package com.github.javiersantos.appupdater;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.github.javiersantos.appupdater.enums.AppUpdaterError;
import com.github.javiersantos.appupdater.enums.UpdateFrom;
import com.github.javiersantos.appupdater.objects.Update;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class AppUpdaterUtils {
    public interface UpdateListener {
        void onSuccess(Update update, Boolean isUpdateAvailable);

        void onFailed(AppUpdaterError error);
    }

    private final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());
    private String url;
    private UpdateListener listener;
    private Call call;

    public AppUpdaterUtils(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * The source is ignored and start() always reads a JSON feed; the library's AppUpdaterUtils
     * also reads Google Play, GitHub, XML and other sources chosen here.
     */
    public AppUpdaterUtils setUpdateFrom(UpdateFrom updateFrom) {
        return this;
    }

    public AppUpdaterUtils setUpdateJSON(String url) {
        this.url = url;
        return this;
    }

    public AppUpdaterUtils withListener(UpdateListener listener) {
        this.listener = listener;
        return this;
    }

    public void start() {
        Call started = new OkHttpClient().newCall(new Request.Builder().url(url).build());
        call = started;
        started.enqueue(new Callback() {
            @Override
            public void onFailure(Call c, IOException e) {
                report(c, null, AppUpdaterError.NETWORK_NOT_AVAILABLE, false);
            }

            @Override
            public void onResponse(Call c, Response response) {
                try (Response r = response) {
                    if (!r.isSuccessful()) {
                        report(c, null, AppUpdaterError.NETWORK_NOT_AVAILABLE, false);
                        return;
                    }
                    JSONObject json = new JSONObject(r.body().string());
                    JSONArray notes = json.optJSONArray("releaseNotes");
                    StringBuilder text = new StringBuilder();
                    for (int i = 0; notes != null && i < notes.length(); i++) text.append(i > 0 ? "\n" : "").append(notes.getString(i));
                    Update update = new Update(json.getString("latestVersion"),
                            json.has("latestVersionCode") ? json.getInt("latestVersionCode") : null, json.getString("url"), text.toString());
                    String installed = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
                    report(c, update, null, compare(update.getLatestVersion(), installed) > 0);
                } catch (Exception e) {
                    report(c, null, AppUpdaterError.JSON_ERROR, false);
                }
            }
        });
    }

    public void stop() {
        if (call != null) call.cancel();
        call = null;
    }

    private void report(Call c, Update update, AppUpdaterError error, boolean available) {
        main.post(() -> {
            if (call != c || listener == null) return;
            if (error != null) listener.onFailed(error);
            else listener.onSuccess(update, available);
        });
    }

    /** Compares dotted versions by their numbers in turn; a missing or non-numeric part counts as 0. */
    static int compare(String a, String b) {
        String[] x = a.split("\\."), y = (b == null ? "" : b).split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Integer.compare(number(x, i), number(y, i));
            if (d != 0) return d;
        }
        return 0;
    }

    private static int number(String[] parts, int i) {
        String digits = i < parts.length ? parts[i].replaceAll("\\D.*", "") : "";
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }
}
