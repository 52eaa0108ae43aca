/*
 * Checks the plugin utilities on Robolectric's simulated device. The tests cover device-id
 * resolution and caching, file download from a local HTTP server, network detection, and the JSON,
 * toast and result helpers. Each test sets the simulated state directly through Settings,
 * ShadowBuild or ConnectivityManager and then asserts what the utility returns.
 */
package com.pribetra.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import com.pribetra.plugin.exception.IdUnavailableException;
import com.pribetra.plugin.model.PluginResult;
import com.pribetra.plugin.util.CachedIdProvider;
import com.pribetra.plugin.util.JsonConverter;
import com.pribetra.plugin.util.JsonHelper;
import com.pribetra.plugin.util.NetworkClient;
import com.pribetra.plugin.util.ToastManager;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** Plugin utilities: device id, download / network, JSON and helpers. */
@RunWith(RobolectricTestRunner.class)
public class PluginUtilTest {

	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void deviceIdIsFirstSourceFoundThenCached() throws Exception {
		// With both sources cleared the lookup must fail, and that failure must leave nothing
		// cached for the calls below.
		Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, null);
		ShadowBuild.setSerial(null);
		assertThrows(IdUnavailableException.class, () -> CachedIdProvider.resolveId(context, false));

		// Both sources now hold values. ANDROID_ID is tried first, so its value wins over the
		// serial.
		ShadowBuild.setSerial("serial-1");
		Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "android-1");
		assertEquals("android-1", CachedIdProvider.resolveId(context, false));
		Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "android-2");
		// The changed ANDROID_ID is not seen: the first id resolved is kept.
		assertEquals("android-1", CachedIdProvider.resolveId(context, false));
	}

	@Test
	public void downloadFileWritesTheBodyOrReturnsFalse() throws Exception {
		// 3000 bytes (ten digits repeated 300 times), sent with a matching Content-Length.
		String body = "0123456789".repeat(300);
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/file", ex -> {
			ex.sendResponseHeaders(200, body.length());
			ex.getResponseBody().write(body.getBytes());
			ex.close();
		});
		server.createContext("/cut", ex -> {
			// A length of 0 starts a chunked reply, and the throw then ends the exchange, so the
			// client sees the body break off.
			ex.sendResponseHeaders(200, 0);
			throw new RuntimeException("connection lost");
		});
		server.start();
		// a proxy set by other tests would be used for mobile networks
		String proxy = System.clearProperty("http.proxyHost");
		String proxyPort = System.getProperty("http.proxyPort");
		try {
			NetworkClient client = new NetworkClient(context);
			File out = new File(context.getCacheDir(), "download.txt");
			String url = "http://127.0.0.1:" + server.getAddress().getPort();
			assertTrue(client.downloadFile(url + "/file", out.getPath()));
			assertEquals(body, new String(Files.readAllBytes(out.toPath())));
			// A string that is not a URL gives false instead of an exception.
			assertFalse(client.downloadFile("no url", out.getPath()));
			// a download that breaks off leaves the file closed
			assertFalse(client.downloadFile(url + "/cut", out.getPath()));
			// Linux-specific check: no open file descriptor of this process may still point at the
			// output file.
			for (File fd : new File("/proc/self/fd").listFiles())
				assertFalse(fd.getCanonicalPath().equals(out.getCanonicalPath()));

			assertTrue(client.hasConnectedNetwork());
			// The same ConnectivityManager now reports its active network as DISCONNECTED.
			shadowOf(context.getSystemService(ConnectivityManager.class).getActiveNetworkInfo())
					.setConnectionStatus(NetworkInfo.State.DISCONNECTED);
			assertFalse(client.hasConnectedNetwork());

			// the carrier proxy of mobile data is not kept on Wi-Fi
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", "1");
			// While the proxy properties are set and no Wi-Fi network is active, the download must
			// fail.
			assertFalse(client.downloadFile(url + "/file", out.getPath()));
			System.clearProperty("http.proxyHost");
			// A connected Wi-Fi network replaces the active one, and with the host property
			// cleared the same download succeeds.
			shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
					NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
			assertTrue(client.downloadFile(url + "/file", out.getPath()));
		} finally {
			// Puts back exactly what was there before, clearing a port that was unset, so other
			// tests in the JVM see their proxy settings unchanged.
			if (proxy != null) System.setProperty("http.proxyHost", proxy);
			if (proxyPort == null) System.clearProperty("http.proxyPort");
			else System.setProperty("http.proxyPort", proxyPort);
			server.stop(0);
		}
	}

	@Test
	public void jsonHelpersGiveValuesOrDefaults() throws Exception {
		JSONObject json = new JSONObject("{\"s\":\"v\",\"n\":7}");
		assertEquals("v", JsonConverter.getString(json, "s"));
		assertNull(JsonConverter.getString(json, "missing"));
		// getJsonInt returns the default -1 for a string value, while getJsonString turns the
		// number 7 into "7".
		assertEquals(7, NetworkClient.getJsonInt(json, "n", -1));
		assertEquals(-1, NetworkClient.getJsonInt(json, "s", -1));
		assertEquals("7", NetworkClient.getJsonString(json, "n"));
		assertNull(NetworkClient.getJsonString(json, "missing"));
		// getIntOrZero gives 0 for a missing key even though 5 is passed, and getStringOrNull
		// accepts a null object.
		assertEquals(0, JsonHelper.getIntOrZero(json, "missing", 5));
		assertNull(JsonHelper.getStringOrNull(null, "s"));
		assertTrue(JsonHelper.stackTraceToString(new Exception("boom")).startsWith("boom:\n"));

		ToastManager.getInstance().showToast(context, "first");
		ToastManager.getInstance().showToast(context, "second");
		// Only the latest toast text is checked, so the second call must show its own toast rather
		// than be dropped.
		assertEquals("second", ShadowToast.getTextOfLatestToast());

		PluginResult result = new PluginResult();
		result.markDone(true);
		assertTrue(result.isDone());
		// markDone sets the flag both ways; passing false clears an earlier true.
		result.markDone(false);
		assertFalse(result.isDone());
	}
}
