/*
 * Robolectric tests that drive the points mall tab of the main activity: the two-column welfare
 * goods list and its lottery tab, the goods page with its floating exchange button, and an
 * exchange followed by a look at the points and gift screens. Each test calls openMall first,
 * because it sets the main field that tab and openItem read. An item page is opened by clicking a
 * list cell and then building the activity from the intent the main activity started.
 * exchangeButton finds the button among the views held by the shadow window manager rather than in
 * the page's own layout.
 */
package com.syverel.app.hybrid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.syverel.app.hybrid.fragment.PointsMallBFragment;
import com.syverel.app.hybrid.inf.WebAppInterface;
import com.syverel.app.hybrid.ui.MainActivity;
import com.syverel.app.hybrid.ui.MyGiftAct;
import com.syverel.app.hybrid.ui.PointsMallGoodsAct;
import com.syverel.app.hybrid.ui.SignInAct;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

public class PointsMallTest extends AppTest {

    /**
     * Controller of the main activity; set by openMall and read by tab and openItem, so it is null
     * until openMall has run.
     */
    private ActivityController<MainActivity> main;

    /**
     * Builds and starts the main activity, switches to the points tab and hands waitFor a
     * condition on the fragment tagged "tab3": its goods list has an adapter with more than one
     * entry. One entry is not enough, since a list holding only its header would pass.
     */
    private ListView openMall() {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        main.get().findViewById(R.id.tab_points).performClick();
        waitFor("the welfare goods", () -> {
            ListView list = (ListView) tab(3).findViewById(R.id.list_view_goods);
            return list != null && list.getAdapter() != null && list.getAdapter().getCount() > 1;
        });
        return (ListView) tab(3).findViewById(R.id.list_view_goods);
    }

    /**
     * Looks the fragment up by the tag "tab" + i and returns its view; throws a
     * NullPointerException if no fragment with that tag has been added yet.
     */
    private View tab(int i) {
        return main.get().getSupportFragmentManager().findFragmentByTag("tab" + i).getView();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Taps a cell of a list row (0 is the list's header) and opens the item it starts. */
    private PointsMallGoodsAct openItem(ListView list, int row, int cell) {
        // getView with a null convertView inflates a fresh row, so the click reaches the cell's
        // own listener even if the row is not on screen.
        list.getAdapter().getView(row, null, list).findViewById(cell).performClick();
        // The click only records a start intent on the shadow; building the goods activity from
        // that intent is what actually opens the page.
        return Robolectric.buildActivity(PointsMallGoodsAct.class, shadowOf(main.get()).getNextStartedActivity()).setup().get();
    }

    /** The floating exchange button the newest item page added to the window manager. */
    private static View exchangeButton(PointsMallGoodsAct item) {
        // Stays null when no window view holds R.id.suspend, which is what the closing test
        // asserts.
        View button = null;
        // The loop never breaks, so when several item pages have added buttons, the last match in
        // the window manager's list is the one returned.
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(item.getWindowManager())).getViews())
            if (v.findViewById(R.id.suspend) != null)
                button = v.findViewById(R.id.suspend);
        return button;
    }

