package com.evvotec.utilities.PullToRefreshControls;

import android.content.Context;
import android.widget.ListView;

/**
 * A PullToRefreshBase around a ListView that carries the id android.R.id.list, so a ListFragment
 * takes it as its list.
 */
public class PullToRefreshListView extends PullToRefreshBase<ListView> {

	public PullToRefreshListView(Context context, Mode mode, AnimationStyle style) {
		super(context, mode, style);
	}

	@Override
	protected ListView createRefreshableView(Context context) {
		ListView listView = new ListView(context);
		// A ListFragment finds its list by android.R.id.list, so without this id it would not use
		// the wrapped ListView.
		listView.setId(android.R.id.list);
		return listView;
	}
}
