/*
 * A dialog that asks for a new bookmark group name for one media path, reusing the base edit-text
 * dialog with its own layout, text field and title. The media path arrives in the fragment
 * arguments built by newInstance and is read in onCreate. canOk adds one check to the base class's
 * check: the name must not already exist as a group for that path.
 */
package com.pritetra.ragtimevideobookmarker.view;

import android.app.AlertDialog;
import android.os.Bundle;
import android.widget.EditText;

import com.pritetra.ragtimevideobookmarker.R;
import com.pritetra.ragtimevideobookmarker.util.BookmarkDatabaseHelper;

public class AddGroupFragment extends AbstractEditTextFragment {
	public static final String EXTRA_MEDIA_PATH = "mediaPath";
	
	/**
	 * Stays null when the fragment has no arguments, and is then passed as null to
	 * isBookmarkGroupExists.
	 */
	private String _mediaPath;
	
	@Override
	protected int getLayoutResId() {
		return R.layout.fragment_bookmark_dialog;
	}

	@Override
	protected int getEditTextId() {
		return R.id.bookmark_edit_text;
	}

	@Override
	protected int getTitle() {
		return R.string.add_group_title;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle args = this.getArguments();

		if (args != null) {
			_mediaPath = args.getString(EXTRA_MEDIA_PATH);
		}
	}

	@Override
	protected boolean canOk(EditText editText) {
		// The base check runs first, and the database is queried only if it passes. A name that
		// already exists for the media path both returns false and shows an error alert.
		boolean canOk = super.canOk(editText);

		if (canOk && editText != null) {
			if (BookmarkDatabaseHelper.get(getActivity()).isBookmarkGroupExists(_mediaPath, editText.getText().toString())) {
				canOk = false;

				new AlertDialog.Builder(getActivity())
					.setTitle(R.string.error)
					.setMessage(R.string.group_exists)
					.setPositiveButton(android.R.string.ok, null)
					.show();
			}
		}

		return (canOk);
	}

	/**
	 * The text goes under EXTRA_TEXT, which only the base class reads, as the prefill.
	 */
	public static AddGroupFragment newInstance(String text, String mediaPath) {
		Bundle b = new Bundle();

		// Both values go in with putSerializable; onCreate can still read the path with getString
		// because the stored object is a String.
		b.putSerializable(EXTRA_TEXT, text);
		b.putSerializable(EXTRA_MEDIA_PATH, mediaPath);		

		AddGroupFragment fragment = new AddGroupFragment();
		fragment.setArguments(b);

		return (fragment);
	}
}
