/*
 * Shows the bookmarks grid in a layout with its own Toolbar, which becomes the action bar with an
 * up arrow. The search action is expanded as soon as the menu is built and filled with the current
 * search query. Collapsing the search or pressing up finishes the activity. Loading, the grid and
 * search history all come from the parent fragment.
 */
package com.pritetra.ragtimevideobookmarker.view.bookmarkviews;

import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.pritetra.ragtimevideobookmarker.R;

public class BookmarksViewFragmentWithToolbar extends BookmarksViewFragment implements MenuItemCompat.OnActionExpandListener {

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
        View view = super.onCreateView( inflater, container, savedInstanceState );

        //set up the toolbar
        AppCompatActivity appCompatActivity = getAppCompatActivity();
        // The activity must be an AppCompatActivity and the layout must contain R.id.toolbar; this
        // runs after super so the view exists.
        appCompatActivity.setSupportActionBar( (Toolbar) view.findViewById( R.id.toolbar ) );

        //show the back button on the toolbar
        appCompatActivity.getSupportActionBar().setDisplayHomeAsUpEnabled( true );

        return view;
    }

    @Override
    public void onCreateOptionsMenu( Menu menu, MenuInflater inflater ) {
        // super inflates the menu and wires the SearchView's listeners, so the search item exists
        // below.
        super.onCreateOptionsMenu( menu, inflater );

        MenuItem searchItem = menu.findItem( R.id.search );

        //expand the search view and provide functionality for closing the view
        SearchView searchView = (SearchView) MenuItemCompat.getActionView( searchItem );
        MenuItemCompat.expandActionView( searchItem );
        // false fills the field without submitting it again, and clearFocus leaves the field
        // unfocused when the screen opens.
        searchView.setQuery( getSearchQuery(), false );
        searchView.clearFocus();
        // The listener is set after expanding, so it reacts to the later collapse.
        MenuItemCompat.setOnActionExpandListener( searchItem, this );
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item ) {
        boolean result = true;
        // android.R.id.home is the up arrow; it finishes the activity and the event counts as
        // handled.
        if ( item.getItemId() == android.R.id.home ) {
            getActivity().finish();
        }
        else {
            result = super.onOptionsItemSelected( item );
        }

        return result;
    }

    private AppCompatActivity getAppCompatActivity() {
        return (AppCompatActivity)getActivity();
    }

    @Override
    public boolean onMenuItemActionExpand( MenuItem item ) {
        //do nothing here
        return true; // Return true to expand action view
    }

    @Override
    public boolean onMenuItemActionCollapse( MenuItem item ) {
        // Closing the search ends the screen, since this screen only shows search results.
        getActivity().finish();
        return false;
    }

    @Override
    protected int getViewLayoutResourceId() {
        return R.layout.fragment_bookmarks_view_with_toolbar;
    }
}
