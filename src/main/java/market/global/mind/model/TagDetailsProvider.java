/*
 * Pages through the questions carrying one tag, sent as a tag option with the QUESTIONS type.
 */
package market.global.mind.model;

import java.util.ArrayList;

import market.global.mind.ILoadable;
import market.global.mind.data.ServerCommunication;
import market.global.mind.options.IParamOption;
import market.global.mind.options.ModelType;

public class TagDetailsProvider extends AbstractPageingProvider {
	private String tagName;

	public TagDetailsProvider(ILoadable loadable) {
		super(loadable);
	}

	@Override
	public void refresh() {
		ArrayList<IParamOption> paramOptions = new ArrayList<IParamOption>();
		paramOptions.add(ServerCommunication.tag(tagName));
		retrieve(ModelType.QUESTIONS, paramOptions);
	}

	public void setTagName(String tagName) {
		// Reloads only on a real change: equal strings, two nulls, or null against "" in either
		// direction count as unchanged, so going from "" to null is skipped.
		if (this.tagName != tagName && !(this.tagName == null && "".equals(tagName)) && !("".equals(this.tagName) && tagName == null) && !(tagName != null && tagName
				.equals(this.tagName))) {
			this.tagName = tagName;
			this.resetContent(true);
			refresh();
		}
	}
}
