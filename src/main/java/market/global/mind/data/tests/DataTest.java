/*
 * Exercises the server data layer on a device against ServerCommunication in testing mode. setUp
 * builds two consumers and a MainListProvider; each test then issues requests whose callbacks make
 * the assertions. MAIN_LIST_DATA_TESTER fails on any error or on a null or empty list, while
 * TEST_ERROR fails if results arrive where an error is expected. The provider reports itself as
 * blocking and sends its requests straight to ServerCommunication with id 0, replacing the paging
 * logic of the base retrieve.
 */
package market.global.mind.data.tests;

import android.test.AndroidTestCase;
import android.util.Log;

import java.util.List;

import market.global.mind.R;
import market.global.mind.data.BaseTestConsumer;
import market.global.mind.data.IServiceConsumer;
import market.global.mind.data.ServerCommunication;
import market.global.mind.data.SingleConsumer;
import market.global.mind.model.IModel;
import market.global.mind.model.ListResults;
import market.global.mind.model.MainListProvider;
import market.global.mind.model.User;
import market.global.mind.options.IParamOption;
import market.global.mind.options.ModelType;

public class DataTest extends AndroidTestCase {
	private BaseTestConsumer MAIN_LIST_DATA_TESTER;
	private BaseTestConsumer TEST_ERROR;
	private MainListProvider mainListProvider;
	
	@Override
	protected void setUp() throws Exception {
		// The AndroidTestCase setup must run before the fixtures below are built.
		super.setUp();
		
		// initial setup
		ServerCommunication.setTesting(true);

		// create data testers
		MAIN_LIST_DATA_TESTER = new BaseTestConsumer() {
			
			@Override
			public MainListProvider getMainListProvider() {
				// The field is read at call time, so this returns the provider created further
				// down once that assignment has run; before that it returns null.
				return mainListProvider;
			}
			
			@Override
			public void serviceResults(List<IModel> result, boolean hasMore, long requestId) {
				super.serviceResults(result, hasMore, requestId);

				assertNotNull(result);
				// The log line comes before the assertion so that an empty response still shows up
				// in the log when the test fails.
				if (result.isEmpty()) {
					Log.d("(SERVER TEST)", "*** Empty results ***");
				}
				assertFalse(result.isEmpty());
			}
			
			@Override
			public void serviceError(Exception exception, long requestId) {
				super.serviceError(exception, requestId);
				Log.d("TEST", exception.getMessage());
				// Any server error ends the test here, with the exception's message as the failure
				// reason.
				fail(exception.getMessage());
			}
		};
		
		// create main list data provider
		mainListProvider = new MainListProvider(MAIN_LIST_DATA_TESTER) {
			
			@Override
			public boolean isBlocking() {
				// Reports blocking mode to ServerCommunication, unlike the base provider, which
				// returns false.
				return true;
			}
			
			@Override
			protected void retrieve(ModelType type, List<IParamOption> options) {
				// Skips the base retrieve, so no page or size options are added, the loading guard
				// is not used and requestId stays 0. Because the request also uses id 0, the id
				// check in serviceResults matches and the buffer and cellClass are updated.
				ServerCommunication.retrieve(0, this, type, options.toArray(new IParamOption[options.size()]));
			}
		};
		
		// create unexpected error data tester
		TEST_ERROR = new BaseTestConsumer() {
			
			@Override
			public void serviceResults(List<IModel> result, boolean hasMore, long requestId) {
				super.serviceResults(result, hasMore, requestId);
				// This consumer is only used for requests that must fail, so any result is a
				// failure.
				fail("Expected error to happen");
			}
			
		};

	}
	
