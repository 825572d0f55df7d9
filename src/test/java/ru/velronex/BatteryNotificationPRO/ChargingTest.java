/*
 * Drives the app's charging service as a phone would, through Robolectric. Each test sends system
 * broadcasts (power connected, battery low, battery changed, power disconnected) through the app's
 * receiver and builds the service from the intent the receiver started. It then checks the sounds,
 * toasts, notification, GUI-update broadcast and alarm screens that follow. The default
 * SharedPreferences are the shared state: tests set them before sending broadcasts, and a Sounds
 * recorder collects each media player the app creates. Alarm screens ring from their own timers,
 * so some tests poll with short sleeps.
 */
package ru.velronex.BatteryNotificationPRO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.TextView;

import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The charging and alarm jobs, with the system's broadcasts sent to the app as the phone sends them. */
@RunWith(RobolectricTestRunner.class)
public class ChargingTest {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Tests write settings with commit, which writes synchronously, so the receiver and service
	 * see them on the next broadcast.
	 */
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
	private Sounds sounds;

	/**
	 * A new Sounds per test installs the create listener that fills that instance's list.
	 * PREF_NIGHT is forced off so that a silent window cannot hide alarms in tests that do not set
	 * one.
	 */
	@Before
	public void giveSoundsAndNightOff() {
		sounds = new Sounds();
		prefs.edit().putBoolean("PREF_NIGHT", false).commit();
	}

