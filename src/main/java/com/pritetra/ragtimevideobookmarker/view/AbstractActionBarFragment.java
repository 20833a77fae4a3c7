/*
 * Base fragment that inflates a layout chosen by a subclass, installs that layout's toolbar as the
 * host activity's support action bar, and then hands the view to the subclass. onCreateView is
 * final, so subclasses customise only through the layout id and onCreateViewImpl.
 */
package com.pritetra.ragtimevideobookmarker.view;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pritetra.ragtimevideobookmarker.R;

public abstract class AbstractActionBarFragment extends Fragment {
    protected abstract int getViewLayoutResourceId();
    protected abstract void onCreateViewImpl(View v, Bundle savedInstanceState);

    @Override
    public final View onCreateView(LayoutInflater inflater,
                                   ViewGroup container,
                                   Bundle savedInstanceState) {
        View v = inflater.inflate(getViewLayoutResourceId(), container, false);

        AppCompatActivity activity = getAppCompatActivity();

        // Use the layout's toolbar as the action bar
        Toolbar toolbar = (Toolbar)v.findViewById(R.id.toolbar);
        // Done before onCreateViewImpl, so the subclass can already configure the action bar
        // through getActionBar.
        activity.setSupportActionBar(toolbar);

        onCreateViewImpl(v, savedInstanceState);

        return v;
    }

    protected final ActionBar getActionBar() {
        return getAppCompatActivity().getSupportActionBar();
    }

    private AppCompatActivity getAppCompatActivity() {
        // The host activity has to be an AppCompatActivity; any other activity makes this cast
        // throw ClassCastException.
        return (AppCompatActivity)getActivity();
    }
}
