/*
 * Builds the main settings screen from an XML preference resource and routes clicks on several
 * preferences to onPreferenceClick, which opens the full and low sub-screens or shows the what's
 * new, about and silent-period dialogs. The sound-channel summary is set from the stored value at
 * start and again on each change. In the silent-period dialog, the since and till buttons share
 * one TimePickerDialog, and isTillBtnClicked records which button opened it. The four time fields
 * are loaded from shared preferences in onCreate, changed by the picker and written back only when
 * OK is pressed with a non-empty period.
 */
package ru.velronex.BatteryNotificationPRO;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.TimePicker;
import android.widget.Toast;

public class BatteryMainActivity extends PreferenceActivity implements Preference.OnPreferenceClickListener {

	private SharedPreferences mPref;
	/**
	 * Obtained once in onCreate and reused for each save from the silent-period OK button.
	 */
	private SharedPreferences.Editor edit;
	private Preference setSilentTimePref;

	private TimePickerDialog mTimePicker;
	private Button mBtnOkTime, mBtnSince, mBtnTill;

	private Intent mIntent;
	private Dialog mDialogWhatsNew, mDialogAbout, mDialogTimeForSilent;

	private Button mDialogBtn;

	/**
	 * The silent period being edited. Picked values that are not confirmed with OK stay in these
	 * fields but are not stored.
	 */
	private int mTimeSinceHour, mTimeSinceMin, mTimeTillHour, mTimeTillMin;

	private Preference mCurrentPref;

	private Intent mIntentFullLow;

	// PREFERENCES //
	private static final String PREF_SOUND_CHANNEL = "PREF_SOUND_CHANNEL";
	private static final String PREF_VIEW_NEW = "PREF_VIEW_NEW";
	private static final String PREF_VIEW_ABOUT = "PREF_VIEW_ABOUT";
	private static final String PREF_SET_TIME = "PREF_SET_TIME";
	private static final String PREF_VIEW_FULL = "PREF_VIEW_FULL";
	private static final String PREF_VIEW_LOW = "PREF_VIEW_LOW";

