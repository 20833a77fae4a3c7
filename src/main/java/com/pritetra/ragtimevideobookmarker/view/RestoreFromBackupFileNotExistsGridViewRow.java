/*
 * One restore row: the bookmark names shown for a file and the file's path, which the chooser may
 * replace, while the path the row was created with stays available through getOriginalFilePath.
 */
package com.pritetra.ragtimevideobookmarker.view;

public class RestoreFromBackupFileNotExistsGridViewRow {
    private final String _bookmarkNames;
    private String _filePath;
    private final String _originalFilePath;

    public RestoreFromBackupFileNotExistsGridViewRow(final String filePath, final String bookmarkNames) {
        _originalFilePath = filePath;
        _filePath = filePath;
        _bookmarkNames = bookmarkNames;
    }

    public String getFilePath() {
        return _filePath;
    }

    public String getBookmarkNames() {
        return _bookmarkNames;
    }

    public void setFilePath(final String filePath) {
        _filePath = filePath;
    }

    public String getOriginalFilePath() { return _originalFilePath; }
}
