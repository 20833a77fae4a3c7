/*
 * Drives the add-group dialog against a recording target fragment. A name the video's groups
 * already hold brings up an error alert and sends nothing back; a new name reaches the target as
 * the "Text" extra.
 */
package com.pritetra.ragtimevideobookmarker.view;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.EditText;

import com.pritetra.ragtimevideobookmarker.R;
import com.pritetra.ragtimevideobookmarker.TestSupport;
import com.pritetra.ragtimevideobookmarker.util.BookmarkDatabaseHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class AddGroupFragmentTest extends TestSupport {

    /** Stands in for a dialog's target fragment: records the results it is given. */
    public static class Caller extends Fragment {
        /**
         * Holds one Intent per onActivityResult call, in arrival order.
         */
        final List<Intent> results = new ArrayList<>();

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            // putExtra returns the same Intent, so the request code is stored on the recorded
            // result, where tests can check it.
            results.add(data.putExtra("requestCode", requestCode));
        }
    }

    /**
     * Each dialog gets its own tag, built from the name. show commits its transaction
     * asynchronously, so the dialog is read only after idle().
     */
    private AlertDialog show(MainActivity activity, Caller caller, String path, String name) throws Exception {
        AddGroupFragment dialog = AddGroupFragment.newInstance(name, path);
        dialog.setTargetFragment(caller, 7);
        dialog.show(activity.getSupportFragmentManager(), "addGroup" + name);
        idle();
        return (AlertDialog) dialog.getDialog();
    }

    @Test
    public void refusesAGroupNameTheVideoAlreadyHas() throws Exception {
        String path = video("A/clip.mp4").getAbsolutePath();
        BookmarkDatabaseHelper.get(application).addGroup(path, "Parts");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Caller caller = new Caller();
        // commitNow attaches the caller at once, before it is set as a dialog's target.
        activity.getSupportFragmentManager().beginTransaction().add(caller, "caller").commitNow();

        AlertDialog dialog = show(activity, caller, path, "Parts");
        // The name passed to newInstance appears pre-filled in the edit field.
        assertEquals("Parts", ((EditText) dialog.findViewById(R.id.bookmark_edit_text)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Group already exists", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(0, caller.results.size());

        show(activity, caller, path, "Chorus").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(1, caller.results.size());
        assertEquals("Chorus", caller.results.get(0).getStringExtra("Text"));
    }
}
