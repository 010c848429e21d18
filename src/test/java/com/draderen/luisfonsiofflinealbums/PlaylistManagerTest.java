/*
 * Runs the same job tests against six album PlaylistManager classes, reaching each one through a
 * Manager that bundles its class, its action prefix, its extra-key prefix and its static calls as
 * method references. Before each test, setUp clears the playlist that the static getter and setter
 * share, so no test inherits the last one's playlist, and asks the Host to record the five
 * broadcasts into a list. Each test builds job intents with intent or expandIntent and passes them
 * to run. run delivers them and turns the recorded broadcasts into short "NAME STATUS" strings to
 * compare.
 */
package com.draderen.luisfonsiofflinealbums;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.Supplier;

/** The LOAD, EXPAND, SAVE and CANCEL jobs of each album's PlaylistManager, through its intents. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest
{
	/** How a test reaches one PlaylistManager: its class, strings and static calls. */
	static final class Manager
	{
		final Class<?> type;
		/**
		 * Prefix of every action string, of the broadcasts' actions, and, less its last character,
		 * of the preferences name that statusHelpersReadTheStoredStatus writes.
		 */
		final String actions;
		/**
		 * The whole prefix of extra keys once the constructor appends to it.
		 */
		final String extras;
		final Supplier<Playlist> get;
		final Consumer<Playlist> set;
		/**
		 * Builds a LOAD intent from a context and a file name.
		 */
		final BiFunction<Context, String, Intent> load;
		/**
		 * The three predicates read the status stored in preferences; with EXPANDING stored, each
		 * of them gives true for all six managers, including those whose calls are named isLoading
		 * and isSaving.
		 */
		final Predicate<ContextWrapper> expanding;
		final Predicate<ContextWrapper> loading;
		final Predicate<ContextWrapper> saving;

		Manager(Class<?> type, String actions, String extras, Supplier<Playlist> get, Consumer<Playlist> set, BiFunction<Context, String, Intent> load,
				Predicate<ContextWrapper> expanding, Predicate<ContextWrapper> loading, Predicate<ContextWrapper> saving)
		{
			this.type = type;
			this.actions = actions;
			// For example, "com.draderen" becomes
			// "com.draderen.luisfonsiofflinealbums.PlaylistManager.extra.", and the file name then
			// goes under that plus "FILENAME".
			this.extras = extras + ".luisfonsiofflinealbums.PlaylistManager.extra.";
			this.get = get;
			this.set = set;
			this.load = load;
			this.expanding = expanding;
			this.loading = loading;
			this.saving = saving;
		}
	}

	/**
	 * The album number labels each run, so a failure names the manager it came from.
	 */
	@Parameters(name = "{0}")
	public static List<Object[]> managers()
	{
		// The rows differ in the prefix getters, the extra prefixes and the names of the getter,
		// setter, load builder and status calls; the Manager fields hide these differences from
		// the tests.
		return Arrays.asList(
				new Object[] { "471013", new Manager(Audio471013_PlaylistManager.class, Audio471013_PlaylistManager.getActionPrefix(), "com.draderen",
						Audio471013_PlaylistManager::getLoadedPlaylist, Audio471013_PlaylistManager::setLoadedPlaylist, Audio471013_PlaylistManager::createLoadIntent,
						Audio471013_PlaylistManager::isExpanding, Audio471013_PlaylistManager::isLoadingOrExpanding, Audio471013_PlaylistManager::isSavingOrExpanding) },
				new Object[] { "472452", new Manager(Audio472452_PlaylistManager.class, Audio472452_PlaylistManager.getPackagePrefix(), "com.devsample",
						Audio472452_PlaylistManager::getCurrentPlaylist, Audio472452_PlaylistManager::setCurrentPlaylist, Audio472452_PlaylistManager::newLoadIntent,
						Audio472452_PlaylistManager::isExpanding, Audio472452_PlaylistManager::isLoading, Audio472452_PlaylistManager::isSaving) },
				new Object[] { "472455", new Manager(Audio472455_PlaylistManager.class, Audio472455_PlaylistManager.getActionPrefix(), "com.draderen",
						Audio472455_PlaylistManager::getSharedPlaylist, Audio472455_PlaylistManager::setSharedPlaylist, Audio472455_PlaylistManager::createLoadIntent,
						Audio472455_PlaylistManager::isExpanding, Audio472455_PlaylistManager::isLoadingOrExpanding, Audio472455_PlaylistManager::isSavingOrExpanding) },
				new Object[] { "472457", new Manager(Audio472457_PlaylistManager.class, Audio472457_PlaylistManager.getActionPrefix(), "com.draderen",
						Audio472457_PlaylistManager::getCurrentPlaylist, Audio472457_PlaylistManager::setCurrentPlaylist, Audio472457_PlaylistManager::createLoadIntent,
						Audio472457_PlaylistManager::isExpanding, Audio472457_PlaylistManager::isLoading, Audio472457_PlaylistManager::isSaving) },
				new Object[] { "472459", new Manager(Audio472459_PlaylistManager.class, Audio472459_PlaylistManager.getActionPrefix(), "com.sampledev",
						Audio472459_PlaylistManager::getCurrentPlaylist, Audio472459_PlaylistManager::setCurrentPlaylist, Audio472459_PlaylistManager::createLoadIntent,
						Audio472459_PlaylistManager::isExpanding, Audio472459_PlaylistManager::isLoadingOrExpanding, Audio472459_PlaylistManager::isSavingOrExpanding) },
				new Object[] { "472461", new Manager(Audio472461_PlaylistManager.class, Audio472461_PlaylistManager.getActionPrefix(), "com.samplemaker",
						Audio472461_PlaylistManager::getCurrentPlaylist, Audio472461_PlaylistManager::setCurrentPlaylist, Audio472461_PlaylistManager::createLoadIntent,
						Audio472461_PlaylistManager::isExpanding, Audio472461_PlaylistManager::isLoadingOrExpanding, Audio472461_PlaylistManager::isSavingOrExpanding) });
	}

	private final Manager manager;
	private Host host;
	/**
	 * Filled by the Host's recording and cleared at the start of each run, so it only holds the
	 * current job's broadcasts.
	 */
	private final List<Intent> broadcasts = new ArrayList<>();

	public PlaylistManagerTest(String album, Manager manager)
	{
		this.manager = manager;
	}

	@Before
	public void setUp()
	{
		host = new Host();
		// Starting from null makes the tests that need "no playlist" work, such as the expand and
		// save error cases.
		manager.set.accept(null);
		// Only actions made of the prefix, "broadcast." and one of these five names are recorded.
		host.record(broadcasts, manager.actions + "broadcast.", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR");
	}

	private Intent intent(String action)
	{
		// An explicit intent to the manager's own class, with an action such as prefix +
		// "action.SAVE".
		return new Intent(manager.actions + "action." + action, null, host.app, manager.type);
	}

	private Intent expandIntent(String fileName)
	{
		// Every manager gets album 471013's arrays, so assertAlbum's three tracks and their URLs
		// hold for all six; SAVE_AFTER_EXPANDING is why PLAYLIST_SAVED follows PLAYLIST_EXPANDED.
		return intent("EXPAND")
				.putExtra(manager.extras + "FILES_RES_ID", R.array.album_471013_files)
				.putExtra(manager.extras + "TITLES_RES_ID", R.array.album_471013_titles)
				.putExtra(manager.extras + "DESCRIPTIONS_RES_ID", R.array.album_471013_descriptions)
				.putExtra(manager.extras + "TRACK_TYPES_RES_ID", R.array.album_471013_track_types)
				.putExtra(manager.extras + "FILENAME", fileName)
				.putExtra(manager.extras + "SAVE_AFTER_EXPANDING", true);
	}

	/** Runs the job and returns its broadcasts, each as its name and status ("ERROR ERROR_SAVING"). */
	private List<String> run(Intent job)
	{
		broadcasts.clear();
		host.deliver(job);
		host.run();
		List<String> names = new ArrayList<>();
		for(Intent broadcast : broadcasts)
		{
			String status = broadcast.getStringExtra(manager.extras + "STATUS");
			// Strips the prefix and "broadcast."; an ERROR broadcast with STATUS "ERROR_SAVING"
			// becomes "ERROR ERROR_SAVING", and one without a status is just its name.
			names.add(broadcast.getAction().substring(manager.actions.length() + "broadcast.".length()) + (status != null ? " " + status : ""));
		}
		return names;
	}

	private static Playlist album()
	{
		// It has no items; the three items that assertAlbum checks can only come from the EXPAND
		// job's arrays.
		Playlist playlist = new Playlist("id-1", "Album");
		playlist.description = "About it";
		playlist.genre = "Pop";
		playlist.author = "Someone";
		playlist.coverImage = "cover_471013";
		return playlist;
	}

	private static void assertAlbum(Playlist playlist)
	{
		assertEquals(Arrays.asList("id-1", "Album", "About it", "Pop", "Someone", "cover_471013"),
				Arrays.asList(playlist.id, playlist.name, playlist.description, playlist.genre, playlist.author, playlist.coverImage));
		// Item 1 is the second track, so its title and its URL on the local port 8471 show the
		// arrays were read in order.
		assertEquals(3, playlist.items.size());
		assertEquals("Track 2", playlist.items.get(1).title);
		assertEquals("http://127.0.0.1:8471/471013_2.mp3", playlist.items.get(1).file);
	}

	private void writeFile(String name, byte[] content) throws IOException
	{
		// Writes into the app's private files, where LOAD looks for a file by name and
		// getFileStreamPath finds it.
		try(OutputStream out = host.app.openFileOutput(name, Context.MODE_PRIVATE))
		{
			out.write(content);
		}
	}

	@Test
	public void expandsAndSavesThenLoadsThenSaves()
	{
		manager.set.accept(album());
		assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), run(expandIntent("saved")));
		assertAlbum(manager.get.get());
		// The playlist the manager holds and the one AudioService gives are the same object, not
		// copies.
		assertSame(manager.get.get(), AudioService.getPlaylist());

		// Clearing first means that a non-null playlist after LOAD can only have come from the
		// file "saved".
		manager.set.accept(null);
		assertEquals(Arrays.asList("PLAYLIST_LOADED"), run(manager.load.apply(host.app, "saved")));
		assertEquals("id-1", broadcasts.get(0).getStringExtra(manager.extras + "PLAYLIST_ID"));
		assertAlbum(manager.get.get());
		assertSame(manager.get.get(), AudioService.getPlaylist());

		// Saves the playlist just loaded under a second name; the length check shows something was
		// written.
		assertEquals(Arrays.asList("PLAYLIST_SAVED"), run(intent("SAVE").putExtra(manager.extras + "FILENAME", "copy")));
		assertTrue(host.app.getFileStreamPath("copy").length() > 0);
	}

	@Test
	public void loadReportsMissingUnreadableStaleAndUnnamedFiles() throws IOException
	{
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND"), run(manager.load.apply(host.app, "missing")));

		// Three bytes that are not a playlist give ERROR_LOADING, not NOT_FOUND.
		writeFile("broken", new byte[] { 1, 2, 3 });
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED ERROR_LOADING"), run(manager.load.apply(host.app, "broken")));

		ByteArrayOutputStream old = new ByteArrayOutputStream();
		// The file holds only an 8-byte time, 2 × 86,400,000 = 172,800,000 ms ago. It is older
		// than the one-day MAX_AGE, so LOAD answers STALE from that leading time alone.
		new DataOutputStream(old).writeLong(System.currentTimeMillis() - 2 * 86400000L);
		writeFile("old", old.toByteArray());
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE"),
				run(manager.load.apply(host.app, "old").putExtra(manager.extras + "MAX_AGE_MILLISECS", 86400000L)));

		// An empty file name gives the general ERROR broadcast rather than PLAYLIST_NOT_LOADED.
		assertEquals(Arrays.asList("ERROR ERROR_LOADING"), run(manager.load.apply(host.app, "")));
		// After the four failed loads, the playlist is still the null that setUp left.
		assertNull(manager.get.get());
	}

	@Test
	public void expandAndSaveNeedAPlaylistAndAFileName()
	{
		// No playlist was set, so EXPAND fails before the file name matters.
		assertEquals(Arrays.asList("ERROR ERROR_EXPANDING"), run(expandIntent("saved")));
		assertEquals(Arrays.asList("ERROR ERROR_SAVING"), run(intent("SAVE").putExtra(manager.extras + "FILENAME", "saved")));
		manager.set.accept(album());
		// A playlist with no FILENAME still fails, and neither save wrote "saved".
		assertEquals(Arrays.asList("ERROR ERROR_SAVING"), run(intent("SAVE")));
		assertFalse(host.app.getFileStreamPath("saved").exists());
	}

	@Test
	public void cancelStopsLoadsAndExpansionsButNotSaves()
	{
		manager.set.accept(album());
		// CANCEL arrives while no job runs; the next load and expand still report it, so it lasts
		// past its own delivery.
		run(intent("CANCEL"));
		// Without the cancel, "missing" would give NOT_FOUND, so the cancel is checked before the
		// file is looked for.
		assertEquals(Arrays.asList("ERROR CANCELLED_LOADING"), run(manager.load.apply(host.app, "missing")));
		assertEquals(Arrays.asList("ERROR CANCELLED_EXPANDING"), run(expandIntent("saved")));
		// SAVE succeeds despite the earlier CANCEL.
		assertEquals(Arrays.asList("PLAYLIST_SAVED"), run(intent("SAVE").putExtra(manager.extras + "FILENAME", "kept")));
	}

	@Test
	public void statusHelpersReadTheStoredStatus()
	{
		// The preferences name is the action prefix without its last character.
		String preferences = manager.actions.substring(0, manager.actions.length() - 1);
		// commit writes at once, so the next line's helpers see the new status.
		host.app.getSharedPreferences(preferences, 0).edit().putString("STATUS", "EXPANDING").commit();
		assertEquals(Arrays.asList(true, true, true), Arrays.asList(manager.expanding.test(host.app), manager.loading.test(host.app), manager.saving.test(host.app)));
		host.app.getSharedPreferences(preferences, 0).edit().putString("STATUS", "LOADING").commit();
		// With LOADING stored, only the loading helper gives true.
		assertEquals(Arrays.asList(false, true, false), Arrays.asList(manager.expanding.test(host.app), manager.loading.test(host.app), manager.saving.test(host.app)));
		// A finished load, even a NOT_FOUND one, leaves a status that none of the three helpers
		// reports.
		run(manager.load.apply(host.app, "missing"));
		assertEquals(Arrays.asList(false, false, false), Arrays.asList(manager.expanding.test(host.app), manager.loading.test(host.app), manager.saving.test(host.app)));
	}
}
