/*
 * Adapter backed by a TagDetailsProvider: each loaded item becomes a QuestionCell, and a row that
 * is not loaded yet shows a "Loading ..." TextCell.
 */
package market.global.mind.ui.adapters;

import android.view.View;
import android.view.ViewGroup;

import market.global.mind.ILoadable;
import market.global.mind.model.IModel;
import market.global.mind.model.TagDetailsProvider;
import market.global.mind.ui.QuestionCell;
import market.global.mind.ui.TextCell;

public class TagDetailsAdapter extends AbstractAdapter {

	public TagDetailsAdapter(ILoadable view) {
		
		super(view);
		provider = new TagDetailsProvider(this);
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		
		View retVal = convertView;
		IModel item = (IModel) getItem(position);
		
		if (item == null) {
			
			retVal = new TextCell(parent.getContext(), "Loading ...", "");
		}
		else {

			// Only a QuestionCell is refilled in place, so a null or placeholder convertView is
			// replaced.
			if (! (retVal instanceof QuestionCell)) {
				
				retVal = new QuestionCell(parent.getContext(), item);
			}
			else {
				
				 ((QuestionCell) retVal).setData(item);
			}
		}
		
		return retVal;
	}
}
