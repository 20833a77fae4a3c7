/*
 * Lists the media files recorded as recently used, reusing a shared list UI delegate for loading
 * and display. The delegate's loading hook calls loadMediaFiles, which reads recent paths from the
 * bookmark database and resolves each to a MediaFile, and lifecycle and permission-result
 * callbacks are forwarded to the delegate. On start, once a load has finished, the fragment runs
 * the read-external-storage action through the permission controller, and a grant restarts the
 * loader so the list is rebuilt.
 */
package com.pritetra.ragtimevideobookmarker.view;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pritetra.ragtimesoftcommonlib.PermissionRestrictedActionController;
import com.pritetra.ragtimevideobookmarker.R;
import com.pritetra.ragtimevideobookmarker.util.AppPermissionRestrictedActionController;
import com.pritetra.ragtimevideobookmarker.util.BookmarkDatabaseHelper;
import com.pritetra.ragtimevideobookmarker.util.MediaUtil;

import java.util.ArrayList;
import java.util.List;

public class RecentMediaFilesFragment extends Fragment implements PermissionRestrictedActionController.Delegate {
    /**
     * The delegate supplies the list UI; this override only routes its loading hook to the
     * fragment's own loadMediaFiles.
     */
    private final ListMediaFilesUIDelegate _listMediaFilesUIDelegate = new ListMediaFilesUIDelegate(this) {
        @Override
        protected MediaFile[] loadMediaFiles() {
            return RecentMediaFilesFragment.this.loadMediaFiles();
        }
    };

    private final AppPermissionRestrictedActionController _permissionRestrictedActionController = new AppPermissionRestrictedActionController(this, this);

    MediaFile[] loadMediaFiles() {
        final FragmentActivity activity = getActivity();
        final BookmarkDatabaseHelper db = BookmarkDatabaseHelper.get(activity);
        final String[] recentMediaFilePaths = db.getRecentMediaFilePaths();
        // Null, not an empty array, comes back both when the database has no recent paths and when
        // none resolve, for example paths a and b that both give null from MediaUtil.
        if (recentMediaFilePaths != null && recentMediaFilePaths.length > 0) {
            final List<MediaFile> recentMediaFileList = new ArrayList<>(recentMediaFilePaths.length);
            for (final String filePath : recentMediaFilePaths) {
                final MediaFile mediaFile = MediaUtil.getMediaFileForFilePath(activity, filePath);
                // Paths that cannot be resolved to a MediaFile are dropped, so the result can be
                // shorter than the path list.
                if (mediaFile != null) {
                    recentMediaFileList.add(mediaFile);
                }
            }
            if (!recentMediaFileList.isEmpty()) {
                return recentMediaFileList.toArray(new MediaFile[recentMediaFileList.size()]);
            }
        }
        return null;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        _listMediaFilesUIDelegate.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        _listMediaFilesUIDelegate.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        _listMediaFilesUIDelegate.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onDestroyView() {
        _listMediaFilesUIDelegate.onDestroyView();
        super.onDestroyView();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs only once the delegate reports a finished load; a grant then reaches
        // permissionGranted, which restarts the loader so a return to this fragment reloads the
        // list.
        if (_listMediaFilesUIDelegate.isLoadFinished()) {
            _permissionRestrictedActionController.performReadExternalStorageAction();
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup parent, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.files_media_list, parent, false);
        _listMediaFilesUIDelegate.onCreateView(view);
        // Called after onCreateView so the delegate already has the inflated view when the empty
        // message is set.
        _listMediaFilesUIDelegate.setEmptyViewMessage(R.string.no_recent_videos);
        return view;
    }

    @Override
    public void permissionGranted(final String permission, final boolean wasRuntimePermissionRequest) {
        _listMediaFilesUIDelegate.restartLoader();
    }

    @Override
    public void permissionDenied(final String permission) {}
}
