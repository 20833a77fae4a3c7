/*
 * Tests the bookmark group as plain Java, without Robolectric. Adding keeps members in ascending
 * position order, ignores null and repeats, and links each member back to the group. Removing
 * unlinks only real members and leaves getBookmarks null once the group is empty.
 */
package com.pritetra.ragtimevideobookmarker.model;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

public class BookmarkGroupTest {

    /**
     * Builds a bookmark whose only set field is its position, the key the group sorts by.
     */
    private static Bookmark at(int position) {
        Bookmark bookmark = new Bookmark();
        bookmark.setPosition(position);
        return bookmark;
    }

    @Test
    public void addKeepsMembersSortedByPositionOnceEachAndLinksThem() {
        BookmarkGroup group = new BookmarkGroup();
        Bookmark late = at(3000), early = at(1000), middle = at(2000);
        group.addBookmark(late);
        group.addBookmark(early);
        group.addBookmark(middle);
        // early is added a second time and null once, and the expected array shows that neither
        // adds an entry.
        group.addBookmark(early);
        group.addBookmark(null);
        assertArrayEquals(new Bookmark[] {early, middle, late}, group.getBookmarks());
        assertSame(group, middle.getGroup());
    }

    @Test
    public void removeKeepsOrderUnlinksOnlyMembersAndLeavesNullWhenEmpty() {
        BookmarkGroup group = new BookmarkGroup();
        Bookmark a = at(1), b = at(2), c = at(3), d = at(4);
        for (Bookmark bookmark : new Bookmark[] {a, b, c, d}) {
            group.addBookmark(bookmark);
        }
        BookmarkGroup other = new BookmarkGroup();
        Bookmark stranger = at(2);
        other.addBookmark(stranger);

        group.removeBookmark(b);
        // stranger has the same position 2 as b but belongs to other, so removal must match the
        // object, not the position.
        group.removeBookmark(stranger);
        assertArrayEquals(new Bookmark[] {a, c, d}, group.getBookmarks());
        assertNull(b.getGroup());
        assertSame(other, stranger.getGroup());

        group.removeBookmark(d);
        group.removeBookmark(a);
        group.removeBookmark(c);
        // After the last removal the group reports null, not an empty array.
        assertNull(group.getBookmarks());
    }
}
