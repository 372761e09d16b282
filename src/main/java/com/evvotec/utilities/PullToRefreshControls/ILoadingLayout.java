package com.evvotec.utilities.PullToRefreshControls;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

/**
 * Interface that defines the Loading Layout. If you're using a custom layout
 * then this should be implemented.
 */
public interface ILoadingLayout {

	/**
	 * Pull, release and refreshing labels have separate setters, so each state's text can be
	 * changed on its own.
	 */
	void setPullLabel(CharSequence pullLabel);

	void setRefreshingLabel(CharSequence refreshingLabel);

	void setReleaseLabel(CharSequence releaseLabel);

	void setLoadingDrawable(Drawable loadingDrawable);

	void setLastUpdatedLabel(CharSequence label);

	void setTextTypeface(Typeface tf);
}