	/**
	 * Idling the main looper runs the queued receivers before this returns, so a caller's
	 * assertions see their effects.
	 */
	private void send(Intent intent) {
		app.sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Sends the system's broadcast to the app and starts the service with the intent the receiver sent. */
	private MyService service(String action, boolean low) {
		send(new Intent(action));
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(MyService.class.getName(), started.getComponent().getClassName());
		// The default is the opposite of the expected value, so a missing extra fails the check
		// instead of matching. For example, with low true a missing extra reads false.
		assertEquals(low, started.getBooleanExtra(MyBroadcastReceiver.PREF_IS_LOW_INTENT, !low));
		// Calls create and then startCommand with flags 0 and start id 1, in the system's order,
		// so the service is set up before it handles the intent.
		return Robolectric.buildService(MyService.class, started).create().startCommand(0, 1).get();
	}

	private MyService charging() {
		return service("android.intent.action.ACTION_POWER_CONNECTED", false);
	}

	private MyService low() {
		return service("android.intent.action.BATTERY_LOW", true);
	}

	/**
	 * plugged takes BatteryManager values: 0 on battery, 1 AC, 2 USB. Temperature 312 is in
	 * tenths, shown as 31.2℃, and voltage is in millivolts.
	 */
	private void battery(int level, int plugged) {
		send(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", level).putExtra("plugged", plugged)
				.putExtra("temperature", 312).putExtra("voltage", 4100));
	}

	private void unplug() {
		send(new Intent(Intent.ACTION_POWER_DISCONNECTED));
	}

	private String alarm() {
		// Each call consumes one started intent, so two checks in a row see two different starts.
		// Returns a short name such as ".ChargeConnected", or null when nothing started.
		Intent started = shadowOf(app).getNextStartedActivity();
		return started == null ? null : started.getComponent().getShortClassName();
	}

	/** Moves the clock forward to the given time of a day. */
	private static void clock(int day, int hour, int minute) {
		// Calendar.set leaves the current milliseconds in place, so times are exact to the second
		// only. Only the day of the month varies between calls.
		Calendar at = Calendar.getInstance();
		at.set(2026, Calendar.MARCH, day, hour, minute, 0);
		SystemClock.setCurrentTimeMillis(at.getTimeInMillis());
	}

	@Test
	public void powerConnectedStartsTheServiceWithThePlugInSound() {
		// Channel "3" gives the plug-in clip STREAM_NOTIFICATION, as asserted below.
		prefs.edit().putString("PREF_SOUND_CHANNEL", "3").commit();
		charging();
		assertEquals(Sounds.clip(R.raw.in), sounds.last().getDataSource());
		assertEquals(AudioManager.STREAM_NOTIFICATION, sounds.last().getTheAudioStreamType());
		assertTrue(sounds.last().isReallyPlaying());
	}

	@Test
	public void batteryLowStartsTheServiceInLowModeWithoutPlugSound() {
		low();
		// In low mode no plug sound is played, so no player exists.
		assertTrue(sounds.players.isEmpty());
		unplug();
		// Unplugging during low mode shows no toast, unlike the charging case.
		assertNull(ShadowToast.getLatestToast());
		// With PREF_SOUNDS_IN_OUT off, a power-connected start creates no player. Counting first
		// keeps the check free of earlier players.
		prefs.edit().putBoolean("PREF_SOUNDS_IN_OUT", false).commit();
		int played = sounds.players.size();
		charging();
		assertEquals(played, sounds.players.size());
	}

	@Test
	public void unplugShowsToastPlaysUnplugSoundAndStopsTheServiceSoon() throws Exception {
		MyService service = charging();
		unplug();
		assertEquals(app.getString(R.string.power_disconnected), ShadowToast.getTextOfLatestToast());
		assertEquals(Sounds.clip(R.raw.out), sounds.last().getDataSource());
		// The service is still running right after the toast and stops itself a little later. The
		// loop polls up to 40 × 50 ms (2 s) before the final check.
		assertFalse(shadowOf(service).isStoppedBySelf());
		for (int i = 0; i < 40 && !shadowOf(service).isStoppedBySelf(); i++) {
			Thread.sleep(50);
		}
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void fullLevelOpensChargeConnectedAndStopsTheService() {
		prefs.edit().putInt("PREF_FULL_CHARGE", 90).commit();
		MyService service = charging();
		// At 89, below the threshold of 90, nothing starts and the service keeps running. At 90,
		// ChargeConnected starts with FLAG_ACTIVITY_NEW_TASK, which Android requires for starts
		// from a non-activity context, and the service stops itself.
		battery(89, 2);
		assertNull(alarm());
		assertFalse(shadowOf(service).isStoppedBySelf());
		battery(90, 2);
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(ChargeConnected.class.getName(), started.getComponent().getClassName());
		assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void fullAlarmSwitchedOffStartsNothing() {
		// Only the on switch differs from the test above, so the missing screen shows that
		// PREF_FULL_CHARGE_ON gates the alarm.
		prefs.edit().putInt("PREF_FULL_CHARGE", 90).putBoolean("PREF_FULL_CHARGE_ON", false).commit();
		charging();
		battery(90, 2);
		assertNull(alarm());
	}

	@Test
	public void nightModeSilencesAlarmsInsideTheWindowOnly() {
		prefs.edit().putInt("PREF_FULL_CHARGE", 90).putBoolean("PREF_NIGHT", true)
				.putInt("PREF_TIME_SINCE_HOUR", 22).putInt("PREF_TIME_SINCE_MIN", 0)
				.putInt("PREF_TIME_TILL_HOUR", 7).putInt("PREF_TIME_TILL_MIN", 0).commit();
		MyService wrapping = charging();
		// The window 22:00 till 7:00 crosses midnight. 23:30, 0:00 and 6:59 are silent, while
		// 22:00 on the next day, equal to the start, is expected to ring. The same service handles
		// all four.
		int[][] times = { { 1, 23, 30 }, { 2, 0, 0 }, { 2, 6, 59 }, { 2, 22, 0 } };
		String[] expected = { null, null, null, ".ChargeConnected" };
		for (int i = 0; i < times.length; i++) {
			clock(times[i][0], times[i][1], times[i][2]);
			battery(90, 2);
			// The message names the failing time, e.g. "6:59".
			assertEquals(times[i][1] + ":" + times[i][2], expected[i], alarm());
		}
		// The first service is destroyed by hand before a second one starts with the window 1:00
		// till 5:00, which does not cross midnight. The minute settings stay 0, so 3:00 is silent
		// and 12:00 rings.
		wrapping.onDestroy();
		prefs.edit().putInt("PREF_TIME_SINCE_HOUR", 1).putInt("PREF_TIME_TILL_HOUR", 5).commit();
		charging();
		clock(3, 3, 0);
		battery(90, 2);
		assertNull(alarm());
		clock(3, 12, 0);
		battery(90, 2);
		assertEquals(".ChargeConnected", alarm());
	}

	@Test
	public void lowLevelOffPowerOpensBatteryLow() {
		prefs.edit().putInt("PREF_LOW_CHARGE", 10).commit();
		low();
		// Level 10 equals PREF_LOW_CHARGE and plugged 0 means on battery, so BatteryLow opens.
		battery(10, 0);
		assertEquals(".BatteryLow", alarm());
	}

	@Test
	public void lowAlarmWaitsForItsExactLevelOffPowerAfterTheFullCheck() {
		prefs.edit().putInt("PREF_LOW_CHARGE", 10).commit();
		low();
		// Neither 11, above the threshold, nor 10 on AC (plugged 1) opens a screen.
		battery(11, 0);
		assertNull(alarm());
		battery(10, 1);
		assertNull(alarm());
		// With PREF_FULL_CHARGE lowered to 10, the same level on USB opens BatteryLow, not
		// ChargeConnected, in this low-mode service.
		prefs.edit().putInt("PREF_FULL_CHARGE", 10).commit();
		battery(10, 2);
		assertEquals(".BatteryLow", alarm());
		// With the full threshold back at 100 and PREF_LOW_CHARGE_ON off, a new low-mode service
		// stays silent at the exact level off power.
		prefs.edit().putInt("PREF_FULL_CHARGE", 100).putBoolean("PREF_LOW_CHARGE_ON", false).commit();
		low();
		battery(10, 0);
		assertNull(alarm());
	}

	/** Opens the alarm screen that the service started and waits for the alarm timer's first play. */
	private <T extends Activity> ActivityController<T> alarmScreen(Class<T> screen, boolean vibrates) throws Exception {
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(screen.getName(), started.getComponent().getClassName());
		ActivityController<T> controller = Robolectric.buildActivity(screen, started).setup();
		// Waits up to 100 × 20 ms for the newest player to play and for vibration to match, since
		// the screen starts both from a timer.
		for (int i = 0; i < 100 && !(playing() && vibrating() == vibrates); i++) {
			Thread.sleep(20);
		}
		assertTrue(playing());
		// Keeps this player so that assertStopped checks it even if later players are created.
		alarmPlayer = sounds.last();
		assertEquals(vibrates, vibrating());
		// The ringing screen holds a wake lock, and assertStopped expects it released.
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		return controller;
	}

	/**
	 * Null until alarmScreen runs, so assertStopped may only follow alarmScreen.
	 */
	private ShadowMediaPlayer alarmPlayer;

	private boolean playing() {
		// Returns false while no player exists, so polling before the first creation does not
		// throw on players.get(-1).
		return !sounds.players.isEmpty() && sounds.last().isReallyPlaying();
	}

	private boolean vibrating() {
		return shadowOf(app.getSystemService(Vibrator.class)).isVibrating();
	}

	/**
	 * Checks each effect of a stopped alarm: the activity is finishing, the kept player is silent,
	 * the vibrator is idle and the latest wake lock is released.
	 */
	private void assertStopped(Activity screen) {
		assertTrue(screen.isFinishing());
		assertFalse(alarmPlayer.isReallyPlaying());
		assertFalse(vibrating());
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void chargedScreenRingsTheDefaultRingtoneVibratesAndOkStopsIt() throws Exception {
		prefs.edit().putInt("PREF_FULL_CHARGE", 90).commit();
		charging();
		battery(90, 2);
		ChargeConnected screen = alarmScreen(ChargeConnected.class, true).get();
		// With no PREF_FULL_SIGNAL stored, the player plays the system default ringtone URI.
		assertEquals(DataSource.toDataSource(Settings.System.DEFAULT_RINGTONE_URI.toString()), sounds.last().getDataSource());
		screen.findViewById(R.id.dlgBtnOK).performClick();
		assertStopped(screen);
	}

	@Test
	public void lowScreenSpeaksOnceWithoutVibrationAndBackStopsIt() throws Exception {
		// Voice on plays the low_en clip under the default locale. Vibration off is why
		// alarmScreen is told to expect none.
		prefs.edit().putInt("PREF_LOW_CHARGE", 10).putBoolean("PREF_LOW_VOICE", true)
				.putBoolean("PREF_LOW_TIME_ONCE", true).putBoolean("PREF_LOW_VIBRATION", false).commit();
		low();
		battery(10, 0);
		BatteryLow screen = alarmScreen(BatteryLow.class, false).get();
		assertEquals(Sounds.clip(R.raw.low_en), sounds.last().getDataSource());
		assertEquals(app.getString(R.string.low_battery_1), ((TextView) screen.findViewById(R.id.dlgText1)).getText());
		screen.onBackPressed();
		assertStopped(screen);
	}

	@Test
	public void chargedScreenStopsOnUnplugAndWhenLeft() throws Exception {
		prefs.edit().putInt("PREF_FULL_CHARGE", 90).putBoolean("PREF_FULL_VOICE", true).commit();
		charging();
		battery(90, 2);
		ChargeConnected screen = alarmScreen(ChargeConnected.class, true).get();
		assertEquals(Sounds.clip(R.raw.charged_en), sounds.last().getDataSource());
		// The disconnect broadcast reaches the open screen and stops its alarm.
		unplug();
		assertStopped(screen);

		// A second round leaves the screen through pause and stop, and the alarm stops there too.
		charging();
		battery(90, 2);
		ActivityController<ChargeConnected> left = alarmScreen(ChargeConnected.class, true);
		left.pause().stop();
		assertStopped(left.get());
	}

	@Test
	public void alarmThatCannotStartItsSoundTellsSoFromItsTimer() throws Exception {
		prefs.edit().putInt("PREF_FULL_CHARGE", 90).commit();
		charging();
		battery(90, 2);
		// Set after the service started the screen but before the screen is built, so only the
		// screen's player gets no media info.
		ShadowMediaPlayer.setMediaInfoProvider(source -> null); // the signal fails to load
		Robolectric.buildActivity(ChargeConnected.class, shadowOf(app).getNextStartedActivity()).setup();
		String told = "Problem with playing the sound (from Run();)";
		// The toast is posted from the screen's timer, so the loop idles the main looper between
		// sleeps, up to 100 × 20 ms. The wake lock stays held after the failure.
		for (int i = 0; i < 100 && !told.equals(ShadowToast.getTextOfLatestToast()); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(told, ShadowToast.getTextOfLatestToast());
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	private Notification note() {
		// Id 1 is the battery note. Returns null when it is absent or cancelled.
		return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1);
	}

	@Test
	public void chargingPostsTheBatteryNoteAndGuiUpdateUntilSwitchedOff() {
		// 12:30 becomes the start time carried as BATTERY_TIME_START.
		clock(4, 12, 30);
		charging();
		battery(85, 2);
		assertEquals(app.getString(R.string.info_about), shadowOf(note()).getContentTitle());
		Intent info = shadowOf(note().contentIntent).getSavedIntent();
		assertEquals(BatteryInfo_Activity.class.getName(), info.getComponent().getClassName());
		assertEquals(85, info.getIntExtra(MyService.BATTERY_CURRENT_CHARGE, 0));
		assertEquals(2, info.getIntExtra(MyService.BATTERY_STATUS, 0));
		assertEquals("12:30", info.getStringExtra(MyService.BATTERY_TIME_START));
		assertEquals(312, info.getIntExtra(MyService.BATTERY_TEMPERATURE, 0));
		assertEquals(4100, info.getIntExtra(MyService.BATTERY_VOLTAGE, 0));
		// The newest broadcast must be ACTION_GUI_UPDATE. Each extra of the note's intent must
		// match it, so the info screen and the live updates get the same values.
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		Intent update = sent.get(sent.size() - 1);
		assertEquals(MyService.ACTION_GUI_UPDATE, update.getAction());
		for (String key : info.getExtras().keySet()) {
			assertEquals(info.getExtras().get(key), update.getExtras().get(key));
		}
		System.gc(); // SharedPreferences holds its listeners weakly
		// Turning the status-bar setting off while the service runs cancels the note, so the
		// service must still be listening after the garbage collection above.
		prefs.edit().putBoolean("PREF_SHOW_MSG_IN_STATUS_BAR", false).commit();
		assertNull(note());
	}

	@Test
	public void noBatteryNoteInLowModeOrWhenAnAlarmFires() {
		prefs.edit().putInt("PREF_FULL_CHARGE", 90).commit();
		low();
		// A low-mode service posts no note on a battery change. A charging service reaching 90
		// opens ChargeConnected and posts none either.
		battery(50, 0);
		assertNull(note());
		charging();
		battery(90, 2);
		assertEquals(".ChargeConnected", alarm());
		assertNull(note());
	}

	/**
	 * Joins the five texts with '|' so one string compares level, plug type, start time,
	 * temperature and voltage.
	 */
	private static String shown(Activity info) {
		StringBuilder text = new StringBuilder();
		for (int id : new int[] { R.id.info_curcharge, R.id.info_status, R.id.info_tilltime, R.id.info_temp, R.id.info_volt }) {
			text.append(((TextView) info.findViewById(id)).getText()).append('|');
		}
		return text.toString();
	}

	@Test
	public void infoScreenFromTheNoteShowsUpdatesAndClosesOnUnplug() {
		clock(4, 12, 30);
		charging();
		battery(85, 2);
		Intent tap = shadowOf(note().contentIntent).getSavedIntent();
		BatteryInfo_Activity info = Robolectric.buildActivity(BatteryInfo_Activity.class, tap).setup().get();
		// 312 tenths is 31.2℃, and 31.2 × 9/5 + 32 = 88.16℉. Plugged 2 shows USB.
		assertEquals("85%|USB|12:30|31.2\u2103 / 88.16\u2109|4100mV|", shown(info));
		// The open screen follows the next change to 86 on AC, while the start time stays 12:30.
		battery(86, 1);
		assertEquals("86%|AC|12:30|31.2\u2103 / 88.16\u2109|4100mV|", shown(info));
		unplug();
		assertTrue(info.isFinishing());

		// A second screen from the same saved intent checks the buttons: info_btn_prefs starts the
		// settings screen and info_btn closes this one.
		info = Robolectric.buildActivity(BatteryInfo_Activity.class, tap).setup().get();
		info.findViewById(R.id.info_btn_prefs).performClick();
		assertEquals(BatteryMainActivity.class.getName(), shadowOf(info).getNextStartedActivity().getComponent().getClassName());
		info.findViewById(R.id.info_btn).performClick();
		assertTrue(info.isFinishing());
	}
}
