/*
 * Background loader for the bookmarks screen. It reads bookmarked video paths from the database
 * and asks MediaUtil for those media files with their bookmarks, filtered by the query and sorted
 * by recently opened time. It then flattens the result into one Object array in which each media
 * file is followed by its bookmarks. The result is never null; with no data it is an empty array.
 */
package com.pritetra.ragtimevideobookmarker.view.bookmarkviews;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.pritetra.ragtimevideobookmarker.model.Bookmark;
import com.pritetra.ragtimevideobookmarker.model.MediaFileWithBookmarks;
import com.pritetra.ragtimevideobookmarker.util.BookmarkDatabaseHelper;
import com.pritetra.ragtimevideobookmarker.util.DataLoader;
import com.pritetra.ragtimevideobookmarker.util.MediaUtil;

import java.util.ArrayList;
import java.util.List;

public class BookmarksViewDataLoader extends DataLoader<Object[]>{

  private final FragmentActivity _activity;
  
  private final String _query;

  public BookmarksViewDataLoader (FragmentActivity activity, Bundle bundle) 
  {
    super (activity);
    _activity = activity;
    // The query comes from the "query" bundle entry. A null bundle leaves it null, and the null is
    // passed on to MediaUtil.
    _query = bundle != null ? bundle.getString ("query") : null;
  }
  
  
  
  /**
   * @return the query
   */
  public String getQuery () {
    return _query;
  }



  /* (non-Javadoc)
   * @see com.pritetra.ragtimevideobookmarker.util.DataLoader#loadInBackground()
   */
  @Override
  public Object[] loadInBackground () 
  {
    final BookmarkDatabaseHelper bookmarkDatabaseHelper = BookmarkDatabaseHelper.get (getContext ());
    final String [] filePaths = bookmarkDatabaseHelper.getBookmarkedVideoPaths ();
    
    // The activity is passed as the context for the media lookup, together with the paths and the
    // query.
    final MediaFileWithBookmarks[] allMediaFilesWithBookmarksForFilePaths = MediaUtil.getMediaFilesWithBookmarksForFilePathsSortedByRecentlyOpenedTime (_activity, filePaths, _query);
    return convertMediaFileWithBookmarksToBookmarkViewsItems (allMediaFilesWithBookmarksForFilePaths);
  }

  /**
   * Flattens files and bookmarks in order. Input [A{b1,b2}, B{b3}] becomes [A, b1, b2, B, b3], and
   * null or empty input becomes new Object[0].
   */
  static Object [] convertMediaFileWithBookmarksToBookmarkViewsItems (MediaFileWithBookmarks[] allMediaFilesWithBookmarks) 
  {
    final Object [] convertedMediaFilesWithBookmarks;
    
    if (allMediaFilesWithBookmarks != null && allMediaFilesWithBookmarks.length > 0) {
      // 100 is only an initial capacity for the combined file and bookmark entries.
      final List<Object> itemList = new ArrayList<Object>(100);
      addMediaFilesAndBookmarksToItemList (allMediaFilesWithBookmarks, itemList);
      if (!itemList.isEmpty ()) {
        convertedMediaFilesWithBookmarks = itemList.toArray (new Object [itemList.size ()]);
      } else {
        convertedMediaFilesWithBookmarks = null;
      }
    } else {
      convertedMediaFilesWithBookmarks = null;
    }
 
    return convertedMediaFilesWithBookmarks != null ? convertedMediaFilesWithBookmarks : new Object [0];
  }

  private static void addMediaFilesAndBookmarksToItemList (MediaFileWithBookmarks[] allMediaFilesWithBookmarks, List<Object> itemList) {
    for (MediaFileWithBookmarks mediaFileWithBookmarks : allMediaFilesWithBookmarks) {
      // Each file entry comes directly before its own bookmarks, so a file's bookmarks follow it
      // in the flattened array.
      itemList.add (mediaFileWithBookmarks.getMediaFile ());
      final Bookmark[] bookmarks = mediaFileWithBookmarks.getBookmarks ();
      for (Bookmark bookmark : bookmarks) {
        itemList.add (bookmark);
      }
    }
  }
  
  
  
  
}
