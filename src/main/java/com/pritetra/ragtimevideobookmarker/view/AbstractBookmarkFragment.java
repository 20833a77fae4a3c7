/*
 * Fixes the edit-text id and the dialog layout for bookmark text dialogs, and leaves the title to
 * subclasses.
 */
package com.pritetra.ragtimevideobookmarker.view;

import com.pritetra.ragtimevideobookmarker.R;

abstract class AbstractBookmarkFragment
    extends AbstractEditTextFragment
{
    @Override
    protected int getEditTextId() {
        return R.id.bookmark_edit_text;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_bookmark_dialog;
    }
}
