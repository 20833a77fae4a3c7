/*
 * Names the XML elements and attributes of the backup file: Bookmarks carries filePath, and each
 * Bookmark carries name, position and group.
 */
package com.pritetra.ragtimevideobookmarker.backupandrestore.model;

public interface BackupBookmarksFileConstants {

    String TAG_DATA = "Data";

    String TAG_BOOKMARKS = "Bookmarks";
    String ATTR_FILE_PATH = "filePath";

    String TAG_BOOKMARK = "Bookmark";
    String ATTR_NAME = "name";
    String ATTR_POSITION = "position";
    String ATTR_GROUP = "group";

}
