/*
 * Exercises storage permission handling in three places. MainActivity and ListMediaFilesActivity
 * ask for read access and react to a refusal. The bookmark backup asks for write access only after
 * a file is picked. PermissionRestrictedActionController reports each possible request result
 * through its callbacks. Permissions are granted or denied on the shadow application, and each
 * screen's request is answered by answer(), which replays the system's reply as an activity
 * result, after the matching grant state has been set.
 */
package com.pritetra.ragtimevideobookmarker;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.widget.Toolbar;
import android.widget.GridView;

import com.pritetra.ragtimesoftcommonlib.PermissionRestrictedActionController;
import com.pritetra.ragtimevideobookmarker.view.ListMediaFilesActivity;
import com.pritetra.ragtimevideobookmarker.view.ListMediaFilesFragment;
import com.pritetra.ragtimevideobookmarker.view.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PermissionTest extends TestSupport {

    private static final String READ = Manifest.permission.READ_EXTERNAL_STORAGE;
    private static final String WRITE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    /**
     * Extra key under which the platform's permission request intent lists the permissions asked
     * for; the reply built in answer() carries it too.
     */
    private static final String PERMISSION_NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";

    @Test
    public void refusedReadPermissionOffersAskMeAgainOrDismissWhichClosesTheScreen() throws Exception {
        video("Alpha/a.mp4");
        shadowOf(application).denyPermissions(READ);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A refusal must show a dialog with the read-permission message and an Ask me again
        // button.
        answer(main, READ, PackageManager.PERMISSION_DENIED);
        AlertDialog denied = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(application.getString(R.string.cannot_run_without_read_external_storage_permission_message),
                shadowOf(denied).getMessage().toString());
        assertEquals("Ask me again", denied.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
        // Ask me again issues a new request; it is answered granted below, after which the folder
        // grid loads the one folder.
        denied.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();

        shadowOf(application).grantPermissions(READ);
        answer(main, READ, PackageManager.PERMISSION_GRANTED); // asked again
        GridView grid = main.findViewById(R.id.mediaFolderGrid);
        waitUntil(() -> grid.getAdapter().getCount() == 1);

        // Denied again, this time for a folder screen opened directly by intent; its dialog offers
        // Dismiss, which finishes the screen.
        shadowOf(application).denyPermissions(READ);
        Intent folder = new Intent(application, ListMediaFilesActivity.class)
                .putExtra(ListMediaFilesFragment.EXTRA_FOLDER_PATH, new File(mediaRoot, "Alpha").getPath());
        ListMediaFilesActivity list = Robolectric.buildActivity(ListMediaFilesActivity.class, folder).setup().get();
        answer(list, READ, PackageManager.PERMISSION_DENIED);
        AlertDialog deniedAgain = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Dismiss", deniedAgain.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        deniedAgain.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(list.isFinishing());
    }

    @Test
    public void backupToAFileAsksForWritePermissionAndWritesOnceGranted() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(application).denyPermissions(WRITE);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        Uri backup = Uri.parse("content://documents/backup.xml");
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        // Writes the app makes to the picked document land in this in-memory stream, so the
        // exported data can be checked.
        shadowOf(main.getContentResolver()).registerOutputStream(backup, written);
        Toolbar toolbar = main.findViewById(R.id.toolbar);

        toolbar.getMenu().performIdentifierAction(R.id.menu_item_backup, 0);
        // The backup item first opens a document picker for a result; the permission request
        // follows only after the picked uri comes back.
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(backup));
        answer(main, WRITE, PackageManager.PERMISSION_DENIED);
        // A refused write ends the backup without any dialog.
        assertNull(ShadowDialog.getLatestDialog());

        toolbar.getMenu().performIdentifierAction(R.id.menu_item_backup, 0);
        pick = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(backup));
        shadowOf(application).grantPermissions(WRITE);
        answer(main, WRITE, PackageManager.PERMISSION_GRANTED);
        // Once access is granted, the export writes XML containing a Data element and reports
        // success in a dialog titled with bookmarks_exported.
        assertTrue(written.toString("UTF-8").contains("<Data"));
        assertEquals(application.getString(R.string.bookmarks_exported),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
    }

    @Test
    public void controllerGrantsAtOnceOrAfterARequestAndReportsRefusals() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> calls = new ArrayList<>();
        PermissionRestrictedActionController controller = PermissionRestrictedActionController.instanceByActivity(activity,
                new PermissionRestrictedActionController.Delegate() {
                    @Override
                    public void permissionGranted(String permission, boolean permissionRequested) {
                        calls.add("granted " + permissionRequested);
                    }

                    @Override
                    public void permissionDenied(String permission) {
                        calls.add("denied " + permission);
                    }
                });

        // Read access is granted here, so the action runs at once with permissionRequested false
        // and no request is made.
        controller.performReadExternalStorageAction();
        assertNull(shadowOf(activity).getLastRequestedPermission());

        shadowOf(application).denyPermissions(WRITE);
        controller.performWriteExternalStorageAction();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] {WRITE}, request.requestedPermissions);
        String[] asked = request.requestedPermissions;
        // A result for another request code is ignored and adds no call.
        controller.onRequestPermissionsResult(request.requestCode + 1, asked, new int[] {PackageManager.PERMISSION_GRANTED});
        controller.onRequestPermissionsResult(request.requestCode, asked, new int[] {PackageManager.PERMISSION_GRANTED});
        controller.onRequestPermissionsResult(request.requestCode, asked, new int[] {PackageManager.PERMISSION_DENIED});
        // An empty results array counts as a refusal.
        controller.onRequestPermissionsResult(request.requestCode, asked, new int[0]);
        // The system cancelled the request: both arrays come empty.
        controller.onRequestPermissionsResult(request.requestCode, new String[0], new int[0]);

        shadowOf(application).grantPermissions(WRITE);
        controller.performWriteExternalStorageAction();
        // Six calls in order: granted at once; granted after the request; three refusals that all
        // name WRITE, even when the arrays are empty; then granted at once after the grant.
        assertEquals(List.of("granted false", "granted true", "denied " + WRITE, "denied " + WRITE, "denied " + WRITE,
                "granted false"), calls);
    }

    /** Answers the screen's pending permission request the way the system does. */
    private static Intent answer(Activity activity, String permission, int result) throws Exception {
        // Idles first so that the screen's pending request has been started.
        idle();
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Each request must ask for exactly this one permission.
        assertArrayEquals(new String[] {permission}, request.getStringArrayExtra(PERMISSION_NAMES));
        // The answer goes back as an activity result holding the names and results extras, the
        // form the platform's Activity turns into onRequestPermissionsResult.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(PERMISSION_NAMES, new String[] {permission})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {result}));
        idle();
        return request;
    }
}
