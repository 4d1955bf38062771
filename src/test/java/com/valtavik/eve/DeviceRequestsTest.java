/*
 * Checks single requests that the handler answers: language type, the callback registry, wrapped
 * requests, the shutdown flag, version info, the saved rewards day, outgoing links, network status
 * and event tracking. Each call sends "id|params" and compares the answer string.
 */
package com.valtavik.eve;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import org.junit.Test;

import java.util.Locale;

import standin.Device;
import standin.NativeSide;

public class DeviceRequestsTest extends AppCase {
	/** The encoding request 778 carries: two letters for each byte of each character, low byte first. */
	private static String encode(String p_text) {
		StringBuilder encoded = new StringBuilder();
		for (char c : p_text.toCharArray()) {
			for (int part : new int[] { c & 0xFF, c >> 8 }) {
				// For '9' (0x39 = 57), 57/25 = 2 gives 'C' and 57%25 = 7 gives 'H', then the high
				// byte 0 gives "AA", so the result is "CHAA". A byte is at most 255, so its first
				// letter stays within 'A' to 'K'.
				encoded.append((char) ('A' + part / 25)).append((char) ('A' + part % 25));
			}
		}
		return encoded.toString();
	}

	private static Intent nextIntent() {
		// Device.sent is consumed front first, so each link call needs its own nextIntent before
		// the next check.
		return Device.sent.remove(0);
	}

	@Test
	public void languageTypeFollowsTheDeviceWithEnglishTheFallback() {
		Locale.setDefault(Locale.JAPANESE);
		// Japanese is index 1 in LocaleTool's list; Finnish has no entry, so the loop ends and
		// English 0 is returned.
		assertEquals("1", call("13|"));
		Locale.setDefault(new Locale("fi"));
		assertEquals("0", call("13|"));
		Locale.setDefault(Locale.US);
	}

	@Test
	public void callbackRegistryKeepsTheLastPayloadForEachId() throws Exception {
		// Registering answers an empty string, and the second payload replaces the first for id
		// 104.
		assertEquals("", call("10|104|first"));
		assertEquals("", call("10|104|second"));
		call("104|1");
		// Index 0 holds because launch cleared NativeSide.calls.
		assertEquals("104|second", NativeSide.calls.get(0));
	}

	@Test
	public void wrappedRequestIsDispatchedAsTheRequestItCarries() {
		// "Z" is an odd trailing character, which the decoder drops
		assertEquals("1", call("778|" + encode("990|Grüße") + "Z"));
		assertEquals("Grüße", toast());
		assertEquals("0", call("778|" + encode("778|" + encode("990|again"))));
	}

	@Test
	public void forceShutdownSetsTheFlag() {
		assertEquals("0", call("777|"));
		assertTrue(activity.getSharedPreferences("ForceCache", Context.MODE_PRIVATE).getBoolean("forceShutdown", false));
	}

	@Test
	public void versionNameAndCodeComeFromTheManifest() {
		assertEquals("1.0", call("779|"));
		assertEquals("1", call("780|"));
	}

	@Test
	public void dailyRewardsDayIsSavedAndReadBack() {
		assertEquals("-1", call("998|"));
		assertEquals("1", call("997|5"));
		assertEquals("5", call("998|"));
	}

	@Test
	public void linksOpenTheBrowserMarketEmailAndRating() {
		call("81|example.com");
		assertEquals("http://example.com", nextIntent().getDataString());
		call("113|https://example.com/app");
		assertEquals("https://example.com/app", nextIntent().getDataString());
		call("70|help@example.com|Subject|Body");
		Intent email = nextIntent().getParcelableExtra(Intent.EXTRA_INTENT);
		// The @ in the address is percent-encoded in the mailto URI.
		assertEquals("mailto:help%40example.com", email.getDataString());
		assertEquals("Body", email.getStringExtra(Intent.EXTRA_TEXT));
		call("80|");
		// The market link is built from the app's package name.
		assertEquals("market://details?id=jp.telrolix.snoopy.Downhill.android", nextIntent().getDataString());
		// With no app that opens links, the market link still answers
		shadowOf(activity.getApplication()).checkActivities(true);
		assertEquals("0", call("113|https://example.com/app"));
	}

	@Test
	public void internetStatusFollowsTheNetwork() {
		assertEquals("true", call("108|"));
		networkOff();
		assertEquals("false", call("108|"));
	}

	@Test
	public void eventTrackingTakesTheEventAndItsParameters() {
		assertEquals("0", call("301|level_done|score|100|time|30"));
	}
}
