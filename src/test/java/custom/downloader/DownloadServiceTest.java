/*
 * Runs DownloadService against a local HTTP file server that serves a 20,000-byte random file as
 * main.zip, and collects the status broadcasts sent through LocalBroadcastManager. A batch intent
 * holds one bundle per key with url, temp and final path; the service writes into the temp file,
 * which is gone once the final file exists. Tests wait until the service stops itself with the
 * last start id, then idle the main looper so the queued broadcasts reach the receiver. The last
 * test covers Helper's formatting, free space and mirror choice.
 */
package custom.downloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import fileserver.FileServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();
    private final Context mContext = RuntimeEnvironment.getApplication();
    /**
     * Filled from seed 1, so the content is the same on every run.
     */
    private final byte[] mData = new byte[20000];
    private final List<Intent> mStatus = new ArrayList<>();
    private HttpServer mServer;

    @Before
    public void setUp() throws Exception {
        new Random(1).nextBytes(mData);
        Files.write(mFolder.newFolder("server").toPath().resolve("main.zip"), mData);
        // Batch urls are paths such as /main.zip under this server's folder.
        mServer = FileServer.start(new File(mFolder.getRoot(), "server"), 8765);
        // Local broadcasts are delivered on the main looper, so mStatus fills only when it is
        // idled.
        LocalBroadcastManager.getInstance(mContext).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                mStatus.add(intent);
            }
        }, new IntentFilter("com.my.evolution.RECEIVE_DONWLOAD_STATUS"));
    }

    @After
    public void tearDown() {
        // Frees the port for the next test.
        mServer.stop(0);
    }

    private File file(String name) {
        return new File(mFolder.getRoot(), name);
    }

    /** The batch {key, url, ...} as the game starts it; keys "a" < "b" give the order. */
    private Intent batch(String... files) {
        Bundle batch = new Bundle();
        // files alternates key and url; each key gets the temp file key.tmp and the final file key
        // in the temporary folder.
        for (int i = 0; i < files.length; i += 2) {
            Bundle bundle = new Bundle();
            bundle.putString("url", files[i + 1]);
            bundle.putString("temp", file(files[i] + ".tmp").getPath());
            bundle.putString("path", file(files[i]).getPath());
            batch.putBundle(files[i], bundle);
        }
        return new Intent(mContext, DownloadService.class).putExtras(batch);
    }

    /** Runs the batch as the game starts it and waits until it is handled. */
    private void download(boolean stop, String... files) throws Exception {
        // Only create() runs here, so stop() can be set before the command is handled.
        ServiceController<DownloadService> service = Robolectric.buildService(DownloadService.class, batch(files)).create();
        // stop is static and set before the command runs; the failure test below shows the batch
        // still starts, ending with a partial temp file.
        if (stop) DownloadService.stop();
        // Start id 1; the wait below ends when the service stops itself with that id.
        service.startCommand(0, 1);
        awaitStopped(service, 1);
    }

    /** Waits until IntentService has handled the intent of start id lastId. */
    private static void awaitStopped(ServiceController<DownloadService> service, int lastId) throws Exception {
        // Polls up to ten seconds for stopSelf with lastId, which IntentService calls once that
        // intent is handled, then idles so the broadcasts are delivered.
        long end = System.currentTimeMillis() + 10000;
        while (shadowOf(service.get()).getStopSelfId() != lastId && System.currentTimeMillis() < end) Thread.sleep(5);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** As on a device: stopSelf() with no start id destroys the service, dropping queued intents. */
    @Implements(Service.class)
    public static class DeviceShadowService extends ShadowService {
        /**
         * Calling onDestroy makes a plain stopSelf() end the service even with intents still
         * queued, so the test below passes only if the service does not end itself that way while
         * a batch is waiting.
         */
        @RealObject
        private Service mService;

        @Implementation
        @Override
        protected void stopSelf() {
            mService.onDestroy();
        }
    }

    @Test
    @Config(shadows = DeviceShadowService.class)
    public void queuedBatchRunsAfterTheFirstFinishes() throws Exception {
        // Both commands are sent before waiting, so the second batch is queued while the first
        // runs, and the wait targets start id 2.
        ServiceController<DownloadService> service = Robolectric.buildService(DownloadService.class, batch("a", "/main.zip")).create();
        service.startCommand(0, 1);
        service.withIntent(batch("b", "/main.zip")).startCommand(0, 2);
        awaitStopped(service, 2);
        // b matches the served file, so the queued batch ran in full.
        assertArrayEquals(mData, Files.readAllBytes(file("b").toPath()));
    }

    private int status(int i) {
        // A negative index counts from the end: -1 is the last status.
        return mStatus.get(i < 0 ? mStatus.size() + i : i).getIntExtra("status", 0);
    }

    @Test
    public void downloadsBatchResumingTempFile() throws Exception {
        // The 5,000 zero bytes in b.tmp are taken as already downloaded, so the download resumes
        // at byte 5000 and b keeps those zeros.
        Files.write(file("b.tmp").toPath(), new byte[5000]);
        download(false, "a", "/main.zip", "b", "/main.zip");
        assertArrayEquals(mData, Files.readAllBytes(file("a").toPath()));
        byte[] resumed = mData.clone();
        Arrays.fill(resumed, 0, 5000, (byte) 0);
        assertArrayEquals(resumed, Files.readAllBytes(file("b").toPath()));
        assertFalse(file("b.tmp").exists());
        assertEquals(DownloadService.DOWNLOAD_STATUS_IN_PROGRESS, status(0));
        // totalBytes covers the whole batch: two 20,000-byte files give 40,000.
        assertEquals(40000, mStatus.get(0).getLongExtra("totalBytes", 0));
        assertEquals(DownloadService.DOWNLOAD_STATUS_FINISHED, status(-1));
    }

    @Test
    public void failureStopsBatchAndStopHaltsIt() throws Exception {
        // A missing file fails the batch: the last status is FAILED and b is never downloaded.
        download(false, "a", "/none.zip", "b", "/main.zip");
        assertEquals(DownloadService.DOWNLOAD_STATUS_FAILED, status(-1));
        assertFalse(file("b").exists());
        mStatus.clear();
        // Stopped before the command runs: a gets no final file, a.tmp holds partial data, and
        // only in-progress statuses were sent.
        download(true, "a", "/main.zip");
        assertFalse(file("a").exists());
        assertTrue(file("a.tmp").length() > 0);
        for (Intent intent : mStatus) assertEquals(DownloadService.DOWNLOAD_STATUS_IN_PROGRESS, intent.getIntExtra("status", 0));
    }

    @Test
    public void helperFormatsAndPicksServer() {
        // 1023 stays in bytes, 1536 is 1.5 KB, and whole values show no decimals.
        assertEquals("1023 byte", Helper.bytesToHuman(1023));
        assertEquals("1.5 KB", Helper.bytesToHuman(1536));
        assertEquals("5 MB", Helper.bytesToHuman(5L << 20));
        assertEquals("3 GB", Helper.bytesToHuman(3L << 30));
        TimeZone zone = TimeZone.getDefault();
        // The default zone is switched to one with a half-hour offset and restored in finally; the
        // expected strings show the durations do not shift with the zone.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        try {
            assertEquals("45 s", Helper.timeToHuman(45000));
            // 90 seconds shows as 01 m, so parts are truncated and zero-padded, and 25 hours stays
            // 25 h rather than wrapping at a day.
            assertEquals("01 m", Helper.timeToHuman(90000));
            assertEquals("02 h", Helper.timeToHuman(2 * 3600000));
            assertEquals("25 h", Helper.timeToHuman(25 * 3600000L));
        } finally {
            TimeZone.setDefault(zone);
        }
        // 3,000,000 available blocks of BLOCK_SIZE bytes each give the expected byte count.
        ShadowStatFs.registerStats("/data", 4000000, 3000000, 3000000);
        assertEquals(3000000L * ShadowStatFs.BLOCK_SIZE, Helper.getAvailableBytes("/data"));
        // The first mirror is a closed port: the live one is picked.
        final Resources res = mContext.getResources();
        // Every getStringArray call returns the same two mirrors, whatever the id.
        Context mirrors = new ContextWrapper(mContext) {
            @Override
            public Resources getResources() {
                return new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
                    @Override
                    public String[] getStringArray(int id) {
                        return new String[] {"http://127.0.0.1:1", "http://127.0.0.1:8765"};
                    }
                };
            }
        };
        assertEquals("http://127.0.0.1:8765", Helper.getServerUrl(mirrors));
    }
}
