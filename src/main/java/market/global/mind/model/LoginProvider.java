/*
 * Drives the login screen's server calls. getUserInfo and login each bump requestId before
 * starting a request, and only callbacks carrying the latest id reach the Login activity, so
 * replies to superseded requests are dropped. A successful reply must hold exactly one User, whose
 * fields update the Utils session settings.
 */
package market.global.mind.model;

import java.util.List;

import market.global.mind.Utils;
import market.global.mind.data.GlobalMindException;
import market.global.mind.data.IServiceConsumer;
import market.global.mind.data.ServerCommunication;
import market.global.mind.ui.Login;

public class LoginProvider implements IServiceConsumer {
	private long requestId;
	private Login activity;

	public LoginProvider(Login activity) {
		this.activity = activity;
	}

	public void getUserInfo() {
		ServerCommunication.getUserInfo(++requestId, this);
	}
	
	public void login(String username) {
		ServerCommunication.createAccount(++requestId, this, username);
	}
	
	@Override
	public boolean isBlocking() {
		return false;
	}

	@Override
	public void serviceResults(List<IModel> result, boolean hasMore, long requestId) {
		if (this.requestId == requestId) {
			// retrieve user data and check account status
			if (result == null || result.size() != 1) {
				// Routed through serviceError with the same id, so the activity gets stopLoading
				// with this exception.
				serviceError(new GlobalMindException("Incorrect user info: "+result), requestId);
				return;
			}
			User user = (User)result.get(0);
			// A username already stored locally is kept; the server's name is used only when the
			// local one is empty.
			if ("".equals(Utils.getUsername())) {
				Utils.setUsername(user.getUsername());
			} 
			Utils.setUserId(user.getId());
			Utils.setReadonly(user.isDemo());
			// An empty server-side username means login is still required.
			Utils.setShouldLogin(user.getUsername().length()<=0);
			activity.stopLoading(null);
		}
	}

	@Override
	public void serviceError(Exception exception, long requestId) {
		if (this.requestId == requestId) {
			activity.stopLoading(exception);
		}
	}

	@Override
	public void serviceStarted(long requestId) {
		if (this.requestId == requestId) {
			activity.startLoading();
		}
	}

}
