/*
 * Pairs a media file with its bookmarks; both are fixed at construction, and the same array
 * reference is stored and returned.
 */
package com.pritetra.ragtimevideobookmarker.model;

import com.pritetra.ragtimevideobookmarker.view.MediaFile;

public class MediaFileWithBookmarks
{
	private final MediaFile _mediaFile;
	private final Bookmark[] _bookmarks;

	
	public MediaFileWithBookmarks(MediaFile mediaFile, Bookmark[] bookmarks)
	{
		_mediaFile = mediaFile;
		_bookmarks = bookmarks;
	}

	
	public MediaFile getMediaFile()
	{
		return _mediaFile;
	}
	
	public Bookmark[] getBookmarks()
	{
		return _bookmarks;
	}
}
