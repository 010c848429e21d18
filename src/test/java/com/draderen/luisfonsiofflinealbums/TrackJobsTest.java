/*
 * Checks the track actions of the album 471013 screen under Robolectric. A tap plays a track
 * through AudioService with a foreground notification, and a failed download or a lost connection
 * shows a toast. Long-press items 0, 1 and 2 download, cancel and delete, and item 3's info dialog
 * lasts through recreation. Each test starts the track server through Host, makes a new Host, then
 * drives the screen with tap and longPress. It reads results from the service, toasts, row status
 * text and files.
 */
package com.draderen.luisfonsiofflinealbums;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;

/** The track jobs that every album screen shares, on the screen of album 471013. */
@RunWith(RobolectricTestRunner.class)
public class TrackJobsTest
{
	private Host host;

	@Before
	public void setUp() throws Exception
	{
		Host.startTrackServer();
		host = new Host();
	}

	@Test
	public void aTapDownloadsThenPlaysATrackAndStopStopsIt()
	{
		Audio471013 screen = host.startScreen(Audio471013.class).get();
		host.tap(screen, 0);
		AudioService player = host.service(AudioService.class);
		assertTrue(player.isPlaying());
		// The notification last passed to startForeground carries the track title as its title and
		// the album name as its text.
		Notification playing = shadowOf(player).getLastForegroundNotification();
		assertEquals("Track 1", playing.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Album 471013", playing.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		// After STOP, a second tap plays again, and the last delivered intent's EXTRA_PATH is
		// track 0's local path.
		host.deliver(new Intent(AudioService.ACTION_STOP, null, host.app, AudioService.class));
		assertFalse(player.isPlaying());
		host.tap(screen, 0);
		assertTrue(player.isPlaying());
		assertEquals(Host.track(screen, 0).path, host.delivered.get(host.delivered.size() - 1).getStringExtra(AudioService.EXTRA_PATH));
	}

	@Test
	public void aFailedDownloadShowsItsMessageAndNoConnectionIsSaid() throws IOException
	{
		// Saving this one-track playlist as "playlist_471013" makes the screen show it instead of
		// its usual tracks; the toast shows its URL gives 404.
		Playlist saved = new Playlist("471013", "Album 471013");
		saved.items.add(new AudioItem("http://127.0.0.1:8471/gone.mp3", "Gone", "", "audio/mpeg"));
		new Playlist.PlaylistLoader(saved).save(host.app, "playlist_471013");
		Audio471013 screen = host.startScreen(Audio471013.class).get();
		host.tap(screen, 0);
		assertTrue(ShadowToast.getTextOfLatestToast().contains("404"));
		assertEquals("Not downloaded", Host.rowStatus(screen, 0));

		// With no active network, the next tap reports "No connection".
		shadowOf((ConnectivityManager)host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		host.tap(screen, 0);
		assertEquals("No connection", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void longPressDownloadsCancelsAndDeletes()
	{
		Audio471013 screen = host.startScreen(Audio471013.class).get();
		// Menu item 0 downloads without playing; run lets the download finish.
		host.longPress(screen, 0, 0);
		host.run();
		File downloaded = new File(Host.track(screen, 0).path);
		assertTrue(downloaded.exists());
		assertEquals("Downloaded", Host.rowStatus(screen, 0));
		assertFalse(host.service(AudioService.class).isPlaying());

		host.longPress(screen, 1, 0);
		// Taking the started-service intent off Robolectric's queue holds the second download
		// back, so the cancel can be delivered first.
		Intent queued = shadowOf(host.app).getNextStartedService();
		assertEquals("Downloading", Host.rowStatus(screen, 1));
		host.longPress(screen, 1, 1);
		host.run(); // the downloader is busy, so the cancel reaches it before the queued download
		// The held download then arrives after its cancel, and the row ends up not downloaded,
		// with no file at its cache path.
		host.deliver(queued);
		host.run();
		assertEquals("Not downloaded", Host.rowStatus(screen, 1));
		assertFalse(new File(AudioCacheMap.createPath(Host.track(screen, 1).file)).exists());

		// Menu item 2 deletes the file that item 0 downloaded.
		host.longPress(screen, 0, 2);
		host.run();
		assertFalse(downloaded.exists());
		assertEquals("Not downloaded", Host.rowStatus(screen, 0));
	}

	@Test
	public void theTrackInfoDialogSurvivesTheScreenBeingRecreated()
	{
		ActivityController<Audio471013> controller = host.startScreen(Audio471013.class);
		host.tap(controller.get(), 0);
		host.longPress(controller.get(), 0, 3);
		host.run();
		// The dialog's text before recreation, to compare with it after.
		String info = AlbumScreenTest.trackInfo(controller.get());

		controller.recreate();
		host.run();
		// A device shows the dialogs it saved again; Robolectric leaves that to the test.
		controller.get().showDialog(2);
		assertEquals(info, AlbumScreenTest.trackInfo(controller.get()));
	}
}
