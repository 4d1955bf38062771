/*
 * Checks what a single launch leaves behind. The activity must be the context of EVEActivity and
 * of each common-feature class, IRCListenerService must have been started, and the tracker must be
 * built for this activity.
 */
package com.valtavik.eve;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import com.valtavik.commonfeatures.DownloadableContentCF;
import com.valtavik.commonfeatures.FlurryCF;
import com.valtavik.commonfeatures.GaiaCF;
import com.valtavik.commonfeatures.SnsCF;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

public class StartTest extends AppCase {
	@Test
	public void launchStartsTheCommonFeaturesThePushServiceAndTheTracker() {
		assertSame(activity, EVEActivity.getContext());
		assertSame(activity, GaiaCF.g_activity);
		assertSame(activity, SnsCF.g_activity);
		assertSame(activity, FlurryCF.g_activity);
		assertSame(activity, DownloadableContentCF.g_activity);
		// This reads the next service from Robolectric's start queue. Device.step also empties
		// that queue, so IRCListenerService must be the first start request that has not yet been
		// taken.
		assertEquals(IRCListenerService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
		// m_tracker, baseActivity and appKey are private, so they are read by reflection. 'local'
		// is the app key this build is expected to pass.
		Object tracker = ReflectionHelpers.getField(activity, "m_tracker");
		assertSame(activity, ReflectionHelpers.getField(tracker, "baseActivity"));
		assertEquals("local", ReflectionHelpers.getField(tracker, "appKey"));
	}
}
