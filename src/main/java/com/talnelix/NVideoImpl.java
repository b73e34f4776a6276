/*
 * Plays a local file or network stream with the ExoPlayer library and reports state, duration,
 * frame size, texture transform and errors to native code through the native callbacks below. The
 * constructor posts player creation to the main looper. load then either builds extractor
 * renderers at once or, for .m3u8 paths, lets AsyncRendererBuilder fetch the playlist and build
 * HLS renderers when it arrives. The control methods all post work to that same handler, so they
 * run in posting order after the player exists. Decoded video goes into a SurfaceTexture whose
 * Surface is handed to the video renderer, and updateFrame latches each frame and forwards its
 * transform matrix.
 */
package com.talnelix;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaCodec;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.Surface;

import com.google.android.exoplayer.DefaultLoadControl;
import com.google.android.exoplayer.ExoPlaybackException;
import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.MediaCodecSelector;
import com.google.android.exoplayer.MediaCodecTrackRenderer;
import com.google.android.exoplayer.MediaCodecVideoTrackRenderer;
import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.audio.AudioCapabilities;
import com.google.android.exoplayer.extractor.ExtractorSampleSource;
import com.google.android.exoplayer.hls.DefaultHlsTrackSelector;
import com.google.android.exoplayer.hls.HlsChunkSource;
import com.google.android.exoplayer.hls.HlsMasterPlaylist;
import com.google.android.exoplayer.hls.HlsPlaylist;
import com.google.android.exoplayer.hls.HlsPlaylistParser;
import com.google.android.exoplayer.hls.HlsSampleSource;
import com.google.android.exoplayer.hls.PtsTimestampAdjusterProvider;
import com.google.android.exoplayer.upstream.DataSource;
import com.google.android.exoplayer.upstream.DefaultAllocator;
import com.google.android.exoplayer.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer.upstream.DefaultUriDataSource;
import com.google.android.exoplayer.upstream.FileDataSource;
import com.google.android.exoplayer.upstream.HttpDataSource;
import com.google.android.exoplayer.util.ManifestFetcher;

import java.io.File;
import java.io.IOException;

public class NVideoImpl implements ExoPlayer.Listener, MediaCodecVideoTrackRenderer.EventListener {
	/**
	 * Opaque value passed back as the first argument of every native callback; this class never
	 * reads or changes it after construction.
	 */
	private long mNativePtr = 0;
	private String mSource = "";
	/**
	 * Volatile because updateFrame reads it without going through the handler, while it is
	 * assigned inside a runnable on the main looper.
	 */
	private volatile ExoPlayer mPlayer = null;
	private Context mContext = null;
	private SurfaceTexture mTexture = null;
	private Surface mSurface = null;

	/**
	 * Allocator block size of 65536 bytes; the segment counts below are multiplied by it to give
	 * buffer limits in bytes.
	 */
	private static final int BUFFER_SEGMENT_SIZE = 64 * 1024;
	/**
	 * 256 * 65536 = 16777216 bytes, the buffer limit given to the extractor sample source for
	 * non-HLS media.
	 */
	private static final int BUFFER_SEGMENT_COUNT = 256;
	private MediaCodecVideoTrackRenderer mVideoRenderer = null;
	private MediaCodecAudioTrackRenderer mAudioRenderer = null;
	/**
	 * Set only for HLS sources; cleanup cancels it so a playlist that arrives late does not
	 * prepare a released player.
	 */
	private AsyncRendererBuilder mRendererBuilder = null;
	private Handler mHandler = null;
	private Object mPlayerSync = new Object();
	/**
	 * Set by onPlayerError and consumed by playing, which rebuilds the sources once the player is
	 * idle.
	 */
	private boolean mNeedsReprepare = false;
	/**
	 * 254 * 65536 = 16646144 bytes for the HLS video sample source; AUDIO_BUFFER_SEGMENTS gives 54
	 * * 65536 = 3538944 bytes for a separate HLS audio source.
	 */
	private static final int MAIN_BUFFER_SEGMENTS = 254;
	private static final int AUDIO_BUFFER_SEGMENTS = 54;
	private static final int TEXT_BUFFER_SEGMENTS = 2;
	/**
	 * Reused for every frame's 4x4 texture transform, so updateFrame allocates nothing per frame.
	 */
	private float mLatestMatrix[] = new float[16];

