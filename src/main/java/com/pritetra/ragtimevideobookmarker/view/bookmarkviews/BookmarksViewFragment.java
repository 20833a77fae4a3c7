/*
 * Shows saved bookmarks as a grid in a RecyclerView, fed by a loader whose results and search
 * query go to the adapter, with thumbnails fetched by a background frame downloader. onCreate
 * builds the downloader first, then the adapter that needs it, then starts the loader with
 * arguments holding any search query from the activity's intent; onCreateView later attaches that
 * adapter to the recycler view. Scrolling turns the downloader on only when idle, and recycled
 * holders drop their queued requests. Each pause marks the data stale so the next resume restarts
 * the loader, and a configuration change rebuilds the grid layout manager after the next layout
 * pass.
 */
package com.pritetra.ragtimevideobookmarker.view.bookmarkviews;

import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.SearchRecentSuggestions;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pritetra.ragtimevideobookmarker.R;
import com.pritetra.ragtimevideobookmarker.model.Bookmark;
import com.pritetra.ragtimevideobookmarker.model.BookmarkGroup;
import com.pritetra.ragtimevideobookmarker.search.SearchBookmarksViewSuggestionProvider;
import com.pritetra.ragtimevideobookmarker.util.AdUtilities;
import com.pritetra.ragtimevideobookmarker.util.BookmarkDatabaseHelper;
import com.pritetra.ragtimevideobookmarker.util.GridAutofitLayoutManager;
import com.pritetra.ragtimevideobookmarker.util.MediaFrameImageDownloader;
import com.pritetra.ragtimevideobookmarker.view.MediaFileActivity;
import com.pritetra.ragtimevideobookmarker.view.MediaFileFragment;

import java.io.File;

