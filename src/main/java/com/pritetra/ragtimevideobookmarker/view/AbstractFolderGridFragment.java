/*
 * Base fragment that loads a list of media folders through a loader and shows them in a
 * multi-select grid, with a thumbnail, name and file count for each folder. onCreate builds the
 * adapter and the thumbnail downloader and asks for read-external-storage permission. Once
 * permission is granted the loader runs addMediaFoldersToList and a case-insensitive sort, and
 * onLoadFinished puts the resulting array into the adapter and hides the progress bar. The
 * instance is retained and a load can finish before the view exists, so _loadFinished lets
 * onCreateView apply the finished state later. Subclasses supply the folders, the action-mode menu
 * and its click handling.
 */
package com.pritetra.ragtimevideobookmarker.view;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.pritetra.ragtimesoftcommonlib.PermissionRestrictedActionController;
import com.pritetra.ragtimevideobookmarker.R;
import com.pritetra.ragtimevideobookmarker.util.AdUtilities;
import com.pritetra.ragtimevideobookmarker.util.AppPermissionRestrictedActionController;
import com.pritetra.ragtimevideobookmarker.util.DataLoader;
import com.pritetra.ragtimevideobookmarker.util.MediaThumbnailDownloader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

abstract class AbstractFolderGridFragment
    extends Fragment
    implements LoaderManager.LoaderCallbacks<MediaFolder[]>,
               PermissionRestrictedActionController.Delegate,
               AbsListView.OnScrollListener
{
    /**
     * Caches a cell's child views in the cell's tag, so recycled cells skip repeated findViewById
     * lookups.
     */
    private static class ViewHolder {
        public final MediaImageViewSwitcher imgFolderImage;
        public final TextView txtFolderName;
        public final TextView txtFileCount;

        public ViewHolder(View v) {
            imgFolderImage = (MediaImageViewSwitcher) v.findViewById(R.id.folderImage);
            // Set once when the cell is created, because the description is the same for every
            // folder.
            imgFolderImage.setImageViewContentDescription(R.string.mediaFolderIcon);
            txtFolderName = (TextView)v.findViewById(R.id.folderName);
            txtFileCount = (TextView)v.findViewById(R.id.fileCount);
        } // end constructor
    } // end class ViewHolder

    /**
     * getCount, getItem and getItemId read only _mediaFolders and ignore ArrayAdapter's internal
     * list. onCreate fills that array with an empty one before the grid exists, and whoever
     * replaces it afterwards notifies the adapter.
     */
    protected static class MediaFolderAdapter
            extends ArrayAdapter<MediaFolder>
    {
        /**
         * Read only when a cell is first inflated, so it has to be set before the grid builds
         * cells; after that every new cell shows the excluded marker.
         */
        private boolean _forExcludedFolders;
        private MediaFolder[] _mediaFolders;
        private MediaThumbnailDownloader _mediaThumbnailDownloader;

        public MediaFolderAdapter(Context context) {
            // Resource id 0 is passed because getView inflates its own layout and never uses
            // ArrayAdapter's.
            super(context, 0);
            _forExcludedFolders = false;
        }

        public void markForExcludedFolders() {
            _forExcludedFolders = true;
        }

        public void setMediaFolders(MediaFolder[] mediaFolders) {
            _mediaFolders = mediaFolders;
        }

        public int getCount() {
            return _mediaFolders.length;
        }

        public MediaFolder getItem(int position) {
            return _mediaFolders[position];
        }

        public void setMediaThumbnailDownloader(MediaThumbnailDownloader mediaThumbnailDownloader) {
            this._mediaThumbnailDownloader = mediaThumbnailDownloader;
        }

        public long getItemId(int position) {
            // Ids are just positions, so they refer to different folders after the array is
            // replaced.
            return position;
        }

        public View getView(int position, View convertView, ViewGroup container) {
            ViewHolder viewHolder;

            View v = convertView;

            if (v == null) {
                v = LayoutInflater.from(getContext()).inflate(R.layout.list_media_folder,
                        container,
                        false);
                // The activated-state background marks a cell as checked while the multi-choice
                // action mode is active.
                v.setBackgroundResource(R.drawable.background_activated);

                viewHolder = new ViewHolder(v);
                v.setTag(viewHolder);

                if (_forExcludedFolders) {
                    View imgExcluded = v.findViewById(R.id.imgExcluded);
                    imgExcluded.setVisibility(View.VISIBLE);
                }

            } else {
                viewHolder = (ViewHolder) v.getTag();
            }

            bindViewToItem(viewHolder, getItem(position));

            return v;
        }

        private void bindViewToItem(ViewHolder viewHolder, Object object) {
            if (object instanceof MediaFolder) {
                final MediaFolder mediaFolder = (MediaFolder)object;
                viewHolder.txtFolderName.setText(mediaFolder.getFolderName());
                viewHolder.txtFileCount.setText(String.valueOf(mediaFolder.getFileCount()));

                // Each bind queues a request for the folder's thumbnail media id against this
                // cell's image view, so a recycled cell asks again for its new folder's image.
                _mediaThumbnailDownloader.queueThumbnail(
                        viewHolder.imgFolderImage, (long) mediaFolder.getThumbnailMediaId());
            } // end if object is MediaFolder instance
        } // end bindViewToItem method
    }

    private GridView _gridView;
    private MediaFolderAdapter _mediaFolderAdapter;
    /**
     * Kept apart from the adapter so subclasses can read the current folders through
     * getMediaFolders; it starts empty, so the adapter has an array before the first load.
     */
    private MediaFolder[] _mediaFolders;
    private MediaThumbnailDownloader _mediaThumbnailDownloader;

    /**
     * This fragment is passed for both constructor arguments, and results come back through
     * permissionGranted and permissionDenied.
     */
    private final AppPermissionRestrictedActionController _permissionRestrictedActionController;

    /**
     * These stay null until onCreateView assigns them.
     */
    private View _progressBar;
    private View _gridViewContainer;
    private boolean _loadFinished; // because onLoadFinished() may be called
                                   // before onCreateView()

    public AbstractFolderGridFragment() {
        super();
        _loadFinished = false;
        _mediaFolders = new MediaFolder[0];
        _permissionRestrictedActionController = new AppPermissionRestrictedActionController(this, this);
    }

    public final Loader<MediaFolder[]> onCreateLoader(int id, Bundle args) {
        // Any other id gets null; the only id this fragment starts or restarts is
        // loader_media_folders.
        if (id == R.id.loader_media_folders) {
            return new DataLoader<MediaFolder[]>(getActivity()) {
                @Override
                public MediaFolder[] loadInBackground() {
                    // The capacity of 100 only presizes the list; more folders simply grow it.
                    ArrayList<MediaFolder> mediaFolderList = new ArrayList<MediaFolder>(100);

                    addMediaFoldersToList(mediaFolderList);

                    // Sort the media folders by folderName ascending
                    sortFolders(mediaFolderList);

                    return mediaFolderList.toArray(new MediaFolder[mediaFolderList.size()]);
                } // end loadInBackground method

                private void sortFolders(ArrayList<MediaFolder> mediaFolderList) {
                    // Sort the media folders by folderName ascending
                    if (mediaFolderList.size() > 1) { // if 0 or 1 elements, then no sorting necessary
                        Collections.sort(mediaFolderList, new Comparator<MediaFolder>() {
                            public int compare(MediaFolder mf1, MediaFolder mf2) {
                                // Ignoring case puts "alpha" before "Beta", where a plain
                                // compareTo would put it after, because uppercase letters come
                                // first.
                                return mf1.getFolderName().compareToIgnoreCase(mf2.getFolderName());
                            } // end compare method
                        }); // end anonymous Comparator
                    } // end if need to sort
                } // end private sortFolders method
            }; // end anonymous DataLoader
        } // end if id is for media folder loader
        else {
            return null;
        } // end else id is for media folder loader
    } // end onCreateLoader method

    protected abstract void addMediaFoldersToList(ArrayList<MediaFolder> mediaFolderList);

    /**
     * Runs whether or not the view exists: the adapter is updated at once, and the flag lets
     * onCreateView finish the UI later.
     */
    public final void onLoadFinished(Loader<MediaFolder[]> loader, MediaFolder[] data) {
        _loadFinished = true;

        _mediaFolders = data;
        // The same array object goes into _mediaFolders and the adapter, so both see the same
        // contents.
        _mediaFolderAdapter.setMediaFolders(data);

        _mediaFolderAdapter.notifyDataSetChanged();

        updateUIForLoadFinished();
    } // end onLoadFinished method

    private void updateUIForLoadFinished() {
        // A null progress bar means onCreateView has not run yet, and the saved flag covers that
        // case.
        if (_progressBar != null) {
            _progressBar.setVisibility(View.GONE);
            _gridViewContainer.setVisibility(View.VISIBLE);
        } // end if view has been created
    } // end private updateUIForLoadFinished method

    protected final MediaFolderAdapter getMediaFolderAdapter() {
        return _mediaFolderAdapter;
    }

    protected final GridView getGridView() {
        return _gridView;
    }

    /**
     * Only the references change; the grid redraws after the caller notifies
     * getMediaFolderAdapter().
     */
    protected final void setMediaFolders(MediaFolder[] mediaFolders) {
        _mediaFolders = mediaFolders;
        _mediaFolderAdapter.setMediaFolders(mediaFolders);
    }

    protected final MediaFolder[] getMediaFolders() {
        return _mediaFolders;
    }

    protected final ActionBar getActionBar() {
        return getAppCompatActivity().getSupportActionBar();
    }

    protected final AppCompatActivity getAppCompatActivity() {
        return (AppCompatActivity)getActivity();
    }

    protected final void reloadMediaFolders() {
        // Cleared so a view recreated while this load runs shows the progress bar, not the old
        // folders.
        _loadFinished = false;
        _gridViewContainer.setVisibility(View.GONE);
        _progressBar.setVisibility(View.VISIBLE);

        // restartLoader discards the current loader's result and starts a fresh load. initLoader
        // in permissionGranted would instead reuse an existing loader with this id.
        getLoaderManager().restartLoader(R.id.loader_media_folders, null, this);
    } // end reloadMediaFolders method

    public final void onLoaderReset(Loader<MediaFolder[]> loader) {
        // do nothing
    } // end onLoaderReset method

    protected int getViewLayoutResourceId() {
        return R.layout.folder_layout;
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getViewLayoutResourceId(),
                container,
                false);

        // Store references to all the views we'll need to keep track of.
        _gridViewContainer = view.findViewById(R.id.gridViewContainer);

        _gridView = (GridView) view.findViewById(R.id.mediaFolderGrid);
        _gridView.setAdapter(_mediaFolderAdapter);
        _gridView.setOnScrollListener(this);
        // The grid shows this view when the adapter reports zero folders.
        _gridView.setEmptyView(view.findViewById(R.id.empty_media_view));

        // Release the thumbnail bitmap when a cell is moved to the scrap heap.
        _gridView.setRecyclerListener(new AbsListView.RecyclerListener() {
            @Override
            public void onMovedToScrapHeap(View view) {
                ViewHolder viewHolder = (ViewHolder)view.getTag();
                viewHolder.imgFolderImage.setImageBitmap(null, false);
            }
        }); // end anonymous RecyclerListener

        _progressBar = view.findViewById(R.id.progressBar);

        // Load the ad
        AdUtilities.loadAd(view);

        // Choice mode and its listener are set on each new grid, because the grid is recreated
        // with every view.
        registerContextMenu();

        if (_loadFinished) {
            // this may happen if load finished before onCreateView() was called.
            updateUIForLoadFinished();
        } // end if already finished loading

        return view;
    } // end onCreateView method

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults)
    {
        _permissionRestrictedActionController.onRequestPermissionsResult(requestCode,
                                                                         permissions,
                                                                         grantResults);
    }

    @Override
    public void permissionGranted(String permission, boolean permissionRequested) {
        // initLoader creates the loader only if none with this id exists yet; otherwise it reuses
        // the existing one.
        getLoaderManager().initLoader(R.id.loader_media_folders, null, this);
    }

    @Override
    public void permissionDenied(String permission) {
        _permissionRestrictedActionController.showReadExternalStoragePermissionDeniedDialog();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment is retained across configuration changes, so onCreate and the downloader
        // thread run once per fragment while onCreateView runs again for each new activity.
        setRetainInstance(true);

        FragmentActivity activity = getActivity();

        _mediaFolderAdapter = new MediaFolderAdapter(activity);
        _mediaFolderAdapter.setMediaFolders(_mediaFolders);

        // The Handler is bound to the thread running onCreate and is given to the downloader along
        // with the activity.
        Handler responseHandler = new Handler();
        _mediaThumbnailDownloader = new MediaThumbnailDownloader(responseHandler,
                activity, this);

        _mediaFolderAdapter.setMediaThumbnailDownloader(_mediaThumbnailDownloader);

        // The thread is started here and quit in onDestroy, so it follows the retained fragment's
        // lifetime rather than the view's.
        _mediaThumbnailDownloader.startThread();

        // The permission check comes last, after the adapter and the downloader exist, because a
        // grant starts the loader whose result goes into the adapter.
        _permissionRestrictedActionController.performReadExternalStorageAction();
    } // end onCreate method

    @Override
    public void onDestroy() {
        _mediaThumbnailDownloader.quit();
        super.onDestroy();
    } // end onDestroy method

    // When the view is destroyed, detach the adapter and drop pending thumbnail requests.
    @Override
    public void onDestroyView() {
        _gridView.setAdapter(null);
        _mediaThumbnailDownloader.clearQueue();
        super.onDestroyView();
    } // end onDestroyView method

    protected abstract int getContextMenuId();

    /* return true if the click was handled */
    protected abstract boolean onActionItemClickedImpl(final ActionMode mode, final MenuItem item);

    private void registerContextMenu() {
        // register for choice mode
        _gridView.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE_MODAL);
        // In MULTIPLE_MODAL mode a long press starts an action mode with getContextMenuId's menu,
        // and its item clicks go to onActionItemClickedImpl.
        _gridView.setMultiChoiceModeListener(new GridView.MultiChoiceModeListener() {
            @Override
            public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                MenuInflater inflater = mode.getMenuInflater();
                inflater.inflate(getContextMenuId(), menu);
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // false tells the framework the menu was not changed.
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                return onActionItemClickedImpl(mode, item);
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
            }
        });
    }

    // Never interested in scrolling events; do nothing
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Do nothing
    } // end onScroll method

    // Only download thumbnails while the grid is not scrolling.
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Touch scrolling and flinging both disable the downloader; only SCROLL_STATE_IDLE enables
        // it.
        _mediaThumbnailDownloader.setEnabled(scrollState == SCROLL_STATE_IDLE);
    } // end onScrollStateChanged method
} // end class AbstractFolderGridFragment
