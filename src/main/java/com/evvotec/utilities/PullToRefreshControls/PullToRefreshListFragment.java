package com.evvotec.utilities.PullToRefreshControls;

import android.os.Bundle;
import android.view.LayoutInflater;

/**
 * A ListFragment whose list is a PullToRefreshListView, returned via
 * {@link #onCreatePullToRefreshListView}.
 */
public class PullToRefreshListFragment extends PullToRefreshBaseListFragment<PullToRefreshListView> {

	@Override
	protected PullToRefreshListView onCreatePullToRefreshListView(LayoutInflater inflater, Bundle savedInstanceState) {
		// Refresh is triggered only by pulling from the start of the list, and the loading
		// indicator uses the flip animation.
		return new PullToRefreshListView(getActivity(), PullToRefreshBase.Mode.PULL_FROM_START,
				PullToRefreshBase.AnimationStyle.FLIP);
	}

}
