package ru.velronex.BatteryNotificationPRO;

import android.content.res.AssetFileDescriptor;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Robolectric plays no sound: this gives its players media info and keeps those the app creates. */
final class Sounds {

	final List<ShadowMediaPlayer> players = new ArrayList<>();

	Sounds() {
		DataSource.setFileDescriptorTransform((fd, offset) -> "raw@" + offset);
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
	}

	ShadowMediaPlayer last() {
		return players.get(players.size() - 1);
	}

	/** The data source that a player gets for the raw clip. */
	static DataSource clip(int raw) {
		AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getResources().openRawResourceFd(raw);
		return DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
	}
}
