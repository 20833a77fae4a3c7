/*
 * Runs the database helper against a real SQLite file under Robolectric. One test covers excluded
 * folders: lookups match whole paths, duplicates are stored, the list comes back ascending, and
 * including a folder removes every copy. The other test writes a version 1 database by hand and
 * opens it through the helper. It expects recent media to work afterwards and the old bookmark to
 * stay readable.
 */
package com.pritetra.ragtimevideobookmarker.util;

import android.database.sqlite.SQLiteDatabase;

import com.pritetra.ragtimevideobookmarker.TestSupport;
import com.pritetra.ragtimevideobookmarker.view.MediaFolder;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class BookmarkDatabaseSchemaTest extends TestSupport {

    private static MediaFolder folder(String path) {
        MediaFolder folder = new MediaFolder();
        folder.setFolderPath(path);
        return folder;
    }

    @Test
    public void excludedFoldersMatchExactPathsAndIncludeRemovesEveryDuplicate() {
        BookmarkDatabaseHelper db = BookmarkDatabaseHelper.get(application);
        // A table with no rows yields null, not an empty array.
        assertNull(db.getExcludedFolderPaths());
        db.excludeFolder(folder("/m/b"));
        db.excludeFolder(folder("/m/a"));
        db.excludeFolder(folder("/m/a"));
        assertTrue(db.isExcludedFolder("/m/a"));
        // A subfolder of an excluded folder does not count as excluded.
        assertFalse(db.isExcludedFolder("/m/a/sub"));
        assertArrayEquals(new String[] {"/m/a", "/m/a", "/m/b"}, db.getExcludedFolderPaths());
        db.includeFolder(folder("/m/a"));
        assertArrayEquals(new String[] {"/m/b"}, db.getExcludedFolderPaths());
    }

    @Test
    public void versionOneDatabaseGainsRecentMediaAndKeepsItsBookmarks() {
        // Uses the file name the helper opens. TestSupport has already cleared the helper
        // singleton, so get() below opens this file fresh.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(application.getDatabasePath("bookmarks.sqlite"), null);
        old.execSQL("create table bookmark_group (_id integer primary key autoincrement, expanded integer, file_path varchar(255), name varchar(255))");
        old.execSQL("create table bookmark (_id integer primary key autoincrement, file_path varchar(255), name varchar(255), position integer, bookmark_group integer)");
        old.execSQL("create table exclude_folder (_id integer primary key autoincrement, file_path varchar(255))");
        old.execSQL("insert into bookmark (file_path, name, position) values ('/v/a.mp4', 'Start', 10)");
        // Version 1 has no recent-media table, so adding recent media below only works after the
        // helper upgrades the file on open.
        old.setVersion(1);
        old.close();

        BookmarkDatabaseHelper db = BookmarkDatabaseHelper.get(application);
        db.addRecentMedia("/v/a.mp4");
        assertArrayEquals(new String[] {"/v/a.mp4"}, db.getRecentMediaFilePaths());
        // The bookmark inserted before the upgrade is still listed.
        assertArrayEquals(new String[] {"/v/a.mp4"}, db.getBookmarkedVideoPaths());
    }
}
