/*
 * Opens a title-less screen showing one fixed layout; other screens start it through
 * selfStartWithIntent, and onCreate is its only work.
 */
package com.dorlavex.hostel.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import com.dorlavex.hostel.R;

import org.apache.log4j.Logger;

/**
 * A static help page.
 */
public class HelpActivity extends Activity {
	private final Logger logger = Logger.getLogger(HelpActivity.class);

	public static void selfStartWithIntent(Context context) {
		Intent intent = new Intent(context, HelpActivity.class);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		logger.debug("onCreate");
		// This must come before setContentView, or the window feature request fails.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.help_activity_layout);
	}
}
