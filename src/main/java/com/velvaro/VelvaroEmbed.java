/*
 * Decides whether the current device can run the embedded scene-graph experience, and defines the
 * intent action and extra names used to talk to it. Both public compatibility checks go through
 * one routine that rejects devices below Froyo, a fixed list of model names, and devices without a
 * camera feature. The remaining helpers return the activity class to launch and pass analytics ID
 * clearing on to the stats manager.
 */
package com.velvaro;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.talnelix.AndroidSceneGraph.SceneGraphActivity;
import com.talnelix.StatsManager;

public class VelvaroEmbed {
	/**
	 * Action and extra key strings are plain constants, so senders and receivers must use these
	 * exact values to match.
	 */
	public static final String ACTION_HOST_MESSAGE = "com.talnelix.AndroidSceneGraph.HOST_MESSAGE";
	public static final String EXTRA_HOST_MESSAGE = "message";
	public static final String EXTRA_HOST_APP_DATA = "hostappdata";
	
	public static final String ACTION_PACKAGE_LOADED = "com.talnelix.AndroidSceneGraph.PACKAGE_LOAD";
	public static final String EXTRA_PACKAGE_LOADED_METADATA_URL = "metadataUrl";
	public static final String EXTRA_PACKAGE_LOADED_DEEP_LINK = "deepLink";
	
	public static final String ACTION_NO_PACKAGE = "com.talnelix.AndroidSceneGraph.NO_PACKAGE";

	public static final String EXTRA_LAUNCH_DEEP_LINK = "launchdeeplink";

	public static final String EXTRA_SHOW_FAVORITE_BUTTON = "showfavoritebutton";
	public static final String EXTRA_SHOW_HISTORY_BUTTON = "showhistorybutton";
	public static final String EXTRA_SHOW_RESCAN_BUTTON = "showrescanbutton";
	public static final String EXTRA_SHOW_FULL_SCREEN = "showfullscreen";
	public static final String EXTRA_BAR_COLOR = "barcolor";

	public static final String CONTENT_KEY = "contentkey";
	public static final String PRELOAD_KEY = "preloadkey";
	
	public static final String ACTION_ANALYTICS_EXPERIENCE_START = "com.talnelix.AndroidSceneGraph.ACTION_ANALYTICS_EXPERIENCE_START";
	public static final String ACTION_ANALYTICS_EXPERIENCE_END = "com.talnelix.AndroidSceneGraph.ACTION_ANALYTICS_EXPERIENCE_END";
	public static final String ACTION_ANALYTICS_EXPERIENCE_CUSTOM_EVENT = "com.talnelix.AndroidSceneGraph.ACTION_ANALYTICS_EXPERIENCE_CUSTOM_EVENT";
	public static final String EXTRA_ANALYTICS_DEEP_LINK_ID = "deepLinkId";
	public static final String EXTRA_ANALYTICS_EVENT_NAME = "eventName";

	/**
	 * Gives the same answer as isCompatible, because the shared check never reads the flag passed
	 * in.
	 */
	public static boolean isCompatibleHighEnd(Context context)
	{
		return isCompatibleImpl(context, true);		
	}

	public static boolean isCompatible(Context context)
	{
		return isCompatibleImpl(context, false);	
	}
	
	/**
	 * Checks run in order and the first match returns false; for example, a model string "hero"
	 * fails at the first name test whatever the camera support.
	 */
	private static boolean isCompatibleImpl(Context context, boolean checkForPerfNeeded)
	{
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO)
			return false;

		if (Build.MODEL.equalsIgnoreCase("Hero"))
			return false;
		
		if (Build.MODEL.equalsIgnoreCase("HERO200"))
			return false;

		if (Build.MODEL.equalsIgnoreCase("Hero CDMA"))
			return false;
		
		if (Build.MODEL.equalsIgnoreCase("HTC Hero"))
			return false;

		// Unlike the other model tests, this comparison is case-sensitive, so "htc wildfire"
		// passes here.
		if (Build.MODEL.equals("HTC Wildfire"))
			return false;

		if (Build.MODEL.equalsIgnoreCase("HTC Magic"))
			return false;

		if (Build.MODEL.equalsIgnoreCase("Tmobile Mytouch 3g"))
			return false;

		if (Build.MODEL.equalsIgnoreCase("CLIQ"))
			return false;
		
		if (Build.MODEL.equalsIgnoreCase("MB200"))
			return false;

		if (Build.MODEL.equalsIgnoreCase("MB300"))
			return false;

		if (Build.MODEL.equalsIgnoreCase("Galaxy") || Build.MODEL.equalsIgnoreCase("I7500"))
			return false;
		
		// Reached only after the SDK and model tests pass, and needs a non-null context because
		// its package manager is queried.
		if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA) == false)
		{
			return false;
		}
	
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
			return true;
		
		return false;
	}

	/**
	 * The returned class is the target for launching the experience through an explicit intent.
	 */
	public static Class<?> getZapcodeClassForIntent()
	{
		return SceneGraphActivity.class;
	}

	public static void clearAnalyticsID(Context context)
	{
		StatsManager.clearAnalyticsID(context);
	}	
}
