// Stand-in for Answers' sign-up event (not served): holds success and method.
package com.crashlytics.android.answers;

public class SignUpEvent extends AnswersEvent<SignUpEvent> {
    public SignUpEvent() {
        super("signUp");
    }

    public SignUpEvent putSuccess(boolean success) {
        return put("success", success);
    }

    public SignUpEvent putMethod(String method) {
        return put("method", method);
    }
}
