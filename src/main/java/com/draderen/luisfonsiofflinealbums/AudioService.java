/*
 * Plays one local audio file at a time and ends when asked to stop. Start intents are dispatched
 * in onStartCommand: PLAY stops any current player, prepares a new MediaPlayer on the path and
 * starts it, then puts the service in the foreground with a notification. STOP releases the player
 * and stops the service. The static playlist field is shared across the app: the PlaylistManagers
 * set it and the notification reads it. The service cannot be bound.
 */
package com.draderen.luisfonsiofflinealbums;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * The player: ACTION_PLAY plays a track's local file with MediaPlayer, ending what played before,
 * and ACTION_STOP stops. It keeps the playlist that the PlaylistManagers hand it and names that
 * album in its now-playing notification.
 */
public class AudioService extends Service
{
	static final String ACTION_PLAY = "com.draderen.luisfonsiofflinealbums.AudioService.action.PLAY";
	static final String ACTION_STOP = "com.draderen.luisfonsiofflinealbums.AudioService.action.STOP";
	static final String EXTRA_PATH = "com.draderen.luisfonsiofflinealbums.AudioService.extra.PATH";
	static final String EXTRA_TITLE = "com.draderen.luisfonsiofflinealbums.AudioService.extra.TITLE";

	private static final String CHANNEL = "audio_player";

	/**
	 * Static and volatile, so a playlist set from any thread is seen when the next notification is
	 * built.
	 */
	private static volatile Playlist playlist;

	private MediaPlayer player;

	static void onPlaylistLoaded(Playlist loaded)
	{
		playlist = loaded;
	}

	static void onPlaylistExpanded(Playlist expanded)
	{
		playlist = expanded;
	}

	static Playlist getPlaylist()
	{
		return playlist;
	}

	static Intent newPlayIntent(Context context, AudioItem item, String path)
	{
		return new Intent(ACTION_PLAY, null, context, AudioService.class)
				.putExtra(EXTRA_PATH, path)
				.putExtra(EXTRA_TITLE, item.title);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		((NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(
				new NotificationChannel(CHANNEL, getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW));
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// The intent may be null, so the action is checked before use. Any other action is
		// ignored.
		String action = intent != null ? intent.getAction() : null;
		if(ACTION_PLAY.equals(action))
		{
			play(intent.getStringExtra(EXTRA_PATH), intent.getStringExtra(EXTRA_TITLE));
		}
		else if(ACTION_STOP.equals(action))
		{
			stop();
			stopSelf();
		}
		// START_NOT_STICKY keeps the system from recreating the service after it is killed, so a
		// track is not replayed with stale data.
		return START_NOT_STICKY;
	}

	private void play(String path, String title)
	{
		// Stopping first releases the previous player and takes the service out of the foreground
		// before the next track is prepared.
		stop();
		MediaPlayer newPlayer = new MediaPlayer();
		try
		{
			newPlayer.setDataSource(path);
			// prepare blocks until the file is ready, and here it runs on the main thread that
			// calls onStartCommand.
			newPlayer.prepare();
		}
		catch(IOException | RuntimeException e)
		{
			e.printStackTrace();
			newPlayer.release();
			// On a failed prepare the new player is released and the service stops itself, so
			// nothing is left playing after a failure.
			stopSelf();
			return;
		}
		newPlayer.start();
		// The field is set only after start succeeds, so stop never touches a player that was
		// never prepared.
		player = newPlayer;

		// The playlist is read once into a local variable, so the null check and the name both use
		// the same playlist.
		Playlist current = playlist;
		Notification notification = new NotificationCompat.Builder(this, CHANNEL)
				.setSmallIcon(android.R.drawable.ic_media_play)
				.setContentTitle(title)
				.setContentText(current != null ? current.name : "")
				.setOngoing(true)
				.build();
		startForeground(R.id.audio_player_notification, notification);
	}

	private void stop()
	{
		if(player != null)
		{
			player.stop();
			player.release();
			player = null;
			// stopForeground(true) also removes the now-playing notification.
			stopForeground(true);
		}
	}

	boolean isPlaying()
	{
		return player != null && player.isPlaying();
	}

	@Override
	public void onDestroy()
	{
		stop();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}
}
