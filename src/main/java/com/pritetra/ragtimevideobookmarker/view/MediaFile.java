/*
 * Mutable holder for one media entry: an integer media id, its full path and its display name,
 * each set separately and left at 0 or null until then.
 */
package com.pritetra.ragtimevideobookmarker.view;

/**
 * A video file
 */

public class MediaFile {
    private int _mediaId;
    private String _filePath;
    private String _fileName;

    public int getMediaId() {
        return _mediaId;
    }

    public void setMediaId(final int mediaId) {
        _mediaId = mediaId;
    }

    public String getFileName() {
        return _fileName;
    }

    public String getFilePath() {
        return _filePath;
    }

    public void setFilePath(final String filePath) {
        _filePath = filePath;
    }

    public void setFileName(final String fileName) {
        _fileName = fileName;
    }
}
