package com.draderen.luisfonsiofflinealbums;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AlbumScreenTest
{
	@Test
	public void firstStartExpandsAndSavesTheAlbumThenAStartLoadsIt()
	{
		Host host = new Host();
		ActivityController<Audio471013> controller = Robolectric.buildActivity(Audio471013.class).setup();
		host.run();
		Audio471013 screen = controller.get();
		ListView tracks = screen.findViewById(R.id.tracks);
		assertEquals(3, tracks.getAdapter().getCount());
		assertEquals("Track 1", ((AudioItem)tracks.getAdapter().getItem(0)).title);
		assertEquals("Album 471013", ((TextView)screen.findViewById(R.id.album_name)).getText().toString());
		assertTrue(screen.getFileStreamPath("playlist_471013").exists());
		controller.pause().stop().destroy();

		Audio471013_PlaylistManager.setLoadedPlaylist(null);
		controller = Robolectric.buildActivity(Audio471013.class).setup();
		host.run();
		tracks = controller.get().findViewById(R.id.tracks);
		assertEquals(3, tracks.getAdapter().getCount());
		assertEquals(PlaylistStatus.FRESH, Audio471013_PlaylistManager.getStatus(controller.get()));
	}
}
