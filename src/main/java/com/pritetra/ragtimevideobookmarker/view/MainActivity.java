/*
 * Shows MainContentFragment as this activity's single fragment.
 */
package com.pritetra.ragtimevideobookmarker.view;

import android.support.v4.app.Fragment;

public class MainActivity extends SingleFragmentActivity
{
	@Override
	protected Fragment createFragment()
	{
		return new MainContentFragment();
	}
}
