/*
 * Mutable description of a folder of media files: its path, display name, how many files it holds,
 * which is 0 until set, and the media id of the file used for its thumbnail.
 */
package com.pritetra.ragtimevideobookmarker.view;

/**
 * A class representing a folder containing media files
 */

public class MediaFolder {
    private String _folderPath;
    private String _folderName;
    private int _fileCount = 0;
    /**
     * Stays 0 until setThumbnailMediaId is called.
     */
    private int _thumbnailMediaId;

    public String getFolderPath() {
        return _folderPath;
    }

    public void setFolderPath(final String folderPath) {
        _folderPath = folderPath;
    }

    public String getFolderName() {
        return _folderName;
    }

    public void setFolderName(final String folderName) {
        _folderName = folderName;
    }

    public int getFileCount() {
        return  _fileCount;
    }

    public void setFileCount(final int fileCount) {
        _fileCount = fileCount;
    }

    public void setThumbnailMediaId(final int mediaId) {
        _thumbnailMediaId = mediaId;
    }

    public int getThumbnailMediaId() {
        return _thumbnailMediaId;
    }
}
