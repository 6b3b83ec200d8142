/*
 * Builds the main list query from three menu selections (content, sort and filter resource ids),
 * an optional search string and the device's address, then hands it to the paging base class. Each
 * setter acts only when its value changes: it resets paging and calls refresh, which maps the ids
 * to a ModelType and options and throws GlobalMindException for an unknown id. The cell class
 * chosen during refresh waits in tempClass and reaches cellClass only with the matching response,
 * so the cell type changes together with the data.
 */
package market.global.mind.model;

import android.location.Address;

import java.util.ArrayList;
import java.util.List;

import market.global.mind.ILoadable;
import market.global.mind.R;
import market.global.mind.data.GlobalMindException;
import market.global.mind.data.Locator;
import market.global.mind.data.ServerCommunication;
import market.global.mind.options.AnswersSort;
import market.global.mind.options.IParamOption;
import market.global.mind.options.ModelType;
import market.global.mind.options.QuestionsPeriod;
import market.global.mind.options.QuestionsSort;
import market.global.mind.options.QuestionsStatus;
import market.global.mind.options.QuestionsUpdated;
import market.global.mind.options.TagsFilter;
import market.global.mind.options.TagsSort;
import market.global.mind.ui.AnswerCell;
import market.global.mind.ui.QuestionCell;
import market.global.mind.ui.TextCell;

public class MainListProvider extends AbstractPageingProvider {

	private int content;
	private int sort;
	private int filter;
	/**
	 * Stays Object.class until the first matching response arrives.
	 */
	private Class cellClass;
	private String search;
	private Class tempClass;
	
	/**
	 * Main constructor
	 * 
	 * @param adapter - main data adapter for this provider
	 */
	public MainListProvider(ILoadable adapter) {
		super(adapter);
		this.cellClass = Object.class;
		// Android resource ids are never 0, so the first setContent always counts as a change and
		// loads; calling refresh before that throws at the content switch.
		this.content = 0;
		this.sort = 0;
		this.filter = 0;
	}
	
	/**
	 * This method results in query for new set of data for this provider
	 * 
	 * @param content
	 * 			resource id of the content menu item (e.g. my questions, my answers, my tags)
	 * @param sort
	 * 			resource id of the sort menu item
	 * @param filter
	 * 			resource id of the filter menu item
	 */
	public void setContent(int content, int sort, int filter) {

		if (this.content != content || this.sort != sort || this.filter != filter) {
			
			// Search text is dropped when leaving the search contents, because refresh throws if a
			// search is set for any other content.
			if (content != R.id.questionSearchCmi && content != R.id.tagSearchCmi) {
				search = null;
			}
			
			this.content = content;
			this.sort = sort;
			this.filter = filter;
			
			// A new content kind recreates the buffer, so rows of the old model type are not shown
			// with the new cell class.
			resetContent(true);
			refresh();
		}
	}

	/**
	 * Additional result filtering by search keywords
	 */
	public void setSearch(String search) {
		// Treats null and "" as equal and compares the rest by value. For example, null followed
		// by "" does nothing, while "a" followed by "b" refreshes.
		if (!(this.search == search || ((this.search == null && "".equals(search)) || ("".equals(this.search) && search == null)) || (search != null && search.equals(this.search)))) {
			this.search = search;
			// The old buffer is kept until the reply arrives; page is now 0, so serviceResults
			// replaces it with the new page.
			resetContent(false);
			refresh();
		}
	}

	/**
	 * Only data sorting with current content
	 */
	public void setSort(int sort) {
		if (this.sort != sort) {
			this.sort = sort;
			resetContent(false);
			refresh();
		}
	}

	/**
	 * Only data filtering with current content
	 */
	public void setFilter(int filter) {
		if (this.filter != filter) {
			this.filter = filter;
			resetContent(false);
			refresh();
		}
	}

