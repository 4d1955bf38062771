package com.valtavik.eve;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

public class GaiaUpdatesTest extends AppCase {
	@Test
	public void versionCheckComparesEachNumberAndGivesLinkAndNews() {
		assertEquals("1", call("109|1.0|carrier"));
		assertEquals("0", call("109|1.1|carrier"));
		assertEquals("0", call("109|1.1.0|carrier"));
		assertEquals("1", call("109|1.0.9|carrier"));
		assertTrue(call("112|1.0|carrier").startsWith("https://"));
		assertTrue(call("111|").startsWith("Snow festival"));
	}

	@Test
	public void contentPackIsCheckedDownloadedAndUnpacked() {
		assertEquals("1", call("104|1"));
		assertEquals("0", call("104|2"));
		String url = call("105|2");
		assertTrue(url.endsWith("/files/pack2.zip"));
		assertTrue(call("106|2").startsWith("Pack 2"));
		call("10|102|unpacked");
		assertEquals("1", call("102|" + url + "|0"));
		awaitNative("102|unpacked");
		assertTrue(call("103|").contains("<course id=\"glacier\""));
		assertTrue(!new File(activity.getFilesDir(), "pack2.zip").exists());
	}

	@Test
	public void downloadFailingWithTheNetworkDownAnswersCallback107() throws Exception {
		call("10|107|offline");
		try (ServerSocket server = new ServerSocket(0)) {
			call("102|http://127.0.0.1:" + server.getLocalPort() + "/pack.zip|0");
			try (Socket connection = server.accept()) {
				networkOff();
			}
		}
		awaitNative("107|offline");
	}
}
