/*
 * Saves data for a new Gaia account and loads it back; each request answers and fires its
 * registered native callback.
 */
package com.valtavik.eve;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GaiaCloudTest extends AppCase {
	@Test
	public void savedDataIsLoadedBackAndEachAnswersItsCallback() {
		account("cloud1");
		call("10|100|saved");
		call("10|101|loaded");
		assertEquals("1", call("100|level=3;coins=120"));
		awaitNative("100|saved");
		assertEquals("level=3;coins=120", call("101|"));
		awaitNative("101|loaded");
	}
}
