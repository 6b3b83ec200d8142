/*
 * Checks the alarm that drives the background checks for answers. Creating Login schedules
 * AlarmListener an hour ahead. When AlarmListener fires it either posts a notification for an
 * unread answer or schedules itself again after the stored notification time, in minutes.
 * BootListener starts the checks on boot only, and a notification time of 0 stops them. The alarm
 * and notification managers are Robolectric shadows on a fresh backend and app.
 */
package market.global.mind.service;

import static market.global.mind.TestBackend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import market.global.mind.TestBackend;
import market.global.mind.Utils;
import market.global.mind.ui.Login;

/** The background checks for answers. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {
	private Application app;
	private ShadowAlarmManager alarms;
	private ShadowNotificationManager notifications;

	@Before
	public void setUp() throws Exception {
		TestBackend.start();
		TestBackend.freshApp();
		app = RuntimeEnvironment.getApplication();
		alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	private void assertAlarmForAlarmListenerIn(long millis) {
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		// Allows 5 s either way, because the alarm was set from an earlier reading of the clock.
		assertTrue(Math.abs(alarm.triggerAtTime - System.currentTimeMillis() - millis) < 5000);
		// The scheduled pending intent has to target AlarmListener.
		Intent fired = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(AlarmListener.class.getName(), fired.getComponent().getClassName());
	}

	@Test
	public void loginSetsTheAlarmAndAnsweredQuestionsNotify() {
		Robolectric.buildActivity(Login.class).create();
		// 60 × 60 × 1000 ms is one hour.
		assertAlarmForAlarmListenerIn(60 * 60 * 1000);
		alarms.getScheduledAlarms().clear();

		// the seeded tester has an answer it has not read yet
		TestBackend.signedIn("tester", "tester", false);
		new AlarmListener().onReceive(app, new Intent(app, AlarmListener.class));
		waitFor(() -> notifications.size() == 1);
		Notification n = notifications.getAllNotifications().get(0);
		assertEquals("Answer available", n.tickerText.toString());
		// After notifying, the listener schedules no further alarm.
		assertNull(alarms.getNextScheduledAlarm());
	}

	@Test
	public void noNewAnswersSetsTheAlarmAgain() throws Exception {
		TestBackend.newUser("quiet");
		Utils.setNotificationTime(180);
		new AlarmListener().onReceive(app, new Intent(app, AlarmListener.class));
		waitFor(() -> alarms.peekNextScheduledAlarm() != null);
		// A setting of 180 gives 180 × 60 × 1000 ms, three hours, showing that the stored time is
		// in minutes.
		assertAlarmForAlarmListenerIn(180 * 60 * 1000);
		assertEquals(0, notifications.size());
	}

	@Test
	public void bootStartsTheChecksAndOffStopsThem() {
		new BootListener().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		// On boot the first check comes about a second later.
		assertAlarmForAlarmListenerIn(1000);
		alarms.getScheduledAlarms().clear();
		new BootListener().onReceive(app, new Intent(Intent.ACTION_TIME_CHANGED));
		// Intents other than boot completion schedule nothing.
		assertNull(alarms.getNextScheduledAlarm());

		// With the time set to 0, neither boot, Login nor the listener schedules an alarm or posts
		// a notification.
		Utils.setNotificationTime(0);
		new BootListener().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		Robolectric.buildActivity(Login.class).create();
		new AlarmListener().onReceive(app, new Intent(app, AlarmListener.class));
		waitFor(() -> true);
		assertNull(alarms.getNextScheduledAlarm());
		assertEquals(0, notifications.size());
	}
}