	private static final String PREF_TIME_SINCE_HOUR = "PREF_TIME_SINCE_HOUR";
	private static final String PREF_TIME_SINCE_MIN = "PREF_TIME_SINCE_MIN";
	private static final String PREF_TIME_TILL_HOUR = "PREF_TIME_TILL_HOUR";
	private static final String PREF_TIME_TILL_MIN = "PREF_TIME_TILL_MIN";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.main_pref_screen);

		setTitle(getString(R.string.app_name_title));

		// SHARED PREFERENCES
		mPref = PreferenceManager.getDefaultSharedPreferences(this);
		edit = mPref.edit();

		// WHAT'S NEW DIALOG
		mDialogWhatsNew = new Dialog(this, R.style.PauseDialog);
		mDialogWhatsNew.setTitle(R.string.whats_new);
		mDialogWhatsNew.setContentView(R.layout.dlg_whatsnew);

		// mCurrentPref is reused for several preferences below, so it must be looked up again
		// before each use.
		mCurrentPref = findPreference(PREF_VIEW_NEW);
		mCurrentPref.setOnPreferenceClickListener(this);

		mDialogBtn = mDialogWhatsNew.findViewById(R.id.whats_new_ok);
		mDialogBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mDialogWhatsNew.dismiss();
			}
		});

		// --------------------------------------------------------------- //

		// ABOUT DIALOG
		mCurrentPref = findPreference(PREF_VIEW_ABOUT);

		try {
			// Shows the version name in the about summary; if the package lookup throws, the
			// summary is left unchanged.
			mCurrentPref.setSummary(getString(R.string.version) + " "
					+ getPackageManager().getPackageInfo("ru.velronex.BatteryNotificationPRO", 0).versionName);
		} catch (Exception e) {
		}

		mCurrentPref.setOnPreferenceClickListener(this);

		mDialogAbout = new Dialog(this, R.style.PauseDialog);
		mDialogAbout.setContentView(R.layout.dlg_about);
		mDialogAbout.setTitle(R.string.cat_about);
		mDialogAbout.setCancelable(true);

		mDialogBtn = mDialogAbout.findViewById(R.id.about_btn_market);
		// Built once and reused for each click on the market button.
		mIntent = new Intent(Intent.ACTION_VIEW);
		mIntent.setData(Uri.parse("market://search?q=pub:\"Jane Example\""));
		mDialogBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A phone without a store app has nothing to open the market link with.
				try {
					startActivity(mIntent);
				} catch (ActivityNotFoundException e) {
					Toast.makeText(BatteryMainActivity.this, "Problem with Starting an App", Toast.LENGTH_LONG).show();
				}
			}
		});

		mDialogBtn = mDialogAbout.findViewById(R.id.about_btn_ok);
		mDialogBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mDialogAbout.dismiss();
			}
		});

		// --------------------------------------------------------------- //
		mCurrentPref = findPreference(PREF_SOUND_CHANNEL);
		// The listener always returns true, so the new value is stored even when it cannot be
		// parsed into a channel.
		mCurrentPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {

				if (preference.getKey().equals(PREF_SOUND_CHANNEL)) {
					// get user choose for sound channel
					int channel = 0;
					// channel stays 0 when the value cannot be parsed. 0 and values other than 1 to 3
					// leave the summary unchanged.
					try {
						channel = Integer.parseInt(newValue.toString());
					} catch (Exception e) {
					}

					// Looked up again because by now mCurrentPref points at a different preference.
					mCurrentPref = findPreference(PREF_SOUND_CHANNEL);
					switch (channel) {
					case 1:
						mCurrentPref.setSummary(R.string.pref_1);
						break;
					case 2:
						mCurrentPref.setSummary(R.string.pref_2);
						break;
					case 3:
						mCurrentPref.setSummary(R.string.pref_3);
						break;
					}
				}

				return true;
			}
		});

		// channel is 0 when nothing is saved or the value cannot be parsed. Then no case matches and
		// the summary is unchanged.
		int channel = 0;
		// check user choose and set summary
		try {
			channel = Integer.parseInt(mPref.getString(PREF_SOUND_CHANNEL, "0"));
		} catch (Exception e) {
		}

		// mCurrentPref still refers to the sound-channel preference here, because that was its
		// last assignment.
		switch (channel) {
		case 1:
			mCurrentPref.setSummary(R.string.pref_1);
			break;
		case 2:
			mCurrentPref.setSummary(R.string.pref_2);
			break;
		case 3:
			mCurrentPref.setSummary(R.string.pref_3);
			break;
		}

		// --------------------------------------------------------------- //

		mCurrentPref = findPreference(PREF_VIEW_FULL);
		mCurrentPref.setOnPreferenceClickListener(this);

		mCurrentPref = findPreference(PREF_VIEW_LOW);
		mCurrentPref.setOnPreferenceClickListener(this);

		// --------------------------------------------------------------- //

		// DIALOG window for get time for silent
		mDialogTimeForSilent = new Dialog(this, R.style.PauseDialog);
		mDialogTimeForSilent.setContentView(R.layout.dlg_get_time_fro_silent);
		mDialogTimeForSilent.setTitle(R.string.set_since_till_dlg);
		mDialogTimeForSilent.setCancelable(true);

		mBtnSince = mDialogTimeForSilent.findViewById(R.id.btnSince);
		mBtnTill = mDialogTimeForSilent.findViewById(R.id.btnTill);
		mBtnOkTime = mDialogTimeForSilent.findViewById(R.id.btnOkTime);
		// One picker in 24-hour mode serves both buttons; its start time of 0:00 is replaced from
		// the fields before each show.
		mTimePicker = new TimePickerDialog(this, timePickerListener, 0, 0, true);

		mBtnSince.setOnClickListener(onBtnSinceTillListener);
		mBtnTill.setOnClickListener(onBtnSinceTillListener);

		mBtnOkTime.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A period whose start equals its end, such as 22:30 to 22:30, is rejected with a
				// toast, nothing is saved and the dialog stays open.
				if (mTimeTillHour == mTimeSinceHour && mTimeSinceMin == mTimeTillMin)
					Toast.makeText(BatteryMainActivity.this, R.string.pref_set_wrong_time, Toast.LENGTH_LONG).show();
				else {
					edit.putInt(PREF_TIME_SINCE_HOUR, mTimeSinceHour);
					edit.putInt(PREF_TIME_SINCE_MIN, mTimeSinceMin);
					edit.putInt(PREF_TIME_TILL_HOUR, mTimeTillHour);
					edit.putInt(PREF_TIME_TILL_MIN, mTimeTillMin);
					// commit writes synchronously, so the values are stored before the summary and
					// toast change.
					edit.commit();

					// Hours are not padded and minutes are; since 23:05 till 7:00 reads "23:05 …
					// 7:00".
					setSilentTimePref.setSummary(getString(R.string.pref_set_time_summary) + " " + mTimeSinceHour
							+ ":" + formTimeString("", mTimeSinceMin) + " "
							+ getString(R.string.pref_set_time_till) + " " + mTimeTillHour + ":"
							+ formTimeString("", mTimeTillMin));

					Toast.makeText(
							BatteryMainActivity.this,
							getString(R.string.pref_set_time_summary) + " " + mTimeSinceHour + ":"
									+ formTimeString("", mTimeSinceMin) + " "
									+ getString(R.string.pref_set_time_till) + " " + mTimeTillHour + ":"
									+ formTimeString("", mTimeTillMin), Toast.LENGTH_LONG).show();
					mDialogTimeForSilent.dismiss();
				}
			}
		});

		// Assigned before the user can open the dialog, so the OK handler can rely on it.
		setSilentTimePref = findPreference(PREF_SET_TIME);

		// With nothing saved, the period defaults to 0:00 through 8:00.
		mTimeSinceHour = mPref.getInt(PREF_TIME_SINCE_HOUR, 0);
		mTimeSinceMin = mPref.getInt(PREF_TIME_SINCE_MIN, 0);
		mTimeTillHour = mPref.getInt(PREF_TIME_TILL_HOUR, 8);
		mTimeTillMin = mPref.getInt(PREF_TIME_TILL_MIN, 0);

		setSilentTimePref.setSummary(getString(R.string.pref_set_time_summary) + " " + mTimeSinceHour + ":"
				+ formTimeString("", mTimeSinceMin) + " " + getString(R.string.pref_set_time_till) + " "
				+ mTimeTillHour + ":" + formTimeString("", mTimeTillMin));


		setSilentTimePref.setOnPreferenceClickListener(this);
	}

	
	/**
	 * Created with the activity, before onCreate runs; it reads mTimePicker only when clicked,
	 * after onCreate has set it.
	 */
	private View.OnClickListener onBtnSinceTillListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// set time in TimePickerDialog as time from button
			switch (v.getId()) {
			case R.id.btnSince:
				// Tells onTimeSet which pair of fields and which button the picked time belongs
				// to.
				isTillBtnClicked = false;
				mTimePicker.updateTime(mTimeSinceHour, mTimeSinceMin);
				break;
			case R.id.btnTill:
				isTillBtnClicked = true;
				mTimePicker.updateTime(mTimeTillHour, mTimeTillMin);
				break;
			}
			mTimePicker.show();
		}
	};

	private boolean isTillBtnClicked;
	/**
	 * Updates only the in-memory fields and the button text; the OK button does the storing.
	 */
	private TimePickerDialog.OnTimeSetListener timePickerListener = new TimePickerDialog.OnTimeSetListener() {

		@Override
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			if (isTillBtnClicked) {
				mTimeTillHour = hourOfDay;
				mTimeTillMin = minute;
				mBtnTill.setText(formTimeString(String.valueOf(hourOfDay) + ":", minute));
			} else {
				mTimeSinceHour = hourOfDay;
				mTimeSinceMin = minute;
				mBtnSince.setText(formTimeString(String.valueOf(hourOfDay) + ":", minute));
			}
		}
	};

	/**
	 * Pads values below 10 with a leading zero after the prefix: ("7:", 5) gives "7:05", and ("",
	 * 12) gives "12".
	 */
	private String formTimeString(String s, int time) {
		return (time < 10) ? s + "0" + String.valueOf(time) : s + String.valueOf(time);
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		// Stays false for keys not handled here, so the preference falls back to its default click
		// handling.
		boolean handled = false;
		String key = preference.getKey();
		if (key.equals(PREF_VIEW_FULL)) {
			mIntentFullLow = new Intent(BatteryMainActivity.this, BatteryPreferenceFull.class);
			startActivity(mIntentFullLow);
			handled = true;
		} else if (key.equals(PREF_VIEW_LOW)) {
			mIntentFullLow = new Intent(BatteryMainActivity.this, BatteryPreferenceLow.class);
			startActivity(mIntentFullLow);
			handled = true;
		} else if (key.equals(PREF_VIEW_NEW)) {
			mDialogWhatsNew.show();
			handled = true;
		} else if (key.equals(PREF_VIEW_ABOUT)) {
			mDialogAbout.show();
			handled = true;
		} else if (key.equals(PREF_SET_TIME)) {
			// Refreshes the button texts from the fields each time the dialog opens, so they match
			// what the picker will start from.
			mBtnSince.setText(formTimeString(String.valueOf(mTimeSinceHour) + ":", mTimeSinceMin));
			mBtnTill.setText(formTimeString(String.valueOf(mTimeTillHour) + ":", mTimeTillMin));
			mDialogTimeForSilent.show();
			handled = true;
		}
		return handled;
	}

}
