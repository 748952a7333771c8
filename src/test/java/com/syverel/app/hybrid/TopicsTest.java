/*
 * Robolectric tests of the brand topics tab, a topic's goods page and the worth-buying tab. They
 * check titles, picture colours and two-column rows, plus the pull gestures that refresh or end a
 * list and recovery after the shop server is stopped or answers with a broken body. A topic page
 * is opened directly with the id "2" through openTopic2; its R.id.list_view_goods is a container
 * whose child 1 is the list and whose child 2 is a footer text. drag sends a down, move and up
 * sequence to it, and rows reads the list back as strings. A picture counts as loaded once pixel
 * returns a non-zero colour.
 */
package com.syverel.app.hybrid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.syverel.app.hybrid.Adapter.PPTAdp;
import com.syverel.app.hybrid.ui.MainActivity;
import com.syverel.app.hybrid.ui.PPTGoodsActivity;
import com.syverel.app.hybrid.ui.ZhuantiAct;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import stubserver.ShopServer;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TopicsTest extends AppTest {

    /**
     * Each string is one list row of topic 2, with its two cells' titles joined by "|".
     */
    private static final List<String> TOPIC2 = Arrays.asList("蓝牙无线耳机|手机钢化膜2片", "USB数据线1米|迷你充电宝");

    @Test
    public void brandTabShowsTheTopicsAndTheSecondOpensItsGoods() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tab_brand).performClick();
        ListView list = tabList(main, "tab1");
        // Every picture of all three rows must be decoded before any colour is compared, since
        // pixel returns 0 while one is still loading.
        waitFor("the topics' pictures", () -> list.getChildCount() > 3
                && pixel(list.getChildAt(3), R.id.ppt_logo) != 0 && pixel(list.getChildAt(3), R.id.img_goods) != 0
                && pixel(list.getChildAt(2), R.id.ppt_logo) != 0 && pixel(list.getChildAt(2), R.id.img_goods) != 0
                && pixel(list.getChildAt(1), R.id.ppt_logo) != 0 && pixel(list.getChildAt(1), R.id.img_goods) != 0);
        String[] names = { "夏日清凉节", "数码狂欢", "宝贝成长季" };
        for (int i = 1; i <= 3; i++) {
            assertEquals(names[i - 1], text(list.getChildAt(i), R.id.ppt_title));
            // the server paints each picture in a colour of its path
            assertEquals(("/pic/topic" + i + "_logo.png").hashCode() | 0xff000000, pixel(list.getChildAt(i), R.id.ppt_logo));
            assertEquals(("/pic/topic" + i + ".png").hashCode() | 0xff000000, pixel(list.getChildAt(i), R.id.img_goods));
        }
        // List position 2 is the second topic, because position 0 is the header.
        list.performItemClick(list.getChildAt(2), 2, 2);
        PPTGoodsActivity goods = Robolectric.buildActivity(PPTGoodsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ListView grid = (ListView) goods.findViewById(R.id.list_view_goods);
        waitFor("the topic's goods", () -> !rows(grid).isEmpty());
        // The goods page's title comes from the topic that was clicked.
        assertEquals("数码狂欢", text(goods.getWindow().getDecorView(), R.id.title));
        assertEquals(TOPIC2, rows(grid));
    }

    @Test
    public void topicPageListsItsGoodsAndAPullFromTheEndEnds() {
        ViewGroup pull = openTopic2();
        // Child 1 of the container is the list; child 2, read below, is the footer.
        ListView list = (ListView) pull.getChildAt(1);
        waitFor("the topic's goods", () -> !rows(list).isEmpty());
        assertEquals(TOPIC2, rows(list));
        // A negative dy is a pull from the end of the list; topic 2 has no more goods, so it ends
        // with the toast and the footer text.
        drag(pull, -200);
        assertEquals("亲，逛到尾咯~", ShadowToast.getTextOfLatestToast());
        View footer = pull.getChildAt(2);
        assertEquals("无更多商品...", ((TextView) footer).getText().toString());
        // The footer going GONE shows the refresh was finished, and the rows stay as they were.
        waitFor("the end of the refresh", () -> footer.getVisibility() == View.GONE);
        assertEquals(TOPIC2, rows(list));
    }

    @Test
    public void topicPageWithTheShopDownEndsTheRefreshSoALaterPullLoads() {
        ShopServer.stop();
        ViewGroup pull = openTopic2();
        waitFor("the error", () -> ShadowToast.getTextOfLatestToast() != null);
        ShopServer.start();
        ListView list = (ListView) pull.getChildAt(1);
        // The failed first load never set an adapter; the positive drag is a pull-down that must
        // be able to start a new load.
        assertNull(list.getAdapter());
        drag(pull, 200);
        waitFor("the topic's goods", () -> !rows(list).isEmpty());
        assertEquals(TOPIC2, rows(list));
    }

    @Test
    public void topicPageWithABrokenAnswerEndsTheRefreshSoALaterPullLoads() throws Exception {
        // One-element holder, because the lambda cannot assign a local variable.
        ViewGroup[] pull = new ViewGroup[1];
        // The page is opened while the shop answers with a broken body; the later pull must still
        // load.
        withBrokenShop(() -> pull[0] = openTopic2());
        ListView list = (ListView) pull[0].getChildAt(1);
        drag(pull[0], 200);
        waitFor("the topic's goods", () -> !rows(list).isEmpty());
        assertEquals(TOPIC2, rows(list));
    }

    @Test
    public void brandTabRefreshedWithABrokenAnswerEndsTheRefresh() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tab_brand).performClick();
        ListView list = tabList(main, "tab1");
        // More than three children means the header plus the three topics.
        waitFor("the topics", () -> list.getChildCount() > 3);
        assertRefreshEndsOnABrokenAnswer(list);
    }

    @Test
    public void topicRowWithABadPicturePathStillShows() {
        HashMap<String, String> topic = new HashMap<>();
        topic.put("topic_name", "新品速递");
        // "htp" is not a valid scheme; the row must still be built and show its title.
        topic.put("ppt_logo", "htp://www.shop.example/pic/new_logo.png");
        topic.put("img_goods_url", "htp://www.shop.example/pic/new.png");
        ListView list = new ListView(RuntimeEnvironment.getApplication());
        // A bare ListView is parent enough for getView; no activity is needed.
        assertEquals("新品速递", text(new PPTAdp(new ArrayList<>(Arrays.asList(topic))).getView(0, null, list), R.id.ppt_title));
    }

    @Test
    public void worthBuyingLoadMoreAfterAFailureAsksForThatPageAgain() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tab_zdm).performClick();
        ListView list = tabList(main, "tab2");
        // One entry before and one after the ten goods of the first page.
        waitFor("the first page", () -> list.getCount() == 1 + 10 + 1);
        ShopServer.stop();
        // Selecting the last entry asks for the next page, which fails while the server is
        // stopped.
        list.setSelection(list.getCount() - 1);
        waitFor("the failure", () -> "网络异常".equals(ShadowToast.getTextOfLatestToast()));
        ShopServer.start();
        // Clicking the trailing entry retries the load. The count 1 + 12 + 1 shows that the two
        // goods of page two were added once.
        list.performItemClick(list.getAdapter().getView(list.getCount() - 1, null, list), list.getCount() - 1, 0);
        waitFor("the second page", () -> list.getCount() == 1 + 12 + 1);
    }

    @Test
    public void worthBuyingTabLoadsMoreToTheLastPageAndOpensAnItem() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tab_zdm).performClick();
        ListView list = tabList(main, "tab2");
        // The first row is ready once its picture carries the colour of "/pic/zhi1.png".
        waitFor("the first page", () -> list.getChildCount() > 1 && pixel(list.getChildAt(1), R.id.img_goods)
                == ("/pic/zhi1.png".hashCode() | 0xff000000));
        View row = list.getChildAt(1);
        assertEquals("小米移动电源", text(row, R.id.title));
        assertEquals("历史低价，直降30元", text(row, R.id.reason));
        assertEquals("￥69.0", text(row, R.id.price));
        assertEquals(1 + 10 + 1, list.getCount());
        // No toast should have been shown before the end of the list is reached.
        assertNull(ShadowToast.getTextOfLatestToast());
        list.setSelection(list.getCount() - 1);
        // Page two brings the total to twelve goods and is the last page, so the end toast
        // follows.
        waitFor("the last page", () -> list.getCount() == 1 + 12 + 1);
        assertEquals("亲，逛到尾咯~", ShadowToast.getTextOfLatestToast());
        assertEquals("小米移动电源", ((Map<?, ?>) list.getItemAtPosition(1)).get("title"));
        // Items are maps; position 12 is the last of the twelve goods, since position 0 is the
        // header.
        assertEquals("百草味肉脯", ((Map<?, ?>) list.getItemAtPosition(12)).get("title"));
        list.performItemClick(list.getChildAt(2), 2, 2);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals("com.syverel.app.hybrid.ui.GoodsActivity", next.getComponent().getClassName());
        // The item at position 2 opens GoodsActivity with the detail URL whose id is 2.
        assertEquals("http://h5.m.taobao.com/awp/core/detail.htm?id=2", next.getStringExtra("url"));
    }

    private static ViewGroup openTopic2() {
        // The page loads the topic named by the "id" extra.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ZhuantiAct.class).putExtra("id", "2");
        ZhuantiAct topic = Robolectric.buildActivity(ZhuantiAct.class, intent).setup().get();
        return (ViewGroup) topic.findViewById(R.id.list_view_goods);
    }

    private static ListView tabList(MainActivity main, String tag) {
        // Throws if no fragment with the tag has been added yet.
        return (ListView) main.getSupportFragmentManager().findFragmentByTag(tag).getView().findViewById(R.id.list_view_goods);
    }

    /** A finger put down mid-list and moved by dy (below 0: up, a pull from the end) and lifted. */
    private static void drag(View view, float dy) {
        long t = SystemClock.uptimeMillis();
        // The gesture starts at mid-height, so a drag of 200 in either direction stays within the
        // view on a normal layout.
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, y, 0));
        // The move and the lift share the same end point; the events are 50 ms apart.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, y + dy, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100, y + dy, 0));
    }

    /** The rows of a two-column goods list, each its cells' titles joined by "|". */
    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int r = 0; r < list.getChildCount(); r++) {
            if (!(list.getChildAt(r) instanceof ViewGroup))
                continue; // the XListView header
            ViewGroup row = (ViewGroup) list.getChildAt(r);
            List<String> cells = new ArrayList<>();
            // Each child of a row is one cell; a row with a single good yields a single title.
            for (int c = 0; c < row.getChildCount(); c++)
                cells.add(text(row.getChildAt(c), R.id.title));
            rows.add(String.join("|", cells));
        }
        return rows;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static int pixel(View parent, int id) {
        Object d = ((ImageView) parent.findViewById(id)).getDrawable();
        // 0 means no bitmap yet; the colours the server draws are opaque and so never 0.
        return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap().getPixel(0, 0) : 0;
    }
}
