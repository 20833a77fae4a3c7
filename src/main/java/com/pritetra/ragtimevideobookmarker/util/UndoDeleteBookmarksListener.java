/*
 * Restores the bookmark groups and bookmarks recorded in a DeletedBookmarkItemsInfo when its view
 * is clicked, writing each one back to the database against a single media file path. A click
 * calls prepareForUndelete, undeletes every group before any bookmark, reports each restored item
 * to a subclass hook, and finally asks the subclass to refresh its display.
 */
package com.pritetra.ragtimevideobookmarker.util;

import android.content.Context;
import android.view.View;

import com.pritetra.ragtimevideobookmarker.model.Bookmark;
import com.pritetra.ragtimevideobookmarker.model.BookmarkGroup;
import com.pritetra.ragtimevideobookmarker.model.DeletedBookmarkItemsInfo;

import java.util.Iterator;

public abstract class UndoDeleteBookmarksListener
    implements View.OnClickListener
{
    private final Context _context;
    private final DeletedBookmarkItemsInfo _deletedBookmarkItemsInfo;
    /**
     * Passed with every undelete call, so every restored item is tied to this media file.
     */
    private final String _mediaFilePath;

    public UndoDeleteBookmarksListener(Context context,
                                       DeletedBookmarkItemsInfo deletedBookmarkItemsInfo,
                                       String mediaFilePath)
    {
        _context = context;
        _deletedBookmarkItemsInfo = deletedBookmarkItemsInfo;
        _mediaFilePath = mediaFilePath;
    }

    @Override
    public void onClick(View v) {
        // Called before either iterator is requested, so whatever it sets up is in place when the
        // groups and bookmarks are read.
        _deletedBookmarkItemsInfo.prepareForUndelete();
        BookmarkDatabaseHelper bookmarkDatabaseHelper = BookmarkDatabaseHelper.get(_context);

        // First undelete all the groups
        undeleteGroups(bookmarkDatabaseHelper);

        // Now undelete all the bookmarks
        undeleteBookmarks(bookmarkDatabaseHelper);

        // Runs once, after every groupUndeleted and bookmarkUndeleted callback, so a subclass can
        // react per item and redraw the whole list at the end.
        refreshBookmarks();
    }

    private void undeleteGroups(BookmarkDatabaseHelper bookmarkDatabaseHelper) {
        Iterator<BookmarkGroup> bookmarkGroupIterator = _deletedBookmarkItemsInfo.groupIterator();
        while (bookmarkGroupIterator.hasNext()) {
            BookmarkGroup bookmarkGroup = bookmarkGroupIterator.next();
            bookmarkDatabaseHelper.undeleteGroup(bookmarkGroup, _mediaFilePath);
            // The callback follows the database write, so a handler can rely on the group already
            // being restored.
            groupUndeleted(bookmarkGroup);
        } // end loop thru groups
    }

    private void undeleteBookmarks(BookmarkDatabaseHelper bookmarkDatabaseHelper) {
        Iterator<Bookmark> bookmarkIterator = _deletedBookmarkItemsInfo.bookmarkIterator();
        while (bookmarkIterator.hasNext()) {
            Bookmark bookmark = bookmarkIterator.next();
            bookmarkDatabaseHelper.undeleteBookmark(bookmark, _mediaFilePath);
            bookmarkUndeleted(bookmark);
        } // end loop thru bookmarks
    }

    protected abstract void refreshBookmarks();
    protected abstract void groupUndeleted(BookmarkGroup bookmarkGroup);
    protected abstract void bookmarkUndeleted(Bookmark bookmark);
}
