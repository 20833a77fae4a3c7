/*
 * Drives the player screen for a single video through the bookmark panel's contextual action mode:
 * rows are checked, an action is tapped, and then the dialogs, the snackbar, the database and the
 * visible rows are asserted. Each test seeds the database for path and opens MediaFileActivity
 * with that path as the MediaPath extra. The panel is read as a flat list in which a group row is
 * followed by its members only while the group is expanded. openPlayer must run before rows,
 * actOn, clickRow or snackbarText, because it sets activity and list. The final test queries
 * groups through the database alone, without opening the player.
 */
package com.pritetra.ragtimevideobookmarker;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.Toolbar;
import android.view.ActionMode;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.VideoView;

import com.pritetra.ragtimevideobookmarker.model.Bookmark;
import com.pritetra.ragtimevideobookmarker.model.BookmarkGroup;
import com.pritetra.ragtimevideobookmarker.model.BookmarkItem;
import com.pritetra.ragtimevideobookmarker.util.BookmarkDatabaseHelper;
import com.pritetra.ragtimevideobookmarker.view.MediaFileActivity;
import com.pritetra.ragtimevideobookmarker.view.MediaFileFragment;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Player screen: grouping, adjusting, deleting bookmarks and playback speed (jobs 11 to 14). */
public class BookmarkEditTest extends TestSupport {

    /**
     * path and db are set for every test by setUpVideo; activity and list are set only once
     * openPlayer has run.
     */
    private String path;
    private BookmarkDatabaseHelper db;
    private MediaFileActivity activity;
    private GridView list;

    @Before
    public void setUpVideo() throws Exception {
        path = video("Clips/a.mp4").getAbsolutePath();
        db = BookmarkDatabaseHelper.get(application);
    }

    /** Stores a bookmark as the app does: insert, then set its group. */
    private long bookmark(String file, String name, int position, Long groupId) {
        Bookmark bookmark = new Bookmark();
        bookmark.setName(name);
        bookmark.setPosition(position);
        long id = db.insertBookmark(bookmark, file);
        // groupId may be null, as it is for b and c below, and such bookmarks then appear as
        // ungrouped rows.
        db.updateSingleBookmarkGroup(id, groupId);
        return id;
    }

    private long expandedGroup(String name) {
        // New groups are not expanded, as the last test asserts, so the group is marked expanded
        // to make its members appear as rows after it.
        long id = db.addGroup(path, name);
        db.updateBookmarkGroupExpanded(id, true);
        return id;
    }

    private void openPlayer() throws Exception {
        // MediaPath names the video to play; after setup and an idle, the panel is the GridView
        // with the id android.R.id.list.
        Intent intent = new Intent(application, MediaFileActivity.class).putExtra("MediaPath", path);
        activity = Robolectric.buildActivity(MediaFileActivity.class, intent).setup().get();
        idle();
        list = activity.findViewById(android.R.id.list);
    }

