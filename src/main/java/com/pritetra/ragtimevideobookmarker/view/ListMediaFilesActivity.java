package com.pritetra.ragtimevideobookmarker.view;

import android.support.v4.app.Fragment;

/**
 * 
 * Activity for viewing all media files that are in a specific folder.
 *
 */
public class ListMediaFilesActivity extends SingleFragmentActivity
{
	@Override
	protected Fragment createFragment()
	{
		// A missing extra passes null through; the fragment then matches no files.
		String folderPath = this.getIntent().getStringExtra(ListMediaFilesFragment.EXTRA_FOLDER_PATH);
		return ListMediaFilesFragment.newInstance(folderPath);
	}
}
