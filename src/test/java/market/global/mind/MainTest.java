/*
 * Drives Main against the test backend under Robolectric. Each test starts as a fresh user, builds
 * Main, switches tabs and picks menu items the way the host would, then polls the adapter's rows
 * until they match. Direct TestBackend.call writes set up server state before Main opens. Taps and
 * long presses then check the intents Main starts and the rows that vanish after blocking.
 */
package market.global.mind;

import static market.global.mind.TestBackend.call;
import static market.global.mind.TestBackend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import market.global.mind.data.GlobalMindException;
import market.global.mind.model.Answer;
import market.global.mind.model.IModel;
import market.global.mind.model.Question;
import market.global.mind.model.Tag;
import market.global.mind.ui.AnswerDetails;
import market.global.mind.ui.QuestionDetails;
import market.global.mind.ui.Settings;
import market.global.mind.ui.TagDetails;

/** The four tabs of Main, paging, the options menu and the shake. */
@RunWith(RobolectricTestRunner.class)
public class MainTest {
	/**
	 * Captions of questions that the backend holds for every new user; the expected row orders
	 * below are written in them.
	 */
	static final String A = "Which phone keeps its battery longest?", OHRID = "Where to eat fish in Ohrid?",
			ALBUM = "Best album of the year?", MOON = "How far is the Moon?", EGG = "How long should an egg boil?",
			PRESS = "When was the printing press invented?", WELCOME = "Welcome to A-GLOBAL-MIND",
			WATCHES = "Cheap watches here", SCREENSHOT = "How do I take a screenshot?";

	private String user;
	private Main main;

	@Before
	public void setUp() throws Exception {
		// startAs gives the user id that the direct calls below use, so their content belongs to
		// the account that Main shows.
		user = TestBackend.startAs("main-user");
	}

	private Main open() {
		main = Robolectric.buildActivity(Main.class).setup().get();
		return main;
	}

	static List<String> rows(Main main) {
		List<String> rows = new ArrayList<String>();
		for (IModel m : main.getMainListDelegate().getAdapter().getProvider().getData()) {
			// Anything that is not a Question or an Answer is cast to Tag, so a row of another
			// model type fails with ClassCastException.
			rows.add(m instanceof Question ? ((Question) m).getCaption() : m instanceof Answer ? ((Answer) m).getCaption() : ((Tag) m).getName());
		}
		return rows;
	}

	static void expectRows(Main main, String... captions) {
		List<String> want = Arrays.asList(captions);
		try {
			// Polls until the rows match; on timeout, assertEquals repeats the check so the
			// failure prints both lists.
			waitFor(() -> rows(main).equals(want));
		} catch (AssertionError e) {
			assertEquals(want, rows(main));
		}
	}

