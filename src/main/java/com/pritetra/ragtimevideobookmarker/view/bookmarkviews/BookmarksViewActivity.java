/*
 * Supplies BookmarksViewFragmentWithToolbar as the single fragment hosted by
 * SingleFragmentActivity.
 */
package com.pritetra.ragtimevideobookmarker.view.bookmarkviews;

import android.support.v4.app.Fragment;

import com.pritetra.ragtimevideobookmarker.view.SingleFragmentActivity;

public class BookmarksViewActivity extends SingleFragmentActivity {

  /* (non-Javadoc)
   * @see com.pritetra.ragtimevideobookmarker.view.SingleFragmentActivity#createFragment()
   */
  @Override
  protected Fragment createFragment () {
    return new BookmarksViewFragmentWithToolbar ();
  }

}
