/*
 * Supplies recent search-query suggestions, using the stock Android provider in queries-only mode.
 */
package com.pritetra.ragtimevideobookmarker.search;

import android.content.SearchRecentSuggestionsProvider;

public class SearchBookmarksViewSuggestionProvider extends SearchRecentSuggestionsProvider
{
	public static final String AUTHORITY = "com.pritetra.ragtimevideobookmarkerfree.search.SearchBookmarksViewSuggestionProvider";
	public final static int MODE = DATABASE_MODE_QUERIES;


	public SearchBookmarksViewSuggestionProvider()
	{
		// This must run in the constructor, and AUTHORITY must match the authority the provider is
		// declared with.
		setupSuggestions(AUTHORITY, MODE);
	}
}
