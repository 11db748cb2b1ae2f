/*
 * Registers a recent-search suggestions provider under AUTHORITY that stores past query strings,
 * as DATABASE_MODE_QUERIES selects.
 */
package com.dorlavex.hostel.providers;

import android.content.SearchRecentSuggestionsProvider;

public class MainSearchSuggestionsProvider extends SearchRecentSuggestionsProvider 
{
	final static public String AUTHORITY = "com.dorlavex.hostel.searchprovider";
	final static public int    MODE      = DATABASE_MODE_QUERIES;
	
	public MainSearchSuggestionsProvider()
	{
		// Must run in the constructor so the base class knows its authority and mode before it is
		// queried.
		setupSuggestions(AUTHORITY, MODE);
	}
}
