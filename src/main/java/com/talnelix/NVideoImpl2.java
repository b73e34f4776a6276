/*
 * Plays a local file or network stream with ExoPlayer's SimpleExoPlayer and reports state,
 * duration, frame size, texture transform and errors to native code through the same native
 * callbacks as NVideoImpl. The constructor posts creation of the player, with an adaptive track
 * selector, to the main looper. load picks an HLS or extractor media source from the file
 * extension and prepares the player with it. Control methods post to that handler, so they run in
 * order after creation, and because the player handles surfaces and volume itself, no renderer
 * references are kept. Errors set a flag that makes the next playing call reload the source.
 */
package com.talnelix;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.Surface;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.video.VideoListener;

import java.io.File;
import java.io.IOException;

public class NVideoImpl2 implements Player.EventListener, VideoListener {
    private long mNativePtr = 0;
    private String mSource = "";
    /**
     * Volatile because updateFrame reads it without posting to the handler, while it is assigned
     * inside a runnable on the main looper.
     */
    private volatile SimpleExoPlayer mPlayer = null;
    private Context mContext = null;
    private SurfaceTexture mTexture = null;
    private Surface mSurface = null;

    private static final int BUFFER_SEGMENT_SIZE = 64 * 1024;
    private static final int BUFFER_SEGMENT_COUNT = 256;

    private Handler mHandler = null;
    private Object mPlayerSync = new Object();
    private boolean mNeedsReprepare = false;
    private static final int MAIN_BUFFER_SEGMENTS = 254;
    private static final int AUDIO_BUFFER_SEGMENTS = 54;
    private static final int TEXT_BUFFER_SEGMENTS = 2;
    /**
     * One bandwidth meter feeds both the adaptive track selection and the data sources, so
     * measured download throughput drives which video track is chosen.
     */
    private DefaultBandwidthMeter mBandwidthMeter = new DefaultBandwidthMeter();
    private float mLatestMatrix[] = new float[16];