	/**
	 * Perform data refresh
	 */
	public void refresh() {
		ModelType type;
		List<IParamOption> options = new ArrayList<IParamOption>();
		
		// Every case assigns both type and tempClass, and the default throws, so type is always
		// set after this switch.
		switch (content) {
		case R.id.myQuestionsCmi:
			type = ModelType.QUESTIONS;
			options.add(ServerCommunication.OPTION_MY);
			tempClass = QuestionCell.class;
			break;

		case R.id.myAnswersCmi:
			type = ModelType.ANSWERS;
			options.add(ServerCommunication.OPTION_MY);
			tempClass = AnswerCell.class;
			break;

		case R.id.myTagsCmi:
			type = ModelType.TAGS;
			options.add(ServerCommunication.OPTION_MY);
			tempClass = TextCell.class;
			break;

		case R.id.tagSearchCmi:
			type = ModelType.TAGS;
			tempClass = TextCell.class;
			break;

		case R.id.questionSearchCmi:
			type = ModelType.QUESTIONS;
			tempClass = QuestionCell.class;
			break;
		
		case R.id.unanswerdCmi:
			type = ModelType.QUESTIONS;
			options.add(QuestionsStatus.NOT_ANSWERED);
			tempClass = QuestionCell.class;
			break;

		case R.id.undecidedCmi:
			type = ModelType.QUESTIONS;
			options.add(QuestionsStatus.NOT_DECIDED);
			tempClass = QuestionCell.class;
			break;

		case R.id.decidedCmi:
			type = ModelType.QUESTIONS;
			options.add(QuestionsStatus.DECIDED);
			tempClass = QuestionCell.class;
			break;

		case R.id.todayCmi:
			type = ModelType.QUESTIONS;
			options.add(QuestionsPeriod.DAY);
			tempClass = QuestionCell.class;
			break;

		case R.id.weekCmi:
			type = ModelType.QUESTIONS;
			options.add(QuestionsPeriod.WEEK);
			tempClass = QuestionCell.class;
			break;

		case R.id.monthCmi:
			type = ModelType.QUESTIONS;
			options.add(QuestionsPeriod.MONTH);
			tempClass = QuestionCell.class;
			break;

		case R.id.allCmi:
			type = ModelType.QUESTIONS;
			options.add(QuestionsPeriod.ALL);
			tempClass = QuestionCell.class;
			break;

		default:
			throw new GlobalMindException("unknown content option in main list provider: "+content);
		}
		
		// Sort ids are not checked against the content, so a tag list with a question sort sends a
		// question sort option.
		switch (sort) {
		case R.id.questionRatingSmi:
			options.add(QuestionsSort.QUESTION_RATING);
			break;

		case R.id.numberAnswersSmi:
			options.add(QuestionsSort.NUM_OF_ANSWERS);
			break;

		case R.id.bestAnswerSmi:
			options.add(QuestionsSort.BEST_ANSWER_RATING);
			break;

		case R.id.questionDateSmi:
			options.add(QuestionsSort.DATE);
			break;
			
		case R.id.ratingSmi:
			options.add(AnswersSort.RATING);
			break;

		case R.id.dateSmi:
			options.add(AnswersSort.DATE);
			break;

		case R.id.alphabeticalySmi:
			options.add(TagsSort.ALPHABETICALY);
			break;
		case R.id.questionsSmi:
			options.add(TagsSort.QUESTIONS_COUNT);
			break;

		default:
			throw new GlobalMindException("unknown sort option in main list provider: "+sort);
		}

		switch (filter) {
		case R.id.answersAllFmi:
			// The "all answers" filter adds no option.
			break;

		case R.id.newAnswersFmi:
			options.add(QuestionsUpdated.ONLY_UPDATED);
			break;

		case R.id.allQuestionsFmi:
			options.add(QuestionsUpdated.ALL);
			break;

		case R.id.newQuestionsFmi:
			options.add(TagsFilter.NEW_QUESTIONS);
			break;
			
		case R.id.allTagsFmi:
			options.add(TagsFilter.ALL);
			break;

		default:
			throw new GlobalMindException("unknown filter option in main list provider: "+filter);
		}
		
		if (search != null) {
			// setSearch does not check the content, so a search set while a non-search content is
			// active makes this refresh throw.
			if (content == R.id.questionSearchCmi || content == R.id.tagSearchCmi) {
				options.add(ServerCommunication.search(search));
			} else {
				throw new GlobalMindException("unexpected search in main list provider: "+search);
			}
		}
		
		Address address = Locator.getSharedInstance(null).getCurrentAddress();
		// Location options are sent only when a country name is known; a missing locality is sent
		// as an empty city.
		if (address != null && address.getCountryName() != null) {
			options.add(ServerCommunication.country(address.getCountryName()));
			options.add(ServerCommunication.city(address.getLocality() == null ? "" : address.getLocality()));
		}

		// The base retrieve adds the page and size options and drops the call if a load is already
		// running.
		retrieve(type, options);
	}

	/**
	 * @see market.global.mind.data.IServiceConsumer#serviceResults(List, boolean, long)
	 */
	@Override
	public void serviceResults(List<IModel> result, boolean hasMore, long requestId) {
		// Stale replies are ignored, and cellClass is switched before the base updates the buffer
		// and notifies the adapter.
		if (this.requestId == requestId) {
			cellClass = tempClass;
			super.serviceResults(result, hasMore, requestId);
		}
	}

	/**
	 * @return class of current cell 
	 */
	public Class getDataCellClass() {
		return cellClass;
	}
	
}
