/*
 * Collects the bookmark containers parsed from a backup file, drops the ones without bookmarks,
 * restores the rest into the database and shows a summary dialog. The SAX handler adds containers
 * while parsing and calls finalizeData at the end of the document. restoreFromBackup then walks
 * the containers. Each container and each bookmark calls the increment methods to fill the three
 * counters that the report reads, and those counters are reset at the start of every restore.
 */
package com.pritetra.ragtimevideobookmarker.backupandrestore.model;

import android.app.AlertDialog;
import android.content.Context;
import android.support.annotation.NonNull;

import com.pritetra.ragtimevideobookmarker.R;

import java.util.ArrayList;
import java.util.Collection;

public class BackupBookmarksFileData {

    /**
     * Kept in the order they were parsed. Two Bookmarks elements with the same path become two
     * separate entries.
     */
    private final Collection<BBFBookmarkContainer> _bookmarkContainerCollection = new ArrayList<>(100);
    private int _addedBookmarkCount = 0;
    private int _skippedExistingBookmarkCount = 0;
    /**
     * Counts containers, not bookmarks: one for each video file that was skipped.
     */
    private int _skippedNonExistsVideoFileCount = 0;

    public void addBookmarkContainer(BBFBookmarkContainer container) {
        this._bookmarkContainerCollection.add(container);
    }

    /**
     * Tests each path on the device at call time and returns the matches without removing them
     * from the data.
     */
    @NonNull
    public Collection<BBFBookmarkContainer> getFilePathNotExistsBookmarkContainers() {
        Collection<BBFBookmarkContainer> output = new ArrayList<>(50);
        for (BBFBookmarkContainer container : this._bookmarkContainerCollection) {
            if (!container.isFilePathExists()) {
                output.add(container);
            }
        }
        return output;
    }

    /**
     * Loops over an array copy, so removing from the list inside the loop doesn't throw
     * ConcurrentModificationException. remove uses equals, which BBFBookmarkContainer doesn't
     * override, so it removes that exact entry.
     */
    public void finalizeData() {
        BBFBookmarkContainer[] bookmarkContainers = toBookmarkContainerArray();
        for (BBFBookmarkContainer container : bookmarkContainers) {
            if (!container.hasBookmarks()) {
                this._bookmarkContainerCollection.remove(container);
            }
        }
    }

    private BBFBookmarkContainer[] toBookmarkContainerArray() {
        BBFBookmarkContainer[] bookmarkContainers =
                new BBFBookmarkContainer[this._bookmarkContainerCollection.size()];
        return this._bookmarkContainerCollection.toArray(bookmarkContainers);
    }

    /**
     * When no container is left after finalizeData, nothing runs and no dialog is shown. Otherwise
     * the counters start from zero, so a repeated restore reports only its own run.
     */
    public void restoreFromBackup(@NonNull Context context) {
        if (!this._bookmarkContainerCollection.isEmpty()) {
            resetRestoreFromBackupStatistics();

            for (BBFBookmarkContainer container : this._bookmarkContainerCollection) {
                container.restoreFromBackup(context, this);
            }

            // Shown only after every container has been processed, so the counts are final.
            showReportOfRestoreFromBackupStatistics(context);
        }
    }

    private void showReportOfRestoreFromBackupStatistics(@NonNull Context context) {
        new AlertDialog.Builder(context).setTitle(R.string.bookmarks_restored)
                .setMessage(calculateRestoreFromBackupResultMessage(context))
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * The added line always comes first, even when its count is zero. Each skip line is appended
     * on its own line only when its count is above zero. For example, 3 added, 2 existing and 0
     * missing files gives two lines: the added text, then the existing-skip text.
     */
    @NonNull
    private String calculateRestoreFromBackupResultMessage(@NonNull Context context) {
        StringBuilder resultMessage = new StringBuilder();
        appendAddedBookmarkCountToMessage(context, resultMessage);
        appendSkippedExistingBookmarkCountToMessage(context, resultMessage);
        appendSkippedNonExistsVideoFileCountToMessage(context, resultMessage);
        return resultMessage.toString();
    }

    private void appendSkippedExistingBookmarkCountToMessage(
            @NonNull Context context, @NonNull StringBuilder resultMessage) {
        if (this._skippedExistingBookmarkCount > 0) {
            resultMessage.append('\n');
            resultMessage.append(this._skippedExistingBookmarkCount);
            resultMessage.append(' ');
            resultMessage.append(context.getString(R.string.existing_bookmarks_skipped));
        }
    }

    private void appendSkippedNonExistsVideoFileCountToMessage(
            @NonNull Context context, @NonNull StringBuilder resultMessage) {
        if (this._skippedNonExistsVideoFileCount > 0) {
            resultMessage.append('\n');
            resultMessage.append(this._skippedNonExistsVideoFileCount);
            resultMessage.append(' ');
            resultMessage.append(context.getString(R.string.non_exists_video_file_skipped));
        }
    }

    private void appendAddedBookmarkCountToMessage(
            @NonNull Context context, @NonNull StringBuilder resultMessage) {
        resultMessage.append(this._addedBookmarkCount);
        resultMessage.append(' ');
        resultMessage.append(context.getString(R.string.bookmarks_added));
    }

    /**
     * Called at the start of each restore, so counts from an earlier run don't carry over.
     */
    private void resetRestoreFromBackupStatistics() {
        this._addedBookmarkCount = 0;
        this._skippedExistingBookmarkCount = 0;
        this._skippedNonExistsVideoFileCount = 0;
    }

    /**
     * Called by BBFBookmark during restoreFromBackup; any count left from an earlier run is
     * cleared by the reset.
     */
    public void incrementAddedBookmarkCount() {
        this._addedBookmarkCount++;
    }

    public void incrementSkippedExistingBookmarkCount() {
        this._skippedExistingBookmarkCount++;
    }

    /**
     * Called by BBFBookmarkContainer once for each container whose file is missing or empty.
     */
    public void incrementSkippedNonExistsVideoFileCount() {
        this._skippedNonExistsVideoFileCount++;
    }
}
