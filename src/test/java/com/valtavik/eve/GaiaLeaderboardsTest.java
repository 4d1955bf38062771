/*
 * Checks posting, listing and ranking scores, and achievements that post only once each.
 */
package com.valtavik.eve;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GaiaLeaderboardsTest extends AppCase {
	@Test
	public void scoresKeepTheHigherOneWhenAskedAndRankThePlayer() {
		String id = account("boards1");
		// With a last field of 1 the higher score stays, so 900 after 1500 answers 1500; with 0,
		// 900 is stored as given.
		assertEquals("1500", call("16|1500|2|1"));
		assertEquals("1500", call("16|900|2|1"));
		assertEquals("900", call("16|900|2|0"));
		assertTrue(call("15|").contains(id + ":900"));
		assertTrue(call("53|2").contains(id + ":900"));

		// Own score and world rank go by the linked Facebook account
		call("40|");
		call("47|boards1");
		call("16|70|boards-77|1");
		assertEquals("70", call("36|boards-77"));
		assertEquals("1", call("35|boards-77"));
	}

	@Test
	public void achievementsArePostedOnceAndListed() {
		account("boards2");
		assertEquals("1", call("8|first_run"));
		assertEquals("0", call("8|first_run"));
		// The leading BOM and trailing space are stripped, so this lists as "jump".
		assertEquals("1", call("8|\uFEFFjump "));
		assertEquals("first_run,jump", call("60|"));
	}
}
