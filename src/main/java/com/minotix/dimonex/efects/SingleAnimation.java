package com.minotix.dimonex.efects;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Moves one view from the y it has when the animation starts to a target y over the animation's
 * duration. upward says whether the view rises to the target; the move follows from the start and
 * the target, so it needs no more than that.
 */
public class SingleAnimation extends Animation {

	private final View view;
	private final int toY;
	private float fromY = Float.NaN;

	public SingleAnimation(View view, int toY, boolean upward) {
		this.view = view;
		this.toY = toY;
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		if (Float.isNaN(fromY)) {
			fromY = view.getY();
		}
		view.setY(fromY + (toY - fromY) * interpolatedTime);
	}
}
