package com.pritetra.ragtimevideobookmarker.model;

/**
 Represents a bookmark in a media file.
 */
public class Bookmark implements BookmarkItem
{
	public static final String TYPE = "Bookmark";
	
	private String _filePath;
	/**
	 * Starts at -1 until an id is assigned with setId; a bookmark not yet stored keeps -1.
	 */
	private long _id = -1L;
	private int _position;
	private String _name;
	private BookmarkGroup _group;
	
	
	public String getFilePath()
	{
		return _filePath;
	}
	
	public void setFilePath(String filePath)
	{
		_filePath = filePath;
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
	 Retrieves the position of the bookmark in the media file.
	 */
	public int getPosition()
	{
		return _position;
	}
	
	/**
	 Sets the position of the bookmark in the media file.
	 */
	public void setPosition(int position)
	{
		_position = position;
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
		// Returns null when no name has been set.
		return getName();
	}
	
	public void setGroup(BookmarkGroup group)
	{
		// BookmarkGroup.addBookmark and removeBookmark call this to keep both sides linked;
		// calling it directly does not update the group's array.
		_group = group;
	}
	
	public BookmarkGroup getGroup()
	{
		return _group;
	}


	@Override
	public String getType()
	{
		return TYPE;
	}
}
