package ru.velronex.BatteryNotificationPRO;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The settings jobs, run through the screens as a user runs them. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	private final Application app = RuntimeEnvironment.getApplication();

	private static String summary(PreferenceActivity screen, String key) {
		return String.valueOf(screen.findPreference(key).getSummary());
	}

	@Test
	public void launcherOpensSettingsWithSummaries() {
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(BatteryMainActivity.class.getName(), launch.getComponent().getClassName());
		BatteryMainActivity main = Robolectric.buildActivity(BatteryMainActivity.class, launch).setup().get();
		assertEquals(app.getString(R.string.app_name_title), main.getTitle());
		assertEquals("Music", summary(main, "PREF_SOUND_CHANNEL"));
		assertEquals("Silent from 0:00 till 8:00", summary(main, "PREF_SET_TIME"));
		assertEquals("Version 1.0", summary(main, "PREF_VIEW_ABOUT"));
	}
}
