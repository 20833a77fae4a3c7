package com.pritetra.ragtimevideobookmarker.model;

/**
 Defines operations that must be supported by a bookmark item, such as bookmarks (Bookmark objects) 
 and bookmark groups (BookmarkGroup objects).
 */
public interface BookmarkItem
{
	/**
	 * Bookmarks use -1 as the id until one is assigned.
	 */
	public long getId();
	public String getName();
	public void setName(String name);
	/**
	 * Returns the implementing class's TYPE constant.
	 */
	public String getType();
}
