/*
 * Shows the query text of an ACTION_SEARCH intent, both for the launching intent and for ones
 * delivered later to the running activity.
 */
package com.torlemex.musicbox;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

public class SearchResultsActivity extends Activity
{

	private TextView queryText;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_results);
		
		this.getActionBar().setDisplayHomeAsUpEnabled(true);

		
		queryText = (TextView) findViewById(R.id.txtQuery);
		
		showQuery(getIntent());
		

	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		// Replacing the stored intent keeps later getIntent calls in line with the query now
		// shown.
		setIntent(intent);
		showQuery(intent);
	}

	private void showQuery(Intent intent)
	{
		// Intents with other actions leave the previous text in place.
		if (Intent.ACTION_SEARCH.equals(intent.getAction()))
		{
			String query = intent.getStringExtra(SearchManager.QUERY);
			queryText.setText("Search Query: " + query);

		}
	}
}
