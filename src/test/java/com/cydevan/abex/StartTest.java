/*
 * Starts one activity under Robolectric, either the launcher or one chosen through system
 * properties, with intent extras built from a property string. It passes the activity to
 * Launch.start, which resets the engine's process-wide state and idles the main looper until the
 * scanner's GL surface exists. It then prints the view tree and asserts that the scanner surface
 * is in place.
 */
package com.cydevan.abex;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.opengl.GLSurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: runs the launcher, ExploreActivity, as Android starts it (or the activity named by
 * -Dstart.activity with the extras of -Dstart.extras, "key=value,..."), waits for the engine
 * start-up and prints the screen, one line per view: class, id name, visibility, text.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startsAndShowsTheScanner() throws Exception {
        Class<?> type = Class.forName(System.getProperty("start.activity", ExploreActivity.class.getName()));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type);
        // An unset property gives "", whose split yields one empty entry with no "=", so that
        // entry is skipped. split("=", 2) keeps any later "=" in the value, so "k=a=b" stores
        // "a=b" under "k".
        for (String extra : System.getProperty("start.extras", "").split(",")) {
            String[] pair = extra.split("=", 2);
            if (pair.length < 2) {
                continue;
            }
            // The value's text picks the extra's type: "true" or "false" give a boolean, an
            // optional minus followed by digits gives an int ("-3" gives -3), and anything else
            // stays a string.
            if (pair[1].equals("true") || pair[1].equals("false")) {
                intent.putExtra(pair[0], Boolean.parseBoolean(pair[1]));
            } else if (pair[1].matches("-?\\d+")) {
                intent.putExtra(pair[0], Integer.parseInt(pair[1]));
            } else {
                intent.putExtra(pair[0], pair[1]);
            }
        }
        Activity activity = Launch.start(type.asSubclass(Activity.class), intent).get();
        print(activity.findViewById(android.R.id.content), "");

        ViewGroup arView = activity.findViewById(R.id.erArView);
        assertTrue(activity.findViewById(R.id.erFragmentContainer) != null);
        // The last child is checked because Launch.start only waited for erArView to gain a child.
        assertTrue(arView.getChildAt(arView.getChildCount() - 1) instanceof GLSurfaceView);
    }

    private static void print(View view, String indent) {
        String id = "-";
        // Views without an id print "-", and ids with no resource entry print "#" followed by the
        // id in hex.
        if (view.getId() != View.NO_ID) {
            try {
                id = view.getResources().getResourceEntryName(view.getId());
            } catch (Resources.NotFoundException e) {
                id = "#" + Integer.toHexString(view.getId());
            }
        }
        String visibility = view.getVisibility() == View.VISIBLE ? "visible"
                : view.getVisibility() == View.INVISIBLE ? "invisible" : "gone";
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getName() + " " + id + " " + visibility + text);
        // Children print two spaces deeper than their parent, in child order.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
