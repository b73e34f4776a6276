/*
 * Runs the history and favourites jobs through the scanner and watches their effect in the shared
 * HistoryManager. Each expectation is handed to Launch.until as a condition instead of being
 * asserted at once. order() joins the history entries' zapUrl values in list order, so "BA" means
 * B is first. pick() opens the history screen, feeds the chosen row or Back through
 * HistoryActivity's result into the scanner activity, and returns the first line logged under
 * rescanToLink, which is how a rescan is observed.
 */
package com.talnelix.history;

import static com.talnelix.history.HistoryManager.HistoryType.FAVORITES;
import static com.talnelix.history.HistoryManager.HistoryType.HISTORY;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.app.FragmentActivity;
import android.widget.ListView;

import com.cydevan.abex.ExploreActivity;
import com.cydevan.abex.Launch;
import com.cydevan.abex.R;
import com.talnelix.AndroidSceneGraph.SceneGraph;
import com.talnelix.AndroidSceneGraph.SceneGraphActivity;
import com.velvaro.VelvaroEmbed;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

/**
 * The history jobs, driven through the scanner fragment of ExploreActivity or, as a host app
 * starts it, SceneGraphActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class HistoryJobsTest {

    private FragmentActivity activity;
    private SceneGraph scanner;
    private HistoryManager manager;

    @Before
    public void start() {
        activity = Launch.explore().get();
        scanner = Launch.scanner(activity);
        manager = HistoryManager.get(activity);
    }

    private String order() {
        StringBuilder order = new StringBuilder();
        for (HistoryManager.Entry e : manager.getEntries(HISTORY)) {
            order.append(e.zapUrl);
        }
        return order.toString();
    }

    @Test
    public void loadedPackageGoesFirstInHistoryOnce() {
        // In these calls the first argument is what order() reads back as zapUrl.
        scanner.onPackageLoaded("A", "md/a");
        scanner.onPackageLoaded("B", "md/b");
        Launch.until(() -> order().equals("BA"));
        // Loading A again must move it ahead of B without adding a second A row.
        scanner.onPackageLoaded("A", "md/a");
        Launch.until(() -> order().equals("AB"));
    }

    @Test
    public void toggleFavoriteAddsThenRemoves() {
        scanner.onPackageLoaded("A", "md/a");
        scanner.toggleFavorite();
        Launch.until(() -> manager.getEntry("md/a", FAVORITES) != null);
        scanner.toggleFavorite();
        Launch.until(() -> manager.getEntry("md/a", FAVORITES) == null);
    }

    @Test
    public void historyPickRescansWithItsLaunchMethod() {
        // As a host app starts the scanner, with its own bar colour.
        activity = Launch.start(SceneGraphActivity.class,
                new Intent().putExtra(VelvaroEmbed.EXTRA_BAR_COLOR, Color.BLUE)).get();
        scanner = Launch.scanner(activity);
        // The host's bar colour must reach the Custom Tabs toolbar of the page that launch method
        // 1 opens.
        scanner.launchUrl(1, "http://a");
        Launch.until(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(Color.BLUE, shadowOf(activity).getNextStartedActivity()
                .getIntExtra("android.support.customtabs.extra.TOOLBAR_COLOR", 0));
        scanner.onPackageLoaded("A", "md/a");
        scanner.onPackageLoaded("B", "md/b");
        scanner.toggleFavorite();
        Launch.until(() -> order().equals("BA") && manager.getEntry("md/b", FAVORITES) != null);

        // Rows: Favourites header, B; Recents header, B, A.
        assertEquals("rescanning:B 2", pick(1));
        assertEquals("rescanning:A 1", pick(4));
        assertNull(pick(-1));
    }

    /** Opens the history screen from the fragment, taps a row (-1: Back), returns what was rescanned. */
    private String pick(int row) {
        // Cleared first so a log from an earlier pick cannot be returned.
        ShadowLog.clear();
        scanner.openHistory();
        ShadowActivity.IntentForResult opened = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(HistoryActivity.class.getName(), opened.intent.getComponent().getClassName());
        HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class, opened.intent).setup().get();
        // The title carries the host intent's colour, proving every pick runs on the
        // SceneGraphActivity set up in the test.
        assertEquals(Color.BLUE,
                ((ColorDrawable) history.findViewById(R.id.erHistoryTitle).getBackground()).getColor());
        ListView list = history.findViewById(R.id.erHistoryList);
        // Five rows: two headers, one favourite and two recents.
        assertEquals(5, list.getCount());
        if (row < 0) {
            history.onBackPressed();
        } else {
            list.performItemClick(null, row, row);
        }
        // Passes the history screen's result code and intent to the scanner activity, as a return
        // from that screen would.
        shadowOf(activity).receiveResult(opened.intent, shadowOf(history).getResultCode(),
                shadowOf(history).getResultIntent());
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("rescanToLink");
        // Back leaves no rescanToLink log, so pick(-1) yields null.
        return logs.isEmpty() ? null : logs.get(0).msg;
    }
}
