/*
 * Holds one bookmark read from a backup file (its name, its playback position and an optional
 * group) and writes it into the bookmark database on restore. It is Parcelable so it can travel
 * inside a BBFBookmarkContainer. Its container calls restoreFromBackup, and each outcome is
 * counted in the shared BackupBookmarksFileData.
 */
package com.pritetra.ragtimevideobookmarker.backupandrestore.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import com.pritetra.ragtimevideobookmarker.model.Bookmark;
import com.pritetra.ragtimevideobookmarker.util.BookmarkDatabaseHelper;

public class BBFBookmark implements Parcelable {

    private final String _name;
    private final int _position;
    /**
     * Null when the backup gave no group, and then restore assigns none.
     */
    private String _group;

    public void setGroup(String group) {
        this._group = group;
    }

    @SuppressWarnings("unused")
    public String getName() {
        return _name;
    }

    public BBFBookmark(String name, int position) {
        _name = name;
        _position = position;
    }

    /**
     * Reads the fields in the same order that writeToParcel writes them. Changing either method
     * alone would shift the fields.
     */
    protected BBFBookmark(Parcel in) {
        _name = in.readString();
        _position = in.readInt();
        _group = in.readString();
    }

    public static final Creator<BBFBookmark> CREATOR = new Creator<BBFBookmark>() {
        @Override
        public BBFBookmark createFromParcel(Parcel in) {
            return new BBFBookmark(in);
        }

        @Override
        public BBFBookmark[] newArray(int size) {
            return new BBFBookmark[size];
        }
    };

    /**
     * Looks for a bookmark with the same file path, name and position. If there is none, it
     * inserts one and counts it as added; otherwise it counts a skip. In both cases a resolved
     * group is applied, so an existing bookmark still takes its group from the backup.
     */
    public void restoreFromBackup(
            @NonNull Context context,
            @NonNull String filePath,
            @NonNull BBFBookmarkContainer bookmarkContainer,
            @NonNull BackupBookmarksFileData data) {

        BookmarkDatabaseHelper databaseHelper = BookmarkDatabaseHelper.get(context);
        // The group is found or created before the lookup, even when the bookmark is then skipped.
        Long groupId = bookmarkContainer.ensureGroupIdByGroupName(context, this._group);
        Long bookmarkId = databaseHelper.getBookmarkIdByFilePathNameAndPosition(
                filePath, this._name, this._position);
        if (bookmarkId == null) {
            Bookmark bookmark = new Bookmark();
            bookmark.setName(_name);
            bookmark.setFilePath(filePath);
            bookmark.setPosition(_position);
            databaseHelper.insertBookmark(bookmark, filePath);
            // The id is read back from the Bookmark after the insert. A null id skips the group
            // update below.
            bookmarkId = bookmark.getId();
            data.incrementAddedBookmarkCount();
        } else {
            data.incrementSkippedExistingBookmarkCount();
        }
        if (groupId != null && bookmarkId != null) {
            databaseHelper.updateSingleBookmarkGroup(bookmarkId, groupId);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(_name);
        dest.writeInt(_position);
        dest.writeString(_group);
    }
}
