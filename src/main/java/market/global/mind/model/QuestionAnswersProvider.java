/*
 * Pages through one question's answers, optionally only positive ones, reloading whenever the
 * question or the filter changes.
 */
package market.global.mind.model;

import java.util.ArrayList;

import market.global.mind.ILoadable;
import market.global.mind.data.ServerCommunication;
import market.global.mind.options.AnswersFilter;
import market.global.mind.options.IParamOption;
import market.global.mind.options.ModelType;

public class QuestionAnswersProvider extends AbstractPageingProvider {
	private String questionId = "";
	private boolean filtered = false;

	public QuestionAnswersProvider(ILoadable loadable) {
		super(loadable);
	}

	@Override
	public void refresh() {
		ArrayList<IParamOption> paramOptions = new ArrayList<IParamOption>();
		// Sends the question id and filter=all or filter=positive, with the ANSWERS type, through
		// retrieve.
		paramOptions.add(ServerCommunication.id(questionId));
		paramOptions.add(filtered ? AnswersFilter.POSITIVE : AnswersFilter.ALL);
		retrieve(ModelType.ANSWERS, paramOptions);
	}

	public void setQuestionId(String id, boolean filtered) {
		// null is stored as "", so switching between null and "" never triggers a reset and
		// reload.
		if (id == null) {
			id = "";
		}
		if (!id.equals(questionId) || filtered != this.filtered) {
			this.questionId = id;
			this.filtered = filtered;
			this.resetContent(true);
			refresh();
		}
	}
}
