/*
 * Orders media files by file name ignoring case, with null or empty names first; e.g. "" sorts
 * before "alpha", "Alpha" equals "alpha", and two empty names compare equal.
 */
package com.pritetra.ragtimevideobookmarker.util;

import com.pritetra.ragtimevideobookmarker.view.MediaFile;

import java.util.Comparator;

public class MediaFileNameComparator implements Comparator<MediaFile>
{
    @Override
    public int compare(final MediaFile lhs, final MediaFile rhs)
    {
        final String lhsFileName = lhs.getFileName();
        final String rhsFileName = rhs.getFileName();
        // Stays 0 when both names are null or empty.
        int iResult = 0;
        if (lhsFileName == null || lhsFileName.length() == 0) {
            if (rhsFileName != null && rhsFileName.length() > 0) {
                iResult = -1;
            }
        } else {
            if (rhsFileName == null || rhsFileName.length() == 0) {
                iResult = 1;
            } else {
                iResult = lhsFileName.compareToIgnoreCase(rhsFileName);
            }
        }
        return iResult;
    }

}
