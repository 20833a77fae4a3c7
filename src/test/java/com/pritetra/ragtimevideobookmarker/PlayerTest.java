/*
 * Tests MediaFileActivity, the player. It covers the bookmark panel and its rows, seeking and
 * playing from a bookmark or a start position, and the Up target. It also covers adding bookmarks
 * by button, menu or upward swipe, renaming from the list's action mode, playing a VIEW intent and
 * pausing when a wired headset is unplugged. setUpClip gives each test a fresh clip in Trips and
 * the shared BookmarkDatabaseHelper. Tests seed bookmarks and groups through the helper before
 * opening the screen, then check the video view, the panel's visibility and rows, dialogs and
 * toasts.
 */
package com.pritetra.ragtimevideobookmarker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.SystemClock;
import android.view.ActionMode;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import com.pritetra.ragtimevideobookmarker.model.Bookmark;
import com.pritetra.ragtimevideobookmarker.util.BookmarkDatabaseHelper;
import com.pritetra.ragtimevideobookmarker.view.CustomVideoView;
import com.pritetra.ragtimevideobookmarker.view.ListMediaFilesActivity;
import com.pritetra.ragtimevideobookmarker.view.MediaFileActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PlayerTest extends TestSupport {

    /**
     * The clip every test plays; bookmarks and groups are stored against its absolute path.
     */
    private File clip;
    private BookmarkDatabaseHelper db;

    @Before
    public void setUpClip() throws Exception {
        clip = video("Trips/clip.mp4");
        db = BookmarkDatabaseHelper.get(application);
    }

    /**
     * Inserts a named bookmark at a position in ms, then assigns it to groupId, where null leaves
     * it ungrouped; returns the new row id.
     */
    private long bookmark(String name, int position, Long groupId) {
        Bookmark bookmark = new Bookmark();
        bookmark.setName(name);
        bookmark.setPosition(position);
        long id = db.insertBookmark(bookmark, clip.getAbsolutePath());
        db.updateBookmarkGroup(new long[] {id}, groupId);
        return id;
    }

    /**
     * Base intent naming the clip by path and title; tests add Position or bookmarkId extras to
     * it.
     */
    private Intent intent() {
        return new Intent(application, MediaFileActivity.class)
                .putExtra("MediaPath", clip.getAbsolutePath()).putExtra("MediaTitle", "clip");
    }

    /**
     * Builds and resumes the player, then idles so posted start-up work has run.
     */
    private MediaFileActivity open(Intent intent) throws Exception {
        MediaFileActivity activity = Robolectric.buildActivity(MediaFileActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    private static CustomVideoView video(MediaFileActivity activity) {
        return activity.findViewById(R.id.videoView);
    }

    private static GridView list(MediaFileActivity activity) {
        return activity.findViewById(android.R.id.list);
    }

    /**
     * The panel counts as shown only when its frame is VISIBLE.
     */
    private static boolean panelShown(MediaFileActivity activity) {
        return activity.findViewById(R.id.bookmark_frame_layout).getVisibility() == View.VISIBLE;
    }

    /** The texts of the bookmark panel's rows, as the adapter draws them. */
    private static List<String> rows(GridView list) {
        // Rows are read by asking the adapter for fresh views, so they do not depend on layout;
        // whichever text view is visible is read, so group rows appear under their group names.
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView bookmark = row.findViewById(R.id.txtBookmark);
            TextView group = row.findViewById(R.id.txtGroup);
            rows.add((bookmark.getVisibility() == View.VISIBLE ? bookmark : group).getText().toString());
        }
        return rows;
    }

    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private static void swipe(View view, float fromX, float fromY, float toX, float toY) {
        // Calls the view's touch listener directly with a down event, one midpoint move and an up
        // event spread over 60 ms, so only that listener judges the gesture.
        View.OnTouchListener listener = shadowOf(view).getOnTouchListener();
        long t = SystemClock.uptimeMillis();
        listener.onTouch(view, MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        listener.onTouch(view, MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, (fromY + toY) / 2, 0));
        listener.onTouch(view, MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, toX, toY, 0));
    }

    @Test
    public void panelListsBookmarksByPositionWithGroupsTapSeeksAndPlaysPanelFollowsPlayback() throws Exception {
        // Inserted out of order, which shows that the panel sorts by position: early 1000, middle
        // 5000, late 9000.
        bookmark("late", 9000, null);
        bookmark("early", 1000, null);
        long group = db.addGroup(clip.getAbsolutePath(), "Chapter");
        // Expanded, so its member middle is listed under the group row.
        db.updateBookmarkGroupExpanded(group, true);
        bookmark("middle", 5000, group);
        MediaFileActivity activity = open(intent());
        GridView list = list(activity);
        // The Chapter group row comes right before its 5000 ms bookmark, between early and late.
        assertEquals(Arrays.asList("early", "Chapter", "middle", "late"), rows(list));
        assertTrue(panelShown(activity));

        // Row 3 is late; tapping it seeks to 9000 ms, plays and hides the panel.
        list.performItemClick(null, 3, list.getAdapter().getItemId(3));
        assertEquals(9000, video(activity).getCurrentPosition());
        assertTrue(video(activity).isPlaying());
        assertFalse(panelShown(activity));

        // Play/pause pauses here and brings the panel back; pressing it again resumes and hides
        // the panel.
        activity.findViewById(R.id.btnPlayPause).performClick();
        assertFalse(video(activity).isPlaying());
        assertTrue(panelShown(activity));

        activity.findViewById(R.id.btnPlayPause).performClick();
        assertFalse(panelShown(activity));
        // Reaching the end of the clip shows the panel again.
        shadowOf(video(activity)).getOnCompletionListener().onCompletion(null);
        assertTrue(panelShown(activity));
    }

    @Test
    public void startsAtPositionOrBookmarkAndUpGoesToTheVideosFolder() throws Exception {
        // The Position extra gives a start time in ms, and playback starts at once.
        MediaFileActivity atPosition = open(intent().putExtra("Position", 4000));
        assertEquals(4000, video(atPosition).getCurrentPosition());
        assertTrue(video(atPosition).isPlaying());

        long id = bookmark("scene", 6000, null);
        // A bookmarkId extra starts at that bookmark's position, 6000, with the panel hidden.
        MediaFileActivity atBookmark = open(intent().putExtra("bookmarkId", id));
        assertEquals(6000, video(atBookmark).getCurrentPosition());
        assertTrue(video(atBookmark).isPlaying());
        assertFalse(panelShown(atBookmark));

        Toolbar toolbar = atBookmark.findViewById(R.id.toolbar);
        // Clicks every ImageButton in the toolbar; the Up arrow is expected among them.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();   // the Up arrow
            }
        }
        Intent up = shadowOf(atBookmark).getNextStartedActivity();
        assertEquals(ListMediaFilesActivity.class.getName(), up.getComponent().getClassName());
        // Up opens the file list of the clip's own folder, Trips, passed under ExtraFolderPath.
        assertEquals(clip.getParentFile().getAbsolutePath(), up.getStringExtra("ExtraFolderPath"));
    }

    @Test
    public void addBookmarkShowsHintFirstThenProposesUniqueNameAndStoresInNewGroup() throws Exception {
        // Because a bookmark named Bookmark already exists, the proposed name is Bookmark2; Old is
        // an empty group that the group field should offer.
        bookmark("Bookmark", 1000, null);
        db.addGroup(clip.getAbsolutePath(), "Old");
        MediaFileActivity activity = open(intent());
        // The first add shows the swipe-up hint instead of the add dialog; confirming the hint
        // opens the dialog.
        activity.findViewById(R.id.add_bookmark_button).performClick();
        idle();
        AlertDialog hint = latestDialog();
        assertEquals(application.getString(R.string.swipe_up_add_bookmark_hint), shadowOf(hint).getMessage().toString());

        hint.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        AlertDialog add = latestDialog();
        assertTrue(add != hint && add.isShowing());
        EditText name = add.findViewById(R.id.bookmark_edit_text);
        assertEquals("Bookmark2", name.getText().toString());
        AutoCompleteTextView group = add.findViewById(R.id.txtGroup);
        // Group suggestions load asynchronously, so the test waits for the adapter.
        waitUntil(() -> group.getAdapter() != null);
        assertEquals("Old", group.getAdapter().getItem(0));

        // Trip matches no existing group, so confirming creates a new group with that name.
        group.setText("Trip");
        // The stored position comes from the player at confirm time, so seeking to 7000 first
        // makes it the bookmark's position.
        video(activity).seekTo(7000);
        add.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Bookmark2 added", ShadowToast.getTextOfLatestToast());
        Bookmark[] stored = db.getBookmarks(clip.getAbsolutePath());
        // Bookmarks come back ordered by position: Bookmark at 1000 is index 0, Bookmark2 at 7000
        // is index 1.
        assertEquals("Bookmark2", stored[1].getName());
        assertEquals(7000, stored[1].getPosition());
        Long tripId = db.getBookmarkGroupIdByFilePathAndName(clip.getAbsolutePath(), "Trip");
        assertArrayEquals(new long[] {stored[1].getId()}, db.getGroupedBookmarkIds(tripId));
        // The new group is listed expanded with Bookmark2 under it, while Old, holding no
        // bookmarks, comes last.
        assertEquals(Arrays.asList("Bookmark", "Trip", "Bookmark2", "Old"), rows(list(activity)));

        // The hint shows once only; the menu then opens the dialog directly with the next name.
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.menu_item_add_bookmark, 0);
        idle();
        EditText next = latestDialog().findViewById(R.id.bookmark_edit_text);
        // With Bookmark and Bookmark2 taken, the next proposal is Bookmark3.
        assertEquals("Bookmark3", next.getText().toString());
    }

    @Test
    public void swipeUpWhilePlayingPausesOpensAddDialogAndResumesWhenClosed() throws Exception {
        MediaFileActivity activity = open(intent());
        // Opened without a start position the clip is paused, so one press starts it.
        activity.findViewById(R.id.btnPlayPause).performClick();
        assertTrue(video(activity).isPlaying());
        // The swipe listener sits on the root view of the fragment in android.R.id.content.
        View root = activity.getSupportFragmentManager().findFragmentById(android.R.id.content).getView();

        // Mostly upward: 350 px up and 20 px sideways.
        swipe(root, 300, 400, 280, 50);
        idle();
        assertFalse(video(activity).isPlaying());
        assertFalse(panelShown(activity));
        AlertDialog add = latestDialog();
        // With no bookmarks yet, the proposed name is plain Bookmark.
        assertEquals("Bookmark", ((EditText) add.findViewById(R.id.bookmark_edit_text)).getText().toString());

        // Cancelling the dialog resumes the playback that the swipe paused.
        add.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(video(activity).isPlaying());
    }

    @Test
    public void onlyALongMostlyVerticalUpwardSwipeOpensTheAddDialog() throws Exception {
        MediaFileActivity activity = open(intent());
        View root = activity.getSupportFragmentManager().findFragmentById(android.R.id.content).getView();
        swipe(root, 300, 400, 300, 200);   // too short
        swipe(root, 300, 400, 50, 50);     // too far sideways
        swipe(root, 300, 50, 300, 400);    // downward
        // Together with the last swipe these bound the rule: 300 px up with 200 px sideways
        // passes, while 200 px straight up fails and 350 px up with 250 px sideways fails.
        idle();
        assertTrue(ShadowAlertDialog.getLatestDialog() == null);
        swipe(root, 300, 400, 100, 100);   // 200 px sideways, 300 px up
        idle();
        assertNotNull(ShadowAlertDialog.getLatestDialog());
    }

    @Test
    public void renamesABookmarkAndAGroupFromTheActionMode() throws Exception {
        bookmark("Intro", 1000, null);
        // The group is left collapsed, so Scene is hidden and row 1 is the Chapter group row.
        long group = db.addGroup(clip.getAbsolutePath(), "Chapter");
        bookmark("Scene", 2000, group);
        MediaFileActivity activity = open(intent());
        GridView list = list(activity);

        rename(list, 0, "Opening");
        assertEquals("Opening", db.getBookmarks(clip.getAbsolutePath())[0].getName());
        rename(list, 1, "Act One");
        assertArrayEquals(new String[] {"Act One"}, db.getBookmarkGroupNames(clip.getAbsolutePath()));
        assertEquals(Arrays.asList("Opening", "Act One"), rows(list));
    }

    /**
     * Checking a row starts the list's multi-choice action mode; its menu is reached through
     * AbsListView's private mChoiceActionMode field by reflection.
     */
    private void rename(GridView list, int position, String newName) throws Exception {
        list.setItemChecked(position, true);
        ActionMode mode = ReflectionHelpers.getField(list, "mChoiceActionMode");
        mode.getMenu().performIdentifierAction(R.id.menu_item_rename_bookmark, 0);
        idle();
        AlertDialog dialog = latestDialog();
        // The same dialog, titled rename_bookmark, serves both bookmark rows and group rows.
        assertEquals(application.getString(R.string.rename_bookmark), shadowOf(dialog).getTitle().toString());
        ((EditText) dialog.findViewById(R.id.bookmark_edit_text)).setText(newName);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void viewIntentFromAnotherAppPlaysTheUriInThePlayer() throws Exception {
        Uri uri = Uri.fromFile(clip);
        MediaFileActivity activity = open(new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "video/mp4")
                .setClass(application, MediaFileActivity.class));
        // The VIEW uri reaches the video view as its path string.
        assertEquals(uri.toString(), shadowOf(video(activity)).getVideoPath());
        activity.findViewById(R.id.btnPlayPause).performClick();
        assertTrue(video(activity).isPlaying());
    }

    /**
     * Broadcasts a headset plug change, and a null state sends the intent with no state extra;
     * idling delivers it to the registered receiver.
     */
    private static void headset(Integer state) {
        Intent intent = new Intent(AudioManager.ACTION_HEADSET_PLUG);
        if (state != null) {
            intent.putExtra("state", state);
        }
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void unpluggingAWiredHeadsetPausesPlayback() throws Exception {
        ((AudioManager) application.getSystemService(Context.AUDIO_SERVICE)).setWiredHeadsetOn(true);
        // With the wired headset marked on before the screen opens, the receiver starts from a
        // plugged state, so state 0 below is an unplug.
        MediaFileActivity activity = open(intent());
        activity.findViewById(R.id.btnPlayPause).performClick();
        assertTrue(video(activity).isPlaying());
        headset(0);
        assertFalse(video(activity).isPlaying());
        assertTrue(panelShown(activity));
    }

    @Test
    public void headsetReceiverPausesOnlyOnAPluggedToUnpluggedChange() throws Exception {
        MediaFileActivity activity = open(intent());
        activity.findViewById(R.id.btnPlayPause).performClick();
        headset(0);      // no headset was plugged
        headset(null);   // no state
        assertTrue(video(activity).isPlaying());
        // Only after a plugged state 1 does state 0 count as an unplug and pause playback.
        headset(1);
        headset(0);
        assertFalse(video(activity).isPlaying());
    }
}
