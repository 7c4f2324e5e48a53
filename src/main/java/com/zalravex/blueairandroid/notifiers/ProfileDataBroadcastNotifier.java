/*
 * Sends profile update progress as an in-process broadcast carrying an int result, a message and
 * an int update stage. ProfileDataBroadcastReceiver filters on kBroadcastAction, reads these
 * extras under the same keys and treats result 1 as success.
 */
package com.zalravex.blueairandroid.notifiers;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

public class ProfileDataBroadcastNotifier {
    public static final String kBroadcastAction = ProfileDataBroadcastNotifier.class.getSimpleName() + "kBroadcastAction";
    public static final String kBroadcastResult = ProfileDataBroadcastNotifier.class.getSimpleName() + "kBroadcastResult";

    public static final String kBroadcastMessage = ProfileDataBroadcastNotifier.class.getSimpleName() + "kBroadcastMessage";
    public static final String kBroadcastType = ProfileDataBroadcastNotifier.class.getSimpleName() + "kBroadcastType";

    private LocalBroadcastManager mLocalBroadcastManager;

    public ProfileDataBroadcastNotifier(Context context) {
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(context);
    }

    /**
     * updateStage is stored under kBroadcastType, and the receiver reads it back from that key
     * into its public updateStage field.
     */
    public void broadcastProfileUpdate(int result, String message, int updateStage) {
        Intent intent = new Intent(kBroadcastAction)
                .putExtra(kBroadcastResult, result)
                .putExtra(kBroadcastMessage, message)
                .putExtra(kBroadcastType, updateStage);
        mLocalBroadcastManager.sendBroadcast(intent);
    }
}
