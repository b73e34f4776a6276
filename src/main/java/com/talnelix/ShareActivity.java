/*
 * Base screen for saving or sharing a result, with the actual save, share and teardown left to
 * subclasses through startSave, startShare and cleanup. onCreate resolves the layout and views by
 * resource name, wires the buttons, reads subject, message, a social flag, an age-rule flag and a
 * per-country minimum-age map from the intent, and hides Share when social features are off. Each
 * Save or Share press records the choice in the result intent before calling the subclass, so the
 * caller learns which actions were started even if the screen closes later. The exit button and
 * the back key both call cleanup before the activity finishes. Subclasses use the protected
 * helpers to drive the wait overlay and progress bar and to mark the save as done.
 */
package com.talnelix;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import java.util.HashMap;

public abstract class ShareActivity extends FragmentActivity implements View.OnClickListener {
    public final static String EXTRA_SUBJECT = "subject";
    public final static String EXTRA_MESSAGE = "message";
    public final static String EXTRA_SOCIALENABLED = "socialenabled";
    public final static String EXTRA_DIDSHARE = "didshare";
    public final static String EXTRA_DIDSAVE = "didsave";
    public final static String EXTRA_GLOBAL13REQUIRED = "global13required";
    public final static String EXTRA_MINAGEFORCOUNTRY = "minageforcountry";

    protected String mSubject = "";
    protected String mMessage = "";
    /**
     * These defaults hold only when the intent is null; with an intent, absent extras give true
     * for social, false for the 13+ flag, and null for subject and message.
     */
    protected boolean mSocialEnabled = true;
    protected boolean mGlobal13Required = true;
    /**
     * Maps a string key to a minimum age; never null after onCreate, because a missing extra, or
     * one that is not a HashMap, is replaced with an empty map.
     */
    protected HashMap<String, Integer> mMinAgeForCountry = new HashMap<String, Integer>();
    protected RelativeLayout mShareChildView = null;
    private Button mSaveButton = null;
    private Button mShareButton = null;
    private View mPleaseWait = null;
    private View mProgressCircle = null;
    private View mProgressBarHolder = null;
    protected ProgressBar mProgressBar = null;
    private ImageButton mLeftButton = null;
    private ImageButton mExitButton = null;
    private int mShareChildViewId;
    private int mSaveButtonId;
    private int mShareButtonId;
    private int mPleaseWaitId;
    private int mProgressCircleId;
    private int mProgressBarHolderId;
    private int mProgressBarId;
    private int mLeftButtonId;
    private int mABExitButtonId;

    /**
     * Both flags only ever change from false to true; updateReturn copies them into the activity
     * result.
     */
    private boolean didSave = false;
    private boolean didShare = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Sets a false/false result at once, so leaving before any press reports that nothing was
        // saved or shared.
        updateReturn();
        String pkg = getPackageName();
        Resources res = getResources();

        setContentView(res.getIdentifier("absnapshot", "layout", pkg));
        mShareChildViewId = res.getIdentifier("erShareChildView", "id", pkg);
        mSaveButtonId = res.getIdentifier("erSaveButton", "id", pkg);
        mShareButtonId = res.getIdentifier("erShareButton", "id", pkg);
        mPleaseWaitId = res.getIdentifier("erSharePleaseWait", "id", pkg);
        mProgressCircleId = res.getIdentifier("erShareProgressCircle", "id", pkg);
        mProgressBarHolderId = res.getIdentifier("erShareProgressBarHolder", "id", pkg);
        mProgressBarId = res.getIdentifier("erShareProgressBar", "id", pkg);
        mABExitButtonId = res.getIdentifier("abexitbutton", "id", pkg);

