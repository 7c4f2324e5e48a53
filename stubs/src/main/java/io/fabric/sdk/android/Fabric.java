// Stand-in for Fabric's entry point (not served): keeps the kits it was started with in memory and logs them.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Fabric {
    static final List<Kit> KITS = new ArrayList<>();

    public static synchronized Fabric with(Context context, Kit... kits) {
        KITS.addAll(Arrays.asList(kits));
        Log.i("Fabric", "started kits " + KITS);
        return new Fabric();
    }
}
