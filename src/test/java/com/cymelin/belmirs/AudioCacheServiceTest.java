/*
 * Each test builds AudioCacheService with Robolectric and drives it by start intents or direct
 * calls. AppHost then runs the FileDownloader the service starts, which fetches over real HTTP
 * from the local server. Every local broadcast the filter accepts lands in answers, and the checks
 * look it up by action, so answers is cleared before any step whose broadcasts must be told apart
 * from earlier ones. The server offers a complete file with a length, an HTML page, and a slow
 * stream that keeps a download running long enough to cancel.
 */
package com.cymelin.belmirs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.cymelin.belmirs.CacheItem.Status;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Runs AudioCacheService and the services it starts as Android runs them, against a small HTTP
 * server on 127.0.0.1 that serves the audio.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String EXTRA = "com.cymelin.belmirs.extra.";
    private static final String CACHE = "com.cymelin.belmirs.AudioCache.";
    private static final String DOWNLOADER = "com.cymelin.belmirs.FileDownloader.broadcast.";
    /**
     * Filled in setUp with a repeating pattern, so a truncated or shuffled copy fails
     * assertArrayEquals.
     */
    private static final byte[] AUDIO = new byte[20000];

    private final Application context = RuntimeEnvironment.getApplication();
    private final List<Intent> answers = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            answers.add(intent);
        }
    };
    /**
     * Released after the first chunk of the slow stream is flushed, so the cancel comes while the
     * download is reading.
     */
    private final CountDownLatch slowStarted = new CountDownLatch(1);
    private final AppHost host = new AppHost();
    private HttpServer server;
    private String base;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    public void setUp() throws IOException {
        for (int i = 0; i < AUDIO.length; i++) {
            AUDIO[i] = (byte) (i * 7);
        }
        // Port 0 lets the system pick a free port; base reads back the actual one.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/track.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            // The known length of 20000 bytes is sent as Content-Length.
            exchange.sendResponseHeaders(200, AUDIO.length);
            exchange.getResponseBody().write(AUDIO);
            exchange.close();
        });
        server.createContext("/page.html", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
            // Length 0 makes HttpServer use chunked encoding, so the downloader sees no content
            // length; the charset parameter exercises its media-type split.
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write("<html></html>".getBytes());
            exchange.close();
        });
        server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                // 200 chunks of 1000 bytes, 50 ms apart, take about ten seconds.
                for (int i = 0; i < 200; i++) {
                    out.write(AUDIO, 0, 1000);
                    out.flush();
                    slowStarted.countDown();
                    Thread.sleep(50);
                }
            } catch (IOException | InterruptedException e) {
                // the client went away
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();

        // Reset before registering, so the receiver joins this test's LocalBroadcastManager.
        AppHost.resetLocalBroadcasts();
        // Each AsyncTask's background work runs inline on the thread that executes it.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        IntentFilter filter = new IntentFilter();
        // Only these actions reach answers; for any other broadcast, answer returns null.
        for (String answer : new String[]{"ALREADY_IN_CACHE", "DELETED", "LOADED", "CANCELLED", "SAVED", "ERROR",
                "STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED"}) {
            filter.addAction(CACHE + "broadcast." + answer);
        }
        for (String answer : new String[]{"DOWNLOADING", "PROGRESS", "DOWNLOADED", "CANCELLED", "ERROR"}) {
            filter.addAction(DOWNLOADER + answer);
        }
        // Needed because FileDownloader's replies carry CATEGORY_DEFAULT, and an intent matches a
        // filter only if the filter lists each of its categories.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void downloadsAServedFileOnce() throws Exception {
        String uri = base + "/track.mp3";
        Intent download = new Intent(CACHE + "action.DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri);
        // Delivered straight to the service, not through startService, so AppHost handles only the
        // services this one starts.
        controller.withIntent(download).startCommand(0, 1);
        host.runStartedServices();

        assertNotNull(answer(DOWNLOADER + "DOWNLOADING"));
        assertNotNull(answer(DOWNLOADER + "PROGRESS"));
        assertNotNull(answer(CACHE + "broadcast.STATUS_CHANGE"));
        String path = answer(CACHE + "broadcast.DOWNLOADED").getStringExtra(EXTRA + "TO_PATH");
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        assertTrue(service.isCached(uri));
        assertEquals(path, service.getFilePath(uri));
        assertEquals(Status.DOWNLOADED, service.getItem(uri).status);

        answers.clear();
        // Sending the same intent again must be answered from the cache, without the downloader
        // starting a second transfer.
        controller.withIntent(download).startCommand(0, 2);
        host.runStartedServices();
        assertEquals(path, answer(CACHE + "broadcast.ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        assertEquals(null, answer(DOWNLOADER + "DOWNLOADING"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void refusesHtmlAndStopsACancelledDownload() throws Exception {
        String page = base + "/page.html";
        // The expected ERROR relies on the service itself passing text/html as an unacceptable
        // type, since the page would otherwise download.
        service.downloadFile(page);
        host.runStartedServices();
        assertNotNull(answer(DOWNLOADER + "ERROR"));
        assertEquals(Status.ERROR, service.getItem(page).status);
        assertFalse(service.isCached(page));

        String slow = base + "/slow.mp3";
        service.downloadFile(slow);
        // Hands the downloader its intent without idling its worker looper, which leaves the slow
        // transfer running on that thread while the test waits.
        host.startNextService();
        assertTrue(slowStarted.await(10, TimeUnit.SECONDS));
        service.cancelDownload(slow);
        // Delivers the CANCEL to the downloader's onStartCommand, which marks the URI while the
        // transfer is still reading, then lets the worker finish.
        host.runStartedServices();
        assertNotNull(answer(DOWNLOADER + "CANCELLED"));
        assertEquals(Status.CANCELLED, service.getItem(slow).status);
        // The partial file is deleted and the target is never created, so nothing is at the item's
        // path.
        assertFalse(new File(service.getItem(slow).path).exists());
    }

    @Test
    public void deletesACachedFile() throws Exception {
        String uri = base + "/track.mp3";
        service.downloadFile(uri);
        host.runStartedServices();
        String path = service.getFilePath(uri);

        controller.withIntent(new Intent(CACHE + "action.DELETE").putExtra(EXTRA + "FROM_URI", uri)).startCommand(0, 1);
        // Idling the main looper lets the file deletion's result come back and the DELETED
        // broadcast go out.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(path, answer(CACHE + "broadcast.DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.isCached(uri));
    }

    @Test
    public void savesTheCacheAndLoadsItInANewService() throws Exception {
        String uri = base + "/track.mp3";
        service.setCurrent("saved-cache");
        service.downloadFile(uri);
        host.runStartedServices();
        answers.clear();
        controller.withIntent(new Intent(CACHE + "action.SAVE_CACHE").putExtra(EXTRA + "FILENAME", "saved-cache"))
                .startCommand(0, 1);
        host.runStartedServices();
        assertEquals("saved-cache", answer(CACHE + "broadcast.SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(context.getFileStreamPath("saved-cache").exists());

        controller.destroy();
        host.runStartedServices();
        // Storing null for this name leaves the new service nothing in memory, so it must load the
        // file: isCached stays false until the load runs and LOADED arrives.
        AudioCacheService.putCacheMap("saved-cache", null);
        AudioCacheService next = Robolectric.buildService(AudioCacheService.class).create().get();
        next.setCurrent("saved-cache");
        assertFalse(next.isCached(uri));
        host.runStartedServices();
        assertEquals("saved-cache", answer(CACHE + "broadcast.LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(next.isCached(uri));
    }

    @Test
    public void recordsALateDownloadInTheOldCacheAndPreloadsIt() throws Exception {
        String uri = base + "/track.mp3";
        service.setCurrent("old-cache");
        // Lets whatever setCurrent started for old-cache finish before the downloads are queued.
        host.runStartedServices();
        service.downloadFile(uri);
        service.downloadFile(base + "/page.html");
        // Switching before the downloads run means the track finishes after old-cache has stopped
        // being current, so its success must be written to the old-cache file, not to the new
        // cache.
        service.setCurrent("new-cache");
        host.runStartedServices();

        assertNotNull(answer(CACHE + "broadcast.DOWNLOADED"));
        assertFalse(service.hasItem(uri));
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(AudioCacheMap.read(context, "old-cache").isDownloaded(uri));

        answers.clear();
        service.preloadCache("old-cache");
        host.runStartedServices();
        assertEquals("old-cache", answer(CACHE + "broadcast.LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(service.isCached(uri));
        // Preloading consumes the saved file.
        assertFalse(context.getFileStreamPath("old-cache").exists());
    }

    @Test
    public void dropsTheOldestItemAndItsFileWhenFull() throws Exception {
        String uri = base + "/track.mp3";
        service.downloadFile(uri);
        host.runStartedServices();
        String path = service.getFilePath(uri);

        answers.clear();
        // Adding as many new items as the default size, on top of the downloaded track, overflows
        // the cache by one: a size of 10 would give 11 items. The oldest item, the track, is then
        // evicted.
        for (int i = 0; i < AudioCacheService.getDefaultCacheSize(); i++) {
            service.setItemStatus(base + "/more" + i + ".mp3", Status.READY);
        }
        // Idling lets the eviction's file deletion report back before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(uri, answer(CACHE + "broadcast.DELETED").getStringExtra(EXTRA + "FROM_URI"));
        assertFalse(new File(path).exists());
        assertFalse(service.hasItem(uri));
    }

    /**
     * Returns the first broadcast with the given action, or null; later broadcasts with the same
     * action are ignored.
     */
    private Intent answer(String action) {
        for (Intent answer : answers) {
            if (action.equals(answer.getAction())) {
                return answer;
            }
        }
        return null;
    }
}
