/*
 * Turns stored file paths into media store records and bookmark search results. Each path that is
 * an existing regular file is looked up in the external video table, and the files found are
 * sorted by the database helper's recently-opened comparator. The bookmark search then loads each
 * file's bookmarks. It keeps all of them when the file's title matches the query, otherwise only
 * those whose names match, and drops files left with none. Bitmap scaling for grid images also
 * lives here.
 */
package com.pritetra.ragtimevideobookmarker.util;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;

import com.pritetra.ragtimevideobookmarker.model.Bookmark;
import com.pritetra.ragtimevideobookmarker.model.MediaFileWithBookmarks;
import com.pritetra.ragtimevideobookmarker.view.MediaFile;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MediaUtil
{

    /**
     * Returns null when the query gives no cursor or no row; only the first row for the path is
     * used.
     */
    public static MediaFile getMediaFileForFilePath(final Activity activity, final String psFilePath)
    {

        final String[] projection = {
            MediaStore.Video.VideoColumns._ID,
            MediaStore.Video.VideoColumns.DATA,
            MediaStore.Video.VideoColumns.TITLE
        };
        final String selection = MediaStore.Video.VideoColumns.DATA + " = ?";

        // Closed here, once read: one lookup runs per path at every search or refresh.
        final Cursor cursor = activity.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, selection, new String[]{psFilePath}, null);
        MediaFile mediaFile = null;
        if (cursor != null && cursor.moveToFirst()) {
            mediaFile = loadMediaFileFromCursor(psFilePath, cursor);
        }
        if (cursor != null) {
            cursor.close();
        }
        return mediaFile;
    }

    private static MediaFile loadMediaFileFromCursor(final String psFilePath, final Cursor cursor)
    {
        final int iIDColumnIndex = cursor.getColumnIndexOrThrow(MediaStore.Video.VideoColumns._ID);
        final int iTitleColumnIndex = cursor.getColumnIndexOrThrow(MediaStore.Video.VideoColumns.TITLE);
        final MediaFile mediaFile = new MediaFile();
        mediaFile.setFileName(cursor.getString(iTitleColumnIndex));
        // The title column becomes the file name and the _ID column the media id; the path is kept
        // as given.
        mediaFile.setMediaId(cursor.getInt(iIDColumnIndex));
        mediaFile.setFilePath(psFilePath);
        return mediaFile;
    }

    /**
     * Returns null, not an empty array, when no paths are given or none resolves to a media file.
     */
    public static MediaFile[] getMediaFilesForFilePathsSortedByRecentlyOpenedTime(final Activity poActivity, final String[] psFilePaths)
    {
        MediaFile[] mediaFiles = null;
        if (psFilePaths != null && psFilePaths.length > 0) {
            final List<MediaFile> mediaFileList = new ArrayList<>(psFilePaths.length);
            for (final String loFilePath : psFilePaths) {
                addMediaFileToListForFilePath(poActivity, mediaFileList, loFilePath);
            }
            if (!mediaFileList.isEmpty()) {
                mediaFiles = mediaFileList.toArray(new MediaFile[mediaFileList.size()]);
                mediaFiles = sortMediaFilesByRecentlyOpenedTime(mediaFiles, poActivity);
            }
        }
        return mediaFiles;
    }

    private static MediaFile[] sortMediaFilesByRecentlyOpenedTime(final MediaFile[] paoMediaFiles, final Context poContext)
    {
        // A single file needs no sort, so the database helper is only consulted for two or more.
        if (paoMediaFiles != null && paoMediaFiles.length > 1) {
            Arrays.sort(paoMediaFiles, BookmarkDatabaseHelper.get(poContext).createSortMediaFilesByRecentlyOpenedTimeComparator());
        }
        return paoMediaFiles;
    }

    private static void addMediaFileToListForFilePath(final Activity poActivity, final List<MediaFile> poMediaFileList, final String poFilePath)
    {
        final File file = new File(poFilePath);
        // Directories and missing files are skipped before the media store is queried.
        if (file.exists() && file.isFile()) {
            final MediaFile mediaFile = getMediaFileForFilePath(poActivity, poFilePath);
            if (mediaFile != null) {
                poMediaFileList.add(mediaFile);
            }
        }
    }

    public static MediaFileWithBookmarks[] getMediaFilesWithBookmarksForFilePathsSortedByRecentlyOpenedTime(final FragmentActivity poFragmentActivity, final String[] psFilePaths, String lsQuery)
    {
        // Lowercased once here so isTextMatchQuery can compare it against lowercased names.
        if (lsQuery != null) {
            lsQuery = lsQuery.toLowerCase();
        }
        MediaFileWithBookmarks[] bookmarkedMediaFiles = null;
        final MediaFile[] mediaFiles = getMediaFilesForFilePathsSortedByRecentlyOpenedTime(poFragmentActivity, psFilePaths);
        if (mediaFiles != null && mediaFiles.length > 0) {
            final List<MediaFileWithBookmarks> bookmarkedList = new ArrayList<>(mediaFiles.length);
            addMediaFileWithBookmarks(poFragmentActivity, lsQuery, mediaFiles, bookmarkedList);
            if (!bookmarkedList.isEmpty()) {
                bookmarkedMediaFiles = bookmarkedList.toArray(new MediaFileWithBookmarks[bookmarkedList.size()]);
            }
        }
        return bookmarkedMediaFiles;
    }

    private static void addMediaFileWithBookmarks(final FragmentActivity poFragmentActivity, final String lsQuery,
            final MediaFile[] mediaFiles, final List<MediaFileWithBookmarks> bookmarkedList)
    {
        for (final MediaFile mediaFile : mediaFiles) {
            final BookmarkDatabaseHelper dbHelper = BookmarkDatabaseHelper.get(poFragmentActivity);
            final String filePath = mediaFile.getFilePath();
            final Bookmark[] bookmarks = getMatchQueryBookmarks(mediaFile, dbHelper.getBookmarks(filePath), lsQuery);
            // Files left with no bookmarks are omitted, and the groups lookup gets only the
            // filtered bookmarks.
            if (bookmarks != null && bookmarks.length > 0) {
                dbHelper.getBookmarkGroups(filePath, bookmarks);
                bookmarkedList.add(new MediaFileWithBookmarks(mediaFile, bookmarks));
            }
        }
    }

    private static Bookmark[] getMatchQueryBookmarks(final MediaFile mediaFile, final Bookmark[] bookmarks, final String lsQuery)
    {
        Bookmark[] matchQueryBookmarks = bookmarks;
        // A title match keeps every bookmark; otherwise bookmarks are filtered by name, e.g. query
        // "solo" on file "Concert" keeps "Guitar solo" and drops "Intro", and null is returned
        // when none match.
        if (lsQuery != null && !isTextMatchQuery(mediaFile.getFileName(), lsQuery)) {
            final List<Bookmark> bookmarkList = new ArrayList<Bookmark>(bookmarks.length);
            addMatchQueryBookmarks(bookmarks, lsQuery, bookmarkList);
            if (!bookmarkList.isEmpty()) {
                matchQueryBookmarks = bookmarkList.toArray(new Bookmark[bookmarkList.size()]);
            } else {
                matchQueryBookmarks = null;
            }
        }
        return matchQueryBookmarks;
    }

    public static Bitmap createBitmapFitToSize(final Bitmap poBitmap, final int piWidth, final int piHeight)
    {
        final int iSourceWidth = poBitmap.getWidth();
        final int iSourceHeight = poBitmap.getHeight();

        final float fWidthRatio = (float) piWidth / iSourceWidth;
        final float fHeightRatio = (float) piHeight / iSourceHeight;
        // The larger ratio is taken so the result covers both target sides; e.g. 640x360 into
        // 200x200 gives ratios 0.3125 and 0.556, scale 0.556, about 356x200.
        final float fScale = fWidthRatio >= fHeightRatio ? fWidthRatio : fHeightRatio;

        // Only shrinking happens: at scale 1 or more the source bitmap itself is returned, not a
        // copy.
        return fScale < 1 ? Bitmap.createBitmap(poBitmap, 0, 0, iSourceWidth, iSourceHeight, createScaleMatrix(fScale), false) : poBitmap;
    }

    private static Matrix createScaleMatrix(final float pfScale)
    {
        final Matrix matrix = new Matrix();
        matrix.postScale(pfScale, pfScale);
        return matrix;
    }

    private static void addMatchQueryBookmarks(final Bookmark[] poBookmarks, final String lsQuery, final List<Bookmark> bookmarkList)
    {
        for (final Bookmark bookmark : poBookmarks) {
            if (isTextMatchQuery(bookmark.getName(), lsQuery)) {
                bookmarkList.add(bookmark);
            }
        }
    }

    private static boolean isTextMatchQuery(final String lsText, final String lsQuery)
    {
        // A null name or query counts as a match; the text is lowercased here, while the query is
        // expected to be lowercased already.
        return lsText == null || lsQuery == null || lsText.toLowerCase().contains(lsQuery);
    }

}
