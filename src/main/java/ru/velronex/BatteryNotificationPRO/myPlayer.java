/*
 * Plays a battery alert sound, either a bundled voice clip or a ringtone URI from preferences,
 * with optional vibration, and wakes the screen and disables the keyguard while it plays. The
 * constructor reads the preference set chosen by the runtime class of the passed context, then
 * sets the stream type and data source and builds two timer tasks. TimerSchedule starts both
 * tasks: one calls startPlay, and the other releases the wake lock and re-enables the keyguard 30
 * seconds later. TimerCancel undoes the screen state and stops both timers, and VibratorCancel
 * stops vibration.
 */
package ru.velronex.BatteryNotificationPRO;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.Window;
import android.widget.Toast;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class myPlayer extends MediaPlayer{

	// Preferences keys
	private static final String PREF_LOW_TIME_ONCE = "PREF_LOW_TIME_ONCE";
	private static final String PREF_LOW_TIME = "PREF_LOW_TIME";
	private static final String PREF_LOW_SIGNAL = "PREF_LOW_SIGNAL";
	private static final String PREF_LOW_VIBRATION = "PREF_LOW_VIBRATION";
	private static final String PREF_LOW_VOICE = "PREF_LOW_VOICE";
	private static final String PREF_FULL_TIME_ONCE = "PREF_FULL_TIME_ONCE";
	private static final String PREF_FULL_TIME = "PREF_FULL_TIME";
	private static final String PREF_FULL_SIGNAL = "PREF_FULL_SIGNAL";
	private static final String PREF_FULL_VIBRATION = "PREF_FULL_VIBRATION";
	private static final String PREF_FULL_VOICE = "PREF_FULL_VOICE";

	private static final String PREF_AUDIO_STREAM = "PREF_SOUND_CHANNEL";

	/**
	 * Compared with the context's exact class name; any other context class, subclasses included,
	 * reads the full-charge preferences.
	 */
	private static final String BATTERY_CLASS_LOW = "ru.velronex.BatteryNotificationPRO.BatteryLow";
	private SharedPreferences mPref;

	private int mResMelody;
	private String mUriMelody;

	// Speech supply
	private static final String RUSSIA = "ru_RU";
	private static final String UKRAINE = "ru_UA";

	private Context mContx;
	private KeyguardManager keyguardManager;
	private KeyguardManager.KeyguardLock keyguardLock;
	private PowerManager.WakeLock mWakeLock;

	private Timer mTimer;
	private Timer mTimerForScreen;
	private TimerTask mTimerTask;
	private TimerTask mTimerTaskForScreen;
	/**
	 * Repeat period in minutes. It stays 0 when the alert is one-time.
	 */
	private int selectedTime = 0;

	private boolean isVoice = false;
	private boolean isOneTime = false;
	private boolean isVibration = true;

	// Vibration values
	private static final long[] mVibrDur = { 400, 700, 400, 700, 400, 700, 400, 700, 400, 700 };

	private Vibrator mVibr;
	private PowerManager mPowerMangr;
	/**
	 * Opened only in voice mode and closed as soon as setDataSource has used it.
	 */
	private AssetFileDescriptor afd;

	/**
	 * Constructor for myPlayer class
	 * 
	 * @param ctx
	 *            Application context
	 * @param wnd
	 *            Window context
	 */
	protected myPlayer(Context ctx, Window wnd) {

		this.mContx = ctx;

		// Getting application preferences for media
		mPref = PreferenceManager.getDefaultSharedPreferences(mContx);

		int channel = 0;
		try {
			// A non-numeric value leaves channel at 0, which matches no case, so the stream type
			// stays unchanged.
			channel = Integer.valueOf(mPref.getString(PREF_AUDIO_STREAM, "1"));
		} catch (Exception e) {
		}

		switch (channel) {
		case 1:
			this.setAudioStreamType(AudioManager.STREAM_MUSIC);
			break;
		case 2:
			this.setAudioStreamType(AudioManager.STREAM_RING);
			break;
		case 3:
			this.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
			break;
		}

		// Getting access to vibrator service
		mVibr = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);

		// Getting the values of specific preferences
		if (this.mContx.getClass().getName().equals(BATTERY_CLASS_LOW)) {

			// When one-time is set, PREF_LOW_TIME is never read and selectedTime keeps its 0.
			isOneTime = mPref.getBoolean(PREF_LOW_TIME_ONCE, false);
			if (!isOneTime)
				selectedTime = mPref.getInt(PREF_LOW_TIME, 1);
			isVibration = mPref.getBoolean(PREF_LOW_VIBRATION, true);
			isVoice = mPref.getBoolean(PREF_LOW_VOICE, false);

			if (isVoice) {

				// Both ru_RU and ru_UA select the Russian clip, here and in the full branch.
				if (Locale.getDefault().toString().equals(RUSSIA) || Locale.getDefault().toString().equals(UKRAINE))
					mResMelody = R.raw.low_ru;
				else
					mResMelody = R.raw.low_en;

				// The descriptor covers the raw resource's byte range inside the APK, so its
				// offset and length are passed on to setDataSource.
				afd = ctx.getResources().openRawResourceFd(mResMelody);
				
			} else {

				// Falls back to the system default ringtone URI when no signal was chosen.
				mUriMelody = mPref.getString(PREF_LOW_SIGNAL, Settings.System.DEFAULT_RINGTONE_URI.toString());
			}

		} else {

			isOneTime = mPref.getBoolean(PREF_FULL_TIME_ONCE, false);
			if (!isOneTime)
				selectedTime = mPref.getInt(PREF_FULL_TIME, 1);
			isVibration = mPref.getBoolean(PREF_FULL_VIBRATION, true);
			isVoice = mPref.getBoolean(PREF_FULL_VOICE, false);

			if (isVoice) {

				if (Locale.getDefault().toString().equals(RUSSIA) || Locale.getDefault().toString().equals(UKRAINE))
					mResMelody = R.raw.charged_ru;
				else
					mResMelody = R.raw.charged_en;

				afd = ctx.getResources().openRawResourceFd(mResMelody);
				
			} else {

				mUriMelody = mPref.getString(PREF_FULL_SIGNAL, Settings.System.DEFAULT_RINGTONE_URI.toString());
			}
		}

		// Getting access to power service
		mPowerMangr = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);

		// Wake lock that turns the screen on (dimmed) when acquired
		mWakeLock = mPowerMangr.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP,
				"TAG");

		keyguardManager = (KeyguardManager) ctx.getSystemService(Context.KEYGUARD_SERVICE);
		// Disabled in startPlay and re-enabled by the screen task or TimerCancel.
		keyguardLock = keyguardManager.newKeyguardLock("TAG");

		mTimer = new Timer();
		mTimerForScreen = new Timer();

		mTimerTask = new TimerTask() {
			@Override
			public void run() {

				startPlay();
			}
		};

		mTimerTaskForScreen = new TimerTask() {
			@Override
			public void run() {

				try {
					// release throws if the lock is not held, for example when playback never
					// started. The catch swallows that.
					mWakeLock.release();
				} catch (Exception e) {
				}

				keyguardLock.reenableKeyguard();
				Log.i("CONF", "screen off");

			}
		};

		// Setting data source
		try {
			if (isVoice) {
				this.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				// The descriptor may be closed once setDataSource returns.
				afd.close();
			} else {
				this.setDataSource(mContx, Uri.parse(mUriMelody));
			}
		} catch (Exception e) {

			// After a failure the player has no data source, so later starts fail inside
			// startPlay's catch.
			Toast.makeText(mContx, "Problem with getting the sound or time (from player)", Toast.LENGTH_LONG).show();
		}

	}

	/**
	 * Cancels vibration
	 */
	protected void VibratorCancel() {

		this.mVibr.cancel();
	}

	/**
	 * Releases the wake lock, re-enables the keyguard and cancels all internal timers
	 */
	protected void TimerCancel() {

		try {
			mWakeLock.release();
		} catch (Exception e) {
		}

		keyguardLock.reenableKeyguard();
		// A cancelled Timer cannot schedule again, and each TimerTask can be scheduled only once,
		// so TimerSchedule works once per instance and never after this call.
		mTimerForScreen.cancel();
		mTimer.cancel();
	}

	/**
	 * Creates and starts a delayed timer
	 */
	protected void TimerSchedule() {

		if (!isOneTime) {
			// With selectedTime 5 the period is 300000 ms: the sound plays at once and every 5
			// minutes, and the screen is released at 30 s and then every 5 minutes. A stored 0
			// would give a period of 0, which Timer rejects with IllegalArgumentException.
			mTimer.schedule(mTimerTask, 0, selectedTime * 60 * 1000);
			mTimerForScreen.schedule(mTimerTaskForScreen, 30000, selectedTime * 60 * 1000);
		} else {
			// selectedTime is 0 in this branch, so the single play runs without delay.
			mTimer.schedule(mTimerTask, selectedTime);
			mTimerForScreen.schedule(mTimerTaskForScreen, 30000);
		}
	}

	/**
	 * Starts playing and enables vibration if necessary
	 */
	private void startPlay() {

		// Runs on the timer thread. The acquire/release pairs rely on the screen task firing 30 s
		// after each play.
		mWakeLock.acquire();

		keyguardLock.disableKeyguard();

		// A null callback means the outcome of dismissing the keyguard is not reported.
		keyguardManager.exitKeyguardSecurely(null);
		
		
		try {
			this.start();

			// The pattern alternates off and on durations, starting with a 400 ms pause, which
			// gives five 700 ms pulses. The -1 plays it once without repeating.
			if (isVibration)
				mVibr.vibrate(mVibrDur, -1);

		} catch (Exception e) {

			// This runs on the timer's thread, which has no Looper, so the toast goes to the main one.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(mContx, "Problem with playing the sound (from Run();)", Toast.LENGTH_LONG).show();
				}
			});
		}

	}

}
