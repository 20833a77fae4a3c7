/*
 * Feeds a RecyclerView with three fixed drawer entries: folders, recent and bookmarks, each
 * pairing a label, an icon and a content view id. Every holder gets one inflated row layout and
 * the shared listener, and a clicked position is mapped back to its content view id through
 * getContentViewIdAt.
 */
package com.pritetra.ragtimevideobookmarker.view;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pritetra.ragtimevideobookmarker.R;

public class MainFragmentDrawerListAdapter extends RecyclerView.Adapter<MainFragmentDrawerListViewHolder> {
    private final MainFragmentDrawerListItem[] _listItems;
    private final Listener _listener;

    public interface Listener {
        void mainFragmentDrawerListItemClicked(int position);
    }

    public MainFragmentDrawerListAdapter(final Listener listener) {
        _listener = listener;

        // Array order sets the row order on screen, and both listener positions and
        // getContentViewIdAt index this array, so reordering changes which content view a position
        // opens.
        _listItems = new MainFragmentDrawerListItem[]{
                new MainFragmentDrawerListItem(R.string.folders, R.drawable.ic_folder_white_24dp, ContentViewFactory.CONTENT_VIEW_FOLDERS),
                new MainFragmentDrawerListItem(R.string.recent, R.drawable.ic_access_time_white_24dp, ContentViewFactory.CONTENT_VIEW_RECENT),
                new MainFragmentDrawerListItem(R.string.bookmarks, R.drawable.ic_bookmark_border_white_24dp, ContentViewFactory.CONTENT_VIEW_BOOKMARKS)
        };
    }

    @Override
    public MainFragmentDrawerListViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        final View itemView = inflater.inflate(R.layout.main_drawer_list_item, parent, false);
        return new MainFragmentDrawerListViewHolder(itemView, _listener);
    }

    @Override
    public void onBindViewHolder(final MainFragmentDrawerListViewHolder holder, final int position) {
        final MainFragmentDrawerListItem listItem = _listItems[position];
        holder.bind(listItem);
    }

    @Override
    public int getItemCount() {
        return _listItems.length;
    }

    /**
     * Positions outside 0 to 2 throw ArrayIndexOutOfBoundsException.
     */
    public String getContentViewIdAt(int position) {
        return _listItems[position].contentViewId;
    }
}
