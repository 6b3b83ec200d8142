/*
 * Handles single Status results for UI screens. It shows the current activity's progress spinner
 * on start and hides it on finish. An OK status calls statusOK, and any other status goes to
 * serviceError with the status message.
 */
package market.global.mind.data;

import android.app.Activity;
import android.util.Log;

import market.global.mind.model.Status;

public abstract class StatusConsumer extends SingleConsumer  {
	/**
	 * Shared static; when null, the spinner calls are skipped.
	 */
	public static Activity currentActivity = null;
	protected void serviceResult(Object result, long requestId) {
		if(currentActivity!=null) currentActivity.setProgressBarIndeterminateVisibility(false);
		
		Status s = (Status)result;
		if(s.isOK())
			statusOK();
		else
			serviceError(new RuntimeException(s.getMessage()), requestId);
	}

	public void serviceError(Exception e, long requestId) {
		if(currentActivity!=null) currentActivity.setProgressBarIndeterminateVisibility(false);
		// Walks the cause chain, logging one line for each level.
		while(e!=null) {
			Log.e("GlobalMind", "Communication error: " + e);
			e = (Exception)e.getCause();
		}
	}

	public void serviceStarted(long requestId) {
		if(currentActivity!=null) currentActivity.setProgressBarIndeterminateVisibility(true);
	}	
	
	protected void statusOK() { }
}
