package com.valtavik.eve;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.ContextWrapper;

import org.junit.Test;

import standin.Device;

public class TwitterTest extends AppCase {
	/**
	 * The assertion fails if the dialog's context does not wrap the current activity. This matters
	 * once the activity has been recreated, because the dialog must follow the new one.
	 */
	private void tweet(String p_text, String p_button) {
		assertEquals("1", call("4|key|secret|" + p_text));
		await(() -> Device.openDialog() != null);
		// The dialog is shown in the current activity
		assertSame(activity, ((ContextWrapper) Device.openDialog().getContext()).getBaseContext());
		assertTrue(Device.press(p_button));
	}

	@Test
	public void approvedTweetIsPostedAndToldSentAlsoFromARecreatedActivity() throws Exception {
		tweet("Hello from the game", "Send");
		await(() -> "Tweet sent".equals(toast()));
		assertTrue(Device.twitter.statuses.contains("Hello from the game"));
		// The second launch replaces the activity, and a new handler sends the next line through
		// the recreated app.
		activity = Device.launch();
		handler = new NativeHandler();
		tweet("Hello again", "Send");
		await(() -> Device.twitter.statuses.contains("Hello again"));
	}

	@Test
	public void cancelledTweetIsNotPostedAndToldCancelled() {
		tweet("Never posted", "Cancel");
		await(() -> "Tweet cancelled".equals(toast()));
		assertFalse(Device.twitter.statuses.contains("Never posted"));
	}

	@Test
	public void refusedAccessTokenPostsNothingAndIsToldCancelled() {
		Device.twitter.refuseAccessTokens = true;
		// refuseAccessTokens lives on the shared Device.twitter, so the finally block clears it
		// even when an assertion fails.
		try {
			assertEquals("1", call("4|key|secret|Refused"));
			await(() -> "Tweet cancelled".equals(toast()));
			// Device.until runs the device for two seconds and must see no dialog, because a
			// refused token should end the flow before any confirmation is asked.
			assertFalse(Device.until(() -> Device.openDialog() != null, 2000));
		} finally {
			Device.twitter.refuseAccessTokens = false;
		}
	}

	@Test
	public void unreachableTwitterIsToldAsAnError() throws Exception {
		// stop returns the port the API used, and the finally block restarts it on that port so
		// later tests can still reach it.
		int port = Device.twitter.stop();
		try {
			assertEquals("1", call("4|key|secret|Offline"));
			await(() -> "Could not post to Twitter".equals(toast()));
		} finally {
			Device.twitter.start(port);
		}
	}
}
