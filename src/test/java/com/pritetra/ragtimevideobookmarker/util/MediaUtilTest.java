/*
 * Checks how MediaUtil narrows bookmarked videos by a search text and how it scales a bitmap to a
 * box. Query results are flattened to one string, so each assertEquals checks order, file names
 * and bookmark names at once.
 */
package com.pritetra.ragtimevideobookmarker.util;

import android.graphics.Bitmap;

import com.pritetra.ragtimevideobookmarker.TestSupport;
import com.pritetra.ragtimevideobookmarker.model.Bookmark;
import com.pritetra.ragtimevideobookmarker.model.MediaFileWithBookmarks;
import com.pritetra.ragtimevideobookmarker.view.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

public class MediaUtilTest extends TestSupport {

    /**
     * A File sets the current path, and each String after it becomes a bookmark of that path.
     * Returns the database's bookmarked paths, which the tests hand to MediaUtil.
     */
    private String[] bookmarked(Object... fileThenNames) {
        BookmarkDatabaseHelper db = BookmarkDatabaseHelper.get(application);
        String path = null;
        for (Object item : fileThenNames) {
            if (item instanceof File) {
                path = ((File) item).getAbsolutePath();
            } else {
                Bookmark bookmark = new Bookmark();
                bookmark.setName((String) item);
                db.insertBookmark(bookmark, path);
            }
        }
        return db.getBookmarkedVideoPaths();
    }

    /**
     * Gives "name: bookmark bookmark" for each entry, in List.toString form; the expected strings
     * show names without their extension.
     */
    private static String shown(MediaFileWithBookmarks[] files) {
        List<String> result = new ArrayList<>();
        for (MediaFileWithBookmarks file : files) {
            StringBuilder names = new StringBuilder(file.getMediaFile().getFileName()).append(':');
            for (Bookmark bookmark : file.getBookmarks()) {
                names.append(' ').append(bookmark.getName());
            }
            result.add(names.toString());
        }
        return result.toString();
    }

    @Test
    public void queryKeepsAllBookmarksOfAMatchingVideoElseOnlyMatchingBookmarks() throws Exception {
        // The last video is built with new File rather than video(...), and no expected result
        // lists it, although its bookmark matches the query.
        String[] paths = bookmarked(video("M/Piano lesson.mp4"), "Scales", "Arpeggio",
                video("M/guitar.mp4"), "Chords", "the PIANO part",
                video("M/drums.mp4"), "Fill",
                new File(mediaRoot, "M/piano gone.mp4"), "piano");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // A case-insensitive match on the video name keeps all its bookmarks (Piano lesson); a
        // match only in a bookmark keeps just that bookmark (guitar).
        assertEquals("[Piano lesson: Scales Arpeggio, guitar: the PIANO part]",
                shown(MediaUtil.getMediaFilesWithBookmarksForFilePathsSortedByRecentlyOpenedTime(activity, paths, "pIaNo")));
        assertEquals("[Piano lesson: Scales Arpeggio, guitar: Chords the PIANO part, drums: Fill]",
                shown(MediaUtil.getMediaFilesWithBookmarksForFilePathsSortedByRecentlyOpenedTime(activity, paths, null)));
        // No match at all gives null, not an empty array.
        assertNull(MediaUtil.getMediaFilesWithBookmarksForFilePathsSortedByRecentlyOpenedTime(activity, paths, "violin"));
    }

    @Test
    public void bitmapIsScaledDownToCoverTheBoxAndNeverUp() {
        // The cover scale is the larger ratio: max(300/1920, 300/1080) ≈ 0.278, so the result is
        // 300 high and about 533 wide.
        Bitmap large = MediaUtil.createBitmapFitToSize(Bitmap.createBitmap(1920, 1080, Bitmap.Config.ARGB_8888), 300, 300);
        assertEquals(300, large.getHeight());
        assertEquals(533, large.getWidth(), 1);
        Bitmap tall = MediaUtil.createBitmapFitToSize(Bitmap.createBitmap(100, 1000, Bitmap.Config.ARGB_8888), 50, 50);
        assertEquals(50, tall.getWidth());
        Bitmap small = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        // The cover ratio would be max(300/200, 300/100) = 3, but bitmaps are never enlarged, so
        // the same instance comes back.
        assertSame(small, MediaUtil.createBitmapFitToSize(small, 300, 300));
        Bitmap wide = Bitmap.createBitmap(400, 100, Bitmap.Config.ARGB_8888);
        assertSame(wide, MediaUtil.createBitmapFitToSize(wide, 100, 100));
    }
}
