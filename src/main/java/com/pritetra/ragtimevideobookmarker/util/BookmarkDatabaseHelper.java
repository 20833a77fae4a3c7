/*
 * Stores, in one SQLite database, named positions (bookmarks) per video file path, named groups of
 * those bookmarks, folders the user excluded, and a list of recently opened media with their open
 * times. Callers share one helper through get(). The schema is built in onCreate, or completed in
 * onUpgrade for a database at version 1. A bookmark joins a group through its bookmark_group
 * column, which holds the group's _id. getBookmarkGroups fills groups from a Bookmark array the
 * caller loads first, such as from getBookmarks for the same path. addRecentMedia records or
 * refreshes an open time, then trims the list to a maximum count read from PreferenceController.
 */
package com.pritetra.ragtimevideobookmarker.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import com.pritetra.ragtimevideobookmarker.model.Bookmark;
import com.pritetra.ragtimevideobookmarker.model.BookmarkGroup;
import com.pritetra.ragtimevideobookmarker.view.MediaFile;
import com.pritetra.ragtimevideobookmarker.view.MediaFolder;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class BookmarkDatabaseHelper extends SQLiteOpenHelper {

	private static final String DB_NAME = "bookmarks.sqlite";
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade on existing databases; version 2 is the
	 * first with recent_media, matching VERSION_RECENT_MEDIA.
	 */
	private static final int VERSION = 2;

	private static final String TABLE_BOOKMARK_GROUP = "bookmark_group";
	private static final String TABLE_BOOKMARK = "bookmark";
	private static final String TABLE_EXCLUDE_FOLDER = "exclude_folder";
	private static final String TABLE_RECENT_MEDIA = "recent_media";

	private static final String COLUMN_FILE_PATH = "file_path";
	private static final String COLUMN_NAME = "name";
	private static final String COLUMN_POSITION = "position";
	private static final String COLUMN_BOOKMARK_GROUP = "bookmark_group";
	private static final String COLUMN_EXPANDED = "expanded";
	private static final String COLUMN_TIME = "time";
	/**
	 * Used only to reach PreferenceController for the recent-media limit; through get() it is the
	 * application context.
	 */
	private final Context _context;
	
	/**
	 * Lazily created under the class lock, so callers on several threads share one helper.
	 */
	private static BookmarkDatabaseHelper _instance;
	
	/**
	 * Groups table: file_path ties a group to one video, and expanded holds 1 or 0.
	 */
	private static String CREATE_TABLE_BOOKMARK_GROUP = "create table " + TABLE_BOOKMARK_GROUP + " (_id integer primary key autoincrement, " + COLUMN_EXPANDED + " integer, " + COLUMN_FILE_PATH + " varchar(255), " + COLUMN_NAME + " varchar(255))";
	/**
	 * bookmark_group holds a group _id, or NULL when the bookmark is in no group; position is the
	 * sort key getBookmarks uses.
	 */
	private static String CREATE_TABLE_BOOKMARK = "create table " + TABLE_BOOKMARK + " (_id integer primary key autoincrement, " + COLUMN_FILE_PATH + " varchar(255), " + COLUMN_NAME + " varchar(255), " + COLUMN_POSITION + " integer, " + COLUMN_BOOKMARK_GROUP + " integer, foreign key(" + COLUMN_BOOKMARK_GROUP + ") references " + TABLE_BOOKMARK_GROUP + "(" + BaseColumns._ID + "))";
	private static String CREATE_TABLE_EXCLUDE_FOLDER = "create table " + TABLE_EXCLUDE_FOLDER + " (_id integer primary key autoincrement, " + COLUMN_FILE_PATH + " varchar(255))";
	
	/**
	 * The schema version at which recent_media first exists; onUpgrade compares the old version
	 * against it.
	 */
	private static final int VERSION_RECENT_MEDIA = 2;

	/**
	 * Synchronized so that two threads can't each build a helper; the application context keeps
	 * the shared instance from holding on to an Activity.
	 */
	public static synchronized BookmarkDatabaseHelper get(final Context context) {
        if (_instance == null) {
        	_instance = new BookmarkDatabaseHelper(context.getApplicationContext());
        }
		return _instance;
	}

	public BookmarkDatabaseHelper(final Context context) {
		super(context, DB_NAME, null, VERSION);
		_context = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATE_TABLE_BOOKMARK_GROUP);
		db.execSQL(CREATE_TABLE_BOOKMARK);
		db.execSQL(CREATE_TABLE_EXCLUDE_FOLDER);
		createRecentMediaTable(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		if (oldVersion < VERSION_RECENT_MEDIA) {
			createRecentMediaTable(db);
		}
	}

	private void createRecentMediaTable(SQLiteDatabase db) {
		String sql = "create table " + TABLE_RECENT_MEDIA + " (" + BaseColumns._ID + " integer primary key autoincrement, " + COLUMN_FILE_PATH + " varchar(255), " + COLUMN_TIME + " integer)";
		db.execSQL(sql);
	}

	/**
	 * Returns one video's bookmarks sorted by position, or an empty array rather than null when
	 * there are none. Callers can loop over the result without a null check. The cursor is closed
	 * in finally even if reading a row throws.
	 */
	public Bookmark[] getBookmarks(final String filePath) {
		Bookmark[] bookmarks = null;
		SQLiteDatabase db = getWritableDatabase();
		Cursor cursor = db.query(TABLE_BOOKMARK, null, COLUMN_FILE_PATH + " = ?", new String[] { filePath }, null, null, COLUMN_POSITION);
		if (cursor != null) {
			try {
				final int count = cursor.getCount();
				if (count > 0) {
					final int nameCol = cursor.getColumnIndex(COLUMN_NAME);
					final int idCol = cursor.getColumnIndex(BaseColumns._ID);
					final int positionCol = cursor.getColumnIndex(COLUMN_POSITION);
					final int filePathCol = cursor.getColumnIndex(COLUMN_FILE_PATH);
					List<Bookmark> list = new ArrayList<Bookmark>(count);
					for (int i = 0; i < count; i++) {
						cursor.moveToPosition(i);
						list.add(loadBookmark(cursor, nameCol, idCol, positionCol, filePathCol));
					}
					bookmarks = list.toArray(new Bookmark[list.size()]);
				}
			} finally {
				cursor.close();
			}
		}
		return bookmarks != null ? bookmarks : new Bookmark[] {};
	}

	/**
	 * The caller looks up the column indexes once and reuses them for every row.
	 */
	private Bookmark loadBookmark(Cursor cursor, int nameCol, int idCol, int positionCol, int filePathCol) {
		Bookmark bookmark = new Bookmark();
		bookmark.setName(cursor.getString(nameCol));
		bookmark.setId(cursor.getLong(idCol));
		bookmark.setPosition(cursor.getInt(positionCol));
		bookmark.setFilePath(cursor.getString(filePathCol));
		return bookmark;
	}

	/**
	 * The path comes from the argument, not from the bookmark. The new row id is written back into
	 * the bookmark so that later rename, delete or group calls find the row. SQLiteDatabase.insert
	 * returns -1 on failure, and that value is stored as the id too.
	 */
	public long insertBookmark(final Bookmark bookmark, final String filePath) {
		ContentValues cv = new ContentValues();
		cv.put(COLUMN_FILE_PATH, filePath);
		cv.put(COLUMN_NAME, bookmark.getName());
		cv.put(COLUMN_POSITION, bookmark.getPosition());
		SQLiteDatabase db = getWritableDatabase();
		long id = db.insert(TABLE_BOOKMARK, null, cv);
		bookmark.setId(id);
		return id;
	}

	/**
	 * Only the name column changes; the row is matched by the bookmark's id, so the bookmark must
	 * come from insertBookmark or a load.
	 */
	public void renameBookmark(final Bookmark bookmark) {
		ContentValues cv = new ContentValues();
		cv.put(COLUMN_NAME, bookmark.getName());
		SQLiteDatabase db = getWritableDatabase();
		db.update(TABLE_BOOKMARK, cv, BaseColumns._ID + " = ?", new String[] { String.valueOf(bookmark.getId()) });
	}

	public void renameBookmarkGroup(final BookmarkGroup group) {
		ContentValues cv = new ContentValues();
		cv.put(COLUMN_NAME, group.getName());
		SQLiteDatabase db = getWritableDatabase();
		db.update(TABLE_BOOKMARK_GROUP, cv, BaseColumns._ID + " = ?", new String[] { String.valueOf(group.getId()) });
	}

	public void deleteBookmark(final Bookmark bookmark) {
		SQLiteDatabase db = getWritableDatabase();
		db.delete(TABLE_BOOKMARK, BaseColumns._ID + " = ?", new String[] { String.valueOf(bookmark.getId()) });
	}

	/**
	 * There is no duplicate check, so excluding a folder twice stores two rows; includeFolder
	 * deletes by path and removes all of them.
	 */
	public void excludeFolder(final MediaFolder folder) {
		ContentValues cv = new ContentValues();
		cv.put(COLUMN_FILE_PATH, folder.getFolderPath());
		SQLiteDatabase db = getWritableDatabase();
		db.insert(TABLE_EXCLUDE_FOLDER, null, cv);
	}

	/**
	 * Matches the exact path only, so a subfolder of an excluded folder is not reported as
	 * excluded.
	 */
	public boolean isExcludedFolder(final String filePath) {
		boolean result = false;
		SQLiteDatabase db = getWritableDatabase();
		String sql = "SELECT * FROM " + TABLE_EXCLUDE_FOLDER + " WHERE " + COLUMN_FILE_PATH + " = ?";
		Cursor cursor = db.rawQuery(sql, new String[] { String.valueOf(filePath) });
		if(cursor != null) {
			result = cursor.moveToFirst();
			cursor.close();
		}
		return result;
	}

	/**
	 * Sorted by path; returns null, not an empty array, when nothing is excluded.
	 */
	public String[] getExcludedFolderPaths() {
		String[] paths = null;
		SQLiteDatabase db = getWritableDatabase();
		String[] columns = new String[] { COLUMN_FILE_PATH };
		String orderBy = COLUMN_FILE_PATH;
		Cursor cursor = db.query(TABLE_EXCLUDE_FOLDER, columns, null, null, null, null, orderBy);
		if (cursor != null) {
			try {
				final int count = cursor.getCount();
				if (count > 0) {
					final int filePathCol = cursor.getColumnIndex(COLUMN_FILE_PATH);
					List<String> list = new ArrayList<String>(count);
					for (int i = 0; i < count; i++) {
						cursor.moveToPosition(i);
						list.add(cursor.getString(filePathCol));
					}
					paths = list.toArray(new String[list.size()]);
				}
			} finally {
				cursor.close();
			}
		}
		return paths;
	}

	public void includeFolder(final MediaFolder folder) {
		SQLiteDatabase db = getWritableDatabase();
		db.delete(TABLE_EXCLUDE_FOLDER, COLUMN_FILE_PATH + " = ?", new String[] { folder.getFolderPath() });
	}

	/**
	 * Returns null when no row has that id.
	 */
	public Bookmark getBookmark(final long bookmarkId) {
		Bookmark bookmark = null;
		SQLiteDatabase db = getWritableDatabase();
		Cursor cursor = db.query(TABLE_BOOKMARK, null, BaseColumns._ID + " = ?", new String[] { String.valueOf(bookmarkId) }, null, null, null);
		if (cursor != null) {
			try {
				if (cursor.getCount() > 0) {
					cursor.moveToPosition(0);
					final int idCol = cursor.getColumnIndex(BaseColumns._ID);
					final int nameCol = cursor.getColumnIndex(COLUMN_NAME);
					final int pathCol = cursor.getColumnIndex(COLUMN_FILE_PATH);
					final int positionCol = cursor.getColumnIndex(COLUMN_POSITION);
					bookmark = loadBookmark(cursor, nameCol, idCol, positionCol, pathCol);
				}
			} finally {
				cursor.close();
			}
		}
		return bookmark;
	}

	/**
	 * Returns each video path that has at least one bookmark, once each, in no set order; returns
	 * null when the table is empty.
	 */
	public String[] getBookmarkedVideoPaths() {
		String[] paths = null;
		SQLiteDatabase db = getWritableDatabase();
		String sql = "SELECT DISTINCT " + COLUMN_FILE_PATH + " FROM " + TABLE_BOOKMARK;
		Cursor cursor = db.rawQuery(sql, null);
		if (cursor != null) {
			try {
				final int count = cursor.getCount();
				if (count > 0) {
					paths = new String[count];
					final int columnIndex = cursor.getColumnIndex(COLUMN_FILE_PATH);
					for (int i = 0; i < count; i++) {
						cursor.moveToPosition(i);
						paths[i] = cursor.getString(columnIndex);
					}
				}
			} finally {
				cursor.close();
			}
		}
		return paths;
	}

	/**
	 * Same as getBookmarkedVideoPaths, but for paths that own at least one group.
	 */
	public String[] getGroupedVideoPaths() {
		String[] paths = null;
		SQLiteDatabase db = getWritableDatabase();
		String sql = "SELECT DISTINCT " + COLUMN_FILE_PATH + " FROM " + TABLE_BOOKMARK_GROUP;
		Cursor cursor = db.rawQuery(sql, null);
		if (cursor != null) {
			try {
				final int count = cursor.getCount();
				if (count > 0) {
					paths = new String[count];
					final int columnIndex = cursor.getColumnIndex(COLUMN_FILE_PATH);
					for (int i = 0; i < count; i++) {
						cursor.moveToPosition(i);
						paths[i] = cursor.getString(columnIndex);
					}
				}
			} finally {
				cursor.close();
			}
		}
		return paths;
	}

	/**
	 * Path and name are bound as arguments, while the int position is written into the SQL text.
	 * Returns the first matching row's id, or null.
	 */
	public Long getBookmarkIdByFilePathNameAndPosition(final String filePath, final String name, final int position) {
		Long bookmarkId = null;
		SQLiteDatabase db = getWritableDatabase();
		String sql = "SELECT * FROM " + TABLE_BOOKMARK + " WHERE " + COLUMN_FILE_PATH + " = ? AND " + COLUMN_NAME + " = ? AND " + COLUMN_POSITION + " = " + position;
		Cursor cursor = db.rawQuery(sql, new String[] { String.valueOf(filePath), String.valueOf(name) });
		if(cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					final int idCol = cursor.getColumnIndex(BaseColumns._ID);
					bookmarkId = cursor.getLong(idCol);
				}
			} finally {
				cursor.close();
			}
		}
		return bookmarkId;
	}

	/**
	 * The boolean expanded flag is stored as 1 or 0, which loadBookmarkGroup reads back as
	 * non-zero; the new row id is set on the group.
	 */
	public void insertBookmarkGroup(final BookmarkGroup group, final String filePath) {
		ContentValues cv = new ContentValues();
		cv.put(COLUMN_NAME, group.getName());
		cv.put(COLUMN_FILE_PATH, filePath);
		cv.put(COLUMN_EXPANDED, group.isExpanded());
		SQLiteDatabase db = getWritableDatabase();
		long id = db.insert(TABLE_BOOKMARK_GROUP, null, cv);
		group.setId(id);
	}

	/**
	 * Returns one video's groups sorted by name, each filled through loadBookmarkGroup; returns
	 * null when filePath is null or the video has no groups.
	 */
	public BookmarkGroup[] getBookmarkGroups(final String filePath, final Bookmark[] bookmarks) {
		BookmarkGroup[] groups = null;
		if(filePath != null) {
			SQLiteDatabase db = getWritableDatabase();
			Cursor cursor = db.query(TABLE_BOOKMARK_GROUP, null, COLUMN_FILE_PATH + " = ?", new String[] { filePath }, null, null, COLUMN_NAME);
			if (cursor != null) {
				try {
					final int count = cursor.getCount();
					if (count > 0) {
						final int idCol = cursor.getColumnIndex(BaseColumns._ID);
						final int nameCol = cursor.getColumnIndex(COLUMN_NAME);
						final int expandedCol = cursor.getColumnIndex(COLUMN_EXPANDED);
						List<BookmarkGroup> list = new ArrayList<BookmarkGroup>(count);
						for (int i = 0; i < count; i++) {
							cursor.moveToPosition(i);
							list.add(loadBookmarkGroup(cursor, idCol, nameCol, expandedCol, bookmarks));
						}
						groups = list.toArray(new BookmarkGroup[list.size()]);
					}
				} finally {
					cursor.close();
				}
			}
		}
		return groups;
	}

	/**
	 * Runs one extra query per group for its bookmark ids, ordered by position. It adds only the
	 * bookmarks that are found by id in the bookmarks array. Example: ids {4, 7} with an array
	 * holding only id 7 give a group with one bookmark. With bookmarks null, the group comes back
	 * without bookmarks.
	 */
	private BookmarkGroup loadBookmarkGroup(Cursor cursor, final int idCol, final int nameCol, final int expandedCol, final Bookmark[] bookmarks) {
		BookmarkGroup group = new BookmarkGroup();
		group.setId(cursor.getLong(idCol));
		group.setName(cursor.getString(nameCol));
		group.setExpanded(cursor.getInt(expandedCol) != 0);
		long[] bookmarkIds = getGroupedBookmarkIds(group.getId());
		if(bookmarkIds != null) {
			for(long bookmarkId : bookmarkIds) {
				Bookmark bookmark = getBookmarkById(bookmarks, bookmarkId);
				if(bookmark != null) {
					group.addBookmark(bookmark);
				}
			}
		}
		return group;
	}

	/**
	 * Linear scan that stops at the first id match; returns null when nothing matches or the array
	 * is null.
	 */
	private Bookmark getBookmarkById(final Bookmark[] bookmarks, final long bookmarkId) {
		Bookmark bookmark = null;
		if(bookmarks != null) {
			int count = bookmarks.length;
			for(int i = 0; bookmark == null && i < count; i++) {
				if(bookmarks[i].getId() == bookmarkId) {
					bookmark = bookmarks[i];
				}
			}
		}
		return bookmark;
	}

	public void updateSingleBookmarkGroup(final long bookmarkId, final Long groupId) {
		updateBookmarkGroup(new long[] { bookmarkId }, groupId);
	}

	/**
	 * A null groupId writes SQL NULL, which takes the bookmarks out of any group. Runs one UPDATE
	 * per id; a null or empty array does nothing.
	 */
	public void updateBookmarkGroup(final long[] bookmarkIds, final Long groupId) {
		if(bookmarkIds != null && bookmarkIds.length > 0) {
			SQLiteDatabase db = getWritableDatabase();
			for(long bookmarkId : bookmarkIds) {
				ContentValues cv = new ContentValues();
				cv.put(COLUMN_BOOKMARK_GROUP, groupId);
				db.update(TABLE_BOOKMARK, cv, BaseColumns._ID + " = ?", new String[] { String.valueOf(bookmarkId) });
			}
		}
	}

	/**
	 * Returns the ids of a group's bookmarks ordered by position, or an empty array rather than
	 * null when there are none.
	 */
	public long[] getGroupedBookmarkIds(final long groupId) {
		long[] bookmarkIds = null;
		SQLiteDatabase db = getWritableDatabase();
		Cursor cursor = db.query(TABLE_BOOKMARK, null, COLUMN_BOOKMARK_GROUP + " = ?", new String[] { String.valueOf(groupId) }, null, null, COLUMN_POSITION);
		if (cursor != null) {
			try {
				final int count = cursor.getCount();
				if (count > 0) {
					final int idCol = cursor.getColumnIndex(BaseColumns._ID);
					bookmarkIds = new long[count];
					for (int i = 0; i < count; i++) {
						cursor.moveToPosition(i);
						bookmarkIds[i] = cursor.getLong(idCol);
					}
				}
			} finally {
				cursor.close();
			}
		}
		return bookmarkIds != null ? bookmarkIds : new long[] {};
	}

	public BookmarkGroup getBookmarkGroupById(final long id, final Bookmark[] bookmarks) {
		SQLiteDatabase db = getWritableDatabase();
		// The limit of "1" suits _id, which is unique.
		Cursor cursor = db.query(TABLE_BOOKMARK_GROUP, null, BaseColumns._ID + " = ?", new String[] { String.valueOf(id) }, null, null, null, "1");
		BookmarkGroup group = null;
		if(cursor != null) {
			if(cursor.moveToFirst()) {
				final int idCol = cursor.getColumnIndex(BaseColumns._ID);
				final int nameCol = cursor.getColumnIndex(COLUMN_NAME);
				final int expandedCol = cursor.getColumnIndex(COLUMN_EXPANDED);
				group = loadBookmarkGroup(cursor, idCol, nameCol, expandedCol, bookmarks);
			}
			cursor.close();
		}
		return group;
	}

	public void updateBookmarkGroupExpanded(final long id, final boolean expanded) {
		SQLiteDatabase db = getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put(COLUMN_EXPANDED, expanded);
		db.update(TABLE_BOOKMARK_GROUP, cv, BaseColumns._ID + " = ?", new String[] { String.valueOf(id) });
	}

	public void updateBookmarkPosition(final long id, final int position) {
		SQLiteDatabase db = getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put(COLUMN_POSITION, position);
		db.update(TABLE_BOOKMARK, cv, BaseColumns._ID + " = ?", new String[] { String.valueOf(id) });
	}

	/**
	 * Only the group row is deleted; this call leaves untouched any bookmark row whose
	 * bookmark_group holds this id.
	 */
	public void deleteBookmarkGroup(final BookmarkGroup group) {
		SQLiteDatabase db = getWritableDatabase();
		db.delete(TABLE_BOOKMARK_GROUP, BaseColumns._ID + " = ?", new String[] { String.valueOf(group.getId()) });
	}

	/**
	 * True when some group of this video already has this exact name.
	 */
	public boolean isBookmarkGroupExists(String filePath, String name) {
		return getBookmarkGroupIdByFilePathAndName(filePath, name) != null;
	}

	/**
	 * Reads the bookmark's group id, then loads that group with no bookmark array just to get its
	 * name. Returns null when the bookmark or the group is not found.
	 */
	public String getBookmarkGroupName(final long bookmarkId) {
		SQLiteDatabase db = getWritableDatabase();
		String[] fields = new String[] { BaseColumns._ID, COLUMN_BOOKMARK_GROUP };
		Cursor cursor = db.query(TABLE_BOOKMARK, fields, BaseColumns._ID + " = ?", new String[] { String.valueOf(bookmarkId) }, null, null, null, "1");
		String groupName = null;
		if(cursor != null) {
			if(cursor.moveToFirst()) {
				final int groupIdCol = cursor.getColumnIndex(COLUMN_BOOKMARK_GROUP);
				final long groupId = cursor.getLong(groupIdCol);
				BookmarkGroup group = getBookmarkGroupById(groupId, null);
				if(group != null) {
					groupName = group.getName();
				}
			}
			cursor.close();
		}
		return groupName;
	}

	/**
	 * Returns the id of the first group matching both path and name, or null.
	 */
	public Long getBookmarkGroupIdByFilePathAndName(final String filePath, final String name) {
		Long bookmarkGroupId = null;
		SQLiteDatabase db = getWritableDatabase();
		String sql = "SELECT * FROM " + TABLE_BOOKMARK_GROUP + " WHERE " + COLUMN_FILE_PATH + " = ? AND " + COLUMN_NAME + " = ?";
		Cursor cursor = db.rawQuery(sql, new String[] { String.valueOf(filePath), String.valueOf(name) });
		if(cursor != null) {
			if (cursor.moveToFirst()) {
				final int idCol = cursor.getColumnIndex(BaseColumns._ID);
				bookmarkGroupId = cursor.getLong(idCol);
			}
			cursor.close();
		}
		return bookmarkGroupId;
	}

	/**
	 * Sorted by name; returns null when filePath is null or the video has no groups.
	 */
	public String[] getBookmarkGroupNames(final String filePath) {
		String[] names = null;
		if(filePath != null) {
			SQLiteDatabase db = getWritableDatabase();
			Cursor cursor = db.query(TABLE_BOOKMARK_GROUP, null, COLUMN_FILE_PATH + " = ?", new String[] { filePath }, null, null, COLUMN_NAME);
			if (cursor != null) {
				try {
					final int count = cursor.getCount();
					if (count > 0) {
						names = new String[count];
						final int columnIndex = cursor.getColumnIndex(COLUMN_NAME);
						for (int i = 0; i < count; i++) {
							cursor.moveToPosition(i);
							names[i] = cursor.getString(columnIndex);
						}
					}
				} finally {
					cursor.close();
				}
			}
		}
		return names;
	}
	
	/**
	 * A new group starts collapsed; the result is the new row id, or -1 if the insert failed.
	 */
	public Long addGroup(final String filePath, final String name) {
		ContentValues cv = new ContentValues();
		cv.put(COLUMN_NAME, name);
		cv.put(COLUMN_FILE_PATH, filePath);
		cv.put(COLUMN_EXPANDED, false);
		SQLiteDatabase db = getWritableDatabase();
		return db.insert(TABLE_BOOKMARK_GROUP, null, cv);
	}

	/**
	 * A path that is already listed only gets a new time. Trimming follows only an insert, because
	 * an update does not change the row count.
	 */
	public void addRecentMedia(final String filePath) {
		if (hasRecentMedia(filePath)) {
			updateRecentMediaTime(filePath);
		}
		else {
			addRecentMediaTime(filePath);
			ensureRecentMediaCountNotExceedMax();
		}
	}

	private void ensureRecentMediaCountNotExceedMax() {
		long lastKeepMediaTime = getLastKeepMaxMediaTime();
		if (lastKeepMediaTime != -1) {
			deleteExceedRecentMediaCountOldRows(lastKeepMediaTime);
		}
	}

	/**
	 * Finds the time of the oldest entry to keep. The query returns at most max + 1 rows, newest
	 * first. Only when all max + 1 rows come back is the list too long, and then the row at index
	 * max - 1 is the last one kept. Example: max 3 and times 50, 40, 30, 20, 10 give rows 50, 40,
	 * 30, 20; count 4 > 3, so the result is 30. Returns -1 when nothing must go.
	 */
	private long getLastKeepMaxMediaTime() {
		long result = -1L;
		int max = PreferenceController.getInstance(_context).getMaxRecentMediaCount();
		Cursor cursor = createCursorForGetLastKeepMaxMediaTime(max);
		if (cursor != null) {
			try {
				int count = cursor.getCount();
				if (count > max) {
					cursor.moveToPosition(max - 1);
					int timeColumnIndex = cursor.getColumnIndexOrThrow(COLUMN_TIME);
					result = cursor.getLong(timeColumnIndex);
				}
			}
			finally {
				cursor.close();
			}
		}
		return result;
	}

	private Cursor createCursorForGetLastKeepMaxMediaTime(int max) {
		final boolean distinct = false;
		final String groupBy = null;
		final String having = null;
	    String[] projection = { COLUMN_TIME };
		String orderBy = COLUMN_TIME + " DESC";
		String limit = String.valueOf(max + 1);
		SQLiteDatabase db = getWritableDatabase();
	    return db.query(distinct, TABLE_RECENT_MEDIA, projection, null, null, groupBy, having, orderBy, limit);
	}

	/**
	 * Deletes rows strictly older than the given time; in the example above, 20 and 10 go, and any
	 * rows sharing time 30 stay.
	 */
	private void deleteExceedRecentMediaCountOldRows(long time) {
		String whereClause = COLUMN_TIME + " < " + time;
		SQLiteDatabase db = getWritableDatabase();
		db.delete(TABLE_RECENT_MEDIA, whereClause, null);
	}

	private boolean hasRecentMedia(String filePath) {
		boolean result = false;
		SQLiteDatabase db = getWritableDatabase();
		String sql = "SELECT * FROM " + TABLE_RECENT_MEDIA + " WHERE " + COLUMN_FILE_PATH + " = ?";
		Cursor cursor = db.rawQuery(sql, new String[] { String.valueOf(filePath) });
		if (cursor != null) {
			result = cursor.moveToFirst();
			cursor.close();
		}
		return result;
	}

	private void updateRecentMediaTime(final String filePath) {
		SQLiteDatabase db = getWritableDatabase();
		ContentValues cv = new ContentValues();
		// Wall-clock milliseconds, which give the newest-first order used by trimming and
		// getRecentMediaFilePaths.
		long now = System.currentTimeMillis();
		cv.put(COLUMN_TIME, now);
		db.update(TABLE_RECENT_MEDIA, cv, COLUMN_FILE_PATH + " = ?", new String[] { filePath });
	}

	private void addRecentMediaTime(final String filePath) {
		SQLiteDatabase db = getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put(COLUMN_FILE_PATH, filePath);
		long now = System.currentTimeMillis();
		cv.put(COLUMN_TIME, now);
		db.insert(TABLE_RECENT_MEDIA, null, cv);
	}

	/**
	 * Returns paths newest first, or null when the list is empty.
	 */
	public String[] getRecentMediaFilePaths() {
		String[] paths = null;
		SQLiteDatabase db = getWritableDatabase();
		String orderBy = COLUMN_TIME + " DESC";
		Cursor cursor = db.query(TABLE_RECENT_MEDIA, null, null, null, null, null, orderBy);
		if (cursor != null) {
			try {
				final int count = cursor.getCount();
				if (count > 0) {
					paths = new String[count];
					final int columnIndex = cursor.getColumnIndex(COLUMN_FILE_PATH);
					for (int i = 0; i < count; i++) {
						cursor.moveToPosition(i);
						paths[i] = cursor.getString(columnIndex);
					}
				}
			} finally {
				cursor.close();
			}
		}
		return paths;
	}

	/**
	 * The order matters: insertBookmark gives the bookmark a new id, which
	 * restoreGroupForUndeleteBookmark then uses to put the bookmark back into its group.
	 */
	public void undeleteBookmark(final Bookmark bookmark, final String filePath) {
		insertBookmark(bookmark, filePath);
		restoreGroupForUndeleteBookmark(bookmark);
	}

	/**
	 * Uses the group object the bookmark still holds and that group's stored id.
	 */
	private void restoreGroupForUndeleteBookmark(final Bookmark bookmark) {
		BookmarkGroup group = bookmark.getGroup();
		if (group != null) {
			updateBookmarkGroup(new long[] { bookmark.getId() }, group.getId());
		}
	}

	/**
	 * Inserts the group row again and sets the new id on the group; bookmark rows are not changed
	 * here.
	 */
	public void undeleteGroup(final BookmarkGroup group, final String filePath) {
		insertBookmarkGroup(group, filePath);
	}

	/**
	 * Reads the recent paths, newest first, at the moment of the call and hands them to
	 * SortMediaFilesByFilePathsComparator.
	 */
	public Comparator<? super MediaFile> createSortMediaFilesByRecentlyOpenedTimeComparator() {
		String[] filePaths = getRecentMediaFilePaths();
		return new SortMediaFilesByFilePathsComparator(filePaths);
	}

}
