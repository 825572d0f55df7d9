/*
 * Shows a screen with the content behind it dimmed and runs a myPlayer, built in onCreate and
 * started in onStart. Every exit, whether the OK button, the back key, the power being unplugged
 * or the screen being stopped, goes through killApp. killApp cancels the player's timer and
 * vibrator, stops and releases it, unregisters the receiver and finishes. isKilled records that
 * this teardown has run, so onStop skips it afterwards.
 */
package ru.velronex.BatteryNotificationPRO;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

public class ChargeConnected extends Activity {

	protected Button dlgBtn;
	private Window window;
	private boolean isKilled = false;
	private myPlayer mPlayer;

	private BroadcastReceiver mChargeDisconnected = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Unplugging power closes the screen through the same teardown as the OK button.
			isKilled = killApp();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.dlg_title);
		setContentView(R.layout.dlg_layout);
		registerReceiver(
				mChargeDisconnected,
				new IntentFilter(
						Intent.ACTION_POWER_DISCONNECTED));
		window = getWindow();
		window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		dlgBtn = findViewById(R.id.dlgBtnOK);
		dlgBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				isKilled = killApp();
			}
		});
		mPlayer = new myPlayer(ChargeConnected.this, getWindow());
	}

	@Override
	protected void onStart() {
		super.onStart();
		try {
			mPlayer.prepare();
		} catch (Exception e) {
			Toast.makeText(this,
					"Problem with getting the sound or time (from ChargeConnected)", Toast.LENGTH_LONG)
					.show();
		}
		// The timer is scheduled even when prepare threw and only the toast was shown.
		mPlayer.TimerSchedule();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Skips teardown already done by the button, back key or receiver, so the player is not
		// released twice.
		if (!isKilled) {
			isKilled = killApp();
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		isKilled = killApp();
	}

	public boolean killApp() {
		mPlayer.TimerCancel();
		mPlayer.VibratorCancel();
		try {
			mPlayer.stop();
		} catch (Exception e) {
			Toast.makeText(this, "Problem with Stopping playing sound",
					Toast.LENGTH_LONG).show();
		}
		mPlayer.release();
		// unregisterReceiver throws IllegalArgumentException for a receiver that is not
		// registered; catching it lets killApp run again without crashing.
		try {
			unregisterReceiver(mChargeDisconnected);
		} catch (IllegalArgumentException ex) {
		}
		finish();
		return true;
	}
}
