package com.pritetra.ragtimevideobookmarker.view;

import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.view.MenuItem;
import android.view.View;

/**
 * Base for fragments whose up button finishes the activity unless upOneLevel is overridden.
 */
public abstract class HasParentFragment extends AbstractActionBarFragment
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		this.setHasOptionsMenu(true);
	}

	/**
	 * 
	 * Set up home-up action bar button to return to previous activity.
	 * 
	 */
	@Override
	protected void onCreateViewImpl(View view, Bundle savedInstanceState)
	{
		// Without a declared parent activity no up arrow is shown and upOneLevel is never reached
		// by this route.
		if (NavUtils.getParentActivityName(this.getActivity()) != null)
		{
			this.getActionBar().setDisplayHomeAsUpEnabled(true);
		}
	}
	
	/**
	 * 
	 * Detect when the home-up action bar button is selected.
	 * 
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean itemSelected = true;
		
		switch (item.getItemId())
		{
		case android.R.id.home:
			this.upOneLevel();
			break;
			
		default:
			itemSelected = super.onOptionsItemSelected(item);
		}
		
		return itemSelected;
	}
	
	/**
	 * Return to previous activity.
	 */
	protected void upOneLevel()
	{
		this.getActivity().finish();
	}
}
