/*
 * Tests the record of deleted items. A bookmark recorded while it is still in a group goes back
 * into that group, in position order, when prepareForUndelete runs. A bookmark that had no group
 * stays loose, and an empty record has neither bookmarks nor groups.
 */
package com.pritetra.ragtimevideobookmarker.model;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class DeletedBookmarkItemsInfoTest {

    @Test
    public void undeletePutsEachBookmarkBackIntoItsFormerGroupOnce() {
        BookmarkGroup group = new BookmarkGroup();
        Bookmark a = new Bookmark(), b = new Bookmark(), loose = new Bookmark();
        a.setPosition(1);
        b.setPosition(2);
        group.addBookmark(a);
        group.addBookmark(b);

        DeletedBookmarkItemsInfo info = new DeletedBookmarkItemsInfo();
        // Recorded before removal, while b still links to group. The order matters, because
        // removeBookmark clears that link.
        info.addBookmark(b);
        group.removeBookmark(b);
        info.addBookmark(loose);
        info.prepareForUndelete();
        // Called twice, yet b appears only once, so a repeat call adds nothing.
        info.prepareForUndelete();

        assertArrayEquals(new Bookmark[] {a, b}, group.getBookmarks());
        assertSame(group, b.getGroup());
        assertNull(loose.getGroup());
    }

    @Test
    public void emptyOnlyWithNeitherBookmarksNorGroups() {
        DeletedBookmarkItemsInfo info = new DeletedBookmarkItemsInfo();
        assertTrue(info.isEmpty());
        // One empty group alone is enough to make the record non-empty.
        info.addGroup(new BookmarkGroup());
        assertFalse(info.isEmpty());
    }
}
