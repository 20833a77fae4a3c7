package stubs.media;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

/**
 * Stand-in for the device's media index, the provider behind MediaStore ("media" authority): a
 * phone answers MediaStore.Video.Media.EXTERNAL_CONTENT_URI from it, but Robolectric has no media
 * provider, so every media query would return null. Not in the app's manifest; it is registered
 * the way a phone provides it, e.g.
 * {@code Robolectric.setupContentProvider(MediaIndexProvider.class, MediaStore.AUTHORITY)}.
 * <p>
 * It indexes the video files found, recursively, under the folder named by the system property
 * {@link #PROPERTY_MEDIA_ROOT} (none when unset or missing) in an in-memory SQLite table with the
 * columns _id, _data, title and duration, and answers queries on EXTERNAL_CONTENT_URI with that
 * table. The index is brought up to date at every such query; a file keeps its _id while it stays.
 * Other media URIs answer null.
 */
public class MediaIndexProvider extends ContentProvider
{
	/** System property naming the folder whose videos are indexed. */
	public static final String PROPERTY_MEDIA_ROOT = "media.root";

	private static final String TABLE = "video";
	private static final String[] VIDEO_EXTENSIONS = { "mp4", "3gp", "mkv", "webm", "avi", "mov", "m4v" };

	private SQLiteDatabase _db;

	@Override
	public boolean onCreate()
	{
		// The index lives in memory and starts empty with each provider, unlike the platform's,
		// which persists on the device.
		_db = SQLiteDatabase.create(null);
		_db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY, _data TEXT UNIQUE, title TEXT, duration INTEGER)");
		return true;
	}

	@Override
	public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		if (!MediaStore.Video.Media.EXTERNAL_CONTENT_URI.equals(uri))
		{
			return null;
		}
		reindex();
		return _db.query(TABLE, projection, selection, selectionArgs, null, null, sortOrder);
	}

	/** Drops rows whose file is gone and adds the new files, in path order. */
	private void reindex()
	{
		Set<String> paths = new TreeSet<>();
		String root = System.getProperty(PROPERTY_MEDIA_ROOT);
		if (root != null)
		{
			collectVideos(new File(root).getAbsoluteFile(), paths);
		}

		List<String> gone = new ArrayList<>();
		Cursor cursor = _db.query(TABLE, new String[] { "_data" }, null, null, null, null, null);
		try
		{
			while (cursor.moveToNext())
			{
				if (!paths.remove(cursor.getString(0)))
				{
					gone.add(cursor.getString(0));
				}
			}
		}
		finally
		{
			cursor.close();
		}
		for (String path : gone)
		{
			_db.delete(TABLE, "_data = ?", new String[] { path });
		}

		for (String path : paths)
		{
			String name = new File(path).getName();
			ContentValues values = new ContentValues();
			values.put("_data", path);
			values.put("title", name.substring(0, name.lastIndexOf('.')));
			values.put("duration", readDuration(path));
			_db.insert(TABLE, null, values);
		}
	}

	private static void collectVideos(File folder, Set<String> paths)
	{
		File[] children = folder.listFiles();
		if (children == null)
		{
			return;
		}
		for (File child : children)
		{
			if (child.isDirectory())
			{
				collectVideos(child, paths);
			}
			else if (isVideo(child.getName()))
			{
				paths.add(child.getAbsolutePath());
			}
		}
	}

	private static boolean isVideo(String fileName)
	{
		int dot = fileName.lastIndexOf('.');
		return dot > 0 && Arrays.asList(VIDEO_EXTENSIONS).contains(fileName.substring(dot + 1).toLowerCase(Locale.ROOT));
	}

	/** @return the duration in milliseconds, 0 when it cannot be read */
	private static long readDuration(String path)
	{
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			retriever.setDataSource(path);
			String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
			return duration == null ? 0 : Long.parseLong(duration);
		}
		catch (RuntimeException e)
		{
			return 0;
		}
		finally
		{
			try
			{
				retriever.release();
			}
			catch (Exception ignored)
			{
				// Nothing to free.
			}
		}
	}

	@Override
	public String getType(Uri uri)
	{
		return null;
	}

	/**
	 * Insert, delete and update change nothing here and report null or 0, unlike the platform's
	 * media provider, which writes them to its index.
	 */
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