    @Test
    public void exchangeTabListsGoodsTwoToARowAndLotteryTabShowsItsPage() {
        // The exchange tab is the first of the two strip labels; the lottery tab is the second.
        ListView list = openMall();
        ViewGroup strip = (ViewGroup) ((ViewGroup) tab(3).findViewById(R.id.pm_tabs)).getChildAt(0);
        assertEquals("积分兑换", ((TextView) strip.getChildAt(0)).getText());
        assertEquals("积分抽奖", ((TextView) strip.getChildAt(1)).getText());
        // page 1: 数码好礼 items 1-4 and 生活好物 items 5-7 make rows 1+2, 3+4, 5+6, 7
        assertEquals(1 + 4 + 1, list.getAdapter().getCount());
        View row = list.getChildAt(1);
        assertEquals(Arrays.asList("数据线", "积分：50", "等级：VIP0", "手机支架", "积分：100", "等级：VIP1"),
                Arrays.asList(text(row, R.id.title_0), text(row, R.id.price_0), text(row, R.id.value_0),
                        text(row, R.id.title_1), text(row, R.id.price_1), text(row, R.id.value_1)));
        ImageView picture = (ImageView) row.findViewById(R.id.img_good_1);
        // The cell starts on the default_pic placeholder; the wait ends once the downloaded
        // picture has replaced it.
        waitFor("the picture", () -> shadowOf(picture.getDrawable()).getCreatedFromResId() != R.drawable.default_pic);
        // Row 4 holds only item 7, so its second cell must be hidden rather than left empty.
        View last = list.getAdapter().getView(4, null, list);
        assertEquals("抽纸一提", text(last, R.id.title_0));
        assertEquals(View.INVISIBLE, last.findViewById(R.id.good_1).getVisibility());
        // Passing the one-item row back as convertView for the full row 3 checks that the adapter
        // makes the hidden cell visible again when it recycles a view.
        View reused = list.getAdapter().getView(3, last, list);
        assertEquals(View.VISIBLE, reused.findViewById(R.id.good_1).getVisibility());
        assertEquals("折叠雨伞", text(reused, R.id.title_1));

        strip.getChildAt(1).performClick();
        waitFor("the lottery page", () -> ((ViewPager) tab(3).findViewById(R.id.pm_pager)).getCurrentItem() == 1);
        // "android:switcher:<pager id>:<position>" is the tag FragmentPagerAdapter gives its
        // pages, so position 1 is the lottery page.
        android.support.v4.app.Fragment lottery = main.get().getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pm_pager + ":1");
        assertTrue(lottery instanceof PointsMallBFragment);
        assertTrue(lottery.getView().isShown());
    }

    @Test
    public void exchangeListRefreshedWithABrokenAnswerEndsTheRefresh() throws Exception {
        assertRefreshEndsOnABrokenAnswer(openMall());
    }

    @Test
    public void itemPageClosedWithoutTheBackKeyTakesItsExchangeButtonAlong() {
        ListView list = openMall();
        list.getAdapter().getView(1, null, list).findViewById(R.id.good_0).performClick();
        ActivityController<PointsMallGoodsAct> item = Robolectric.buildActivity(PointsMallGoodsAct.class,
                shadowOf(main.get()).getNextStartedActivity()).setup();
        assertNotNull(exchangeButton(item.get()));
        // The page is destroyed through its lifecycle, with no back key press; its button has to
        // leave the window manager as well.
        item.pause().stop().destroy();
        assertNull(exchangeButton(item.get()));
    }

    @Test
    public void welfareItemShowsItsValuesAndExchangesForPointsWhenLoggedIn() {
        ListView list = openMall();
        PointsMallGoodsAct item = openItem(list, 1, R.id.good_0);
        WebView web = (WebView) item.findViewById(R.id.wv);
        // The detail page is a local HTML template; its values reach the page through the
        // JavaScript interface registered under the name "Android".
        assertEquals("file:///android_asset/welfare_detail_template.html", shadowOf(web).getLastLoadedUrl());
        WebAppInterface page = (WebAppInterface) shadowOf(web).getJavascriptInterface("Android");
        assertEquals(Arrays.asList("http://www.shop.example/pic/welfare1.png", "数据线", "50", "0", "10", "9.9"),
                Arrays.asList(page.getPic(), page.getTitle(), page.getScore(), page.getLevel(), page.getStock(), page.getPrice()));

        exchangeButton(item).performClick();
        // Before logIn, the exchange is refused locally with a toast.
        assertEquals("先登录再来兑换哦", ShadowToast.getTextOfLatestToast());
        logIn();
        exchangeButton(item).performClick();
        waitFor("the exchange", () -> "兑换成功".equals(ShadowToast.getTextOfLatestToast()));
        // The detail exchange request must have gone to the server over HTTPS.
        assertSentOverHttps("welfare_detail");
        // 移动电源 needs 800 points
        exchangeButton(openItem(list, 2, R.id.good_1)).performClick();
        waitFor("the refusal", () -> "积分不足".equals(ShadowToast.getTextOfLatestToast()));

        // The main activity is taken through stop and restart before the me tab is opened.
        main.pause().stop().restart().start().resume();
        main.get().findViewById(R.id.tab_me).performClick();
        tab(4).findViewById(R.id.lay_0).performClick();
        SignInAct points = Robolectric.buildActivity(SignInAct.class, shadowOf(main.get()).getNextStartedActivity()).setup().get();
        // 450 is the balance left after the 50-point cable exchange.
        waitFor("the points", () -> "450".contentEquals(((TextView) points.findViewById(R.id.score)).getText()));
        tab(4).findViewById(R.id.wdlp).performClick();
        MyGiftAct gifts = Robolectric.buildActivity(MyGiftAct.class, shadowOf(main.get()).getNextStartedActivity()).setup().get();
        ListView giftList = (ListView) gifts.findViewById(R.id.list_view_goods);
        waitFor("the gifts", () -> giftList.getAdapter() != null && giftList.getAdapter().getCount() > 2);
        // A single gift, with one entry before it and one after.
        assertEquals(1 + 1 + 1, giftList.getAdapter().getCount());
        View gift = giftList.getAdapter().getView(1, null, giftList);
        assertEquals("数据线", text(gift, R.id.record_name));
        assertEquals("积分：50", text(gift, R.id.record_value));
    }
}
