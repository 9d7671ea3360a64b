/*
 * Backs Android recent-query search suggestions; the constructor registers AUTHORITY in
 * DATABASE_MODE_QUERIES, which saves the query text.
 */
package com.welronor.jamcast.android;

import android.content.SearchRecentSuggestionsProvider;

public class SuggestionProvider extends SearchRecentSuggestionsProvider {
    public final static String AUTHORITY = "com.welronor.android.jamcast.SuggestionProvider";
    public final static int MODE = DATABASE_MODE_QUERIES;

    public SuggestionProvider() {
        setupSuggestions(AUTHORITY, MODE);
    }
}
