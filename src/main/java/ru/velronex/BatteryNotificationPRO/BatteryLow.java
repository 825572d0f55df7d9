/*
 * Shows a low-battery alert screen that dims the content behind it, shows two messages and drives
 * a myPlayer for the alarm. The player is prepared, set to full volume and has its timer scheduled
 * in onStart. Shutdown goes through killApp, which is called from the OK button, the back key or
 * onStop; the isKilled flag stops onStop from repeating it.
 */
package ru.velronex.BatteryNotificationPRO;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

public class BatteryLow extends Activity {

	private TextView tv;
	protected Button dlgBtn;
	private myPlayer mPlayer;
	private Window window;

	/**
	 * Set to true by each killApp call; onStop reads it so that the player is not stopped and
	 * released a second time.
	 */
	private boolean isKilled = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.dlg_title);

		setContentView(R.layout.dlg_layout);

		tv = findViewById(R.id.dlgText1);
		tv.setText(R.string.low_battery_1);

		tv = findViewById(R.id.dlgText2);
		tv.setText(R.string.low_battery_2);

		window = getWindow();
		window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

		dlgBtn = findViewById(R.id.dlgBtnOK);
		dlgBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				isKilled = killApp();
			}
		});

		// player for alarm sound
		mPlayer = new myPlayer(this, getWindow());
	}

	@Override
	protected void onStart() {
		super.onStart();

		// set sound volume
		mPlayer.setVolume(1.0f, 1.0f);
		// prepare to get sound and time

		try {
			mPlayer.prepare();
		} catch (Exception e1) {
			Toast.makeText(this, "Problem with getting the sound or time (from ChargeConnected)",
					Toast.LENGTH_LONG).show();

		}
		// start timer
		mPlayer.TimerSchedule();

	}

	@Override
	protected void onStop() {
		super.onStop();
		if (!isKilled)
			isKilled = killApp();
	}

	@Override
	public void onBackPressed() {
		// The base call already finishes the screen; killApp still has to stop and release the
		// player.
		super.onBackPressed();
		isKilled = killApp();
	}

	/**
	 * Cancels the timer and vibrator before stopping playback; if stop fails, only a toast appears
	 * and release and finish still run. Always returns true, which callers store in isKilled.
	 */
	public boolean killApp() {
		mPlayer.TimerCancel();
		mPlayer.VibratorCancel();
		try {
			mPlayer.stop();
		} catch (Exception e) {
			Toast.makeText(this, "Problem with Stopping playing sound", Toast.LENGTH_LONG).show();
		}
		mPlayer.release();
		finish();
		return true;
	}

}
