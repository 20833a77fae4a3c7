/*
 * Tests two MediaFile comparators by sorting arrays with Arrays.sort and reading back the file
 * paths. The path-list comparator ranks listed paths by their index in the given array and treats
 * unlisted ones, including null and "", as equal. Arrays.sort is stable for objects, so those keep
 * their input order after the listed ones. The name comparator ignores case and puts null and
 * empty names first.
 */
package com.pritetra.ragtimevideobookmarker.util;

import com.pritetra.ragtimevideobookmarker.view.MediaFile;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import static org.junit.Assert.assertEquals;

public class ComparatorsTest {

    /**
     * Uses the same string for path and name, so one argument drives either comparator.
     */
    private static MediaFile file(String pathAndName) {
        MediaFile file = new MediaFile();
        file.setFilePath(pathAndName);
        file.setFileName(pathAndName);
        return file;
    }

    /**
     * Returns the sorted paths as a list string such as "[/a, /b]", so a whole ordering is
     * compared in one assert.
     */
    private static String sorted(Comparator<? super MediaFile> comparator, String... pathsAndNames) {
        MediaFile[] files = new MediaFile[pathsAndNames.length];
        for (int i = 0; i < files.length; i++) {
            files[i] = file(pathsAndNames[i]);
        }
        Arrays.sort(files, comparator);
        List<String> result = new ArrayList<>();
        for (MediaFile file : files) {
            result.add(file.getFilePath());
        }
        return result.toString();
    }

    @Test
    public void filePathOrderPutsListedFilesFirstInListOrderAndKeepsUnlistedOnesAsTheyCame() {
        Comparator<MediaFile> order = new SortMediaFilesByFilePathsComparator(new String[] {"/c", null, "", "/a", "/b", "/c"});
        // "/c" appears twice: its last index (5) counts, so it follows "/a" and "/b".
        assertEquals("[/a, /b, /c, /y, null, /x]", sorted(order, "/y", "/c", null, "/b", "/x", "/a"));
        // An empty path compares equal to an unlisted one, even though "" is in the list.
        assertEquals(0, order.compare(file(""), file("/x")));
        // A null list ranks nothing, so the input order is kept.
        assertEquals("[/z, /a]", sorted(new SortMediaFilesByFilePathsComparator(null), "/z", "/a"));
    }

    @Test
    public void fileNameOrderIgnoresCaseWithNullAndEmptyNamesFirst() {
        MediaFileNameComparator byName = new MediaFileNameComparator();
        assertEquals("[null, , apple, Banana, cherry]", sorted(byName, "cherry", "Banana", null, "apple", ""));
        // Null and empty names compare equal.
        assertEquals(0, byName.compare(file(null), file("")));
        assertEquals(0, byName.compare(file("Same"), file("sAME")));
    }
}