        mShareChildView = (RelativeLayout)findViewById(mShareChildViewId);
        mSaveButton = (Button)findViewById(mSaveButtonId);
        mShareButton = (Button)findViewById(mShareButtonId);
        mPleaseWait = findViewById(mPleaseWaitId);
        mProgressCircle = findViewById(mProgressCircleId);
        mProgressBarHolder = findViewById(mProgressBarHolderId);
        mProgressBar = (ProgressBar)findViewById(mProgressBarId);
        mExitButton = (ImageButton)findViewById(mABExitButtonId);

        mSaveButton.setOnClickListener(this);
        mShareButton.setOnClickListener(this);
        mExitButton.setOnClickListener(this);

        Intent intent = getIntent();
        if (intent != null) {
            mSubject = intent.getStringExtra(EXTRA_SUBJECT);
            mMessage = intent.getStringExtra(EXTRA_MESSAGE);
            mSocialEnabled = intent.getBooleanExtra(EXTRA_SOCIALENABLED, true);
            mGlobal13Required = intent.getBooleanExtra(EXTRA_GLOBAL13REQUIRED, false);
            try {
                // The cast checks only that the extra is a HashMap; key and value types are erased
                // and not checked here, so a wrong element type fails only when an entry is read
                // as Integer.
                mMinAgeForCountry = (HashMap<String, Integer>) intent.getSerializableExtra(EXTRA_MINAGEFORCOUNTRY);
            } catch (ClassCastException e) {
                mMinAgeForCountry = null;
            }
            if (mMinAgeForCountry == null) {
                mMinAgeForCountry = new HashMap<String, Integer>();
            }
        }

        // INVISIBLE rather than GONE, so the button's space stays in the layout.
        if (!mSocialEnabled) {
            mShareButton.setVisibility(View.INVISIBLE);
        }

        Typeface tf = Typeface.createFromAsset(getAssets(), "abflockbold.ttf");
        mSaveButton.setTypeface(tf);
        mShareButton.setTypeface(tf);
   }

    @Override
    public void onClick(View v) {
        // Buttons are matched by resource id, and the result is updated before the subclass action
        // starts.
        if (v.getId() == mSaveButtonId) {
            didSave = true;
        updateReturn();
            startSave();
        } else if (v.getId() == mShareButtonId) {
            didShare = true;
        updateReturn();
            startShare();
        } else if (v.getId() == mABExitButtonId) {
            cleanup();
            finish();
        }
    }

    public abstract void startSave();

    public abstract void startShare();

    private void updateReturn() {
        Intent returnIntent = new Intent();
        returnIntent.putExtra(ShareActivity.EXTRA_DIDSAVE, didSave);
        returnIntent.putExtra(ShareActivity.EXTRA_DIDSHARE, didShare);
        this.setResult(Activity.RESULT_OK, returnIntent);
    }

    protected void showPleaseWait(boolean show) {
        showPleaseWait(show, true);
    }

    /**
     * circle chooses between the spinner and the progress-bar holder, which are always set
     * opposite to each other; show controls the overlay itself.
     */
    protected void showPleaseWait(boolean show, boolean circle) {
        mPleaseWait.setVisibility(show ? View.VISIBLE : View.GONE);
        mProgressCircle.setVisibility(circle ? View.VISIBLE : View.GONE);
        mProgressBarHolder.setVisibility(circle ? View.GONE : View.VISIBLE);
    }

    protected void showSaved(boolean show) {
        // Alpha 128 of 255 draws the background at about half opacity; the button is then
        // relabeled with the saved string and disabled so it cannot be pressed again.
        mSaveButton.getBackground().setAlpha(128);
        String pkg = getPackageName();
        Resources res = getResources();
        int savedLabel = res.getIdentifier("erSavedLabel", "string", pkg);
        mSaveButton.setText(res.getString(savedLabel));
        mSaveButton.setEnabled(false);
    }

    @Override
    public void onBackPressed() {
        // cleanup runs before the default back handling finishes the activity, as on the
        // exit-button path.
        cleanup();
        super.onBackPressed();
    }

    public abstract void cleanup();
}
