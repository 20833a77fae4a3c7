package com.pritetra.ragtimevideobookmarker.view;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import java.io.File;

/**
 * Lists only the media files whose direct parent is the given folder.
 */
public class ListMediaFilesFragment extends AbstractListMediaFilesFragment
{
// Class Variables
	
	public static final String EXTRA_FOLDER_PATH = "ExtraFolderPath";
	
// Instance Variables
	
	private File _parentFolder = null;
	
	public static ListMediaFilesFragment newInstance(String folderPath)
	{
		ListMediaFilesFragment fragment = new ListMediaFilesFragment();
		
		Bundle arguments = new Bundle();
		arguments.putString(ListMediaFilesFragment.EXTRA_FOLDER_PATH, folderPath);
		
		fragment.setArguments(arguments);
		
		return fragment;
	}
	
	
	/**
	 * Return to the main activity.
	 */
	@Override
	protected void upOneLevel()
	{
		// CLEAR_TOP brings back an existing MainActivity rather than stacking a new one on top of
		// it.
		Intent intent = new Intent(this.getActivity(), MainActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		
		this.startActivity(intent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Get the path to the folder by which to filter.
		String folderPath = this.getArguments().getString(ListMediaFilesFragment.EXTRA_FOLDER_PATH);
		if (folderPath != null)
		{
			File tempFile = new File(folderPath);
			// A folder that no longer exists is treated the same as no folder, which leaves the
			// list empty.
			if (tempFile.exists())
			{
				_parentFolder = tempFile;
			}
		}
	}
	
	/**
	 * 
	 * Set the activity title.
	 * 
	 */
	
	@Override
	protected void onCreateViewImpl(View view, Bundle savedInstanceState)
	{
		// If the calling activity specified which folder, show/filter by this folder only.
		if (_parentFolder != null)
		{
			FragmentActivity activity = this.getActivity();
			activity.setTitle(_parentFolder.getName());
		}
		
		// The title is set before the base setup runs.
		super.onCreateViewImpl(view, savedInstanceState);
	}	
	
	@Override
	protected boolean isMediaFileMatch(File mediaFile)
	{
		// If the calling activity didn't specify which folder, no media file matches.
		boolean match = _parentFolder != null;
		
		// If the calling activity specified which folder, show/filter by this folder only.
		if (match)
		{
			File movieParentFolder = mediaFile.getParentFile();
			// Compares File objects, so the paths must have the same form; a file in a subfolder
			// does not match.
			match = ((movieParentFolder != null) && _parentFolder.equals(movieParentFolder));
		}
		
		return match;
	}	
}
