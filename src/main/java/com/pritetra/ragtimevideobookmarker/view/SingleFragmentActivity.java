package com.pritetra.ragtimevideobookmarker.view;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;

/**
 * Hosts the one fragment that createFragment builds in the activity's content view; a fragment
 * restored with a re-created activity is kept rather than added again.
 */
public abstract class SingleFragmentActivity extends AppCompatActivity
{
	protected abstract Fragment createFragment();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		FragmentManager fragmentManager = getSupportFragmentManager();
		// After re-creation the restored fragment already fills android.R.id.content, so adding
		// another would stack a second copy on top of it.
		if (fragmentManager.findFragmentById(android.R.id.content) == null)
		{
			fragmentManager.beginTransaction()
				.add(android.R.id.content, createFragment())
				.commit();
		}
	}
}