	NVideoImpl(long nativePtr, final String source, Context context) {
		mNativePtr = nativePtr;
		mSource = source;
		mContext = context;

		// The player is created and driven on the main looper
		mHandler = new Handler(mContext.getMainLooper());
		// Handler runnables run in posting order, so this one creates mPlayer before any runnable
		// posted later by playing or seekTo dereferences it without a null check.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				// Sized for two renderers, matching the video and audio renderers that both
				// prepare paths pass to the player.
				mPlayer = ExoPlayer.Factory.newInstance(2);
				mPlayer.addListener(NVideoImpl.this);

				load();
			}
		});
	}

	private void load() {
		boolean hls = false;
		Uri uri;
		// Only these URL schemes are parsed as URIs; any other string, including one with a
		// different scheme, is treated as a local file path.
		if (mSource.startsWith("http://") || mSource.startsWith("https://") || mSource.startsWith("rtsp://") || mSource.startsWith("rtspu://") || mSource.startsWith("rtsps://")) {
			uri = Uri.parse(mSource);
		} else {
			uri = Uri.fromFile(new File(mSource));
		}
		// 拡張子判定
		String lastPathSegment = uri.getLastPathSegment();
		if (lastPathSegment != null)
		{
			int checkIndex = lastPathSegment.lastIndexOf(".");
			if (checkIndex >= 0)
			{
				// The suffix from the last dot is compared case-insensitively: live/index.M3U8
				// gives ".M3U8" and takes the HLS path, clip.mp4 gives ".mp4", and a name with no
				// dot gives checkIndex -1 and stays non-HLS. A query string is not part of the
				// path segment, so index.m3u8?x=1 still counts as HLS.
				hls = lastPathSegment.substring(checkIndex).equalsIgnoreCase(".m3u8");
			}
		}

		if (hls) {
			prepareHLS();
		} else {
			prepareNonHLS();
		}
	}

	/**
	 * Runs on the main looper, either from the constructor's runnable or from playing after an
	 * error, and builds new renderers each time.
	 */
	private void prepareNonHLS () {
		Uri uri;
		DataSource dataSource;
		if (mSource.startsWith("http://") || mSource.startsWith("https://") || mSource.startsWith("rtsp://") || mSource.startsWith("rtspu://") || mSource.startsWith("rtsps://")) {
			uri = Uri.parse(mSource);
			// Network schemes are read over HTTP with a fixed user agent; everything else is read
			// from the local file.
			dataSource = new DefaultHttpDataSource("Velvaro", null);
		} else {
			uri = Uri.fromFile(new File(mSource));
			dataSource = new FileDataSource();
		}
		DefaultAllocator allocator = new DefaultAllocator(BUFFER_SEGMENT_SIZE);
		// One sample source feeds both renderers, so video and audio tracks come from the same
		// extractor, capped at 16777216 bytes in 65536-byte allocations.
		ExtractorSampleSource sampleSource = new ExtractorSampleSource(uri, dataSource, allocator, BUFFER_SEGMENT_COUNT * BUFFER_SEGMENT_SIZE);

		// Renderer events such as onVideoSizeChanged are delivered to this object on mHandler.
		mVideoRenderer = new MediaCodecVideoTrackRenderer(mContext, sampleSource, MediaCodecSelector.DEFAULT, MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT, 0, mHandler, this, -1);
		mAudioRenderer = new MediaCodecAudioTrackRenderer(sampleSource, MediaCodecSelector.DEFAULT);

		mPlayer.prepare(mVideoRenderer, mAudioRenderer);

		// A new renderer starts with no surface, so the current one is sent here. This covers load
		// running again from playing after an error, and setTexture having assigned mSurface on
		// its own thread before this runnable ran.
		if (mSurface != null && mVideoRenderer != null) {
			mPlayer.sendMessage(mVideoRenderer, MediaCodecVideoTrackRenderer.MSG_SET_SURFACE, mSurface);
		}
	}

	/**
	 * Only starts the playlist load; renderers are built and the player is prepared later, in
	 * onSingleManifest.
	 */
	private void prepareHLS() {
		mRendererBuilder = new AsyncRendererBuilder(mContext, "Velvaro", mSource, this);
		mRendererBuilder.init();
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
	 * On the main looper, a pending playlist load is cancelled and the player is released, then
	 * the texture and surface it renders into; fields are not cleared, so they still hold released
	 * objects afterwards.
	 */
	public void cleanup() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				// Cancelling first means a playlist callback queued behind this runnable returns
				// without touching the released player.
				if (mRendererBuilder != null) {
					mRendererBuilder.cancel();
				}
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
	 * Not posted, so it runs on the caller's thread; updateTexImage must run on the thread whose
	 * GL context owns the texture. Returns 0 until the player exists, and the playback position in
	 * milliseconds after that.
	 */
	public long updateFrame() {
		if (mTexture != null) {
			mTexture.updateTexImage();
			// The matrix is read after updateTexImage so that it matches the frame just latched.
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
				// After an error the player is idle and still holds its old renderers, so load
				// builds fresh ones and prepares again before play is applied. Clearing the flag
				// stops a later idle state from triggering another reload.
				if (mPlayer.getPlaybackState() == ExoPlayer.STATE_IDLE && mNeedsReprepare) {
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
				if (mAudioRenderer != null) {
					// The two channel volumes are averaged into one gain; for example, l = 1.0 and
					// r = 0.0 give 0.5. If the audio renderer does not exist yet, the value is
					// dropped rather than stored.
					mPlayer.sendMessage(mAudioRenderer, MediaCodecAudioTrackRenderer.MSG_SET_VOLUME, (l + r) * 0.5f);
				}
			}
		});
	}

	/**
	 * The new surface is sent later on the main looper, or by prepare if no renderer exists yet;
	 * the old texture and surface are released there once the renderer has switched.
	 */
	public void setTexture(final int texture) {
		final SurfaceTexture oldTexture = mTexture;
		final Surface oldSurface = mSurface;
		// These are assigned on the caller's thread, so updateFrame latches from the new texture
		// straight away.
		mTexture = new SurfaceTexture(texture);
		mSurface = new Surface(mTexture);

		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mVideoRenderer != null) {
					// blockingSendMessage returns only after the renderer has switched surfaces,
					// and that is what lets the old surface and texture be released right after
					// it. mSurface is read when the runnable runs, so if setTexture was called
					// twice, both runnables send the newest surface.
					mPlayer.blockingSendMessage(mVideoRenderer, MediaCodecVideoTrackRenderer.MSG_SET_SURFACE, mSurface);
				}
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
		Throwable cause = error.getCause();
		// The cause decides the error details: an unrecognized container format gives (false, 2),
		// an HTTP error status gives (false, 1), and anything else gives (true, 0).
		if (cause instanceof ExtractorSampleSource.UnrecognizedInputFormatException) {
			setErrorDetails(mNativePtr, false, 2);
		} else if (cause instanceof HttpDataSource.InvalidResponseCodeException) {
			setErrorDetails(mNativePtr, false, 1);
		} else {
			setErrorDetails(mNativePtr, true, 0);
		}
		// playing rebuilds the sources on its next call because of this flag.
		mNeedsReprepare = true;
		setStatus(mNativePtr, 4);
	}

	@Override
	public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
		// Preparing and buffering both report status 2, idle reports nothing, and ready reports
		// the duration here and its status below.
		switch (playbackState) {
			case ExoPlayer.STATE_BUFFERING:
				setStatus(mNativePtr, 2);
				break;
			case ExoPlayer.STATE_ENDED:
				setStatus(mNativePtr, 5);
				break;
			case ExoPlayer.STATE_IDLE:
				break;
			case ExoPlayer.STATE_PREPARING:
				setStatus(mNativePtr, 2);
				break;
			case ExoPlayer.STATE_READY:
				if (mPlayer != null) {
					setDuration(mNativePtr, mPlayer.getDuration());
				}
				break;
		}
		// Ready maps to status 3 when play is requested and 1 when it is not, so toggling playing
		// while ready reports the change.
		if (playWhenReady && playbackState == ExoPlayer.STATE_READY) {
			setStatus(mNativePtr, 3);
		} else if (!playWhenReady && playbackState == ExoPlayer.STATE_READY) {
			setStatus(mNativePtr, 1);
		}
	}

	// Video size changes
	@Override
	public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
		// Display aspect is width * pixel ratio / height, computed in float because the ratio is a
		// float: 1440 x 1080 with ratio 4/3 gives 1920 / 1080 ≈ 1.778. A height of 0 yields
		// Infinity or NaN instead of throwing.
		setFrameProperties(mNativePtr, width, height, width*pixelWidthHeightRatio/height);
	}

	//MediaCodecVideoTrackRenderer.EventListener
	@Override
	public void onDecoderInitializationError(MediaCodecTrackRenderer.DecoderInitializationException e) {
	}

	/**
	 * These renderer and player callbacks have empty bodies; only errors, state changes and size
	 * changes are forwarded.
	 */
	@Override
	public void onCryptoError(MediaCodec.CryptoException e) {
	}

	@Override
	public void onDecoderInitialized(String decoderName, long elapsedRealtimeMs, long initializationDurationMs) {
	}

	@Override
	public void onDroppedFrames(int count, long elapsedMs) {
	}

	@Override
	public void onPlayWhenReadyCommitted() {
	}

	@Override
	public void onDrawnToSurface(Surface surface) {
	}

	//Manifest Fetcher
	public void onManifestError() {
		// Reports status 4 but sets no error details and leaves mNeedsReprepare false, so a later
		// playing call does not retry the playlist load.
		Log.e("ASG", "MANIFEST ERROR");
		setStatus(mNativePtr, 4);
	}

	/**
	 * Fetches the HLS playlist once and, when it arrives, builds the video and audio renderers and
	 * prepares the owning player. It writes the player's fields directly, so it relies on running
	 * on the same main looper as the player's posted runnables.
	 */
	private static final class AsyncRendererBuilder implements ManifestFetcher.ManifestCallback<HlsPlaylist> {
		private final String userAgent;
		private final ManifestFetcher<HlsPlaylist> playlistFetcher;
		private final Context context;
		private final NVideoImpl player;
		/**
		 * Written by cleanup's runnable and read by the callbacks, and both run on the main looper
		 * because init passes that looper to singleLoad.
		 */
		private boolean canceled;

		public AsyncRendererBuilder(Context context, String userAgent, String contentId, NVideoImpl player) {
			this.context = context;
			this.userAgent = userAgent;
			this.player = player;

			HlsPlaylistParser parser = new HlsPlaylistParser();
			playlistFetcher = new ManifestFetcher<HlsPlaylist>(contentId, new DefaultUriDataSource(context, userAgent), parser);
		}

		public void init() {
			playlistFetcher.singleLoad(player.mHandler.getLooper(), this);
		}

		public void cancel() {
			canceled = true;
		}

		@Override
		public void onSingleManifestError(IOException e) {
			// A cancelled builder reports nothing, so a failure that arrives after cleanup sets no
			// error status.
			if (canceled) {
				return;
			}
			player.onManifestError();
		}

		@Override
		public void onSingleManifest(HlsPlaylist manifest) {
			// Returns before building anything, so a released player is never prepared.
			if (canceled) {
				return;
			}
			Handler mainHandler = player.mHandler;

			DefaultAllocator allocator = new DefaultAllocator(BUFFER_SEGMENT_SIZE);
			// The allocator and load control are shared by the video and audio sample sources, so
			// both draw from one buffer pool. The timestamp adjuster provider is shared too, so
			// both chunk sources use the same adjusters.
			DefaultLoadControl loadControl = new DefaultLoadControl(allocator);
			PtsTimestampAdjusterProvider adjusterProvider = new PtsTimestampAdjusterProvider();

			boolean haveSubtitles = false;
			boolean haveAudios = false;
			// Only a master playlist can list separate audio renditions; for a media playlist
			// haveAudios stays false and audio is read from the video sample source.
			if (manifest instanceof HlsMasterPlaylist) {
				HlsMasterPlaylist masterPlaylist = (HlsMasterPlaylist) manifest;
				haveSubtitles = !masterPlaylist.subtitles.isEmpty();
				haveAudios = !masterPlaylist.audios.isEmpty();
			}

			// Build the video renderer.
			DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();

			// The shared bandwidth meter measures these downloads, and the default track selector
			// and chunk source use it when choosing variants.
			DefaultUriDataSource videoDataSource = new DefaultUriDataSource(context, bandwidthMeter, userAgent);
			HlsChunkSource videoChunkSource = new HlsChunkSource(true, videoDataSource, manifest, DefaultHlsTrackSelector.newDefaultInstance(context), bandwidthMeter, adjusterProvider);

			HlsSampleSource videoSampleSource = new HlsSampleSource(videoChunkSource, loadControl, MAIN_BUFFER_SEGMENTS * BUFFER_SEGMENT_SIZE, mainHandler, null, 0);

			player.mVideoRenderer = new MediaCodecVideoTrackRenderer(context, videoSampleSource, MediaCodecSelector.DEFAULT, MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT,
					5000, mainHandler, player, 50);

			if (haveAudios) {
				DefaultUriDataSource audioDataSource = new DefaultUriDataSource(context, bandwidthMeter, userAgent);
				HlsChunkSource audioChunkSource = new HlsChunkSource(false, audioDataSource, manifest,
						DefaultHlsTrackSelector.newAudioInstance(), bandwidthMeter, adjusterProvider);

				HlsSampleSource audioSampleSource = new HlsSampleSource(audioChunkSource, loadControl, AUDIO_BUFFER_SEGMENTS * BUFFER_SEGMENT_SIZE, mainHandler, null, 0);

				// With separate renditions the audio renderer is given both sample sources and
				// takes its audio track from either one.
				player.mAudioRenderer = new MediaCodecAudioTrackRenderer(new SampleSource[]{videoSampleSource, audioSampleSource}, MediaCodecSelector.DEFAULT, null, true, player.mHandler, null, AudioCapabilities.getCapabilities(context), AudioManager.STREAM_MUSIC);

			} else {
				player.mAudioRenderer = new MediaCodecAudioTrackRenderer(videoSampleSource, MediaCodecSelector.DEFAULT, null, true, player.mHandler, null, AudioCapabilities.getCapabilities(context), AudioManager.STREAM_MUSIC);
			}

			player.mPlayer.prepare(player.mVideoRenderer, player.mAudioRenderer);

			// If setTexture ran while the playlist was loading, its message was skipped because no
			// renderer existed, so the current surface is sent now.
			if (player.mSurface != null) {
				player.mPlayer.sendMessage(player.mVideoRenderer, MediaCodecVideoTrackRenderer.MSG_SET_SURFACE, player.mSurface);
			}
		}
	}

}
