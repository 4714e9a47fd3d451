/*
 * Tests loading of a plug-in bundle described by a JSON record with pkg, v, min_v and u fields.
 * parseBundleInfo is checked on its own. Then updateMainBundle is driven from the record set under
 * b_main: it downloads from a loopback server, stores the record under main_bundle_info, saves the
 * file as package_version.apk in the bundles directory and removes older versions. tearDown clears
 * b_main and the resolver's bundle info because both are static and would leak into later tests.
 */
package com.rennozo.init;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.rennozo.TestSupport;
import com.rennozo.bundle.BundleLoader;
import com.rennozo.data.BundleInfo;
import com.rennozo.util.CommonUtils;
import com.sun.net.httpserver.HttpServer;
import com.umeng.b.b;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The plug-in bundle named by the remote value b_main: parsed, downloaded on a background thread,
 * old versions cleaned; where no bundle class can be had the resolver's own code answers.
 */
@RunWith(RobolectricTestRunner.class)
public class BundleTest {

	private HttpServer server;
	/**
	 * The downloaded file must equal these bytes exactly.
	 */
	private final byte[] apk = "bundle bytes".getBytes();

	@Before
	public void setUp() throws Exception {
		TestSupport.clearAppCaches();
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// Serves the same bytes for /video.apk whatever the request holds.
		server.createContext("/video.apk", ex -> {
			ex.sendResponseHeaders(200, apk.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(apk);
			}
		});
		server.start();
	}

	@After
	public void tearDown() {
		server.stop(0);
		b.setConfigParams("b_main", null);
		VideoUrlResolver.setBundleInfo(null);
	}

	/**
	 * Builds the record with version v and minimum host version min_v, with u pointing at this
	 * test's server; info(11, 1), for example, names version 11, which needs host 1 or newer.
	 */
	private String info(int version, int minHost) {
		return "{\"pkg\":\"org.example.video\",\"v\":" + version + ",\"min_v\":" + minHost
				+ ",\"u\":\"http://127.0.0.1:" + server.getAddress().getPort() + "/video.apk\"}";
	}

	@Test
	public void parseKeepsOnlyBundlesThisHostCanRun() {
		// With host version 1, min_v 1 is accepted, while min_v 2, text that is not JSON and null
		// all give null.
		BundleInfo bi = BundleLoader.parseBundleInfo(info(11, 1), 1);
		assertEquals("org.example.video", bi.packageName);
		assertEquals(11, bi.version);
		assertNull(BundleLoader.parseBundleInfo(info(11, 2), 1));
		assertNull(BundleLoader.parseBundleInfo("not json", 1));
		assertNull(BundleLoader.parseBundleInfo(null, 1));
	}

	@Test
	public void remoteBundleIsDownloadedAndOldVersionsGo() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		File dir = context.getDir("bundles", Context.MODE_PRIVATE);
		// An older version 9 of the same package is placed first, so the test can see the update
		// delete it.
		File old = new File(dir, "org.example.video_9.apk");
		assertTrue(old.createNewFile());
		b.setConfigParams("b_main", info(11, 1));

		VideoUrlResolver.updateMainBundle(context);
		// The download runs on a background thread that clears loading when it is done, so the
		// test waits on that flag.
		TestSupport.waitFor(() -> !VideoUrlResolver.loading);

		assertEquals(info(11, 1), CommonUtils.getConfigString(context, "main_bundle_info", null));
		File loaded = new File(dir, "org.example.video_11.apk");
		assertArrayEquals(apk, Files.readAllBytes(loaded.toPath()));
		assertFalse(old.exists());
		assertEquals(11, VideoUrlResolver.getBundleVersion());
		// no class of the bundle can be had here: the resolver's own answers stand
		assertTrue(VideoUrlResolver.getUserAgent(context).startsWith("Mozilla/5.0"));
		assertFalse(VideoUrlResolver.isVideoUrl(context, "http://example.org/"));
	}

	@Test
	public void bundleNeedingANewerHostIsIgnored() {
		Context context = RuntimeEnvironment.getApplication();
		// min_v 99 is above this host, so the record is dropped before any download: loading never
		// turns true, nothing is stored and the version stays 0.
		b.setConfigParams("b_main", info(11, 99));
		VideoUrlResolver.updateMainBundle(context);
		assertFalse(VideoUrlResolver.loading);
		assertNull(CommonUtils.getConfigString(context, "main_bundle_info", null));
		assertEquals(0, VideoUrlResolver.getBundleVersion());
	}
}
