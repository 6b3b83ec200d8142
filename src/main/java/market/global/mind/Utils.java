/*
 * Holds process-wide app state: the application context, one reusable long toast for error
 * messages, and a private SharedPreferences file that backs user settings and session values. init
 * must run before any other method, because the toast and the preferences are created only there.
 * Each setter commits to the preferences synchronously before it returns. Two status consumers
 * defined here report service errors through the shared toast and then fall back to
 * StatusConsumer's spinner and logging handling.
 */
package market.global.mind;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.view.Gravity;
import android.widget.Toast;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import market.global.mind.data.StatusConsumer;
import market.global.mind.model.AbstractPageingProvider;

public class Utils {

	public static final String PREF_FILE_NAME = "AGLOBALMIND";
	public static final String DEFFAULT_ERROR = "Server communication error"; 
	/**
	 * Set only by the first init call with a context; later calls keep the first one.
	 */
	public static Context appContext;
	/**
	 * Single toast instance shared by every message here; each caller replaces its text and then
	 * shows it.
	 */
	public static Toast errorMessage;
	private static SharedPreferences preferences;
	
	public static final BlockConsumer blockConsumer = new BlockConsumer();
	public static final DefaultConsumer defaultConsumer = new DefaultConsumer();
	/**
	 * Mutable and starts out as defaultConsumer, so other code can swap which consumer it points
	 * to.
	 */
	public static StatusConsumer hackConsumer = defaultConsumer;
	
	/**
	 * The null check makes repeat calls no-ops, so the toast and preferences are built once per
	 * process.
	 */
	public static final void init(Context c) {
		if(appContext==null) {
			appContext = c;
			errorMessage = Toast.makeText(c, "", Toast.LENGTH_LONG);
			errorMessage.setGravity(Gravity.BOTTOM, 0, 40);
			preferences = c.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
		}
	}
	
	public static final void showDeffaultError() {
		errorMessage.setText(DEFFAULT_ERROR);
		errorMessage.show();
	}

	
	/**
	 * READONLY defaults to true, so until setReadonly(false) is stored, every call shows the
	 * warning and returns false.
	 */
	public static final boolean hasWritePermissions() {
		if(isReadonly()) {
			errorMessage.setText("READONLY mode, your post will be ignored");
			errorMessage.show();
		}

		return !isReadonly();
	}

	/**
	 * The month abbreviation follows the default locale.
	 */
	private static final DateFormat DATE_FORMAT = new SimpleDateFormat("MMM dd, yyyy");

	public static final String formatDate(Date d) {
		return DATE_FORMAT.format(d);
	}

	private static final DateFormat NUM_DATE_FORMAT = new SimpleDateFormat("dd/MM/yyyy");

	/**
	 * A null date gives an empty string, whereas formatDate has no such guard.
	 */
	public static final String formatNumericalDate(Date d) {
		return d!=null ? NUM_DATE_FORMAT.format(d) : "";
	}
	
	/**
	 * Defaults to true when the key is absent, for example right after clearPreferences.
	 */
	public static final boolean shouldLogin() {
		return preferences.getBoolean("SHOULD_LOGIN", true);
	}
	public static final void setShouldLogin(boolean sl) {
		Editor e = preferences.edit();
		e.putBoolean("SHOULD_LOGIN", sl);
		e.commit();
	}
	
	/**
	 * Username, nickname, city and country default to an empty string when unset.
	 */
	public static final String getUsername() {
		return preferences.getString("USERNAME", "");
	}
	public static void setUsername(String username) {
		Editor e = preferences.edit();
		e.putString("USERNAME", username);
		e.commit();
	}

	public static final String getNickname() {
		return preferences.getString("NICKNAME", "");
	}
	public static void setNickname(String nickname) {
		Editor e = preferences.edit();
		e.putString("NICKNAME", nickname);
		e.commit();
	}
	
	
	public static final boolean isReadonly() {
		return preferences.getBoolean("READONLY", true);
	}
	public static void setReadonly(boolean readonly) {
		Editor e = preferences.edit();
		e.putBoolean("READONLY", readonly);
		e.commit();
	}
	
	public static String getCity() {
		return preferences.getString("CITY", "");
	}
	public static void setCity(String city) {
		Editor e = preferences.edit();
		e.putString("CITY", city);
		e.commit();
	}
	
	public static String getCountry() {
		return preferences.getString("COUNTRY", "");
	}
	public static void setCountry(String country) {
		Editor e = preferences.edit();
		e.putString("COUNTRY", country);
		e.commit();
	}

	public static void setFirstSeed(String seed) {
		Editor editor = preferences.edit();
		editor.putString("FIRST_SEED", seed);
		editor.commit();
	}
	/**
	 * Seed, first seed, token and user id default to null rather than to an empty string.
	 */
	public static String getFirstSeed() {
		return preferences.getString("FIRST_SEED", null);
	}

	public static void setSeed(String seed) {
		Editor editor = preferences.edit();
		editor.putString("SEED", seed);
		editor.commit();
	}
	public static String getSeed() {
		return preferences.getString("SEED", null);
	}
	
	public static void setToken(String newToken) {
		Editor e = preferences.edit();
		e.putString("TOKEN", newToken);
		e.commit();
	}
	public static String getToken() {
		return preferences.getString("TOKEN", null);
	}
	
	public static void setUserId(String userId) {
		Editor e = preferences.edit();
		e.putString("USER_ID", userId);
		e.commit();
	}
	public static String getUserId() {
		return preferences.getString("USER_ID", null);
	}


	/**
	 * Defaults to 60 when unset; the value is stored under NOTIFY as a long count of minutes.
	 */
	public static long getNotificationTime() {
		return preferences.getLong("NOTIFY", 60);
	}
	public static void setNotificationTime(long minutes) {
		Editor e = preferences.edit();
		e.putLong("NOTIFY", minutes);
		e.commit();
	}
	
	
	/**
	 * Removes every key, so later reads return their defaults: shouldLogin and isReadonly return
	 * true, quality returns 1 and notification time returns 60.
	 */
	public static void clearPreferences() {
		Editor e = preferences.edit();
		e.clear();
		e.commit();
	}

	/**
	 * Defaults to 1 when unset.
	 */
	public static int getQuality() {
		return preferences.getInt("QUALITY", 1);
	}
	public static void setQuality(int q) {
		Editor e = preferences.edit();
		e.putInt("QUALITY", q);
		e.commit();
	}

	
	
	
	
	
	/**
	 * Shows the fixed default error text, then lets StatusConsumer hide the spinner and log the
	 * cause chain.
	 */
	public static class DefaultConsumer extends StatusConsumer {
		public void serviceError(Exception e, long reuestId) {
			Utils.showDeffaultError();
			super.serviceError(e, reuestId);
		}
	}
	
	public static class BlockConsumer extends StatusConsumer {
		/**
		 * Text shown on error; callers can replace it per use.
		 */
		public String blockMessage = DEFFAULT_ERROR;
		public AbstractPageingProvider provider = null;
		
		public void serviceError(Exception e, long reuestId) {
			Utils.errorMessage.setText(blockMessage);
			Utils.errorMessage.show();
			super.serviceError(e, reuestId);
		}

		/**
		 * Refreshes the assigned provider, so provider must be set before an OK status arrives.
		 */
		protected void statusOK() {
			provider.refresh();
		}
	}

}
