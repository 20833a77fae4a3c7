package com.pritetra.ragtimevideobookmarker.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.pritetra.ragtimesoftcommonlib.PermissionRestrictedActionController;
import com.pritetra.ragtimevideobookmarker.R;
import com.pritetra.ragtimevideobookmarker.util.AdUtilities;
import com.pritetra.ragtimevideobookmarker.util.AppPermissionRestrictedActionController;
import com.pritetra.ragtimevideobookmarker.util.DataLoader;
import com.pritetra.ragtimevideobookmarker.util.MediaThumbnailDownloader;

/**
 * 
 * Delegate of a {@link Fragment} containing a {@link GridView} that lists media files on the device.
 * 
 *
 */
public abstract class ListMediaFilesUIDelegate implements
	LoaderManager.LoaderCallbacks<MediaFile[]>,
	PermissionRestrictedActionController.Delegate,
	AbsListView.OnScrollListener
{
// Class
	
	/**
	 * 
	 * A class that is used to view holder pattern for GridView item views.
	 * 
	 */
	private static class ViewHolder
	{
		public final TextView txtFileName;
		public final MediaImageViewSwitcher imgFileImage;
		
		public ViewHolder(View itemView)
		{
			this.txtFileName = (TextView) itemView.findViewById(R.id.fileName);
			this.imgFileImage = (MediaImageViewSwitcher) itemView.findViewById(R.id.fileImage);
		}
	}	


	/**
	 * 
	 * An adapter for the list of media files.
	 * 
	 */
	private static class MediaFilesAdapter extends ArrayAdapter<MediaFile>
	{
		/**
		 * Kept apart from ArrayAdapter's own list; getCount and getItem read only this array, so
		 * it must never be null.
		 */
		private MediaFile[] _mediaFiles;
		private MediaThumbnailDownloader _mediaThumbnailDownloader;
		
		public MediaFilesAdapter(Context context)
		{
			super(context, 0);
		}

		public void setMediaFiles(MediaFile[] mediaFiles)
		{
			_mediaFiles = mediaFiles;
		}
		
		public MediaFile[] getMediaFiles()
		{
			return _mediaFiles;
		}

		public void setMediaThumbnailDownloader(MediaThumbnailDownloader mediaThumbnailDownloader)
		{
			_mediaThumbnailDownloader = mediaThumbnailDownloader;
		}

		@Override
		public View getView(int position, View itemView, ViewGroup parent)
		{
			final ViewHolder holder;
		    
			// If there is no reused view, inflate one.  Otherwise, just use the existing one.
		    if (itemView == null)
		    {
		        // Inflate the layout for this GridView item.
		        itemView = LayoutInflater.from(this.getContext()).inflate(R.layout.list_media_file, parent, false);
				
				// Bind the holder object to the list.
		        holder = new ViewHolder(itemView);
		        itemView.setTag(holder);
		    }
		    else
		    {
				// Retrieved the stored holder stored in the inflated layout.
		    	holder = (ViewHolder) itemView.getTag();
		    }

		    // Get the media file at this position.
		    final MediaFile mediaFile = this.getItem(position);

			// Clear the image so only the animation is displayed.
			holder.imgFileImage.showPlaceholder();
	    	// The downloader fills the switcher later; the placeholder stops a recycled view from
	    	// showing the previous file's image.
	    	_mediaThumbnailDownloader.queueThumbnail(holder.imgFileImage, (long) mediaFile.getMediaId());

			// Display the text.
			holder.txtFileName.setText(mediaFile.getFileName());

			return itemView;
		}
		
		@Override
		public int getCount()
		{
			return _mediaFiles.length;
		}
		
		@Override
		public MediaFile getItem(int position)
		{
			return _mediaFiles[position];
		}

		@Override
		public long getItemId(int position)
		{
			// Uses the media id, so ids are stable across reloads.
			return _mediaFiles[position].getMediaId();
		}
	}

// Instance Variables
	
	private final Fragment _fragment;
	private final AppPermissionRestrictedActionController _permissionRestrictedActionController;
    private MediaThumbnailDownloader _mediaThumbnailDownloader;
	private GridView _gridView;
	private View _gridViewContainer;
	private MediaFilesAdapter _mediaFilesAdapter;
	private View _progressBar;
	/**
	 * Tells onCreateView that data arrived while no view existed, so the progress bar is hidden
	 * straight away.
	 */
	private boolean _loadFinished = false;
	
	public ListMediaFilesUIDelegate(Fragment fragment)
	{
		_fragment = fragment;
		_permissionRestrictedActionController = new AppPermissionRestrictedActionController(fragment, this);
	}
	
	private FragmentActivity getActivity()
	{
		return _fragment.getActivity();
	}

	

	
// Methods for loading data in the background.
	
	@Override
	public final Loader<MediaFile[]> onCreateLoader(int id, Bundle loaderArgs)
	{
        // Any other id gets null.
        Loader<MediaFile[]> loader = null;
        
		if (id == R.id.loader_media_files)
		{
			loader = new DataLoader<MediaFile[]>(this.getActivity()) {

				@Override
				public MediaFile[] loadInBackground()
				{
					// Ask derived classes to load the media files.
					MediaFile[] mediaFiles = ListMediaFilesUIDelegate.this.loadMediaFiles();
					
					// Return empty array versus null.
					if (mediaFiles == null) mediaFiles = new MediaFile[0];

					return mediaFiles;
				}
			};
		}

		return loader;
	}
	
	@Override
	public final void onLoadFinished(Loader<MediaFile[]> loader, MediaFile[] mediaFiles)
	{
		// Set before hideProgress so a view made later still hides its progress bar.
		_loadFinished = true;
		
		_mediaFilesAdapter.setMediaFiles(mediaFiles);
		_mediaFilesAdapter.notifyDataSetChanged();
		
		this.hideProgress();
	}

	private void hideProgress()
	{
		// Before onCreateView both views are null; only the progress bar is checked because the
		// layout provides both together.
		if (_progressBar != null)
		{
			_progressBar.setVisibility(View.GONE);		
			_gridViewContainer.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public final void onLoaderReset(Loader<MediaFile[]> loader)
	{
		// Nothing as we don't retain the list.
	}

	
// Initialization

	public void onCreate(Bundle savedInstanceState)
	{
		FragmentActivity activity = this.getActivity();
    
		// Start the thumbnail downloader thread.
		_mediaThumbnailDownloader = new MediaThumbnailDownloader(new Handler(), activity, _fragment);
		// The thread must run before the adapter queues thumbnails; onDestroy ends it.
		_mediaThumbnailDownloader.startThread();

        // Set the media files adapter.
        _mediaFilesAdapter = new MediaFilesAdapter(activity);
        _mediaFilesAdapter.setMediaThumbnailDownloader(_mediaThumbnailDownloader);
        // An empty array so getCount works before the loader delivers data.
        _mediaFilesAdapter.setMediaFiles(new MediaFile[] { });
        
        // Attempt to read from the external storage.
        _permissionRestrictedActionController.performReadExternalStorageAction();
    }
    
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
    	_permissionRestrictedActionController.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

	public void onDestroy()
	{
        // Terminate thread cleanly.
		_mediaThumbnailDownloader.quit();
	}
	
	/**
	 * Detaching the adapter and clearing the queue stops pending thumbnails from being bound to
	 * views that no longer exist.
	 */
	public void onDestroyView()
	{
        // Termination may happen after the view is destroyed.
		_gridView.setAdapter(null);
		_mediaThumbnailDownloader.clearQueue();
	}
	
	@Override
	public void permissionGranted(String permission, boolean permissionRequested)
	{
		// Lazily load the media files.
    	_fragment.getLoaderManager().initLoader(R.id.loader_media_files, null, ListMediaFilesUIDelegate.this);
	}
	
	@Override
	public void permissionDenied(String permission)
	{
		_permissionRestrictedActionController.showReadExternalStoragePermissionDeniedDialog();
	}
	
	protected abstract MediaFile[] loadMediaFiles();
	
	public void restartLoader()
	{
		_fragment.getLoaderManager().restartLoader(R.id.loader_media_files, null, this);
	}	
	
	/**
	 * Returns whether loading has finished.
	 */
	public boolean isLoadFinished()
	{
		return _loadFinished;
	}
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
	{
	}
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState)
	{
		// Thumbnails load only while scrolling is idle, so fast flings do not queue work.
		_mediaThumbnailDownloader.setEnabled(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}	
	
	public void openMediaFile(MediaFile mediaFile)
	{
		Intent intent = new Intent(this.getActivity(), MediaFileActivity.class);
		intent.putExtra(MediaFileFragment.EXTRA_MEDIA_PATH, mediaFile.getFilePath());
		// Pass the title of the media file.
		intent.putExtra(MediaFileFragment.EXTRA_MEDIA_TITLE, mediaFile.getFileName());
		_fragment.startActivity(intent);
	}	
	
	public void onCreateView(View fragmentView)
	{
		_gridViewContainer = fragmentView.findViewById(R.id.gridViewContainer);
		_progressBar = fragmentView.findViewById(R.id.progressBar);
		
		// Set up the grid view adapter for this list.
		this.initGridView(fragmentView);
		
		// If loading already finished (e.g. before the view was recreated), hide the ProgressBar.
		if (_loadFinished) this.hideProgress();
		
		AdUtilities.loadAd(fragmentView);
	}

	public void setEmptyViewMessage(int messageId)
	{
		// Set the message for an empty result set.
		TextView emptyViewTextView = (TextView) _gridView.getEmptyView();
		emptyViewTextView.setText(messageId);
	}
	
	void initGridView(View fragmentView)
	{
		_gridView = (GridView) fragmentView.findViewById(R.id.mediaFilesGrid);
		
		_gridView.setAdapter(_mediaFilesAdapter);
		_gridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// Reads the adapter's array at click time, so the position matches the files
				// currently shown.
				ListMediaFilesUIDelegate.this.openMediaFile(_mediaFilesAdapter.getMediaFiles()[position]);
			}
		});
		_gridView.setEmptyView(fragmentView.findViewById(android.R.id.empty));
		
		_gridView.setRecyclerListener(new AbsListView.RecyclerListener()
		{
			@Override
			public void onMovedToScrapHeap(View view)
			{
				// View may have been removed from GridView.
				ViewHolder viewHolder = (ViewHolder) view.getTag();
				// Releases the bitmap when the view is recycled; the tag is always a ViewHolder
				// set in getView.
				viewHolder.imgFileImage.setImageBitmap(null, false);
			}
		});		
		_gridView.setOnScrollListener(this);
	}	
}
