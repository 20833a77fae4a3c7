/*
 * Covers the bookmarks view, which lists each bookmarked video followed by its bookmarks, reached
 * both from the main screen's drawer and from a search intent. bookmark seeds a row and registers
 * a frame for its position with Robolectric's media retriever, so that the view can load
 * thumbnails for it. rows waits until the adapter holds the expected count and then lays the grid
 * out, because children exist only after layout. The first test checks the order, group labels,
 * timestamps and thumbnails of the rows, and the intent that opens the player; the second checks
 * search matching, highlighting, the saved suggestion and closing.
 */
package com.pritetra.ragtimevideobookmarker;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.pritetra.ragtimevideobookmarker.model.Bookmark;
import com.pritetra.ragtimevideobookmarker.search.SearchBookmarksViewSuggestionProvider;
import com.pritetra.ragtimevideobookmarker.util.BookmarkDatabaseHelper;
import com.pritetra.ragtimevideobookmarker.view.MainActivity;
import com.pritetra.ragtimevideobookmarker.view.MediaFileActivity;
import com.pritetra.ragtimevideobookmarker.view.bookmarkviews.BookmarksViewActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BookmarksViewTest extends TestSupport {

    private long bookmark(File video, String name, int position, String group) {
        BookmarkDatabaseHelper db = BookmarkDatabaseHelper.get(application);
        Bookmark bookmark = new Bookmark();
        bookmark.setName(name);
        bookmark.setPosition(position);
        long id = db.insertBookmark(bookmark, video.getAbsolutePath());
        // A frame for the bookmark's position, as the video would give.
        ShadowMediaMetadataRetriever.addFrame(video.getAbsolutePath(), position * 1000L,
                Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
        if (group != null) {
            // An existing group of that name on the file is reused, otherwise one is added, so
            // several bookmarks can share a group.
            Long groupId = db.getBookmarkGroupIdByFilePathAndName(video.getAbsolutePath(), group);
            db.updateSingleBookmarkGroup(id, groupId != null ? groupId : db.addGroup(video.getAbsolutePath(), group));
        }
        return id;
    }

    /** Lays the grid out and returns its rows, in order. */
    private static List<View> rows(RecyclerView grid, int count) throws Exception {
        // The wait is needed because the adapter is filled by a background load; the 8000-pixel
        // height lets every row of these tests be laid out at once.
        waitUntil(() -> grid.getAdapter() != null && grid.getAdapter().getItemCount() == count);
        grid.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1000, 8000);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            rows.add(grid.getChildAt(i));
        }
        return rows;
    }

    private static String text(View row, int id) {
        TextView view = row.findViewById(id);
        // A hidden view counts as null, so a row without a group reads as null rather than as any
        // text the view still holds.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void bookmarksViewListsExistingVideosRecentFirstWithBookmarksAndOpensThePlayer() throws Exception {
        File older = video("Trips/older.mp4");
        File opened = video("Trips/opened.mp4");
        bookmark(older, "Start", 1000, null);
        // gone.mp4 is bookmarked but never created on disk, and it must not appear among the rows.
        bookmark(new File(mediaRoot, "gone.mp4"), "Lost", 1000, null);
        bookmark(opened, "Early", 5000, "Intro");
        // No frame can be had at "Late": its cell keeps the placeholder, and later frames still load.
        Bookmark late = new Bookmark();
        late.setName("Late");
        late.setPosition(65000);
        BookmarkDatabaseHelper.get(application).insertBookmark(late, opened.getAbsolutePath());
        // Marking opened as recent puts it first, even though older was bookmarked first.
        BookmarkDatabaseHelper.get(application).addRecentMedia(opened.getAbsolutePath());

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView drawer = activity.findViewById(R.id.drawer_list);
        drawer.measure(0, 0);
        drawer.layout(0, 0, 500, 1000);
        // Child 2 of the laid-out drawer is the Bookmarks entry, as the subtitle then confirms.
        drawer.getChildAt(2).performClick();
        idle();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals("Bookmarks", toolbar.getSubtitle().toString());

        // Five rows: two video headers, named by file name without extension, and three bookmarks;
        // timestamps are hh:mm:ss, so 65000 ms shows as 00:01:05.
        List<View> rows = rows(activity.findViewById(R.id.recycler_view), 5);
        assertEquals("opened", text(rows.get(0), R.id.txtBookmarkedMedia));
        assertEquals("Early", text(rows.get(1), R.id.fileName));
        assertEquals("Intro", text(rows.get(1), R.id.group_name));
        assertEquals("00:00:05", text(rows.get(1), R.id.txtTimestamp));
        assertEquals("Late", text(rows.get(2), R.id.fileName));
        assertEquals(null, text(rows.get(2), R.id.group_name));
        assertEquals("00:01:05", text(rows.get(2), R.id.txtTimestamp));
        assertEquals("older", text(rows.get(3), R.id.txtBookmarkedMedia));
        assertEquals("Start", text(rows.get(4), R.id.fileName));
        ViewSwitcher frame = rows.get(1).findViewById(R.id.fileImage);
        // Child 1 of the switcher is the loaded frame; Late stays on child 0, while Start, listed
        // after it, still gets its frame.
        waitUntil(() -> frame.getDisplayedChild() == 1);
        ViewSwitcher laterFrame = rows.get(4).findViewById(R.id.fileImage);
        waitUntil(() -> laterFrame.getDisplayedChild() == 1);
        assertEquals(0, ((ViewSwitcher) rows.get(2).findViewById(R.id.fileImage)).getDisplayedChild());

        rows.get(2).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(MediaFileActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(opened.getAbsolutePath(), started.getStringExtra("MediaPath"));
        // Tapping a bookmark opens the player on its video at its position in milliseconds.
        assertEquals(65000, started.getIntExtra("Position", -1));
    }

    @Test
    public void searchShowsMatchesHighlightedSavesTheQueryAndClosesWithTheSearch() throws Exception {
        File piano = video("Music/Piano lesson.mp4");
        File guitar = video("Music/guitar.mp4");
        File drums = video("Music/drums.mp4");
        bookmark(piano, "Scales", 1000, null);
        bookmark(guitar, "Chords", 1000, null);
        bookmark(guitar, "piano and PIANO part", 2000, null);
        bookmark(drums, "Fill", 1000, null);

        // Matching ignores case: piano in a file name lists that video with its bookmarks, piano
        // in a bookmark name lists that bookmark under its video, and drums and Chords match
        // nothing.
        Intent search = new Intent(Intent.ACTION_SEARCH).putExtra("query", "PIANO");
        Activity activity = Robolectric.buildActivity(BookmarksViewActivity.class, search).setup().get();

        List<View> rows = rows(activity.findViewById(R.id.recycler_view), 4);
        List<String> shown = new ArrayList<>();
        for (View row : rows) {
            shown.add(text(row, R.id.txtBookmarkedMedia) != null ? text(row, R.id.txtBookmarkedMedia) : text(row, R.id.fileName));
        }
        assertTrue(shown.toString(), shown.containsAll(java.util.Arrays.asList("Piano lesson", "Scales", "guitar", "piano and PIANO part")));
        // Each occurrence gets its own span: "piano" from 0 to 5 and "PIANO" from 10 to 15 in
        // "piano and PIANO part".
        Spanned highlighted = (Spanned) ((TextView) rows.get(shown.indexOf("piano and PIANO part")).findViewById(R.id.fileName)).getText();
        ForegroundColorSpan[] spans = highlighted.getSpans(0, highlighted.length(), ForegroundColorSpan.class);
        assertEquals(2, spans.length);
        assertEquals(0, highlighted.getSpanStart(spans[0]));
        assertEquals(5, highlighted.getSpanEnd(spans[0]));
        assertEquals(10, highlighted.getSpanStart(spans[1]));
        assertEquals(15, highlighted.getSpanEnd(spans[1]));

        Uri suggestions = Uri.parse("content://" + SearchBookmarksViewSuggestionProvider.AUTHORITY + "/" + android.app.SearchManager.SUGGEST_URI_PATH_QUERY);
        // The query is saved to the recent-suggestions provider; the provider is polled until its
        // first suggestion for an empty selection argument is PIANO.
        waitUntil(() -> {
            try (Cursor cursor = activity.getContentResolver().query(suggestions, null, null, new String[] {""}, null)) {
                return cursor != null && cursor.moveToFirst()
                        && "PIANO".equals(cursor.getString(cursor.getColumnIndex("suggest_text_1")));
            }
        });

        MenuItem searchItem = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.search);
        // The search view starts expanded, and collapsing it finishes the activity.
        assertTrue(searchItem.isActionViewExpanded());
        MenuItemCompat.collapseActionView(searchItem);
        assertTrue(activity.isFinishing());
    }
}
