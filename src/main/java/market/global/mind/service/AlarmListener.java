/*
 * Runs each time its alarm fires. It reads the saved check interval and, when that is nonzero,
 * asks the server for new content. It also prepares a notification that opens Login and a
 * broadcast that fires this receiver again. The reply comes back through the consumer callbacks: a
 * nonempty result posts the notification, while an empty result or an error schedules the next
 * check.
 */
package market.global.mind.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.List;

import market.global.mind.R;
import market.global.mind.Utils;
import market.global.mind.data.IServiceConsumer;
import market.global.mind.data.ServerCommunication;
import market.global.mind.model.IModel;
import market.global.mind.ui.Login;

public class AlarmListener extends BroadcastReceiver implements IServiceConsumer {

	/**
	 * Check interval in minutes, read from saved settings; zero turns the checks off.
	 */
	long minutes;

	Notification notification;
	NotificationManager manager;

	AlarmManager alarmManager;
	PendingIntent alarmIntent;

	@Override
	public void onReceive(Context context, Intent intent) {
		Utils.init(context.getApplicationContext());
		minutes = Utils.getNotificationTime();
		if (minutes != 0) {
			ServerCommunication.checkForNewContent(this);
			manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			PendingIntent contentIntent = PendingIntent.getActivity(context, 0, new Intent(context, Login.class), 0);
			notification = new Notification(R.drawable.icon, "Answer available", System.currentTimeMillis());
			notification.setLatestEventInfo(context, "A-GLOBAL-MIND", "Some of your questions got answered", contentIntent);
			notification.defaults |= Notification.DEFAULT_SOUND;
			notification.defaults |= Notification.DEFAULT_LIGHTS;
			alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			Intent listener = new Intent(context, AlarmListener.class);
			// Same target and request code as BootListener, so both build matching broadcasts and
			// setting an alarm again replaces the pending one instead of adding another.
			alarmIntent = PendingIntent.getBroadcast(context, 0, listener, 0);
		}
	}

	public boolean isBlocking() {
		return false;
	}

	public void serviceStarted(long requestId) {

	}

	public void serviceError(Exception e, long requestId) {
		schedule();
		while (e != null) {
			Log.e("GlobalMind", "Communication error (from bg): " + e);
			e = (Exception) e.getCause();
		}
	}

	public void serviceResults(List<IModel> dataModels, boolean hasMore, long requestId) {
		if (dataModels != null && dataModels.size() > 0) {
			manager.notify(0, notification);
		} else {
			schedule();
		}
	}

	private void schedule() {
		// Converts minutes to milliseconds, so 15 gives 60 * 15 * 1000 = 900000 ms from now; an
		// RTC alarm does not wake a sleeping device.
		alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + 60 * minutes * 1000, alarmIntent);
	}
}
