/*
 * Checks Gaia account requests: creating and logging in by device, linking and changing an email,
 * email login, keys and daily login info. It also checks the answers for refused logins, no
 * network and an unreachable server.
 */
package com.valtavik.eve;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import com.pelnera.gaia.Gaia;

import org.junit.Test;
import org.libsdl.app.SDLActivity;

import java.time.LocalDate;

public class GaiaAccountsTest extends AppCase {
	@Test
	public void accountLogsInByDeviceAndByLinkedEmail() {
		String id = call("22|accounts1");
		// The same device name gives back the same account id.
		assertEquals(id, call("22|accounts1"));
		String deviceId = call("23|");
		assertFalse(deviceId.isEmpty());
		assertEquals(deviceId, call("23|"));
		// Request 24 returns the session key and also stores it in SDLActivity.
		assertEquals(call("24|accounts1"), SDLActivity.getSessionKey());
		assertEquals("1", call("25|accounts1:me@example.com:secret"));
		assertEquals("1", call("26|accounts1:me@example.com:new@example.com"));
		String session = call("14|new@example.com:secret");
		assertNotEquals("-1", session);
		assertEquals(session, SDLActivity.getSessionKey());
		assertEquals(call("27|new@example.com"), SDLActivity.getGaiaKey());
		// Requests 90 and 91 answer "1|" followed by today's ISO date.
		assertEquals("1|" + LocalDate.now(), call("90|"));
		assertEquals("1|" + LocalDate.now(), call("91|"));
		assertEquals("100,150,200,300,500,800,1200", call("92|3"));
	}

	@Test
	public void refusedLoginsGiveMinusOne() {
		account("accounts2");
		call("25|accounts2:two@example.com:secret");
		assertEquals("-1", call("14|two@example.com:wrong"));
		assertEquals("-1", call("24|no-such-device"));
	}

	@Test
	public void loginByDeviceWithoutNetworkGivesMinus1007() {
		call("22|accounts3");
		networkOff();
		// With no network, the answer is -1007 rather than -1.
		assertEquals("-1007", call("24|accounts3"));
	}

	@Test
	public void unreachableServerGivesMinusOne() {
		// Gaia now points here and the connection fails, so request_for catches the IOException
		// and returns -1.
		Gaia.initInstance(activity, "http://127.0.0.1:1/v6/", "http://127.0.0.1:1/v6/", activity.appID());
		assertEquals("-1", call("22|accounts4"));
	}
}
