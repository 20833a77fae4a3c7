/*
 * Dialog fragment that shows one editable text, prefilled from its arguments, and reports the
 * edited text to its target fragment through onActivityResult with RESULT_OK. Subclasses supply
 * the layout, the edit-text id and the title, and can block OK through canOk or add extras through
 * putExtraToIntent.
 */
package com.pritetra.ragtimevideobookmarker.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

abstract class AbstractEditTextFragment
    extends DialogFragment
{
    /**
     * The same key carries the initial text in the arguments and the edited text in the result
     * intent.
     */
    public static final String EXTRA_TEXT = "Text";

    private EditText _editText;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Asks for the soft keyboard to open with the dialog, to match the focus and selection
        // that initView sets.
        getDialog().getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater layoutInflater = getActivity().getLayoutInflater();
        View v = layoutInflater.inflate(getLayoutResId(), null);

        initView(v);

        return new AlertDialog.Builder((getActivity()))
                .setView(v)
                .setTitle(getTitle())
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A result is sent only when canOk accepts the text and a target fragment
                        // is set; the cancel button sends nothing.
                        if (canOk(_editText)) {
                            Fragment targetFragment = getTargetFragment();
                            if (targetFragment != null) {
                                if (_editText != null) {
                                    Intent intent = new Intent();
                                    putExtraToIntent(intent);

                                    targetFragment.onActivityResult(getTargetRequestCode(),
                                            Activity.RESULT_OK,
                                            intent);
                                }
                            }
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    protected void initView(View v) {
        _editText = (EditText)v.findViewById(getEditTextId());

        Bundle bundle = getArguments();
        if (bundle != null) {
            // With no arguments the field keeps the text the layout gives it.
            _editText.setText((CharSequence)bundle.getSerializable(EXTRA_TEXT));
        }

        _editText.requestFocus();
        // With all text selected, typing replaces the prefilled value instead of appending to it.
        _editText.selectAll();
    }

    protected void putExtraToIntent(Intent intent) {
        intent.putExtra(EXTRA_TEXT, _editText.getText().toString());
    }

    protected boolean canOk(EditText editText) {
        return true;
    }

    protected abstract int getEditTextId();
    protected abstract int getLayoutResId();
    protected abstract int getTitle();
}
