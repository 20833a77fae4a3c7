/*
 * RecyclerView adapter over a flat Object array in which MediaFile entries take a whole grid row
 * and other items take one column. Each holder is created with the shared frame-image downloader
 * and a back reference to this adapter. Clicks reach itemViewClicked, which looks up the item at
 * the holder's layout position and passes it to an optional listener. The query string is only
 * stored and returned.
 */
package com.pritetra.ragtimevideobookmarker.view.bookmarkviews;

import android.support.v7.widget.GridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pritetra.ragtimevideobookmarker.R;
import com.pritetra.ragtimevideobookmarker.util.MediaFrameImageDownloader;
import com.pritetra.ragtimevideobookmarker.view.DefaultRecyclerViewAdapter;
import com.pritetra.ragtimevideobookmarker.view.MediaFile;

public class BookmarksViewAdapter extends DefaultRecyclerViewAdapter<BookmarksViewGridItemViewHolder>{

  private final MediaFrameImageDownloader _mediaFrameImageDownloader;
  
  private final BookmarksViewFragment _bookmarksViewFragment;
  
  private String _query = null;
  
  /**
   * Null until setItems is called. getItemCount reports 0 while it is null, so nothing is bound.
   */
  private Object [] _items = null;
  
  public BookmarksViewAdapter (MediaFrameImageDownloader mediaFrameImageDownloader, BookmarksViewFragment abookmarksViewFragment)
  {
    _mediaFrameImageDownloader = mediaFrameImageDownloader;
    _bookmarksViewFragment = abookmarksViewFragment;
  }
  
  
  /**
   * Keeps the caller's array by reference. Positions passed to getItemAt index straight into it.
   */
  public void setItems (Object [] items)
  {
    _items = items;
  }
  
  /* (non-Javadoc)
   * @see android.support.v7.widget.RecyclerView.Adapter#onCreateViewHolder(android.view.ViewGroup, int)
   */
  @Override
  public BookmarksViewGridItemViewHolder onCreateViewHolder (ViewGroup parent, int viewType) 
  {
    return new BookmarksViewGridItemViewHolder (LayoutInflater.from (parent.getContext()).inflate (R.layout.bookmarks_view_grid_item, parent, false), _mediaFrameImageDownloader, this);
  }

  /* (non-Javadoc)
   * @see android.support.v7.widget.RecyclerView.Adapter#onBindViewHolder(android.support.v7.widget.RecyclerView.ViewHolder, int)
   */
  @Override
  public void onBindViewHolder (BookmarksViewGridItemViewHolder holder, int position) 
  {
    // The holder receives the raw Object and decides how to render it from its type.
    holder.bind (getItemAt (position));
  }

  Object getItemAt (int position)
  {
    return _items [position];
  }
  
  /* (non-Javadoc)
   * @see android.support.v7.widget.RecyclerView.Adapter#getItemCount()
   */
  @Override
  public int getItemCount () 
  {
    return _items != null ? _items.length : 0;
  }
  
  /**
   * The lookup must be installed on a GridLayoutManager whose span count equals
   * getGridColumnSpanCount(). For example, with 3 columns a MediaFile fills all 3 and each other
   * item fills 1.
   */
  public GridLayoutManager.SpanSizeLookup createSpanSizeLookup ()
  {
    return new GridLayoutManager.SpanSizeLookup() {

      @Override
      public int getSpanSize (int position) {
        final Object item = getItemAt (position);
        return item instanceof MediaFile ? _bookmarksViewFragment.getGridColumnSpanCount () : 1;
      }
    };
  }

  public String getQuery () {
    return _query;
  }

  public void setQuery (String query) {
    this._query = query;
  }
  
  public interface Listener 
  {
    public void bookmarkViewGridItemClicked (Object item);
  }
  
  /**
   * Null by default, in which case item clicks are ignored.
   */
  private Listener _listener = null;
  
  public void setListener (Listener listener) 
  {
    this._listener = listener;
  }
  
  public void itemViewClicked (BookmarksViewGridItemViewHolder row, View view)
  {
    if (_listener != null) {
      // Uses the holder's layout position to find the clicked item in _items.
      _listener.bookmarkViewGridItemClicked (getItemAt (row.getLayoutPosition ()));
    }
  }
  
}
