package com.pritetra.ragtimevideobookmarker.view;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.NavUtils;
import android.support.v7.widget.Toolbar;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.pritetra.ragtimevideobookmarker.R;
import com.pritetra.ragtimevideobookmarker.util.BookmarkDatabaseHelper;
import com.pritetra.ragtimevideobookmarker.util.BookmarkUtilities;

import java.io.File;
import java.util.ArrayList;

/**
 * Grid of folders the database marks as excluded, each selectable so it can be included again.
 */
public class ExcludedFoldersFragment extends AbstractFolderGridFragment
{
// Initialization
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Needed so the up button reaches onOptionsItemSelected.
		this.setHasOptionsMenu(true);
		
		// Mark the adapter as showing excluded folders.
		this.getMediaFolderAdapter().markForExcludedFolders();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean itemSelected = true;

		// Up simply finishes the activity, so the caller's result set in the action handler is
		// kept.
		switch (item.getItemId())
		{
		case android.R.id.home:
            this.getActivity().finish();
            break;

		default:
			itemSelected = super.onOptionsItemSelected(item);
		}

		return itemSelected;
	}	
	
	/**
	 * No arguments are needed; the folder list comes from the database each time.
	 */
	public static ExcludedFoldersFragment newInstance()
	{
		return new ExcludedFoldersFragment();
	}	
	
	@Override
	protected boolean onActionItemClickedImpl(ActionMode mode, MenuItem item)
	{
		// Return code to indicate whether the menu item should be handled in this method.
		boolean actionHandled = true;
		switch (item.getItemId())
		{
		case (R.id.menu_item_include_folders):
			// Captured before mode.finish() and the possible activity.finish() below, so the same
			// activity gets the result.
			final FragmentActivity activity = this.getActivity();
			final BookmarkDatabaseHelper bookmarkDatabaseHelper = BookmarkDatabaseHelper.get(activity);
			
			MediaFolderAdapter mediaFolderAdapter = this.getMediaFolderAdapter();
			GridView gridView = this.getGridView();
			
			// Get the original list of folders (before including one or more).
			MediaFolder[] mediaFolders = this.getMediaFolders();
			// A mutable copy, because the array from getMediaFolders cannot shrink in place.
			ArrayList<MediaFolder> mediaFoldersList = new ArrayList<MediaFolder>(mediaFolders.length);
			for (MediaFolder mediaFolder : mediaFolders) mediaFoldersList.add(mediaFolder);

			// Loop through all folders to find any that are selected.
			for (int position = mediaFolderAdapter.getCount() - 1; position >= 0; position--)
			{
				// Walks from the end down so positions still to be checked are not affected by the
				// removals from the list.
				if (gridView.isItemChecked(position))
				{
					// Get the folder that was selected.
					MediaFolder mediaFolder = mediaFolderAdapter.getItem(position);

					// Mark the folder as included in the database.
					bookmarkDatabaseHelper.includeFolder(mediaFolder);
					
					// Remove the folder from the original list.
					mediaFoldersList.remove(mediaFolder);
				}
			}

			// Finish the action mode.
			mode.finish();

			// Update the list of folders.
			MediaFolder[] newMediaFolders = new MediaFolder[mediaFoldersList.size()];
			// toArray reuses the array when its size matches, which it always does here since it
			// was sized from the list.
			newMediaFolders = mediaFoldersList.toArray(newMediaFolders);
			this.setMediaFolders(newMediaFolders);
			// Without this notify the grid would keep showing the folders that were just included.
			mediaFolderAdapter.notifyDataSetChanged();
			
			// Set the result so the calling activity knows to reload it's list.
			activity.setResult(Activity.RESULT_OK);
			
			// Close the activity if there are no more folders.
			if (mediaFolderAdapter.isEmpty()) activity.finish();
			
			break;
			
		default:
			actionHandled = false;
		}
		
		return actionHandled;
	}	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// The base class inflates the toolbar layout; the toolbar lookup below depends on that.
		View view = super.onCreateView(inflater, container, savedInstanceState);
		
		// Update this activity's title.
		final FragmentActivity activity = this.getActivity();
		activity.setTitle(R.string.excluded_folders);
		
		// Use the Toolbar from the layout as the action bar.
		this.getAppCompatActivity().setSupportActionBar((Toolbar) view.findViewById(R.id.toolbar));
		// Up is shown only when the manifest declares a parent activity.
		if (NavUtils.getParentActivityName(this.getActivity()) != null)
		{
			this.getActionBar().setDisplayHomeAsUpEnabled(true);
		}
		
		return view;
	}
	
	/**
	 * 
	 * Include media folders that are excluded from media listing.
	 * 
	 */
	@Override
	protected void addMediaFoldersToList(ArrayList<MediaFolder> mediaFolders)
	{
		// @formatter:off
		
		FragmentActivity activity = this.getActivity();
		BookmarkDatabaseHelper bookmarkDatabaseHelper = BookmarkDatabaseHelper.get(activity);

		// May be null, in which case the list is left unchanged.
		String[] folderPaths = bookmarkDatabaseHelper.getExcludedFolderPaths();
		if (folderPaths != null)
		{
			for (String folderPath : folderPaths)
			{
				File thisFolder = new File(folderPath);
				
				// Check that the folder still exists.  Files can be deleted and the database doesn't know
				// about this.  Thus, we need to check to make sure that the folder hasn't been deleted.
				if (thisFolder.exists())
				{
					// Add the media folder to the list.
					MediaFolder mediaFolder = new MediaFolder();
					// Name and path come from the File, so a trailing slash in the stored path
					// does not reach the display.
					mediaFolder.setFolderName(thisFolder.getName());
					
					String path = thisFolder.getAbsolutePath();
					mediaFolder.setFolderPath(path);
					
					// Get count of videos in this folder.
					mediaFolder.setFileCount(BookmarkUtilities.queryFileCount(mediaFolder.getFolderPath(), this.getActivity()));
					
					// Find the first video in this folder to use as a thumbnail so that the folder can
					// show up with a thumbnail instead of an icon.
					// Note that the path needs to end with a slash so we don't match sibling folders
					// whose names start with this folder's name.
					String folderPathWithSlash = path + '/';
					
		            String[] projection = { MediaStore.Video.Media._ID, MediaStore.Video.Media.DATA };
		            // Sorted by path so the first direct child in path order becomes the
		            // thumbnail; for "/a/b" the pattern is "/a/b/%".
		            Cursor videosInFolderCursor = activity.managedQuery(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, "_data like ?", new String[] { folderPathWithSlash + "%" }, MediaStore.Video.Media.DATA);
					if (videosInFolderCursor != null)
					{
						int columnIndexOfId = videosInFolderCursor.getColumnIndex(MediaStore.Video.Media._ID);
						int columnIndexOfPath = videosInFolderCursor.getColumnIndex(MediaStore.Video.Media.DATA);
						int videosInFolderCount = videosInFolderCursor.getCount();
						if (videosInFolderCount > 0)
						{
							// Find the first file that is in the same folder (and not a subfolder).
							boolean idSet = false;
							// Stops at the first match; if every row is in a subfolder, no
							// thumbnail id is set and the folder keeps its icon.
							for (int position = 0; !idSet && (position < videosInFolderCount); position++)
							{
								videosInFolderCursor.moveToPosition(position);
								String mediaPath = videosInFolderCursor.getString(columnIndexOfPath);
								if ((mediaPath != null) && (mediaPath.length() > 0) && mediaPath.startsWith(folderPathWithSlash))
								{
									// Make sure that this media is not in a subfolder.
									String subString = mediaPath.substring(folderPathWithSlash.length());
									// For "/a/b/x.mp4" the rest is "x.mp4" and it is kept;
									// "/a/b/c/x.mp4" leaves "c/x.mp4" and it is skipped.
									if (subString.indexOf('/') < 0)
									{
										mediaFolder.setThumbnailMediaId(videosInFolderCursor.getInt(columnIndexOfId));
										idSet = true;
									}
								}
							}
						}
					}
					
					// A folder is added even without videos or a cursor, as long as it still
					// exists on disk.
					mediaFolders.add(mediaFolder);
				}
			}
		}
		
		
		// @formatter:on
	}
	
	@Override
	protected int getContextMenuId()
	{
		return R.menu.excluded_folder_fragment_context;
	}	
	
	@Override
	protected int getViewLayoutResourceId()
	{
		return R.layout.folder_layout_with_toolbar;
	}

}
