/*
 * Tests the audio cache service and its helper intent services against a local HTTP server that
 * returns the body "sound", answers 404 for paths containing "missing" and text/html for .html
 * paths. Service calls only queue intents; next takes them off the app's queue and run executes
 * each intent service by hand, then drains the main looper so local broadcasts reach the receiver.
 * The receiver logs each broadcast as its action's last word plus the source uri or file, so tests
 * can check the exact order of DOWNLOADED, ALREADY_IN_CACHE, DELETED, ERROR and SAVED events.
 * AsyncTasks run inline so their results are ready at once.
 */
package com.rennonor.sholawatnabi.lengkapoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
	private static final String X = "com.rennonor.sholawatnabi.lengkapoffline.";
	private final Application app = RuntimeEnvironment.getApplication();
	private final List<String> received = new ArrayList<>();
	private final BroadcastReceiver receiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String extra = intent.getStringExtra(X + "extra.FROM_URI");
			// X plus "AudioCache.broadcast." is X.length() + 21 characters, leaving only the last
			// word such as DOWNLOADED; FROM_URI wins, otherwise the FILE extra is shown, which may
			// be null as in "SAVED null".
			received.add(intent.getAction().substring(X.length() + 21) + " " + (extra != null ? extra : intent.getStringExtra(X + "extra.FILE")));
		}
	};
	private HttpServer server;
	private String accept;
	private ServiceController<AudioCacheService> controller;

	@Before
	public void setUp() throws Exception
	{
		// Running AsyncTasks on the calling thread keeps the cache work in step with the test.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Port 0 lets the system pick a free port, which url reads back from the server's address.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			// The Accept header of the latest request is kept so a test can check what the
			// downloader asked for.
			accept = exchange.getRequestHeaders().getFirst("Accept");
			byte[] body = "sound".getBytes();
			exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
			exchange.sendResponseHeaders(path.contains("missing") ? 404 : 200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] { "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED" })
		{
			filter.addAction(X + "AudioCache.broadcast." + action);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
	}

	@After
	public void tearDown()
	{
		server.stop(0);
		if (controller != null)
		{
			controller.destroy();
		}
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
	}

	private AudioCacheService start(String cacheFile)
	{
		// The controller is kept in a field so tearDown can destroy the service after each test.
		controller = Robolectric.buildService(AudioCacheService.class).create();
		controller.get().selectCache(cacheFile);
		return controller.get();
	}

	private String url(String path)
	{
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	// hands the next intent the app started for this service on to it
	private Intent next(Class<?> service)
	{
		Intent intent;
		do
		{
			// Skips intents started for other services; if the queue runs out first, the null
			// intent throws a NullPointerException.
			intent = shadowOf(app).getNextStartedService();
		}
		while (!intent.getComponent().getClassName().equals(service.getName()));
		return intent;
	}

	private void run(Class<? extends IntentService> service, Intent intent)
	{
		// handleIntent runs the service's work synchronously, and idling the main looper then
		// delivers the local broadcasts it posted.
		Robolectric.buildIntentService(service, intent).create().handleIntent();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void downloadEndsDownloadedThenAnswersAlreadyInCacheAndDeletes() throws Exception
	{
		AudioCacheService service = start("download.dat");
		String uri = url("/track.mp3");
		// A first download of a new uri queues one FileDownloader intent; running it writes the
		// file and the status becomes DOWNLOADED.
		assertTrue(service.download(uri, false, false, null));
		run(FileDownloader.class, next(FileDownloader.class));
		File file = new File(service.getPath(uri));
		assertEquals(CacheItem.CacheStatus.DOWNLOADED, service.getItem(uri).status);
		assertTrue(service.isDownloaded(uri) && file.exists());
		assertEquals(file.getPath(), service.getCacheFilePath(service.getItem(uri).fileName));
		assertEquals("audio/*", accept);
		// Saving is a separate intent service, and running it produces the "SAVED null" broadcast.
		run(AudioCacheSaver.class, next(AudioCacheSaver.class));

		// A second download of a cached uri queues no downloader; only ALREADY_IN_CACHE is
		// broadcast once the looper idles.
		assertTrue(service.download(uri, false, false, null));
		shadowOf(Looper.getMainLooper()).idle();
		String other = url("/other.mp3");
		assertTrue(service.download(other, false, false, null));
		run(FileDownloader.class, next(FileDownloader.class));
		// After the last queued download ends the service has left the foreground.
		assertTrue(shadowOf(service).isForegroundStopped());
		run(AudioCacheSaver.class, next(AudioCacheSaver.class));
		// Loading the saved file into a fresh map shows the save reached storage.
		AudioCacheMap saved = new AudioCacheMap(10, null);
		saved.load(app, "download.dat", new SimpleCancelSignal());
		assertTrue(saved.isDownloaded(other));

		// The file stays on disk after resetItem, which is what lets syncItem mark the uri
		// downloaded again.
		service.resetItem(uri, 2);
		assertFalse(service.isDownloaded(uri));
		service.syncItem(uri);
		assertTrue(service.isDownloaded(uri));
		// With no active network the delete still goes through.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertTrue(service.deleteCache(uri));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(service.isDownloaded(uri) || file.exists());
		assertEquals(Arrays.asList("DOWNLOADED " + uri, "SAVED null", "ALREADY_IN_CACHE " + uri, "DOWNLOADED " + other, "SAVED null", "DELETED " + uri), received);
	}

	@Test
	public void failedUnacceptableAndCancelledDownloadsEndSo()
	{
		AudioCacheService service = start("errors.dat");
		// Three outcomes: a 404, an unacceptable content type and a download cancelled before it
		// runs.
		String[] uris = { url("/missing.mp3"), url("/page.html"), url("/cancelled.mp3") };
		for (String uri : uris)
		{
			service.download(uri, false, false, null);
		}
		run(FileDownloader.class, next(FileDownloader.class));
		run(FileDownloader.class, next(FileDownloader.class));
		// cancelDownload starts one more FileDownloader intent; handing it to the same instance
		// through onStartCommand before handleIntent lets that instance learn of the cancel when
		// it handles the download.
		Intent download = next(FileDownloader.class);
		service.cancelDownload(uris[2]);
		IntentServiceController<FileDownloader> downloader = Robolectric.buildIntentService(FileDownloader.class, download).create();
		downloader.get().onStartCommand(next(FileDownloader.class), 0, 2);
		downloader.handleIntent();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(CacheItem.CacheStatus.ERROR, service.getItem(uris[0]).status);
		assertEquals(CacheItem.CacheStatus.ERROR, service.getItem(uris[1]).status);
		assertEquals(CacheItem.CacheStatus.CANCELLED, service.getItem(uris[2]).status);
		for (String uri : uris)
		{
			assertFalse(service.isDownloaded(uri) || new File(service.getPath(uri)).exists());
		}
		// The cancelled download broadcasts nothing, and the two error lines show the messages
		// carried in the fallback extra.
		assertEquals(Arrays.asList("ERROR HTTP 404 Not Found", "ERROR Unacceptable type text/html; charset=utf-8"), received);

		// one that fails after the user switched to another cache file ends too
		service.download(uris[0], false, false, null);
		Intent failing = next(FileDownloader.class);
		service.selectCache("other.dat");
		run(FileDownloader.class, failing);
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void savedUpdatedAndLoadedCacheFileKeepsItsItems()
	{
		AudioCacheService service = start("saved.dat");
		// u1 has only a status, u2 a downloaded flag, an index and a path made by the cache, so
		// the round trip covers each field.
		service.setStatus("u1", CacheItem.CacheStatus.QUEUED);
		service.setDownloaded("u2", true);
		service.setItemIndex("u2", 3);
		AudioCacheMap saved = AudioCacheService.findCache("saved.dat");
		saved.setPath("u2", saved.createPath("http://host/u2.mp3"));
		// A SAVE_CACHE action makes the service start an AudioCacheSaver, which is run next.
		service.onStartCommand(new Intent(X + "AudioCache.action.SAVE_CACHE"), 0, 1);
		run(AudioCacheSaver.class, next(AudioCacheSaver.class));

		// With no map registered for saved.dat, the updater's change to u3 is checked only through
		// the file the loader reads afterwards.
		AudioCacheService.registerCache("saved.dat", null);
		run(AudioCacheUpdater.class, new Intent(X + "AudioCacheUpdater.action.SET_DOWNLOADED")
				.putExtra(X + "extra.AUDIO_CACHE_FILENAME", "saved.dat").putExtra(X + "extra.KEY", "u3")
				.putExtra(X + "extra.PATH", "/x/u3.mp3"));
		assertEquals(Arrays.asList("SAVED null", "DOWNLOADED u3"), received);

		// The loader registers a new map for the file, which is why it is a different object from
		// saved.
		Robolectric.buildIntentService(AudioCacheLoader.class, new Intent().putExtra(X + "extra.FILENAME", "saved.dat"))
				.create().handleIntent();
		AudioCacheMap loaded = AudioCacheService.findCache("saved.dat");
		assertNotSame(saved, loaded);
		for (String key : new String[] { "u1", "u2" })
		{
			CacheItem a = saved.getItem(key), b = loaded.getItem(key);
			// Items are compared through status, file name, cached flag and index joined into one
			// string.
			assertEquals(a.status + a.fileName + a.cached + a.index, b.status + b.fileName + b.cached + b.index);
		}
		assertTrue(loaded.isDownloaded("u3"));
		// The file name kept is the last segment of the path given to the updater, u3.mp3.
		assertEquals(CacheItem.CacheStatus.DOWNLOADED + "u3.mp3", loaded.getStatus("u3") + loaded.getFileName("u3"));
	}

	@Test
	public void loaderAnswersErrorForNoFileAndQueuesNoCancel()
	{
		List<Intent> got = new ArrayList<>();
		BroadcastReceiver loaderReceiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				got.add(intent);
			}
		};
		IntentFilter filter = new IntentFilter(X + "AudioCacheLoader.broadcast.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(loaderReceiver, filter);
		// An intent with no file name ends in exactly one ERROR broadcast.
		run(AudioCacheLoader.class, new Intent());
		assertEquals(1, got.size());

		// A CANCEL with nothing loading broadcasts nothing, so the count stays at one after both
		// the service's own looper and the main looper are drained.
		AudioCacheLoader loader = Robolectric.buildIntentService(AudioCacheLoader.class, null).create().get();
		loader.onStartCommand(new Intent(X + "AudioCacheLoader.action.CANCEL"), 0, 1);
		shadowOf((Looper) ReflectionHelpers.getField(loader, "mServiceLooper")).idle();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, got.size());
		LocalBroadcastManager.getInstance(app).unregisterReceiver(loaderReceiver);
	}

	@Test
	public void mergeAndDeleteFoldsOldCacheFileIn() throws Exception
	{
		AudioCacheMap old = new AudioCacheMap(10, null);
		old.setDownloaded("a", true);
		old.save(app, "old.dat", new SimpleCancelSignal());
		AudioCacheService service = start("merged.dat");
		service.setStatus("b", CacheItem.CacheStatus.QUEUED);
		// Starting the service queued a load of merged.dat; taking it off makes the next loader
		// intent the merge.
		next(AudioCacheLoader.class); // merged.dat's own load
		service.mergeAndDelete("old.dat");
		run(AudioCacheLoader.class, next(AudioCacheLoader.class));

		// After the merge the service holds both a, from the old file, and its own b, while the
		// old file and its registered map are gone.
		assertTrue(service.isDownloaded("a") && service.contains("b"));
		assertFalse(app.getFileStreamPath("old.dat").exists());
		assertNull(AudioCacheService.findCache("old.dat"));
		// A second merge of the now missing file starts no service at all.
		service.mergeAndDelete("old.dat");
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void evictionPastCapacityDeletesTheEvictedFile() throws Exception
	{
		List<String> deleted = new ArrayList<>();
		// Capacity is two, and the listener records the key and success of each eviction.
		AudioCacheMap map = new AudioCacheMap(2, (key, path, success) -> deleted.add(key + success));
		new File(map.getDirectory()).mkdirs();
		List<File> files = new ArrayList<>();
		for (String key : new String[] { "a", "b", "c" })
		{
			files.add(new File(map.createPath("http://host/" + key)));
			files.get(files.size() - 1).createNewFile();
			map.setPath(key, files.get(files.size() - 1).getPath());
			map.setDownloaded(key, true);
		}
		// Adding c pushes out a, the oldest entry, and its file is deleted with success true.
		assertFalse(map.contains("a") || files.get(0).exists());
		assertTrue(map.contains("b") && map.contains("c") && files.get(1).exists());
		assertEquals(Arrays.asList("atrue"), deleted);
	}
}
