/*
 * Checks update requests: version comparison, the update link and news, and content packs. Request
 * 102 fetches a pack and unpacks it in the background, answering native callback 102 on success
 * and 107 on failure. Packs come from the Gaia server or from loopback HttpServer instances. These
 * can send without a length or hold the response until the test releases it.
 */
package com.valtavik.eve;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Test;

import standin.Device;
import standin.NativeSide;

public class GaiaUpdatesTest extends AppCase {
	/**
	 * Every server started here is stopped after each test.
	 */
	private final List<HttpServer> m_servers = new ArrayList<HttpServer>();
	private final CountDownLatch m_released = new CountDownLatch(1);
	/**
	 * Written on the server's thread and read on the test thread, hence volatile.
	 */
	private volatile boolean m_asked;

	/**
	 * Serves the bytes as a content pack on loopback, with no length when chunked, and, when held,
	 * only once released; gives its URL.
	 */
	private String serve(byte[] p_pack, boolean p_chunked, boolean p_held) throws IOException {
		// Port 0 lets the system pick a free port, which is read back below for the URL.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			try {
				if (p_held) {
					m_asked = true;
					m_released.await();
				}
			} catch (InterruptedException e) {
				// If interrupted while held, the handler returns without sending any response.
				return;
			}
			exchange.getResponseHeaders().set("Content-Disposition", "attachment; filename=pack2.zip");
			// A length of 0 makes HttpServer use chunked encoding, so no Content-Length is sent.
			exchange.sendResponseHeaders(200, p_chunked ? 0 : p_pack.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(p_pack);
			}
		});
		server.start();
		m_servers.add(server);
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/pack2.zip";
	}

	private static byte[] pack() throws IOException {
		// The path is read relative to the working directory.
		return Files.readAllBytes(Paths.get("stubs", "host", "files", "pack2.zip"));
	}

	@After
	public void stopServers() {
		for (HttpServer server : m_servers) {
			server.stop(0);
		}
	}

	@Test
	public void versionCheckComparesEachNumberAndGivesLinkAndNews() {
		assertEquals("1", call("109|1.0|carrier"));
		assertEquals("0", call("109|1.1|carrier"));
		assertEquals("0", call("109|1.1.0|carrier"));
		// Versions below 1.1 answer 1, and 1.1 or 1.1.0 answer 0. Parts compare as numbers, so
		// 1.0.9 counts as lower, and a missing part equals 0.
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
		// The downloaded archive is removed once it is unpacked.
		assertTrue(!new File(activity.getFilesDir(), "pack2.zip").exists());

		// A later download that fails with the network up answers 107 and unpacks nothing
		call("10|107|failed");
		NativeSide.calls.clear();
		call("102|" + url.replace("pack2.zip", "missing.zip") + "|0");
		awaitNative("107|failed");
		// Waits half a second, so a late 102 callback would show up in the list.
		Device.until(() -> false, 500);
		assertEquals(Arrays.asList("107|failed"), NativeSide.calls);
	}

	@Test
	public void contentPackSentWithNoLengthIsUnpacked() throws Exception {
		call("10|102|unpacked");
		call("102|" + serve(pack(), true, false) + "|0");
		awaitNative("102|unpacked");
		assertTrue(call("103|").contains("<course id=\"glacier\""));
	}

	@Test
	public void contentPackThatCannotBeUnpackedAnswersCallback107() throws Exception {
		call("10|102|unpacked");
		call("10|107|failed");
		// Only the first 100 bytes of the pack, which cannot be unpacked.
		call("102|" + serve(Arrays.copyOf(pack(), 100), false, false) + "|0");
		awaitNative("107|failed");
		assertFalse(NativeSide.calls.contains("102|unpacked"));

		// The archive is gone by the time the unpacking starts, which waits for the main looper
		String url = serve(pack(), false, true);
		send("102|" + url + "|0");
		assertTrue(Device.until(() -> m_asked, 20000));
		m_released.countDown();
		File archive = new File(activity.getFilesDir(), "pack2.zip");
		// Polls every 10 ms for up to 2000 rounds, about 20 s, until the whole pack is on disk.
		for (int i = 0; i < 2000 && archive.length() < pack().length; i++) {
			Thread.sleep(10);
		}
		assertTrue(archive.delete());
		NativeSide.calls.clear();
		awaitNative("107|failed");
		assertFalse(NativeSide.calls.contains("102|unpacked"));
	}

	@Test
	public void downloadFailingWithTheNetworkDownAnswersCallback107() throws Exception {
		call("10|107|failed");
		try (ServerSocket server = new ServerSocket(0)) {
			// The socket accepts the connection but sends nothing; the network is turned off while
			// it is open, and then the socket closes.
			call("102|http://127.0.0.1:" + server.getLocalPort() + "/pack.zip|0");
			try (Socket connection = server.accept()) {
				networkOff();
			}
		}
		awaitNative("107|failed");
	}
}
