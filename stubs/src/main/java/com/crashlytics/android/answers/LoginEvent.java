// Stand-in for Answers' login event (not served): holds success and method.
package com.crashlytics.android.answers;

public class LoginEvent extends AnswersEvent<LoginEvent> {
    public LoginEvent() {
        super("login");
    }

    public LoginEvent putSuccess(boolean success) {
        return put("success", success);
    }

    public LoginEvent putMethod(String method) {
        return put("method", method);
    }
}
