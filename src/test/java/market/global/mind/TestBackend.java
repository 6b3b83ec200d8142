/*
 * Helpers shared by the tests. They start a backend on a free port and point ServerCommunication's
 * server property at it, reset the app's static Utils state onto the current Robolectric
 * application, and create confirmed accounts over plain HTTP. waitFor runs the main looper until a
 * condition holds. address holds the base URL of the last backend started, which call and read
 * build on, so both work only after start.
 */
package market.global.mind;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.RuntimeEnvironment;

import market.global.mind.data.ServerCommunication;
import standin.Backend;

/**
 * Test helpers: the stand-in backend from stubs/ on a free loopback port, the app's stored
 * account, and a wait that runs the main looper.
 */
public final class TestBackend {
	private static Backend backend;
	private static String address;

	/** A freshly seeded backend for each test, with the app's server setting pointing at it. */
	public static synchronized String start() throws IOException {
		// Only one backend runs at a time; port 0 lets the system pick a free port, which is then
		// read back for the address.
		if (backend != null) backend.stop();
		backend = Backend.start(0);
		address = "http://localhost:" + backend.port() + "/";
		System.setProperty(ServerCommunication.SERVER_PROPERTY, address);
		return address;
	}

	/** A fresh backend and app with a new confirmed account signed in; returns its id. */
	public static String startAs(String username) throws IOException {
		start();
		freshApp();
		return newUser(username);
	}

	/** Sends a request to the backend as the given user; returns the XML answer. */
	public static String call(String userId, String path, String... params) throws IOException {
		// The body starts with user_id, then each param is appended after '&' as given. Params are
		// not encoded here, so callers pass them ready to send, for example "username=asker".
		StringBuilder q = new StringBuilder("user_id=" + userId);
		for (String p : params) q.append('&').append(p);
		HttpURLConnection c = (HttpURLConnection) new URL(address + path).openConnection();
		c.setDoOutput(true);
		c.getOutputStream().write(q.toString().getBytes(StandardCharsets.UTF_8));
		// Any answer other than 200 fails the calling test.
		if (c.getResponseCode() != 200) fail(path + " answered " + c.getResponseCode());
		try (InputStream in = c.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** Reads a list from the backend as the given user; returns the XML answer. */
	public static String read(String userId, String path, String... params) throws IOException {
		// Params go into the query string; with none, the URL ends in a bare "&".
		HttpURLConnection c = (HttpURLConnection) new URL(address + path + "?user_id=" + userId + "&" + String.join("&", params)).openConnection();
		try (InputStream in = c.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** The bytes at an image address. */
	public static byte[] image(String url) throws IOException {
		try (InputStream in = new URL(url).openStream()) {
			return in.readAllBytes();
		}
	}

	/** The id of the first item in a backend answer. */
	public static String firstId(String xml) {
		Matcher id = Pattern.compile("<id>(.*?)</id>").matcher(xml);
		// If the answer holds no <id>, find returns false and group throws IllegalStateException.
		id.find();
		return id.group(1);
	}

	/**
	 * A new account whose e-mail is confirmed, stored as signed in; returns its id.
	 */
	public static String newUser(String username) throws IOException {
		// The account is created with an empty user id and confirmed before it is stored as signed
		// in.
		String id = firstId(call("", "account", "username=" + username));
		call("", "confirm", "username=" + username);
		signedIn(id, username, false);
		return id;
	}

	/**
	 * A fresh start of the app's static preferences, toast and consumers on the current test's
	 * application, with nothing stored.
	 */
	public static void freshApp() {
		// Consumers are reset first. appContext is then cleared before init, so init binds to this
		// test's application. Preferences are cleared only after init.
		Utils.hackConsumer = Utils.defaultConsumer;
		Utils.blockConsumer.provider = null;
		Utils.appContext = null;
		Utils.init(RuntimeEnvironment.getApplication());
		Utils.clearPreferences();
	}

	/** Stores a signed-in account, as Login leaves it. */
	public static void signedIn(String userId, String username, boolean readonly) {
		// Storing shouldLogin false is what makes the app treat the stored account as already
		// signed in.
		Utils.setUserId(userId);
		Utils.setUsername(username);
		Utils.setReadonly(readonly);
		Utils.setShouldLogin(false);
	}

	/**
	 * Runs the main looper, 50 ms of its clock a step so that animations end, until the condition
	 * holds, failing after 10 s.
	 */
	public static void waitFor(BooleanSupplier condition) {
		// counted in steps: Robolectric's clock moves only with the looper
		for (int step = 0; step < 1000; step++) {
			// Each step moves the looper clock 50 ms and then sleeps 10 ms so background threads
			// can progress; 1000 steps give 50 s of looper time and at least 10 s of real time.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			if (condition.getAsBoolean()) return;
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		fail("condition not reached in 10 s");
	}
}
