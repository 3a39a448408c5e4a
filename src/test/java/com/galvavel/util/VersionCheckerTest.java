/*
 * Runs VersionChecker against a local HttpServer on a free port. Each check serves a version file
 * body, or none at all, then waits on a one-slot queue for the listener, which VersionChecker
 * calls on its own thread. The current version read from the manifest and the version comparison
 * rules are checked directly. The server is stopped after each test.
 */
package com.galvavel.util;

import static org.junit.Assert.*;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VersionCheckerTest {

	private final Context context = RuntimeEnvironment.getApplication();
	private HttpServer server;

	@After
	public void stopServer() {
		if (server != null) server.stop(0);
	}

	/** Serves body at /version.txt on 127.0.0.1, or nothing when body is null. */
	private String serve(String body) throws Exception {
		// Port 0 takes any free port, and the returned URL uses the port actually bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// With no body no context is registered, so the request gets a 404 and the check should
		// fail.
		if (body != null) {
			server.createContext("/version.txt", exchange -> {
				byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
				exchange.sendResponseHeaders(200, bytes.length);
				exchange.getResponseBody().write(bytes);
				exchange.close();
			});
		}
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/version.txt";
	}

	/** Runs the check and returns what the listener heard: {upgradeRequired, current, latest, last}, or {"failed"}. */
	private Object[] retrieve(String body) throws Exception {
		// With one slot, a second call to the listener would make add throw.
		BlockingQueue<Object[]> heard = new ArrayBlockingQueue<>(1);
		VersionChecker.retrieveLatestVersion(context, new VersionCheckerListener() {
			public void versionRetrieved(boolean upgradeRequired, AppVersion current, AppVersion latest, AppVersion last) {
				heard.add(new Object[] { upgradeRequired, current, latest, last });
			}
			public void failedVersionRetrieval() {
				heard.add(new Object[] { "failed" });
			}
		}, serve(body));
		// Null after 20 seconds means neither callback ran.
		Object[] result = heard.poll(20, TimeUnit.SECONDS);
		assertNotNull("listener not called", result);
		return result;
	}

	@Test
	public void currentVersionComesFromTheManifest() {
		AppVersion current = VersionChecker.getCurrentVersion(context);
		assertEquals("galvavel-util", current.getName());
		assertEquals("1.0", current.getVersion());
	}

	@Test
	public void newerVersionFileAsksForUpgrade() throws Exception {
		// Each line is name#version#market url#description, with descriptions split at semicolons.
		// The first line, 1.1, is above the manifest's 1.0, so an upgrade is asked for, and the
		// second line comes back as the last version.
		Object[] heard = retrieve("util#1.1#market://x#Faster;Smaller\r\nutil#0.9#market://y#Old\r\n");
		assertEquals(true, heard[0]);
		assertEquals("1.0", ((AppVersion) heard[1]).getVersion());
		AppVersion latest = (AppVersion) heard[2];
		assertEquals("1.1", latest.getVersion());
		assertEquals("market://x", latest.getMarketUrl());
		assertArrayEquals(new String[] { "Faster", "Smaller" }, latest.getDescription());
		assertEquals("0.9", ((AppVersion) heard[3]).getVersion());
	}

	@Test
	public void equalVersionAsksForNoUpgrade() throws Exception {
		// A single line equal to the current version asks for no upgrade and gives no last
		// version.
		Object[] heard = retrieve("util#1.0#market://x#Same");
		assertEquals(false, heard[0]);
		assertNull(heard[3]);
	}

	@Test
	public void malformedOrMissingFileFails() throws Exception {
		// A line missing its description field fails; stopServer frees the first server before
		// serve starts one with no /version.txt.
		assertEquals("failed", retrieve("util#1.1#market://x")[0]);
		stopServer();
		assertEquals("failed", retrieve(null)[0]);
	}

	@Test
	public void upgradeRules() {
		// Parts compare as numbers, so 1.10 is above 1.9. A missing part counts as zero, so 1.2.0
		// is no upgrade while 1.2.1 is. A non-numeric part or a null version never asks for an
		// upgrade.
		assertTrue(VersionChecker.isUpgradeRequired("1.2.3", "1.3"));
		assertFalse(VersionChecker.isUpgradeRequired("1.10", "1.9"));
		assertTrue(VersionChecker.isUpgradeRequired("1.2", "1.2.1"));
		assertFalse(VersionChecker.isUpgradeRequired("1.2", "1.2.0"));
		assertFalse(VersionChecker.isUpgradeRequired("1.2", "1.x"));
		assertFalse(VersionChecker.isUpgradeRequired(null, "1.2"));
		assertFalse(VersionChecker.isUpgradeRequired("1.2", null));
	}
}
