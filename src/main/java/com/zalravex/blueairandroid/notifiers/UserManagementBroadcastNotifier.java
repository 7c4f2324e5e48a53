/*
 * Reports login, signup and logout outcomes over LocalBroadcastManager. Each broadcast carries the
 * operation Type, a Status, the phase reached and a message, and logout also records whether a
 * user was active. The enums travel as Serializable extras, so a receiver reads them with
 * getSerializableExtra and must cast the phase to the enum matching the Type.
 */
package com.zalravex.blueairandroid.notifiers;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

public class UserManagementBroadcastNotifier {

    private static final String LOG_TAG = UserManagementBroadcastNotifier.class.getSimpleName();
    /**
     * The action uses the simple class name, but the extra keys use Class.toString(), which adds
     * the "class " prefix and the package. Receivers should use these constants rather than
     * rebuilding the strings.
     */
    public static final String kBroadcastAction = UserManagementBroadcastNotifier.class.getSimpleName() + "kBroadcastAction";
    public static final String kBroadcastExtendedDataType = UserManagementBroadcastNotifier.class.toString() + "kBroadcastExtendedDataType";
    public static final String kBroadcastExtendedDataStatus = UserManagementBroadcastNotifier.class.toString() + "kBroadcastExtendedDataStatus";
    public static final String kBroadcastExtendedDataPhase = UserManagementBroadcastNotifier.class.toString() + "kBroadcastExtendedDataPhase";
    public static final String kBroadcastExtendedDataMessage = UserManagementBroadcastNotifier.class.toString() + "kBroadcastExtendedDataMessage";
    public static final String kBroadcastExtendedDataHadUser = UserManagementBroadcastNotifier.class.toString() + "kBroadcastExtendedDataHadUser";

    /**
     * Sent in the type extra so one receiver on this single action can tell the three operations
     * apart.
     */
    public enum Type {LOGIN, SIGNUP, LOGOUT}


    public enum Status {SUCCESS, ERROR}

    /**
     * The phase extra holds a LoginPhase for LOGIN, a SignupPhase for SIGNUP and LogoutPhases.DONE
     * for LOGOUT, so check Type before casting it.
     */
    public enum LoginPhase {USER_CHECK, LOGIN_AT_BACKEND, GET_USER_INFORMATION, GET_DEVICE_LIST, DONE}

    public enum SignupPhase {CREATE_USER, SET_USER_INFORMATION, SET_ROLE, DONE}

    public enum LogoutPhases {DONE}

    private LocalBroadcastManager mLocalBroadcastManager;

    public UserManagementBroadcastNotifier(Context context) {
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(context);
    }

    public void broadcastLoginResult(Status status, LoginPhase phase, String message) {
        Intent i = new Intent(kBroadcastAction)
                .putExtra(kBroadcastExtendedDataType, Type.LOGIN)
                .putExtra(kBroadcastExtendedDataStatus, status)
                .putExtra(kBroadcastExtendedDataPhase, phase)
                .putExtra(kBroadcastExtendedDataMessage, message);
        mLocalBroadcastManager.sendBroadcast(i);
    }

    public void broadcastSignupResult(Status status, SignupPhase phase, String message) {
        Intent i = new Intent(kBroadcastAction)
                .putExtra(kBroadcastExtendedDataType, Type.SIGNUP)
                .putExtra(kBroadcastExtendedDataStatus, status)
                .putExtra(kBroadcastExtendedDataPhase, phase)
                .putExtra(kBroadcastExtendedDataMessage, message);
        mLocalBroadcastManager.sendBroadcast(i);
    }

    /**
     * Logout has a single phase, so DONE is always sent. The had-user flag is put only on logout
     * Intents; reading it from other Intents returns the supplied default.
     */
    public void broadcastLogoutResult(Status status, String message, boolean hadActiveUser) {
        Intent i = new Intent(kBroadcastAction)
                .putExtra(kBroadcastExtendedDataType, Type.LOGOUT)
                .putExtra(kBroadcastExtendedDataStatus, status)
                .putExtra(kBroadcastExtendedDataPhase, LogoutPhases.DONE)
                .putExtra(kBroadcastExtendedDataMessage, message)
                .putExtra(kBroadcastExtendedDataHadUser, hadActiveUser);
        mLocalBroadcastManager.sendBroadcast(i);
    }
}
