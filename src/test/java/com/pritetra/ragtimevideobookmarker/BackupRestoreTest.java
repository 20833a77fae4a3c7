/*
 * Exercises the main screen's backup and restore menu actions end to end under Robolectric.
 * Bookmarks are seeded straight through BookmarkDatabaseHelper, the activity is built, a menu item
 * is tapped, and the document picker that it starts is answered with a file in the temporary
 * folder. Assertions then read the written XML, the alerts the app shows, and the database
 * contents as rendered by stored. Each restore case first backs up and then empties the database
 * with emptyDatabase, so the restored rows can only have come from the backup file.
 */
package com.pritetra.ragtimevideobookmarker;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.pritetra.ragtimevideobookmarker.model.Bookmark;
import com.pritetra.ragtimevideobookmarker.model.BookmarkGroup;
import com.pritetra.ragtimevideobookmarker.util.BookmarkDatabaseHelper;
import com.pritetra.ragtimevideobookmarker.view.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BackupRestoreTest extends TestSupport {

    private BookmarkDatabaseHelper db() {
        return BookmarkDatabaseHelper.get(application);
    }

    /**
     * Inserts the bookmark under the video's absolute path; when a group name is given, a group is
     * added for that path and the bookmark is moved into it.
     */
    private void bookmark(File video, String name, int position, String group) {
        Bookmark bookmark = new Bookmark();
        bookmark.setName(name);
        bookmark.setPosition(position);
        long id = db().insertBookmark(bookmark, video.getAbsolutePath());
        if (group != null) {
            db().updateSingleBookmarkGroup(id, db().addGroup(video.getAbsolutePath(), group));
        }
    }

    /** "name@position[group]" for each bookmark of the video, in order. */
    private String stored(File video) {
        StringBuilder result = new StringBuilder();
        for (Bookmark bookmark : db().getBookmarks(video.getAbsolutePath())) {
            String group = db().getBookmarkGroupName(bookmark.getId());
            result.append(bookmark.getName()).append('@').append(bookmark.getPosition())
                    .append(group != null ? "[" + group + "]" : "").append(' ');
        }
        // trim drops the separator after the last entry, so two bookmarks yield "Intro@1000[Parts]
        // End@9000" and a video with none yields the empty string.
        return result.toString().trim();
    }

    /**
     * Removes every bookmark and then every group of each bookmarked video; the video files on
     * disk are left alone. getBookmarkGroups is given null in place of bookmarks to attach,
     * because only the group records are needed for deletion.
     */
    private void emptyDatabase() {
        for (String path : db().getBookmarkedVideoPaths()) {
            for (Bookmark bookmark : db().getBookmarks(path)) {
                db().deleteBookmark(bookmark);
            }
            for (BookmarkGroup group : db().getBookmarkGroups(path, null)) {
                db().deleteBookmarkGroup(group);
            }
        }
    }

    private MainActivity start() throws Exception {
        // Storage is reported as mounted before the activity is built, so its setup sees external
        // storage as available; idling afterwards lets the work posted during setup finish before
        // the test acts.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    /** Taps the options menu item and returns the activity it started for a result. */
    private static Intent menu(Activity activity, int itemId) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // performIdentifierAction must return true, meaning the toolbar menu held the item and
        // handled it; the picker intent is then taken from the activity's queue of started
        // activities.
        assertTrue(toolbar.getMenu().performIdentifierAction(itemId, 0));
        return shadowOf(activity).getNextStartedActivity();
    }

    private static void answer(Activity activity, Intent started, File file) throws Exception {
        // Delivers a successful result whose data is a file Uri for the given file, as a document
        // picker returns the chosen document.
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    private static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    private File backup() throws Exception {
        // Each call returns the same path, so a file written by one backup can be fed to a later
        // restore; the space in the name appears unchanged in the export message.
        return new File(temporaryFolder.getRoot(), "my backup.xml");
    }

    @Test
    public void backupToPickedFileWritesEveryBookmarkAndNamesTheFile() throws Exception {
        File clip = video("A/clip.mp4");
        bookmark(clip, "Intro", 1000, "Parts");
        bookmark(clip, "End", 9000, null);
        MainActivity activity = start();

        Intent picker = menu(activity, R.id.menu_item_backup);
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
        // Answering the create-document picker with the backup path makes the app write the XML
        // there.
        answer(activity, picker, backup());

        assertEquals("Bookmarks exported to my backup.xml", message(ShadowAlertDialog.getLatestAlertDialog()));
        String xml = new String(Files.readAllBytes(backup().toPath()), StandardCharsets.UTF_8);
        // There is one Bookmarks element for each video, keyed by its absolute path; a bookmark
        // without a group carries no group attribute at all.
        assertTrue(xml, xml.contains("<Bookmarks filePath=\"" + clip.getAbsolutePath() + "\">"));
        assertTrue(xml, xml.contains("<Bookmark name=\"Intro\" position=\"1000\" group=\"Parts\" />"));
        assertTrue(xml, xml.contains("<Bookmark name=\"End\" position=\"9000\" />"));
    }

    @Test
    public void backupWriteFailureOffersToShareTheBookmarksAsText() throws Exception {
        bookmark(video("A/clip.mp4"), "Intro", 1000, null);
        MainActivity activity = start();

        // A path under folders that do not exist makes the write fail; the first alert reports the
        // failure, and its positive button leads on to the offer to share as text.
        answer(activity, menu(activity, R.id.menu_item_backup), new File(temporaryFolder.getRoot(), "missing/dir/x.xml"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Do you want to share bookmarks as text instead?", message(offer));
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The share is sent as a chooser that wraps an ACTION_SEND carrying the XML as plain text.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", send.getType());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("name=\"Intro\""));
    }

    @Test
    public void backupByShareSendsTheCacheFileThroughTheFileProvider() throws Exception {
        bookmark(video("A/clip.mp4"), "Intro", 1000, null);
        MainActivity activity = start();

        // Share backup starts the chooser at once, with no picker in between. The XML is written
        // to video_bookmarks.xml in the cache directory and sent as a content Uri under the app's
        // FileProvider authority.
        Intent chooser = menu(activity, R.id.menu_item_backup_by_share);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        assertEquals("com.pritetra.ragtimevideobookmarker.fileprovider", stream.getAuthority());
        assertTrue(new File(activity.getCacheDir(), "video_bookmarks.xml").isFile());
        try (InputStream in = activity.getContentResolver().openInputStream(stream)) {
            // Reading the Uri through the content resolver shows that the provider serves the
            // written file; the \A delimiter makes next return the whole stream.
            String xml = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
            assertTrue(xml, xml.contains("<Bookmark name=\"Intro\" position=\"1000\" />"));
        }
    }

    @Test
    public void restoreBringsBackupIntoEmptyDatabaseThenSkipsWhatExists() throws Exception {
        File clip = video("A/clip.mp4");
        File other = video("B/other.mp4");
        bookmark(clip, "Intro", 1000, "Parts");
        bookmark(clip, "End", 9000, null);
        bookmark(other, "Goal", 5000, "Match");
        MainActivity activity = start();
        // The backup is made while all three bookmarks exist; the database is then emptied, so the
        // restore starts from nothing.
        answer(activity, menu(activity, R.id.menu_item_backup), backup());
        emptyDatabase();
        assertEquals("", stored(clip));

        Intent picker = menu(activity, R.id.menu_item_restore);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        answer(activity, picker, backup());
        AlertDialog report = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Bookmarks restored", shadowOf(report).getTitle().toString());
        assertEquals("3 bookmarks added", message(report));
        assertEquals("Intro@1000[Parts] End@9000", stored(clip));
        assertEquals("Goal@5000[Match]", stored(other));

        // A second restore of the same file adds nothing: each of the three bookmarks already
        // exists and is counted as skipped, and the group check shows that Parts was not created a
        // second time.
        answer(activity, menu(activity, R.id.menu_item_restore), backup());
        assertEquals("0 bookmarks added\n3 existing bookmarks skipped", message(ShadowAlertDialog.getLatestAlertDialog()));
        assertEquals("Intro@1000[Parts] End@9000", stored(clip));
        assertEquals(1, db().getBookmarkGroupNames(clip.getAbsolutePath()).length);
    }

    @Test
    public void restoreLocatesAMissingVideoAndRestoresItsBookmarksUnderTheChosenFile() throws Exception {
        File gone = video("Old/clip.mp4");
        bookmark(gone, "Intro", 1000, "Parts");
        bookmark(gone, "End", 9000, null);
        MainActivity activity = start();
        answer(activity, menu(activity, R.id.menu_item_backup), backup());
        emptyDatabase();
        // The backed-up video and its folder are deleted, and a file with another name is created
        // for the user to pick in their place.
        assertTrue(gone.delete() && gone.getParentFile().delete());
        File moved = video("moved.mp4");

        answer(activity, menu(activity, R.id.menu_item_restore), backup());
        // The bookmarks of a missing video are only counted as skipped in the report; the dialog
        // that resolves the missing file is shown after the next idle.
        assertEquals("0 bookmarks added\n1 missing video files skipped",
                message(ShadowAlertDialog.getLatestAlertDialog()));
        idle();
        DialogFragment resolve = (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("restoreFromBackupResolveFileNotExistsDialog");
        RecyclerView rows = resolve.getDialog().findViewById(R.id.filePathAndBookmarksGridView);
        // A RecyclerView has no child views until it is measured and laid out, so here it is sized
        // by hand to 1000 by 1000 pixels.
        rows.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 1000, 1000);
        TextView path = (TextView) rows.getChildAt(0);
        // Row 0 shows the missing path in opaque red, and row 1 lists that file's bookmark names
        // joined by commas.
        assertEquals(gone.getAbsolutePath(), path.getText().toString());
        assertEquals(0xffff0000, path.getCurrentTextColor());
        assertEquals("Intro, End", ((TextView) rows.getChildAt(1)).getText().toString());

        path.performClick();
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        ListView files = (ListView) shadowOf(chooser).getView();
        // Tapping the path opens a list of files; the loop finds moved.mp4 by its label, and index
        // stays -1 if the file is not listed.
        int index = -1;
        for (int i = 0; i < files.getCount(); i++) {
            if ("moved.mp4".equals(files.getItemAtPosition(i))) {
                index = i;
            }
        }
        files.performItemClick(null, index, index);
        // The layout is redone so that the row is bound again; it must now show the chosen path,
        // in opaque green.
        rows.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 1000, 1000);
        path = (TextView) rows.getChildAt(0);
        assertEquals(moved.getAbsolutePath(), path.getText().toString());
        assertEquals(0xff00ff00, path.getCurrentTextColor());

        ((AlertDialog) resolve.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Confirming restores the two bookmarks, with their group, under the chosen file's path
        // rather than the old one.
        assertEquals("2 bookmarks added", message(ShadowAlertDialog.getLatestAlertDialog()));
        assertEquals("Intro@1000[Parts] End@9000", stored(moved));
    }
}
