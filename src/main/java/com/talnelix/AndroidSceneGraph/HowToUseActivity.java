package com.talnelix.AndroidSceneGraph;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.Window;

/**
 * Shows the how-to slides; tapping a slide moves to the next one, and tapping the last closes the
 * screen.
 */
public class HowToUseActivity extends Activity implements View.OnClickListener
{
	private ViewPager mViewPager = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		String pkg = getPackageName();
		Resources res = getResources();
		setContentView(res.getIdentifier("erhowtoview", "layout", pkg));

		mViewPager = (ViewPager) findViewById(res.getIdentifier("erHowToViewPager", "id", pkg));
		mViewPager.setAdapter(new HowToUseAdapter(this, this));
	}

	@Override
	public void onClick(View v)
	{
		// The adapter tags each slide with its position.
		int next = (Integer) v.getTag() + 1;
		if (next < mViewPager.getAdapter().getCount())
		{
			mViewPager.setCurrentItem(next);
		}
		else
		{
			finish();
		}
	}
}