public class BookmarksViewFragment extends Fragment implements LoaderManager.LoaderCallbacks<Object[]>,
                                                                RecyclerView.RecyclerListener, BookmarksViewAdapter.Listener,
                                                                SearchView.OnSuggestionListener, SearchView.OnQueryTextListener {
    /**
     * Null when there is no search query, otherwise a bundle with the "query" key; onResume passes
     * the same bundle to restartLoader so a reload searches the same text.
     */
    private Bundle _loaderArguments;
    private RecyclerView _recyclerView;
    private BookmarksViewAdapter _bookmarksViewAdapter;
    /**
     * Its thread is started in initMediaFrameImageDownloader and ended only in onDestroy;
     * onDestroyView just empties its queue.
     */
    private MediaFrameImageDownloader _mediaFrameImageDownloader;
    /**
     * Set by every onPause and cleared by onResume, so the first resume after creation does not
     * reload what initLoader already loads.
     */
    private boolean _refreshBookmarksWhenResume;
    /**
     * Replaced on each initGridLayoutManager call and null until onCreateView runs.
     */
    private GridAutofitLayoutManager _gridAutofitLayoutManager;

    /**
     * Assigned only when the options menu is created, which searchViewSubmittedAction depends on.
     */
    private SearchView _searchView;

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );

        setHasOptionsMenu(true);

        // Order matters: the adapter constructor takes the downloader, so the downloader must
        // exist first, and the loader starts last so any result it delivers finds the adapter
        // ready.
        FragmentActivity activity = getActivity();
        initMediaFrameImageDownloader(activity);
        initBookmarksViewAdapter();
        initLoader(activity);
    }

    private void initLoader(FragmentActivity activity) {
        //check for search query, take it in the arguments if there.
        //even though this check is done in the data loader also,
        //we can take title action here and tell the data loader the search query
        //to search with
        _loaderArguments = null;
        // Besides becoming a loader argument, a found query is saved as a recent suggestion and
        // shown in the activity title.
        String searchQuery = getSearchQuery();
        if ( searchQuery != null ) {
            saveRecentQuery( searchQuery );
            activity.setTitle( activity.getString( R.string.search_result_title, searchQuery ) );

            _loaderArguments = new Bundle(  );
            _loaderArguments.putString( "query", searchQuery );
        }

        //init the data loader
        getLoaderManager().initLoader( R.id.loader_bookmarks_view, _loaderArguments, this );
    }

    private void initBookmarksViewAdapter() {
        _bookmarksViewAdapter = new BookmarksViewAdapter( _mediaFrameImageDownloader, this );
        _bookmarksViewAdapter.setListener( this );
    }

    private void initMediaFrameImageDownloader(FragmentActivity activity) {
        // new Handler() binds to the looper of the thread running onCreate, which is the main
        // thread.
        _mediaFrameImageDownloader = new MediaFrameImageDownloader( new Handler(), activity, this);
        _mediaFrameImageDownloader.startThread();
    }

    /**
     * Reads the SearchManager.QUERY extra of the activity's intent, giving null when there is no
     * intent or no such extra; the toolbar subclass also uses it to fill its SearchView.
     */
    protected final String getSearchQuery() {
        Intent queryIntent =  getActivity().getIntent();
        return queryIntent != null ? queryIntent.getStringExtra( SearchManager.QUERY )
                                   : null;
    }

    /**
     * Fills the database with random bookmarks for each MediaStore video whose path is non-empty
     * and whose duration is positive. The cursor comes from managedQuery, sorted by file path.
     */
    private void createSampleData() {
        String[] phrases = {"Hello", "World", "Apple", "Piano", "Google", "Yahoo", "Guitar", "Music", "Android", "Orange", "Banana", "Rose", "Fruits", "Pretty"};
        String[] MEDIA_PROJECTION = {MediaStore.Video.Media._ID, MediaStore.Video.Media.DATA, MediaStore.Video.Media.DURATION};
        Cursor cursor = getActivity().managedQuery( MediaStore.Video.Media.EXTERNAL_CONTENT_URI, MEDIA_PROJECTION, null, null, MediaStore.Video.Media.DATA);

        if (cursor != null) {
            int count = cursor.getCount();
            int dataIndex = cursor.getColumnIndex(MediaStore.Video.Media.DATA);
            int durationIndex = cursor.getColumnIndex(MediaStore.Video.Media.DURATION);
            cursor.getColumnIndex(MediaStore.Video.Media._ID);
            BookmarkDatabaseHelper helper = BookmarkDatabaseHelper.get( getActivity() );

            for (int i = 0; i < count; ++i) {
                cursor.moveToPosition(i);
                String path = cursor.getString(dataIndex);
                if (path != null && path.length() > 0) {
                    File file = new File(path);
                    int duration = cursor.getInt(durationIndex);
                    if ( duration > 0 ) {
                        // Math.random() is below 1, so bookmarkCount falls in 0..149 and a video
                        // may get no bookmarks.
                        int bookmarkCount = (int) (Math.random() * 150);

                        for ( int j = 0; j < bookmarkCount; j++ ) {
                            Bookmark b = new Bookmark();
                            // The position is the duration times a fraction in [0, 1), so a 60000
                            // ms video gets a position from 0 to 59999 ms.
                            b.setPosition( (int) ( duration * Math.random() ) );
                            b.setName( generateBookmarkName( phrases ) );
                            // groupChance is 0..9; the values 0, 3, 6 and 9 pass, so about four in
                            // ten bookmarks get a new group of their own.
                            int groupChance = (int) ( Math.random() * 10 );
                            if ( groupChance % 3 == 0 ) {
                                // The new group is read back by its id so the bookmark holds the
                                // stored group object.
                                long id = helper.addGroup( file.getAbsolutePath(), generateBookmarkName( phrases ) );
                                BookmarkGroup g = helper.getBookmarkGroupById( id, null );
                                b.setGroup( g );
                            }
                            // The group link is written separately, using the id that
                            // insertBookmark returns.
                            long bookmarkId = helper.insertBookmark(b, file.getAbsolutePath());
                            if ( b.getGroup() != null ) {
                                helper.updateBookmarkGroup( new long[]{ bookmarkId }, b.getGroup().getId() );
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds a name of one to four words picked from phrases and joined by single spaces;
     * wordCount is 0..4 and 0 becomes 1, so one word is twice as likely as any other count. Words
     * may repeat, for example "Piano Rose Piano". phrases must not be empty.
     */
    private static String generateBookmarkName( String[] phrases ) {
        String name = "";
        int wordCount = (int) ( Math.random() * 5 );

        if ( wordCount == 0 ) {
            wordCount = 1;
        }

        for ( int i = 0; i < wordCount; i++ ) {
            if ( i > 0 ) {
                name += " ";
            }

            name += phrases[ (int ) ( Math.random() * phrases.length ) ];
        }

        return name;
    }

    @Override
    public void onDestroy() {
        // The fragment owns the downloader for its whole life, so the thread is ended here and not
        // in onDestroyView, since the view may be created again.
        _mediaFrameImageDownloader.quit();
        super.onDestroy();
    }

    /**
     * Need to remove any outstanding requests the download thread has as the view has been
     * detroyed
     */
    @Override
    public void onDestroyView() {
        _mediaFrameImageDownloader.clearQueue();
        super.onDestroyView();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // This callback runs because onCreate called setHasOptionsMenu(true).
        inflater.inflate( R.menu.fragment_bookmarks_view, menu );

        initSearchView(menu);
    }

    private void initSearchView( Menu menu ) {
        FragmentActivity activity = getActivity();
        SearchManager searchManager = (SearchManager) activity.getSystemService( Context.SEARCH_SERVICE );

        //Get the SearchView and set the searchable configuration
        MenuItem searchItem = menu.findItem( R.id.search );
        _searchView = (SearchView) MenuItemCompat.getActionView( searchItem );
        // Searches submitted from this view use the searchable configuration of
        // BookmarksViewActivity, so the query arrives in an intent's SearchManager.QUERY extra,
        // the value getSearchQuery reads.
        _searchView.setSearchableInfo( searchManager.getSearchableInfo( new ComponentName( activity, BookmarksViewActivity.class ) ) );
        // Both listeners only clear focus and return false, so SearchView still performs its
        // default handling.
        _searchView.setOnQueryTextListener( this );
        _searchView.setOnSuggestionListener( this );
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
        // The layout id comes from overridable getViewLayoutResourceId, so any layout used must
        // contain the recycler_view and android.R.id.empty views.
        View view = inflater.inflate( getViewLayoutResourceId(), container, false );

        initRecyclerView( view );

        AdUtilities.loadAd( view );

        return view;
    }

    private void initRecyclerView( View view ) {
        _recyclerView = (RecyclerView) view.findViewById( R.id.recycler_view );

        // The empty view is handed to the adapter before the adapter is attached to the recycler
        // view.
        setRecyclerEmptyView( view );

        initGridLayoutManager();

        // set bookmarks view adapter as the recycler view's adapter
        _recyclerView.setAdapter( _bookmarksViewAdapter );

        _recyclerView.addOnScrollListener( new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged( RecyclerView recyclerView, int newState ) {
                super.onScrollStateChanged( recyclerView, newState );
                // Pause loading of media frame thumbnails while the user is scrolling. Only load thumbnails
                // when the scrolling has stopped
                _mediaFrameImageDownloader.setEnabled( newState == RecyclerView.SCROLL_STATE_IDLE );
            }
        } );

        // Recycled holders are passed to onViewRecycled, which drops their pending thumbnail
        // requests.
        _recyclerView.setRecyclerListener( this );
    }

    @Override
    public void onConfigurationChanged( Configuration newConfig ) {
        super.onConfigurationChanged( newConfig );

        // The recycler view has not yet been laid out for the new configuration, so the grid
        // rebuild waits for its next layout change.
        detectRecyclerViewLayoutChangeAndReinitGridLayoutManager();
    }

    private void detectRecyclerViewLayoutChangeAndReinitGridLayoutManager() {
        _recyclerView.addOnLayoutChangeListener( createRecyclerViewLayoutChangeAndReinitGridLayoutManagerListener() );
    }

    private View.OnLayoutChangeListener createRecyclerViewLayoutChangeAndReinitGridLayoutManagerListener() {
        return new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange( View v, int left, int top, int right, int bottom, int oldLeft,
                                        int oldTop, int oldRight, int oldBottom ) {
                // The listener removes itself so it fires once per configuration change instead of
                // rebuilding the grid on every later layout.
                _recyclerView.removeOnLayoutChangeListener( this );
                recyclerViewLayoutChanged();
            }
        };
    }

    void recyclerViewLayoutChanged() {
        // Posting runs the rebuild after the current layout callback returns instead of inside it.
        new Handler().post( createInitGridLayoutManagerRunnable() );
    }

    private Runnable createInitGridLayoutManagerRunnable() {
        return new Runnable() {
            @Override
            public void run() {
                initGridLayoutManager();
            }
        };
    }

    void initGridLayoutManager() {
        // A new manager and a fresh span size lookup from the adapter are made on every call, so
        // getGridColumnSpanCount always reads the manager in use.
        _gridAutofitLayoutManager = new GridAutofitLayoutManager( getActivity(), RecyclerView.LayoutParams.MATCH_PARENT,
                GridLayoutManager.VERTICAL, false );

        _recyclerView.setLayoutManager( _gridAutofitLayoutManager );

        GridLayoutManager.SpanSizeLookup spanSizeLookup = _bookmarksViewAdapter.createSpanSizeLookup();
        _gridAutofitLayoutManager.setSpanSizeLookup( spanSizeLookup );
    }

    private void setRecyclerEmptyView( View view ) {
        // RecyclerView does not default to showing an emtpy view when there is no data
        // Android's ListFragment does, so we have to handle it.
        TextView emptyView = (TextView) view.findViewById( android.R.id.empty );
        emptyView.setText( R.string.no_bookmarks );
        _bookmarksViewAdapter.setEmptyView( emptyView );
    }

    //region Loader methods
    @Override
    public android.support.v4.content.Loader<Object[]> onCreateLoader( int id, Bundle args ) {
        // args is the bundle given to initLoader or restartLoader: null, or a bundle holding
        // "query".
        return new BookmarksViewDataLoader( getActivity(), args );
    }

    @Override
    public void onLoadFinished( android.support.v4.content.Loader<Object[]> loader, Object[] data ) {
        BookmarksViewDataLoader bookmarksViewDataLoader = (BookmarksViewDataLoader)loader;
        // The query is set before the items so that rebinding highlights text with the query that
        // produced these results.
        _bookmarksViewAdapter.setQuery( bookmarksViewDataLoader.getQuery() );
        _bookmarksViewAdapter.setItems( data );
        _bookmarksViewAdapter.notifyDataSetChanged();
    }

    @Override
    public void onLoaderReset( android.support.v4.content.Loader<Object[]> loader ) {
        // On reset, the adapter's items are cleared and the adapter is detached from the recycler
        // view.
        _bookmarksViewAdapter.setItems( null );
        _recyclerView.setAdapter( null );
    }
    //endregion

    @Override
    public void onViewRecycled( RecyclerView.ViewHolder holder ) {
        ((BookmarksViewGridItemViewHolder)holder).onViewRecycled();
    }

    @Override
    public void bookmarkViewGridItemClicked( Object item ) {
        // Only Bookmark items open the player; other items, such as media file entries, do
        // nothing.
        if ( item instanceof Bookmark ) {
            Bookmark bookmark = (Bookmark)item;
            Intent mediaFileIntent = new Intent( getActivity(), MediaFileActivity.class );
            // The bookmark's name, file path and position are passed as extras to
            // MediaFileActivity.
            mediaFileIntent.putExtra( MediaFileFragment.EXTRA_MEDIA_TITLE, bookmark.getName() );
            mediaFileIntent.putExtra( MediaFileFragment.EXTRA_MEDIA_PATH, bookmark.getFilePath() );
            mediaFileIntent.putExtra( MediaFileFragment.EXTRA_POSITION, bookmark.getPosition() );
            startActivity( mediaFileIntent );
        }
    }

    public int getGridColumnSpanCount() {
        // Valid only after onCreateView has created the layout manager.
        return _gridAutofitLayoutManager.getSpanCount();
    }

    //region search related methods
    private void saveRecentQuery( String query ) {
        // The authority and mode must match the provider declared for recent search suggestions,
        // or the queries are saved elsewhere or fail.
        SearchRecentSuggestions suggestions = new SearchRecentSuggestions( getActivity(),
                SearchBookmarksViewSuggestionProvider.AUTHORITY, SearchBookmarksViewSuggestionProvider.MODE );
        // The null second argument stores no second display line for the suggestion.
        suggestions.saveRecentQuery( query, null );
    }

    @Override
    public boolean onSuggestionSelect( int position ) {
        // Returning false leaves selection handling to SearchView.
        return false;
    }

    @Override
    public boolean onSuggestionClick( int position ) {
        searchViewSubmittedAction();
        // Returning false lets SearchView still run its default action for the clicked suggestion
        // after focus is cleared.
        return false;
    }

    @Override
    public boolean onQueryTextSubmit( String query ) {
        searchViewSubmittedAction();
        return false;
    }

    @Override
    public boolean onQueryTextChange( String newText ) {
        return false;
    }

    private void searchViewSubmittedAction() {
        //when the search view has submitted a suggestion or user has pushed search button on soft keyboard, clear the
        //focus
        _searchView.clearFocus();
    }
    //endregion

    @Override
    public void onResume() {
        super.onResume();

        // Reloads data that may have changed while the fragment was paused, using the same search
        // arguments.
        if ( _refreshBookmarksWhenResume ) {
            _refreshBookmarksWhenResume = false;
            getLoaderManager().restartLoader( R.id.loader_bookmarks_view, _loaderArguments, this );
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        _refreshBookmarksWhenResume = true;
    }

    /**
     * Overridden by the toolbar subclass to supply its own layout.
     */
    protected int getViewLayoutResourceId() {
        return R.layout.fragment_bookmarks_view;
    }
}
