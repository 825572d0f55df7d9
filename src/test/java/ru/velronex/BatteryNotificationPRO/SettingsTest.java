/*
 * Runs the settings screens as a user would. Each test opens a PreferenceActivity, taps a
 * preference's row, works the dialog, time picker or ringtone chooser it shows, then checks the
 * stored SharedPreferences, the summaries and the toasts. Number entries go through type, which
 * fills the level dialog's field and presses OK; a dialog still showing afterwards means the input
 * was refused. A Sounds recorder collects players for the example clips and the channel check. The
 * default locale is saved and restored because one test switches it to Russian.
 */
package ru.velronex.BatteryNotificationPRO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The settings jobs, run through the screens as a user runs them. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
	private Sounds sounds;
	/**
	 * Captured when JUnit builds the instance for a test, and set back after it, so a Russian
	 * locale does not leak into later tests.
	 */
	private final Locale locale = Locale.getDefault();

	@Before
	public void giveSounds() {
		// A new Sounds per test installs the media hooks and gives the test its own player list.
		sounds = new Sounds();
	}

	@After
	public void restoreLocale() {
		Locale.setDefault(locale);
	}

	private static <T extends Activity> T open(Class<T> screen) {
		// setup runs the full start of the activity, through resume and visible, so the preference
		// list is laid out and its rows can be clicked.
		return Robolectric.buildActivity(screen).setup().get();
	}

	/** Taps the preference's row in the screen's list and lets what it opens draw. */
	private static void click(PreferenceActivity screen, String key) {
		// The root adapter flattens the preference screen, so the row is found by comparing each
		// item by identity with findPreference.
		ListAdapter rows = screen.getPreferenceScreen().getRootAdapter();
		for (int i = 0; i < rows.getCount(); i++) {
			if (rows.getItem(i) == screen.findPreference(key)) {
				screen.getListView().performItemClick(null, i, i);
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		// A key with no row fails the test rather than clicking nothing.
		throw new AssertionError("no row " + key);
	}

	private static String summary(PreferenceActivity screen, String key) {
		// String.valueOf turns a null summary into "null", so the failure message shows it instead
		// of the call throwing.
		return String.valueOf(screen.findPreference(key).getSummary());
	}

	private static void press(Dialog dialog, int button) {
		dialog.findViewById(button).performClick();
	}

	/** Opens the preference's number dialog, types the text and presses OK. */
	private static Dialog type(PreferenceActivity screen, String key, String text) {
		click(screen, key);
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.dlgChargeLvlText)).setText(text);
		press(dialog, R.id.btnChargeOk);
		// Returned so callers can check isShowing: a dialog still showing means the value was
		// refused.
		return dialog;
	}

	@Test
	public void launcherOpensSettingsWithSummaries() {
		// Resolves the launcher activity from the manifest, as the home screen would.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(BatteryMainActivity.class.getName(), launch.getComponent().getClassName());
		BatteryMainActivity main = Robolectric.buildActivity(BatteryMainActivity.class, launch).setup().get();
		assertEquals(app.getString(R.string.app_name_title), main.getTitle());
		// Defaults with nothing stored: channel Music, silent window 0:00 till 8:00.
		assertEquals("Music", summary(main, "PREF_SOUND_CHANNEL"));
		assertEquals("Silent from 0:00 till 8:00", summary(main, "PREF_SET_TIME"));
		assertEquals("Version 1.0", summary(main, "PREF_VIEW_ABOUT"));
	}

	@Test
	public void whatsNewOpensAndOkClosesIt() {
		click(open(BatteryMainActivity.class), "PREF_VIEW_NEW");
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(app.getString(R.string.whats_new), shadowOf(dialog).getTitle());
		press(dialog, R.id.whats_new_ok);
		assertFalse(dialog.isShowing());
	}

	@Test
	public void aboutOpensTheMarketAndOkClosesIt() {
		BatteryMainActivity main = open(BatteryMainActivity.class);
		click(main, "PREF_VIEW_ABOUT");
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals(app.getString(R.string.cat_about), shadowOf(dialog).getTitle());
		press(dialog, R.id.about_btn_market);
		Intent market = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		// Only the scheme and search prefix are checked, not the publisher name.
		assertTrue(market.getDataString().startsWith("market://search?q=pub:"));
		press(dialog, R.id.about_btn_ok);
		assertFalse(dialog.isShowing());
	}

	@Test
	public void soundChannelIsStoredShownAndSetsThePlayersStream() {
		click(open(BatteryMainActivity.class), "PREF_SOUND_CHANNEL");
		// Picking item 1 stores "2" and shows Ring. Opening BatteryPreferenceFull then creates a
		// player on STREAM_RING, so the setting reaches audio.
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
		// Idling lets the list dialog's click handler store the value before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("2", prefs.getString("PREF_SOUND_CHANNEL", null));
		assertEquals("Ring", summary(open(BatteryMainActivity.class), "PREF_SOUND_CHANNEL"));
		open(BatteryPreferenceFull.class);
		assertEquals(AudioManager.STREAM_RING, sounds.last().getTheAudioStreamType());
	}

	@Test
	public void silentWindowIsPickedStoredAndShown() {
		BatteryMainActivity main = open(BatteryMainActivity.class);
		click(main, "PREF_SET_TIME");
		Dialog dialog = ShadowDialog.getLatestDialog();
		pick(dialog, R.id.btnSince, 22, 0);
		// The till button shows 7:05, with the minute padded to two digits and the hour not
		// padded.
		pick(dialog, R.id.btnTill, 7, 5);
		assertEquals("7:05", ((TextView) dialog.findViewById(R.id.btnTill)).getText().toString());
		// OK stores all four ints, updates the summary, toasts the same text and closes the
		// dialog.
		press(dialog, R.id.btnOkTime);
		assertEquals(22, prefs.getInt("PREF_TIME_SINCE_HOUR", -1));
		assertEquals(0, prefs.getInt("PREF_TIME_SINCE_MIN", -1));
		assertEquals(7, prefs.getInt("PREF_TIME_TILL_HOUR", -1));
		assertEquals(5, prefs.getInt("PREF_TIME_TILL_MIN", -1));
		assertEquals("Silent from 22:00 till 7:05", summary(main, "PREF_SET_TIME"));
		assertEquals("Silent from 22:00 till 7:05", ShadowToast.getTextOfLatestToast());
		assertFalse(dialog.isShowing());

		click(main, "PREF_NIGHT");
		// One click stored false, so the switch was on before it.
		assertFalse(prefs.getBoolean("PREF_NIGHT", true));
	}

	/** Opens the 24-hour picker from the button, picks the time and confirms it. */
	private static void pick(Dialog dialog, int button, int hour, int minute) {
		press(dialog, button);
		TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		// The picker must be in 24-hour mode. updateTime and the positive button return the time
		// to the window dialog's button.
		assertTrue(shadowOf(picker).getIs24HourView());
		picker.updateTime(hour, minute);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void equalSilentTimesAreRefused() {
		click(open(BatteryMainActivity.class), "PREF_SET_TIME");
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Only the start is set, to 8:00, which equals the untouched end of 8:00. OK is refused
		// with a toast, nothing is stored and the dialog stays open.
		pick(dialog, R.id.btnSince, 8, 0);
		press(dialog, R.id.btnOkTime);
		assertEquals(app.getString(R.string.pref_set_wrong_time), ShadowToast.getTextOfLatestToast());
		assertFalse(prefs.contains("PREF_TIME_SINCE_HOUR"));
		assertTrue(dialog.isShowing());
	}

	@Test
	public void fullAndLowScreensOpenFromSettings() {
		BatteryMainActivity main = open(BatteryMainActivity.class);
		click(main, "PREF_VIEW_FULL");
		Intent full = shadowOf(main).getNextStartedActivity();
		assertEquals(BatteryPreferenceFull.class.getName(), full.getComponent().getClassName());
		PreferenceActivity screen = Robolectric.buildActivity(BatteryPreferenceFull.class, full).setup().get();
		assertEquals("Battery Notification PRO - Full charge", screen.getTitle());
		// Defaults with nothing stored: the full alarm at 100% and the low one at 15%, both
		// repeating every 1 minute.
		assertEquals("Alarm at 100% battery level when charging", summary(screen, "PREF_FULL_CHARGE"));
		assertEquals("Repeat every 1 minutes", summary(screen, "PREF_FULL_TIME"));

		click(main, "PREF_VIEW_LOW");
		Intent low = shadowOf(main).getNextStartedActivity();
		assertEquals(BatteryPreferenceLow.class.getName(), low.getComponent().getClassName());
		screen = Robolectric.buildActivity(BatteryPreferenceLow.class, low).setup().get();
		assertEquals("Battery Notification PRO - Low battery", screen.getTitle());
		assertEquals("Alarm at 15% battery level when discharging", summary(screen, "PREF_LOW_CHARGE"));
		assertEquals("Repeat every 1 minutes", summary(screen, "PREF_LOW_TIME"));
	}

	@Test
	public void fullChargeSettingsAreStored() {
		BatteryPreferenceFull full = open(BatteryPreferenceFull.class);
		assertFalse(type(full, "PREF_FULL_CHARGE", "80").isShowing());
		assertEquals(80, prefs.getInt("PREF_FULL_CHARGE", 0));
		assertEquals("Alarm at 80% battery level when charging", summary(full, "PREF_FULL_CHARGE"));
		assertFalse(type(full, "PREF_FULL_TIME", "5").isShowing());
		assertEquals(5, prefs.getInt("PREF_FULL_TIME", 0));
		assertEquals("Repeat every 5 minutes", summary(full, "PREF_FULL_TIME"));

		// The signal row starts the system ringtone picker for a result. The picked URI, returned
		// with RESULT_OK, is stored as a string.
		click(full, "PREF_FULL_SIGNAL");
		Intent picker = shadowOf(full).getNextStartedActivityForResult().intent;
		assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
		Uri tone = Uri.parse("content://media/internal/audio/media/7");
		shadowOf(full).receiveResult(picker, Activity.RESULT_OK,
				new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));
		assertEquals(tone.toString(), prefs.getString("PREF_FULL_SIGNAL", null));

		click(full, "PREF_FULL_VIBRATION");
		assertFalse(prefs.getBoolean("PREF_FULL_VIBRATION", true));
		// Under the default locale the example plays charged_en.
		click(full, "PREF_FULL_VOICE_EXAMPLE");
		assertTrue(sounds.last().isReallyPlaying());
		assertEquals(Sounds.clip(R.raw.charged_en), sounds.last().getDataSource());
	}

	@Test
	public void lowBatterySettingsAreStored() {
		BatteryPreferenceLow low = open(BatteryPreferenceLow.class);
		assertFalse(type(low, "PREF_LOW_CHARGE", "10").isShowing());
		assertEquals(10, prefs.getInt("PREF_LOW_CHARGE", 0));
		assertEquals("Alarm at 10% battery level when discharging", summary(low, "PREF_LOW_CHARGE"));
		// Reopening the level dialog shows an empty field, not the stored 10.
		click(low, "PREF_LOW_CHARGE");
		assertEquals("", ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.dlgChargeLvlText)).getText().toString());
		type(low, "PREF_LOW_TIME", "3");
		assertEquals(3, prefs.getInt("PREF_LOW_TIME", 0));
		click(low, "PREF_LOW_VIBRATION");
		assertFalse(prefs.getBoolean("PREF_LOW_VIBRATION", true));
		click(low, "PREF_LOW_VOICE_EXAMPLE");
		assertTrue(sounds.last().isReallyPlaying());
		assertEquals(Sounds.clip(R.raw.low_en), sounds.last().getDataSource());
	}

	@Test
	public void russianLocalesGetTheRussianClips() {
		// Both ru_RU and ru_UA pick the _ru clips, for the full and the low example alike.
		Locale.setDefault(new Locale("ru", "RU"));
		click(open(BatteryPreferenceFull.class), "PREF_FULL_VOICE_EXAMPLE");
		assertEquals(Sounds.clip(R.raw.charged_ru), sounds.last().getDataSource());
		Locale.setDefault(new Locale("ru", "UA"));
		click(open(BatteryPreferenceLow.class), "PREF_LOW_VOICE_EXAMPLE");
		assertEquals(Sounds.clip(R.raw.low_ru), sounds.last().getDataSource());
	}

	@Test
	public void levelsOutsideTheirRangeAndNonNumbersAreRefused() {
		BatteryPreferenceFull full = open(BatteryPreferenceFull.class);
		// 0 and 101 lie just outside the accepted levels, and the empty text is no number. Each
		// keeps the dialog open with the same toast.
		for (String text : new String[] { "0", "101", "" }) {
			assertTrue(type(full, "PREF_FULL_CHARGE", text).isShowing());
			assertEquals(app.getString(R.string.dlg_charge_lvl_incorrect), ShadowToast.getTextOfLatestToast());
		}
		// The low level refuses 16, one above its default of 15. No refused entry stores either
		// level key.
		assertTrue(type(open(BatteryPreferenceLow.class), "PREF_LOW_CHARGE", "16").isShowing());
		assertFalse(prefs.contains("PREF_FULL_CHARGE") || prefs.contains("PREF_LOW_CHARGE"));
	}

	@Test
	public void zeroAndEmptyIntervalsAreRefused() {
		BatteryPreferenceFull full = open(BatteryPreferenceFull.class);
		// A zero interval and empty text are refused with the interval toast, and PREF_FULL_TIME
		// stays unset.
		for (String text : new String[] { "0", "" }) {
			assertTrue(type(full, "PREF_FULL_TIME", text).isShowing());
			assertEquals(app.getString(R.string.pref_time_incorrect), ShadowToast.getTextOfLatestToast());
		}
		assertFalse(prefs.contains("PREF_FULL_TIME"));
	}

	@Test
	public void onceAndVoiceDisableIntervalAndSignalAlsoOnReopen() {
		BatteryPreferenceFull full = open(BatteryPreferenceFull.class);
		// With once and voice both on, the interval and signal rows are disabled. Reopening
		// restores that state from the stored values, and turning both off enables the rows again.
		click(full, "PREF_FULL_TIME_ONCE");
		click(full, "PREF_FULL_VOICE");
		assertFalse(full.findPreference("PREF_FULL_TIME").isEnabled());
		assertFalse(full.findPreference("PREF_FULL_SIGNAL").isEnabled());
		full = open(BatteryPreferenceFull.class);
		assertFalse(full.findPreference("PREF_FULL_TIME").isEnabled());
		assertFalse(full.findPreference("PREF_FULL_SIGNAL").isEnabled());
		click(full, "PREF_FULL_TIME_ONCE");
		click(full, "PREF_FULL_VOICE");
		assertTrue(full.findPreference("PREF_FULL_TIME").isEnabled());
		assertTrue(full.findPreference("PREF_FULL_SIGNAL").isEnabled());
	}
}