    /** The bookmark panel's rows; groups as "[name]". */
    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Items are read from the adapter rather than from child views, so the panel does not
            // need to be laid out.
            BookmarkItem item = (BookmarkItem) list.getAdapter().getItem(i);
            rows.add(item instanceof BookmarkGroup ? "[" + item.getName() + "]" : item.getName());
        }
        return rows;
    }

    /** Checks the rows (starting the action mode, as a long press does) and taps an action. */
    private void actOn(int action, int... rowsToCheck) throws Exception {
        for (int row : rowsToCheck) {
            // Checking a row is what starts the action mode; the idle lets the mode be prepared
            // before its menu is read, and performIdentifierAction must report that the action was
            // handled.
            list.setItemChecked(row, true);
        }
        idle();
        assertTrue(actionModeMenu().performIdentifierAction(action, 0));
        idle();
    }

    /** The action mode's menu, as the fragment records the mode in onPrepareActionMode. */
    private Menu actionModeMenu() throws Exception {
        // The mode is held in a private field of the fragment in the content view, so it is read
        // through reflection.
        Field field = MediaFileFragment.class.getDeclaredField("_actionMode");
        field.setAccessible(true);
        return ((ActionMode) field.get(activity.getSupportFragmentManager()
                .findFragmentById(android.R.id.content))).getMenu();
    }

    private void clickRow(int row) throws Exception {
        // performItemClick needs a view, so a fresh one is built from the adapter for the row, and
        // the row's item id is passed along with it.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, list.getAdapter().getItemId(row));
        idle();
    }

    private String groupOf(long bookmarkId) {
        return db.getBookmarkGroupName(bookmarkId);
    }

    private void groupDialogOk(String name) throws Exception {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void groupingStartsWithFirstGroupMovesIntoItUngroupsAndTogglesExpansion() throws Exception {
        long work = expandedGroup("Work");
        long a = bookmark(path, "a", 1000, work);
        long b = bookmark(path, "b", 2000, null);
        long c = bookmark(path, "c", 3000, null);
        openPlayer();
        // Work is expanded, so its member a follows it, and the loose b and c come after it in
        // position order.
        assertEquals(Arrays.asList("[Work]", "a", "b", "c"), rows());

        actOn(R.id.menu_item_group_bookmark, 1, 2);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // With a single group on the file, the dialog suggests that group's name; OK moves b into
        // Work, and the rows keep their order because b already followed a.
        assertEquals("Work", ((EditText) shadowOf(dialog).getView()).getText().toString());
        groupDialogOk("Work");
        assertEquals("Work", groupOf(b));
        assertEquals(Arrays.asList("[Work]", "a", "b", "c"), rows());

        actOn(R.id.menu_item_group_bookmark, 3);
        // A new name creates a group, which is listed where its member c sits at 3000, after
        // Work's members.
        groupDialogOk("Later");
        assertEquals("Later", groupOf(c));
        assertEquals(Arrays.asList("[Work]", "a", "b", "[Later]", "c"), rows());

        actOn(R.id.menu_item_group_bookmark, 1);
        // An empty name ungroups a, and a, at 1000, is now listed ahead of Work, whose remaining
        // member b is at 2000.
        groupDialogOk("");
        assertNull(groupOf(a));
        assertEquals(Arrays.asList("a", "[Work]", "b", "[Later]", "c"), rows());

        // Clicking the group row flips its expanded flag in the database, hiding b and then
        // showing it again.
        clickRow(1);
        assertEquals(Arrays.asList("a", "[Work]", "[Later]", "c"), rows());
        assertFalse(db.getBookmarkGroupById(work, null).isExpanded());
        clickRow(1);
        assertEquals(Arrays.asList("a", "[Work]", "b", "[Later]", "c"), rows());
        assertTrue(db.getBookmarkGroupById(work, null).isExpanded());
    }

    @Test
    public void bookmarksAtTheSamePositionGroupedOneAtATimeFollowTheirGroup() throws Exception {
        // Both bookmarks sit at 1000 ms; after each is grouped in turn into Tie, both are listed
        // under it, with b, which was grouped first, ahead of a.
        bookmark(path, "a", 1000, null);
        bookmark(path, "b", 1000, null);
        openPlayer();
        assertEquals(Arrays.asList("a", "b"), rows());

        actOn(R.id.menu_item_group_bookmark, 1);
        groupDialogOk("Tie");
        actOn(R.id.menu_item_group_bookmark, 0);
        groupDialogOk("Tie");
        assertEquals(Arrays.asList("[Tie]", "b", "a"), rows());
    }

    @Test
    public void adjustTimeStepsWithinTheVideoPreviewsAndSavesOnOk() throws Exception {
        long id = bookmark(path, "a", 1500, null);
        openPlayer();
        actOn(R.id.menu_item_adjust_time, 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        VideoView preview = dialog.findViewById(R.id.videoView);
        // The preview gets its path only once the bookmark has loaded, so the test waits for it,
        // then fakes a duration of 3000 ms and a prepared player.
        waitUntil(() -> path.equals(shadowOf(preview).getVideoPath()));
        shadowOf(preview).setDuration(3000);
        shadowOf(preview).getOnPreparedListener().onPrepared(new MediaPlayer());

        View back = dialog.findViewById(R.id.backwardTimeButton);
        View forward = dialog.findViewById(R.id.forwardTimeButton);
        back.performClick();
        back.performClick();
        // The position is held between 0 and the duration: from 1500, two steps back give 500 and
        // then 0, and four steps forward give 1000, 2000, 3000 and then 3000 again.
        assertEquals(0, preview.getCurrentPosition());
        for (int i = 0; i < 4; i++) {
            forward.performClick();
        }
        assertEquals(3000, preview.getCurrentPosition());
        // The label shows the new position as hh:mm:ss, so 3000 ms reads 00:00:03.
        assertEquals("00:00:03", ((TextView) dialog.findViewById(R.id.bookmarkTimestampLabel)).getText().toString());

        // One step back from 3000 gives 2000; tapping the preview plays it, and after three
        // seconds of looper time it has stopped at 2000 again, while the database still holds
        // 1500.
        back.performClick();
        preview.performClick();
        assertTrue(preview.isPlaying());
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertFalse(preview.isPlaying());
        assertEquals(2000, preview.getCurrentPosition());
        assertEquals(1500, db.getBookmark(id).getPosition());

        // OK saves 2000, and clicking the row afterwards seeks the main video to that position.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(2000, db.getBookmark(id).getPosition());
        clickRow(0);
        assertEquals(2000, ((VideoView) activity.findViewById(R.id.videoView)).getCurrentPosition());

        // Closed before its bookmark has loaded: the late load leaves the gone dialog alone.
        list.setItemChecked(0, true);
        idle();
        actionModeMenu().performIdentifierAction(R.id.menu_item_adjust_time, 0);
        FragmentManager fragments = activity.getSupportFragmentManager();
        fragments.executePendingTransactions();
        ((DialogFragment) fragments.findFragmentByTag("AdjustBookmarkTimeDialog")).dismiss();
        fragments.executePendingTransactions();
        // The sleep gives the background load real time to end before idle runs what the load
        // posted to the main looper.
        Thread.sleep(200);
        idle();
        assertNull(fragments.findFragmentByTag("AdjustBookmarkTimeDialog"));
    }

    @Test
    public void deleteWithUndoAndConfirmationForPartlySelectedGroup() throws Exception {
        long work = expandedGroup("Work");
        bookmark(path, "a", 1000, work);
        bookmark(path, "b", 2000, work);
        bookmark(path, "c", 3000, null);
        openPlayer();

        // Checking the group and both of its members deletes them at once, and the group goes too:
        // getBookmarkGroups returns null when the file has no groups left.
        actOn(R.id.menu_item_delete_bookmark, 0, 1, 2);
        assertEquals(Arrays.asList("c"), rows());
        assertNull(db.getBookmarkGroups(path, null));
        assertEquals("Deleted 2 bookmarks", snackbarText());
        undo();
        assertEquals(Arrays.asList("[Work]", "a", "b", "c"), rows());
        assertEquals(3, db.getBookmarks(path).length);

        // Checking the group and only a deletes a at once, then asks whether to delete Work
        // together with its remaining member; yes removes b and the group, and the snackbar counts
        // both bookmarks.
        actOn(R.id.menu_item_delete_bookmark, 0, 1);
        assertEquals(Arrays.asList("[Work]", "b", "c"), rows());
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Delete group Work and the bookmarks it contains?", shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Arrays.asList("c"), rows());
        assertEquals(1, db.getBookmarks(path).length);
        assertEquals("Deleted 2 bookmarks", snackbarText());
        undo();
        assertEquals(Arrays.asList("[Work]", "a", "b", "c"), rows());
        // Undo restores the membership as well: both bookmarks are back in the one restored group.
        Bookmark[] stored = db.getBookmarks(path);
        assertEquals(2, db.getBookmarkGroups(path, stored)[0].getBookmarks().length);
    }

    private String snackbarText() {
        return ((TextView) activity.findViewById(R.id.snackbar_text)).getText().toString();
    }

    private void undo() throws Exception {
        TextView action = activity.findViewById(R.id.snackbar_action);
        assertEquals("Undo", action.getText().toString());
        action.performClick();
        idle();
    }

    /** A device player that refuses speeds above 1.5x. */
    private static class Player extends MediaPlayer {
        /**
         * Holds the last speed the stub accepted, so the test can see what the screen applied.
         */
        float speed = 1f;

        @Override
        public void setPlaybackParams(PlaybackParams params) {
            // Throwing here makes the stub refuse any speed above 1.5, so the test can check how
            // the screen handles a rejected speed.
            if (params.getSpeed() > 1.5f) {
                throw new IllegalArgumentException();
            }
            speed = params.getSpeed();
        }
    }

    @Test
    public void speedMenuSetsSpeedChecksItAndKeepsOldOneWhenRefused() throws Exception {
        openPlayer();
        VideoView videoView = activity.findViewById(R.id.videoView);
        Player player = new Player();
        // Calling onPrepared with the stub stands in for the video being prepared; Normal is the
        // speed checked at first.
        shadowOf(videoView).getOnPreparedListener().onPrepared(player);
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertTrue(toolbar.getMenu().findItem(R.id.speed_menu_item_normal).isChecked());

        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.speed_menu_item_1_5, 0));
        idle();
        assertEquals(1.5f, player.speed, 0f);
        assertTrue(videoView.isPlaying());
        assertTrue(toolbar.getMenu().findItem(R.id.speed_menu_item_1_5).isChecked());
        assertFalse(toolbar.getMenu().findItem(R.id.speed_menu_item_normal).isChecked());

        // The stub refuses 2x, so a toast is shown and 1.5x stays checked.
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.speed_menu_item_2, 0));
        idle();
        assertEquals("The selected speed is not supported by your device", ShadowToast.getTextOfLatestToast());
        assertTrue(toolbar.getMenu().findItem(R.id.speed_menu_item_1_5).isChecked());

        Player newPlayer = new Player();
        // A newly prepared player has the last accepted speed applied again.
        shadowOf(videoView).getOnPreparedListener().onPrepared(newPlayer);
        assertEquals(1.5f, newPlayer.speed, 0f);
    }

    @Test
    public void databaseGroupsArePerFileSortedByNameWithMembersByPosition() {
        // A group named Alpha on another file must not be found by the lookup for path.
        db.addGroup("/other.mp4", "Alpha");
        long zed = db.addGroup(path, "zed");
        long alpha = db.addGroup(path, "Alpha");
        long late = bookmark(path, "late", 5000, alpha);
        long early = bookmark(path, "early", 1000, alpha);
        bookmark(path, "loose", 3000, null);

        assertEquals(Long.valueOf(alpha), db.getBookmarkGroupIdByFilePathAndName(path, "Alpha"));
        assertNull(db.getBookmarkGroupIdByFilePathAndName(path, "Beta"));
        // Groups come sorted by name, Alpha before zed, and are not expanded by default; members
        // are ordered by position, so early at 1000 comes before late at 5000.
        BookmarkGroup[] groups = db.getBookmarkGroups(path, db.getBookmarks(path));
        assertEquals(2, groups.length);
        assertEquals("Alpha", groups[0].getName());
        assertFalse(groups[0].isExpanded());
        assertEquals(2, groups[0].getBookmarks().length);
        assertEquals(early, groups[0].getBookmarks()[0].getId());
        assertEquals(late, groups[0].getBookmarks()[1].getId());
        assertEquals(zed, groups[1].getId());
        // A group with no members has null rather than an empty array.
        assertNull(groups[1].getBookmarks());
    }
}
