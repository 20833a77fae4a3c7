/*
 * Checks the recent-videos screen end to end. play opens one file in the player activity, waits
 * until the database lists it as the newest recent path, then shuts the player down.
 * openRecentView selects the recent content view, builds the main activity and returns its grid.
 * The tests poll the grid adapter, because the grid fills only after the activity's setup has
 * returned.
 */
package com.pritetra.ragtimevideobookmarker;

import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.pritetra.ragtimevideobookmarker.util.BookmarkDatabaseHelper;
import com.pritetra.ragtimevideobookmarker.view.ContentViewFactory;
import com.pritetra.ragtimevideobookmarker.view.MainActivity;
import com.pritetra.ragtimevideobookmarker.view.MediaFile;
import com.pritetra.ragtimevideobookmarker.view.MediaFileActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;

import static org.junit.Assert.assertEquals;

public class RecentTest extends TestSupport {

    /**
     * Passes the absolute path and the file name as extras, as MediaFileActivity reads them, so
     * the stored recent path matches file.getAbsolutePath().
     */
    private void play(File file) throws Exception {
        Intent intent = new Intent(application, MediaFileActivity.class)
                .putExtra("MediaPath", file.getAbsolutePath()).putExtra("MediaTitle", file.getName());
        ActivityController<MediaFileActivity> player = Robolectric.buildActivity(MediaFileActivity.class, intent).setup();
        BookmarkDatabaseHelper db = BookmarkDatabaseHelper.get(application);
        // Index 0 must be this very file, so replaying an earlier file only passes once it is back
        // at the front. The null check covers the time before any entry exists.
        waitUntil(() -> db.getRecentMediaFilePaths() != null
                && file.getAbsolutePath().equals(db.getRecentMediaFilePaths()[0]));
        // Runs the player through the rest of its lifecycle, then idles the looper so that queued
        // work ends before the next play or before the grid is built.
        player.pause().stop().destroy();
        idle();
    }

    private GridView openRecentView() {
        // Set before the activity is built, so that its setup already sees the recent view.
        ContentViewFactory.getInstance(application).updateContentViewId(ContentViewFactory.CONTENT_VIEW_RECENT);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        return activity.findViewById(R.id.mediaFilesGrid);
    }

    /** Screen 120 x 250 dp with 120 dp cells: at most 1 x 2 recent videos. */
    @Config(qualifiers = "w120dp-h250dp")
    @Test
    public void recentListsOpenedVideosNewestFirstTrimmedToTheScreenMaximum() throws Exception {
        File first = video("A/first.mp4");
        File second = video("B/second.mp4");
        File third = video("A/third.mp4");
        play(first);
        play(second);
        play(third);
        // Plays first, second, third, then second again. Newest first with repeats collapsed gives
        // second, third, first, and the 1 x 2 screen keeps only the first two.
        play(second);

        GridView grid = openRecentView();
        // Waiting for exactly 2 also shows that first was trimmed and that second appears only
        // once.
        waitUntil(() -> grid.getAdapter().getCount() == 2);
        assertEquals(second.getAbsolutePath(), ((MediaFile) grid.getAdapter().getItem(0)).getFilePath());
        assertEquals(third.getAbsolutePath(), ((MediaFile) grid.getAdapter().getItem(1)).getFilePath());
    }

    @Test
    public void recentShowsAMessageWhenNoVideoWasOpened() throws Exception {
        // The video exists in the media index but is never played, so the recent list stays empty
        // even though media is present.
        video("A/never.mp4");
        GridView grid = openRecentView();
        waitUntil(() -> grid.getEmptyView().getVisibility() == View.VISIBLE);
        // The empty view is a TextView carrying the no_recent_videos string.
        assertEquals(application.getString(R.string.no_recent_videos), ((TextView) grid.getEmptyView()).getText().toString());
        assertEquals(0, grid.getAdapter().getCount());
    }
}
