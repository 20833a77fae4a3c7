/*
 * Binds one cell of the restore grid, a plain TextView, to either a File or a String. A File cell
 * shows its path in green when the file exists and red when it does not; a String cell shows its
 * text in the view's default colour, captured once and kept so a recycled holder can undo a file
 * colour. Clicks go to the adapter, which decides what each cell does.
 */
package com.pritetra.ragtimevideobookmarker.view;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import java.io.File;

public class RestoreFromBackupFileNotExistsGridItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private static final int FILE_EXISTS_COLOR = Color.parseColor("#00ff00");
    private static final int FILE_NOT_EXISTS_COLOR = Color.parseColor("#ff0000");
    private final TextView _textView;
    private final RestoreFromBackupFileNotExistsGridViewAdapter _adapter;
    private ColorStateList _defaultTextColor;

    public RestoreFromBackupFileNotExistsGridItemViewHolder(final View itemView, final RestoreFromBackupFileNotExistsGridViewAdapter adapter) {
        super(itemView);
        _adapter = adapter;
        // The inflated row must itself be a TextView, or this cast throws ClassCastException.
        _textView = (TextView)itemView;
        _textView.setGravity(Gravity.TOP);
        itemView.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        _adapter.itemViewClicked(this, view);
    }

    private void updateTextColorForFile(final TextView textView, final File file) {
        // The file system is checked on each bind, so a path replaced through the chooser is
        // recoloured when the adapter rebinds.
        final int textColor = file.exists() ? FILE_EXISTS_COLOR : FILE_NOT_EXISTS_COLOR;
        textView.setTextColor(textColor);
    }

    private void ensureDefaultTextColor(final TextView textView) {
        if (_defaultTextColor == null) {
            _defaultTextColor = textView.getTextColors();
        }
    }

    /**
     * Any other type, including null, leaves the cell showing whatever it last displayed.
     */
    void bind(final Object object) {
        if (object instanceof File) {
            bindForFile((File)object);
        }
        else if (object instanceof String) {
            bindForString((String)object);
        }
    }

    private void bindForString(final String string) {
        _textView.setText(string);
        ensureDefaultTextColor(_textView);
        _textView.setTextColor(_defaultTextColor);
    }

    private void bindForFile(final File file) {
        final String filePath = file.getPath();
        _textView.setText(filePath);
        // Taken before the first file colour, so a holder later reused for names gets the theme's.
        ensureDefaultTextColor(_textView);

        updateTextColorForFile(_textView, file);
    }
}
