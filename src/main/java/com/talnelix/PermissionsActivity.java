/*
 * Asks the user for one runtime permission, named in the launching intent, and reports the outcome
 * to the caller as a boolean under EXTRA_PERMISSION_GRANTED in the result intent. onCreate first
 * stores a "not granted" result, fills the optional title and description, and then calls
 * performRequest. The system's answer arrives in onRequestPermissionsResult, which either replaces
 * the result with "granted" and finishes, or shows the denied panel. From that panel, Cancel ends
 * the activity with the stored result and Retry calls performRequest again.
 */
package com.talnelix;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

public class PermissionsActivity extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback, View.OnClickListener {
    /**
     * Intent extra keys: callers put EXTRA_PERMISSION, EXTRA_TITLE and EXTRA_DESCRIPTION in the
     * launch intent and read EXTRA_PERMISSION_GRANTED from the result.
     */
    public final static String EXTRA_PERMISSION = "permission";
    public final static String EXTRA_TITLE = "title";
    public final static String EXTRA_DESCRIPTION = "description";
    public final static String EXTRA_PERMISSION_GRANTED = "permissiongranted";

    private String mPermission = null;
    private View mTrying = null;
    private View mDenied = null;
    private Button mCancel = null;
    private Button mRetry = null;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent returnIntent = new Intent();
        returnIntent.putExtra(PermissionsActivity.EXTRA_PERMISSION_GRANTED, false);
        // The result is set before any view work, so every early finish, Cancel or back press
        // reports false; only a grant overwrites it.
        setResult(Activity.RESULT_OK, returnIntent);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        String pkg = getPackageName();
        Resources res = getResources();
        // Layout and view ids are resolved by resource name in the app's own package, so the
        // layout must define these names; getIdentifier returns 0 for a name it cannot find.
        setContentView(res.getIdentifier("erpermissionsactivity", "layout", pkg));
        mTrying = findViewById(res.getIdentifier("erPermissionTrying", "id", pkg));
        mDenied = findViewById(res.getIdentifier("erPermissionDenied", "id", pkg));
        mCancel = (Button)findViewById(res.getIdentifier("erPermissionCancelButton", "id", pkg));
        mCancel.setOnClickListener(this);
        mRetry = (Button)findViewById(res.getIdentifier("erPermissionRetryButton", "id", pkg));
        mRetry.setOnClickListener(this);
        TextView title = (TextView)findViewById(res.getIdentifier("erCameraAccessDeniedText", "id", pkg));
        TextView desc = (TextView)findViewById(res.getIdentifier("erPermissionsDetail", "id", pkg));

        Intent intent = getIntent();
        // Without an intent or a permission extra it finishes with the false result set above.
        if (intent == null) { finish(); return; }
        String titlestring = intent.getStringExtra(EXTRA_TITLE);
        if (titlestring != null) title.setText(titlestring);
        String descstring = intent.getStringExtra(EXTRA_DESCRIPTION);
        if (descstring != null) desc.setText(descstring);
        mPermission = intent.getStringExtra(EXTRA_PERMISSION);
        if (mPermission == null) { finish(); return; }

        performRequest();
    }

    /**
     * Puts the screen back into its waiting state before each request, so a Retry hides the denied
     * panel again.
     */
    private void performRequest() {
        mTrying.setVisibility(View.VISIBLE);
        mDenied.setVisibility(View.INVISIBLE);
        // Only the single permission from the intent is requested; the callback does not check
        // request code 0.
        ActivityCompat.requestPermissions(this, new String[]{mPermission}, 0);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first entry is read because one permission was requested; an empty array, which
        // the platform delivers when a request is interrupted, counts as denied.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Intent returnIntent = new Intent();
            returnIntent.putExtra(PermissionsActivity.EXTRA_PERMISSION_GRANTED, true);
            setResult(Activity.RESULT_OK, returnIntent);
            finish();
        }
        mTrying.setVisibility(View.GONE);
        mDenied.setVisibility(View.VISIBLE);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onClick(View v) {
        // Buttons are matched by identity with the stored references, not by id.
        if (v == mCancel) {
            finish();
        } else if (v == mRetry) {
            performRequest();
        }
    }

}
