/*
 * Adapts list results to a single-result callback: exactly one item goes to serviceResult, while
 * zero or several items become an error.
 */
package market.global.mind.data;

import java.util.List;

import market.global.mind.model.IModel;

public abstract class SingleConsumer extends BaseMainConsumer {
	public void serviceResults(List<IModel> results, boolean hasMore, long requestId) {
		if(results.size()==1) {
			serviceResult(results.get(0), requestId);
		} else { 
			serviceError(new RuntimeException("Expected exactly 1 result"), requestId);
		}
	} 
	protected abstract void serviceResult(Object result, long requestId);
}
