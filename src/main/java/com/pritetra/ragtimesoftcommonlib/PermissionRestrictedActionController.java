/*
 * Runs an action only while one runtime permission is held, and asks the system for the permission
 * when it is missing, for either a support-library Fragment or a plain Activity. The two factories
 * pick a CompatDelegate that sends context lookups, permission requests and finishing to the
 * matching host. performAction either reports a grant to the caller's Delegate at once or issues a
 * request. The host must then pass its onRequestPermissionsResult to this object, which reports
 * grant or denial through the same Delegate. _permissionRequested and _requestedPermission carry
 * state from the request to that callback.
 */
package com.pritetra.ragtimesoftcommonlib;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;

public class PermissionRestrictedActionController {

    /**
     * Lets the rest of the class make the same calls whether the host is a Fragment or an
     * Activity.
     */
    private interface CompatDelegate {

        @NonNull Context getActivity();

        void requestPermissions(@NonNull String[] permissions, int requestCode);

        void finishActivity(@NonNull Context activity);
    }

    /**
     * Every request this class makes uses this code, and onRequestPermissionsResult ignores
     * results carrying any other code.
     */
    private static final int REQUEST_PERMISSION = 1;

    private final CompatDelegate _compatDelegate;
    private final Delegate _delegate;

    /**
     * Becomes true once performAction has issued a system request, so the Delegate can tell a
     * grant that came through the prompt from one that was already held.
     */
    private boolean _permissionRequested = false;

    /**
     * The permission of the latest request, reported when the system cancels that request.
     */
    private String _requestedPermission;

    /**
     * Receives the outcome of performAction. The flag in permissionGranted is false when the
     * permission was already held and true after a request was made.
     */
    public interface Delegate {

        void permissionGranted(@NonNull String permission, boolean permissionRequested);

        void permissionDenied(@NonNull String permission);
    }

    /**
     * Private, so callers can only build an instance through the two factories below.
     */
    private PermissionRestrictedActionController(
            @NonNull Delegate delegate, @NonNull CompatDelegate compatDelegate) {

        _delegate = delegate;
        _compatDelegate = compatDelegate;
    }

    /**
     * Requests go through the Fragment, so that Fragment's onRequestPermissionsResult gets the
     * result and must forward it here.
     */
    @NonNull
    @SuppressWarnings("unused")
    public static PermissionRestrictedActionController instanceByV4Fragment(
            @NonNull Fragment fragment, @NonNull Delegate delegate) {

        return new PermissionRestrictedActionController(delegate, new V4CompatDelegate(fragment));

    }

    /**
     * Requests go through ActivityCompat, so the Activity's own onRequestPermissionsResult must
     * forward the result here.
     */
    @NonNull
    @SuppressWarnings("unused")
    public static PermissionRestrictedActionController instanceByActivity(
            @NonNull Activity activity, @NonNull Delegate delegate) {

        return new PermissionRestrictedActionController(delegate, new ActivityCompatDelegate(activity));
    }

    @SuppressWarnings("unused")
    public void performReadExternalStorageAction() {
        performAction(Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    @SuppressWarnings("unused")
    public void performWriteExternalStorageAction() {
        performAction(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @SuppressWarnings("WeakerAccess")
    public void performAction(@NonNull String permission) {
        Context activity = getActivity();
        // Cleared before the check, so a grant reported directly below never carries a true flag
        // left from an earlier call.
        _permissionRequested = false;
        if (ContextCompat.checkSelfPermission(activity,
                permission)
                != PackageManager.PERMISSION_GRANTED) {
            _requestedPermission = permission;
            _compatDelegate.requestPermissions(new String[]{permission}, REQUEST_PERMISSION);
            // The result arrives later through the host callback, which passes this flag on to
            // permissionGranted.
            _permissionRequested = true;
            return;
        }
        _delegate.permissionGranted(permission, _permissionRequested);
    }

    public void onRequestPermissionsResult(
            int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Results with any other request code reach neither Delegate method.
        if (requestCode == REQUEST_PERMISSION) {
            // Each request asks for exactly one permission, so only the first entry is read; a
            // cancelled request forwards empty arrays and names the one that was asked for.
            String permission = permissions.length > 0 ? permissions[0] : _requestedPermission;
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                _delegate.permissionGranted(permission, _permissionRequested);
                return;
            }
            _delegate.permissionDenied(permission);
        }
    }

    /**
     * The host context is looked up again on every call. For a Fragment host this is whatever
     * Fragment.getActivity returns at that moment.
     */
    @NonNull
    Context getActivity() {
        return _compatDelegate.getActivity();
    }

    /**
     * Shows a dialog that can't be closed with back or an outside tap, so the user has to choose.
     * Dismiss finishes the host activity, and ask-me-again runs the caller's action.
     */
    @SuppressWarnings("WeakerAccess")
    public final void showPermissionDeniedDialog(
            @StringRes int promptMessageResourceId,
            @NonNull final Runnable askMeAgainAction) {

        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.permission_denied)
                .setMessage(promptMessageResourceId)
                .setNegativeButton(R.string.dismiss, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // The activity is looked up when the button is clicked, not when the
                        // dialog was built.
                        _compatDelegate.finishActivity(getActivity());
                    }
                })
                .setCancelable(false)
                .setNeutralButton(R.string.ask_me_again, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        askMeAgainAction.run();
                    }
                })
                .create()
                .show();
    }

    /**
     * The cast in finishActivity holds because a support Fragment's getActivity is declared to
     * return a FragmentActivity.
     */
    private static class V4CompatDelegate implements CompatDelegate {

        private final Fragment _fragment;

        public V4CompatDelegate(@NonNull Fragment fragment) {
            _fragment = fragment;
        }

        @Override
        public void requestPermissions(@NonNull String[] permissions, int requestCode) {
            _fragment.requestPermissions(permissions, requestCode);
        }

        @NonNull
        @Override
        public Context getActivity() {
            return _fragment.getActivity();
        }

        @Override
        public void finishActivity(@NonNull Context activity) {
            ((FragmentActivity) activity).finish();
        }

    }

    private static class ActivityCompatDelegate implements CompatDelegate {

        private final Activity _activity;

        public ActivityCompatDelegate(@NonNull Activity activity) {
            _activity = activity;
        }

        @Override
        public void requestPermissions(@NonNull String[] permissions, int requestCode) {
            ActivityCompat.requestPermissions(_activity, permissions, requestCode);
        }

        @NonNull
        @Override
        public Context getActivity() {
            return _activity;
        }

        @Override
        public void finishActivity(@NonNull Context activity) {
            ((Activity) activity).finish();
        }
    }

}
