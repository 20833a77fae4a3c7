/*
 * Holds one drawer row: it fills the icon and label from an item, marks the row selected when the
 * item's content view is the current one, and reports taps to the adapter's listener by layout
 * position.
 */
package com.pritetra.ragtimevideobookmarker.view;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pritetra.ragtimevideobookmarker.R;

public class MainFragmentDrawerListViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    private final View _itemView;
    private final ImageView _imgItemIcon;
    private final TextView _txtItemName;
    private final MainFragmentDrawerListAdapter.Listener _listener;

    public MainFragmentDrawerListViewHolder(final View itemView, final MainFragmentDrawerListAdapter.Listener listener) {
        super(itemView);

        _itemView = itemView;
        _listener = listener;

        _imgItemIcon = itemView.findViewById(R.id.drawer_item_icon);
        _txtItemName = itemView.findViewById(R.id.drawer_item_text);

        itemView.setOnClickListener(this);
    }

    public void bind(final MainFragmentDrawerListItem listItem) {
        _imgItemIcon.setImageResource(listItem.iconResId);
        _txtItemName.setText(listItem.textResId);
        // Selection is recomputed only on bind, so rows have to be rebound, for example with
        // notifyDataSetChanged, before the highlight follows a change of content view.
        _itemView.setSelected(ContentViewFactory.getInstance(_itemView.getContext()).isSelectedContentView(listItem.contentViewId));
    }

    @Override
    public void onClick(View view) {
        _listener.mainFragmentDrawerListItemClicked(this.getLayoutPosition());
    }
}
