/*
 * Lets the path-based comparator base class order MediaFile items by supplying each item's file
 * path.
 */
package com.pritetra.ragtimevideobookmarker.util;

import com.pritetra.ragtimevideobookmarker.view.MediaFile;

class SortMediaFilesByFilePathsComparator extends AbstractSortMediaFilesByFilePathsComparator<MediaFile>
{

    public SortMediaFilesByFilePathsComparator(final String[] poFilePaths)
    {
        super(poFilePaths);
    }

    @Override
    protected String getMediaFilePath(final MediaFile item)
    {
        return item.getFilePath();
    }

}
