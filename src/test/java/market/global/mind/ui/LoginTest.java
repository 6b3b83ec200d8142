/*
 * Covers the Login screen: a first sign-in, a retry after a connection error, a returning user who
 * never sees the form, and the Info screen. Before each test, setUp starts the backend and calls
 * freshApp. Each test builds Login under Robolectric and waits for the form to show or for the
 * screen to finish. It then checks the next started Intent and the values Utils holds.
 */
package market.global.mind.ui;

import static market.global.mind.TestBackend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import market.global.mind.Main;
import market.global.mind.R;
import market.global.mind.TestBackend;
import market.global.mind.Utils;
import market.global.mind.data.ServerCommunication;

/** Sign in, a returning user, the info screen. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
	@Before
	public void setUp() throws Exception {
		TestBackend.start();
		TestBackend.freshApp();
	}

	private static Intent nextStarted(Login login) {
		return shadowOf(login).getNextStartedActivity();
	}

	@Test
	public void newUserSignsInAndMainOpensReadonly() {
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		View form = login.findViewById(R.id.loginLll);
		// The form is shown only when Login can't skip it; in the returning-user test it stays
		// INVISIBLE.
		waitFor(() -> form.getVisibility() == View.VISIBLE);
		((EditText) login.findViewById(R.id.usernameLet)).setText("newcomer");
		login.findViewById(R.id.continueLiv).performClick();
		waitFor(() -> login.isFinishing());

		assertEquals(Main.class.getName(), nextStarted(login).getComponent().getClassName());
		// A new account gets a user id and starts readonly until it is confirmed, and shouldLogin
		// turns false so a later start skips the form.
		assertEquals("newcomer", Utils.getUsername());
		assertTrue(Utils.getUserId().length() > 0);
		assertTrue(Utils.isReadonly());
		assertFalse(Utils.shouldLogin());
		assertEquals("READONLY mode, check your E-mail for a confirmation link", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void unreachableServerOffersRetryThatSucceedsOnceItIsUp() throws Exception {
		String up = System.getProperty(ServerCommunication.SERVER_PROPERTY);
		// With the server unreachable, the continue click ends in a Connection error dialog
		// instead of Main.
		System.setProperty(ServerCommunication.SERVER_PROPERTY, "http://localhost:1/");
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		View form = login.findViewById(R.id.loginLll);
		waitFor(() -> form.getVisibility() == View.VISIBLE);
		((EditText) login.findViewById(R.id.usernameLet)).setText("retrier");
		login.findViewById(R.id.continueLiv).performClick();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Connection error", shadowOf(dialog).getTitle().toString());

		// The server is restored before the negative button is pressed; that button retries and
		// signs in as retrier.
		System.setProperty(ServerCommunication.SERVER_PROPERTY, up);
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		waitFor(() -> login.isFinishing());
		assertEquals(Main.class.getName(), nextStarted(login).getComponent().getClassName());
		assertEquals("retrier", Utils.getUsername());
	}

	@Test
	public void returningUserSkipsTheForm() throws Exception {
		// Stores a sign-in before Login is built, so Login goes straight on to Main without
		// showing the form.
		TestBackend.signedIn(ServerCommunication.TEST_USER_ID, "tester", true);
		ActivityController<Login> c = Robolectric.buildActivity(Login.class).setup();
		Login login = c.get();
		waitFor(() -> login.isFinishing());
		assertEquals(View.INVISIBLE, login.findViewById(R.id.loginLll).getVisibility());
		assertEquals(Main.class.getName(), nextStarted(login).getComponent().getClassName());
		// the server's info: a confirmed account
		assertFalse(Utils.isReadonly());
	}

	@Test
	public void infoOpensAndBackReturnsToTheForm() {
		ActivityController<Login> c = Robolectric.buildActivity(Login.class).setup();
		Login login = c.get();
		View form = login.findViewById(R.id.loginLll);
		waitFor(() -> form.getVisibility() == View.VISIBLE);
		login.findViewById(R.id.infoLiv).performClick();
		Intent info = nextStarted(login);
		assertEquals(Info.class.getName(), info.getComponent().getClassName());
		Info screen = Robolectric.buildActivity(Info.class, info).setup().get();
		assertTrue(((EditText) screen.findViewById(R.id.infoText)).getText().toString().startsWith("Q: Why do you need my email address?"));

		// Takes Login away to Info and back; the form must be visible again after the restart.
		c.pause().stop().restart().start().resume();
		waitFor(() -> true);
		assertEquals(View.VISIBLE, form.getVisibility());
	}
}
