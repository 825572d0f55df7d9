/*
 * Shows a dialog-style screen with the battery charge, power source, a time string, the
 * temperature in Celsius and Fahrenheit, and the voltage, all read from the extras of the starting
 * intent. While the screen is open, a receiver refills the same views from each MyService GUI
 * update broadcast and closes the screen when power is disconnected. The receiver is registered in
 * onCreate and unregistered in onDestroy. One button closes the screen and the other opens the
 * main settings screen.
 */
package ru.velronex.BatteryNotificationPRO;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class BatteryInfo_Activity extends Activity {

	private class GuiUpdateReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// The filter holds only two actions, so any action other than the update is the power
			// disconnection, which closes the screen.
			if (intent.getAction().equals(MyService.ACTION_GUI_UPDATE)) {
				setData(intent);
			} else
				finish();
		}
	}

	private GuiUpdateReceiver mUpdateGUIReceiver = new GuiUpdateReceiver();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dlg_info);
		setTitle(R.string.info_title);

		// Fills the views from the starting intent so that values show before the first broadcast
		// arrives.
		setData(this.getIntent());

		// filter
		IntentFilter filter = new IntentFilter();
		filter.addAction(MyService.ACTION_GUI_UPDATE);
		filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
		// register RECEIVER
		registerReceiver(mUpdateGUIReceiver, filter);

		Button btn;
		btn = findViewById(R.id.info_btn);
		btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		btn = findViewById(R.id.info_btn_prefs);
		btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(BatteryInfo_Activity.this, BatteryMainActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
		});

	}

	private void setData(Intent intent) {
		TextView tv = findViewById(R.id.info_curcharge);
		tv.setText(String.valueOf(intent.getIntExtra(MyService.BATTERY_CURRENT_CHARGE, 0)) + "%");

		tv = findViewById(R.id.info_status);
		// Any status value other than the USB constant, including the default 0, shows the AC
		// text.
		tv.setText((intent.getIntExtra(MyService.BATTERY_STATUS, 0) == BatteryManager.BATTERY_PLUGGED_USB) ? R.string.info_usb
				: R.string.info_ac);

		tv = findViewById(R.id.info_tilltime);
		tv.setText(intent.getStringExtra(MyService.BATTERY_TIME_START));

		tv = findViewById(R.id.info_temp);
		// temperature comes in tenths of a degree
		double celsius = ((double) intent.getIntExtra(MyService.BATTERY_TEMPERATURE, 0) / 10);
		try {
			// Example: a temperature extra of 305 gives 30.5, which shows as 30.5℃ and 86.90℉,
			// since 9 * 30.5 / 5 + 32 = 86.9.
			tv.setText(String.valueOf(celsius) + "\u2103 / " + celsiusToFahrenheit(celsius) + "\u2109");
		} catch (Exception e) {
		}

		tv = findViewById(R.id.info_volt);
		tv.setText(String.valueOf(intent.getIntExtra(MyService.BATTERY_VOLTAGE, 0)) + "mV");
	}

	/**
	 * Formats with two decimals in the default locale, so the separator can differ by locale; 0
	 * gives "32.00".
	 */
	public static String celsiusToFahrenheit(double celsius) throws Exception {
		double fahrenheit = (9 * celsius) / 5 + 32;
		return (String.format("%.2f", fahrenheit));
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in onCreate so that the receiver does not outlive the
		// screen.
		unregisterReceiver(mUpdateGUIReceiver);
	}

}
