package com.pritetra.ragtimevideobookmarker.model;

import java.util.Arrays;
import java.util.Comparator;

/**
 Represents a group, or folder, of bookmarks. A group has zero or more bookmarks, kept sorted by position.
 */
public class BookmarkGroup implements BookmarkItem
{
	public static final String TYPE = "BookmarkGroup";

	private long _id;
	private String _name;
	private Bookmark[] _bookmarks;
	/// Whether the group is expanded or collapsed.
	private boolean _expanded = true;


	/// May return null, in which case the group has no bookmarks, or an array of bookmarks.
	public Bookmark[] getBookmarks()
	{
		return _bookmarks;
	}
	
	public boolean isExpanded()
	{
		return _expanded;
	}
	
	public void setExpanded(boolean expanded)
	{
		_expanded = expanded;
	}

	@Override
	public String getName()
	{
		return _name;
	}
	
	@Override
	public void setName(String name)
	{
		_name = name;
	}
	
	@Override
	public String toString()
	{
		return getName();
	}
	
	@Override
	public long getId()
	{
		return _id;
	}
	
	public void setId(long id)
	{
		_id = id;
	}

	/**
	 Adds the specified bookmark to this group and sets the bookmark's group. Does nothing if the
	 bookmark is already part of this group or if bookmark is null.

	 @param bookmark the bookmark to add
     */
	public void addBookmark(Bookmark bookmark)
	{
		if (bookmark != null && !containsBookmark(bookmark))
		{
			if (_bookmarks == null)
			{
				// A null array stands for an empty group, so the first bookmark creates a
				// one-element array.
				_bookmarks = new Bookmark[] {bookmark};
			}
			else
			{
				int bookmarkCount = _bookmarks.length;
				Bookmark[] newBookmarkArray = new Bookmark[bookmarkCount + 1];

				System.arraycopy(_bookmarks, 0, newBookmarkArray, 0, bookmarkCount);
				newBookmarkArray[bookmarkCount] = bookmark;
				_bookmarks = newBookmarkArray;
			}

			// The back-reference is set after the array grows so getGroup matches membership.
			bookmark.setGroup(this);
			
			if (_bookmarks.length > 1)
			{
				// Re-sorting on every add keeps the array ordered by position, with ties in any
				// order. Subtracting positions can overflow for values far apart, such as a large
				// positive minus a large negative.
				Arrays.sort(_bookmarks, new Comparator<Bookmark>()
				{
					@Override
					public int compare(Bookmark b1, Bookmark b2)
					{
						return b1.getPosition() - b2.getPosition();
					}
				});
			}
		}
	}

	/**
	 Removes the specified bookmark from this group and sets the bookmark's group to null.

	 @param bookmark the bookmark to remove, or null to have no effect
     */
	public void removeBookmark(Bookmark bookmark)
	{
		if (bookmark != null)
		{
			int bookmarkIndex = indexOfBookmark(bookmark);
			
			if (bookmarkIndex >= 0)
			{
				// The last removal sets the array back to null rather than to an empty array,
				// matching what getBookmarks documents.
				if (_bookmarks.length == 1)
				{
					_bookmarks = null;
				}
				else
				{
					int newBookmarksLength = _bookmarks.length - 1;
	                Bookmark[] newBookmarkArray = new Bookmark[newBookmarksLength];
	                
	                System.arraycopy(_bookmarks, 0, newBookmarkArray, 0, bookmarkIndex);
	                // Copies the tail past the removed slot; with 4 bookmarks and index 1, it
	                // copies 2 elements from index 2 to index 1.
	                System.arraycopy(_bookmarks, bookmarkIndex + 1, newBookmarkArray, bookmarkIndex, newBookmarksLength - bookmarkIndex);
	                
	                _bookmarks = newBookmarkArray;
				}
				
				// Only cleared when the bookmark was actually found in this group.
				bookmark.setGroup(null);
			}
		}
	}
	
	private boolean containsBookmark(Bookmark bookmark)
	{
		return bookmark != null && indexOfBookmark(bookmark) >= 0;
	}
	
	/// The index returned corresponds to the index in _bookmarks. A value of -1 implies that the bookmark 
	/// parameter does not correspond exactly to a bookmark in _bookmarks.
	private int indexOfBookmark(Bookmark bookmark)
	{
		int result = -1;
		
		if (bookmark != null && _bookmarks != null)
		{
			int bookmarkCount = _bookmarks.length;

			// Stops at the first identity match; equal-looking but distinct bookmarks are never
			// found.
			for (int i = 0; result == -1 && i < bookmarkCount; i++)
			{
				if (bookmark == _bookmarks[i])  // exact match must be made
				{
					result = i;
				}
			}
		}
		
		return result;
	}
	
	@Override
	public String getType()
	{
		return TYPE;
	}
}
