package com.evrevel;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Loading indicator shown while native code reports lag. refresh() only touches the view when the
 * state flips.
 */
public class Loading extends ImageView {
	int visibility = INVISIBLE;  // last visibility applied

	public Loading(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void refresh() {
		int newVisibility = isLagging() ? VISIBLE : INVISIBLE;
		if (visibility != newVisibility) {
			visibility = newVisibility;
			setVisibility(visibility);
			if (visibility == VISIBLE)
				invalidate();
		}
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		setVisibility(visibility);
		((AnimationDrawable) getDrawable()).start();
	}

	static native boolean isLagging();
}
