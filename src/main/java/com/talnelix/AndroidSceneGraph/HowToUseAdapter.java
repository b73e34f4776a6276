/*
 * Supplies a three-page pager whose pages are image buttons showing drawables looked up by name
 * when the adapter is built. Each page is created on demand as an ImageButton tagged with its
 * position and wired to the single click listener passed in, so that listener handles clicks from
 * every page. The button itself is both the page view and its key, which lets the view-matching
 * and removal methods work on it directly.
 */
package com.talnelix.AndroidSceneGraph;

import android.app.Activity;
import android.content.res.Resources;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

public class HowToUseAdapter extends PagerAdapter {

	private View.OnClickListener mClickListener = null;
	
	private int mInstructionTab1 = 0;
	private int mInstructionTab2 = 0;
	private int mInstructionTab3 = 0;
	
	/**
	 * Drawables are resolved by name in the activity's package at runtime; getIdentifier returns 0
	 * for a name it cannot find, leaving that page without a valid image.
	 */
	public HowToUseAdapter(View.OnClickListener clickListener, Activity activity) {
		mClickListener = clickListener;
		String packageName = activity.getPackageName();
		Resources resources = activity.getResources();
		mInstructionTab1 = resources.getIdentifier("erinfopage1", "drawable", packageName);
		mInstructionTab2 = resources.getIdentifier("erinfopage2", "drawable", packageName);
		mInstructionTab3 = resources.getIdentifier("erinfopage3", "drawable", packageName);
	}

	@Override
	public int getCount() {
		return 3;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// Matches by identity because instantiateItem returns the page view itself as its key.
		return view == object;
	}
	
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		ImageButton button = new ImageButton(container.getContext());
		button.setOnClickListener(mClickListener);
		button.setBackgroundDrawable(null);
		// The tag lets the shared listener tell which page was clicked: 0, 1 or 2.
		button.setTag(position);
		button.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

        // Only positions 0 to 2 get an image, which matches the page count of 3.
        switch (position) {
        	case 0:
        		button.setImageResource(mInstructionTab1);
        		break;
        	case 1:
        		button.setImageResource(mInstructionTab2);       		
        		break;
        	case 2:
        		button.setImageResource(mInstructionTab3);
        		break;
        }
        
        container.addView(button);
        
		return button;
	}
	
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}	
}
