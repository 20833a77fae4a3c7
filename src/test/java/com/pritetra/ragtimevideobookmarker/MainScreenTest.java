/*
 * Checks MainActivity's shell under Robolectric. It covers the toolbar title and subtitle, a
 * navigation drawer that opens by itself only on the first launch, and the folder grid's names,
 * counts and thumbnails. It also covers drawer rows that swap the content view and are remembered
 * across launches, and an ad on each screen that has one. Each test builds the activity, idles the
 * looper and lays views out at a fixed size before reading them, because list children exist only
 * after layout. FoldersTest shares the static layout helper.
 */
package com.pritetra.ragtimevideobookmarker;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.View;
import android.widget.GridView;

import com.google.android.gms.ads.AdView;
import com.pritetra.ragtimevideobookmarker.view.MainActivity;
import com.pritetra.ragtimevideobookmarker.view.MediaFileActivity;
import com.pritetra.ragtimevideobookmarker.view.MediaImageViewSwitcher;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaStore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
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
        // Destroying the first instance before building another shows that the drawer's
        // first-launch state outlives the instance.
        first.pause().stop().destroy();

        MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        assertFalse(((DrawerLayout) second.findViewById(R.id.drawer_layout)).isDrawerOpen(Gravity.START));
    }

    @Test
    public void foldersViewListsEachVideoFolderOnceSortedWithCounts() throws Exception {
        video("Zeta/a.mp4");
        video("alpha/b.mp4");
        video("alpha/c.mp4");
        video("alpha/sub/d.mp4");
        video("alpha2/e.mp4");
        // A stub bitmap lets thumbnail loading succeed, so the folder's switcher can flip to its
        // image.
        ShadowMediaStore.setStubBitmapForThumbnails(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        GridView grid = activity.findViewById(R.id.mediaFolderGrid);
        // Five clips give four folders: alpha/sub is a folder of its own, so alpha counts 2. The
        // order alpha, alpha2, then Zeta last shows that names sort without regard to case.
        waitUntil(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 4);
        // measure(0, 0) passes UNSPECIFIED specs; the explicit layout then sets the 1000 by 2000
        // bounds that create the cells.
        grid.measure(0, 0);
        grid.layout(0, 0, 1000, 2000);
        idle();
        android.widget.TextView name0 = grid.getChildAt(0).findViewById(R.id.folderName);
        android.widget.TextView count0 = grid.getChildAt(0).findViewById(R.id.fileCount);
        android.widget.TextView name1 = grid.getChildAt(1).findViewById(R.id.folderName);
        android.widget.TextView count1 = grid.getChildAt(1).findViewById(R.id.fileCount);
        android.widget.TextView name3 = grid.getChildAt(3).findViewById(R.id.folderName);
        assertEquals("alpha", name0.getText().toString());
        assertEquals("2", count0.getText().toString());
        assertEquals("alpha2", name1.getText().toString());
        assertEquals("1", count1.getText().toString());
        assertEquals("Zeta", name3.getText().toString());
        MediaImageViewSwitcher thumbnail = grid.getChildAt(0).findViewById(R.id.folderImage);
        // Child 1 of the switcher is taken as the loaded thumbnail; it changes asynchronously,
        // hence the wait.
        waitUntil(() -> thumbnail.getDisplayedChild() == 1);
    }

    @Test
    public void drawerSwitchesContentViewAndTheChoicePersists() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        // Row 1 switches to recent files, replacing the folder grid with a file grid.
        clickDrawerRow(activity, 1);
        assertContentView(activity, R.string.recent, 1);
        assertNotNull(activity.findViewById(R.id.mediaFilesGrid));
        assertNull(activity.findViewById(R.id.mediaFolderGrid));

        clickDrawerRow(activity, 2);
        assertContentView(activity, R.string.bookmarks, 2);
        assertNotNull(activity.findViewById(R.id.recycler_view));

        // A fresh instance opens on the bookmarks view, so the choice is stored rather than kept
        // in the instance.
        MainActivity restarted = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        assertContentView(restarted, R.string.bookmarks, 2);
        assertNotNull(restarted.findViewById(R.id.recycler_view));
    }

    @Test
    public void eachScreenWithAnAdSlotLoadsAnAd() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        assertAdLoaded(main);
        // Rows 1 and 2 each swap the content view, and each new view must load an ad again.
        for (int row = 1; row < 3; row++) {
            clickDrawerRow(main, row);
            assertAdLoaded(main);
        }
        Intent play = new Intent(application, MediaFileActivity.class)
                .putExtra("MediaPath", video("Alpha/a.mp4").getAbsolutePath());
        assertAdLoaded(Robolectric.buildActivity(MediaFileActivity.class, play).setup().get());
    }

    /**
     * Lays out the drawer list so row views exist, clicks the row, then idles so the switch
     * completes.
     */
    private static void clickDrawerRow(Activity activity, int row) throws Exception {
        RecyclerView drawerList = activity.findViewById(R.id.drawer_list);
        layout(drawerList);
        drawerList.getChildAt(row).performClick();
        idle();
    }

    private void assertContentView(Activity activity, int subtitle, int selectedRow) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals(application.getString(subtitle), toolbar.getSubtitle().toString());
        RecyclerView drawerList = activity.findViewById(R.id.drawer_list);
        layout(drawerList);
        for (int row = 0; row < 3; row++) {
            // Exactly one of the three rows, the chosen one, is selected.
            assertEquals("row " + row, row == selectedRow, drawerList.getChildAt(row).isSelected());
        }
    }

    private static void assertAdLoaded(Activity activity) throws Exception {
        idle();
        AdView adView = activity.findViewById(R.id.adView);
        // A non-null background on the AdView is taken as the sign that an ad loaded; the message
        // names the screen that failed.
        assertNotNull(activity.getClass().getSimpleName(), adView.getBackground());
    }

    /**
     * Measures and lays out at exactly 1000 by 2000 px so adapter views create their children;
     * FoldersTest uses it too.
     */
    static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1000, 2000);
    }
}
