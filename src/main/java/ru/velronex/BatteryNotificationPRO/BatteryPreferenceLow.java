/*
 * Settings screen for the low-battery alert. It reads preferences from R.xml.low and edits the
 * repeat time and the low threshold through two dialogs that share one layout and one editor,
 * refreshing each summary only after valid input. Voice and one-time switches disable the signal
 * and repeat-time preferences, both from stored values in onCreate and live in onPreferenceChange.
 * A MediaPlayer loads a locale-dependent sample clip in onCreate, plays it when the sample
 * preference is clicked, and is released in onDestroy.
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

public class BatteryPreferenceLow extends PreferenceActivity implements
		Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener {

	private Preference mPrefVoice;
	private Preference mPrefSignal;
	private Preference mPrefLowTime;
	private Preference mPrefLowTimeOnce;
	private Preference mPrefChargeLevel;
	private Preference mPrefVoiceExample;
	private AssetFileDescriptor afd;
	private SharedPreferences mPref;
	/**
	 * A single editor is kept for every write on this screen; each accepted value is committed
	 * right away, synchronously.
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
	private final static String PREF_LOW_VOICE = "PREF_LOW_VOICE";
	private final static String PREF_LOW_SIGNAL = "PREF_LOW_SIGNAL";
	private final static String PREF_LOW_TIME = "PREF_LOW_TIME";
	private final static String PREF_LOW_TIME_ONCE = "PREF_LOW_TIME_ONCE";
	private final static String PREF_LOW_CHARGE = "PREF_LOW_CHARGE";
	private final static String PREF_LOW_VOICE_EXAMPLE = "PREF_LOW_VOICE_EXAMPLE";
	private final static String PREF_AUDIO_STREAM = "PREF_SOUND_CHANNEL";
	private static final String RUSSIA = "ru_RU";
	private static final String UKRAINE = "ru_UA";
	/**
	 * Low threshold in percent, loaded at start-up and overwritten by each parse in the charge
	 * dialog; mySummary reads it.
	 */
	private int chargeLevel;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.low);

		mPref = PreferenceManager.getDefaultSharedPreferences(this);
		edit = mPref.edit();

		setTitle(this.getTitle() + " - " + getString(R.string.act_low_title));

		mPrefVoice = this.findPreference(PREF_LOW_VOICE);

		mPrefSignal = this.findPreference(PREF_LOW_SIGNAL);

		mPrefVoice.setOnPreferenceChangeListener(this);

		mPrefLowTime = this.findPreference(PREF_LOW_TIME);

		// Defaults to 1 when nothing is stored; a stored 3 shows as "<pref_time_summary> 3
		// <pref_time_summary2>".
		mTimeForRepeat = mPref.getInt(PREF_LOW_TIME, 1);

		mPrefLowTime.setSummary(getString(R.string.pref_time_summary) + " "
				+ String.valueOf(mTimeForRepeat) + " "
				+ getString(R.string.pref_time_summary2));

		mPrefLowTime.setOnPreferenceClickListener(this);

		mDialogTimeRepeat = new Dialog(this);
		// Both dialogs use dlg_get_charge_level, but each gets its own view tree, so button and
		// text ids are resolved per dialog.
		mDialogTimeRepeat.setContentView(R.layout.dlg_get_charge_level);
		mDialogTimeRepeat.setTitle(R.string.pref_time_title);
		mDialogTimeRepeat.setCancelable(true);
		// The button fields are reused for the charge dialog further down, so the time dialog's
		// click listeners must be set before they are reassigned.
		mBtnChargeOk = mDialogTimeRepeat
				.findViewById(R.id.btnChargeOk);
		mTimeText = mDialogTimeRepeat
				.findViewById(R.id.dlgChargeLvlText);

		mBtnChargeOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// Empty or non-numeric text throws NumberFormatException from Integer.valueOf;
					// the toast is shown and the dialog remains open.
					mTimeForRepeat = Integer.valueOf(mTimeText.getText()
							.toString());
				} catch (Exception e) {
					Toast.makeText(BatteryPreferenceLow.this,
							R.string.pref_time_incorrect, Toast.LENGTH_LONG)
							.show();
					return;
				}
				// Values of 0 or below are refused and nothing is written; a value such as 10 is
				// saved, shown in the summary, and the dialog is dismissed.
				if (mTimeForRepeat <= 0) {
					Toast.makeText(BatteryPreferenceLow.this,
							R.string.pref_time_incorrect, Toast.LENGTH_LONG)
							.show();
				} else {
					edit.putInt(PREF_LOW_TIME, mTimeForRepeat);
					edit.commit();
					mPrefLowTime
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

		mPrefLowTimeOnce = this
				.findPreference(PREF_LOW_TIME_ONCE);

		mPrefLowTimeOnce.setOnPreferenceChangeListener(this);

		// These checks only disable at start-up; when a flag is false the preference stays as it
		// was inflated.
		if (mPref.getBoolean(PREF_LOW_TIME_ONCE, false)) {
			mPrefLowTime.setEnabled(false);
		}

		if (mPref.getBoolean(PREF_LOW_VOICE, false)) {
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

		mPrefChargeLevel = this.findPreference(PREF_LOW_CHARGE);
		mPrefChargeLevel.setOnPreferenceClickListener(this);
		// The low threshold defaults to 15 percent when unset.
		chargeLevel = mPref.getInt(PREF_LOW_CHARGE, 15);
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
					Toast.makeText(BatteryPreferenceLow.this,
							R.string.dlg_charge_lvl_incorrect,
							Toast.LENGTH_LONG).show();
					return;
				}
				// Only 1 to 15 inclusive is accepted: 15 is saved, while 0 or 16 shows the toast
				// and leaves the dialog up. The summary is rebuilt before commit, using the new
				// chargeLevel.
				if (chargeLevel > 0 && chargeLevel <= 15) {
					edit.putInt(PREF_LOW_CHARGE, chargeLevel);
					mPrefChargeLevel.setSummary(mySummary());
					edit.commit();
					mDialogChargeLevel.dismiss();
				} else {
					Toast.makeText(BatteryPreferenceLow.this,
							R.string.dlg_charge_lvl_incorrect,
							Toast.LENGTH_LONG).show();
				}
			}
		});

		mPrefVoiceExample = this
				.findPreference(PREF_LOW_VOICE_EXAMPLE);

		mPlayer = new MediaPlayer();
		// The stored string "1", "2" or "3" selects music, ring or notification, and a missing key
		// reads as "1". Unparsable text leaves 0, which matches no case, so the default stream
		// type stays.
		int audioStream = 0;
		try {
			audioStream = Integer.valueOf(mPref.getString(PREF_AUDIO_STREAM,
					"1"));
		} catch (Exception e) {
		}
		// Stream type must be chosen before prepare is called, so it is set ahead of the data
		// source.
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

		// Only the full locale strings ru_RU and ru_UA choose the Russian clip; every other
		// locale, including a bare "ru", gets English.
		if (Locale.getDefault().toString().equals(RUSSIA)
				|| Locale.getDefault().toString().equals(UKRAINE)) {
			afd = getResources().openRawResourceFd(R.raw.low_ru);
		} else {
			afd = getResources().openRawResourceFd(R.raw.low_en);
		}

		try {
			// The raw clip lives inside the package file, so the offset and length locate it
			// within the descriptor. The descriptor is closed after the player takes it, and
			// prepare loads synchronously. Any exception is silently dropped, leaving the player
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
		// Releases the player's native resources as the screen goes away.
		mPlayer.release();
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		// Routes clicks by key and returns true for the three it handles, false for any other.
		String vKey = preference.getKey();
		if (vKey.equals(PREF_LOW_VOICE_EXAMPLE)) {
			mPlayer.start();
			return true;
		} else if (vKey.equals(PREF_LOW_CHARGE)) {
			// The text field is emptied before each showing, so the dialog opens blank rather than
			// with the last entry.
			mChargeLvlText.setText("");
			mDialogChargeLevel.show();
			return true;
		} else if (vKey.equals(PREF_LOW_TIME)) {
			mDialogTimeRepeat.show();
			return true;
		}
		return false;
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		String vKey = preference.getKey();
		if (vKey.equals(PREF_LOW_VOICE)) {
			// Boolean.TRUE disables the signal preference; any other value, compared against
			// autoboxed true, enables it.
			if (newValue.equals(true)) {
				mPrefSignal.setEnabled(false);
			} else {
				mPrefSignal.setEnabled(true);
			}
		} else if (vKey.equals(PREF_LOW_TIME_ONCE)) {
			if (newValue.equals(true)) {
				mPrefLowTime.setEnabled(false);
			} else {
				mPrefLowTime.setEnabled(true);
			}
		}
		// Returning true for every key accepts and persists the change.
		return true;
	}

	/**
	 * Builds the threshold summary from chargeLevel; for example, 15 gives "<pref_charge_sum> 15%
	 * <pref_charge_sum2> <pref_charge_sum4>".
	 */
	private String mySummary() {
		return getString(R.string.pref_charge_sum) + " "
				+ String.valueOf(chargeLevel) + "% "
				+ getString(R.string.pref_charge_sum2) + " "
				+ getString(R.string.pref_charge_sum4);
	}
}
