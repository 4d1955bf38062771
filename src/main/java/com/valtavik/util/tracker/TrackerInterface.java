package com.valtavik.util.tracker;

import android.app.Activity;

/**
 * An analytics tracker driven through the activity's lifecycle.
 */
public interface TrackerInterface {
	void setKey(String _appKey);

	void initialize(Activity _baseActivity, Object _data);

	void onStart();

	void onResume();

	void onPause();

	void onStop();
}
