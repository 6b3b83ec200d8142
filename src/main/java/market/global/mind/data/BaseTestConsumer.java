package market.global.mind.data;

import java.util.List;

import market.global.mind.ILoadable;
import market.global.mind.model.IModel;
import market.global.mind.model.MainListProvider;

/**
 * Blocking consumer that only records whether the last request failed or produced results;
 * serviceStarted clears both flags. As a loadable, stopLoading passes an exception to
 * serviceError, or passes the main list provider's data to serviceResults, using request id 0 in
 * both cases.
 */
public abstract class BaseTestConsumer implements IServiceConsumer, ILoadable {

	private boolean hasError = false;
	private boolean hasResults = false;
	
	public boolean isBlocking() {
		return true;
	}
	public void serviceStarted(long requestId) {
		hasError = false;
		hasResults = false;
	}

	public void serviceError(Exception e, long reuestId) {
		hasError = true;
	}

	public void serviceResults(List<IModel> results, boolean hasMore, long reuestId) {
		hasResults = true;
	}
	
	public boolean hasError() {
		return hasError;
	}
	
	public boolean hasResults() {
		return hasResults;
	}
	
	public MainListProvider getMainListProvider() {
		return null;
	}
	
	public void startLoading() { 
	}
	public void stopLoading(Exception e) {
		if(e!=null) serviceError(e, 0);
		else serviceResults(getMainListProvider().getData(), false, 0);
	}
}
