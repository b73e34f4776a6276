/*
 * Hosts a native augmented-reality scene engine inside a support-library Fragment, and is the Java
 * side that native code calls back into. onCreateView reads the fragment arguments, inflates a
 * layout found by resource name and asks the engine to initialize. The engine's callback then runs
 * begin, which does the native setup in a fixed order and adds the GL surface to the layout, plus
 * a 1x1 camera preview when Camera2 is not used. Native callbacks such as launchUrl,
 * onPackageLoaded, saveSnapshot, addContact and editText move onto the UI thread with
 * runOnUiThread, and results go back through native methods or local broadcasts. Request codes tie
 * launched activities to onActivityResult, and cached fields carry state between calls: the
 * current deep link and metadata URL, pending snapshot data, and the rescan and permission flags.
 */
package com.talnelix.AndroidSceneGraph;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.InputFilter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.talnelix.Base64;
import com.talnelix.ConfigChooser;
import com.talnelix.GifShareActivity;
import com.talnelix.JavaScriptContext;
import com.talnelix.MySurface;
import com.talnelix.PermissionsActivity;
import com.talnelix.SaveToDevice;
import com.talnelix.SharingManager;
import com.talnelix.SnapshotShareActivity;
import com.talnelix.StatsManager;
import com.talnelix.VideoDisplay;
import com.talnelix.history.HistoryActivity;
import com.talnelix.history.HistoryManager;
import com.talnelix.history.HistoryManager.HistoryType;
import com.talnelix.history.TouchEntryParam;
import com.talnelix.history.TouchEntryTask;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SceneGraph extends Fragment implements MediaPlayer.OnPreparedListener, View.OnClickListener
{
	/* Custom tabs intent extras */
	private static final String EXTRA_CUSTOM_TABS_TOOLBAR_COLOR = "android.support.customtabs.extra.TOOLBAR_COLOR";
	/**
	 * Adding the session extra, even with a null value, is what marks a VIEW intent as a custom
	 * tab request to a browser that supports them; launchUrl type 1 sets both extras.
	 */
	private static final String EXTRA_CUSTOM_TABS_SESSION = "android.support.customtabs.extra.SESSION";

	/**
	 * Result extras that HistoryActivity returns to onActivityResult: the deep link to open, and
	 * an int that is turned into a HistoryType to pick the launch method.
	 */
	public static final String EXTRA_LAUNCH_DEEP_LINK = "launchDeepLink";
	public static final String EXTRA_LAUNCH_DEEP_LINK_METHOD = "launchDeepLinkMethod";

	/* Member variables from components */
	private Activity mActivity = null;
	/**
	 * Container taken from the inflated layout; begin adds the camera preview and the GL surface
	 * to it, so it must be set before begin runs.
	 */
	private FrameLayout mLayout = null;
	/**
	 * GL surface created in begin; it is null until then, which is why the lifecycle and keyboard
	 * methods check it.
	 */
	private MySurface mSurf = null;
	private VideoView mVideoView = null;
	private SurfaceView mCameraPreview = null;

	/* Toolbar state */
	private int mDefaultBarColor = Color.rgb(0xB5, 0x19, 0x02);
	/**
	 * Colour passed to custom tabs and to the history screen.
	 */
	private int mCurrentBarColor = mDefaultBarColor;

	/* Misc state settings */
	private boolean mViewingVideo = false;
	private int mLeftMenuButtonResource = -1;
	private OnLeftMenuButton mLeftMenuButtonTarget = null;
	private OnUILoaded mUILoadedTarget = null;
	private boolean mShowHistoryButton = true;
	private boolean mShowFavoriteButton = true;
	private boolean mShowRescanButton = true;
	/**
	 * Last fullscreen state applied by updateFullscreenMode; it starts false, so the first call
	 * with mShowFullScreen true switches to fullscreen.
	 */
	private boolean mInFullscreenMode = false;
	/**
	 * Fragment argument; when true, fullscreen is used even outside headset mode.
	 */
	private boolean mShowFullScreen = true;
	/**
	 * Set from the native updateToolbar callback; either this or mShowFullScreen turns fullscreen
	 * on.
	 */
	private boolean mInHeadsetMode = false;
	/**
	 * Set by rescanToLink so the next onCreateView keeps the loaded package instead of clearing
	 * it; onCreateView resets it after one use.
	 */
	private boolean mIsRescanToLink = false;

	/* Cache of the currently loaded metadata URL */
	private String mCurrentMetadataUrl = "";

	/* Cache of the currently loaded deep link */
	private String mCurrentDeepLink = "";

	/* Cache of the data provided by the host app */
	private String mHostAppData = "";

	/* Request code for sharing manager results */
	private static final int REQUESTCODE_SHARINGMANAGER = 3;

	/* Sharing manager */
	private SharingManager mSharingManager = new SharingManager(this, REQUESTCODE_SHARINGMANAGER);

	/**
	 * Request codes must stay distinct because onActivityResult tells results apart only by these
	 * values (1, 2, 3 for sharing, 4).
	 */
	private static final int REQUESTCODE_RECENTS = 1;
	private static final int REQUESTCODE_SNAPSHOT = 2;

	private static final int REQUESTCODE_AUDIOPERMISSION = 4;

	/* Cache of pending snapshot data */
	private byte[] mSnapshotData = null;
	/**
	 * Arguments of the last saveSnapshot call, held until performSnapshotSave reads them;
	 * mSnapshotData must hold four bytes for each of the w*h pixels.
	 */
	private int mSnapshotDataW = 0;
	private int mSnapshotDataH = 0;
	private int mSnapshotDataOrientation = 0;
	private String mSnapshotDataSubject = "";
	private String mSnapshotDataMessage = "";
	private boolean mSnapshotDataSocialEnabled = false;
	private boolean mSnapshotDataGlobal13Required = false;
	private HashMap mSnapshotDataAges = null;

	/**
	 * Sent through LocalBroadcastManager, so only receivers registered with that manager in this
	 * process get them.
	 */
	public static final String ACTION_PACKAGE_LOADED = "com.talnelix.AndroidSceneGraph.PACKAGE_LOAD";
	public static final String ACTION_NO_PACKAGE = "com.talnelix.AndroidSceneGraph.NO_PACKAGE";
	public static final String ACTION_HOST_MESSAGE = "com.talnelix.AndroidSceneGraph.HOST_MESSAGE";

	/**
	 * Extra keys carried by those broadcasts.
	 */
	public static final String EXTRA_PACKAGE_LOADED_METADATA_URL = "metadataUrl";
	public static final String EXTRA_PACKAGE_LOADED_DEEP_LINK = "deepLink";
	public static final String EXTRA_HOST_MESSAGE = "message";

	public interface OnLeftMenuButton
	{
		void onLeftMenuButton();
	}

	/**
	 * Receives onUILoaded calls once registered with setOnUILoadedTarget; with no target set,
	 * nothing is called.
	 */
	public interface OnUILoaded
	{
		void onUILoaded();
	}

	/* Argument names */
	public static final String ARGUMENT_SHOW_HISTORY_BUTTON = "historyButton";
	/**
	 * Argument keys read in onCreateView; a missing key keeps its default, which is true for the
	 * buttons and fullscreen, the bar colour left unchanged and empty host data.
	 */
	public static final String ARGUMENT_DEFAULT_BAR_COLOR = "barColor";
	public static final String ARGUMENT_SHOW_FAVORITE_BUTTON = "favoriteButton";
	public static final String ARGUMENT_SHOW_RESCAN_BUTTON = "rescanButton";
	public static final String ARGUMENT_SHOW_FULL_SCREEN = "showFullScreen";
	public static final String ARGUMENT_HOST_APP_DATA = "hostAppData";

	/**
	 * begin always calls this with 2, the same GL version it gives MySurface.
	 */
	public void constructController(int glVersion)
	{
		nativeConstructStandardController(glVersion);
	}

	@Override
	public void onAttach(Activity activity)
	{
		mActivity = activity;

		// On Lollipop and later, clearing translucent status and letting the window draw system
		// bar backgrounds lets the window colour the status bar itself.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			Window window = mActivity.getWindow();
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		}

		super.onAttach(activity);
	}

	public void setOnLeftMenuButton(int leftMenuButtonResource, OnLeftMenuButton obj)
	{
		mLeftMenuButtonResource = leftMenuButtonResource;
		mLeftMenuButtonTarget = obj;
	}

	public void setOnUILoadedTarget(OnUILoaded obj)
	{
		mUILoadedTarget = obj;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Decided here but used only when the engine's init callback runs begin, so it is final to
		// be captured by the Runnable.
		final boolean clearPackage;

		// Velvaro SDK init start
		String hostAppData = "";

		Bundle args = getArguments();

		if (args != null)
		{
			mShowHistoryButton = args.getBoolean(ARGUMENT_SHOW_HISTORY_BUTTON, true);
			mDefaultBarColor = args.getInt(ARGUMENT_DEFAULT_BAR_COLOR, mDefaultBarColor);
			mCurrentBarColor = mDefaultBarColor;
			mShowFavoriteButton = args.getBoolean(ARGUMENT_SHOW_FAVORITE_BUTTON, true);
			mShowRescanButton = args.getBoolean(ARGUMENT_SHOW_RESCAN_BUTTON, true);
			mShowFullScreen = args.getBoolean(ARGUMENT_SHOW_FULL_SCREEN, true);
			hostAppData = args.getString(ARGUMENT_HOST_APP_DATA);
			// getString returns null when the argument is absent, so it is normalised to empty and
			// begin always passes a non-null string.
			if (hostAppData == null)
			{
				hostAppData = "";
			}
		}

		String packageName = mActivity.getPackageName();
		Resources r = getResources();
		// The layout and view ids are resolved by name in the host package at runtime, not through
		// R constants, so the host app must provide an erscenegraph layout containing an erArView
		// FrameLayout.
		View v = inflater.inflate(r.getIdentifier("erscenegraph", "layout", packageName), container, false);

		mLayout = (FrameLayout) v.findViewById(r.getIdentifier("erArView", "id", packageName));

		// Keep host app data for begin()
		mHostAppData = hostAppData;

		// Resources are kept when returning from a history rescan or when the fragment is
		// recreated from saved state; only a fresh creation clears the loaded package.
		if (mIsRescanToLink || savedInstanceState != null)
		{
			clearPackage = false;
		}
		else
		{
			clearPackage = true;
		}

		// Reset at once so the rescan flag affects only this one view creation.
		mIsRescanToLink = false;

		// Load velvaro engine
		Runnable onInit = new Runnable() {
			@Override
			public void run() {
				// begin receives the GL extension list from ConfigChooser; fullscreen is then
				// recomputed from the argument values read above.
				begin(ConfigChooser.getExtensions(), clearPackage);
				updateFullscreenMode();
			}
		};
		com.talnelix.SceneGraph.initialize(mActivity.getApplicationContext(), "Velvaro", onInit);

		return v;
	}

	/**
	 * Runs native setup in a fixed sequence. It first signals context loss and optionally clears
	 * resources, then calls nativeOnCreate with the manifest key and constructs the controller.
	 * Next come prepare with the host data, handing the activity to native code, and building the
	 * surfaces. Creating the module, updating the toolbar and checking the API key come last.
	 */
	public void begin(String[] glExtensions, boolean clearResources)
	{
		String hostAppData = mHostAppData;

		nativeContextLoss();

		if (clearResources)
		{
			closePackage();
		}

		// Stays a zero-length array if the meta-data lookup or the Base64 decode throws; in that
		// case only an error is logged and setup continues.
		byte[] apiKey = new byte[0];

		try
		{
			// The key is read from the application's manifest meta-data and Base64-decoded; a null
			// metaData bundle or a missing entry makes this throw, and the catch below absorbs it.
			ApplicationInfo ai = mActivity.getPackageManager().getApplicationInfo(mActivity.getPackageName(), PackageManager.GET_META_DATA);
			Bundle bundle = ai.metaData;
			String keyString = bundle.getString("com.velvaro.embed.API_KEY");
			apiKey = Base64.decode(keyString, 0);
		}
		catch (Exception e)
		{
			Log.e("ASG", "Unable to find API key in your manifest");
		}

		nativeOnCreate(mActivity.getPackageName(), apiKey);

		// StatsManager is used through static calls, so the session start is recorded only once
		// even when begin runs again for a recreated fragment.
		if (!StatsManager.isInited())
		{
			StatsManager.init("MyChoice", "3.2");
			StatsManager.appSessionStart();
		}

		// Construct standard controller
		constructController(2);

		// Prepare embed with application context
		com.talnelix.SceneGraph.prepare(mActivity.getApplicationContext(), "Velvaro", hostAppData);

		nativeSetActivity(mActivity);

		mActivity.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Set up the camera preview
		if (!com.talnelix.SceneGraph.useCamera2())
		{
			// Without Camera2 a preview SurfaceView is placed in the layout at 1x1, so it is
			// attached but takes almost no space; MySurface receives it, or null when Camera2 is
			// used.
			mCameraPreview = new SurfaceView(mActivity);
			mCameraPreview.setLayoutParams(new ViewGroup.LayoutParams(1, 1));
			mLayout.addView(mCameraPreview);
		}

		Log.d("GLQUERY", "GLVersion selected : " + 2);

		// Added after the preview, so in the FrameLayout it sits above it.
		mSurf = new MySurface(mActivity, mCameraPreview, 2);
		mLayout.addView(mSurf);

		// A module is created here only on the first begin that finds one set; mHasInitialised
		// then lets setModule create later modules itself.
		if (mModule != null && !mHasInitialised)
		{
			mHasInitialised = true;
			mModule.create();
		}

		nativePerformUpdateToolbar();

		// Checked after nativeOnCreate has received the key. On failure a dialog shows the
		// manifest value and the package name, and any exception while building the dialog is
		// ignored.
		if (!nativeAPIOK())
		{
			try
			{
				ApplicationInfo ai = mActivity.getPackageManager().getApplicationInfo(mActivity.getPackageName(), PackageManager.GET_META_DATA);
				Bundle bundle = ai.metaData;
				String providedKey = bundle.getString("com.velvaro.embed.API_KEY");

				AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
				builder.setTitle("Invalid API Key");
				builder.setMessage("The key provided: " + providedKey + " does not match the package name: " + mActivity.getPackageName());
				builder.setNeutralButton("OK", null);
				builder.create().show();
			}
			catch (Exception e1)
			{
			}
		}
	}

	private com.talnelix.module.Module mModule = null;
	/**
	 * Set only in begin, and only when a module existed at that moment.
	 */
	private boolean mHasInitialised = false;

	/**
	 * Once begin has created a module, a new one is created on the GL surface's event queue if the
	 * surface exists, and otherwise directly on the calling thread; before that, only the field is
	 * stored and begin creates it.
	 */
	public void setModule(com.talnelix.module.Module module)
	{
		mModule = module;
		if (mHasInitialised && mSurf != null)
		{
			mSurf.queueEvent(new Runnable()
			{
				public void run()
				{
					mModule.create();
				}
			});
		}
		else if (mHasInitialised)
		{
			mModule.create();
		}
	}

	public void closePackage()
	{
		// Used by begin when clearing resources and by the close action in launchUrl.
		nativeClearResources();
	}

	/**
	 * The numeric type selects the action. The whole switch runs on the UI thread because it
	 * starts activities, and unknown types do nothing.
	 */
	public void launchUrl(final int type, final String url)
	{
		mActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				switch (type)
				{
					case 1:  // Custom tab
					{
						Intent intent = new Intent();
						intent.setAction(Intent.ACTION_VIEW);
						// A null session extra plus the toolbar colour make this a custom tab
						// request; a browser that ignores them opens a plain VIEW.
						intent.putExtra(EXTRA_CUSTOM_TABS_SESSION, (String) null);
						intent.putExtra(EXTRA_CUSTOM_TABS_TOOLBAR_COLOR, mCurrentBarColor);
						intent.setData(Uri.parse(url));
						startActivity(intent);
					}
					break;

					case 2:  // Video playback
					{
						launchVideo(url);
					}
					break;

					case 3:  // Close
					{
						// Only URLs beginning with close act here; the package is cleared before
						// the host activity finishes.
						if (url.startsWith("close"))
						{
							closePackage();
							mActivity.finish();
						}
					}
					break;

					case 4:  // Browser
					{
						Intent intent = new Intent();
						intent.setAction(Intent.ACTION_VIEW);
						intent.setData(Uri.parse(url));
						startActivity(intent);
					}
					break;

					case 5:  // Save to device
					{
						Intent intent = new Intent(getActivity(), SaveToDevice.class);
						intent.putExtra("url", url);
						startActivity(intent);
					}
					break;

					case 6:  // Streaming video playback
					{
						// Points at a fixed file under the given URL, so a base of clip becomes
						// clip/streaming.mp4.
						launchVideo(url + "/streaming.mp4");
					}
					break;

					case 7:  // Send Host message
					{
						// Posts a second runnable to the UI thread, so the broadcast goes out
						// after the current switch returns rather than inline.
						mActivity.runOnUiThread(new Runnable(){
							public void run(){
								LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(mActivity);
								Intent intent = new Intent(ACTION_HOST_MESSAGE);
								intent.putExtra(EXTRA_HOST_MESSAGE, url);
								lbm.sendBroadcast(intent);
							}
						});
					}
					break;
				}
			}
		});
	}

	/**
	 * Caches the deep link and metadata URL on the UI thread for later toggleFavorite calls and
	 * announces the load locally. It then starts two background tasks: one touches the history
	 * entry and the other checks whether the package is already a favourite.
	 */
	public void onPackageLoaded(final String deepLink, final String metadataUrl)
	{
		mActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				mCurrentDeepLink = deepLink;
				mCurrentMetadataUrl = metadataUrl;

				LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(mActivity);
				Intent intent = new Intent(ACTION_PACKAGE_LOADED);
				intent.putExtra(EXTRA_PACKAGE_LOADED_DEEP_LINK, deepLink);
				intent.putExtra(EXTRA_PACKAGE_LOADED_METADATA_URL, metadataUrl);
				lbm.sendBroadcast(intent);
			}
		});

		// The cached fields are set inside the posted runnable and may not be updated yet when
		// these tasks start, so the tasks take the arguments directly.
		TouchEntryTask addTask = new TouchEntryTask();
		addTask.execute(new TouchEntryParam(mActivity, metadataUrl, deepLink, HistoryType.HISTORY, new Date()));

		EntryExistsTask existsTask = new EntryExistsTask();
		existsTask.execute(new TouchEntryParam(mActivity, metadataUrl, deepLink, HistoryType.FAVORITES, new Date()));
	}

	private void updateFavoriteButton(final boolean isFavorite)
	{
		mActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{
			}
		});
	}

	/**
	 * Broadcasts ACTION_NO_PACKAGE locally from the UI thread, with no extras.
	 */
	public void onNoPackage()
	{
		mActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(mActivity);
				lbm.sendBroadcast(new Intent(ACTION_NO_PACKAGE));
			}
		});
	}

	/**
	 * Runs on whatever thread calls it; any move to the UI thread is left to the target.
	 */
	public void onUILoaded()
	{
		if (mUILoadedTarget != null)
		{
			mUILoadedTarget.onUILoaded();
		}
	}

	/**
	 * Uses the deep link and metadata URL cached by onPackageLoaded; before any package has
	 * loaded, both are empty strings.
	 */
	public void toggleFavorite()
	{
		ToggleEntryTask toggleTask = new ToggleEntryTask();
		toggleTask.execute(new TouchEntryParam(mActivity, mCurrentMetadataUrl, mCurrentDeepLink, HistoryType.FAVORITES, new Date()));
	}

	public void openInfo()
	{
		Intent intent = new Intent(mActivity, HowToUseActivity.class);
		startActivity(intent);
	}

	/**
	 * Launched for a result, so a chosen entry comes back through onActivityResult under
	 * REQUESTCODE_RECENTS.
	 */
	public void openHistory()
	{
		Intent intent = new Intent(mActivity, HistoryActivity.class);
		intent.putExtra("barcolor", mCurrentBarColor);
		startActivityForResult(intent, REQUESTCODE_RECENTS);
	}

	/**
	 * Dispatches on the request code; the snapshot branch returns early and skips the later
	 * checks.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == REQUESTCODE_RECENTS && resultCode == Activity.RESULT_OK)
		{
			String openDeepLink = data.getStringExtra(EXTRA_LAUNCH_DEEP_LINK);

			int method = data.getIntExtra(EXTRA_LAUNCH_DEEP_LINK_METHOD, 0);
			// A missing method extra defaults to 0 before conversion.
			HistoryType historyType = HistoryType.fromInt(method);

			if (openDeepLink != null)
			{
				// Any history type other than HISTORY is launched as Favorites.
				rescanToLink(openDeepLink, historyType == HistoryType.HISTORY ? com.talnelix.module.Module.LaunchMethod.Recents : com.talnelix.module.Module.LaunchMethod.Favorites);
			}
		}

		if (requestCode == REQUESTCODE_SNAPSHOT)
		{
			boolean didShare = data.getBooleanExtra("didshare", false);
			boolean didSave = data.getBooleanExtra("didsave", false);

			// Tells native code whether the share screen saved and/or shared the image; both
			// default to false when the extras are absent.
			nativeOnSnapshotCallback(didSave, didShare);
			return;
		}

		if (requestCode == REQUESTCODE_SHARINGMANAGER)
		{
			mSharingManager.onActivityFinish();
		}

		if (requestCode == REQUESTCODE_AUDIOPERMISSION)
		{
			// Completion is recorded whatever the resultCode, so it means the request finished,
			// not that the permission was granted.
			mAudioPermissionCheckComplete = true;
		}
	}

	/**
	 * Passes the GIF file path and frame data straight to GifShareActivity; unlike snapshots,
	 * nothing is cached, and the activity is started without a result code.
	 */
	public void saveGif(String gifFile, int w, int h, int numFrames, int[] frameTimes, String subject, String message, boolean socialEnabled, boolean global13Required, HashMap agesForCountries)
	{
		Intent intent = new Intent(mActivity, GifShareActivity.class);
		intent.putExtra("gifdata", gifFile);
		intent.putExtra("width", w);
		intent.putExtra("height", h);
		intent.putExtra("totalframes", numFrames);
		intent.putExtra("frametimes", frameTimes);
		intent.putExtra("subject", subject);
		intent.putExtra("message", message);
		intent.putExtra("socialenabled", socialEnabled);
		intent.putExtra("global13required", global13Required);
		intent.putExtra("minageforcountry", agesForCountries);
		startActivity(intent);
	}

	/**
	 * Caches every argument in fields, then performSnapshotSave encodes and shares the image right
	 * away on the calling thread.
	 */
	public void saveSnapshot(byte[] data, int w, int h, int orientation, String subject, String message, boolean socialEnabled, boolean global13Required, HashMap agesForCountries)
	{
		mSnapshotData = data;
		mSnapshotDataW = w;
		mSnapshotDataH = h;
		mSnapshotDataOrientation = orientation;
		mSnapshotDataSubject = subject;
		mSnapshotDataMessage = message;
		mSnapshotDataSocialEnabled = socialEnabled;
		mSnapshotDataGlobal13Required = global13Required;
		mSnapshotDataAges = agesForCountries;

		performSnapshotSave();
	}

	/**
	 * Turns the cached four-byte-per-pixel buffer into an ARGB bitmap, rotated according to
	 * orientation. It writes the bitmap as a JPEG into the app's private files directory and opens
	 * SnapshotShareActivity for a result. It returns without doing anything if getFilesDir is
	 * null.
	 */
	public void performSnapshotSave()
	{
		// The millisecond field keeps two snapshots taken in the same second from sharing a file
		// name.
		SimpleDateFormat format = new SimpleDateFormat("ddMMyy-hhmmss-SSS");

		File filesDir = mActivity.getFilesDir();

		if (filesDir == null)
		{
			return;
		}

		File snapshotDir = new File(filesDir, "er_snapshots");
		// The mkdirs result is ignored; an existing directory is fine, and a failure surfaces when
		// the stream is opened below.
		snapshotDir.mkdirs();

		String filename = snapshotDir.getAbsoluteFile() + "/Velvaro-Snapshot-" + format.format(new Date()) + ".jpg";

		byte[] data = mSnapshotData;
		int w = mSnapshotDataW;
		int h = mSnapshotDataH;
		int orientation = mSnapshotDataOrientation;
		String subject = mSnapshotDataSubject;
		String message = mSnapshotDataMessage;
		boolean socialEnabled = mSnapshotDataSocialEnabled;
		boolean global13Required = mSnapshotDataGlobal13Required;
		HashMap ages = mSnapshotDataAges;

		// One packed int per pixel, so w=4 and h=2 give 8 entries; data must hold at least w*h*4
		// bytes or the reads throw.
		int[] pixelData = new int[w * h];

		Log.w("ASG", "Data size: " + data.length);

		Bitmap bitmap;

		// Orientation 2 rotates clockwise: source pixel (x, y) lands in row x, column h-1-y of a
		// bitmap h wide and w tall. With w=4 and h=2, source (0,0) goes to index 0*2+1=1, the
		// top-right.
		if (orientation == 2)
		{
			for (int x = 0; x < w; ++x)
			{
				for (int y = 0; y < h; ++y)
				{
					// Bytes 0 to 2 of each pixel are read as red, green and blue, and the fourth
					// byte is skipped; masking with 0xFF undoes sign extension, so byte -1 becomes
					// 255.
					int r = (data[(y * w + x) * 4 + 0] & 0xFF) << 16;
					int g = (data[(y * w + x) * 4 + 1] & 0xFF) << 8;
					int b = (data[(y * w + x) * 4 + 2] & 0xFF) << 0;
					// Every pixel gets full alpha, whatever the source's fourth byte holds.
					int a = 0xFF000000;
					pixelData[(x * h + (h - y - 1))] = r | g | b | a;
				}
			}

			bitmap = Bitmap.createBitmap(pixelData, h, w, Bitmap.Config.ARGB_8888);
		}
		else if (orientation == 3)
		{
			// Orientation 3 rotates 180 degrees and keeps the w by h size: with w=4 and h=2,
			// source (0,0) goes to index 1*4+3=7, the last pixel.
			for (int x = 0; x < w; ++x)
			{
				for (int y = 0; y < h; ++y)
				{
					int r = (data[(y * w + x) * 4 + 0] & 0xFF) << 16;
					int g = (data[(y * w + x) * 4 + 1] & 0xFF) << 8;
					int b = (data[(y * w + x) * 4 + 2] & 0xFF) << 0;
					int a = 0xFF000000;
					pixelData[((h - 1 - y) * w + (w - 1 - x))] = r | g | b | a;
				}
			}

			bitmap = Bitmap.createBitmap(pixelData, w, h, Bitmap.Config.ARGB_8888);
		}
		else if (orientation == 0)
		{
			// Orientation 0 rotates counter-clockwise: (x, y) lands in row w-1-x, column y of a
			// bitmap h wide and w tall. With w=4 and h=2, source (0,0) goes to index 3*2+0=6, the
			// bottom-left.
			for (int x = 0; x < w; ++x)
			{
				for (int y = 0; y < h; ++y)
				{
					int r = (data[(y * w + x) * 4 + 0] & 0xFF) << 16;
					int g = (data[(y * w + x) * 4 + 1] & 0xFF) << 8;
					int b = (data[(y * w + x) * 4 + 2] & 0xFF) << 0;
					int a = 0xFF000000;
					pixelData[((w - 1 - x) * h + y)] = r | g | b | a;
				}
			}

			bitmap = Bitmap.createBitmap(pixelData, h, w, Bitmap.Config.ARGB_8888);
		}
		else
		{
			// Any other orientation value copies the pixels in place without rotation.
			for (int x = 0; x < w; ++x)
			{
				for (int y = 0; y < h; ++y)
				{
					int r = (data[(y * w + x) * 4 + 0] & 0xFF) << 16;
					int g = (data[(y * w + x) * 4 + 1] & 0xFF) << 8;
					int b = (data[(y * w + x) * 4 + 2] & 0xFF) << 0;
					int a = 0xFF000000;
					pixelData[(y * w + x)] = r | g | b | a;
				}
			}

			bitmap = Bitmap.createBitmap(pixelData, w, h, Bitmap.Config.ARGB_8888);
		}

		try
		{
			FileOutputStream out = new FileOutputStream(filename);
			try
			{
				// JPEG at quality 80; the share activity receives only the file name, not the bitmap.
				bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);

				out.flush();
			}
			finally
			{
				out.close();
			}

			Intent intent = new Intent(mActivity, SnapshotShareActivity.class);
			intent.putExtra("snapshotfilename", filename);
			intent.putExtra("subject", subject);
			intent.putExtra("message", message);
			intent.putExtra("socialenabled", socialEnabled);
			intent.putExtra("global13required", global13Required);
			intent.putExtra("minageforcountry", ages);

			// Its result comes back under REQUESTCODE_SNAPSHOT and is forwarded to native code. If
			// the write fails, the error is only printed, so no share screen opens and no callback
			// reaches native code.
			startActivityForResult(intent, REQUESTCODE_SNAPSHOT);
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Reverses a video overlay: it stops playback, removes the view, shows and resumes the GL
	 * surface, and clears mViewingVideo so lifecycle callbacks drive the surface again. mVideoView
	 * must be non-null.
	 */
	public void endVideo()
	{
		mVideoView.stopPlayback();
		mLayout.removeView(mVideoView);
		mSurf.setVisibility(View.VISIBLE);
		mViewingVideo = false;
		mSurf.onResume();
		mVideoView = null;
	}

	@Override
	public void onPause()
	{
		// While a video is showing, pausing and resuming the surface is left to the video path;
		// stats are submitted on every pause.
		if (!mViewingVideo && mSurf != null)
		{
			mSurf.onPause();
		}

		super.onPause();

		StatsManager.submitStats();
	}

	@Override 
	public void onResume()
	{
		super.onResume();

		if (!mViewingVideo && mSurf != null)
		{
			mSurf.onResume();
		}
	}
	
	/**
	 * Plays the video in a separate VideoDisplay activity rather than in the in-layout VideoView.
	 */
	private void doStartVideo(String videoUrl)
	{
		Intent intent = new Intent(getActivity(), VideoDisplay.class);
		intent.putExtra("videourl", videoUrl);
		startActivity(intent);
	}

	/**
	 * Callable from any thread; the activity start is posted to the UI thread.
	 */
	public void launchVideo(final String videoUrl)
	{
		mActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				doStartVideo(videoUrl);
			}
		});
	}

	/**
	 * MediaPlayer callback for the in-layout VideoView: it hides the GL surface, starts playback
	 * and forces the video to fill mLayout.
	 */
	public void onPrepared(MediaPlayer mp)
	{
		mActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				mSurf.setVisibility(View.INVISIBLE);
				mVideoView.start();
				Log.e("ASG", "Width: " + mVideoView.getWidth() + "x" + mVideoView.getHeight());
				mVideoView.layout(0, 0, mLayout.getWidth(), mLayout.getHeight());
			}
		});
	}

	/**
	 * Times arrive in seconds and are converted to the milliseconds CalendarContract expects, so
	 * 1700 becomes 1700000. All strings must be non-null because rrule.length() is called, and an
	 * empty rrule adds no RRULE extra. If no app handles the insert intent, or the platform is
	 * older than Ice Cream Sandwich, a dialog says calendar entries are unsupported.
	 */
	@SuppressLint({"NewApi", "InlinedApi"})
	public void addToCalendar(final long startSeconds, final long endSeconds, final boolean allDay, final String title, final String description, final String location, final String rrule)
	{
		mActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
				{
					try
					{
						Intent intent = new Intent(Intent.ACTION_INSERT)
								.setData(CalendarContract.Events.CONTENT_URI)
								.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, startSeconds * 1000)
								.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endSeconds * 1000)
								.putExtra(CalendarContract.Events.ALL_DAY, allDay)
								.putExtra(CalendarContract.Events.TITLE, title)
								.putExtra(CalendarContract.Events.DESCRIPTION, description)
								.putExtra(CalendarContract.Events.EVENT_LOCATION, location);

						if (rrule.length() > 0)
						{
							intent.putExtra(CalendarContract.Events.RRULE, rrule);
						}

						startActivity(intent);
					}
					catch (Exception e)
					{
						AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
						builder.setTitle("Add Calendar Entry");
						builder.setMessage("Your phone doesn't support adding calendar entries from apps.");
						builder.setNeutralButton("OK", null);
						builder.create().show();
					}
				}
				else
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
					builder.setTitle("Add Calendar Entry");
					builder.setMessage("Your phone doesn't support adding calendar entries from apps.");
					builder.setNeutralButton("OK", null);
					builder.create().show();
				}
			}
		});
	}

	/**
	 * Opens the system contact editor prefilled with the given fields. Each string that is checked
	 * with length() must be non-null, and empty ones are skipped.
	 */
	public void addContact(final String firstName, final String lastName, final String email, final String mainPhone, final String faxPhone, final String homeFax, final String otherPhone, final String mobilePhone, final String homePhone, final String workPhone, final String company, final String url, final String addrStreet, final String addrStreet2, final String addrCity, final String addrState, final String addrZIP, final String addrCountry)
	{
		mActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				// First and last names are joined with a space only when the last name is
				// non-empty, so A and B give A B, while A and an empty string give A.
				String name = firstName;

				if (lastName.length() > 0)
				{
					name += (" " + lastName);
				}

				Intent intent = new Intent(ContactsContract.Intents.Insert.ACTION, ContactsContract.Contacts.CONTENT_URI);
				intent.putExtra(ContactsContract.Intents.Insert.NAME, name);
				intent.putExtra(ContactsContract.Intents.Insert.EMAIL, email);

				// From Honeycomb on, the extra fields go as ContentValues rows in Insert.DATA;
				// older platforms receive only the main phone number.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				{
					ArrayList<ContentValues> data = new ArrayList<ContentValues>();

					if (company.length() > 0)
					{
						ContentValues row = new ContentValues();
						row.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE);
						row.put(ContactsContract.CommonDataKinds.Organization.COMPANY, company);
						data.add(row);
					}

					if (mainPhone.length() > 0)
					{
						ContentValues row = new ContentValues();
						row.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
						row.put(ContactsContract.CommonDataKinds.Phone.NUMBER, mainPhone);
						row.put(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_OTHER);
						// There is no built-in phone type for Main, so it is stored as TYPE_OTHER
						// with a custom label.
						row.put(ContactsContract.CommonDataKinds.Phone.LABEL, "Main");
						data.add(row);
					}

					if (homePhone.length() > 0)
					{
						ContentValues row = new ContentValues();
						row.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
						row.put(ContactsContract.CommonDataKinds.Phone.NUMBER, homePhone);
						row.put(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_HOME);
						data.add(row);
					}

					if (mobilePhone.length() > 0)
					{
						ContentValues row = new ContentValues();
						row.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
						row.put(ContactsContract.CommonDataKinds.Phone.NUMBER, mobilePhone);
						row.put(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
						data.add(row);
					}

					if (workPhone.length() > 0)
					{
						ContentValues row = new ContentValues();
						row.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
						row.put(ContactsContract.CommonDataKinds.Phone.NUMBER, workPhone);
						row.put(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_WORK);
						data.add(row);
					}

					if (url.length() > 0)
					{
						ContentValues row = new ContentValues();
						row.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE);
						row.put(ContactsContract.CommonDataKinds.Website.URL, url);
						row.put(ContactsContract.CommonDataKinds.Website.TYPE, ContactsContract.CommonDataKinds.Website.TYPE_HOMEPAGE);
						data.add(row);
					}

					// Non-empty address parts are collected in this order: street, second street
					// line, city, ZIP, country.
					ArrayList<String> addressBlocks = new ArrayList<String>();

					if (addrStreet.length() > 0)
					{
						addressBlocks.add(addrStreet);
					}

					if (addrStreet2.length() > 0)
					{
						addressBlocks.add(addrStreet2);
					}

					if (addrCity.length() > 0)
					{
						addressBlocks.add(addrCity);
					}

					if (addrZIP.length() > 0)
					{
						addressBlocks.add(addrZIP);
					}

					if (addrCountry.length() > 0)
					{
						addressBlocks.add(addrCountry);
					}

					String addressFormatted = "";
					int numBlocks = addressBlocks.size();

					// The separator goes only between parts, so street, city and ZIP give "street,
					// city, ZIP" with no trailing comma, and no parts give an empty string.
					for (int i = 0; i < numBlocks; ++i)
					{
						addressFormatted += addressBlocks.get(i);

						if (i < (numBlocks - 1))
						{
							addressFormatted += ", ";
						}
					}

					// The postal row is added even when every address field is empty.
					ContentValues row = new ContentValues();
					row.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE);
					row.put(ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS, addressFormatted);
					row.put(ContactsContract.CommonDataKinds.StructuredPostal.STREET, addrStreet);
					row.put(ContactsContract.CommonDataKinds.StructuredPostal.NEIGHBORHOOD, addrStreet2);
					row.put(ContactsContract.CommonDataKinds.StructuredPostal.CITY, addrCity);
					row.put(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE, addrZIP);
					row.put(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY, addrCountry);
					row.put(ContactsContract.CommonDataKinds.StructuredPostal.TYPE, ContactsContract.CommonDataKinds.StructuredPostal.TYPE_HOME);
					row.put(ContactsContract.CommonDataKinds.StructuredPostal.LABEL, "Main");
					data.add(row);

					intent.putParcelableArrayListExtra(ContactsContract.Intents.Insert.DATA, data);
				}
				else
				{
					intent.putExtra(ContactsContract.Intents.Insert.PHONE, mainPhone);
				}

				startActivity(intent);
			}
		});
	}
	
	/**
	 * Shows a text-entry dialog and reports to native code once per dialog. OK sends the text,
	 * filtered if requested, with didCancel false; Cancel or dismissing sends an empty string with
	 * didCancel true. The GL surface is paused while the dialog is open and resumed on each path.
	 */
	public void editText(final String title, final String text, final String existing, final int maxlength, final boolean profanityFilter)
	{
		mActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				mSurf.onPause();

				AlertDialog.Builder alert = new AlertDialog.Builder(mActivity);

				alert.setTitle(title);
				alert.setMessage(text);

				// Set an EditText view to get user input
				final EditText input = new EditText(mActivity);
				input.setText(existing);

				// A negative maxlength means no limit; zero allows no input at all.
				if (maxlength >= 0)
				{
					input.setFilters(new InputFilter[]{ new InputFilter.LengthFilter(maxlength) });
				}

				alert.setView(input);

				alert.setPositiveButton("OK", new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int whichButton)
					{
						// The native call is queued to run on the surface's thread after the
						// surface has been resumed.
						mSurf.onResume();

						mSurf.queueEvent(new Runnable()
						{
							public void run()
							{
								// Read inside the queued runnable, after the dialog has closed.
								String text = input.getText().toString();

								if (profanityFilter) 
								{
									// First apply the regular expression to remove any partial word matches.
									byte[] regexBytes = Base64.decode(nativeGetPartWordRegex(), 0);
									// Both patterns come from native code as Base64 and are
									// compiled case-insensitively on every submission; every match
									// is replaced by the same fixed mask.
									Pattern regex = Pattern.compile(new String(regexBytes), Pattern.CASE_INSENSITIVE);
									Matcher regexMatcher = regex.matcher(text);

									text = regexMatcher.replaceAll("*#%!");

									// Perform whole word regex check
									byte[] wordRegexBytes = Base64.decode(nativeGetWordRegex(), 0);
									Pattern wordRegex = Pattern.compile(new String(wordRegexBytes), Pattern.CASE_INSENSITIVE);
									Matcher wordRegexMatcher = wordRegex.matcher(text);

									// Runs on the text already masked by the first pass, so that
									// mask is part of its input.
									text = wordRegexMatcher.replaceAll("*#%!");
								}

								nativePerformEditText(text, false);
							}
						});
					}
				});

				alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int whichButton)
					{
						mSurf.onResume();
						// The cancel paths call native code directly on the UI thread, unlike OK,
						// which queues the call to the surface.
						nativePerformEditText("", true);
					}
				});

				alert.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					public void onCancel(DialogInterface dialog)
					{
						mSurf.onResume();
						nativePerformEditText("", true);
					}
				});

				alert.show();
			}
		});
	}

	/**
	 * Returns true only on API 8 or later and only when the device declares distinct multitouch.
	 */
	@SuppressLint("InlinedApi")
	public boolean hasMultiTouch()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
		{
			if (mActivity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH_DISTINCT) == true)
			{
				return true;
			}
		}

		return false;
	}

	/**
	 * Both keyboard methods do nothing until begin has created the surface.
	 */
	public void showKeyboard()
	{
		if (mSurf != null)
		{
			mSurf.showKeyboard();
		}
	}

	public void hideKeyboard()
	{
		if (mSurf != null)
		{
			mSurf.hideKeyboard();
		}
	}

	/**
	 * Native toolbar callback; of its arguments, only the headset flag is stored here, on the UI
	 * thread, before fullscreen is recomputed.
	 */
	public void updateToolbar(boolean canBack, boolean canSettings, boolean canScan, boolean canTorch, boolean canSwitch, boolean canPhoto, boolean canGif, int barColour, int leftButton, int reloadButton, final boolean inHeadsetMode)
	{
		mActivity.runOnUiThread(new Runnable()
		{
			@SuppressLint("NewApi")
			public void run()
			{
				mInHeadsetMode = inHeadsetMode;

				updateFullscreenMode();
			}
		});
	}

	public void updateRescan(boolean isVisible)
	{
		mActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{
			}
		});
	}

	/**
	 * Fullscreen is on when either headset mode or the showFullScreen argument asks for it.
	 * Nothing happens when the result equals the last applied state. Turning fullscreen off sets
	 * flags to 0, which clears every system UI flag on the view.
	 */
	private void updateFullscreenMode()
	{
		boolean enableFullScreen = false;

		enableFullScreen |= mInHeadsetMode;
		enableFullScreen |= mShowFullScreen;

		// Check mode has changed
		if (mInFullscreenMode == enableFullScreen)
		{
			return;
		}

		mInFullscreenMode = enableFullScreen;

		View view = getView();

		// Fullscreen flags can only be applied once the view exists
		if (view != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
		{
			int flags = 0;

			if (enableFullScreen == true)
			{
				flags |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
				flags |= View.SYSTEM_UI_FLAG_FULLSCREEN;

				// On API 19 and later, sticky immersive mode hides the bars again after the user
				// swipes them in.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
				{
					flags |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
				}
			}

			view.setSystemUiVisibility(flags);
		}
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		}
	}

	@Override
	public void onDestroy()
	{
		// Native teardown runs after the fragment's own destroy.
		super.onDestroy();
		nativeOnDestroy();
	}

	/**
	 * Checks, off the UI thread, whether the metadata URL has an entry of the given type and hands
	 * the answer to updateFavoriteButton, which posts to the UI thread. Only the first parameter
	 * is used, and with none the task returns early.
	 */
	public class EntryExistsTask extends AsyncTask<TouchEntryParam, Void, Void>
	{
		@Override
		protected Void doInBackground(TouchEntryParam... params)
		{
			if (params.length == 0)
			{
				return null;
			}

			TouchEntryParam param = params[0];

			HistoryManager manager = HistoryManager.get(param.context);
			HistoryManager.Entry existingEntry = manager.getEntry(param.mdUrl, param.historyType);

			updateFavoriteButton(existingEntry != null);

			return null;
		}
	}

	/**
	 * Toggles the entry for the metadata URL and deep link in the given list off the UI thread,
	 * and passes toggleEntry's boolean result to updateFavoriteButton.
	 */
	public class ToggleEntryTask extends AsyncTask<TouchEntryParam, Void, Void>
	{
		@Override
		protected Void doInBackground(TouchEntryParam... params)
		{
			if (params.length == 0)
			{
				return null;
			}

			TouchEntryParam param = params[0];

			HistoryManager manager = HistoryManager.get(param.context);
			boolean isInList = manager.toggleEntry(param.mdUrl, param.zapUrl, param.historyType, param.date);

			updateFavoriteButton(isInList);

			return null;
		}
	}

	/**
	 * Hands rescanning wholly to native code; unlike rescanToLink, it does not set
	 * mIsRescanToLink.
	 */
	public void rescan()
	{
		nativeRescan();
	}

	/**
	 * Sets mIsRescanToLink before starting the link, so a view recreated afterwards keeps the
	 * package instead of clearing it; the launch method reaches native code as its int value.
	 */
	public void rescanToLink(String deepLink, com.talnelix.module.Module.LaunchMethod launchMethod)
	{
		Log.d("rescanToLink", "rescanning:" + deepLink + " " + launchMethod.toInt());

		mIsRescanToLink = true;

		nativeStartLink(deepLink, launchMethod.toInt());
	}

	/**
	 * Builds a new context object on every call; nothing is cached.
	 */
	public JavaScriptContext getJavaScriptContext()
	{
		return new JavaScriptContext(mActivity);
	}

	/**
	 * Uses getActivity, which is null while the fragment is detached, unlike mActivity cached in
	 * onAttach.
	 */
	public Activity getIActivity()
	{
		return getActivity();
	}

	/**
	 * Returns the one manager created with the fragment and REQUESTCODE_SHARINGMANAGER;
	 * onActivityResult forwards that code's results to it.
	 */
	public SharingManager getSharingManager()
	{
		return mSharingManager;
	}

	/**
	 * Callers poll this through audoPermissionRequestComplete; it is set when the permission was
	 * already granted or when the permission screen returns.
	 */
	private boolean mAudioPermissionCheckComplete = false;

	public boolean audoPermissionRequestComplete()
	{
		return mAudioPermissionCheckComplete;
	}

	private boolean mHasRequestAudioPermission = false;

	/**
	 * Runs at most once per fragment instance. Without RECORD_AUDIO, it opens PermissionsActivity
	 * with title and description strings resolved by name, which the host app must define; when
	 * the permission is already held, completion is marked at once.
	 */
	public void requestAudioPermission()
	{
		if (mHasRequestAudioPermission)
		{
			return;
		}

		mHasRequestAudioPermission = true;

		if (ContextCompat.checkSelfPermission(mActivity, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
		{
			String packageName = mActivity.getPackageName();
			Resources r = mActivity.getResources();

			int titleRes = r.getIdentifier("erAudioPermissionRequired", "string", packageName);
			int descRes = r.getIdentifier("erAudioPermissionDetail", "string", packageName);
			String title = r.getString(titleRes);
			String desc = r.getString(descRes);

			Intent intent = new Intent(mActivity, PermissionsActivity.class);
			intent.putExtra("title", title);
			intent.putExtra("description", desc);
			intent.putExtra("permission", Manifest.permission.RECORD_AUDIO);
			startActivityForResult(intent, REQUESTCODE_AUDIOPERMISSION);
		}
		else
		{
			mAudioPermissionCheckComplete = true;
		}
	}

	// Native methods
	private native void nativeOnCreate(String packageName, byte[] apiKey);
	private static native void nativeOnDestroy();
	private static native void nativeOnPhoto();
	private static native void nativeOnGif();
	private static native void nativeOnSwitchCamera();
	private static native void nativeClearResources();
	private static native void nativePerformEditText(String text, boolean didCancel);
	/**
	 * Return Base64 text that editText decodes into its two filter patterns.
	 */
	private static native String nativeGetPartWordRegex();
	private static native String nativeGetWordRegex();
	private native void nativeSetActivity(Activity activity);
	private static native void nativeOnSnapshotCallback(boolean didSave, boolean didShare);
	private static native void nativePerformUpdateToolbar();
	/**
	 * Checked in begin after nativeOnCreate has received the manifest key.
	 */
	private static native boolean nativeAPIOK();
	private static native void nativeContextLoss();
	private static native void nativeToggleTorch();
	private static native void nativeRescan();
	private static native void nativeStartLink(String url, int launchMethod);
	private static native void nativeConstructStandardController(int glVersion);
}
