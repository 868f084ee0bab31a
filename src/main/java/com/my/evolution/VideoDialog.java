/*
 * Plays one video in a full-screen dialog, with optional timed subtitles. onCreate picks a
 * raw-resource URI or a content-provider URI, wires the listeners and runs StartVideoTask. That
 * task shows a progress dialog, hands the URI to the view on the UI thread and starts playback
 * once the player is prepared. Subtitles come from a TreeMap keyed by start second and are polled
 * every 100 ms while the dialog is started. The view's any-event callback ends playback early and
 * reports completion with a null player; natural completion reports it with the real player.
 */
package com.my.evolution;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import global.utility.AppUtility;
import global.utility.CustomVideoView;
import global.utility.ZipFileContentProvider;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TreeMap;

public class VideoDialog extends Dialog {
    
    private static final String TAG = "VideoDialog";
    private static final boolean DEBUG = false;

    Timer mTimer;
    
    Activity mActivity; 
    MediaPlayer.OnCompletionListener mCompletion;  
    boolean mUseSingleApk;    
    String mVideoId;
    CustomVideoView mVideoView;
    StartVideoTask mStartTask;

    /**
     * Maps a start second (Integer) to a map holding an Integer "timeEnd" in seconds and a String
     * "text". A null or empty map shows no subtitles.
     */
    TreeMap mSubtitles;
    TextView mSubtitleText;
    int mRotation;
    /**
     * Entry currently on screen, or null when no subtitle is shown.
     */
    HashMap mCurSubtitle;

