package com.dorlavex.hostel;

import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import org.apache.log4j.Logger;

/**
 * Flips an ImageView through a list of drawables in two rotation halves.
 */
public class Rotate3dAnimationUtil {
    private final Logger logger = Logger.getLogger(Rotate3dAnimationUtil.class);
	private ImageView mView;
	// an array of animation source ids..
	private int[] mDrawableIds;

	public Rotate3dAnimationUtil(ImageView imageView, int[] sourceIds) {
		mView = imageView;
		
		mDrawableIds = sourceIds;
	}
	
	/**
	 * position is the index of the drawable currently shown. Centres come from the view's current
	 * size, so both are 0 before layout.
	 */
	public void applyRotation (float fromDegrees, float endDegress, int position) {
	    logger.debug("applyRotation " + position);
		// Find the center of image
		final float centerX = mView.getWidth() / 2.0f;
		final float centerY = mView.getHeight() / 2.0f;

		// Create a new 3D rotation with the supplied parameter The animation
		// listener is used to trigger the next animation
		final Rotate3dAnimation rotation =
					new Rotate3dAnimation(fromDegrees, endDegress, centerX, centerY, 310.0f, true);
		// First half lasts 500 ms; the second half lasts 1000 ms.
		rotation.setDuration(500);
		rotation.setFillAfter(true);
		rotation.setInterpolator(new LinearInterpolator());
		rotation.setAnimationListener(new DisplayNextView(position));

		mView.startAnimation(rotation);
	}
	
	/**
	 * This class listens for the end of the first half of the animation. It
	 * then posts a new action that swaps the image and starts the second half.
	 */
	private final class DisplayNextView implements
			Animation.AnimationListener {
		
		// The current index in the drawable array.
		private int mIndex;

		private DisplayNextView(int position) {
			mIndex = position;
		}

		@Override
		public void onAnimationStart(Animation animation) {
		}

		@Override
		public void onAnimationEnd(Animation animation) {
		    // With no drawable ids, the image neither swaps nor runs the second half.
		    if (null != mDrawableIds) {
		        // Posted so the swap runs after this animation callback has returned.
		        mView.post(new SwapViews(mIndex));
		    }
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

	}

	/**
	 * This class is responsible for swapping the image and starting the second
	 * half of the animation.
	 */
	private final class SwapViews implements Runnable {
		private int mIndex;
		
		public SwapViews(int position) {
			mIndex = position;
		}

		public void run() {
		    logger.debug("SwapViews run ");
			final float centerY = mView.getHeight() / 2.0f;
			final float centerX = mView.getWidth() / 2.0f;
			Rotate3dAnimation rotation;

			// Advances and wraps the index, e.g. with 3 ids, index 2 becomes 0. An empty array
			// throws ArithmeticException here.
			mIndex++;
			mIndex = mIndex % mDrawableIds.length;
			mView.setImageResource(mDrawableIds[mIndex]);

			// The second half always starts at 270 degrees; the first half lines up only if it
			// ends there.
			rotation = new Rotate3dAnimation(270, 360, centerX, centerY, 310.0f, false);
			rotation.setDuration(1000);
			rotation.setFillAfter(true);
			rotation.setInterpolator(new DecelerateInterpolator());

			mView.startAnimation(rotation);
		}
	}
}
