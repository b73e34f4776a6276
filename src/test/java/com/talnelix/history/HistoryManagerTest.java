/*
 * Exercises HistoryManager's stored lists directly on the application context. Launch.resetProcess
 * runs before every test and again inside one, so manager() fetches the instance afresh on each
 * call instead of holding one. The tests cover re-dating by touch, add-then-remove by toggle,
 * persistence across a reset, separate history and favourites lists, and HistoryType's int
 * mapping.
 */
package com.talnelix.history;

import static com.talnelix.history.HistoryManager.HistoryType.FAVORITES;
import static com.talnelix.history.HistoryManager.HistoryType.HISTORY;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cydevan.abex.Launch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class HistoryManagerTest {

    private HistoryManager manager() {
        return HistoryManager.get(RuntimeEnvironment.getApplication());
    }

    @Before
    public void reset() {
        Launch.resetProcess();
    }

    @Test
    public void touchReDatesAndKeepsNewestFirst() {
        manager().touchEntry("a", "zap:a", HISTORY, new Date(1000));
        manager().touchEntry("b", "zap:b", HISTORY, new Date(2000));
        // Touching a again replaces both its date and its zapUrl rather than adding a row.
        manager().touchEntry("a", "zap:a2", HISTORY, new Date(3000));
        // Dated 500, c sorts last though touched last, so "abc" follows date, not call order: a
        // 3000, b 2000, c 500.
        manager().touchEntry("c", "zap:c", HISTORY, new Date(500));

        assertEquals(new Date(3000), manager().getEntry("a", HISTORY).date);
        assertEquals("zap:a2", manager().getEntry("a", HISTORY).zapUrl);
        StringBuilder order = new StringBuilder();
        for (HistoryManager.Entry e : manager().getEntries(HISTORY)) {
            order.append(e.mdUrl);
        }
        assertEquals("abc", order.toString());
    }

    @Test
    public void toggleReturnsWhetherInTheListAfterwards() {
        assertTrue(manager().toggleEntry("a", "zap:a", FAVORITES, new Date()));
        assertEquals(FAVORITES, manager().getEntry("a", FAVORITES).type);
        // The second toggle of the same entry removes it and returns false.
        assertFalse(manager().toggleEntry("a", "zap:a", FAVORITES, new Date()));
        assertNull(manager().getEntry("a", FAVORITES));
    }

    @Test
    public void listsSurviveANewManagerAndStaySeparate() {
        manager().touchEntry("a", "zap:a", HISTORY, new Date(1234));
        // The entry must come back with its date after the reset, so it has to be kept outside the
        // manager instance.
        Launch.resetProcess();

        assertEquals(new Date(1234), manager().getEntry("a", HISTORY).date);
        assertNull(manager().getEntry("a", FAVORITES));
    }

    @Test
    public void fromIntOfAnUnknownValueIsNull() {
        assertEquals(FAVORITES, HistoryManager.HistoryType.fromInt(FAVORITES.toInt()));
        // An int that no HistoryType maps to gives null rather than an exception.
        assertNull(HistoryManager.HistoryType.fromInt(7));
    }
}
