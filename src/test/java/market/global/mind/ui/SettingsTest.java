/*
 * Tests the Settings list and the screens it opens, signed in through TestBackend.startAs, with a
 * fresh Settings activity for each test. Rows are read by asking the adapter for a new cell and
 * joining its two TextViews, and clicks go through performItemClick. A screen that Settings starts
 * for a result is built from the peeked request by started, and handBack then delivers its result
 * to Settings. Checks cover the shown rows, toasts, Utils values and what read returns from the
 * backend, plus paging and unblocking on Blocked, and a reset that sends Main back to Login.
 */
package market.global.mind.ui;

import static market.global.mind.TestBackend.call;
import static market.global.mind.TestBackend.read;
import static market.global.mind.TestBackend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import market.global.mind.Main;
import market.global.mind.R;
import market.global.mind.TestBackend;
import market.global.mind.Utils;
import market.global.mind.model.User;
import market.global.mind.ui.adapters.AbstractAdapter;

/** Settings with its screens. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	private String user;
	private Settings settings;

	@Before
	public void setUp() throws Exception {
		user = TestBackend.startAs("reader");
		settings = Robolectric.buildActivity(Settings.class).setup().get();
	}

	private String row(int position) {
		ListView list = settings.findViewById(R.id.setLista);
		// A null convertView asks the adapter for a new cell, so the text reflects the current
		// data and not a reused view.
		SetCell cell = (SetCell) list.getAdapter().getView(position, null, list);
		return ((TextView) cell.findViewById(R.id.glavno)).getText() + ": " + ((TextView) cell.findViewById(R.id.sporedno)).getText();
	}

	private void click(int position) {
		((ListView) settings.findViewById(R.id.setLista)).performItemClick(null, position, position);
	}

	/** Runs the screen Settings started for a result and hands its result back. */
	private <T extends Activity> T started(Class<T> type) {
		// Peeking leaves the request queued for handBack to take later, so started must come
		// before handBack for each screen.
		Intent request = shadowOf(settings).peekNextStartedActivityForResult().intent;
		assertEquals(type.getName(), request.getComponent().getClassName());
		return Robolectric.buildActivity(type, request).setup().get();
	}

	private void handBack(Activity screen) {
		// Takes the queued request and gives Settings the screen's result code and Intent, as
		// onActivityResult would receive them.
		shadowOf(settings).receiveResult(shadowOf(settings).getNextStartedActivityForResult().intent,
				shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
	}

	private static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void settingsShowTheStoredPreferencesAndChangeThem() throws Exception {
		assertEquals("E-mail address: reader@gmail.com", row(0));
		assertEquals("Nickname: none", row(1));
		assertEquals("Location: not set", row(2));
		assertEquals("Content quality filter: medium", row(3));
		assertEquals("Sync period: hourly", row(4));
		// Nothing is blocked yet, so the value after the colon is empty.
		assertEquals("Blocked users: ", row(5));
		click(0);
		// The e-mail row only answers with a toast.
		assertEquals("Press the 'RESET' button bellow if you like to change your e-mail address", toast());

		click(1);
		Nickname nickname = started(Nickname.class);
		EditText name = nickname.findViewById(R.id.nickname);
		// Two letters fail the minimum of three.
		name.setText("ab");
		nickname.findViewById(R.id.dobroNn).performClick();
		assertEquals("Nickname should be at least 3 characters long", toast());
		name.setText("Te,ster");
		// The comma is removed as soon as the text is set, which leaves Tester.
		assertEquals("Tester", name.getText().toString());
		nickname.findViewById(R.id.dobroNn).performClick();
		// The name clash is reported by the backend, so the toast comes later and the test waits
		// for it.
		waitFor(() -> "Nickname already taken".equals(toast()));
		name.setText("Reader");
		nickname.findViewById(R.id.dobroNn).performClick();
		waitFor(() -> nickname.isFinishing());
		handBack(nickname);
		assertEquals("Nickname: Reader", row(1));

		click(2);
		Location location = started(Location.class);
		location.findViewById(R.id.dobro).performClick();
		// With both fields empty, the toast names the country field.
		assertEquals("Country field is mandatory", toast());
		((EditText) location.findViewById(R.id.grad)).setText("Paris");
		((EditText) location.findViewById(R.id.drzava)).setText("France");
		location.findViewById(R.id.dobro).performClick();
		handBack(location);
		// The country reaches Utils only after the result is handed back and saved, so the test
		// waits for it.
		waitFor(() -> "France".equals(Utils.getCountry()));
		assertEquals("Location: Paris, France", row(2));
		// the server keeps it: questions only for Ohrid are not available in Paris
		assertFalse(read(user, "questions").contains("Ohrid"));

		click(3);
		// Item 0 of the quality dialog is high, stored as quality 0; after that, the backend's
		// questions contain no quality 1 entry.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		waitFor(() -> Utils.getQuality() == 0);
		assertEquals("Content quality filter: high", row(3));
		assertFalse(read(user, "questions").contains("<quality>1</quality>"));

		click(4);
		// Item 3 of the sync dialog turns syncing off, stored as notification time 0.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
		assertEquals(0, Utils.getNotificationTime());
		assertEquals("Sync period: off", row(4));

		click(5);
		assertEquals(Blocked.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aReadonlyUserCanNotOpenNickname() {
		// A readonly user gets a toast and no Nickname screen is started.
		Utils.setReadonly(true);
		click(1);
		assertEquals("You have not yet confirmed your identity", toast());
		assertEquals(null, shadowOf(settings).getNextStartedActivityForResult());
	}

	@Test
	public void blockedUsersPageAndUnblock() throws Exception {
		// 21 blocked accounts: the adapter first counts 21 rows, the last being a Loading ... row,
		// and the next page then fills the provider to 21.
		for (int i = 0; i < 21; i++) {
			// Each pest account is created with an empty caller name, and firstId takes its id
			// from the reply.
			call(user, "block", "user=" + TestBackend.firstId(call("", "account", "username=pest" + i)));
		}
		Blocked blocked = Robolectric.buildActivity(Blocked.class).setup().get();
		ListView list = blocked.findViewById(R.id.listTDlv);
		AbstractAdapter adapter = (AbstractAdapter) list.getAdapter();
		waitFor(() -> adapter.getCount() == 21);
		TextView loadingRow = adapter.getView(20, null, list).findViewById(R.id.nameTCtv);
		assertEquals("Loading ...", loadingRow.getText().toString());
		// Also checking the provider's data tells a loaded 21st user apart from the loading row.
		waitFor(() -> adapter.getProvider().getData().size() == 21 && adapter.getCount() == 21);
		User first = (User) adapter.getItem(0);
		assertEquals("pest0", first.getUsername());
		// The long-press on row 0 picks pest0 for the unblock menu item.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		blocked.onContextItemSelected(new RoboMenuItem(R.id.odblokiraj));
		waitFor(() -> adapter.getProvider().getData().size() == 20);
		assertFalse(read(user, "blocked").contains("<username>pest0</username>"));
	}

	@Test
	public void resetClearsThePreferencesAndReturnsToLogin() {
		// Reset asks first with an Attention dialog; confirming it finishes Settings.
		settings.findViewById(R.id.reset).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Attention", shadowOf(confirm).getTitle().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> settings.isFinishing());

		Main main = Robolectric.buildActivity(Main.class).setup().get();
		// Main opens Settings for a result. Handing back Settings's result code, with no Intent,
		// makes Main start Login and finish, since after the reset shouldLogin is true and the
		// username is empty.
		main.onOptionsItemSelected(new RoboMenuItem(R.id.preferencesMenuItem));
		shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, shadowOf(settings).getResultCode(), null);
		assertTrue(Utils.shouldLogin());
		assertEquals("", Utils.getUsername());
		assertEquals(Login.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertTrue(main.isFinishing());
	}
}
