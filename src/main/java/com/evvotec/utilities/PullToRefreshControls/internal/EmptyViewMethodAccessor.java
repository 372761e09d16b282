package com.evvotec.utilities.PullToRefreshControls.internal;

import android.view.View;

/**
 * Interface that allows you to call 'setEmptyView' on a class without having to
 * know it's instance type. This is primarily used in PullToRefresh library.
 */
public interface EmptyViewMethodAccessor {

	/**
	 * Calls the classes setEmptyView function.
	 */
	public void setEmptyView(View emptyView);

	/**
	 * Calls the classes setEmptyViewInternal function.
	 */
	public void setEmptyViewInternal(View emptyView);

}
