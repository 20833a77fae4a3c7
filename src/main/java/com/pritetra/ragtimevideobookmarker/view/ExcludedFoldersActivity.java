/*
 * An activity whose createFragment returns a new ExcludedFoldersFragment from its factory method.
 */
package com.pritetra.ragtimevideobookmarker.view;

import android.support.v4.app.Fragment;

public class ExcludedFoldersActivity extends SingleFragmentActivity {

	@Override
	protected Fragment createFragment() {
		return ExcludedFoldersFragment.newInstance();
	}

}
