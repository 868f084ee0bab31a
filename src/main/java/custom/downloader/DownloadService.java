/*
 * Downloads a batch of files described by an intent whose extras hold one nested bundle per file,
 * each with "url", "temp" and "path" strings, and reports status through local broadcasts.
 * onHandleIntent resets the per-batch state, picks a server base URL through Helper.getServerUrl,
 * then makes two passes over the bundles. The first pass measures every file so the overall size
 * is known. The second downloads each file into its temp file and renames it to its path once
 * complete. Byte counts summed across files go to reportProgress, which throttles calls to
 * updateProgress, and the first failure or stop request ends the batch.
 */
package custom.downloader;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

public class DownloadService extends IntentService {
    /**
     * Values of the "status" extra: finished after the whole batch, in-progress together with the
     * progress extras, failed after the first file that could not be completed.
     */
    public static final int DOWNLOAD_STATUS_FINISHED = 8344;
    public static final int DOWNLOAD_STATUS_IN_PROGRESS = 8345;
    public static final int DOWNLOAD_STATUS_FAILED = 8346;

    public static boolean isRunning() {
        return mIsRunning;
    }

    /**
     * Only raises the flag; the read loop checks it after each chunk, so the partial temp file
     * stays on disk and a later run resumes it with a Range request. onCreate clears the flag, so
     * a request made before the service starts has no effect.
     */
    public static void stop() {
        mIsStop = true;
    }

    private static String TAG = "EvoDownloadService";

    private static Boolean mIsRunning = false;
    private static volatile Boolean mIsStop = false;

    /**
     * Throttling state for reportProgress: batch byte count and wall-clock time of the last
     * broadcast update.
     */
    private long mBytesNotified = 0;
    private long mTimeLastNotification = 0;

    /**
     * Weight of the newest speed sample in the moving average; with an average of 100 bytes/ms and
     * a new sample of 200, the result is 0.05*200 + 0.95*100 = 105.
     */
    private static float      SMOOTHING_FACTOR   = 0.05f;
    private static long       MIN_PROGRESS_STEP  = 4096;       // 4 kB
    private static long       MIN_PROGRESS_TIME  = 500;        // 0.5 s

