/*
 * Lays out restore rows as a two-column grid flattened into one item list: each row gives a
 * file-path cell followed by a bookmark-names cell, so item position p maps to row p / 2 and
 * column p % 2. Tapping a file-path cell opens a file chooser starting in that path's parent
 * folder; choosing a file stores the new path on the row and rebinds every cell, which recolours
 * the path by whether it exists. The rows array is kept by reference, so changed paths are visible
 * to the caller that passed it.
 */
package com.pritetra.ragtimevideobookmarker.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obsez.android.lib.filechooser.ChooserDialog;
import com.pritetra.ragtimevideobookmarker.R;

import java.io.File;

public class RestoreFromBackupFileNotExistsGridViewAdapter extends DefaultRecyclerViewAdapter<RestoreFromBackupFileNotExistsGridItemViewHolder> {
    private static final int COLUMN_FILE_PATH = 0;
    private static final int COLUMN_BOOKMARKS = 1;

    private static final int COLUMN_COUNT = 2;

    private final RestoreFromBackupFileNotExistsGridViewRow[] _rowArray;
    private final Context _context;
    private final LayoutInflater _layoutInflater;

    public RestoreFromBackupFileNotExistsGridViewAdapter(final Context context, final RestoreFromBackupFileNotExistsGridViewRow[] rowArray) {
        _context = context;
        _rowArray = rowArray;
        _layoutInflater = LayoutInflater.from(context);
    }

    private Object getItem(final int itemPosition) {
        // For example, position 5 gives row 2 and column 1, the bookmark names of the third row.
        final int rowPosition = itemPosition / COLUMN_COUNT;
        final int columnPosition = itemPosition % COLUMN_COUNT;
        final RestoreFromBackupFileNotExistsGridViewRow row = _rowArray[rowPosition];
        if (columnPosition == COLUMN_FILE_PATH) {
            // A File rather than the path string, because the holder tells cells apart by type and
            // colours file cells by existence.
            return new File(row.getFilePath());
        }
        else if (columnPosition == COLUMN_BOOKMARKS) {
            return row.getBookmarkNames();
        }
        else {
            return null;
        }
    }

    @Override
    public RestoreFromBackupFileNotExistsGridItemViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        final Context context = parent.getContext();
        final LayoutInflater inflater = LayoutInflater.from(context);
        final View itemView = inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
        return new RestoreFromBackupFileNotExistsGridItemViewHolder(itemView, this);
    }

    @Override
    public void onBindViewHolder(final RestoreFromBackupFileNotExistsGridItemViewHolder holder, int position) {
        final Object object = getItem(position);
        holder.bind(object);
    }

    /**
     * Every item reports id 0.
     */
    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public int getItemCount() {
        // Two cells per row; an empty rows array gives an empty grid.
        return _rowArray.length * COLUMN_COUNT;
    }

    private void itemClicked(final int position) {
        final int rowPosition = position / COLUMN_COUNT;
        final int columnPosition = position % COLUMN_COUNT;

        // Taps on bookmark-name cells do nothing.
        if (columnPosition == COLUMN_FILE_PATH) {
            filePathItemClicked(_rowArray[rowPosition]);
        }
    }

    private void filePathItemClicked(final RestoreFromBackupFileNotExistsGridViewRow row) {
        final String initialDirectory = calculateFileChooserDialogInitialDirectory(row.getFilePath(), _context);
        final ChooserDialog chooserDialog = createFileChooserDialog(row, initialDirectory);
        chooserDialog.show();
    }

    private static String calculateFileChooserDialogInitialDirectory(final String filePath, final Context context) {
        final File file = new File(filePath);
        final String parentPath = file.getParent();
        final File parent = new File(parentPath);
        if (parent.exists()) {
            return parentPath;
        }
        else {
            // TODO - return external primary storage if more appropriate
            return parentPath;
        }
    }

    private ChooserDialog createFileChooserDialog(
            final RestoreFromBackupFileNotExistsGridViewRow aRowData,
            final String initialDirectory) {
        final ChooserDialog.Result result = createRestoreFromBackupChooserDialogListener(aRowData);
        // The dialog opens in the given directory and reports the chosen path to the listener
        // built for this row.
        return new ChooserDialog().with(_context)
                .withResources(R.string.locate_missing_video_file_chooser_title,
                        android.R.string.ok,
                                android.R.string.cancel)
                .withStartFile(initialDirectory)
                .withChosenListener(result)
                .build();
    }

    private ChooserDialog.Result createRestoreFromBackupChooserDialogListener(final RestoreFromBackupFileNotExistsGridViewRow aRowData) {
        return new ChooserDialog.Result() {
            @Override
            public void onChoosePath(String path, File pathFile) {
                // Only the current path changes; getOriginalFilePath still returns the path the
                // row was created with.
                aRowData.setFilePath(path);
                // Rebinds all cells, since only the row is known here, not its item positions.
                notifyDataSetChanged();
            }
        };
    }

    public void itemViewClicked(RestoreFromBackupFileNotExistsGridItemViewHolder holder, final View view) {
        // The holder's layout position is turned back into a row and column by itemClicked.
        final int position = holder.getLayoutPosition();
        itemClicked(position);
    }
}
