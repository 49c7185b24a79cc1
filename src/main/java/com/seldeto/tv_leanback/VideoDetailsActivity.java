/*
 * Shows the detail layout for a combo channel chosen in the browse screen, on top of
 * BaseSearchActivity's setup.
 */
package com.seldeto.tv_leanback;

import app.leanback.ui.BaseSearchActivity;

import android.os.Bundle;

public final class VideoDetailsActivity extends BaseSearchActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout is set after the base class has finished its own onCreate.
		setContentView(R.layout.activity_video_details);
	}
}