    /**
     * Uptime and batch byte count of the previous updateProgress call, used to turn the next call
     * into a speed sample in bytes per millisecond.
     */
    private long              mMillisecondsAtSample   = 0;
    private float             mAverageDownloadSpeed   = 0.0f;
    private long              mBytesAtSample          = 0;
    /**
     * Per-file sizes from the first pass, summed once by getTotalBytes(); an entry is -1 when the
     * size could not be learned.
     */
    private ArrayList<Integer> mTotalBytesList        = new ArrayList<Integer>();
    private long              mTotalBytes             = 0;
    /**
     * Bytes counted across the whole batch, including the bytes already present in resumed temp
     * files.
     */
    private long              mTotalLoadedBytes       = 0;
    private String            mServerUrl              = "";

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "Service Started.");
        mIsRunning = true;
        mIsStop = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "Service Stopped.");
        mIsRunning = false;
    }

    public DownloadService() {
        super("DownloadService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d(TAG, "get intent");
        // The same service instance can handle several intents in turn, so every counter, and the
        // cached total in particular, is cleared before a new batch.
        mTotalBytesList.clear();
        mMillisecondsAtSample   = 0;
        mAverageDownloadSpeed   = 0.0f;
        mBytesAtSample          = 0;
        mTotalBytes             = 0;
        mTotalLoadedBytes       = 0;
        mBytesNotified          = 0;
        mTimeLastNotification   = 0;
        mServerUrl              = Helper.getServerUrl(this);

        Bundle bundleWrapper = intent.getExtras();

        for (String key : bundleWrapper.keySet()) {
            Bundle bundle = bundleWrapper.getBundle(key);
            // A file already present counts with its on-disk length, so the batch total matches
            // what the progress count will reach.
            mTotalBytesList.add((int) getTotalBytes(bundle));
        }

        int last = 0;

        for (String key : bundleWrapper.keySet()) {
            Bundle bundle = bundleWrapper.getBundle(key);

            // download has already broadcast the failure and called stopSelf, or has stopped on
            // request, so the rest of the batch is skipped.
            if (!download(bundle, last))
                return;

            last++;
        }

        Log.d(TAG, "completed");
        sendStatus(DOWNLOAD_STATUS_FINISHED);
        // IntentService stops itself once no intent is left, so a queued batch still runs.
    }

    /**
     * Sums the per-file sizes once and caches the result in mTotalBytes; the sum is recomputed
     * only while it is zero.
     */
    private long getTotalBytes() {
        if (mTotalBytes == 0) for (int i = 0; i < mTotalBytesList.size(); i++)
            mTotalBytes += mTotalBytesList.get(i);
        return mTotalBytes;
    }

    /**
     * Issues the same request that download will make, so the size agrees with it. With a temp
     * file the request asks only for the missing bytes; if the answer carries Content-Range, the
     * temp length is added back, e.g. 3000 stored plus 7000 remaining gives 10000. Any exception
     * leaves the result at -1.
     */
    private long getTotalBytes(Bundle bundle) {
        String url      = mServerUrl + bundle.getString("url");
        String temp     = bundle.getString("temp");
        String path     = bundle.getString("path");
        File file       = new File(path);
        long totalSize  = -1;

        if (file.exists() && file.length() > 0) {
            totalSize = file.length();
        } else {
            try {
                File temp_file          = new File(temp);
                URL input_url           = new URL(url);
                URLConnection connection= input_url.openConnection();

                // Requests an uncompressed body, so Content-Length equals the number of bytes read
                // and written to disk.
                connection.setRequestProperty("Accept-Encoding", "identity");

                if (temp_file.exists()) {
                    Log.d(TAG, "temp file exists");
                    connection.setRequestProperty("Range", "bytes=" + temp_file.length() + "-");
                }

                connection.connect();
                totalSize = connection.getContentLength();

                if (temp_file.exists())
                    if (connection.getHeaderField("Content-Range") != null)
                        totalSize = (int) (totalSize + temp_file.length());
            } catch (Exception e) {
            }
        }

        return totalSize;
    }

    /**
     * Returns true when the file was already present or has just been completed. Returns false
     * after a stop request or after a failure, and a failure also broadcasts FAILED and stops the
     * service.
     */
    private Boolean download(Bundle bundle, int current_iteration) {
        String url              = mServerUrl + bundle.getString("url");
        String temp             = bundle.getString("temp");
        String path             = bundle.getString("path");
        File file               = new File(path);
        long loadedBytes        = 0;
        Boolean isDownloadError = false;

        // A non-empty file at the final path counts as done, and no request is made.
        if (file.exists() && file.length() > 0) {
            // Already downloaded: discard any leftover partial file.
            File tempFile = new File(temp);
            if (tempFile.exists())
                tempFile.delete();
        } else {
            try {
                int totalBytes              = 0;
                File tempFile               = new File(temp);
                URL input_url               = new URL(url);
                URLConnection connection    = input_url.openConnection();
                OutputStream output         = null;
                InputStream input           = null;

                connection.setRequestProperty("Accept-Encoding", "identity");

                if (tempFile.exists()) {
                    Log.d(TAG, "temp file exists");
                    connection.setRequestProperty("Range", "bytes=" + tempFile.length() + "-");
                }

                connection.connect();
                totalBytes = connection.getContentLength();

                input = new BufferedInputStream(connection.getInputStream());

                if (tempFile.exists()) {
                    Log.d(TAG, "temp file exists");

                    // Content-Range means the server honoured the Range request, so the stored
                    // bytes are kept and appended to. Otherwise the server sent the whole body and
                    // the temp file is truncated and rewritten.
                    if (connection.getHeaderField("Content-Range") != null) {
                        loadedBytes = tempFile.length();
                        totalBytes = (int) (totalBytes + loadedBytes);
                        mTotalLoadedBytes += loadedBytes;

                        Log.d(TAG, "temp file resume loading");
                        output = new FileOutputStream(temp, true);
                    } else {
                        Log.d(TAG, "temp file start again loading");
                        output = new FileOutputStream(temp);
                    }
                } else {
                    Log.d(TAG, "temp file create new");
                    output = new FileOutputStream(temp);
                }

                byte data[] = new byte[8192];
                int count;

                try {
                    while ((count = input.read(data)) != -1) {
                        loadedBytes             += count;
                        mTotalLoadedBytes       += count;
                        output.write(data, 0, count);

                        reportProgress(mTotalLoadedBytes);

                        // Checked after the chunk is written, so the temp file holds exactly the
                        // bytes received and its length is a valid resume offset.
                        if (mIsStop) {
                            this.stopSelf();
                            return false;
                        }
                    }

                    output.flush();
                } finally {
                    // Also when stopped or when a read or write fails.
                    output.close();
                    input.close();
                }

                File newTempFile = new File(temp);
                // Resumed bytes count in both loadedBytes and totalBytes, e.g. 3000 stored plus
                // 7000 read equals 3000 plus a Content-Length of 7000. On a mismatch the temp file
                // is deleted, so the next attempt starts from zero instead of resuming corrupt
                // data.
                if (loadedBytes == totalBytes && newTempFile.exists() && newTempFile.length() > 0)
                    newTempFile.renameTo(file);
                else {
                    if (newTempFile.exists())
                        newTempFile.delete();
                    isDownloadError = true;
                }
            } catch (IOException e) {
                e.printStackTrace();
                isDownloadError = true;
                Log.d(TAG, "error");
            }
        }

        if (isDownloadError) {
            sendStatus(DOWNLOAD_STATUS_FAILED);
            stopSelf();
            return false;
        }

        return true;
    }

    private void reportProgress(long bytesRead) {
        // Limit how often progress updates are sent.
        long now = System.currentTimeMillis();
        // Both limits must be passed: more than 4096 new bytes and more than 500 ms since the last
        // update. The first chunk of 8192 bytes qualifies at once, because the stored time starts
        // at 0.
        if (bytesRead - mBytesNotified > MIN_PROGRESS_STEP &&
                now - mTimeLastNotification > MIN_PROGRESS_TIME) {
            mBytesNotified = bytesRead;
            mTimeLastNotification = now;
            updateProgress(bytesRead);
        }
    }

    private void sendStatus(int status) {
        Intent intent = new Intent("com.my.evolution.RECEIVE_DONWLOAD_STATUS");
        intent.putExtra("status", status);

        // Local broadcasts reach only receivers registered in this app's process.
        LocalBroadcastManager.getInstance(DownloadService.this).sendBroadcast(intent);
    }

    private void sendStatus(int status, int progress, long loadedBytes, long totalBytes, long timeRemaining, float speed) {
        Intent intent = new Intent("com.my.evolution.RECEIVE_DONWLOAD_STATUS");
        intent.putExtra("status", status);
        intent.putExtra("progress", progress);
        intent.putExtra("loadedBytes", loadedBytes);
        intent.putExtra("totalBytes", totalBytes);
        intent.putExtra("timeRemaining", timeRemaining);
        intent.putExtra("speed", speed);

        LocalBroadcastManager.getInstance(DownloadService.this).sendBroadcast(intent);
    }

    /**
     * The first call only records a sample and sends a remaining time of -1 and a speed of 0.
     * Later calls turn the bytes per millisecond since the previous call into a smoothed speed;
     * e.g. 50,000 bytes in 500 ms gives 100 bytes/ms, and 1,000,000 bytes left then gives 10,000
     * ms.
     */
    public void updateProgress(long currentBytes) {
        long timeRemaining = -1;
        long millisecondsNow = SystemClock.uptimeMillis();

        if (0 != mMillisecondsAtSample) {
            long elapsedMilliseconds = millisecondsNow - mMillisecondsAtSample;
            float bytesDelta = (float)(currentBytes - mBytesAtSample);
            float downloadSpeed = bytesDelta / elapsedMilliseconds;

            if (0 != mAverageDownloadSpeed) {
                mAverageDownloadSpeed = SMOOTHING_FACTOR * downloadSpeed +
                        (1.0f - SMOOTHING_FACTOR) * mAverageDownloadSpeed;
            } else {
                mAverageDownloadSpeed = downloadSpeed;
            }

            long bytesRemaining = getTotalBytes() - currentBytes;

            timeRemaining = (long)((float)bytesRemaining / mAverageDownloadSpeed);
        }

        mMillisecondsAtSample = millisecondsNow;
        mBytesAtSample = currentBytes;
        // The percentage uses integer division, e.g. 250,000 of 1,000,000 bytes gives 25.
        sendStatus(DOWNLOAD_STATUS_IN_PROGRESS,
                (int) (100 * mBytesAtSample / getTotalBytes()),
                mBytesAtSample,
                getTotalBytes(),
                timeRemaining,
                mAverageDownloadSpeed);
    }
}
