/*
 * Adapter backed by a QuestionAnswersProvider: each loaded item becomes an AnswerCell, and a row
 * that is not loaded yet shows a "Loading ..." TextCell.
 */
package market.global.mind.ui.adapters;

import android.view.View;
import android.view.ViewGroup;

import market.global.mind.ILoadable;
import market.global.mind.model.IModel;
import market.global.mind.model.QuestionAnswersProvider;
import market.global.mind.ui.AnswerCell;
import market.global.mind.ui.TextCell;

public class QuestionDetailsAnswersAdapter extends AbstractAdapter {

	public QuestionDetailsAnswersAdapter(ILoadable view) {
		
		super(view);
		provider = new QuestionAnswersProvider(this);
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		
		View retVal = convertView;
		IModel item = (IModel) getItem(position);
		
		if (item == null) {
			
			retVal = new TextCell(parent.getContext(), "Loading ...", "");
		}
		else {
			
			// Only an AnswerCell is refilled in place, so a null or placeholder convertView is
			// replaced.
			if (! (retVal instanceof AnswerCell)) {
				
				retVal = new AnswerCell(parent.getContext(), item);
			}
			else {
				
				 ((AnswerCell) retVal).setData(item);
			}
		}
		
		return retVal;
	}
}
