/*
 * Exercises AudioCacheService against a local HttpServer on a free port, calling it through the
 * binder API and through started intents, and checks the local broadcasts it sends. A receiver
 * records every broadcast and cancels chosen keys as soon as a DOWNLOADING broadcast arrives,
 * which lets one test cancel a running download and a queued one. The tests cover download and
 * re-download, a refused content type, cancel, delete, saving and loading named cache files,
 * merging one cache file into another with preload, and an empty key. tearDown stops the service
 * and clears the static caches named a, b and old.
 */
package com.nordeto.gdragonmusicofalbum;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.nordeto.gdragonmusicofalbum.CacheItem.CacheStatus;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Drives AudioCacheService through its binder and intents, downloading from a local HTTP server.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
	/**
	 * Action and broadcast names are this prefix plus "action." or "broadcast." and a name.
	 */
	private static final String PREFIX = "com.nordeto.gdragonmusicofalbum.AudioCache.";
	/**
	 * Served for every path; the tests compare the cached file with these bytes.
	 */
	private static final byte[] BODY = "ID3 not really an mp3".getBytes();

	private HttpServer server;
	/**
	 * Records the Accept header of each request in arrival order, so its size counts the requests
	 * that reached the server. It is copy-on-write because the server's handler threads add to it
	 * while the test thread reads.
	 */
	private final List<String> accepts = new CopyOnWriteArrayList<String>();
	/**
	 * Filled from onReceive, which runs when the test thread idles the main looper.
	 */
	private final List<Intent> received = new ArrayList<Intent>();
	// cancelled as a download starts, as a user would
	private final List<String> cancels = new ArrayList<String>();
	private final BroadcastReceiver receiver =
		new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent)
			{
				received.add(intent);
				// Cancelling on DOWNLOADING hits the key being downloaded while it runs, and any
				// other listed key while it still waits.
				if( intent.getAction().endsWith(".DOWNLOADING") )
				{
					for( String key : cancels )
						bind().cancelDownload(key);
				}
			}
		}
	;

	@Before
	public void setUp() throws Exception
	{
		Host.reset();

		// "slow" answers late, so a cancel gets in first; ".html" answers with a refused type
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			accepts.add(exchange.getRequestHeaders().getFirst("Accept"));
			if( path.contains("slow") )
			{
				// An interrupt only ends the wait early.
				try { Thread.sleep(500); } catch( InterruptedException e ) { }
			}
			exchange.getResponseHeaders().set("Content-Type",
				path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
			// A fixed content length lets the client read exactly the body.
			exchange.sendResponseHeaders(200, BODY.length);
			try
			{
				exchange.getResponseBody().write(BODY);
			}
			finally
			{
				exchange.close();
			}
		});
		server.start();

		IntentFilter filter = new IntentFilter();
		for( String action : new String[]{ "STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED",
			"ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED", "LOADED" } )
			filter.addAction(PREFIX + "broadcast." + action);
		// The DEFAULT category is added so that broadcasts carrying it still match the filter.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(Host.app()).registerReceiver(receiver, filter);
	}

	@After
	public void tearDown()
	{
		// Destroys the running instance so the next test's bind creates a new one.
		Host.stop(AudioCacheService.class);
		LocalBroadcastManager.getInstance(Host.app()).unregisterReceiver(receiver);
		server.stop(0);
		// The caches are kept in a static map by file name; storing null clears the ones these
		// tests select.
		for( String name : new String[]{ "a", "b", "old" } )
			AudioCacheService.putCache(name, null);
	}

	@SuppressWarnings("unchecked")
	private static AudioCacheApi bind()
	{
		// Each call reaches Host's single running instance and creates one if it was stopped, so
		// bind() after Host.stop gets a new service.
		return ((ServiceBinder<AudioCacheService>)
			Host.service(AudioCacheService.class).onBind(new Intent())).getService();
	}

	private String url(String name)
	{
		// The port is the one chosen by the system for port 0 in setUp.
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
	}

	// the received broadcast of that action last, or null
	private Intent got(String action)
	{
		Intent found = null;
		for( Intent intent : received )
		{
			if( (PREFIX + "broadcast." + action).equals(intent.getAction()) )
				found = intent;
		}
		return found;
	}

	private static String extra(Intent intent, String name)
	{
		return intent.getStringExtra("com.nordeto.gdragonmusicofalbum.extra." + name);
	}

	private static void send(String action, String extra, String value)
	{
		// An explicit component lets Host.run resolve the service class and call its
		// onStartCommand.
		Intent intent = new Intent(PREFIX + "action." + action, null, Host.app(), AudioCacheService.class);
		intent.putExtra("com.nordeto.gdragonmusicofalbum.extra." + extra, value);
		Host.app().startService(intent);
		// Runs the service until no started intent or IntentService work remains.
		Host.run();
	}

	private static void selectFile(String name)
	{
		bind().selectFile(name);
		Host.run();
	}

	private String download(String name)
	{
		send("DOWNLOAD", "FROM_URI", url(name));
		return url(name);
	}

	@Test
	public void downloadsIntoTheCacheOnceAndAnswersAlreadyInCache() throws Exception
	{
		AudioCacheApi api = bind();
		String key = url("song.mp3");

		// true means the key was accepted, and the item is already QUEUED before any looper runs.
		assertTrue(api.enqueueDefaultDownload(key));
		assertEquals(CacheStatus.QUEUED, api.getCacheItem(key).status);
		// Idling only the main looper delivers the STATUS_CHANGE broadcast without running the
		// queued download.
		shadowOf(Host.app().getMainLooper()).idle();
		assertEquals("QUEUED", extra(got("STATUS_CHANGE"), "STATUS"));

		Host.run();
		File file = new File(api.getCachedPath(key));
		assertEquals(CacheStatus.DOWNLOADED, api.getCacheItem(key).status);
		assertTrue(api.isFileCached(key));
		assertArrayEquals(BODY, Files.readAllBytes(file.toPath()));
		assertEquals("audio/*", accepts.get(0));
		assertEquals(file.getPath(), extra(got("DOWNLOADING"), "TO_PATH"));
		assertEquals(key, extra(got("DOWNLOADED"), "FROM_URI"));

		// the same key again is taken from the cache, without a request
		download("song.mp3");
		assertEquals(file.getPath(), extra(got("ALREADY_IN_CACHE"), "TO_PATH"));
		assertEquals(CacheStatus.READY, api.getCacheItem(key).status);
		assertEquals(1, accepts.size());
		// With nothing left to download, the service has left the foreground.
		assertTrue(shadowOf(Host.service(AudioCacheService.class)).isForegroundStopped());

		// overwriting downloads to a new file and deletes the old one
		api.enqueueDownload(key, true, false, null);
		// The loop also waits for DELETED, since the old file's removal may be reported after the
		// service otherwise settles.
		Host.run(() -> got("DELETED") != null);
		assertFalse(file.exists());
		assertEquals(file.getPath(), extra(got("DELETED"), "TO_PATH"));
		assertTrue(new File(api.getCachedPath(key)).exists());
		assertEquals(2, accepts.size());
	}

	@Test
	public void refusedMimeTypeEndsInError()
	{
		// The server labels .html as text/html, which ends in ERROR. The broadcast names the key
		// in FILE and the type in its message.
		String key = download("page.html");
		AudioCacheApi api = bind();

		assertEquals(CacheStatus.ERROR, api.getCacheItem(key).status);
		assertFalse(api.isFileCached(key));
		// No file is left at the path the key would use.
		assertFalse(new File(api.getCachedPath(key)).exists());
		assertEquals(key, extra(got("ERROR"), "FILE"));
		assertTrue(extra(got("ERROR"), "ERROR_MESSAGE").contains("text/html"));
	}

	@Test
	public void cancelStopsTheDownloadAndDropsItsFile()
	{
		AudioCacheApi api = bind();
		String key = url("slow.mp3");
		String queued = url("song.mp3");

		// the first is cancelled while it runs, the second while it waits
		cancels.add(key);
		cancels.add(queued);
		api.enqueueDefaultDownload(key);
		api.enqueueDefaultDownload(queued);
		Host.run();

		assertEquals(CacheStatus.CANCELLED, api.getCacheItem(key).status);
		assertEquals(CacheStatus.CANCELLED, api.getCacheItem(queued).status);
		assertFalse(new File(api.getCachedPath(key)).exists());
		assertFalse(new File(api.getCachedPath(queued)).exists());
		// Only slow.mp3 reached the server; song.mp3 was cancelled before its request was made.
		assertEquals(1, accepts.size());
		assertNull(got("DOWNLOADED"));
	}

	@Test
	public void deleteRemovesTheCachedFile()
	{
		// download returns the key, which is the full URL.
		String key = download("song.mp3");
		AudioCacheApi api = bind();
		String path = api.getCachedPath(key);

		send("DELETE", "FROM_URI", key);
		Host.run(() -> got("DELETED") != null);

		assertFalse(new File(path).exists());
		assertEquals(path, extra(got("DELETED"), "TO_PATH"));
		// After a delete the item is READY again while isFileCached is false.
		assertEquals(CacheStatus.READY, api.getCacheItem(key).status);
		assertFalse(api.isFileCached(key));
	}

	@Test
	public void deleteEndingAfterTheServiceStopsIsStillRecorded()
	{
		selectFile("a");
		String key = download("song.mp3");
		String path = bind().getCachedPath(key);

		bind().deleteCachedFile(key);
		// The service is stopped right after the delete is requested; the delete still finishes
		// and is recorded in cache a.
		Host.stop(AudioCacheService.class);
		Host.run(() -> got("DELETED") != null);

		assertFalse(new File(path).exists());
		// getCache reads the static map for file a, which outlives the service instance.
		assertFalse(AudioCacheService.getCache("a").isCached(key));
	}

	@Test
	public void savedCacheLoadsIntoANewInstance()
	{
		selectFile("a");
		String key = download("song.mp3");
		String path = bind().getCachedPath(key);

		// the last download ending saves the current file
		assertEquals("a", extra(got("SAVED"), "FILENAME"));
		assertTrue(Host.app().getFileStreamPath("a").exists());

		Host.stop(AudioCacheService.class);
		// Dropping the in-memory cache makes the next select read file a from storage.
		AudioCacheService.putCache("a", null);
		received.clear();

		// Selecting a file that has no cache in memory loads it and broadcasts LOADED.
		selectFile("a");
		assertEquals("a", extra(got("LOADED"), "FILENAME"));
		assertTrue(bind().isFileCached(key));
		assertEquals(path, bind().getCachedPath(key));
	}

	@Test
	public void firstSelectedFileKeepsTheEntriesGatheredBefore()
	{
		// Downloaded before any file is selected; the entry must still be found once a is
		// selected.
		String key = download("song.mp3");
		selectFile("a");
		assertTrue(bind().isFileCached(key));
	}

	@Test
	public void preloadMergesAnotherCacheFileAndDeletesIt()
	{
		selectFile("old");
		String oldKey = download("old.mp3");
		String key = download("song.mp3");
		selectFile("a");
		// song.mp3 now has an entry in both old and a, so the merge has a clash to settle.
		download("song.mp3");
		String path = bind().getCachedPath(key);
		File oldFile = Host.app().getFileStreamPath("old");
		assertTrue(oldFile.exists());

		bind().preload("old");
		// preload runs through a started intent, and the loop waits until the old file is gone
		// from storage.
		Host.run(() -> !oldFile.exists());

		AudioCacheApi api = bind();
		assertTrue(api.isFileCached(oldKey));
		// the current file's entry wins over the preloaded one
		assertEquals(path, api.getCachedPath(key));
		assertEquals("old", extra(got("LOADED"), "FILENAME"));
		// The merged file's in-memory cache is dropped as well.
		assertNull(AudioCacheService.getCache("old"));

		// a file merged away is not asked for again
		api.preload("old");
		// No intent is started for it.
		assertNull(shadowOf(Host.app()).getNextStartedService());
	}

	@Test
	public void downloadForAnotherCacheFileIsRecordedThere() throws Exception
	{
		selectFile("a");
		AudioCacheApi api = bind();
		String key = url("song.mp3");

		api.enqueueDefaultDownload(key);
		// The selection switches to b right after queuing; the finished download is still recorded
		// in a, the file selected when it was queued.
		api.selectFile("b");
		Host.run();

		assertFalse(api.containsItem(key));
		// AudioCacheMap.read loads the saved file a directly from storage.
		AudioCacheMap saved = AudioCacheMap.read(Host.app(), "a");
		assertTrue(saved.isCached(key));
		assertEquals(CacheStatus.DOWNLOADED, saved.getStatus(key));
		assertTrue(new File(saved.getPath(key)).exists());
		assertEquals(key, extra(got("DOWNLOADED"), "FROM_URI"));
	}

	@Test
	public void emptyKeyIsRefused()
	{
		// An empty key is refused at once: nothing is started and the service is not in the
		// foreground.
		assertFalse(bind().enqueueDefaultDownload(""));
		assertNull(shadowOf(Host.app()).getNextStartedService());
		assertTrue(shadowOf(Host.service(AudioCacheService.class)).isForegroundStopped());
	}
}
