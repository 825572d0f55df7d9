package ru.velronex.BatteryNotificationPRO;

public final class BuildConfig {
	public final static boolean DEBUG = true;
}
