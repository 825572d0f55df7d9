/*
 * Started when the charger is plugged in or the battery runs low, this service listens to battery
 * broadcasts to raise alarms and keep a status-bar entry current. onCreate loads settings and
 * registers recBattery, and each start from MyBroadcastReceiver sets isLow and may play the
 * plug-in sound. A battery change that exactly hits the full or low level opens BatteryLow or
 * ChargeConnected, unless the night window checked by isTime blocks it; otherwise the notification
 * and a GUI-update broadcast are refreshed. A power disconnect plays the unplug sound and
 * schedules stopSelf, and a started alarm screen also stops the service.
 */
package ru.velronex.BatteryNotificationPRO;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.BatteryManager;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.text.format.Time;
import android.widget.Toast;

import java.util.Timer;
import java.util.TimerTask;

@SuppressWarnings("deprecation")
public class MyService extends Service {
	
	public final static String PREF_LOW_CHARGE = "PREF_LOW_CHARGE";
	public final static String PREF_TIME_SINCE_HOUR = "PREF_TIME_SINCE_HOUR";
	public final static String PREF_TIME_SINCE_MIN = "PREF_TIME_SINCE_MIN";
	public final static String PREF_TIME_TILL_HOUR = "PREF_TIME_TILL_HOUR";
	public final static String PREF_TIME_TILL_MIN = "PREF_TIME_TILL_MIN";
	public final static String PREF_NIGHT = "PREF_NIGHT";
	public final static String PREF_FULL_CHARGE = "PREF_FULL_CHARGE";
	
