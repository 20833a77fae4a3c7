/*
 * Drives the folder screens end to end under Robolectric. Clips are put into the media index,
 * MainActivity's folder grid is awaited and laid out, and then taps, long presses, context menus
 * and action-mode menus are fired at its cells. One test follows a folder into
 * ListMediaFilesActivity and back up. Two tests follow folders being excluded and included again,
 * checking the grid, the paths stored by BookmarkDatabaseHelper, the toolbar menu and the result
 * handed back to MainActivity. The helpers at the end wait for a grid's adapter to reach an
 * expected count, lay the grid out so cells exist, read cell texts and find the menus and buttons
 * the tests press.
 */
package com.pritetra.ragtimevideobookmarker;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.pritetra.ragtimevideobookmarker.util.BookmarkDatabaseHelper;
import com.pritetra.ragtimevideobookmarker.view.ExcludedFoldersActivity;
import com.pritetra.ragtimevideobookmarker.view.ListMediaFilesActivity;
import com.pritetra.ragtimevideobookmarker.view.MainActivity;
import com.pritetra.ragtimevideobookmarker.view.MediaFolder;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.media.MediaIndexProvider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FoldersTest extends TestSupport {

    /** The media index as a phone may answer it: a video named untitled.mp4 has no title. */
    public static class UntitledVideoMediaIndexProvider extends MediaIndexProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Takes the rows the parent provider answers and copies them into a MatrixCursor, so
            // one value can be swapped; every column is copied as a string through getString.
            Cursor rows = super.query(uri, projection, selection, selectionArgs, sortOrder);
            // The copy keeps the parent's column names and their order, so column indexes the app
            // reads still line up.
            MatrixCursor answer = new MatrixCursor(rows.getColumnNames());
            while (rows.moveToNext()) {
                Object[] row = new Object[rows.getColumnCount()];
                for (int i = 0; i < row.length; i++) {
                    // Only the TITLE cell of a row whose DATA path ends in /untitled.mp4 becomes
                    // null; for example Alpha/untitled.mp4 loses its title while Alpha/b.mp4 keeps
                    // its own.
                    boolean untitled = rows.getColumnName(i).equals(MediaStore.Video.Media.TITLE)
                            && rows.getString(rows.getColumnIndex(MediaStore.Video.Media.DATA)).endsWith("/untitled.mp4");
                    row[i] = untitled ? null : rows.getString(i);
                }
                answer.addRow(row);
            }
            return answer;
        }
    }

    @Test
    public void tappingAFolderListsItsOwnVideosByTitleAndUpReturnsToMain() throws Exception {
        // Registering the subclass under MediaStore.AUTHORITY makes the app's media queries reach
        // it, so the untitled clip arrives with a null title.
        Robolectric.setupContentProvider(UntitledVideoMediaIndexProvider.class, MediaStore.AUTHORITY);
        video("Alpha/b.mp4");
        video("Alpha/C.mp4");
        // This clip makes a second folder, sub, which is why the main grid waits for 2 cells; it
        // must not appear among Alpha's files.
        video("Alpha/sub/c.mp4");
        video("Alpha/untitled.mp4");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        GridView folders = loadedGrid(main, R.id.mediaFolderGrid, 2);
        // Cell 0 is Alpha; the click must start ListMediaFilesActivity, whose intent is then
        // replayed into a real instance.
        folders.performItemClick(folders.getChildAt(0), 0, 0);
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(ListMediaFilesActivity.class.getName(), opened.getComponent().getClassName());

        ListMediaFilesActivity list = Robolectric.buildActivity(ListMediaFilesActivity.class, opened).setup().get();
        // Three files, not four: the clip in sub is left out, the null title shows as an empty
        // name sorted first, and b comes before C, so the order ignores case.
        assertEquals(Arrays.asList("", "b", "C"), texts(loadedGrid(list, R.id.mediaFilesGrid, 3), R.id.fileName));
        assertEquals("Alpha", list.getTitle().toString());

        // Up must start MainActivity with FLAG_ACTIVITY_CLEAR_TOP, so activities above an existing
        // main screen are cleared.
        navigationButton(list.findViewById(R.id.toolbar)).performClick();
        Intent up = shadowOf(list).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), up.getComponent().getClassName());
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void excludedFoldersLeaveTheGridAreStoredAndCountedInTheMenu() throws Exception {
        // Four folders, A to D, each holding one clip, so each fills one cell.
        for (String folder : new String[] {"A", "B", "C", "D"}) {
            video(folder + "/v.mp4");
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        GridView grid = loadedGrid(main, R.id.mediaFolderGrid, 4);

        // Action mode: long-press A, tap B, then "Exclude folder".
        longPress(grid, 0);
        // While the action mode runs, a plain item click adds B to the selection instead of
        // opening the folder.
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        actionModeMenu(main, R.id.menu_item_exclude_folder).performIdentifierAction(R.id.menu_item_exclude_folder, 0);
        // The grid reloads after the menu action, so the looper is idled and the grid laid out
        // again before its cells are read.
        idle();
        MainScreenTest.layout(grid);
        assertEquals(Arrays.asList("C", "D"), texts(grid, R.id.folderName));

        // Context menu of C: "Exclude folder".
        main.openContextMenu(grid.getChildAt(0));
        // Item 0 of the context-menu dialog is the exclude entry; at this point cell 0 is C.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        idle();
        MainScreenTest.layout(grid);
        assertEquals(Arrays.asList("D"), texts(grid, R.id.folderName));

        // The paths are stored absolute and in the order of exclusion: A, B, then C.
        assertArrayEquals(new String[] {path("A"), path("B"), path("C")},
                BookmarkDatabaseHelper.get(application).getExcludedFolderPaths());
        Menu menu = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu();
        // The menu item's title carries the number of excluded folders.
        assertEquals("Excluded folders (3)", menu.findItem(R.id.menu_item_view_excluded_folders).getTitle().toString());

        // A new MainActivity reads the exclusions back from the database and shows only D.
        MainActivity restarted = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(Arrays.asList("D"), texts(loadedGrid(restarted, R.id.mediaFolderGrid, 1), R.id.folderName));
    }

    @Test
    public void excludedFoldersScreenIncludesFoldersAgainAndClosesWhenNoneAreLeft() throws Exception {
        for (String folder : new String[] {"A", "B", "C"}) {
            video(folder + "/v.mp4");
            // A and B are stored as excluded before any screen starts, so main shows C alone.
            if (!folder.equals("C")) {
                MediaFolder excluded = new MediaFolder();
                excluded.setFolderPath(path(folder));
                BookmarkDatabaseHelper.get(application).excludeFolder(excluded);
            }
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        GridView mainGrid = loadedGrid(main, R.id.mediaFolderGrid, 1);
        Menu menu = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu();
        // The excluded-folders item starts ExcludedFoldersActivity for a result, which is later
        // handed back to main by hand.
        menu.performIdentifierAction(R.id.menu_item_view_excluded_folders, 0);
        Intent opened = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(ExcludedFoldersActivity.class.getName(), opened.getComponent().getClassName());

        ExcludedFoldersActivity excludedScreen = Robolectric.buildActivity(ExcludedFoldersActivity.class, opened).setup().get();
        GridView grid = loadedGrid(excludedScreen, R.id.mediaFolderGrid, 2);
        assertEquals(Arrays.asList("A", "B"), texts(grid, R.id.folderName));
        // Long-pressing A selects it alone; including it leaves B listed and keeps the screen
        // open.
        longPress(grid, 0);
        actionModeMenu(excludedScreen, R.id.menu_item_include_folders).performIdentifierAction(R.id.menu_item_include_folders, 0);
        idle();
        MainScreenTest.layout(grid);
        assertEquals(Arrays.asList("B"), texts(grid, R.id.folderName));
        assertFalse(excludedScreen.isFinishing());
        assertArrayEquals(new String[] {path("B")}, BookmarkDatabaseHelper.get(application).getExcludedFolderPaths());

        // Including the last excluded folder finishes the screen with RESULT_OK, and the helper
        // then returns null rather than an empty array.
        longPress(grid, 0);
        actionModeMenu(excludedScreen, R.id.menu_item_include_folders).performIdentifierAction(R.id.menu_item_include_folders, 0);
        idle();
        ShadowActivity shadowScreen = shadowOf(excludedScreen);
        assertTrue(excludedScreen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowScreen.getResultCode());
        assertNull(BookmarkDatabaseHelper.get(application).getExcludedFolderPaths());

        // Feeding the result back to main must make it reload all three folders and drop the
        // excluded-folders item from the toolbar menu.
        shadowOf(main).receiveResult(opened, shadowScreen.getResultCode(), shadowScreen.getResultIntent());
        waitUntil(() -> mainGrid.getAdapter().getCount() == 3);
        MainScreenTest.layout(mainGrid);
        assertEquals(Arrays.asList("A", "B", "C"), texts(mainGrid, R.id.folderName));
        assertNull(((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_item_view_excluded_folders));
    }

    /**
     * Absolute path of a folder under the media root, in the form the database stores.
     */
    private String path(String folder) {
        return new File(mediaRoot, folder).getAbsolutePath();
    }

    /**
     * Waits until the grid's adapter exists and holds exactly count items, lays the grid out at
     * 1000 by 2000 so its cells are created, then idles so work the cells post has run; without
     * the layout step getChildAt would return null.
     */
    private static GridView loadedGrid(Activity activity, int gridId, int count) throws Exception {
        GridView grid = activity.findViewById(gridId);
        waitUntil(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == count);
        MainScreenTest.layout(grid);
        idle();
        return grid;
    }

    /**
     * Reads the text view with textId from each laid-out cell in order; only cells that layout has
     * created are read, so callers lay the grid out first.
     */
    private static List<String> texts(GridView grid, int textId) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            texts.add(((TextView) grid.getChildAt(i).findViewById(textId)).getText().toString());
        }
        return texts;
    }

    /** Holds a finger on a cell until the grid takes it as a long press. */
    private static void longPress(GridView grid, int position) {
        View cell = grid.getChildAt(position);
        // Centre of the cell in grid coordinates, since getLeft and getTop are relative to the
        // grid.
        float x = cell.getLeft() + cell.getWidth() / 2f;
        float y = cell.getTop() + cell.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        grid.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Advancing the looper past the long-press timeout plus the tap timeout, with 100 ms to
        // spare, lets the pending long-press callback fire before the finger lifts.
        ShadowLooper.idleMainLooper(ViewConfiguration.getLongPressTimeout() + ViewConfiguration.getTapTimeout() + 100,
                java.util.concurrent.TimeUnit.MILLISECONDS);
        long up = SystemClock.uptimeMillis();
        // The up event reuses the down time, so the grid treats both events as one gesture.
        grid.dispatchTouchEvent(MotionEvent.obtain(down, up, MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper();
    }

    /** The menu of the action bar shown by the action mode, the one holding itemId. */
    private static Menu actionModeMenu(Activity activity, int itemId) {
        // Breadth-first walk over the window's view tree: children are appended to the very list
        // being iterated.
        List<View> views = new ArrayList<>();
        views.add(activity.getWindow().getDecorView());
        for (int i = 0; i < views.size(); i++) {
            View view = views.get(i);
            // Matching on itemId keeps the walk from returning an ActionMenuView that lacks the
            // item, such as the toolbar's own menu.
            if (view instanceof ActionMenuView && ((ActionMenuView) view).getMenu().findItem(itemId) != null) {
                return ((ActionMenuView) view).getMenu();
            }
            if (view instanceof ViewGroup) {
                for (int c = 0; c < ((ViewGroup) view).getChildCount(); c++) {
                    views.add(((ViewGroup) view).getChildAt(c));
                }
            }
        }
        throw new AssertionError("no action mode shows item " + itemId);
    }

    /**
     * Takes the toolbar's first ImageButton child as the Up button.
     */
    private static ImageButton navigationButton(Toolbar toolbar) {
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                return (ImageButton) toolbar.getChildAt(i);
            }
        }
        throw new AssertionError("no Up button");
    }
}
