/*
 * Callback contract for a service request: it started, it failed, or it returned models with a
 * more-available flag.
 */
package market.global.mind.data;

import java.util.List;

import market.global.mind.model.IModel;

public interface IServiceConsumer {
	public boolean isBlocking();
	public void serviceStarted(long requestId);
	public void serviceError(Exception e, long reuestId);
	public void serviceResults(List<IModel> results, boolean hasMore, long reuestId);
}
