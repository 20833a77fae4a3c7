package com.pritetra.ragtimevideobookmarker;

import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.widget.GridView;

import com.pritetra.ragtimevideobookmarker.view.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class MainScreenTest extends TestSupport {

    @Test
    public void opensWithTitleSubtitleAndDrawerOnFirstLaunchOnly() throws Exception {
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        Toolbar toolbar = first.get().findViewById(R.id.toolbar);
        assertEquals("Ragtime Video Bookmarker", toolbar.getTitle().toString());
        assertEquals(application.getString(R.string.folders), toolbar.getSubtitle().toString());
        DrawerLayout drawer = first.get().findViewById(R.id.drawer_layout);
        assertTrue(drawer.isDrawerOpen(Gravity.START));
        first.pause().stop().destroy();

        MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        assertFalse(((DrawerLayout) second.findViewById(R.id.drawer_layout)).isDrawerOpen(Gravity.START));
    }

    @Test
    public void foldersViewListsEachVideoFolderOnceSortedWithCounts() throws Exception {
        video("zeta/a.mp4");
        video("Alpha/b.mp4");
        video("Alpha/c.mp4");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        GridView grid = activity.findViewById(R.id.mediaFolderGrid);
        waitUntil(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 2);
        grid.measure(0, 0);
        grid.layout(0, 0, 1000, 2000);
        idle();
        android.widget.TextView name0 = grid.getChildAt(0).findViewById(R.id.folderName);
        android.widget.TextView count0 = grid.getChildAt(0).findViewById(R.id.fileCount);
        android.widget.TextView name1 = grid.getChildAt(1).findViewById(R.id.folderName);
        assertEquals("Alpha", name0.getText().toString());
        assertEquals("2", count0.getText().toString());
        assertEquals("zeta", name1.getText().toString());
    }
}
