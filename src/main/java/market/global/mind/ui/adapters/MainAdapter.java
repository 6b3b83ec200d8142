/*
 * Adapter for the main list, whose row class is chosen at run time by the MainListProvider's
 * getDataCellClass.
 */
package market.global.mind.ui.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import market.global.mind.ILoadable;
import market.global.mind.data.GlobalMindException;
import market.global.mind.model.IModel;
import market.global.mind.model.MainListProvider;
import market.global.mind.ui.ICell;
import market.global.mind.ui.TextCell;

public class MainAdapter extends AbstractAdapter {

	public MainAdapter(ILoadable view) {
		
		super(view);
		provider = new MainListProvider(this);
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		
		ICell retVal;
		IModel item = (IModel) getItem(position);
		
		// A null item is a row that is not loaded yet, and it gets a fresh "Loading ..." TextCell.
		if (item == null) {
			
			retVal = new TextCell(parent.getContext(), "Loading ...", "");
		}
		else {
			
			retVal = (ICell) convertView;
			Class cellClass = ((MainListProvider) provider).getDataCellClass();

			// A recycled view is reused only if its class is exactly the one wanted now. Otherwise
			// a new cell is built by reflection through a public (Context, IModel) constructor,
			// and any reflection failure is rethrown as GlobalMindException.
			if (retVal == null || !retVal.getClass().equals(cellClass)) {
				
				try {
					
					retVal = (ICell) cellClass.getConstructor(Context.class, IModel.class)
						.newInstance(parent.getContext(), item);
				}
				catch (Exception e) {
					
					throw new GlobalMindException("error creating cell of type: " + cellClass.toString(), e);
				}
			}
			else {
				
				retVal.setData(item);
			}
		}
		
		return (View) retVal;
	}
}
