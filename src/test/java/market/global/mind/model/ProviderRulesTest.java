/*
 * Checks MainListProvider's mapping from menu, sort and filter ids to request options, and
 * AbstractPageingProvider's paging, without touching the network. Captured overrides retrieve to
 * record each request as the type's param followed by each option's param. The paging test calls
 * serviceResults directly with chosen request ids. freshApp in setUp resets the static Utils state
 * first.
 */
package market.global.mind.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import market.global.mind.ILoadable;
import market.global.mind.R;
import market.global.mind.TestBackend;
import market.global.mind.data.GlobalMindException;
import market.global.mind.options.IParamOption;
import market.global.mind.options.ModelType;

/** The rules the lists rest on: MainListProvider's options and paging. */
@RunWith(RobolectricTestRunner.class)
public class ProviderRulesTest {
	/**
	 * Ignores the loading callbacks the providers make.
	 */
	static final ILoadable NOBODY = new ILoadable() {
		public void startLoading() {
		}

		public void stopLoading(Exception exception) {
		}
	};

	/** Keeps what each refresh would send instead of sending it. */
	static class Captured extends MainListProvider {
		final List<String> sent = new ArrayList<String>();

		Captured() {
			super(NOBODY);
		}

		protected void retrieve(ModelType type, List<IParamOption> options) {
			StringBuilder s = new StringBuilder(type.getParam());
			for (IParamOption o : options) s.append(' ').append(o.getParam());
			sent.add(s.toString());
		}
	}

	@Before
	public void setUp() {
		TestBackend.freshApp();
	}

	@Test
	public void mainListOptionsFollowTheMenuIds() {
		Captured p = new Captured();
		p.setContent(R.id.myTagsCmi, R.id.questionsSmi, R.id.newQuestionsFmi);
		p.setContent(R.id.myAnswersCmi, R.id.dateSmi, R.id.answersAllFmi);
		p.setContent(R.id.weekCmi, R.id.bestAnswerSmi, R.id.allQuestionsFmi);
		// Seven calls give five requests: the repeated setContent and the repeated setSearch send
		// nothing, so a request goes out only when the options change.
		p.setContent(R.id.weekCmi, R.id.bestAnswerSmi, R.id.allQuestionsFmi);
		p.setContent(R.id.questionSearchCmi, R.id.questionDateSmi, R.id.allQuestionsFmi);
		p.setSearch("moon");
		p.setSearch("moon");
		assertEquals("[tags my=y sort=counter updated=y, answers my=y sort=date, "
				+ "questions period=week sort=best_answer_rate updated=n, questions sort=date updated=n, "
				+ "questions sort=date updated=n search=moon]", p.sent.toString());
		p.setContent(R.id.unanswerdCmi, R.id.questionDateSmi, R.id.allQuestionsFmi);
		// A search is refused once the content is not a search, and an id outside the content
		// menus is refused.
		assertThrows(GlobalMindException.class, () -> p.setSearch("late"));
		assertThrows(GlobalMindException.class, () -> p.setContent(R.id.aboutMenuItem, R.id.dateSmi, R.id.allQuestionsFmi));
	}

	@Test
	public void pagesLoadOnceEachAndARefreshStartsAgain() {
		List<Integer> pages = new ArrayList<Integer>();
		AbstractPageingProvider p = new AbstractPageingProvider(NOBODY) {
			public void refresh() {
				retrieve(ModelType.USERS, new ArrayList<IParamOption>());
				pages.add(page);
			}
		};
		p.refresh();
		// Twenty results with hasMore set give 21 rows; the extra last row is null, and asking for
		// it twice loads page 1 only once.
		p.serviceResults(new ArrayList<IModel>(Collections.nCopies(20, new User())), true, 1);
		assertEquals(21, p.getCount());
		assertNull(p.objectAtIndex(20));
		assertNull(p.objectAtIndex(20));
		// Results for a request id other than the latest (1, then 2 after the page load) are
		// dropped, leaving 21 rows; id 2 then makes 20 + 5 = 25 with no extra row, since hasMore
		// is false.
		p.serviceResults(new ArrayList<IModel>(Collections.nCopies(5, new User())), false, 99);
		assertEquals(21, p.getCount());
		p.serviceResults(new ArrayList<IModel>(Collections.nCopies(5, new User())), false, 2);
		assertEquals(25, p.getCount());
		p.refresh();
		// A refresh starts again from page 0.
		assertEquals("[0, 1, 0]", pages.toString());
	}
}