	private static MenuItem find(Menu menu, int id) {
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (item.getItemId() == id) return item;
			// Searches submenus depth first and returns the first item with the id, or null when
			// none has it.
			if (item.hasSubMenu() && find(item.getSubMenu(), id) != null) return find(item.getSubMenu(), id);
		}
		return null;
	}

	/** Opens the options menu as the host would and picks the item. */
	static void select(Main main, int id) {
		RoboMenu menu = new RoboMenu(main);
		// Create, prepare, then select, as the host does, so the chosen item reflects whatever
		// state onPrepareOptionsMenu sets.
		main.onCreateOptionsMenu(menu);
		main.onPrepareOptionsMenu(menu);
		main.onOptionsItemSelected(find(menu, id));
	}

	static void tap(Main main, int row) {
		ListView list = main.findViewById(R.id.listMlv);
		// A null view is passed, with the position and the id both set to the row index.
		list.performItemClick(null, row, row);
	}

	/** A long-press on the row, then the context menu's item. */
	static void longPress(Main main, int row, int item) {
		ListView list = main.findViewById(R.id.listMlv);
		// Calls the handler directly, then the context item, in the order that a real long press
		// and menu pick arrive.
		list.getOnItemLongClickListener().onItemLongClick(list, null, row, row);
		main.onContextItemSelected(new RoboMenuItem(item));
	}

	/** Switches to another tab and back to this one. */
	static void switchAwayAndBack(Main main, int tab) {
		// The away tab is Top 50 when the tab is My stuff, and My stuff otherwise, so the first
		// click always leaves the tab.
		main.findViewById(tab == R.id.myStuffMib ? R.id.top50Mib : R.id.myStuffMib).performClick();
		main.findViewById(tab).performClick();
	}

	private Intent started() {
		// Consumes the intent, so each call returns the next activity started.
		return shadowOf(main).getNextStartedActivity();
	}

	@Test
	public void myStuffListsQuestionsAnswersAndFavoriteTags() throws Exception {
		// Two questions by this user, one by another author that this user answers, and two
		// favorite tags, all made before Main opens.
		call(user, "question", "caption=First", "tags=ALPHA");
		call(user, "question", "caption=Second", "tags=BETA");
		call("tester", "question", "caption=Other", "tags=GAMMA");
		call(user, "answer", "id=" + TestBackend.firstId(TestBackend.read(user, "questions", "search=Other")), "caption=Mine too");
		call(user, "interesting", "tag=ALPHA", "interesting=y");
		call(user, "interesting", "tag=ANDROID", "interesting=y");
		open();
		select(main, R.id.myQuestionsCmi);
		assertEquals("My questions", main.getTitle().toString());
		// Newest first: Second was posted after First.
		expectRows(main, "Second", "First");
		String first = ((Question) main.getMainListDelegate().getAdapter().getItem(1)).getId();
		call("tester", "answer", "id=" + first, "caption=Try this");
		// Once another user answers First, the new-answers filter keeps it and drops Second, which
		// has no answers.
		select(main, R.id.newAnswersFmi);
		expectRows(main, "First");
		// The filter survives leaving and re-entering the tab.
		switchAwayAndBack(main, R.id.myStuffMib);
		expectRows(main, "First");
		tap(main, 0);
		assertEquals(first, started().getStringExtra("_ID"));

		select(main, R.id.myAnswersCmi);
		assertEquals("My answers", main.getTitle().toString());
		expectRows(main, "Mine too");
		tap(main, 0);
		Intent answer = started();
		assertEquals(AnswerDetails.class.getName(), answer.getComponent().getClassName());

		select(main, R.id.myTagsCmi);
		assertEquals("Favorite tags", main.getTitle().toString());
		expectRows(main, "ALPHA", "ANDROID");
		// The questions sort puts ANDROID ahead of ALPHA, the reverse of the default order above.
		select(main, R.id.questionsSmi);
		expectRows(main, "ANDROID", "ALPHA");
		switchAwayAndBack(main, R.id.myStuffMib);
		expectRows(main, "ANDROID", "ALPHA");
		// Row 1 is now ALPHA, as the _TAG extra confirms.
		tap(main, 1);
		Intent tag = started();
		assertEquals(TagDetails.class.getName(), tag.getComponent().getClassName());
		assertEquals("ALPHA", tag.getStringExtra("_TAG"));
		// Unmarking through the context menu drops the tag from the favorites list.
		longPress(main, 1, R.id.unmarkTagMTCmi);
		expectRows(main, "ANDROID");
	}

	@Test
	public void top50ListsPeriodsSortsAndBlocks() {
		open();
		main.findViewById(R.id.top50Mib).performClick();
		select(main, R.id.monthCmi);
		assertEquals("Best of 30 days", main.getTitle().toString());
		expectRows(main, A, OHRID, MOON, WELCOME, EGG, WATCHES, SCREENSHOT, ALBUM);
		select(main, R.id.todayCmi);
		assertEquals("Best of the day", main.getTitle().toString());
		expectRows(main, A, WELCOME, WATCHES, SCREENSHOT);
		// Sorting by answer count swaps WELCOME and WATCHES and keeps the same four questions.
		select(main, R.id.numberAnswersSmi);
		expectRows(main, A, WATCHES, WELCOME, SCREENSHOT);
		switchAwayAndBack(main, R.id.top50Mib);
		expectRows(main, A, WATCHES, WELCOME, SCREENSHOT);
		// The all-time period adds PRESS to the month's eight questions, and the best-answer sort
		// puts MOON first.
		select(main, R.id.allCmi);
		select(main, R.id.bestAnswerSmi);
		expectRows(main, MOON, A, PRESS, OHRID, EGG, WATCHES, WELCOME, SCREENSHOT, ALBUM);
		tap(main, 0);
		Intent details = started();
		assertEquals(QuestionDetails.class.getName(), details.getComponent().getClassName());
		// MOON's id on the backend, read from the started intent.
		assertEquals("q4", details.getStringExtra("_ID"));

		// Blocking a question removes only that row.
		longPress(main, 0, R.id.blockQuestionBQmi);
		expectRows(main, A, PRESS, OHRID, EGG, WATCHES, WELCOME, SCREENSHOT, ALBUM);
		// Row 4 is WATCHES; blocking its author removes that row and, in this list, no other.
		longPress(main, 4, R.id.blockUserBQmi);
		expectRows(main, A, PRESS, OHRID, EGG, WELCOME, SCREENSHOT, ALBUM);
	}

	@Test
	public void answerStatusListsByStatusAndBlocks() {
		open();
		main.findViewById(R.id.answerStatusMib).performClick();
		// The three status filters split the nine questions: four unanswered, two undecided and
		// three decided.
		select(main, R.id.unanswerdCmi);
		assertEquals("Unanswered questions", main.getTitle().toString());
		expectRows(main, WATCHES, WELCOME, SCREENSHOT, ALBUM);
		select(main, R.id.undecidedCmi);
		assertEquals("Undecided questions", main.getTitle().toString());
		expectRows(main, OHRID, EGG);
		select(main, R.id.decidedCmi);
		expectRows(main, A, MOON, PRESS);
		select(main, R.id.bestAnswerSmi);
		expectRows(main, MOON, A, PRESS);
		switchAwayAndBack(main, R.id.answerStatusMib);
		expectRows(main, MOON, A, PRESS);
		// Row 2 under the best-answer sort is PRESS.
		longPress(main, 2, R.id.blockQuestionBQmi);
		expectRows(main, MOON, A);
	}

	@Test
	public void searchFindsTagsAndQuestionsByText() {
		open();
		main.findViewById(R.id.searchMib).performClick();
		select(main, R.id.tagSearchCmi);
		assertEquals("Search for tags", main.getTitle().toString());
		select(main, R.id.alphabeticalySmi);
		switchAwayAndBack(main, R.id.searchMib);
		waitFor(() -> rows(main).contains("ANDROID"));
		// A-GLOBAL-MIND sorts before ANDROID because '-' comes before 'N' in character order.
		assertEquals("A-GLOBAL-MIND", rows(main).get(0));
		((EditText) main.findViewById(R.id.searchTextMet)).setText("andr");
		main.findViewById(R.id.searchButtonMib).performClick();
		expectRows(main, "ANDROID");
		tap(main, 0);
		assertEquals("ANDROID", started().getStringExtra("_TAG"));
		longPress(main, 0, R.id.markTagTCmi);
		// Marking a tag goes to the server in the background, so the server's favorites list is
		// polled.
		waitFor(() -> isFavorite(user, "ANDROID"));

		select(main, R.id.questionSearchCmi);
		assertEquals("Search for questions", main.getTitle().toString());
		((EditText) main.findViewById(R.id.searchTextMet)).setText("moon");
		main.findViewById(R.id.searchButtonMib).performClick();
		expectRows(main, MOON);
		longPress(main, 0, R.id.blockQuestionBQmi);
		// Blocking the only match leaves the list empty.
		expectRows(main);
	}

	/** The user's favorite tags on the server hold the tag. */
	private static boolean isFavorite(String user, String tag) {
		try {
			// Checks the raw XML reply for a name element; a checked exception is rethrown
			// unchecked so the method can sit inside a waitFor condition.
			return TestBackend.read(user, "tags", "my=y").contains("<name>" + tag + "</name>");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Test
	public void aLongListLoadsItsNextPageAtTheLoadingRow() throws Exception {
		// 25 questions with one tag, created from a through y, so y, the newest, comes first and a
		// comes last.
		for (int i = 0; i < 25; i++) call(user, "question", "caption=Question " + (char) ('a' + i), "tags=PAGING");
		open();
		select(main, R.id.myQuestionsCmi);
		// The first page shows 20 questions plus one loading row, 21 rows in all.
		waitFor(() -> main.getMainListDelegate().getAdapter().getCount() == 21);
		ListView list = main.findViewById(R.id.listMlv);
		TextView loadingRow = (TextView) main.getMainListDelegate().getAdapter().getView(20, null, list).findViewById(R.id.nameTCtv);
		assertEquals("Loading ...", loadingRow.getText().toString());
		// Once the next page of 5 arrives the loading row is gone: 25 rows, with Question a last
		// at index 24.
		waitFor(() -> main.getMainListDelegate().getAdapter().getCount() == 25);
		assertEquals("Question a", rows(main).get(24));
	}

	@Test
	public void optionsMenuShowsTheLegalNoteAndOpensSettings() {
		open();
		select(main, R.id.aboutMenuItem);
		AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Legal note", shadowOf(about).getTitle().toString());
		select(main, R.id.preferencesMenuItem);
		// Settings is started for a result, so the for-result queue is checked, not the plain one.
		assertEquals(Settings.class.getName(), shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}

	@Test
	public void aShakeAsksFeelingLuckyAndOpensARandomQuestion() throws Exception {
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		ShadowSensorManager shadow = shadowOf(sensors);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadow.addSensor(accelerometer);
		open();
		// Six samples 60 ms apart switch the x axis between 0 and 20 (i % 2 * 20), the
		// back-and-forth that makes a shake here.
		for (int i = 0; i < 6; i++) {
			// both clocks move: the real one for the listener's Timer, Robolectric's for its samples
			Thread.sleep(60);
			shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(60));
			shadow.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] { i % 2 * 20, 0, 0 }).build());
		}
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("Feeling lucky ?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
		Intent details = started();
		assertEquals(QuestionDetails.class.getName(), details.getComponent().getClassName());
		// The started intent names the same question that QuestionDetails was given as its model.
		assertEquals(details.getStringExtra("_ID"), QuestionDetails.staticModel.getId());
	}

	@Test
	public void aShakeWithNoQuestionToPickSaysNotAtTheMoment() throws Exception {
		// With these four authors blocked, no question is left to pick.
		for (String author : new String[] { "tester", "marko", "ana", "spammer" }) call(user, "block", "user=" + author);
		open();
		main.showRandomQuestion();
		waitFor(() -> "Not at the moment, sorry".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
		// No details screen follows the message.
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void controllersFallBackToSortsTheirContentTakes() {
		open();
		select(main, R.id.myQuestionsCmi);
		// A sort is chosen for My questions, then the tab switches to favorite tags.
		select(main, R.id.numberAnswersSmi);
		select(main, R.id.myTagsCmi);
		assertEquals("Favorite tags", main.getTitle().toString());
		// The tags controller rejects a best-answer sort with GlobalMindException.
		assertThrows(GlobalMindException.class, () -> main.getMainTabBarDelegate().getCurrentController().setSort(R.id.bestAnswerSmi));

		main.findViewById(R.id.top50Mib).performClick();
		select(main, R.id.questionDateSmi);
		select(main, R.id.todayCmi);
		// Top 50 today lists the same four questions, in the order the default sort gave in
		// top50ListsPeriodsSortsAndBlocks.
		expectRows(main, A, WELCOME, WATCHES, SCREENSHOT);
		// Top 50 rejects the all-questions filter in the same way.
		assertThrows(GlobalMindException.class, () -> main.getMainTabBarDelegate().getCurrentController().setFilter(R.id.allQuestionsFmi));
	}
}
