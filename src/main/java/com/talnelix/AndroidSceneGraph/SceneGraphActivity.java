/*
 * Hosts a SceneGraph fragment above a splash view. onCreate reads the launching intent's extras to
 * choose a Module and to build a Bundle of UI options. On the first resume after a fresh start,
 * onPostResume creates the fragment with that module and those options. When the fragment reports
 * through onUILoaded that its UI is ready, the splash is hidden after a short delay. mInited
 * carries state between these steps so the fragment is added only once and not again after the
 * activity is recreated.
 */
package com.talnelix.AndroidSceneGraph;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.Window;

import com.talnelix.module.Module;
import com.talnelix.module.Standard;
import com.talnelix.module.Zapcode;

public class SceneGraphActivity extends FragmentActivity implements SceneGraph.OnUILoaded  {
	/**
	 * Keys read from the launching intent; if both are present, EXTRA_PACKAGE_NAME wins over
	 * EXTRA_LAUNCH_DEEP_LINK.
	 */
	public static final String EXTRA_PACKAGE_NAME = "packagename";
	public static final String EXTRA_PACKAGES_DIRECTORY = "packagesdirectory";
	public static final String EXTRA_LAUNCH_DEEP_LINK = "launchdeeplink";
	public static final String EXTRA_SHOW_HISTORY_BUTTON = "showhistorybutton";
	public static final String EXTRA_SHOW_FAVORITE_BUTTON = "showfavoritebutton";
	public static final String EXTRA_SHOW_RESCAN_BUTTON = "showrescanbutton";
	public static final String EXTRA_SHOW_FULL_SCREEN = "showfullscreen";
	public static final String EXTRA_BAR_COLOR = "barcolor";
	public static final String EXTRA_HOST_APP_DATA = "hostappdata";
	
	private int mFragmentContainerId = 0;
	private boolean mInited = false;
	private Bundle mArgs = null;
	private Module mModule = null;
	private int mSplashContainerId = 0;
	
	@Override  
	protected void onCreate(Bundle savedInstanceState) {
		// A non-null saved state means the fragment manager restores the existing SceneGraph, so
		// marking this as inited stops onPostResume from adding a second one.
		mInited = savedInstanceState != null;
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		String packageName = getPackageName();
		Resources resources = getResources();
		setContentView(resources.getIdentifier("eractivity", "layout", packageName));
		mFragmentContainerId = resources.getIdentifier("erFragmentContainer", "id", packageName);
		mSplashContainerId = resources.getIdentifier("erSplashContainer", "id", packageName);
		
		Intent intent = getIntent();
    	boolean historyButton = true;
    	boolean favoriteButton = true;
    	boolean rescanButton = true;
    	boolean showFullScreen = true;
    	// Default bar colour, used when the extras lack EXTRA_BAR_COLOR or there are no extras at
    	// all.
    	int barColor = Color.rgb(181,25,2);
    	String hostAppData = "";
		Bundle args = intent.getExtras();
		if (args != null) {
			// Extras with a package name give a Standard module built from that name and the
			// directory extra. A deep link alone gives a Zapcode built from that link. Anything
			// else gives a Zapcode with an empty string.
			if (args.containsKey(EXTRA_PACKAGE_NAME)) {
				String packageNameAlt = args.getString(EXTRA_PACKAGE_NAME);
	    		String packagesDirectory = args.getString(EXTRA_PACKAGES_DIRECTORY);
	    		mModule = new Standard(packageNameAlt, packagesDirectory);
	    	} else if (args.containsKey(EXTRA_LAUNCH_DEEP_LINK)) {
	    		mModule = new Zapcode(args.getString(EXTRA_LAUNCH_DEEP_LINK), Module.LaunchMethod.ExternalLink);
	    	} else {
	    		mModule = new Zapcode("", Module.LaunchMethod.ExternalLink);
	    	}
			
			barColor = intent.getIntExtra(EXTRA_BAR_COLOR, barColor);
			historyButton = intent.getBooleanExtra(EXTRA_SHOW_HISTORY_BUTTON, true);
			favoriteButton = intent.getBooleanExtra(EXTRA_SHOW_FAVORITE_BUTTON, true);
			rescanButton = intent.getBooleanExtra(EXTRA_SHOW_RESCAN_BUTTON, true);
			showFullScreen = intent.getBooleanExtra(EXTRA_SHOW_FULL_SCREEN, true);
			if (args.containsKey(EXTRA_HOST_APP_DATA)) {
				 hostAppData = intent.getStringExtra(EXTRA_HOST_APP_DATA);
			}
		} else {
			// With no extras at all, the module is the same as in the last branch above, and every
			// option keeps its default.
			mModule = new Zapcode("", Module.LaunchMethod.ExternalLink);
		}
		
        // These options become the fragment's arguments in onPostResume; note their keys differ
        // from the EXTRA_ names.
        mArgs = new Bundle();
        mArgs.putBoolean("historyButton", historyButton);
        mArgs.putBoolean("favoriteButton", favoriteButton);
        mArgs.putBoolean("showFullScreen", showFullScreen);
        mArgs.putBoolean("rescanButton", rescanButton);
        mArgs.putInt("barColor", barColor);
        mArgs.putString("hostAppData", hostAppData);
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
		// onPostResume runs on every resume, so the flag limits this to one transaction.
		if (!mInited) {
			mInited = true;
			
			FragmentManager fm = getSupportFragmentManager();
	    	FragmentTransaction ft = fm.beginTransaction();
	    	SceneGraph sceneGraph = new SceneGraph();
	    	sceneGraph.setOnUILoadedTarget(this);
	    	sceneGraph.setArguments(mArgs);
	    	sceneGraph.setModule(mModule);
			
	    	// replace swaps out anything already in the container instead of stacking a second
	    	// fragment on it.
	    	ft.replace(mFragmentContainerId, sceneGraph);
			ft.commit();		
		}	
	}
	
	private void hideSplash() {
		View splash = findViewById(mSplashContainerId);
		// Guards against a splash id that resolved to nothing in the layout.
		if (splash != null) {
			splash.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onUILoaded() {
		// Hide the splash after a short delay.
		Handler handler = new Handler(Looper.getMainLooper());
		// Posting to the main looper keeps the view change on the UI thread, and it runs after a
		// delay of 200 milliseconds.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				hideSplash();				
			}
		}, 200);		
	}
}
