/*
 * Drives Main's new-question drawer under Robolectric against a freshly started local backend. It
 * checks each field's validation, the pickers that return results (tags, date, gallery image and
 * map), the availability spinner, and that a posted question comes back from both the backend and
 * the app's My questions list. setUp signs in a new user, registers two geocoder places and
 * installs the Gallery provider. It also fixes the device's last GPS fix before building the
 * shared Locator, then opens the drawer. Each picker helper clicks a button so Main starts an
 * activity for result, builds that activity from the same intent, acts on it, and feeds its result
 * back to Main.
 */
package market.global.mind;

import static market.global.mind.TestBackend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.SlidingDrawer;
import android.widget.Spinner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Calendar;

import market.global.mind.data.Locator;
import market.global.mind.data.ServerCommunication;
import market.global.mind.ui.Map;
import market.global.mind.ui.MyDatePicker;
import market.global.mind.ui.Tags;

/** The new-question drawer with its pickers, posted and then listed in My questions. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostGeocoder.class)
public class NewQuestionTest {
	/** The host's gallery: one picture row a uri, as MediaStore answers. */
	public static class Gallery extends ContentProvider {
		/**
		 * Set by pickImage before each pick, so every query answers with this single row whatever
		 * uri or selection it gets. MatrixCursor rejects a row whose length differs from the
		 * projection, so the app must ask for exactly five columns.
		 */
		static Object[] row;

		public boolean onCreate() {
			return true;
		}

		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			// The column names come from the caller's projection, so the row's values are read in
			// the order pickImage lays them out: path, latitude, longitude, size, mime.
			MatrixCursor c = new MatrixCursor(projection);
			c.addRow(row);
			return c;
		}

		public String getType(Uri uri) {
			return null;
		}

		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	private String user;
	private Main main;

	@Before
	public void setUp() throws Exception {
		user = TestBackend.startAs("asker");
		HostGeocoder.place("Skopje", "Macedonia", 41.99, 21.43);
		HostGeocoder.place("Ohrid", "Macedonia", 41.11, 20.80);
		Robolectric.setupContentProvider(Gallery.class, "gallery");
		// Login makes the shared Locator with the application; here the device is in Ohrid.
		Location here = new Location(LocationManager.GPS_PROVIDER);
		// Chosen near the Ohrid place registered above, so lookups from the device's position
		// resolve to Ohrid, Macedonia.
		here.setLatitude(41.12);
		here.setLongitude(20.81);
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		// Clearing the private static instance drops any Locator kept from an earlier test, so the
		// getSharedInstance call below builds one that reads the Ohrid fix just set; the reset has
		// to come after setLastKnownLocation.
		Field shared = Locator.class.getDeclaredField("sharedInstance");
		shared.setAccessible(true);
		shared.set(null, null);
		Locator.getSharedInstance(RuntimeEnvironment.getApplication());
		main = Robolectric.buildActivity(Main.class).setup().get();
		main.findViewById(R.id.newQuestionMib).performClick();
		// The drawer animates open, so the looper has to run until isOpened holds before the tests
		// touch its buttons.
		waitFor(() -> ((SlidingDrawer) main.findViewById(R.id.newQuestionMsd)).isOpened());
	}

	@After
	public void tearDown() {
		// PLACES is static and would otherwise carry this test's places into the next one.
		HostGeocoder.PLACES.clear();
	}

	private String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** Runs the activity that Main started for a result, lets the test act on it, and hands its result back. */
	private <T extends Activity> T picker(Class<T> type) {
		// Peeking leaves the request queued, so handBack can still take it with
		// getNextStartedActivityForResult; the class-name check fails early if the click launched
		// some other activity.
		Intent request = shadowOf(main).peekNextStartedActivityForResult().intent;
		assertEquals(type.getName(), request.getComponent().getClassName());
		return Robolectric.buildActivity(type, request).setup().get();
	}

	private void handBack(Activity picker) {
		// The picker must already have called finish. Its result code and intent are then
		// delivered to Main together with the original request intent, from which Main matches the
		// answer to its request.
		assertTrue(picker.isFinishing());
		shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent,
				shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
	}

	private Button button(int id) {
		return main.findViewById(id);
	}

	private void pickTags(String t1, String t2, String t3) {
		button(R.id.tagsNQb).performClick();
		Tags tags = picker(Tags.class);
		((EditText) tags.findViewById(R.id.tag1Tet)).setText(t1);
		((EditText) tags.findViewById(R.id.tag2Tet)).setText(t2);
		((EditText) tags.findViewById(R.id.tag3Tet)).setText(t3);
		// The Tags activity finishes only if its checks pass; otherwise handBack's isFinishing
		// assertion fails.
		tags.findViewById(R.id.okTb).performClick();
		handBack(tags);
	}

	private void pickDate(Calendar day) {
		button(R.id.dateNQb).performClick();
		MyDatePicker picker = picker(MyDatePicker.class);
		((DatePicker) picker.findViewById(R.id.datePicker)).updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
		picker.findViewById(R.id.okDPb).performClick();
		handBack(picker);
	}

	private void pickImage(String mime, long size, String latitude, String longitude) throws Exception {
		// The file holds seven bytes while the size column is passed in separately. The app's size
		// check therefore reads the column, so a test can claim 500 KB + 1 for a seven-byte file.
		File png = File.createTempFile("picture", ".png");
		Files.write(png.toPath(), new byte[] { (byte) 0x89, 'P', 'N', 'G', 1, 2, 3 });
		Gallery.row = new Object[] { png.getPath(), latitude, longitude, size, mime };
		main.findViewById(R.id.galleryNQb).performClick();
		// Taking the request consumes it. The answer's data uri points at the Gallery authority,
		// so the app's follow-up query lands in Gallery.query.
		Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://gallery/images/1")));
	}

	@Test
	public void aFullQuestionIsPostedAndListedInMyQuestions() throws Exception {
		// The empty question is refused before tags are checked, and the tags are refused only
		// once the question text is set, showing the order of the checks.
		button(R.id.sendNQb).performClick();
		assertEquals("Please enter your short question", toast());
		((EditText) main.findViewById(R.id.questionNQet)).setText("Is the lake warm in June?");
		((EditText) main.findViewById(R.id.detailsNQet)).setText("For swimming.");
		button(R.id.sendNQb).performClick();
		assertEquals("Please provide at least one tag for your question", toast());

		// Tags keeps capitals only: "summer LAKE" becomes "LAKE", "swimming" becomes empty, and
		// the empty middle slot adds nothing, so the button shows just "LAKE".
		pickTags("summer LAKE", "", "swimming");
		assertEquals("LAKE", button(R.id.tagsNQb).getText().toString());
		Calendar nextWeek = Calendar.getInstance();
		nextWeek.add(Calendar.DATE, 7);
		pickDate(nextWeek);
		// Only the first six characters of the formatted date and of the button label are
		// compared.
		assertEquals(Utils.formatDate(nextWeek.getTime()).substring(0, 6), button(R.id.dateNQb).getText().toString().substring(0, 6));
		// The picture carries 41.11, 20.80, the registered Ohrid place, so attaching it also
		// attaches its location.
		pickImage("image/png", 7, "41.11", "20.80");
		assertEquals("Image location also attached", toast());
		((Spinner) main.findViewById(R.id.geoValidityNQs)).setSelection(4);
		// Choices 4 and then 3 are both expected to report Ohrid, Macedonia here, because the
		// attached location and the device's fix both resolve to Ohrid.
		waitFor(() -> toast().equals("Setting availability to: Ohrid, Macedonia"));
		((Spinner) main.findViewById(R.id.geoValidityNQs)).setSelection(3);
		waitFor(() -> toast().equals("Setting availability to: Ohrid, Macedonia"));

		String up = System.getProperty(ServerCommunication.SERVER_PROPERTY);
		// Nothing is expected to answer on port 1, so the send fails with the default error toast.
		// The send button must be clickable again afterwards, and after the real address is
		// restored the same send goes through and closes the drawer.
		System.setProperty(ServerCommunication.SERVER_PROPERTY, "http://localhost:1/");
		button(R.id.sendNQb).performClick();
		waitFor(() -> toast().equals(Utils.DEFFAULT_ERROR));
		assertTrue(button(R.id.sendNQb).isClickable());
		System.setProperty(ServerCommunication.SERVER_PROPERTY, up);
		button(R.id.sendNQb).performClick();
		waitFor(() -> !((SlidingDrawer) main.findViewById(R.id.newQuestionMsd)).isOpened());
		String posted = TestBackend.read(user, "questions", "my=y");
		assertTrue(posted, posted.contains("<caption>Is the lake warm in June?</caption><details>For swimming.</details>"));
		assertTrue(posted, posted.contains("<tags>LAKE</tags><image>"));
		// The longitude sent as 20.80 is expected back as 20.8.
		assertTrue(posted, posted.contains("<latitude>41.11</latitude><longitude>20.8</longitude><country>Macedonia</country><city>Ohrid</city>"));
		MainTest.select(main, R.id.myQuestionsCmi);
		MainTest.expectRows(main, "Is the lake warm in June?");
		market.global.mind.model.Question q = (market.global.mind.model.Question) main.getMainListDelegate().getAdapter().getItem(0);
		assertTrue(q.hasImage());
		assertTrue(q.hasLocation());
		assertEquals("LAKE", q.getTagsString());
		// The image behind the listed question must download as the seven bytes written by
		// pickImage.
		assertEquals(7, TestBackend.image(q.getImageURL()).length);
	}

	@Test
	public void tagsKeepCapitalsOnlyAndRefuseShortOnes() {
		button(R.id.tagsNQb).performClick();
		Tags tags = picker(Tags.class);
		EditText first = tags.findViewById(R.id.tag1Tet);
		// The filter works while typing: "aB1C" keeps only its capitals, leaving the two-letter
		// "BC", which is below the minimum of three.
		first.setText("aB1C");
		assertEquals("BC", first.getText().toString());
		tags.findViewById(R.id.okTb).performClick();
		assertEquals("Minimum tag length is 3", toast());
		// A refused OK keeps the Tags activity open instead of finishing it.
		assertFalse(tags.isFinishing());
		pickTags("", "ONE", "TWO");
		// Two tags are shown joined by " | ", and the empty first slot is skipped.
		assertEquals("ONE | TWO", button(R.id.tagsNQb).getText().toString());
	}

	@Test
	public void aPastDayGivesNoExpirationDate() {
		Calendar yesterday = Calendar.getInstance();
		yesterday.add(Calendar.DATE, -1);
		pickDate(yesterday);
		// A day before today clears the expiration, while today itself still counts as a date.
		assertEquals("No expiration date", button(R.id.dateNQb).getText().toString());
		pickDate(Calendar.getInstance());
		assertFalse("No expiration date".equals(button(R.id.dateNQb).getText().toString()));
	}

	@Test
	public void availabilityNeedsWhatEachChoiceReadsFrom() {
		Spinner availability = main.findViewById(R.id.geoValidityNQs);
		availability.setSelection(1);
		// Each refused choice snaps the spinner back to position 0 and explains why in a toast: 1
		// needs a country, 2 a city and 4 an attached location.
		waitFor(() -> availability.getSelectedItemPosition() == 0);
		assertEquals("You haven't set your country in preferences", toast());
		availability.setSelection(2);
		waitFor(() -> availability.getSelectedItemPosition() == 0);
		assertEquals("You haven't set your city in preferences", toast());
		availability.setSelection(4);
		waitFor(() -> availability.getSelectedItemPosition() == 0);
		assertEquals("Please attach location first", toast());
		Utils.setCountry("Macedonia");
		availability.setSelection(1);
		// Runs the looper one step so that a reset to 0 would already have happened; with a
		// country stored, choice 1 stays.
		waitFor(() -> true);
		assertEquals(1, availability.getSelectedItemPosition());
	}

	@Test
	public void theGalleryRefusesOtherTypesAndLargeFiles() throws Exception {
		pickImage("text/plain", 7, null, null);
		assertEquals("Unsupported file type", toast());
		pickImage("image/jpeg", 500 * 1024 + 1, null, null);
		assertEquals("File is to large (maximum 500KB)", toast());
		// each pick closes its cursor, so the activity must no longer manage it, or a restart queries it again
		assertTrue(shadowOf(main).getManagedCursors().isEmpty());
	}

	@Test
	public void theCurrentAddressIsLookedUpOffTheMainThread() {
		// With null this only returns the Locator built in setUp, whose address lookup then has to
		// finish on some other thread.
		Locator here = Locator.getSharedInstance(null);
		waitFor(() -> here.getCurrentAddress() != null);
		assertEquals("Ohrid", here.getCurrentAddress().getLocality());
		assertNotSame(Thread.currentThread(), HostGeocoder.lookedUpOn);
	}

	@Test
	public void theMapHandsBackItsMarker() {
		main.findViewById(R.id.locationNQb).performClick();
		Map map = picker(Map.class);
		// The map opens on the device's fix set in setUp.
		assertEquals(41.12, map.getIntent().getDoubleExtra("_LAT", 0), 1e-9);
		// Back makes the map finish with its marker as the result.
		map.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		handBack(map);
		Spinner availability = main.findViewById(R.id.geoValidityNQs);
		availability.setSelection(4);
		// After the map's result, choice 4 is accepted, so the marker counts as an attached
		// location.
		waitFor(() -> toast().equals("Setting availability to: Ohrid, Macedonia"));
	}
}
