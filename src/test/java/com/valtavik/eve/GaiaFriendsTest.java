/*
 * Adds, lists, gifts to and removes a friend between two Gaia accounts, then reads the gift as the
 * receiver.
 */
package com.valtavik.eve;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GaiaFriendsTest extends AppCase {
	@Test
	public void friendsAreAddedAndRemovedAndGiftsReachThem() {
		String friend = account("friends2");
		String me = account("friends1");
		// The second account was logged in last, so these requests act as it.
		assertEquals("1", call("19|" + friend));
		assertEquals(friend, call("17|"));
		assertEquals("-1", call("19|no-such-account"));
		assertEquals("1", call("20|gift7:" + friend));
		assertEquals("1", call("18|" + friend));
		assertEquals("0", call("18|" + friend));
		assertEquals("", call("17|"));

		call("24|friends2");
		// Gifts received read as "sender:item".
		assertEquals(me + ":gift7", call("21|"));
	}
}
