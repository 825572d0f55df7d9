/*
 * Settings screen for the full-charge alert. It loads preferences from R.xml.full, shows stored
 * values as summaries, and lets the user edit the repeat time and the charge threshold through two
 * dialogs built from the same layout. Both dialogs write through one shared editor and update the
 * matching summary only after the input passes validation. Turning voice on disables the signal
 * preference, and turning the one-time option on disables the repeat time; both rules are applied
 * from stored values at start-up and live in onPreferenceChange. A MediaPlayer is prepared in
 * onCreate with a locale-chosen sample clip, played on click and released in onDestroy.
 */
package ru.velronex.BatteryNotificationPRO;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.util.Locale;

public class BatteryPreferenceFull extends PreferenceActivity implements
		Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener {
	private Preference mPrefVoice;
	private Preference mPrefSignal;
	private Preference mPrefFullTime;
	private Preference mPrefFullTimeOnce;
	private Preference mPrefChargeLevel;
	private Preference mPrefVoiceExample;
	private AssetFileDescriptor afd;
	private SharedPreferences mPref;
	/**
	 * One editor serves the whole activity and every dialog; each accepted value is followed by
	 * commit, which writes synchronously.
	 */
	private SharedPreferences.Editor edit;
	private MediaPlayer mPlayer;
	private Dialog mDialogTimeRepeat;
	private EditText mTimeText;
	private Button mBtnChargeOk;
	private Button mBtnChargeCancel;
	private Dialog mDialogChargeLevel;
	private EditText mChargeLvlText;
	private int mTimeForRepeat;
	private final static String PREF_FULL_VOICE = "PREF_FULL_VOICE";
	private final static String PREF_FULL_SIGNAL = "PREF_FULL_SIGNAL";
	private final static String PREF_FULL_TIME = "PREF_FULL_TIME";
	private final static String PREF_FULL_TIME_ONCE = "PREF_FULL_TIME_ONCE";
	private final static String PREF_FULL_CHARGE = "PREF_FULL_CHARGE";
	private final static String PREF_FULL_VOICE_EXAMPLE = "PREF_FULL_VOICE_EXAMPLE";
	private final static String PREF_AUDIO_STREAM = "PREF_SOUND_CHANNEL";
	private static final String RUSSIA = "ru_RU";
	private static final String UKRAINE = "ru_UA";
	/**
	 * Threshold percentage read at start-up or last typed into the charge dialog; mySummary
	 * formats whatever it currently holds.
	 */
	private int chargeLevel;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.full);

		mPref = PreferenceManager.getDefaultSharedPreferences(this);
		edit = mPref.edit();

		setTitle(this.getTitle() + " - " + getString(R.string.act_full_title));

		mPrefVoice = this.findPreference(PREF_FULL_VOICE);

		mPrefSignal = this.findPreference(PREF_FULL_SIGNAL);

		mPrefVoice.setOnPreferenceChangeListener(this);

		mPrefFullTime = this.findPreference(PREF_FULL_TIME);

		// Defaults to 1 when never saved; a stored 5 shows as "<pref_time_summary> 5
		// <pref_time_summary2>".
		mTimeForRepeat = mPref.getInt(PREF_FULL_TIME, 1);

		mPrefFullTime.setSummary(getString(R.string.pref_time_summary) + " "
				+ String.valueOf(mTimeForRepeat) + " "
				+ getString(R.string.pref_time_summary2));

		mPrefFullTime.setOnPreferenceClickListener(this);

		mDialogTimeRepeat = new Dialog(this);
		// Both dialogs inflate dlg_get_charge_level, each into its own views, so the ids
		// btnChargeOk, btnChargeCancel and dlgChargeLvlText are looked up separately per dialog.
		mDialogTimeRepeat.setContentView(R.layout.dlg_get_charge_level);
		mDialogTimeRepeat.setTitle(R.string.pref_time_title);
		mDialogTimeRepeat.setCancelable(true);
		// mBtnChargeOk and mBtnChargeCancel are reassigned later to the charge dialog's buttons,
		// so the time dialog's listeners have to be attached before that happens.
		mBtnChargeOk = mDialogTimeRepeat
				.findViewById(R.id.btnChargeOk);
		mTimeText = mDialogTimeRepeat
				.findViewById(R.id.dlgChargeLvlText);

		mBtnChargeOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A blank or non-numeric entry makes Integer.valueOf throw NumberFormatException;
				// the toast appears and the dialog stays open for another try.
				try {
					mTimeForRepeat = Integer.valueOf(mTimeText.getText()
							.toString());
				} catch (Exception e) {
					Toast.makeText(BatteryPreferenceFull.this,
							R.string.pref_time_incorrect, Toast.LENGTH_LONG)
							.show();
					return;
				}
				// Zero or negative input such as 0 or -3 is rejected without saving; a positive
				// value such as 5 is stored, shown in the summary, and the dialog closes.
				if (mTimeForRepeat <= 0) {
					Toast.makeText(BatteryPreferenceFull.this,
							R.string.pref_time_incorrect, Toast.LENGTH_LONG)
							.show();
				} else {
					edit.putInt(PREF_FULL_TIME, mTimeForRepeat);
					edit.commit();
					mPrefFullTime
							.setSummary(getString(R.string.pref_time_summary)
									+ " " + String.valueOf(mTimeForRepeat) + " "
									+ getString(R.string.pref_time_summary2));
					mDialogTimeRepeat.dismiss();
				}
			}
		});

		mBtnChargeCancel = mDialogTimeRepeat
				.findViewById(R.id.btnChargeCancel);
		mBtnChargeCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mDialogTimeRepeat.dismiss();
			}
		});

		mPrefFullTimeOnce = this
				.findPreference(PREF_FULL_TIME_ONCE);

		mPrefFullTimeOnce.setOnPreferenceChangeListener(this);

		// Start-up only disables; when the stored flag is false the preference keeps the enabled
		// state it was inflated with.
		if (mPref.getBoolean(PREF_FULL_TIME_ONCE, false)) {
			mPrefFullTime.setEnabled(false);
		}

		if (mPref.getBoolean(PREF_FULL_VOICE, false)) {
			mPrefSignal.setEnabled(false);
		}

		mDialogChargeLevel = new Dialog(this);
		mDialogChargeLevel.setContentView(R.layout.dlg_get_charge_level);
		mDialogChargeLevel.setTitle(R.string.dlg_charge_lvl_title);
		mDialogChargeLevel.setCancelable(true);
		mBtnChargeOk = mDialogChargeLevel
				.findViewById(R.id.btnChargeOk);
		mBtnChargeCancel = mDialogChargeLevel
				.findViewById(R.id.btnChargeCancel);
		mChargeLvlText = mDialogChargeLevel
				.findViewById(R.id.dlgChargeLvlText);

		mPrefChargeLevel = this.findPreference(PREF_FULL_CHARGE);
		mPrefChargeLevel.setOnPreferenceClickListener(this);
		// The threshold defaults to 100 percent when never saved.
		chargeLevel = mPref.getInt(PREF_FULL_CHARGE, 100);
		mPrefChargeLevel.setSummary(mySummary());

		mBtnChargeCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mDialogChargeLevel.dismiss();
			}
		});

		mBtnChargeOk.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					chargeLevel = Integer.valueOf(mChargeLvlText.getText()
							.toString());
				} catch (Exception e) {
					Toast.makeText(BatteryPreferenceFull.this,
							R.string.dlg_charge_lvl_incorrect,
							Toast.LENGTH_LONG).show();
					return;
				}
				// Accepts 1 to 100 inclusive: 100 is saved, while 0 or 101 shows the toast and
				// keeps the dialog open. The summary is rebuilt from chargeLevel before commit, so
				// it already shows the new value.
				if (chargeLevel > 0 && chargeLevel <= 100) {
					edit.putInt(PREF_FULL_CHARGE, chargeLevel);
					mPrefChargeLevel.setSummary(mySummary());
					edit.commit();
					mDialogChargeLevel.dismiss();
				} else {
					Toast.makeText(BatteryPreferenceFull.this,
							R.string.dlg_charge_lvl_incorrect,
							Toast.LENGTH_LONG).show();
				}
			}
		});

		mPrefVoiceExample = this
				.findPreference(PREF_FULL_VOICE_EXAMPLE);

		mPlayer = new MediaPlayer();
		// The stream choice is stored as a string; a missing key reads as "1", and text that does
		// not parse leaves 0, which matches no case, so the player keeps its default stream type.
		int audioStream = 0;
		try {
			audioStream = Integer.valueOf(mPref.getString(PREF_AUDIO_STREAM,
					"1"));
		} catch (Exception e) {
		}
		// The stream type is set here because MediaPlayer only accepts it before prepare.
		switch (audioStream) {
		case 1:
			mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			break;
		case 2:
			mPlayer.setAudioStreamType(AudioManager.STREAM_RING);
			break;
		case 3:
			mPlayer.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
			break;
		}

		// Only the exact locale strings ru_RU and ru_UA select the Russian clip; anything else,
		// including a bare "ru", selects the English one.
		if (Locale.getDefault().toString().equals(RUSSIA)
				|| Locale.getDefault().toString().equals(UKRAINE)) {
			afd = getResources().openRawResourceFd(R.raw.charged_ru);
		} else {
			afd = getResources().openRawResourceFd(R.raw.charged_en);
		}

		try {
			// A raw resource sits inside the package file, so the descriptor is passed with its
			// start offset and length. It is closed once the player holds the source, and prepare
			// then loads synchronously. Any exception here is swallowed and leaves the player
			// unprepared.
			mPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(),
					afd.getLength());
			afd.close();
			mPlayer.prepare();
		} catch (Exception e) {

		}

		mPrefVoiceExample.setOnPreferenceClickListener(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Frees the player's native resources when the screen is destroyed.
		mPlayer.release();
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		// Dispatches clicks by key: the sample plays the prepared clip and the two value
		// preferences open their dialogs. True marks the click as handled; any other key returns
		// false.
		String vKey = preference.getKey();
		if (vKey.equals(PREF_FULL_VOICE_EXAMPLE)) {
			mPlayer.start();
			return true;
		} else if (vKey.equals(PREF_FULL_CHARGE)) {
			mDialogChargeLevel.show();
			return true;
		} else if (vKey.equals(PREF_FULL_TIME)) {
			mDialogTimeRepeat.show();
			return true;
		}
		return false;
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		String vKey = preference.getKey();
		if (vKey.equals(PREF_FULL_VOICE)) {
			// The new value is compared with autoboxed true, so Boolean.TRUE disables the signal
			// preference and any other value enables it again.
			if (newValue.equals(true)) {
				mPrefSignal.setEnabled(false);
			} else {
				mPrefSignal.setEnabled(true);
			}
		} else if (vKey.equals(PREF_FULL_TIME_ONCE)) {
			if (newValue.equals(true)) {
				mPrefFullTime.setEnabled(false);
			} else {
				mPrefFullTime.setEnabled(true);
			}
		}
		// Returning true for every key lets each new value be saved.
		return true;
	}

	/**
	 * Builds the threshold summary from chargeLevel; for example, 100 gives "<pref_charge_sum>
	 * 100% <pref_charge_sum2> <pref_charge_sum3>".
	 */
	private String mySummary() {
		return getString(R.string.pref_charge_sum) + " "
				+ String.valueOf(chargeLevel) + "% "
				+ getString(R.string.pref_charge_sum2) + " "
				+ getString(R.string.pref_charge_sum3);
	}
}
