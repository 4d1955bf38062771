/*
 * Implements TrackerInterface by keeping the given key and activity; the lifecycle callbacks are
 * empty, so nothing is sent.
 */
package com.valtavik.util.tracker;

import android.app.Activity;

public class FlurryTracker implements TrackerInterface {

	private String appKey;
	private Activity baseActivity;
	
	@Override
	public void setKey(String _appKey) {
		appKey = _appKey;
	}
	
	@Override
	public void initialize(Activity _baseActivity, Object _data) {
		baseActivity = _baseActivity;
	}

	@Override
	public void onStart() {
	}

	@Override
	public void onResume() {
	}
	
	@Override
	public void onPause() {
	}
	
	@Override
	public void onStop() {
	}
}
