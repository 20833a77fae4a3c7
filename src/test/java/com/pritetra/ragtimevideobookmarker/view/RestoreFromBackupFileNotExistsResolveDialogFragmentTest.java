/*
 * Checks the dialog that lets the user relink backed-up bookmark files whose paths no longer
 * exist. The containers are shown in a two-column RecyclerView. Two paths are relinked through the
 * file chooser that each path cell opens. OK must then send the target one result that lists only
 * the relinked paths.
 */
package com.pritetra.ragtimevideobookmarker.view;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.pritetra.ragtimevideobookmarker.R;
import com.pritetra.ragtimevideobookmarker.TestSupport;
import com.pritetra.ragtimevideobookmarker.backupandrestore.model.BBFBookmark;
import com.pritetra.ragtimevideobookmarker.backupandrestore.model.BBFBookmarkContainer;
import com.pritetra.ragtimevideobookmarker.backupandrestore.model.BackupBookmarksFileData;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class RestoreFromBackupFileNotExistsResolveDialogFragmentTest extends TestSupport {

    /**
     * Every bookmark gets the same second argument, 1; only names and paths matter to these
     * checks.
     */
    private static BBFBookmarkContainer container(String path, String... names) {
        BBFBookmarkContainer container = new BBFBookmarkContainer(path);
        for (String name : names) {
            container.addBookmark(new BBFBookmark(name, 1));
        }
        return container;
    }

    /**
     * Measures and lays out the list at 1000 x 1000 so the RecyclerView creates its child views;
     * without a layout, getChildAt has nothing to return.
     */
    private static RecyclerView laidOut(RecyclerView rows) {
        rows.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 1000, 1000);
        return rows;
    }

    private static String cell(RecyclerView rows, int index) {
        return ((TextView) laidOut(rows).getChildAt(index)).getText().toString();
    }

    /** Taps a path cell and chooses the named file in the chooser it opens. */
    private static void locate(RecyclerView rows, int index, String fileName) {
        laidOut(rows).getChildAt(index).performClick();
        // The chooser uses a ListView as its dialog view. Rows are compared to fileName exactly,
        // so folders, which are listed with a trailing "/", never match.
        ListView files = (ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        for (int i = 0; i < files.getCount(); i++) {
            if (fileName.equals(files.getItemAtPosition(i))) {
                files.performItemClick(null, i, i);
            }
        }
    }

    @Test
    public void rowsComeBackFromTheArgumentsAndOkSendsOnlyTheChangedPaths() throws Exception {
        String gone = mediaRoot + "/gone/";
        video("new1.mp4");
        video("new2.mp4");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AddGroupFragmentTest.Caller caller = new AddGroupFragmentTest.Caller();
        activity.getSupportFragmentManager().beginTransaction().add(caller, "caller").commitNow();
        RestoreFromBackupFileNotExistsResolveDialogFragment dialog = RestoreFromBackupFileNotExistsResolveDialogFragment.newInstance(
                Arrays.asList(container(gone + "a.mp4", "He said \"hi\"", "b, c"), container(gone + "none.mp4"),
                        container(gone + "same.mp4", "z"), container(gone + "b.mp4", "y")),
                new BackupBookmarksFileData());
        dialog.setTargetFragment(caller, 2);
        dialog.show(activity.getSupportFragmentManager(), "resolve");
        idle();
        RecyclerView rows = dialog.getDialog().findViewById(R.id.filePathAndBookmarksGridView);

        // The container without bookmarks gives no row. Each of the other three gives a path cell
        // and a names cell, so 3 x 2 = 6 cells: a, its names, same, z, b, y.
        assertEquals(6, rows.getAdapter().getItemCount());
        assertEquals(gone + "a.mp4", cell(rows, 0));
        // Names are joined with ", " as they are, with no quoting, even when they hold quotes or
        // commas.
        assertEquals("He said \"hi\", b, c", cell(rows, 1));
        assertEquals(gone + "same.mp4", cell(rows, 2));
        assertEquals("y", cell(rows, 5));

        locate(rows, 0, "new1.mp4");
        // Index 4 is the path cell of b.mp4; same.mp4 is left unchanged.
        locate(rows, 4, "new2.mp4");
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(1, caller.results.size());
        assertEquals(2, caller.results.get(0).getIntExtra("requestCode", 0));
        // Each relinked path is sent as the old path, a tab, then the new path, with pairs joined
        // by a newline; same.mp4, left unchanged, is absent.
        assertEquals(gone + "a.mp4\t" + mediaRoot + "/new1.mp4\n" + gone + "b.mp4\t" + mediaRoot + "/new2.mp4",
                caller.results.get(0).getStringExtra("remappedFilePaths"));
    }
}
