package com.pritetra.ragtimevideobookmarker.util;

import com.pritetra.ragtimevideobookmarker.view.MediaFile;

import java.util.Comparator;

/**
 * Orders by file name ignoring case; null and empty names sort first and compare equal to each
 * other.
 */
public class MediaFileNameComparator implements Comparator<MediaFile>
{
    @Override
    public int compare(final MediaFile file, final MediaFile file1)
    {
        final String fileName = file.getFileName();
        final String fileName1 = file1.getFileName();
        int iResult = 0;
        // Null and empty are treated alike, so both land before any named file.
        if (fileName == null || fileName.length() == 0) {
            if (fileName1 != null && fileName1.length() > 0) {
                iResult = -1;
            }
        } else {
            if (fileName1 == null || fileName1.length() == 0) {
                iResult = 1;
            } else {
                iResult = fileName.compareToIgnoreCase(fileName1);
            }
        }
        return iResult;
    }

}