    NVideoImpl2(long nativePtr, final String source, Context context) {
        mNativePtr = nativePtr;
        mSource = source;
        mContext = context;

        // The player is created and driven on the main looper
        mHandler = new Handler(mContext.getMainLooper());
        // Runnables on this handler run in posting order, so mPlayer exists before any runnable
        // posted later by playing, seekTo or setTexture uses it without a null check.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Create an adaptive track selector that uses a bandwidth meter to choose an audio and
                // video track.
                AdaptiveTrackSelection.Factory videoTrackSelectionFactory =
                        new AdaptiveTrackSelection.Factory(mBandwidthMeter);
                DefaultTrackSelector trackSelector =
                        new DefaultTrackSelector(videoTrackSelectionFactory);
                mPlayer = ExoPlayerFactory.newSimpleInstance(mContext, trackSelector);
                mPlayer.addListener(NVideoImpl2.this);
                mPlayer.addVideoListener(NVideoImpl2.this);

                load();
            }
        });
    }

    /**
     * Runs on the main looper, from the constructor's runnable and again from playing after an
     * error; each call builds a new media source and prepares the player with it.
     */
    private void load() {
        Uri uri;

        // Only these URL schemes are parsed as URIs; any other string is treated as a local file
        // path.
        if (mSource.startsWith("http://") || mSource.startsWith("https://") || mSource.startsWith("rtsp://") || mSource.startsWith("rtspu://") || mSource.startsWith("rtsps://")) {
            uri = Uri.parse(mSource);
        } else {
            uri = Uri.fromFile(new File(mSource));
        }

        boolean hls = false;
        String lastPathSegment = uri.getLastPathSegment();
        if (lastPathSegment != null)
        {
            int checkIndex = lastPathSegment.lastIndexOf(".");
            if (checkIndex >= 0)
            {
                // The suffix from the last dot is compared case-insensitively, so
                // stream/INDEX.M3U8 is HLS, movie.mp4 is not, and a segment with no dot gives -1
                // and stays non-HLS.
                hls = lastPathSegment.substring(checkIndex).equalsIgnoreCase(".m3u8");
            }
        }

        // Produces DataSource instances through which media data is loaded.
        DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(mContext,
                        Util.getUserAgent(mContext, "Velvaro"), mBandwidthMeter);
        // This is the MediaSource representing the media to be played.
        MediaSource mediaSource;
        // Both factories load through the same data source factory, which opens network and file
        // URIs alike using the fixed user agent.
        if (hls)
        {
            mediaSource = new HlsMediaSource.Factory(dataSourceFactory).createMediaSource(uri);
        }
        else
        {
            mediaSource = new ExtractorMediaSource.Factory(dataSourceFactory).createMediaSource(uri);
        }

        mPlayer.prepare(mediaSource);

        // Applies a surface that setTexture assigned before this ran; setTexture's own runnable
        // sets it again afterwards.
        if (mSurface != null) {
            mPlayer.setVideoSurface(mSurface);
        }
    }

    /**
     * Implemented in native code; each call from this class passes mNativePtr as ptr.
     */
    public native void setStatus(long ptr, int status);
    public native void setDuration(long ptr, long duration);
    public native void setFrameProperties(long ptr, int w, int h, float aspect);
    public native void setTransformationMatrix(long ptr, float[] matrix);
    public native void setErrorDetails(long ptr, boolean licensingIssue, int errorID);

    /**
     * The player is released later on the main looper, then the texture and surface it renders
     * into.
     */
    public void cleanup() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mPlayer != null) {
                    mPlayer.release();
                }
                if (mTexture != null) {
                    mTexture.release();
                }
                if (mSurface != null) {
                    mSurface.release();
                }
            }
        });
    }

    /**
     * Not posted, so it runs on the caller's thread, which must own the GL context of the texture
     * for updateTexImage. Returns 0 before the player exists, and the position in milliseconds
     * after that.
     */
    public long updateFrame() {
        if (mTexture != null) {
            mTexture.updateTexImage();
            mTexture.getTransformMatrix(mLatestMatrix);
            setTransformationMatrix(mNativePtr, mLatestMatrix);
        }
        if(mPlayer == null)
        {
            return 0;
        }
        return mPlayer.getCurrentPosition();
    }

    public void playing(final boolean playing) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // After an error the player is idle, so load builds a new media source and
                // prepares again before play is applied, and clearing the flag prevents repeat
                // reloads.
                if (mPlayer.getPlaybackState() == Player.STATE_IDLE && mNeedsReprepare) {
                    load();
                    mNeedsReprepare = false;
                }
                mPlayer.setPlayWhenReady(playing);
            }
        });
    }

    public void seekTo(final long ms) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mPlayer.seekTo(ms);
            }
        });
    }

    public void setVolume(final float l, final float r) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mPlayer != null) {
                    // Left and right are averaged into one player volume; for example, l = 0.8 and
                    // r = 0.4 give 0.6.
                    mPlayer.setVolume((l + r) * 0.5f);
                }
            }
        });
    }

    /**
     * The old texture and surface are released on the main looper once the posted setVideoSurface
     * has moved the player to the new ones.
     */
    public void setTexture(final int texture) {
        final SurfaceTexture oldTexture = mTexture;
        final Surface oldSurface = mSurface;
        // Assigned on the caller's thread, so updateFrame switches to the new texture at once.
        mTexture = new SurfaceTexture(texture);
        mSurface = new Surface(mTexture);

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // mSurface is read when the runnable runs, so if setTexture was called twice, both
                // runnables apply the newest surface.
                mPlayer.setVideoSurface(mSurface);
                if (oldTexture != null) {
                    oldTexture.release();
                }
                if (oldSurface != null) {
                    oldSurface.release();
                }
            }
        });
    }

    // EventListener implementations
    @Override
    public void onPlayerError(ExoPlaybackException error) {
        Log.e("ASG", "PLAYER ERROR");
        // InvalidResponseCodeException is a subclass of HttpDataSourceException, so it is tested
        // first to report (false, 1). Other HTTP failures give (true, 0), and any other source
        // IOException gives (false, 2).
        switch (error.type) {
            case ExoPlaybackException.TYPE_SOURCE:
                IOException sourceError = error.getSourceException();
                if (sourceError instanceof HttpDataSource.InvalidResponseCodeException) {
                    setErrorDetails(mNativePtr, false, 1);
                }
                else if (sourceError instanceof HttpDataSource.HttpDataSourceException)
                {
                    setErrorDetails(mNativePtr, true, 0);
                }
                else
                {
                    setErrorDetails(mNativePtr, false, 2);
                }
                Log.e("ASG", "TYPE_SOURCE: " + error.getSourceException().toString());
                break;
            // Renderer and unexpected errors both report (false, 2) after logging the underlying
            // exception.
            case ExoPlaybackException.TYPE_RENDERER:
                Log.e("ASG", "TYPE_RENDERER: " + error.getRendererException().toString());
                setErrorDetails(mNativePtr, false, 2);
                break;
            case ExoPlaybackException.TYPE_UNEXPECTED:
                Log.e("ASG", "TYPE_UNEXPECTED: " + error.getUnexpectedException().toString());
                setErrorDetails(mNativePtr, false, 2);
                break;
        }

        // playing reloads the source on its next call because of this flag, and status 4 is
        // reported after the details are set.
        mNeedsReprepare = true;
        setStatus(mNativePtr, 4);
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        // Ending reports 5, buffering reports 2, idle reports nothing, and ready reports the
        // duration followed by status 3 or 1.
        switch (playbackState) {
            case Player.STATE_ENDED:
                setStatus(mNativePtr, 5);
                break;
            case Player.STATE_IDLE:
                break;
            case Player.STATE_BUFFERING:
                setStatus(mNativePtr, 2);
                break;
            case Player.STATE_READY:
                if (mPlayer != null) {
                    setDuration(mNativePtr, mPlayer.getDuration());
                }

                // A change to playWhenReady while ready reaches this callback too, so pausing and
                // resuming report 1 and 3.
                if(playWhenReady)
                {
                    setStatus(mNativePtr, 3);
                }
                else
                {
                    setStatus(mNativePtr, 1);
                }
                break;
        }
    }

    // VideoListener implementation
    @Override
    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
        // The aspect is computed in float because the ratio is a float: 1280 x 720 with ratio 1.0
        // gives 1.778, and 720 x 576 with ratio 16/11 gives about 1.818.
        setFrameProperties(mNativePtr, width, height, width*pixelWidthHeightRatio/height);
    }

    /**
     * The remaining listener callbacks have empty bodies; only errors, state changes and size
     * changes are forwarded to native code.
     */
    @Override
    public void onLoadingChanged(boolean isLoading) {
    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
    }

    @Override
    public void onPositionDiscontinuity(int reason) {
    }

    @Override
    public void onRenderedFirstFrame() {
    }

    @Override
    public void onRepeatModeChanged(int repeatMode) {
    }

    @Override
    public void onSeekProcessed() {
    }

    @Override
    public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
    }

    @Override
    public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {
    }

    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
    }
}
