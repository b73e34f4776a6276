package com.cydevan.abex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ViewGroup;

import com.talnelix.AndroidSceneGraph.SceneGraph;
import com.talnelix.StatsManager;
import com.talnelix.history.HistoryManager;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/**
 * Shared test set-up: starts a screen as Android starts it and runs the main looper until the
 * engine start-up (a background install, then begin on the main thread) has put the scanner's GL
 * surface in place.
 */
public final class Launch {

    private Launch() { }

    public static ActivityController<ExploreActivity> explore() {
        return start(ExploreActivity.class, null);
    }

    public static <T extends Activity> ActivityController<T> start(Class<T> type, Intent intent) {
        resetProcess();
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        T activity = controller.get();
        if (activity instanceof FragmentActivity && activity.findViewById(R.id.erFragmentContainer) != null) {
            until(() -> scanner((FragmentActivity) activity) != null);
            until(() -> ((ViewGroup) scanner((FragmentActivity) activity).getView()
                    .findViewById(R.id.erArView)).getChildCount() > 0);
        }
        return controller;
    }

    public static SceneGraph scanner(FragmentActivity activity) {
        return (SceneGraph) activity.getSupportFragmentManager().findFragmentById(R.id.erFragmentContainer);
    }

    /**
     * Idles the main looper, where background threads post their results, until the condition
     * holds; fails after about 10 s (counted in rounds: this package's clock is Robolectric's).
     */
    public static void until(BooleanSupplier condition) {
        for (int round = 0; ; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (round == 1000) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The engine's process-wide state outlives each test's application in Robolectric: forget it. */
    public static void resetProcess() {
        CustomAnalytics.unregister();
        setStatic(com.talnelix.SceneGraph.class, "mHasInitialized", false);
        setStatic(com.talnelix.SceneGraph.class, "mHasPrepared", false);
        setStatic(StatsManager.class, "mInited", false);
        setStatic(HistoryManager.class, "sInstance", null);
        setStatic(LocalBroadcastManager.class, "mInstance", null);
    }

    private static void setStatic(Class<?> type, String name, Object value) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
