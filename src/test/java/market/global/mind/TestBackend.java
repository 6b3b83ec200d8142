package market.global.mind;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

import market.global.mind.data.ServerCommunication;
import standin.Backend;

/**
 * Test helper: the stand-in backend from stubs/, started once a JVM on a free loopback port, with
 * the app's server setting pointing at it, and a wait that runs the main looper.
 */
public final class TestBackend {
	private static String address;

	public static synchronized String start() throws IOException {
		address = System.getProperty("test.backend");
		if (address == null) {
			address = "http://localhost:" + Backend.start(0).port() + "/";
			System.setProperty("test.backend", address);
		}
		System.setProperty(ServerCommunication.SERVER_PROPERTY, address);
		return address;
	}

	/** Confirms an account's e-mail, as the link in the confirmation mail would. */
	public static void confirm(String username) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(address + "confirm?username=" + username).openConnection();
		if (c.getResponseCode() != 200) fail("confirm " + username);
		c.getInputStream().close();
	}

	/**
	 * A fresh start of the app's static preferences and toast on the current test's application,
	 * with nothing stored.
	 */
	public static void freshApp() {
		Utils.appContext = null;
		Utils.init(RuntimeEnvironment.getApplication());
		Utils.clearPreferences();
	}

	/** Stores a signed-in account, as Login leaves it. */
	public static void signedIn(String userId, String username, boolean readonly) {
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
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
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
