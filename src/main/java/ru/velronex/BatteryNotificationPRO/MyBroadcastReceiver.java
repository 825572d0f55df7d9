/*
 * Turns two system broadcasts into a start of MyService: a plugged-in charger starts it with
 * PREF_IS_LOW_INTENT false, and a low-battery warning starts it with true. If starting the service
 * throws, a long toast reports it instead.
 */
package ru.velronex.BatteryNotificationPRO;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

public class MyBroadcastReceiver extends BroadcastReceiver{
	
	/**
	 * Extra key MyService reads to choose low-battery mode; MyService also saves the value in
	 * preferences under this same key.
	 */
	public static final String PREF_IS_LOW_INTENT = "PREF_IS_LOW_INTENT";
	
	@Override
	public void onReceive(Context context, Intent intent) {

		Intent myIntent =new Intent(context, MyService.class);
		if (intent.getAction().equals(Intent.ACTION_POWER_CONNECTED))
	    {
			myIntent.putExtra(PREF_IS_LOW_INTENT, false);
			try {context.startService(myIntent);}catch(Exception e) {Toast.makeText(context,"Problem with Starting a Service", Toast.LENGTH_LONG).show();}
	    }
		if (intent.getAction().equals(Intent.ACTION_BATTERY_LOW))
	    {
			myIntent.putExtra(PREF_IS_LOW_INTENT, true);
			try {context.startService(myIntent);}catch(Exception e) {Toast.makeText(context,"Problem with Starting a Service", Toast.LENGTH_LONG).show();}
	    }
	}

}
