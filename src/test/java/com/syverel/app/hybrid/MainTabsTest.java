/*
 * Checks that each item of the main screen's bottom bar shows its own tab fragment and hides the
 * others, and that the points tab carries two sub-tabs.
 */
package com.syverel.app.hybrid;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.syverel.app.hybrid.ui.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MainTabsTest extends AppTest {

    /**
     * Bar items in tab order: item i shows the fragment tagged "tab" + i.
     */
    private static final int[] BAR = {R.id.tab_home, R.id.tab_brand, R.id.tab_zdm, R.id.tab_points, R.id.tab_me};

    private static View tab(MainActivity main, int i) {
        return main.getSupportFragmentManager().findFragmentByTag("tab" + i).getView();
    }

    private static void assertShown(MainActivity main, int shown) {
        for (int i = 0; i < BAR.length; i++)
            assertEquals("tab " + i, i == shown ? View.VISIBLE : View.GONE, tab(main, i).getVisibility());
    }

    @Test
    public void barItemsShowTheirTabs() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor("the home list", () -> ((ListView) main.findViewById(R.id.xListView)).getCount() > 2);
        assertShown(main, 0);
        // Visits tabs 1 to 4 and then returns to 0, so the way back home is checked too.
        for (int k : new int[] {1, 2, 3, 4, 0}) {
            main.findViewById(BAR[k]).performClick();
            waitFor("tab " + k, () -> tab(main, k).isShown());
            assertShown(main, k);
        }
        main.findViewById(R.id.tab_points).performClick();
        // The points tab's strip holds one view per sub-tab as its first child.
        ViewGroup strip = (ViewGroup) ((ViewGroup) tab(main, 3).findViewById(R.id.pm_tabs)).getChildAt(0);
        assertEquals(2, strip.getChildCount());
        assertEquals("积分兑换", ((TextView) strip.getChildAt(0)).getText().toString());
        assertEquals("积分抽奖", ((TextView) strip.getChildAt(1)).getText().toString());
    }
}
