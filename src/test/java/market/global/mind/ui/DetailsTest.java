/*
 * Drives the question, answer and tag detail screens under Robolectric against the test backend,
 * signed in as the account that setUp gets from TestBackend.startAs. Each test opens a screen with
 * one Intent extra through open, waits with waitFor for its model or list to load, then clicks
 * views, long-presses rows and picks context menu items. It checks the shown text, the next
 * started Intent, toasts, and what read returns from the backend. The provider installed on
 * Utils.blockConsumer counts refresh calls in parentRefreshes, so a test can see that blocking
 * from a details screen reloads the list. Some steps point ServerCommunication.SERVER_PROPERTY at
 * an unreachable server to test a failed send, and they put the old value back before the next
 * call that needs the backend.
 */
package market.global.mind.ui;

import static market.global.mind.TestBackend.call;
import static market.global.mind.TestBackend.read;
import static market.global.mind.TestBackend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import market.global.mind.R;
import market.global.mind.TestBackend;
import market.global.mind.Utils;
import market.global.mind.data.ServerCommunication;
import market.global.mind.model.AbstractPageingProvider;
import market.global.mind.model.Answer;
import market.global.mind.model.IModel;
import market.global.mind.model.Question;
import market.global.mind.ui.adapters.AbstractAdapter;

/** Question details, answer details with voting, tag details. */
@RunWith(RobolectricTestRunner.class)
public class DetailsTest {
	/**
	 * Whatever startAs returns; read takes it as the account to read as, and the join check
	 * expects it inside the question's user field.
	 */
	private String user;
	/**
	 * Counts refresh calls on the provider installed in setUp; JUnit makes a new instance for each
	 * test, so it starts at 0 every time.
	 */
	private int parentRefreshes;

	@Before
	public void setUp() throws Exception {
		user = TestBackend.startAs("reader");
		// the list the details screen was opened from
		Utils.blockConsumer.provider = new AbstractPageingProvider(null) {
			public void refresh() {
				// The block-user step waits for this to reach exactly 1.
				parentRefreshes++;
			}
		};
	}

	/**
	 * setup takes the activity through create, start and resume, so the returned screen is shown
	 * but its data may still be loading.
	 */
	private static <T extends Activity> T open(Class<T> screen, String extra, String value) {
		return Robolectric.buildActivity(screen, new Intent(RuntimeEnvironment.getApplication(), screen).putExtra(extra, value)).setup().get();
	}

