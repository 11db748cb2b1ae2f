/*
 * A centered progress dialog with no title bar and no dimming, holding a spinning image and an
 * optional message. The public constructor inflates the layout through setView, and startAnimation
 * and stopAnimation both look up the image inside that stored view. Each window focus change
 * restarts the rotation, and dismiss clears it before the window closes. setMessage returns the
 * dialog so calls can be chained.
 */
package com.dorlavex.hostel;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import org.apache.log4j.Logger;

public class MyDialog extends Dialog {
	private static final Logger logger = Logger.getLogger(MyDialog.class); 
	
	protected Context mContext;
	protected View mView;
	
	public MyDialog(Context context) {
		super(context);
		// This must run before setView calls setContentView, because Android rejects window
		// feature requests once content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		mContext = context;
		setView();
		setCancelable(true);
		WindowManager.LayoutParams lp=getWindow().getAttributes();
		lp.gravity=Gravity.CENTER;
		// A dim amount of zero leaves the screen behind undarkened, and an alpha of one keeps the
		// dialog fully opaque.
		lp.dimAmount=0.0f; 
		lp.alpha=1.0f;
		getWindow().setAttributes(lp);
	}
	
	protected MyDialog(Context context, int theme){
		super(context, theme);
	}
	
	protected void setView() {
		LayoutInflater flater = (LayoutInflater) mContext
			.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		mView = flater.inflate(R.layout.my_progressdialog_layout, null);
		setContentView(mView);
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// Runs both when focus is gained and when it is lost, so the animation is reloaded and
		// restarted each time.
		startAnimation();
	}
	
	protected void startAnimation() {
		logger.debug("startAnimation()");
		Animation animation = AnimationUtils.loadAnimation(mContext, 
			R.anim.rotate_anim);
		animation.setInterpolator(new LinearInterpolator());  //LinearInterpolator匀速
		ImageView progressIv = (ImageView)mView.findViewById(R.id.progress_iv);
		progressIv.startAnimation(animation);
	}
	
	protected void stopAnimation() {
		logger.debug("stopAnimation()");
		ImageView progressIv = (ImageView)mView.findViewById(R.id.progress_iv);
		progressIv.clearAnimation();
	}
	
	@Override
	public void dismiss() {
		logger.debug("dismiss()");
		// The animation is cleared while the view still exists, before the dialog window is
		// removed.
		stopAnimation();
		super.dismiss();
	}
	
	public MyDialog setTitile(String strTitle){
		return this;
	}

	public MyDialog setMessage(String strMessage){
		TextView tvMsg = (TextView)findViewById(R.id.msg_text);
		// If the layout has no message text view, the message is dropped and the dialog is still
		// returned.
		if(tvMsg != null){
			tvMsg.setText(strMessage);
		}
		return this;
	}
}
