/*
 * Checks how ServerCommunication delivers results, against a fresh backend with a signed-in user.
 * A blocking consumer is served before the call returns, and other consumers in the background
 * with callbacks on the main thread. Errors from unknown paths and unreachable servers reach the
 * consumer, and writes report to the Utils.hackConsumer set when the call was made. Block results
 * refresh Utils.blockConsumer's provider, and a readonly user sends nothing. Recorder tags each
 * callback with the thread it arrived on.
 */
package market.global.mind.data;

import static market.global.mind.TestBackend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import market.global.mind.TestBackend;
import market.global.mind.Utils;
import market.global.mind.model.AbstractPageingProvider;
import market.global.mind.model.IModel;
import market.global.mind.model.Question;
import market.global.mind.options.ModelType;

/** ServerCommunication's rules: where consumers are served, errors, and which consumer a write reports to. */
@RunWith(RobolectricTestRunner.class)
public class ServerCommunicationTest {
	/** Records its callbacks with the thread each came on. */
	static class Recorder implements IServiceConsumer {
		final boolean blocking;
		final List<String> calls = new ArrayList<String>();
		List<IModel> results;
		boolean hasMore;
		Exception error;

		Recorder(boolean blocking) {
			this.blocking = blocking;
		}

		public boolean isBlocking() {
			return blocking;
		}

		private void record(String call) {
			// Compares loopers rather than threads, so any callback off the main looper is
			// recorded as "@other".
			calls.add(call + (Looper.myLooper() == Looper.getMainLooper() ? "@main" : "@other"));
		}

		public void serviceStarted(long requestId) {
			record("started " + requestId);
		}

		public void serviceError(Exception e, long requestId) {
			error = e;
			record("error " + requestId);
		}

		public void serviceResults(List<IModel> results, boolean hasMore, long requestId) {
			this.results = results;
			this.hasMore = hasMore;
			record("results " + requestId);
		}
	}

	private String user;

	@Before
	public void setUp() throws Exception {
		user = TestBackend.startAs("rules-user");
	}

	@Test
	public void aBlockingConsumerIsServedBeforeTheCallReturns() {
		Recorder r = new Recorder(true);
		// Page 0 of size 4 gives four questions with hasMore set, so the seeded backend holds more
		// than four questions.
		ServerCommunication.retrieve(7, r, ModelType.QUESTIONS, ServerCommunication.page(0), ServerCommunication.size(4));
		assertEquals("[started 7@main, results 7@main]", r.calls.toString());
		assertEquals(4, r.results.size());
		assertTrue(r.hasMore);
		assertTrue(r.results.get(0) instanceof Question);
	}

	@Test
	public void anyOtherConsumerIsServedInTheBackgroundWithCallbacksOnTheMainThread() {
		Recorder r = new Recorder(false);
		ServerCommunication.retrieve(3, r, ModelType.ANSWERS, ServerCommunication.id("q4"));
		// Still empty right after the call, showing that nothing ran on the calling thread; the
		// looper has to run for the posted callbacks.
		assertTrue(r.calls.isEmpty());
		waitFor(() -> r.calls.size() == 2);
		assertEquals("[started 3@main, results 3@main]", r.calls.toString());
		assertEquals(1, r.results.size());
		assertEquals(false, r.hasMore);
	}

	@Test
	public void errorsReachTheConsumer() {
		Recorder unknown = new Recorder(true);
		// An unknown path still produces started and then error, both before the call returns,
		// because the consumer blocks.
		ServerCommunication.getList(1, unknown, "strange_url", new String[] { "format=xml" });
		assertEquals("[started 1@main, error 1@main]", unknown.calls.toString());

		System.setProperty(ServerCommunication.SERVER_PROPERTY, "http://localhost:1/");
		Recorder down = new Recorder(false);
		ServerCommunication.getUserInfo(2, down);
		waitFor(() -> down.calls.size() == 2);
		assertEquals("[started 2@main, error 2@main]", down.calls.toString());
		// An unreachable server reaches the consumer as an exception that wraps the underlying
		// failure as its cause.
		assertNotNull(down.error.getCause());
	}

	/** Counts its StatusConsumer callbacks. */
	static class Status extends Utils.DefaultConsumer {
		/**
		 * statusOK counts successes and serviceError counts failures, keeping the last message.
		 */
		int ok, errors;
		String message;

		protected void statusOK() {
			ok++;
		}

		public void serviceError(Exception e, long requestId) {
			errors++;
			message = e.getMessage();
		}
	}

	@Test
	public void writesReportToTheHackConsumerOfTheirCallAndBlocksToTheBlockConsumer() {
		Status first = new Status(), second = new Status();
		// hackConsumer is swapped between the two writes. first still gets setContentFilter's OK
		// and second gets setNickname's error, so each write keeps the consumer current at its
		// call.
		Utils.hackConsumer = first;
		ServerCommunication.setContentFilter(0);
		Utils.hackConsumer = second;
		ServerCommunication.setNickname("Tester");
		waitFor(() -> first.ok == 1 && second.errors == 1);
		assertEquals(0, first.errors);
		assertEquals("((Nickname already taken))", second.message);

		int[] refreshed = { 0 };
		// The block result only refreshes this provider once and reports nothing to the
		// hackConsumer in place.
		Utils.blockConsumer.provider = new AbstractPageingProvider(null) {
			public void refresh() {
				refreshed[0]++;
			}
		};
		ServerCommunication.blockUser("spammer");
		waitFor(() -> refreshed[0] == 1);
		assertEquals(0, second.ok);
	}

	@Test
	public void aReadonlyUserPostsNothing() throws Exception {
		Utils.setReadonly(true);
		Status status = new Status();
		Utils.hackConsumer = status;
		ServerCommunication.rateAnswer("a4", "good");
		waitFor(() -> true);
		assertEquals(0, status.ok + status.errors);
		assertEquals("READONLY mode, your post will be ignored", ShadowToast.getTextOfLatestToast());
		// The answer is still open for voting on the backend, which shows the rating was never
		// sent.
		assertTrue(TestBackend.read(user, "answer_details", "id=a4").contains("<can_vote>y</can_vote>"));
	}
}