	/**
	 * Reads captions from the provider's data rather than from drawn rows, so rows off screen
	 * count too. Every item must be an Answer or a Question; any other IModel makes the cast throw
	 * ClassCastException.
	 */
	private static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<String>();
		for (IModel m : ((AbstractAdapter) list.getAdapter()).getProvider().getData()) {
			rows.add(m instanceof Answer ? ((Answer) m).getCaption() : ((Question) m).getCaption());
		}
		return rows;
	}

	private static void expectRows(ListView list, String... captions) {
		List<String> want = Arrays.asList(captions);
		try {
			// Passes only when the adapter exists and the captions match in the same order; the
			// right rows in another order keep it waiting.
			waitFor(() -> list.getAdapter() != null && rows(list).equals(want));
		} catch (AssertionError e) {
			// When waiting runs out, assert again so the failure reports the expected captions
			// against the actual ones instead of a bare timeout.
			assertEquals(want, rows(list));
		}
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Returns only once the drawer reports it is open, so the caller can read the drawer's views
	 * straight away.
	 */
	private static void openTab(QuestionDetails q, int tab, int drawer) {
		q.findViewById(tab).performClick();
		waitFor(() -> ((SlidingDrawer) q.findViewById(drawer)).isOpened());
	}

	/**
	 * getModel stays null until the question has loaded, so callers can read its fields as soon as
	 * this returns.
	 */
	private static QuestionDetails question(String id) {
		QuestionDetails q = open(QuestionDetails.class, "_ID", id);
		waitFor(() -> q.getModel() != null);
		return q;
	}

	@Test
	public void questionDetailsShowAnswersTakeNewOnesAndBlock() throws Exception {
		QuestionDetails q = question("agduaWt1Y28ycg8LEghRdWVzdGlvbhjrBww");
		assertEquals("Which phone keeps its battery longest?", text(q, R.id.questionQDtv));
		assertEquals("ANDROID|PHONES", text(q, R.id.tagsQDtv));
		assertEquals("Looking for two days of use on one charge.", text(q, R.id.detailsQDet));
		ListView answers = q.findViewById(R.id.answersListQDlv);
		// The best answers tab and the all answers tab fill the same drawer and list: one answer
		// here, two below.
		openTab(q, R.id.bestAnswersQDib, R.id.drawerAnswersQDsd);
		expectRows(answers, "A big battery phone");
		// Back closes the open drawer instead of finishing the screen, as the wait that follows
		// shows.
		q.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null);
		waitFor(() -> !((SlidingDrawer) q.findViewById(R.id.drawerAnswersQDsd)).isOpened());
		openTab(q, R.id.allAnswersQDib, R.id.drawerAnswersQDsd);
		expectRows(answers, "A big battery phone", "Turn off what you don't use");
		// Position 1 is the second answer, so the started AnswerDetails gets _ID a2.
		answers.performItemClick(null, 1, 1);
		Intent answer = shadowOf(q).getNextStartedActivity();
		assertEquals(AnswerDetails.class.getName(), answer.getComponent().getClassName());
		assertEquals("a2", answer.getStringExtra("_ID"));
		// The long-press on row 1 selects the answer that the block menu item then removes, which
		// leaves only the first answer.
		answers.getOnItemLongClickListener().onItemLongClick(answers, null, 1, 1);
		q.onContextItemSelected(new RoboMenuItem(R.id.blockQuestionBQmi));
		expectRows(answers, "A big battery phone");

		q.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null);
		openTab(q, R.id.newAnswerQDib, R.id.drawerNewAnswerQDsd);
		// With the answer field empty, the toast appears at once with no wait, so the answer is
		// refused before any send.
		q.findViewById(R.id.sendNAb).performClick();
		assertEquals("Please enter your short answer", ShadowToast.getTextOfLatestToast());
		((EditText) q.findViewById(R.id.answerNAet)).setText("Keep it cool");
		String up = System.getProperty(ServerCommunication.SERVER_PROPERTY);
		// With the server unreachable, the send fails with Utils.DEFFAULT_ERROR, and the send
		// button must be clickable again so the user can retry.
		System.setProperty(ServerCommunication.SERVER_PROPERTY, "http://localhost:1/");
		q.findViewById(R.id.sendNAb).performClick();
		waitFor(() -> Utils.DEFFAULT_ERROR.equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(q.findViewById(R.id.sendNAb).isClickable());
		// Restored before the retry, because the next send and the list check both need the real
		// backend.
		System.setProperty(ServerCommunication.SERVER_PROPERTY, up);
		q.findViewById(R.id.sendNAb).performClick();
		waitFor(() -> !((SlidingDrawer) q.findViewById(R.id.drawerNewAnswerQDsd)).isOpened());
		openTab(q, R.id.allAnswersQDib, R.id.drawerAnswersQDsd);
		// The new answer is listed ahead of the older one.
		expectRows(answers, "Keep it cool", "A big battery phone");

		// a long-press left without a choice, then the block tab's menu
		answers.getOnItemLongClickListener().onItemLongClick(answers, null, 1, 1);
		// The long-press above picks no item; the block tab's own menu then acts. Blocking the
		// user finishes the screen and makes the parent list refresh exactly once.
		q.findViewById(R.id.blockQDib).performClick();
		q.onContextItemSelected(new RoboMenuItem(R.id.blockUserBQmi));
		assertTrue(q.isFinishing());
		waitFor(() -> parentRefreshes == 1);
		// The block is stored on the backend as an entry with id tester.
		assertTrue(read(user, "blocked").contains("<id>tester</id>"));
	}

	@Test
	public void aQuestionWithoutDetailsSaysSoAndTheTeamsQuestionsTakeNoAnswers() {
		// q7 refuses answers with a toast even when text is entered.
		QuestionDetails q = question("q7");
		openTab(q, R.id.newAnswerQDib, R.id.drawerNewAnswerQDsd);
		((EditText) q.findViewById(R.id.answerNAet)).setText("Hello");
		q.findViewById(R.id.sendNAb).performClick();
		assertEquals("You can not write answers for this question", ShadowToast.getTextOfLatestToast());
		// q3 has no details, so the loading text view shows No description.
		QuestionDetails album = question("q3");
		assertEquals("No description", text(album, R.id.LoadingQDtv));
	}

	@Test
	public void extrasShowWhatIsAttachedAndJoinAndDisjoin() throws Exception {
		QuestionDetails q = question("q2");
		openTab(q, R.id.extrasQDib, R.id.drawerExtrasQDsd);
		assertEquals("No expiration date", text(q, R.id.exparationDateQEtv));
		assertEquals("Ohrid, Macedonia", text(q, R.id.availabilityQEb));
		q.findViewById(R.id.availabilityQEb).performClick();
		// The availability text becomes a geo query at 0,0 with zoom 10, while the location button
		// below passes the stored coordinates instead.
		assertEquals("geo:0,0?q=Ohrid, Macedonia&z=10", shadowOf(q).getNextStartedActivity().getData().toString());
		q.findViewById(R.id.locationQEib).performClick();
		assertEquals("geo:41.1172,20.8016?z=10", shadowOf(q).getNextStartedActivity().getData().toString());
		q.findViewById(R.id.imageQEib).performClick();
		assertEquals("No image attached", ShadowToast.getTextOfLatestToast());
		ListView users = q.findViewById(R.id.usersQElv);
		// Before joining, only tester is listed.
		assertEquals("[tester]", q.getModel().getUsers().toString());
		assertEquals("Join", text(q, R.id.joinQEb));
		((CheckBox) q.findViewById(R.id.anonymousQEcb)).setChecked(true);
		q.findViewById(R.id.joinQEb).performClick();
		// Joining closes the extras drawer, so it is reopened below before the button text is
		// read.
		waitFor(() -> !((SlidingDrawer) q.findViewById(R.id.drawerExtrasQDsd)).isOpened());
		assertTrue(read(user, "question", "id=q2").contains("<user>" + user + ",anonymous</user>"));
		assertEquals("[tester, anonymous]", q.getModel().getUsers().toString());

		openTab(q, R.id.extrasQDib, R.id.drawerExtrasQDsd);
		// The ListView found before joining now holds two rows.
		assertEquals(2, users.getAdapter().getCount());
		assertEquals("Disjoin", text(q, R.id.joinQEb));
		// The same button now disjoins, which removes the anonymous entry from both the model and
		// the backend.
		q.findViewById(R.id.joinQEb).performClick();
		waitFor(() -> !((SlidingDrawer) q.findViewById(R.id.drawerExtrasQDsd)).isOpened());
		assertEquals("[tester]", q.getModel().getUsers().toString());
		openTab(q, R.id.extrasQDib, R.id.drawerExtrasQDsd);
		assertEquals("Join", text(q, R.id.joinQEb));
		assertTrue(!read(user, "question", "id=q2").contains(user + ",anonymous"));
	}

	@Test
	public void anAnswerIsVotedOnceAndCounted() throws Exception {
		AnswerDetails a = open(AnswerDetails.class, "_ID", "a4");
		// The details text arriving shows the answer has loaded; it starts with 2 positive and 0
		// negative votes.
		waitFor(() -> "It varies over the month.".equals(text(a, R.id.detailsADet)));
		assertEquals("2", text(a, R.id.positiveVotesADtv));
		assertEquals("0", text(a, R.id.negativeVotesADtv));
		// One positive vote raises the total and the positive count from 2 to 3. A negative vote
		// after it is refused, so a user votes on an answer only once.
		a.findViewById(R.id.positiveADib).performClick();
		waitFor(() -> "3".equals(text(a, R.id.votesADtv)));
		assertEquals("3", text(a, R.id.positiveVotesADtv));
		a.findViewById(R.id.negativeADib).performClick();
		assertEquals("You can not rate this answer", ShadowToast.getTextOfLatestToast());
		assertTrue(read(user, "answer_details", "id=a4").contains("<positive_votes>3</positive_votes>"));

		// Cleared so the toast check below can only see what the second screen shows.
		ShadowToast.reset();
		AnswerDetails again = open(AnswerDetails.class, "_ID", "a4");
		waitFor(() -> "3".equals(text(again, R.id.votesADtv)));
		// A new activity on the same answer refuses too, so the once-only rule holds beyond the
		// first screen.
		again.findViewById(R.id.positiveADib).performClick();
		assertEquals("You can not rate this answer", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void tagDetailsListTheTagsQuestionsAndReloadOnReturn() throws Exception {
		// Kept as a controller so the test can pause and resume the screen later.
		ActivityController<TagDetails> c = Robolectric.buildActivity(TagDetails.class,
				new Intent(RuntimeEnvironment.getApplication(), TagDetails.class).putExtra("_TAG", "ANDROID")).setup();
		TagDetails t = c.get();
		assertEquals("ANDROID", t.getTitle().toString());
		ListView list = t.findViewById(R.id.listTDlv);
		expectRows(list, "Which phone keeps its battery longest?", "How do I take a screenshot?");
		// Position 1 is the second question, whose id is q10.
		list.performItemClick(null, 1, 1);
		assertEquals("q10", shadowOf(t).getNextStartedActivity().getStringExtra("_ID"));
		// Blocking row 0 drops the first question from the list.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		t.onContextItemSelected(new RoboMenuItem(R.id.blockQuestionBQmi));
		expectRows(list, "How do I take a screenshot?");
		// Another account adds an ANDROID question while the screen is open; pausing and resuming
		// reloads the list and puts the new question first.
		call("marko", "question", "caption=Which launcher?", "tags=ANDROID");
		c.pause().resume();
		expectRows(list, "Which launcher?", "How do I take a screenshot?");
	}
}
