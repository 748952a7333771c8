/*
 * Drives the app's home list, search and category screens against the shop server and checks what
 * the user sees. Most tests build an activity with Robolectric, act on its views, and then use
 * waitFor from AppTest to run the main looper until the server's answer has reached the screen.
 * The helpers reach through the list's HeaderViewListAdapter to the ListAsGridBaseAdapter that
 * holds the goods, so counts and titles go by goods, while cell and assertTags go by list rows
 * that each hold two goods. shows reduces a category tab to one string that stays empty until its
 * list has settled.
 */
package com.syverel.app.hybrid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Paint;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.plattysoft.ui.ListAsGridBaseAdapter;
import com.syverel.app.hybrid.bean.Goods;
import com.syverel.app.hybrid.ui.ClassifyActivity;
import com.syverel.app.hybrid.ui.ClassifyListActivity;
import com.syverel.app.hybrid.ui.GoodsActivity;
import com.syverel.app.hybrid.ui.MainActivity;
import com.syverel.app.hybrid.ui.SearchAct;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stubserver.ShopServer;

public class HomeTest extends AppTest {

    /**
     * Null while the list has no adapter yet, as before the first answer or after a failed one;
     * otherwise the grid adapter that the header wrapper holds.
     */
    private static ListAsGridBaseAdapter grid(ListView list) {
        return list.getAdapter() == null ? null
                : (ListAsGridBaseAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
    }

    /**
     * Counts goods, not list rows; 0 also covers a list with no adapter at all.
     */
    private static int goods(ListView list) {
        return list.getAdapter() == null ? 0 : grid(list).getItemCount();
    }

    private static String title(ListView list, int i) {
        return ((Goods) grid(list).getItem(i)).getTitle();
    }

    /** A finger drag of dy pixels over the view, held still at its end (no fling). */
    private static void drag(View v, float dy) {
        long t = SystemClock.uptimeMillis();
        // A downward drag starts 10 px below the top edge and an upward one 10 px above the
        // bottom, so the whole path stays inside the view: dy = -150 on a view 800 px high runs
        // from y = 790 to 640.
        float x = v.getWidth() / 2f, y = dy > 0 ? 10 : v.getHeight() - 10;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Ten moves 30 ms apart, each a tenth of dy further, so the list sees a steady scroll.
        for (int i = 1; i <= 10; i++)
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + 30 * i, MotionEvent.ACTION_MOVE, x, y + dy * i / 10, 0));
        // A last move at the same point after a pause leaves the finger still, so the speed at the
        // lift is near zero and the list does not fling past the point.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_MOVE, x, y + dy, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, x, y + dy, 0));
    }

    private static ListView home(ActivityController<MainActivity> main) {
        ListView list = (ListView) main.setup().get().findViewById(R.id.xListView);
        // Ten goods make the first page; more than two laid-out children means the rows that
        // cell() reads are on screen.
        waitFor("page 1", () -> goods(list) == 10 && list.getChildCount() > 2);
        return list;
    }

    private static View cell(ListView list, int row, int i) {
        // row is an adapter position, so the first visible position is subtracted to get the child
        // index, and the row must be on screen; each row is a ViewGroup whose children are its
        // cells.
        return ((ViewGroup) list.getChildAt(row - list.getFirstVisiblePosition())).getChildAt(i);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** The new and Tmall tags of the two cells of a row, as their goods say. */
    private static void assertTags(ListView list, int row) {
        for (int i = 0; i < 2; i++) {
            View cell = cell(list, row, i);
            // Row r holds goods 2r-2 and 2r-1, position 0 coming before them: row 3 holds goods 4
            // and 5.
            Goods g = (Goods) grid(list).getItem(row * 2 - 2 + i);
            // A tag shows as a background drawable: present exactly when is_new is "1" for the new
            // tag, and exactly when shop_type is "B" for the shop-type tag.
            assertEquals(g.getTitle(), "1".equals(g.getIs_new()), cell.findViewById(R.id.img_new).getBackground() != null);
            assertEquals(g.getTitle(), "B".equals(g.getShop_type()), cell.findViewById(R.id.img_shoptype).getBackground() != null);
        }
    }

    @Test
    public void homeListPagesAndScrollsBack() {
        ListView list = home(Robolectric.buildActivity(MainActivity.class));
        View a = cell(list, 1, 0), b = cell(list, 1, 1);
        assertEquals("雪纺碎花连衣裙 ￥39.0 ￥59.0", text(a, R.id.title) + " " + text(a, R.id.price) + " " + text(a, R.id.value));
        // The original price is drawn struck through.
        assertTrue((((TextView) a.findViewById(R.id.value)).getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
        assertEquals("女士纯棉短袖T恤", text(b, R.id.title));
        assertTags(list, 1);
        ImageView pic = (ImageView) a.findViewById(R.id.img_good);
        waitFor("the picture", () -> pic.getDrawable().getIntrinsicWidth() == 60);

        // Each pass drags up once more, and the next page loads as the list nears its end; the
        // loop ends once 20 goods are held, goods 10 being the first of page 2.
        waitFor("page 2", () -> { drag(list, -150); return goods(list) == 20; });
        assertEquals("雪纺碎花连衣裙 USB数据线1米", title(list, 0) + " " + title(list, 10));
        // No toast may appear before the list's end is reached.
        assertNull(ShadowToast.getTextOfLatestToast());
        // At 40 goods the list has reached its end, and only then does the end-of-list toast
        // appear.
        waitFor("the last page", () -> { drag(list, -150); return goods(list) == 40; });
        assertEquals("亲，逛到尾咯~", ShadowToast.getTextOfLatestToast());

        View top = ((View) list.getParent()).findViewById(R.id.btn_to_top);
        // Drags up one step at a time and checks on every step that the back-to-top button is
        // shown exactly when the list was already at row 16 or further as the step began; the wait
        // ends at the first such step.
        waitFor("the back-to-top button", () -> {
            int first = list.getFirstVisiblePosition();
            drag(list, -150);
            assertEquals("from row " + first, first >= 16, top.getVisibility() == View.VISIBLE);
            return first >= 16;
        });
        assertTags(list, list.getFirstVisiblePosition());
        top.performClick();
        // The button hides on the click itself, before the scroll has finished.
        assertEquals(View.GONE, top.getVisibility());
        waitFor("the top", () -> list.getFirstVisiblePosition() == 0 && list.getChildAt(0).getTop() == 0);
        // A downward drag from the top of the list is a pull to refresh, which reloads from page 1
        // and so drops back to 10 goods.
        drag(list, 200);
        waitFor("page 1 again", () -> goods(list) == 10);
    }

    @Test
    public void homeListTellsWhenTheShopIsDown() {
        // With the server stopped before the screen is built, the first request fails.
        ShopServer.stop();
        ListView list = (ListView) Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.xListView);
        waitFor("the toast", () -> "网络异常".equals(ShadowToast.getTextOfLatestToast()));
        // No adapter is ever set when the first page fails.
        assertNull(list.getAdapter());
    }

    @Test
    public void leavingBeforeTheShopAnswersShowsNothing() {
        ShopServer.stop();
        // Each screen is destroyed right after setup, while its request to the stopped server is
        // still pending; settle then lets those requests fail.
        Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy();
        Intent categories = new Intent(RuntimeEnvironment.getApplication(), ClassifyActivity.class).putExtra("index", 1);
        Robolectric.buildActivity(ClassifyActivity.class, categories).setup().pause().stop().destroy();
        settle();
        // A failure that arrives after its screen is gone must show no toast.
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void listsRefreshedWithABrokenAnswerEndTheRefresh() throws Exception {
        ListView home = home(Robolectric.buildActivity(MainActivity.class));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ClassifyActivity.class).putExtra("index", 3);
        ClassifyActivity classify = Robolectric.buildActivity(ClassifyActivity.class, intent).setup().get();
        // Tab 3 is the page the intent opens; waiting for its goods makes sure the fragment and
        // its list exist before they are looked up.
        waitFor("the category's goods", () -> !shows(classify, 3).isEmpty());
        // The fragment tag follows FragmentPagerAdapter's naming of its pages: the pager's view
        // id, then the page index.
        ListView category = (ListView) classify.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager + ":3").getView().findViewById(R.id.list_view_goods);
        assertRefreshEndsOnABrokenAnswer(home);
        assertRefreshEndsOnABrokenAnswer(category);
    }

    @Test
    public void goodsCellOpensItsPage() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class);
        // The second cell of row 1 is goods index 1, whose detail page carries id 2 in the address
        // checked below.
        cell(home(main), 1, 1).findViewById(R.id.good).performClick();
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(GoodsActivity.class.getName(), intent.getComponent().getClassName());
        WebView web = (WebView) Robolectric.buildActivity(GoodsActivity.class, intent).setup().get().findViewById(R.id.wv);
        assertEquals("http://h5.m.taobao.com/awp/core/detail.htm?id=2", shadowOf(web).getLastLoadedUrl());
    }

    private static ClassifyListActivity classifyList() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The search control on the main screen opens the category list screen, which also holds
        // the search field.
        main.findViewById(R.id.search).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ClassifyListActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(ClassifyListActivity.class, intent).setup().get();
    }

    private static ListView search(ClassifyListActivity classify, String words) {
        ((EditText) classify.findViewById(R.id.search_text)).setText(words);
        classify.findViewById(R.id.search_btn).performClick();
        Intent intent = shadowOf(classify).getNextStartedActivity();
        // Builds the started search screen and returns its goods list; the adapter stays null
        // until results arrive, and also after a search with no matches.
        return (ListView) Robolectric.buildActivity(SearchAct.class, intent).setup().get().findViewById(R.id.list_view_goods);
    }

    @Test
    public void searchListsTheMatchingGoods() {
        ClassifyListActivity classify = classifyList();
        ListView list = search(classify, "T恤");
        waitFor("the results", () -> list.getAdapter() != null);
        assertEquals(2, goods(list));
        assertEquals("女士纯棉短袖T恤 男士纯棉短袖T恤", title(list, 0) + " " + title(list, 1));
        ListView none = search(classify, "火箭");
        waitFor("the toast", () -> "未找到任何商品".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(none.getAdapter());
    }

    /** The first goods and the number of goods tab t of the category screen shows. */
    private static String shows(ClassifyActivity classify, int t) {
        View tab = classify.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + t).getView();
        ListView list = (ListView) tab.findViewById(R.id.list_view_goods);
        // Empty while no goods are held or a layout is still pending, so a caller's waitFor keeps
        // looping.
        if (goods(list) == 0 || list.isLayoutRequested())
            return "";
        // a short list loads more at once: settled when its footer, the last row, is done loading
        View footer = list.getAdapter().getView(list.getCount() - 1, null, list);
        // Otherwise returns the first title and the goods count, such as "雪纺碎花连衣裙 10".
        return "正在加载...".equals(((TextView) footer).getText().toString()) ? "" : title(list, 0) + " " + goods(list);
    }

    @Test
    public void categoriesListTheirGoodsAtTheChosenPrice() {
        ClassifyListActivity list = classifyList();
        ListView categories = (ListView) list.findViewById(R.id.classify_list);
        // Position 3 of the category list opens the category screen on pager page 3.
        categories.performItemClick(categories.getChildAt(3), 3, 3);
        Intent intent = shadowOf(list).getNextStartedActivity();
        ClassifyActivity classify = Robolectric.buildActivity(ClassifyActivity.class, intent).setup().get();
        assertEquals(3, ((ViewPager) classify.findViewById(R.id.pager)).getCurrentItem());
        // The expected shows() value for each tab, indexed by tab.
        String[] tabs = {"雪纺碎花连衣裙 10", "女款糖果色袜子5双 10", "雪纺碎花连衣裙 4", "男士纯棉短袖T恤 4", "蓝牙无线耳机 4",
                "帆布双肩背包 4", "坚果零食大礼包 4", "复古太阳眼镜 4", "补水保湿面膜10片 4", "加厚瑜伽垫 4", "婴儿口水巾5条 4", "收纳盒三件套 4"};
        ViewGroup strip = (ViewGroup) ((ViewGroup) classify.findViewById(R.id.tabs)).getChildAt(0);
        for (int k = 3; k < 15; k++) {
            // k runs from 3 to 14, so t visits tabs 3 to 11 and then 0, 1 and 2: each of the 12
            // tabs once, starting with the one already open.
            int t = k % 12;
            strip.getChildAt(t).performClick();
            waitFor("tab " + t, () -> tabs[t].equals(shows(classify, t)));
        }
        // Each entry gives the label the price button then shows, followed by the expected shows()
        // of tabs 2 and 3 under that price.
        String[][] prices = {{"20元封顶", "女士纯棉短袖T恤 2", "男士纯棉短袖T恤 2"}, {"9.9包邮", "女款糖果色袜子5双 1", "男士棉袜10双装 1"},
                {"全部价格", "雪纺碎花连衣裙 4", "男士纯棉短袖T恤 4"}};
        for (int p = 0; p < 3; p++) {
            String[] price = prices[p];
            classify.findViewById(R.id.tv_value).performClick();
            PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            assertTrue(popup.isShowing());
            ((ListView) popup.getContentView().findViewById(R.id.listview)).performItemClick(null, 2 - p, 2 - p);
            assertFalse(popup.isShowing());
            assertEquals(price[0], ((TextView) classify.findViewById(R.id.tv_value)).getText().toString());
            // Both tabs must reload under the new price; each was visited in the loop above, so
            // both fragments exist.
            waitFor(price[0], () -> price[1].equals(shows(classify, 2)) && price[2].equals(shows(classify, 3)));
        }
    }
}
