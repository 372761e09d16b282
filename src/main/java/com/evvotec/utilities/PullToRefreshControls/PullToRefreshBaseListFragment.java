/*
 * Puts the subclass's pull-to-refresh view where ListFragment's default layout had its list.
 */
package com.evvotec.utilities.PullToRefreshControls;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

/**
 * A ListFragment whose plain list is swapped for the PullToRefreshBase that subclasses create; the
 * refreshable view inside it becomes the fragment's list.
 */
public abstract class PullToRefreshBaseListFragment<T extends PullToRefreshBase<? extends AbsListView>> extends ListFragment {

	private T mPullToRefreshListView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View layout = super.onCreateView(inflater, container, savedInstanceState);
		// Needs the default layout's view with id android.R.id.list. The replacement goes in at
		// the same index with the same layout params, so its position and size stay.
		View list = layout.findViewById(android.R.id.list);
		ViewGroup parent = (ViewGroup) list.getParent();
		int index = parent.indexOfChild(list);
		parent.removeViewAt(index);
		mPullToRefreshListView = onCreatePullToRefreshListView(inflater, savedInstanceState);
		parent.addView(mPullToRefreshListView, index, list.getLayoutParams());
		return layout;
	}

	/**
	 * Null until onCreateView has run.
	 */
	public final T getPullToRefreshListView() {
		return mPullToRefreshListView;
	}

	protected abstract T onCreatePullToRefreshListView(LayoutInflater inflater, Bundle savedInstanceState);
}
