/*
 * Runs each album screen under Robolectric once per parameter row, with Host delivering the
 * service starts the screen asks for and the track server on port 8471 serving its tracks. One
 * test checks that a first start builds and saves the album and that a second start shows it again
 * without an EXPAND request; the other downloads a track and reads its track info dialog.
 */
package com.draderen.luisfonsiofflinealbums;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/** Each album screen's start, and its own nested download and track info callbacks. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AlbumScreenTest
{
	@Parameters(name = "{0}")
	public static List<Object[]> screens()
	{
		// Each row is the album id, its screen class and the fourth line of its first track's info
		// dialog, which for some albums is the year and for others the genre number from the
		// file's tag.
		return Arrays.asList(new Object[][] {
				{ "471013", Audio471013.class, "Year: 2020" },
				{ "472452", Audio472452.class, "Year: 2020" },
				{ "472455", Audio472455.class, "Genre: 86" },
				{ "472457", Audio472457.class, "Genre: 13" },
				{ "472459", Audio472459.class, "Genre: 116" },
				{ "472461", Audio472461.class, "Year: 2020" } });
	}

	private final String album;
	private final Class<? extends AlbumActivity> screenClass;
	private final String yearOrGenre;
	private Host host;

	public AlbumScreenTest(String album, Class<? extends AlbumActivity> screenClass, String yearOrGenre)
	{
		this.album = album;
		this.screenClass = screenClass;
		this.yearOrGenre = yearOrGenre;
	}

	@Before
	public void setUp() throws Exception
	{
		// The server process starts only once per JVM, and the call returns as soon as port 8471
		// accepts a connection.
		Host.startTrackServer();
		// A new Host clears AudioCacheService's static cacheMaps, so no list registered by an
		// earlier test carries over.
		host = new Host();
	}

	private static String text(AlbumActivity screen, int id)
	{
		return ((TextView)screen.findViewById(id)).getText().toString();
	}

	@Test
	public void firstStartExpandsAndSavesTheAlbumAndTheNextStartLoadsIt()
	{
		ActivityController<? extends AlbumActivity> controller = host.startScreen(screenClass);
		AlbumActivity screen = controller.get();
		assertEquals("Track 1", Host.track(screen, 0).title);
		// A track's file is the server URL plus the album id and its 1-based number, so row 1 of
		// album 471013 is .../471013_2.mp3.
		assertEquals("http://127.0.0.1:8471/" + album + "_2.mp3", Host.track(screen, 1).file);
		assertEquals(Arrays.asList("Album " + album, "Author " + album, "The tracks of album " + album + "."),
				Arrays.asList(text(screen, R.id.album_name), text(screen, R.id.album_author), text(screen, R.id.album_description)));
		assertFalse(text(screen, R.id.album_genre).isEmpty());
		assertNotNull(((ImageView)screen.findViewById(R.id.cover)).getDrawable());
		assertTrue(screen.getFileStreamPath("playlist_" + album).exists());
		int count = Host.tracks(screen).getAdapter().getCount();
		controller.pause().stop().destroy();

		screen.setManagerPlaylist(null);
		// Emptying delivered leaves only the second start's intents for the EXPAND check below.
		host.delivered.clear();
		screen = host.startScreen(screenClass).get();
		assertEquals(count, Host.tracks(screen).getAdapter().getCount());
		for(Intent intent : host.delivered)
		{
			assertFalse(intent.getAction().endsWith("action.EXPAND"));
		}
	}

	/** The text of dialog 2, once dialog 3 is closed. */
	static String trackInfo(Activity screen)
	{
		assertNull(shadowOf(screen).getDialogById(3));
		return shadowOf((AlertDialog)shadowOf(screen).getDialogById(2)).getMessage().toString();
	}

	@Test
	public void downloadsATrackThenShowsItsInfoFromTheFileOrItsTitleAlone()
	{
		AlbumActivity screen = host.startScreen(screenClass).get();
		host.tap(screen, 0);
		String path = Host.track(screen, 0).path;
		assertTrue(new File(path).exists());
		assertEquals("Downloaded", Host.rowStatus(screen, 0));

		// Action 3 is Track info; Host runs the TrackInfoTask on the calling thread, and host.run
		// idles the main looper so its result reaches the dialog.
		host.longPress(screen, 0, 3);
		host.run();
		assertEquals("Title: Track 1\nArtist: Author " + album + "\nAlbum: Album " + album + "\n" + yearOrGenre + "\nPath: " + path, trackInfo(screen));

		host.longPress(screen, 1, 3);
		host.run();
		assertEquals("Title: Track 2", trackInfo(screen));

		// With the file gone, TrackInfo.read throws when RandomAccessFile opens it, so the task
		// runs its failure Runnable instead of its callback.
		assertTrue(new File(path).delete());
		host.longPress(screen, 0, 3);
		host.run();
		assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
	}
}
