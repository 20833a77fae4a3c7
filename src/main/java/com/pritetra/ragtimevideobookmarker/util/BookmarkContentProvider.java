/*
 * Gets the bookmark database helper when the provider is created, but none of its data methods
 * reach the database. Query, getType and insert return null, and delete and update return zero.
 */
package com.pritetra.ragtimevideobookmarker.util;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

public class BookmarkContentProvider extends ContentProvider
{
	private static final String BASE_URI = "com.pritetra.bookmarkprovider";
	private static final UriMatcher URI_MATCHER = initUriMatcher();

	private BookmarkDatabaseHelper _dbHelper;


	/**
	 * No paths are added, so every URI gets the NO_MATCH code.
	 */
	private static UriMatcher initUriMatcher()
	{
		return new UriMatcher(UriMatcher.NO_MATCH);
	}

	@Override
	public boolean onCreate()
	{
		// Returning true tells Android that the provider loaded.
		_dbHelper = BookmarkDatabaseHelper.get(getContext());

		return true;
	}
	
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		return null;
	}

	@Override
	public String getType(Uri uri)
	{
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		return 0;
	}
}
