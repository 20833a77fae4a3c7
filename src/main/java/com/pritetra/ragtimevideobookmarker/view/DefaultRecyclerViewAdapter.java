/*
 * A base RecyclerView adapter that shows a separate view while it has no items, with visibility
 * toggled by a data observer registered in setEmptyView.
 */
package com.pritetra.ragtimevideobookmarker.view;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public abstract class DefaultRecyclerViewAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

	private View _emptyView;

	protected DefaultRecyclerViewAdapter() {
		super();
	}

	public void setEmptyView(View emptyView) {
		// A null view is ignored. Each non-null call registers another observer, and none checks
		// at once, so visibility first changes on the next change, insert or remove notification.
		if (emptyView != null) {
			_emptyView = emptyView;

			registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {

				@Override
				public void onChanged() {
					checkIfEmpty();
				}

				@Override
				public void onItemRangeInserted(int positionStart, int itemCount) {
					checkIfEmpty();
				}

				@Override
				public void onItemRangeRemoved(int positionStart, int itemCount) {
					checkIfEmpty();
				}

			});
		}
	}

	final void checkIfEmpty() {
		// GONE rather than INVISIBLE, so the hidden view takes no layout space.
		_emptyView.setVisibility((getItemCount() == 0) ? View.VISIBLE: View.GONE);
	}

}