	/**
	 * Minutes in a day; isTime compares times as minutes since midnight.
	 */
	private static final int time24_00 = 24*60;
	private static final int time0 = 0;
	/**
	 * Timer delays are in milliseconds, so this is 600 ms, not ten minutes.
	 */
	private static final int scheduleTime = 10*60;
	private MediaPlayer mPlayer;
	private int plugged;
	private String  mAction;
	private Notification mNotification;
	private NotificationManager manager = null;
	protected SharedPreferences mPref;
	private boolean mPowerConnected=false;
	private boolean isLow=false; //low battery or full
	private int mBatLevelAlarm;
	private int mLowLevelAlarm;
	private int mTimeSinceHour;
	private int mTimeSinceMin;
	private int mTimeTillHour;
	private int mTimeTillMin;
	private boolean isNightON;
	private Timer stopTimer;
	private TimerTask stopTask;
	private Time mTime=null;
	protected Intent notifyIntent;
	/**
	 * Set once mTime holds the charge start time, so later notifications keep showing the first
	 * value.
	 */
	private boolean mTimeWasSet=false;
	private SharedPreferences.OnSharedPreferenceChangeListener prefListener;
	protected BroadcastReceiver recBattery =new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			mAction=intent.getAction();
		    // The default 1 equals BATTERY_PLUGGED_AC, so an intent without this extra also counts
		    // as plugged in.
		    plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 1); //1 - ac, 2 - usb
			if (plugged==BatteryManager.BATTERY_PLUGGED_USB||plugged==BatteryManager.BATTERY_PLUGGED_AC) mPowerConnected = true;

			if (mAction.equals(Intent.ACTION_POWER_DISCONNECTED))
	        {
				if (!isLow) Toast.makeText(MyService.this, R.string.power_disconnected,Toast.LENGTH_LONG).show();
				if (isInOutEnable) playerConstruct(false);
				// Timer.schedule throws IllegalStateException if stopTask was already scheduled or
				// the timer was cancelled, so a repeated disconnect is ignored here.
				try{stopTimer.schedule(stopTask, scheduleTime);}//wait for sound finish
				catch(IllegalStateException e){}

	        }

			if (mAction.equals(Intent.ACTION_BATTERY_CHANGED))
			{
				// Levels are matched exactly: with the default full level of 100, only a broadcast
				// reporting 100 starts the alarm, and the low check applies only while no charger
				// has been seen.
				batteryLevel=intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
				if (batteryLevel ==mBatLevelAlarm&&mPref.getBoolean(PREF_FULL_CHARGE_ON, true)) startPlay();
				else
				    if (batteryLevel ==mLowLevelAlarm&&!mPowerConnected&&mPref.getBoolean(PREF_LOW_CHARGE_ON, true)) startPlay();
			    
				else
				    if (!isLow&&isMsgInStatusBar)
				    {		
				    	setUpNotification(intent);
				    }
				}
			}
		};
	private int batteryLevel;
	private boolean isInOutEnable=true;
	
	public static final String PREF_SOUNDS_IN_OUT = "PREF_SOUNDS_IN_OUT";
	
	public static final String PREF_SHOW_MSG_IN_STATUS_BAR = "PREF_SHOW_MSG_IN_STATUS_BAR";
	
	private boolean isMsgInStatusBar=true;
	
	public static final String ACTION_GUI_UPDATE = "ru.velronex.BatteryNotificationPRO.action.GUIupdate";
	public static final String PREF_FULL_CHARGE_ON ="PREF_FULL_CHARGE_ON";
	public static final String PREF_LOW_CHARGE_ON = "PREF_LOW_CHARGE_ON";
	public static final String PREF_AUDIO_STREAM = "PREF_SOUND_CHANNEL";

	private AssetFileDescriptor afd;
	public static final String BATTERY_CURRENT_CHARGE = "BATTERY_CURRENT_CHARGE";
	public static final String BATTERY_STATUS = "BATTERY_STATUS";
	public static final String BATTERY_TIME_START = "BATTERY_TIME_START";
	public static final String BATTERY_TEMPERATURE = "BATTERY_TEMPERATURE";
	public static final String BATTERY_VOLTAGE = "BATTERY_VOLTAGE";
	
	private int timeSince;
	private int timeTill;
	private int timeCurrent;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		try{
		// A null intent, as when the system restarts the service, makes this throw, and the isLow
		// value last saved below is used instead.
		isLow=intent.getBooleanExtra(MyBroadcastReceiver.PREF_IS_LOW_INTENT, false);
		SharedPreferences.Editor editor=mPref.edit();
		editor.putBoolean(MyBroadcastReceiver.PREF_IS_LOW_INTENT, isLow);
		editor.commit();
		}catch(Exception e)
		{isLow=mPref.getBoolean(MyBroadcastReceiver.PREF_IS_LOW_INTENT, false);}
		
		isInOutEnable=mPref.getBoolean(PREF_SOUNDS_IN_OUT ,true);
		// The plug-in sound plays only on a charger start, not on a low-battery start.
		if (isInOutEnable&&!isLow) playerConstruct(true);
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		mPref = PreferenceManager.getDefaultSharedPreferences(this);
		// Cancelling this timer in onDestroy drops a stopSelf that is still pending.
		stopTimer=new Timer();
		stopTask=new TimerTask() {
			
			@Override
			public void run() {
				stopSelf();
			}
		};

		IntentFilter myFilter;
		myFilter=new IntentFilter();
		myFilter.addAction(Intent.ACTION_POWER_DISCONNECTED);
		myFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
		
		isNightON=mPref.getBoolean(PREF_NIGHT, true);
		isMsgInStatusBar=mPref.getBoolean(PREF_SHOW_MSG_IN_STATUS_BAR, true);
		mLowLevelAlarm=mPref.getInt(PREF_LOW_CHARGE, 15);
		mTimeSinceHour=mPref.getInt(PREF_TIME_SINCE_HOUR, 0);
		mTimeSinceMin=mPref.getInt(PREF_TIME_SINCE_MIN, 0);
		mTimeTillHour=mPref.getInt(PREF_TIME_TILL_HOUR, 8);
		mTimeTillMin=mPref.getInt(PREF_TIME_TILL_MIN, 0);
		mTime=new Time();
		mBatLevelAlarm=mPref.getInt(PREF_FULL_CHARGE, 100);
		// Only PREF_FULL_CHARGE and PREF_SHOW_MSG_IN_STATUS_BAR are reloaded live. The other
		// settings are read once per service instance.
		// SharedPreferences holds its listeners weakly, so the field keeps this one alive.
		mPref.registerOnSharedPreferenceChangeListener(prefListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
			
			@Override
			public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
					String key) {
				if (key.equals(PREF_FULL_CHARGE))
					mBatLevelAlarm=mPref.getInt(PREF_FULL_CHARGE, 100);
				else
				if (key.equals(PREF_SHOW_MSG_IN_STATUS_BAR))
				{
					isMsgInStatusBar=mPref.getBoolean(PREF_SHOW_MSG_IN_STATUS_BAR, true);
					if (!isMsgInStatusBar&&manager!=null) manager.cancelAll();
				}
					
						
			}
		});
		// ACTION_BATTERY_CHANGED is sticky, so registering delivers the current battery state at
		// once.
		registerReceiver(recBattery, myFilter);
	    // Reused by every notification; its extras are overwritten on each update.
	    notifyIntent =new Intent(this, BatteryInfo_Activity.class);
	}
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private boolean isTime()
	{
		boolean ret=false;
		// Its own Time, so the charge start time in mTime stays as it is.
		Time now=new Time();
		now.setToNow();
		// Example: a window of 22:00 to 08:00 gives timeSince 1320 and timeTill 480; at 23:30
		// timeCurrent 1410 lies between 1320 and 1440, and at 07:00 the value 420 lies below 480,
		// so both count as night.
		timeSince=mTimeSinceHour*60+mTimeSinceMin;
		timeTill=mTimeTillHour*60+mTimeTillMin;
		timeCurrent=now.hour*60+now.minute;
		
		// Only the hours decide whether the window wraps past midnight. The start minute is
		// exclusive, so with the defaults 00:00 to 08:00, 00:00 itself counts as outside.
		if (mTimeSinceHour>mTimeTillHour){
			if (timeSince<timeCurrent&&timeCurrent<time24_00||timeCurrent>=time0&&timeCurrent<timeTill)
				ret=true;
		}
		else
			ret=(timeSince<timeCurrent&&timeCurrent<timeTill);
		
		return ret;
	}
	private void playerConstruct(boolean charging)
	{
		// Releasing the previous player first stops any sound it is still playing.
		if (mPlayer!=null) mPlayer.release();
		mPlayer = new MediaPlayer();
		int audioStream=0;
		try{
		// The stream setting is stored as text; if it does not parse, audioStream stays 0, no case
		// matches and the player keeps its default stream.
		audioStream=Integer.valueOf(mPref.getString(PREF_AUDIO_STREAM, "1"));
		}catch(Exception e){}
		switch (audioStream)
		{
		case 1: mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC); break;
		case 2: mPlayer.setAudioStreamType(AudioManager.STREAM_RING); break;
		case 3: mPlayer.setAudioStreamType(AudioManager.STREAM_NOTIFICATION); break;
		}
		if (charging)
		{
			afd= getResources().openRawResourceFd(R.raw.in);
			
		}
		else
		{
			        afd= getResources().openRawResourceFd(R.raw.out);

		}
		
		try {
		    mPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(),
		    afd.getLength());
		    // The descriptor can be closed once setDataSource has returned.
		    afd.close();
		    // prepare runs synchronously; any failure in this block is swallowed and no sound
		    // plays.
		    mPlayer.prepare();
			mPlayer.start();		
		}  catch (Exception e) {

       }
	}
	
	void startPlay() {
		// With night mode on, the alarm is skipped while the current time is inside the quiet
		// window.
		if (isNightON)
		{
			if(!isTime())startAlarm();
		}
		else startAlarm();
    }
	
	protected Intent myIntent;
	protected void startAlarm()
	{
		if (isLow)
		{
			myIntent = new Intent(this, BatteryLow.class);
		}
		else
		{
		  myIntent = new Intent(this, ChargeConnected.class);
			
		}
		// NEW_TASK is needed to start an activity from a service context. If the start fails, the
		// service keeps running; on success it stops itself.
		try{myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(myIntent);}catch(Exception e) {Toast.makeText(this,"Problem with Starting an App", Toast.LENGTH_LONG).show(); return;}
		stopSelf();
	}
	
	private void setUpNotification(Intent batteryIntent)
	{
		if (manager==null) manager =(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		
		// Taken at the first notification of this service instance and shown as the start time in
		// HH:MM form.
		if (!mTimeWasSet){mTime.setToNow(); mTimeWasSet=true; }
		
		// One Notification object is reused and posted under id 1, so each update replaces the
		// entry rather than adding another.
		if (mNotification==null) 	mNotification= new Notification(android.R.drawable.stat_sys_warning,null,System.currentTimeMillis());
		
		
		
		notifyIntent.putExtra(BATTERY_CURRENT_CHARGE, batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0));
		notifyIntent.putExtra(BATTERY_STATUS, batteryIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0));
		notifyIntent.putExtra(BATTERY_TIME_START, mTime.format("%H:%M"));
		notifyIntent.putExtra(BATTERY_TEMPERATURE, batteryIntent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0));
		notifyIntent.putExtra(BATTERY_VOLTAGE, batteryIntent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0));
		
		PendingIntent penIntent= PendingIntent.getActivity(this, 0, notifyIntent, Intent.FLAG_ACTIVITY_NEW_TASK);
		mNotification.setLatestEventInfo(this, getString(R.string.info_about), null, penIntent);
		manager.notify(1, mNotification);

		// Sends the same extras the notification opens with to any receiver of ACTION_GUI_UPDATE.
		Intent updateIntent =new Intent(ACTION_GUI_UPDATE);
		updateIntent.putExtras(notifyIntent.getExtras());
		sendBroadcast(updateIntent);
		
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		stopTimer.cancel();
		try{
			// mPlayer is null if no sound was ever played; that exception is caught along with any
			// player error.
			mPlayer.stop();
			mPlayer.release();
		}catch(Exception e){}
		// Unregistering a receiver that is not registered throws IllegalArgumentException, which
		// is ignored.
		try{unregisterReceiver(recBattery);}catch(IllegalArgumentException e){}
		// Removes the status-bar entry so it does not remain after the service ends.
		if (manager!=null) manager.cancelAll();
	}
}
