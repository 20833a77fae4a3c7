/*
 * Keeps the bookmarks and groups being deleted so they can be restored. Each bookmark's current
 * group is stored in a map when the bookmark is added, and prepareForUndelete later puts every
 * bookmark that had a group back into it.
 */
package com.pritetra.ragtimevideobookmarker.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DeletedBookmarkItemsInfo
{
	private final List<Bookmark> _bookmarks = new ArrayList<>(50);
	private final List<BookmarkGroup> _groups = new ArrayList<>(8);
	/// Keys are bookmarks, values are the groups to which the bookmarks belong.
	private final Map<Bookmark, BookmarkGroup> _bookmarkAndGroupMap = new HashMap<>(20);


	/**
	 * Call this before the bookmark leaves its group, because BookmarkGroup.removeBookmark sets
	 * the group to null and no group would then be stored. The bookmark must not be null.
	 */
	public void addBookmark(Bookmark bookmark)
	{
		_bookmarks.add(bookmark);

		BookmarkGroup group = bookmark.getGroup();

		if (group != null)
		{
			_bookmarkAndGroupMap.put(bookmark, group);
		}
	}

	public void addGroup(BookmarkGroup group)
	{
		_groups.add(group);
	}

	public boolean isEmpty()
	{
		return _bookmarks.isEmpty() && _groups.isEmpty();
	}

	public int getBookmarkCount()
	{
		return _bookmarks.size();
	}

	public int getGroupCount()
	{
		return _groups.size();
	}

	public Iterator<Bookmark> bookmarkIterator()
	{
		return _bookmarks.iterator();
	}

	public Iterator<BookmarkGroup> groupIterator()
	{
		return _groups.iterator();
	}

	/**
	 * This goes through BookmarkGroup.addBookmark, which skips a bookmark that is already in the
	 * group and re-sorts by position, so a second call adds nothing.
	 */
	public void prepareForUndelete()
	{
		for (Bookmark bookmark : _bookmarks)
		{
			BookmarkGroup group = _bookmarkAndGroupMap.get(bookmark);

			if (group != null)
			{
				group.addBookmark(bookmark);
			}
		}
	}
}
