/*
 * Scene graph fragment that hides the host's support action bar while resumed and shows it again
 * on pause, but only if this fragment hid it. mDidHide carries that fact from onResume to onPause.
 * A host that is not an AppCompatActivity is skipped by catching the ClassCastException.
 */
package com.cydevan.abex;

import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;

import com.talnelix.AndroidSceneGraph.SceneGraph;

public class HideActionBarSceneGraph extends SceneGraph {

    boolean mDidHide = false;

    @Override
    public void onResume() {
        super.onResume();
        try {
            ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
            if (actionBar != null && actionBar.isShowing()) {
                actionBar.hide();
                mDidHide = true;
            }
        }
        catch (ClassCastException e) {
            // activity wasn't an AppCompatActivity
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // A bar that was already hidden, or was hidden by something else, is left untouched here.
        if (!mDidHide) {
            return;
        }
        try {
            ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
            if (actionBar != null) {
                actionBar.show();
                mDidHide = false;
            }
        }
        catch (ClassCastException e) {
            // activity wasn't an AppCompatActivity
        }
    }
}
