/*
 * Video player screen. onCreate looks up the layout, the VideoView and the spinner by resource
 * name at run time, registers this activity for the prepared, completion and error callbacks, then
 * sets the URI and starts playback. The spinner stays visible until onPrepared hides it.
 * Completion or any error finishes the activity.
 */
package com.talnelix;

import android.app.Activity;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.VideoView;

/**
 * Plays the video at the "videourl" extra full screen, with a spinner until it is prepared, and
 * closes when playback ends or fails.
 */
public class VideoDisplay extends Activity implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    private ProgressBar mProgress = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        String pkg = getPackageName();
        Resources res = getResources();
        setContentView(res.getIdentifier("ervideoview", "layout", pkg));

        VideoView videoView = (VideoView) findViewById(res.getIdentifier("erVideoView", "id", pkg));
        mProgress = (ProgressBar) findViewById(res.getIdentifier("erVideoProgress", "id", pkg));
        videoView.setOnPreparedListener(this);
        videoView.setOnCompletionListener(this);
        videoView.setOnErrorListener(this);
        videoView.setVideoURI(Uri.parse(getIntent().getStringExtra("videourl")));
        // start may be called before preparation finishes; VideoView holds off playback until the
        // player is prepared.
        videoView.start();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mProgress.setVisibility(View.GONE);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        finish();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        finish();
        // Returning true marks the error as handled, so the player does not also call
        // onCompletion.
        return true;
    }
}
