/*
 * Gathers the backed-up bookmarks that belong to one video file path and restores them together.
 * The SAX handler creates one container for each Bookmarks element that has a file path and adds
 * that element's bookmarks to it. BackupBookmarksFileData drops containers that have no bookmarks
 * and then calls restoreFromBackup. That method passes this container to each BBFBookmark so the
 * bookmark can resolve group names under the same file path. Whether the file exists on the device
 * decides if anything here is restored at all.
 */
package com.pritetra.ragtimevideobookmarker.backupandrestore.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.pritetra.ragtimevideobookmarker.model.BookmarkGroup;
import com.pritetra.ragtimevideobookmarker.util.BookmarkDatabaseHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;

@SuppressWarnings("unused")
public class BBFBookmarkContainer implements Parcelable {

    private final String _filePath;
    /**
     * The capacity of 100 is only a size hint; the list grows as needed.
     */
    private final Collection<BBFBookmark> _bookmarkCollection = new ArrayList<>(100);

    public BBFBookmarkContainer(String filePath) {
        _filePath = filePath;
    }

    protected BBFBookmarkContainer(Parcel in) {
        _filePath = in.readString();
        // Each entry written by writeToParcel is cast back to BBFBookmark, so the array must hold
        // only those.
        Parcelable[] parcelArray = in.readParcelableArray(this.getClass().getClassLoader());
        for (Parcelable parcelableItem : parcelArray) {
            BBFBookmark bookmark = (BBFBookmark) parcelableItem;
            _bookmarkCollection.add(bookmark);
        }
    }

    public static final Creator<BBFBookmarkContainer> CREATOR = new Creator<BBFBookmarkContainer>() {
        @Override
        public BBFBookmarkContainer createFromParcel(Parcel in) {
            return new BBFBookmarkContainer(in);
        }

        @Override
        public BBFBookmarkContainer[] newArray(int size) {
            return new BBFBookmarkContainer[size];
        }
    };

    public void addBookmark(BBFBookmark bookmark) {
        _bookmarkCollection.add(bookmark);
    }

    /**
     * Checks the device on every call, so the answer can change between the missing-file report
     * and the restore.
     */
    public boolean isFilePathExists() {
        File fileVideo = new File(_filePath);
        return fileVideo.exists();
    }

    @NonNull
    public String getFilePath() {
        return _filePath;
    }

    public BBFBookmark[] toBookmarkArray() {
        BBFBookmark[] bookmarks = new BBFBookmark[_bookmarkCollection.size()];
        return _bookmarkCollection.toArray(bookmarks);
    }

    public boolean hasBookmarks() {
        return !this._bookmarkCollection.isEmpty();
    }

    /**
     * A container whose file is missing, or that has no bookmarks, adds one to the skipped-file
     * count. For example, five bookmarks for a missing file add 1, not 5.
     */
    public void restoreFromBackup(@NonNull Context context, @NonNull BackupBookmarksFileData data) {
        if (isFilePathExists() && !this._bookmarkCollection.isEmpty()) {
            for (BBFBookmark bookmarkItem : this._bookmarkCollection) {
                bookmarkItem.restoreFromBackup(context, _filePath, this, data);
            }
        } else {
            data.incrementSkippedNonExistsVideoFileCount();
        }
    }

    /**
     * Returns null for a null name. Otherwise it finds the group with that name under this file
     * path, or inserts one and returns its new id. Later bookmarks that name the same group find
     * the one inserted by the first.
     */
    @Nullable
    public Long ensureGroupIdByGroupName(@NonNull Context context, @Nullable String groupName) {
        Long groupId = null;
        if (groupName != null) {
            BookmarkDatabaseHelper bdh = BookmarkDatabaseHelper.get(context);
            groupId = bdh.getBookmarkGroupIdByFilePathAndName(_filePath, groupName);
            if (groupId == null) {
                BookmarkGroup group = new BookmarkGroup();
                group.setName(groupName);
                bdh.insertBookmarkGroup(group, _filePath);
                groupId = group.getId();
            }
        }
        return groupId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(_filePath);
        // Written as a parcelable array, which the parcel constructor reads back with
        // readParcelableArray.
        dest.writeParcelableArray(toBookmarkArray(), flags);
    }
}
