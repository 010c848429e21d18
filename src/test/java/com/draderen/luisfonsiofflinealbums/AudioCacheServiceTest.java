/*
 * Drives AudioCacheService on Robolectric, with Host delivering each recorded start to the service
 * and idling its worker, and records the service's local broadcasts by name. Downloads come from
 * the track server on port 8471 and from a second HttpServer that gives an HTML page or a body
 * held halfway by a latch. The tests cover downloading, failures, cancelling, deleting, switching
 * between list files, saving and loading on request, and merging another list in.
 */
package com.draderen.luisfonsiofflinealbums;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/** The download cache's jobs through AudioCacheService, against the track server on this machine. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
	/**
	 * Actions and extras are these prefixes plus a name, so broadcasts() strips BROADCAST to leave
	 * names such as "DOWNLOADED".
	 */
	private static final String BROADCAST = "com.sampledev.luisfonsiofflinealbums.AudioCache.broadcast.";
	private static final String EXTRA = "com.sampledev.luisfonsiofflinealbums.extra.";
	private static final String TRACK = "http://127.0.0.1:8471/471013_1.mp3";

	private Host host;
	private AudioCacheService cache;
	private final List<Intent> broadcasts = new ArrayList<>();
	private HttpServer otherServer;
	/**
	 * Holds back the second half of the /slow body; tearDown counts it down as well, so a handler
	 * thread still waiting after a failed test is let go.
	 */
	private final CountDownLatch release = new CountDownLatch(1);

	@Before
	public void setUp() throws Exception
	{
		Host.startTrackServer();
		host = new Host();
		ConnectivityChecker.setContext(host.app);
		// STATUS_CHANGE is recorded but broadcasts() drops it, so the lists asserted below hold
		// only the other names.
		host.record(broadcasts, BROADCAST, "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "LOADED", "SAVED", "ERROR", "STATUS_CHANGE");
		cache = host.service(AudioCacheService.class);
		cache.switchFile("cache_a");
		host.run();
		broadcasts(); // the new list has no file yet
	}

	@After
	public void tearDown()
	{
		release.countDown();
		if(otherServer != null)
		{
			otherServer.stop(0);
		}
	}

	/** The names of the broadcasts since the last call, STATUS_CHANGE left out. */
	private List<String> broadcasts()
	{
		List<String> names = new ArrayList<>();
		for(Intent broadcast : broadcasts)
		{
			if(!broadcast.getAction().endsWith("STATUS_CHANGE"))
			{
				names.add(broadcast.getAction().substring(BROADCAST.length()));
			}
		}
		// Clearing makes each call return only what arrived since the call before.
		broadcasts.clear();
		return names;
	}

	private Intent last(String name)
	{
		Intent found = null;
		for(Intent broadcast : broadcasts)
		{
			// A later match replaces an earlier one, so the result is the newest broadcast of that
			// name, or null when none came; the list is left as it is.
			found = broadcast.getAction().equals(BROADCAST + name) ? broadcast : found;
		}
		return found;
	}

	/** A server on this machine that answers /page with HTML and /slow with a body it sends in two parts. */
	private String otherServer(String path) throws IOException
	{
		// Port 0 lets the system pick a free port, which the returned URL reads back.
		otherServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		otherServer.createContext("/page", exchange ->
		{
			exchange.getResponseHeaders().set("Content-Type", "text/html");
			// A length of 0 makes HttpServer send the body chunked, with no declared length.
			exchange.sendResponseHeaders(200, 0);
			exchange.getResponseBody().write("<html>Sign in</html>".getBytes());
			exchange.close();
		});
		otherServer.createContext("/slow", exchange ->
		{
			exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
			// 200000 bytes are declared but only 100000 are flushed before the latch, so the
			// download stays open partway until release is counted down.
			exchange.sendResponseHeaders(200, 200000);
			try(OutputStream out = exchange.getResponseBody())
			{
				out.write(new byte[100000]);
				out.flush();
				release.await();
				out.write(new byte[100000]);
			}
			catch(InterruptedException | IOException e)
			{
				// the download was cancelled
			}
		});
		otherServer.start();
		return "http://127.0.0.1:" + otherServer.getAddress().getPort() + path;
	}

	@Test
	public void downloadsATrackIntoTheCacheAndSavesTheList() throws IOException
	{
		assertTrue(cache.download(TRACK, false, false, null));
		host.run();
		// One download gives these three broadcasts in this order, the list being saved after the
		// file is in place.
		assertEquals(List.of("DOWNLOADING", "DOWNLOADED", "SAVED"), broadcasts());
		File file = new File(cache.getCachePath(TRACK));
		assertEquals(new File("stubs/tracks/471013_1.mp3").length(), file.length());
		// The cached file takes the URL's last path segment as its name inside the cache
		// directory.
		assertEquals(new File(AudioCacheMap.getDirectory(), "471013_1.mp3"), file);
		assertTrue(cache.isInCache(TRACK) && cache.isDownloaded(TRACK));
		assertEquals(CacheItem.Status.DOWNLOADED, cache.getCacheItem(TRACK).status);
		assertTrue(AudioCacheMap.read(host.app, "cache_a").isInCache(TRACK));

		assertTrue(cache.downloadFile(TRACK));
		// No start is recorded: the second request is answered from the list alone, with
		// ALREADY_IN_CACHE once the host runs.
		assertNull(shadowOf(host.app).peekNextStartedService());
		host.run();
		assertEquals(List.of("ALREADY_IN_CACHE"), broadcasts());
		assertTrue(shadowOf(cache).isForegroundStopped());
	}

	@Test
	public void serverErrorsHtmlAnswersAndNoConnectionFail() throws IOException
	{
		String missing = "http://127.0.0.1:8471/missing.mp3";
		cache.download(missing, false, false, null);
		host.run();
		// The track server has no missing.mp3, and its 404 status is carried in the ERROR
		// broadcast's message.
		assertTrue(last("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE").contains("404"));
		assertEquals(CacheItem.Status.ERROR, cache.getCacheItem(missing).status);
		assertFalse(new File(AudioCacheMap.createPath(missing)).exists());

		String page = otherServer("/page");
		cache.download(page, false, false, null);
		host.run();
		assertTrue(last("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
		assertFalse(new File(AudioCacheMap.createPath(page)).exists());

		// With no active network the download returns false at once and the service leaves the
		// foreground.
		shadowOf((ConnectivityManager)host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertFalse(cache.download(TRACK, false, false, null));
		assertTrue(shadowOf(cache).isForegroundStopped());
	}

	@Test
	public void cancelStopsAQueuedOrARunningDownloadAndLeavesNoFile() throws Exception
	{
		cache.download(TRACK, false, false, null);
		// Taking the download's start out of the recorded list keeps host.run from delivering it
		// before the cancel.
		Intent queued = shadowOf(host.app).getNextStartedService();
		cache.cancelDownload(TRACK);
		// The downloader is busy, so the cancel reaches it while this download still waits.
		host.run();
		host.deliver(queued);
		host.run();
		assertEquals(CacheItem.Status.CANCELLED, cache.getCacheItem(TRACK).status);
		assertFalse(new File(cache.getCachePath(TRACK)).exists());

		String slow = otherServer("/slow");
		cache.download(slow, false, false, null);
		// start only calls onStartCommand and does not wait for the worker, so the download goes
		// on while the test continues.
		Service downloader = host.start(shadowOf(host.app).getNextStartedService());
		File part = new File(AudioCacheMap.createPath(slow) + ".part");
		// Polls up to 100 times at 50 ms, five seconds in all, for the .part file that shows the
		// first half has arrived.
		for(int tries = 0; tries < 100 && !part.exists(); tries++)
		{
			Thread.sleep(50);
		}
		assertTrue(part.exists());
		cache.cancelDownload(slow);
		// The cancel is delivered while the download is blocked on the latch; counting the latch
		// down then lets the worker end, and finish waits until it is idle.
		host.start(shadowOf(host.app).getNextStartedService());
		release.countDown();
		host.finish(downloader);
		host.run();
		assertEquals(CacheItem.Status.CANCELLED, cache.getCacheItem(slow).status);
		assertFalse(part.exists() || new File(AudioCacheMap.createPath(slow)).exists());
	}

	@Test
	public void deletesADownloadedTrack()
	{
		cache.download(TRACK, false, false, null);
		host.run();
		String path = cache.getCachePath(TRACK);
		broadcasts();
		assertTrue(cache.deleteCached(TRACK));
		host.run();
		assertEquals(List.of("DELETED"), broadcasts());
		assertFalse(new File(path).exists() || cache.isInCache(TRACK));
	}

	@Test
	public void switchingListsSavesOneAndLoadsTheOtherAndRecordsLateDownloadsInTheirOwnList() throws IOException
	{
		cache.download(TRACK, false, false, null);
		host.run();
		String second = "http://127.0.0.1:8471/471013_2.mp3";
		cache.download(second, false, false, null);
		// Held back so it reaches the service only after the switch to cache_b.
		Intent download = shadowOf(host.app).getNextStartedService();
		cache.switchFile("cache_b");
		host.run();
		assertFalse(cache.isInCache(TRACK));
		host.deliver(download);
		host.run();
		// The late download is written into cache_a, the list it was started under, and not into
		// the current cache_b.
		assertTrue(AudioCacheMap.read(host.app, "cache_a").isInCache(second));

		AudioCacheService.registerCacheMap("cache_a", null);
		broadcasts();
		cache.switchFile("cache_a");
		host.run();
		assertTrue(broadcasts().contains("LOADED"));
		assertTrue(cache.isInCache(TRACK) && cache.isInCache(second));
	}

	@Test
	public void theFirstListTakesInWhatTheServiceHeldBeforeIt() throws IOException
	{
		AudioCacheMap stored = new AudioCacheMap(null);
		stored.setInCache(TRACK, true);
		stored.write(host.app, "cache_c");
		// Built apart from Host's service, so no list file is in use yet when setInCache marks the
		// second track.
		AudioCacheService fresh = Robolectric.buildService(AudioCacheService.class).create().get();
		String second = "http://127.0.0.1:8471/471013_2.mp3";
		fresh.setInCache(second, true);
		fresh.switchFile("cache_c");
		host.run();
		assertTrue(fresh.isInCache(TRACK) && fresh.isInCache(second));
	}

	@Test
	public void savesAndLoadsOnRequestAndMergesAnotherListIntoTheCurrentOne() throws IOException
	{
		Intent save = new Intent("com.sampledev.luisfonsiofflinealbums.AudioCache.action.SAVE_CACHE");
		// Start ids are given by hand because these calls bypass Host; with ONLY_IF_CHANGED and
		// nothing changed, no start is recorded.
		cache.onStartCommand(new Intent(save).putExtra(EXTRA + "ONLY_IF_CHANGED", true), 0, 1);
		assertNull(shadowOf(host.app).peekNextStartedService());
		cache.onStartCommand(save, 0, 2);
		host.run();
		assertEquals(List.of("SAVED"), broadcasts());
		cache.onStartCommand(new Intent("com.sampledev.luisfonsiofflinealbums.AudioCache.action.LOAD_CACHE"), 0, 3);
		host.run();
		assertEquals(List.of("LOADED"), broadcasts());

		cache.download(TRACK, false, false, null);
		host.run();
		File downloaded = new File(cache.getCachePath(TRACK));
		File copy = new File(AudioCacheMap.getDirectory(), "copy.mp3");
		assertTrue(copy.createNewFile());
		AudioCacheMap other = new AudioCacheMap(null);
		other.setPath(TRACK, copy.getPath());
		other.setInCache(TRACK, true);
		// An entry with an empty path, which after the merge still counts as downloaded.
		other.setPath("http://127.0.0.1:8471/472452_1.mp3", "");
		other.write(host.app, "cache_other");
		broadcasts();
		cache.mergeAndDelete("cache_other");
		host.run();
		// The merge deletes this list's own file of the shared track, reported by DELETED, then
		// reloads the list.
		assertEquals(List.of("DELETED", "LOADED"), broadcasts());
		// The merged list keeps its own file of the track and deletes the other.
		assertFalse(downloaded.exists() || host.app.getFileStreamPath("cache_other").exists());
		assertEquals(copy.getPath(), cache.getCachePath(TRACK));
		assertTrue(cache.isInCache(TRACK) && copy.exists());
		assertTrue(cache.getCacheItem("http://127.0.0.1:8471/472452_1.mp3") != null && cache.isDownloaded("http://127.0.0.1:8471/472452_1.mp3"));
		cache.mergeAndDelete("cache_other");
		// The other list's file is gone after the first merge, so a second merge records no start.
		assertNull(shadowOf(host.app).peekNextStartedService());
	}
}
