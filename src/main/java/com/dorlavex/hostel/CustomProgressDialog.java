/*
 * Progress dialog that fills in the MyDialog hooks. setView inflates a layout holding one image,
 * and startAnimation and stopAnimation spin that image with a rotate animation or clear it.
 */
package com.dorlavex.hostel;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import org.apache.log4j.Logger;

public class CustomProgressDialog extends MyDialog {
	private static final Logger logger = Logger.getLogger(CustomProgressDialog.class);
	
	private ImageView mProgressIv;
	
	public CustomProgressDialog(Context context) {
		super(context);
	}
	
	protected CustomProgressDialog(Context context, int theme) {
		super(context, theme);
	}

	@Override
	protected void setView() {
		logger.debug("setView()");
		
		LayoutInflater inflater = (LayoutInflater) (mContext).getSystemService (Context.LAYOUT_INFLATER_SERVICE);
		mView = inflater.inflate(R.layout.custom_progressbar_layout, null);
		setContentView(mView);
		
		// Assigned only here, so startAnimation and stopAnimation depend on setView having run
		// first.
		mProgressIv = (ImageView) mView.findViewById(R.id.progress_iv);
	}

	@Override
	protected void startAnimation() {
		logger.debug("startAnimation()");
		
		Animation rotateAnim = AnimationUtils.loadAnimation(mContext, R.anim.rotate_anim);  
		// A linear interpolator keeps the rotation at a constant speed instead of easing in and
		// out.
		LinearInterpolator lin = new LinearInterpolator();  
		rotateAnim.setInterpolator(lin);          
		mProgressIv.startAnimation(rotateAnim);
	}

	@Override
	protected void stopAnimation() {
		logger.debug("stopAnimation()");
		
		mProgressIv.clearAnimation();
	}
}
