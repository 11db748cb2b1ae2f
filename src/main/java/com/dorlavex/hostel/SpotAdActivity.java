/*
 * Shows a screen with no title bar and an indeterminate progress indicator, and ties a logout
 * receiver to its lifetime by registering it in onCreate and unregistering it in onDestroy.
 */
package com.dorlavex.hostel;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import com.dorlavex.hostel.service.ActivityLogoutReceiver;

import org.apache.log4j.Logger;

public class SpotAdActivity extends Activity {
	private final Logger logger = Logger.getLogger(SpotAdActivity.class);
	private MyApplication appInstance;
	private ActivityLogoutReceiver mLoggedOutReceiver;
	
	public static void selfStartWithIntent(Context ctx) {
        Intent intent = new Intent(ctx, SpotAdActivity.class);
        // If an instance is already in the task, FLAG_ACTIVITY_CLEAR_TOP closes the activities
        // above it rather than stacking a new copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        ctx.startActivity(intent);
    }
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logger.debug("onCreate");
		
		// Window features must be requested before setContentView below, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		
		setContentView(R.layout.spot_ad_activity_layout);
		
		mLoggedOutReceiver = new ActivityLogoutReceiver(this).register();
		
		appInstance = (MyApplication)getApplication();
    }
	
	@Override
	public void onDestroy() {
		mLoggedOutReceiver.unregister();

		super.onDestroy();
	}
}
