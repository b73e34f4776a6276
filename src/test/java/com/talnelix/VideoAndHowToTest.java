/*
 * Issues the engine's video and info requests through the explore activity's scanner and runs each
 * activity they start. The video test queues three requests, drains the main looper, then takes
 * the started intents newest first, checking the URI given to the VideoView, the spinner shown
 * until prepared, and that both ending and an error close the screen. The info test taps the slide
 * on show until the last tap finishes the activity.
 */
package com.talnelix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.VideoView;

import com.cydevan.abex.Launch;
import com.cydevan.abex.R;
import com.talnelix.AndroidSceneGraph.HowToUseActivity;
import com.talnelix.AndroidSceneGraph.SceneGraph;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVideoView;

/** The engine's video and info requests open VideoDisplay and HowToUseActivity. */
@RunWith(RobolectricTestRunner.class)
public class VideoAndHowToTest {

    @Test
    public void videoRequestsPlayTheirUrlWithASpinnerUntilPreparedAndCloseWhenItEndsOrFails() {
        FragmentActivity explore = Launch.explore().get();
        SceneGraph scanner = Launch.scanner(explore);
        scanner.launchUrl(2, "http://h/a.mp4");
        // With launch method 6 the URL gains /streaming.mp4, as the second expected URI shows.
        scanner.launchUrl(6, "http://h/b");
        scanner.launchVideo("http://h/c.mp4");
        // Drains work queued on the main looper so all three started intents are present before
        // any is read.
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric hands back the last started first.
        String[] urls = {"http://h/c.mp4", "http://h/b/streaming.mp4", "http://h/a.mp4"};
        for (int i = 0; i < 3; i++) {
            VideoDisplay video = Launch.start(VideoDisplay.class, shadowOf(explore).getNextStartedActivity()).get();
            ShadowVideoView view = shadowOf((VideoView) video.findViewById(R.id.erVideoView));
            View progress = video.findViewById(R.id.erVideoProgress);
            assertEquals(urls[i], view.getVideoURIString());
            assertEquals(ShadowVideoView.START, view.getCurrentVideoState());
            assertEquals(View.VISIBLE, progress.getVisibility());
            // Fires the prepared callback by hand; it must hide the spinner without closing the
            // screen.
            view.getOnPreparedListener().onPrepared(null);
            assertEquals(View.GONE, progress.getVisibility());
            assertFalse(video.isFinishing());
            // The first video closes by completing, the other two by the error callback.
            if (i == 0) {
                view.getOnCompletionListener().onCompletion(null);
            } else {
                view.getOnErrorListener().onError(null, 1, 0);
            }
            assertTrue(video.isFinishing());
        }
    }

    @Test
    public void openInfoShowsThreeSlidesThatTapsWalkThroughAndTheLastCloses() {
        FragmentActivity explore = Launch.explore().get();
        Launch.scanner(explore).openInfo();
        HowToUseActivity howTo = Launch.start(HowToUseActivity.class, shadowOf(explore).getNextStartedActivity()).get();
        ViewPager pager = howTo.findViewById(R.id.erHowToViewPager);
        assertEquals(3, pager.getAdapter().getCount());
        for (int i = 0; i < 3; i++) {
            assertEquals(i, pager.getCurrentItem());
            assertFalse(howTo.isFinishing());
            // Each slide's view is tagged with its index; the looper is drained after each tap so
            // the page change, or the finish, has run before the next check.
            pager.findViewWithTag(i).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(howTo.isFinishing());
    }
}
