/*
 * Restarts the periodic content checks after the device boots. When a positive interval is saved,
 * it sets an alarm that fires AlarmListener, which then reschedules itself. Any other action is
 * only logged.
 */
package market.global.mind.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import market.global.mind.Utils;

public class BootListener extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
			Utils.init(context.getApplicationContext());
			if (Utils.getNotificationTime() > 0) {
				AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
				Intent receiver = new Intent(context, AlarmListener.class);
				PendingIntent alarmReceiver = PendingIntent.getBroadcast(context, 0, receiver, 0);
				// The first check runs about 1000 ms after boot rather than a full interval later.
				alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + 1 * 1000, alarmReceiver);
			}
		} else {
			Log.e("GlobalMind", "Received unexpected intent " + intent.toString());
		}
	}
}
