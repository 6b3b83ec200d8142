/*
 * Base list adapter that reads its count and items from a paging provider and passes loading start
 * and stop on to the owning view. A subclass must assign provider in its constructor, because
 * getCount and getItem call it directly.
 */
package market.global.mind.ui.adapters;

import android.widget.BaseAdapter;

import market.global.mind.ILoadable;
import market.global.mind.model.AbstractPageingProvider;

public abstract class AbstractAdapter extends BaseAdapter implements ILoadable {

	protected ILoadable view;
	protected AbstractPageingProvider provider;

	public AbstractAdapter(ILoadable view) {

		this.view = view;
	}

	public int getCount() {
		return provider.getCount();
	}

	public Object getItem(int position) {
		return provider.objectAtIndex(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public AbstractPageingProvider getProvider() {
		return provider;
	}

	public void setProvider(AbstractPageingProvider provider) {
		this.provider = provider;
		notifyDataSetChanged();
	}

	public void startLoading() {
		notifyDataSetChanged();
		view.startLoading();
	}

	/**
	 * The list is refreshed only on success, and an error goes straight to the view.
	 */
	public void stopLoading(Exception e) {
		if (e == null) {
			notifyDataSetChanged();
		}
		view.stopLoading(e);
	}
}
