/*
 * Robolectric tests of VideoDialog's playback. They cover where the video comes from, pausing and
 * resuming, ending on a touch or a key, calling the completion listener once, and showing
 * subtitles at the right times. Each test shows the dialog through show, then drives the video
 * view's shadow by hand, since Robolectric plays nothing itself.
 */
package com.my.evolution;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowVideoView;

import java.time.Duration;
import java.util.HashMap;
import java.util.TreeMap;

@RunWith(RobolectricTestRunner.class)
public class VideoDialogTest {
    /**
     * Counts how many times the completion listener ran; JUnit makes a new instance for each test,
     * so it starts at 0.
     */
    private int mCompleted;

    /** Shows the dialog from a plain activity and lets the video be prepared. */
    private VideoDialog show(boolean useSingleApk, TreeMap subtitles) {
        // Runs any AsyncTask work at once on the calling thread instead of queueing it.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        VideoDialog dialog = new VideoDialog(activity, mp -> mCompleted++, useSingleApk, "intro", subtitles, 0);
        dialog.show();
        shadowOf(Looper.getMainLooper()).idle();
        // Nothing in the shadow prepares a video, so the test fires the prepared listener itself;
        // the next line checks that this starts playback.
        video(dialog).getOnPreparedListener().onPrepared(null);
        assertEquals(ShadowVideoView.START, video(dialog).getCurrentVideoState());
        return dialog;
    }

    private static ShadowVideoView video(VideoDialog dialog) {
        return shadowOf(dialog.mVideoView);
    }

    private static String subtitleAt(VideoDialog dialog, int millis) {
        dialog.mVideoView.seekTo(millis);
        // Advances the main looper's clock by 100 ms, so delayed work posted there runs before the
        // text is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return dialog.mSubtitleText.getText().toString();
    }

    /**
     * Builds one subtitle entry: its text and, under timeEnd, when it stops showing; its start is
     * its key in the TreeMap.
     */
    private static HashMap subtitle(String text, int timeEnd) {
        HashMap subtitle = new HashMap();
        subtitle.put("text", text);
        subtitle.put("timeEnd", timeEnd);
        return subtitle;
    }

    @Test
    public void playsRawResourcePausesResumesAndEndsOnTouch() {
        VideoDialog dialog = show(true, null);
        int id = dialog.getContext().getResources().getIdentifier("intro", "raw", "com.my.evolution");
        assertEquals("android.resource://com.my.evolution/" + id, video(dialog).getVideoURIString());
        dialog.pauseVideoPlayback();
        assertEquals(ShadowVideoView.PAUSE, video(dialog).getCurrentVideoState());
        dialog.resumeVideoPlayback();
        assertEquals(ShadowVideoView.START, video(dialog).getCurrentVideoState());
        long now = SystemClock.uptimeMillis();
        // Down then up make one tap; the single completion checked below shows the tap ends the
        // video only once.
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            dialog.mVideoView.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 1, 1, 0));
        }
        assertEquals(ShadowVideoView.STOP, video(dialog).getCurrentVideoState());
        assertEquals(1, mCompleted);
    }

    @Test
    public void playsFromProviderWithSubtitlesAndEndsOnKey() {
        TreeMap<Integer, HashMap> subtitles = new TreeMap<>();
        subtitles.put(1, subtitle("Hello", 3));
        subtitles.put(4, subtitle("Bye", 6));
        VideoDialog dialog = show(false, subtitles);
        assertEquals("content://com.my.evolution.zipfilecontentprovider/video/intro.mp4", video(dialog).getVideoURIString());
        // The assertions show that start keys and timeEnd are seconds, with the start inclusive
        // and the end exclusive: 2999 ms shows Hello, 3000 ms shows nothing, and 4000 ms shows
        // Bye.
        assertEquals("", subtitleAt(dialog, 500));
        assertEquals("Hello", subtitleAt(dialog, 2999));
        assertEquals("", subtitleAt(dialog, 3000));
        assertEquals("Bye", subtitleAt(dialog, 4000));
        dialog.mVideoView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(ShadowVideoView.STOP, video(dialog).getCurrentVideoState());
        assertEquals(1, mCompleted);
    }

    @Test
    public void subtitlesStopAtNaturalEndAndOnDismiss() {
        TreeMap<Integer, HashMap> subtitles = new TreeMap<>();
        subtitles.put(1, subtitle("Hello", 3));
        VideoDialog dialog = show(false, subtitles);
        // Fires the natural end by hand; afterwards, a time inside Hello's span shows no text, so
        // subtitle updates have stopped.
        video(dialog).getOnCompletionListener().onCompletion(null);
        assertEquals(1, mCompleted);
        assertEquals("", subtitleAt(dialog, 1000));
        // A second dialog, dismissed instead of finished, must stop its subtitles too.
        dialog = show(false, subtitles);
        dialog.dismiss();
        assertEquals("", subtitleAt(dialog, 1000));
    }
}
