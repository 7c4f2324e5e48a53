// Stand-in for Answers' search event (not served): holds the query.
package com.crashlytics.android.answers;

public class SearchEvent extends AnswersEvent<SearchEvent> {
    public SearchEvent() {
        super("search");
    }

    public SearchEvent putQuery(String query) {
        return put("query", query);
    }
}