    // Periodically refresh the shown subtitle
    private Handler mSubtitlesTimer = new Handler();
    /**
     * Reposts itself every 100 ms for as long as it runs; the any-event listener, natural
     * completion and the dialog's stop remove it, and the dialog's start posts it again.
     */
    private Runnable mSubtitlesTask = new Runnable() {
        @Override
        public void run() {
            // runOnUiThread runs setupSubtitle at once when already on the UI thread and posts it
            // there otherwise, so the TextView is only touched from that thread.
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                   setupSubtitle();
                }
            });
            mSubtitlesTimer.postDelayed(this, 100);
        }
    };

    public VideoDialog(Activity activity, MediaPlayer.OnCompletionListener completion, boolean useSingleApk, String videoId, TreeMap subtitles, int rotation) {
        // The theme is looked up at run time by the style name "VideoScreen".
        super(activity, AppUtility.getResourceIdentifier(activity, "VideoScreen", "style"));
        mActivity = activity;
        mCompletion = completion;
        mUseSingleApk = useSingleApk;
        mVideoId = videoId;
        mSubtitles = subtitles;
        mRotation = rotation;
    }
    
    private int getElapsedPlaybackSeconds() {
        // Whole seconds, truncated: a position of 7999 ms gives 7.
        return mVideoView.getCurrentPosition() / 1000;
    }
    
    private static String makeExternalContentUri(Context context, String videoId) {
        String authority = new ZipFileContentProvider().getAuthority();
        return Uri.parse("content://" + authority) + "/video/" + videoId + ".mp4";
    }
    
    private static String makeResourceUri(Context context, String videoId) {
        int resourceId = AppUtility.getResourceIdentifier(context, videoId, "raw");
        return "android.resource://" + context.getPackageName() + "/" + resourceId;
    }
    
    private static String resolveVideoFileName(String videoId) {
        return videoId;
    }
        
    private void setupSubtitle() {
        if (mSubtitleText != null) {
            int time = getElapsedPlaybackSeconds();

            // check to end subtitle
            if (mCurSubtitle != null && time >= ((Integer) mCurSubtitle.get("timeEnd")).intValue()) {
                mSubtitleText.setText("");
                mCurSubtitle = null;
            }
            // begin subtitle if not have any active subtitle
            if (mSubtitles != null && mSubtitles.size() > 0 && mCurSubtitle == null) {
                @SuppressWarnings("unchecked")        
                Map.Entry<Integer, HashMap> e = null;
                try{
                    // floorEntry returns the latest subtitle starting at or before now. Example:
                    // entries at 5 (end 8) and 10 (end 12). At second 6, entry 5 is shown. At 8 it
                    // is cleared and entry 5 is found again, but 8 is not below 8, so nothing
                    // shows until 10.
                    e = mSubtitles.floorEntry(new Integer(time));
                }
                catch (NoSuchMethodError ne) {
                    // On a runtime whose TreeMap lacks floorEntry, the error is logged and e stays
                    // null, so no subtitle appears.
                    Log.w(TAG, "TreeMap.floorEntry method not found");
                }
                if (e != null && time < ((Integer) e.getValue().get("timeEnd")).intValue()) {
                    mCurSubtitle = e.getValue();
                    mSubtitleText.setText((String) mCurSubtitle.get("text"));
                }
            }
        }
    }

    /**
     * The NewApi suppression covers the KitKat-only flags, which are applied only behind the
     * version check below.
     */
    @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle savedInstances) {
        super.onCreate(savedInstances);   
        String videoFileName = resolveVideoFileName(mVideoId);
        String videoUri =  "";
        // The single-package build plays a bundled raw resource; otherwise the video is read
        // through the content provider.
        if (mUseSingleApk) {
            videoUri = makeResourceUri(mActivity, videoFileName);
        } else {
            videoUri = makeExternalContentUri(mActivity, videoFileName);
        }
        Log.i(TAG, "videoUri: " + videoUri);
        int videoplayerId = AppUtility.getResourceIdentifier(mActivity, "videoplayer", "layout");
        setContentView(videoplayerId);

        // Load video
        mVideoView = findViewById(AppUtility.getResourceIdentifier(mActivity, "video", "id"));

        // Ends playback early. cancel(false) does not interrupt the task but makes the prepared
        // callback skip starting. Polling stops, and the caller's completion listener receives
        // null instead of a player, so it must accept null.
        mVideoView.setAnyEventListener(new CustomVideoView.AnyEventListener() {
            @Override
            public void onEvent() {
                Log.i(TAG, "AnyEventListener.onEvent");
                mStartTask.cancel(false);
                mSubtitlesTimer.removeCallbacks(mSubtitlesTask);
                mVideoView.stopPlayback();
                mCompletion.onCompletion(null);
                mStartTask.hideProgress();
            }
        });
        // prepare subtitle text
        mSubtitleText = findViewById(AppUtility.getResourceIdentifier(mActivity, "videosubtitle", "id"));
        // Fills the subtitle once before the first timed poll.
        setupSubtitle();
        // onStart runs after onCreate when the dialog is shown and removes this post before
        // reposting, so only one copy stays pending.
        mSubtitlesTimer.postDelayed(mSubtitlesTask, 100);

        mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Polling stops before completion is forwarded, so no subtitle update runs after
                // the caller is told playback ended.
                mSubtitlesTimer.removeCallbacks(mSubtitlesTask);
                mCompletion.onCompletion(mp);
            }
        });

        mStartTask = new StartVideoTask();
        // The URI string goes to the task, which parses it and returns it to the UI thread.
        mStartTask.execute(videoUri);
        int systemUiFlags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION  |
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | 
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | 
                    View.SYSTEM_UI_FLAG_FULLSCREEN;
        // IMMERSIVE_STICKY exists from API 19, so the flags are applied only on KitKat or later.
        // Older versions keep the default bars.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {             
            this.getWindow().getDecorView().setSystemUiVisibility(systemUiFlags);  
        }
    }    
    
    /**
     * A dialog shown again after a dismissal polls again.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // Removing first keeps a single pending copy, because onCreate has already posted one
        // before the first onStart.
        mSubtitlesTimer.removeCallbacks(mSubtitlesTask);
        mSubtitlesTimer.postDelayed(mSubtitlesTask, 100);
    }

    /**
     * A dismissed dialog polls no more subtitles.
     */
    @Override
    protected void onStop() {
        super.onStop();
        mSubtitlesTimer.removeCallbacks(mSubtitlesTask);
    }

    /**
     * Does nothing until onCreate has created the view; the same holds for resume.
     */
    public void pauseVideoPlayback() {
        if (mVideoView!=null) {
            mVideoView.pause();
        }
    }
    
    public void resumeVideoPlayback() {
        if (mVideoView!=null) {
            mVideoView.start();
        }
    }
    
    /**
     * doInBackground only parses the URI. publishProgress moves it to onProgressUpdate on the UI
     * thread, where the view is configured. The progress dialog stays up from onPreExecute until
     * the player is prepared, the task is cancelled, or the any-event callback hides it.
     */
    public class StartVideoTask extends AsyncTask<String, Uri, Void> {
        /**
         * Built when the task is constructed in onCreate, on the owning activity.
         */
        ProgressDialog mProgress = new ProgressDialog(mActivity);

        @Override
        protected Void doInBackground(String... params) {
            Log.d(TAG, "StartVideoTask.doInBackground");
            if (!isCancelled())
                publishProgress(Uri.parse(params[0]));
            return null;
        }     
        public void hideProgress() {
            mProgress.dismiss();
        }
        @Override
        protected void onCancelled() {
            Log.d(TAG, "StartVideoTask.Cancel");
            hideProgress();
            super.onCancelled();
        }        
        @Override
        protected void onPreExecute() {
            Log.d(TAG, "StartVideoTask.onPreExecute");
            // Not cancelable, so the back key cannot dismiss it; only the paths in this class do.
            mProgress.setCancelable(false);
            mProgress.show();
        }
        @Override
        protected void onProgressUpdate(Uri... values) {
            Log.d(TAG, "StartVideoTask.onProgressUpdate");
            // A cancel that arrives between the background step and this UI callback skips loading
            // the video.
            if (!isCancelled()) {
                mVideoView.setVideoURI(values[0]);
                mVideoView.requestFocus();
                mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        Log.d(TAG, "StartVideoTask: before video start, cancelled=" + isCancelled());
                        // Preparation finishes asynchronously, so a cancel from the any-event
                        // callback in the meantime leaves the video unstarted.
                        if (!isCancelled()) {
                            mVideoView.start();
                            mProgress.dismiss();
                        }                        
                    }
                });
            }
        }    
    }
}