	/**
	 * Simulate typical user resynchronization actions 
	 */
	public void testResynchronization() {
		mainListProvider.setContent(R.id.myQuestionsCmi, R.id.questionDateSmi, R.id.allQuestionsFmi);
		// Repeating identical arguments is a no-op, because setContent refreshes only when
		// content, sort or filter differs.
		mainListProvider.setContent(R.id.myQuestionsCmi, R.id.questionDateSmi, R.id.allQuestionsFmi);
		// Sort and filter changes keep the current buffer and refresh from page 0; content changes
		// below recreate the buffer.
		mainListProvider.setSort(R.id.questionRatingSmi);
		mainListProvider.setSort(R.id.numberAnswersSmi);
		mainListProvider.setSort(R.id.bestAnswerSmi);
		mainListProvider.setSort(R.id.questionRatingSmi);
		mainListProvider.setFilter(R.id.newAnswersFmi);
		// Answers content is paired with answersAllFmi, which adds no filter option at all.
		mainListProvider.setContent(R.id.myAnswersCmi, R.id.dateSmi, R.id.answersAllFmi);
		mainListProvider.setSort(R.id.dateSmi);
		mainListProvider.setSort(R.id.ratingSmi);
		mainListProvider.setContent(R.id.myTagsCmi, R.id.alphabeticalySmi, R.id.allTagsFmi);
		mainListProvider.setSort(R.id.questionsSmi);
		mainListProvider.setFilter(R.id.newQuestionsFmi);
		mainListProvider.setContent(R.id.todayCmi, R.id.bestAnswerSmi, R.id.allQuestionsFmi);
		mainListProvider.setContent(R.id.weekCmi, R.id.questionRatingSmi, R.id.allQuestionsFmi);
		mainListProvider.setContent(R.id.monthCmi, R.id.numberAnswersSmi, R.id.allQuestionsFmi);
		mainListProvider.setContent(R.id.allCmi, R.id.bestAnswerSmi, R.id.allQuestionsFmi);
		mainListProvider.setContent(R.id.unanswerdCmi, R.id.bestAnswerSmi, R.id.allQuestionsFmi);
		mainListProvider.setContent(R.id.decidedCmi, R.id.questionRatingSmi, R.id.allQuestionsFmi);
		mainListProvider.setContent(R.id.undecidedCmi, R.id.numberAnswersSmi, R.id.allQuestionsFmi);
	}

	/**
	 * Test of various retrievals
	 */
	 public void testQuestions() {
		ServerCommunication.retrieve(0, MAIN_LIST_DATA_TESTER, ModelType.QUESTIONS);
	 }
	
	 public void testAnswers() {
		// This is an opaque server key, passed through ServerCommunication.id as a request
		// parameter.
		String questionId = "agduaWt1Y28ycg8LEghRdWVzdGlvbhjrBww";
		ServerCommunication.retrieve(0, MAIN_LIST_DATA_TESTER, ModelType.ANSWERS, ServerCommunication.id(questionId));
	 }

	 public void testTags() {
		 ServerCommunication.retrieve(0, MAIN_LIST_DATA_TESTER, ModelType.TAGS);
	 }

	 public void testBlockedUsers() {
		 ServerCommunication.retrieve(0, MAIN_LIST_DATA_TESTER, "blocked");
	 }
	 
	 public void testNewAccount() {
		 IServiceConsumer ac = new SingleConsumer() {
			
			@Override
			public boolean isBlocking() {
				return true;
			}
			
			@Override
			protected void serviceResult(Object result, long requestId) {
				// The cast assumes createAccount delivers a User; any other result type throws
				// ClassCastException inside the callback.
				User user = (User) result;
				ServerCommunication.setUserId(user.getId());
				ServerCommunication.setUsername(user.getUsername());
				// Stores the new identity first, so that this user-info request runs as the new
				// account and its result goes through the list tester's non-empty check.
				ServerCommunication.getUserInfo(0, MAIN_LIST_DATA_TESTER);
			}
			
			@Override
			public void serviceStarted(long requestId) {}
			
			@Override
			public void serviceError(Exception exception, long requestId) {
				fail(exception.getMessage());
				
			}
		};
		ServerCommunication.createAccount(0, ac, "sample.user");
	 }

	 public void testUserInfo() {
		 ServerCommunication.retrieve(0, MAIN_LIST_DATA_TESTER, "info");
	 }
	 
	 public void testError() {
		// The unknown path, together with the extra parameters, must produce a serviceError.
		ServerCommunication.getList(0, TEST_ERROR, "strange_url", new String[] { "format=xml", "loz=inkfa" });
		assertTrue(TEST_ERROR.hasError());

		// Test getList with empty parameters
		ServerCommunication.getList(0, TEST_ERROR, "strange_url2", new String[] { });
		assertTrue(TEST_ERROR.hasError());
	 }
	
	 public void testDirectServerCommunication() {
		 // Synchronous call: the list and hasMore come back directly in a ListResults, with no
		 // consumer callbacks.
		 ListResults result = ServerCommunication.retrieveList("questions", new String[] { ServerCommunication.format().getParam(), "pass=PASSWORD_PLACEHOLDER" });
		 List<IModel> list = result.list;
		 assertFalse(list.isEmpty());
	 }
	 

}
