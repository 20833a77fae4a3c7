package com.pritetra.ragtimevideobookmarker.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;

import com.pritetra.ragtimevideobookmarker.R;

/**
 * One-time hint that swiping up on the video adds a bookmark; closing it reports back to the
 * target fragment, which then opens the add bookmark dialog.
 */
public class SwipeUpAddBookmarkHintDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.add_bookmark)
                .setMessage(R.string.swipe_up_add_bookmark_hint)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Reported on every dismissal, not only OK, so the hint always leads on to the next step;
        // with no target nothing is told.
        Fragment targetFragment = getTargetFragment();
        if (targetFragment != null) {
            targetFragment.onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, null);
        }
    }
}
