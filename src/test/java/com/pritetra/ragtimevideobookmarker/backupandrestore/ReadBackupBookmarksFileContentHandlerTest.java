/*
 * Parses a hand-built backup XML with the content handler through a namespace-aware SAX parser,
 * then checks two results. The first is the list of containers whose file path does not exist. The
 * second is what restoreFromBackup stores and reports in its dialog. The XML mixes a bookmark
 * outside any container, malformed positions, a missing name, blank and padded groups, an empty
 * file path and containers for missing files. The expected strings therefore pin down which
 * entries survive.
 */
package com.pritetra.ragtimevideobookmarker.backupandrestore;

import com.pritetra.ragtimevideobookmarker.TestSupport;
import com.pritetra.ragtimevideobookmarker.backupandrestore.controllers.ReadBackupBookmarksFileContentHandler;
import com.pritetra.ragtimevideobookmarker.backupandrestore.model.BBFBookmarkContainer;
import com.pritetra.ragtimevideobookmarker.model.Bookmark;
import com.pritetra.ragtimevideobookmarker.util.BookmarkDatabaseHelper;
import com.pritetra.ragtimevideobookmarker.view.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.xml.sax.InputSource;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class ReadBackupBookmarksFileContentHandlerTest extends TestSupport {

    @Test
    public void keepsOnlyWellFormedBookmarksInsideAContainerAndPrunesEmptyContainers() throws Exception {
        String kept = video("A/kept.mp4").getAbsolutePath();
        // Built under the media root but never created, so this path is missing on disk.
        String missing = mediaRoot + "/gone/missing.mp4";
        String xml = "<Data>"
                + "<Bookmark name='Orphan' position='1'/>"
                + "<Bookmarks filePath='" + kept + "'>"
                + "<Bookmark name='Good' position='10' group='  Parts  '/>"
                + "<Bookmark name='Blank' position='20' group='   '/>"
                + "<Bookmark name='Word' position='ten'/>"
                + "<Bookmark name='Huge' position='99999999999'/>"
                + "<Bookmark name='Empty' position=''/>"
                + "<Bookmark position='30'/>"
                + "</Bookmarks>"
                + "<Bookmarks filePath=''><Bookmark name='StillKept' position='40'/></Bookmarks>"
                + "<Bookmarks filePath='" + mediaRoot + "/gone/pruned.mp4'><Bookmark name='Bad' position='x'/></Bookmarks>"
                + "<Bookmarks filePath='" + missing + "'><Bookmark name='Lost' position='5'/></Bookmarks>"
                + "</Data>";
        ReadBackupBookmarksFileContentHandler handler = new ReadBackupBookmarksFileContentHandler();
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(true);
        factory.newSAXParser().parse(new InputSource(new StringReader(xml)), handler);

        List<String> missingPaths = new ArrayList<>();
        for (BBFBookmarkContainer container : handler.getFilePathNotExistsBookmarkContainers()) {
            missingPaths.add(container.getFilePath());
        }
        // Only the container that holds a well-formed bookmark and points at a missing file is
        // reported.
        assertEquals("[" + missing + "]", missingPaths.toString());

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        handler.restoreFromBackup(activity);
        // Three are added: Good, Blank and StillKept. Orphan sits outside a container, Word, Huge
        // and Empty carry rejected positions, and the nameless one has no name. Lost belongs to
        // the one skipped missing file.
        assertEquals("3 bookmarks added\n1 missing video files skipped",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        BookmarkDatabaseHelper db = BookmarkDatabaseHelper.get(application);
        StringBuilder stored = new StringBuilder();
        // StillKept came from the container with an empty filePath, yet it is expected among
        // kept's bookmarks too.
        for (Bookmark bookmark : db.getBookmarks(kept)) {
            stored.append(bookmark.getName()).append('@').append(bookmark.getPosition())
                    .append('[').append(db.getBookmarkGroupName(bookmark.getId())).append("] ");
        }
        // Group names come back trimmed ("  Parts  " becomes "Parts"), and an all-blank group
        // gives no group at all, read back as null.
        assertEquals("Good@10[Parts] Blank@20[null] StillKept@40[null]", stored.toString().trim());
    }
}
