/*
 * Blocking status consumer that does nothing on start and turns any error, including a non-OK
 * status, into a thrown RuntimeException.
 */
package market.global.mind.data;

import market.global.mind.model.Status;

public class BlockingStatusConsumer extends StatusConsumer {
	public boolean isBlocking() {
		return true;
	}
	public void serviceStarted(long requestId) { }

	public void serviceError(Exception e, long reuestId) {
		throw new RuntimeException(e);
	}
	
	protected void serviceResult(Object result, long requestId) {
		Status s = (Status)result;
		if(s.isOK())
			statusOK();
		else
			serviceError(new RuntimeException(s.getMessage()), requestId);
	}
}
