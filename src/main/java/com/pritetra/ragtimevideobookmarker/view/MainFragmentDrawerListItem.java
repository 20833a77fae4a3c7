/*
 * Immutable value holding one drawer row's string and drawable resource ids plus the content view
 * id that the row opens.
 */
package com.pritetra.ragtimevideobookmarker.view;

public class MainFragmentDrawerListItem {
    public final int textResId;
    public final int iconResId;
    public final String contentViewId;

    public MainFragmentDrawerListItem(int textResId, int iconResId, final String contentViewId) {
        this.textResId = textResId;
        this.iconResId = iconResId;
        this.contentViewId = contentViewId;
    }
}
