/*
 * Lists the video files in the MediaStore that a subclass accepts, sorted by title. The list UI,
 * the loading and the permission handling live in a ListMediaFilesUIDelegate that calls back into
 * loadMediaFiles, and this fragment forwards its lifecycle events to that delegate.
 */
package com.pritetra.ragtimevideobookmarker.view;

import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;

import com.pritetra.ragtimevideobookmarker.R;
import com.pritetra.ragtimevideobookmarker.util.MediaFileNameComparator;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

abstract class AbstractListMediaFilesFragment
    extends HasParentFragment
{
    private final ListMediaFilesUIDelegate _listMediaFilesUIDelegate;

    public AbstractListMediaFilesFragment() {
        super();

        // The delegate's one hook, loadMediaFiles, is routed to this fragment's own query below.
        _listMediaFilesUIDelegate = new ListMediaFilesUIDelegate(this) {
            @Override
            protected MediaFile[] loadMediaFiles() {
                return AbstractListMediaFilesFragment.this.loadMediaFiles();
            }
        }; // end anonymous ListMediaFilesUIDelegate
    } // end constructor

    protected abstract boolean isMediaFileMatch(File file);

    final MediaFile[] loadMediaFiles() {
        ArrayList<MediaFile> mediaFileList = new ArrayList<MediaFile>(100);

        String[] mediaStoreColumns = {
                MediaStore.Video.Media._ID,
                MediaStore.Video.Media.DATA,
                MediaStore.Video.Media.TITLE
        }; // end mediaStoreColumns array

        // Asks for every external video row, with no selection or sort order, returning id, file
        // path and title. managedQuery leaves the cursor under the activity's management, so it is
        // not closed here.
        Cursor cur = getActivity().managedQuery(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                mediaStoreColumns, null, null, null);
        int count = cur.getCount();
        int indexDataColumn = cur.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
        int indexIdColumn = cur.getColumnIndexOrThrow(MediaStore.Video.Media._ID);
        int indexTitleColumn = cur.getColumnIndexOrThrow(MediaStore.Video.Media.TITLE);

        // The set is presized to the row count and holds every path seen so far, so duplicate rows
        // produce one entry.
        Set<String> mediaFilePathSet = new HashSet<>(count);
        for (int i = 0; i < count; ++i) {
            cur.moveToPosition(i);
            String filePath = cur.getString(indexDataColumn);
            // Null, empty and repeated paths are skipped; for example, rows "/a.mp4", "" and
            // "/a.mp4" yield at most one file.
            if (filePath != null && filePath.length() > 0 && !(mediaFilePathSet.contains(filePath))) {
                mediaFilePathSet.add(filePath);
                // The path is recorded before the subclass test, so a rejected path is not tested
                // again if it repeats.
                File file = new File(filePath);
                if (isMediaFileMatch(file)) {
                    MediaFile mediaFile = new MediaFile();
                    // The stored path is the absolute form of the File, and the display name comes
                    // from the title column, not from the path.
                    mediaFile.setFilePath(file.getAbsolutePath());
                    String fileName = cur.getString(indexTitleColumn);
                    mediaFile.setFileName(fileName);
                    int mediaId = cur.getInt(indexIdColumn);
                    mediaFile.setMediaId(mediaId);
                    mediaFileList.add(mediaFile);
                } // end if media file matched
            } // end if got valid filePath
        } // end for each item

        MediaFile[] mediaFiles = mediaFileList.toArray(new MediaFile[mediaFileList.size()]);

        if (mediaFiles.length > 1) {
            // Sort the media files by fileName ascending, ignoring case; a row without a title
            // sorts first.
            Arrays.sort(mediaFiles, new MediaFileNameComparator());
        } // end if need to sort

        return mediaFiles;
    } // end loadMediaFiles method

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retained, so this onCreate and the delegate's run once per fragment rather than once per
        // activity.
        setRetainInstance(true);

        _listMediaFilesUIDelegate.onCreate(savedInstanceState);
    } // end onCreate method

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults)
    {
        _listMediaFilesUIDelegate.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onDestroy() {
        _listMediaFilesUIDelegate.onDestroy();
        super.onDestroy();
    } // end onDestroy method

    @Override
    public void onDestroyView() {
        _listMediaFilesUIDelegate.onDestroyView();
        super.onDestroyView();
    } // end onDestroyView method

    @Override
    protected void onCreateViewImpl(View v, Bundle savedInstanceState) {
        super.onCreateViewImpl(v, savedInstanceState);

        // The delegate receives the view after the parent's onCreateViewImpl has run.
        _listMediaFilesUIDelegate.onCreateView(v);
    } // end onCreateViewImpl method

    @Override
    protected int getViewLayoutResourceId() {
        return R.layout.files_media_list_with_toolbar;
    } // end getViewLayoutResourceId method
} // end class AbstractListMediaFilesFragment
