package com.evvotec.utilities.PullToRefreshControls;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A vertical container around the refreshable view that subclasses create, with the pull mode and
 * loading animation style it was built with.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	public enum Mode {
		PULL_FROM_START
	}

	public enum AnimationStyle {
		FLIP
	}

	private final T mRefreshableView;
	private final Mode mMode;
	private final AnimationStyle mLoadingAnimationStyle;

	public PullToRefreshBase(Context context, Mode mode, AnimationStyle animStyle) {
		super(context);
		setOrientation(VERTICAL);
		mMode = mode;
		mLoadingAnimationStyle = animStyle;
		// Called from the constructor, before a subclass's own fields are set, so
		// createRefreshableView must not rely on them.
		mRefreshableView = createRefreshableView(context);
		// The refreshable view fills the whole container.
		addView(mRefreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	protected abstract T createRefreshableView(Context context);

	public final T getRefreshableView() {
		return mRefreshableView;
	}

	public final Mode getMode() {
		return mMode;
	}

	public final AnimationStyle getLoadingAnimationStyle() {
		return mLoadingAnimationStyle;
	}
}
