package com.pritetra.ragtimevideobookmarker.backupandrestore.controllers;

import static com.pritetra.ragtimevideobookmarker.backupandrestore.model.BackupBookmarksFileConstants.ATTR_FILE_PATH;
import static com.pritetra.ragtimevideobookmarker.backupandrestore.model.BackupBookmarksFileConstants.ATTR_GROUP;
import static com.pritetra.ragtimevideobookmarker.backupandrestore.model.BackupBookmarksFileConstants.ATTR_NAME;
import static com.pritetra.ragtimevideobookmarker.backupandrestore.model.BackupBookmarksFileConstants.ATTR_POSITION;
import static com.pritetra.ragtimevideobookmarker.backupandrestore.model.BackupBookmarksFileConstants.TAG_BOOKMARK;
import static com.pritetra.ragtimevideobookmarker.backupandrestore.model.BackupBookmarksFileConstants.TAG_BOOKMARKS;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.pritetra.ragtimevideobookmarker.backupandrestore.model.BBFBookmark;
import com.pritetra.ragtimevideobookmarker.backupandrestore.model.BBFBookmarkContainer;
import com.pritetra.ragtimevideobookmarker.backupandrestore.model.BackupBookmarksFileData;

import java.util.Collection;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler that builds BackupBookmarksFileData, with each Bookmarks element opening a container
 * for the Bookmark elements that follow it.
 */
public class ReadBackupBookmarksFileContentHandler extends DefaultHandler {

    private final BackupBookmarksFileData _data = new BackupBookmarksFileData();
    private BBFBookmarkContainer _currentBookmarkContainer;

    @NonNull
    public BackupBookmarksFileData getData() {
        return _data;
    }

    /**
     * Receive notification of the start of an XML Element.
     *
     * @param uri        The Namespace URI, or the empty string if the element has no Namespace URI.
     * @param localName  The local name (without prefix), or the empty string if Namespace
     *                   processing is not being performed.
     * @param qName      The qualified XML 1.0 name (with prefix), or the empty string if qualified
     *                   names are not available.
     * @param attributes The attributes attached to the element. If there are no attributes, it shall
     *                   be an empty Attributes object.
     * @throws SAXException Any SAX exception, possibly wrapping another exception.
     */
    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes)
            throws SAXException {

        // Matches on localName, so the parser must have namespace processing on; otherwise
        // localName is empty and no element matches.
        if (TAG_BOOKMARKS.equals(localName)) {
            handleBookmarksTag(attributes);
        } else if (TAG_BOOKMARK.equals(localName)) {
            handleEachBookmarkTag(attributes);
        }
    }

    private void handleBookmarksTag(Attributes attributes) {
        String filePathAttr = attributes.getValue(ATTR_FILE_PATH);

        // A Bookmarks element with a missing or empty filePath is ignored, and the previous
        // container stays current.
        if (filePathAttr != null && filePathAttr.length() > 0) {
            BBFBookmarkContainer container = new BBFBookmarkContainer(filePathAttr);
            this._data.addBookmarkContainer(container);
            _currentBookmarkContainer = container;
        }

    }

    /**
     * Bookmarks that appear before any valid Bookmarks element are dropped, as are those missing a
     * name or a valid position.
     */
    private void handleEachBookmarkTag(Attributes attributes) {
        BBFBookmarkContainer container = _currentBookmarkContainer;
        if (container != null) {
            String name = attributes.getValue(ATTR_NAME);
            Integer position = getPositionFromBookmarkElement(attributes);
            if (name != null && position != null) {
                BBFBookmark bookmark = new BBFBookmark(name, position);
                checkAssignGroupToBookmark(attributes, bookmark);
                container.addBookmark(bookmark);
            }
        }
    }

    private static void checkAssignGroupToBookmark(
            @NonNull Attributes attributes, @NonNull BBFBookmark bookmark) {
        // Whitespace is trimmed, so a group of only spaces is treated as having no group.
        String value = attributes.getValue(ATTR_GROUP);
        if (value != null) {
            value = value.trim();
        }
        if (value != null && value.length() > 0) {
            bookmark.setGroup(value);
        }
    }

    /**
     * Returns null for a missing, empty or non-numeric value, or one outside the int range, so the
     * bookmark is skipped instead of the parse failing.
     */
    @Nullable
    private static Integer getPositionFromBookmarkElement(@NonNull Attributes attributes) {
        String attrVal = attributes.getValue(ATTR_POSITION);
        if (attrVal != null && attrVal.length() > 0) {
            try {
                return Integer.parseInt(attrVal);
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    /**
     * Receive notification of the end of the document.
     *
     * @throws SAXException Any SAX exception, possibly wrapping another exception.
     */
    @Override
    public void endDocument() throws SAXException {
        // Containers left without bookmarks are removed here, so getData returns pruned data only
        // after parsing has finished.
        _currentBookmarkContainer = null;
        _data.finalizeData();
    }

    @NonNull
    public Collection<BBFBookmarkContainer> getFilePathNotExistsBookmarkContainers() {
        return _data.getFilePathNotExistsBookmarkContainers();
    }

    public void restoreFromBackup(@NonNull Context context) {
        _data.restoreFromBackup(context);
    }
}
