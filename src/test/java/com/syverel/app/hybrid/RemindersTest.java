/*
 * Robolectric tests for the reminder screens. The tomorrow list toggles a stored reminder and an
 * RTC_WAKEUP alarm per row; firing that alarm posts a notification that opens the my-reminders
 * list, which shows a countdown and a server-drawn picture for each reminder. The tomorrow
 * activity's DBManager is swapped for a subclass that records every cursor from queryTheId, so the
 * test can check they were all closed. The helpers tap and mark idle the main looper before
 * reading a row, and storedIds reads the reminder table through its own DBManager.
 */
package com.syverel.app.hybrid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.syverel.app.hybrid.db.AlarmGoods;
import com.syverel.app.hybrid.db.DBManager;
import com.syverel.app.hybrid.ui.KQTXAct;
import com.syverel.app.hybrid.ui.MainActivity;
import com.syverel.app.hybrid.ui.TomorrowActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowToast;

import stubserver.ShopServer;

/**
 * Native graphics make the downloaded pictures decode into real bitmaps, so pixel reads actual
 * colours.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RemindersTest extends AppTest {

    @Test
    public void tomorrowTogglesRemindersAndAlarmsAndTheNotificationLeadsToThem() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Seconds rather than milliseconds, the unit the AlarmGoods time fields are written in
        // here.
        long now = System.currentTimeMillis() / 1000;
        // a reminder set earlier for goods that have started: it gets no alarm
        DBManager db = new DBManager(app);
        db.add(Arrays.asList(new AlarmGoods("99", "旧提醒商品", "9.9", "" + (now - 60),
                "http://www.shop.example/pic/old.png", "http://h5.m.taobao.com/awp/core/detail.htm?id=99", "" + now)));
        db.closeDB();
        TomorrowActivity tomorrow = Robolectric.buildActivity(TomorrowActivity.class).setup().get();
        List<Cursor> cursors = new ArrayList<>();
        // The activity's own manager is closed before the recording subclass replaces it.
        tomorrow.dbManager.closeDB();
        tomorrow.dbManager = new DBManager(app) {
            @Override
            public Cursor queryTheId(String id) {
                cursors.add(super.queryTheId(id));
                return cursors.get(cursors.size() - 1);
            }
        };
        ListView list = (ListView) tomorrow.findViewById(R.id.list_view_goods);
        // More than three children means the header plus the three upcoming goods rows.
        waitFor("the upcoming goods", () -> list.getChildCount() > 3);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        assertEquals("智能运动手环", text(list.getChildAt(1), R.id.title));
        assertEquals(View.INVISIBLE, tap(list, 1));
        assertEquals(View.VISIBLE, mark(list, 1));
        assertEquals(Arrays.asList("99", "101"), storedIds());
        assertEquals(1, alarms.getScheduledAlarms().size());
        long trigger = alarms.getScheduledAlarms().get(0).getTriggerAtMs();
        // The alarm is due 1800 s after now less the 300 s lead that startLabel adds back; with
        // now = 1000 it must land between 2441 and 2559 s.
        assertTrue(Math.abs(trigger / 1000 - (now + 1800 - 300)) < 60);
        assertEquals(startLabel(trigger), text(list.getChildAt(1), R.id.remain_time));
        tap(list, 1);
        assertEquals(View.INVISIBLE, mark(list, 1));
        assertEquals(Arrays.asList("99"), storedIds());
        // Turning the only live reminder off removes both its row in the table and its alarm; the
        // already-started "99" stays stored.
        assertEquals(0, alarms.getScheduledAlarms().size());

        tap(list, 2);
        tap(list, 3);
        assertEquals(View.VISIBLE, mark(list, 2));
        assertEquals(View.VISIBLE, mark(list, 3));
        // Two marked goods still leave a single scheduled alarm, whose trigger matches the start
        // label of both rows.
        assertEquals(1, alarms.getScheduledAlarms().size());
        ScheduledAlarm alarm = alarms.getScheduledAlarms().get(0);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertEquals(startLabel(alarm.getTriggerAtMs()), text(list.getChildAt(2), R.id.remain_time));
        assertEquals(startLabel(alarm.getTriggerAtMs()), text(list.getChildAt(3), R.id.remain_time));
        assertTrue(!cursors.isEmpty() && cursors.stream().allMatch(Cursor::isClosed));

        // Fires the alarm's PendingIntent; idling the main looper runs the broadcast it starts
        // before the notifications are read.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        List<Notification> posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(1, posted.size());
        // The count in the text, 2, is the number of reminders set.
        assertEquals("您设置提醒的2个商品，将在5分钟之后开抢啦，赶快去看看吧", posted.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        posted.get(0).contentIntent.send();
        assertEquals(KQTXAct.class.getName(), shadowOf(tomorrow).getNextStartedActivity().getComponent().getClassName());

        tomorrow.findViewById(R.id.mytx).performClick();
        KQTXAct mine = Robolectric.buildActivity(KQTXAct.class, shadowOf(tomorrow).getNextStartedActivity()).setup().get();
        ListView reminders = (ListView) mine.findViewById(R.id.list_view_goods);
        // Picture pixels stay 0 until a bitmap has replaced the row's drawable.
        waitFor("the reminders' pictures", () -> reminders.getChildCount() > 3 && pixel(reminders.getChildAt(2)) != 0);
        assertEquals("旧提醒商品|9.9|已经开始", row(reminders, 1));
        // The seconds keep running, so the countdown is matched as a pattern; the failing row text
        // is the assertion message.
        assertTrue(row(reminders, 2), row(reminders, 2).matches("声波电动牙刷\\|69.0\\|0天0小时5\\d分\\d+秒"));
        assertTrue(row(reminders, 3), row(reminders, 3).matches("家用空气炸锅\\|159.0\\|0天0小时5\\d分\\d+秒"));
        // The picture is filled with a colour taken from its path's hash, with the alpha byte
        // forced to opaque.
        assertEquals("/pic/yugao102.png".hashCode() | 0xff000000, pixel(reminders.getChildAt(2)));
        reminders.getChildAt(2).performClick();
        assertEquals("http://h5.m.taobao.com/awp/core/detail.htm?id=102", shadowOf(mine).getNextStartedActivity().getStringExtra("url"));
    }

    @Test
    public void meTabOpensMyReminders() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tab_me).performClick();
        main.findViewById(R.id.kqtx).performClick();
        assertEquals(KQTXAct.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void tomorrowWithTheShopDownSaysSo() {
        ShopServer.stop();
        TomorrowActivity tomorrow = Robolectric.buildActivity(TomorrowActivity.class).setup().get();
        waitFor("the error", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("网络异常", ShadowToast.getTextOfLatestToast());
        // The loading layout stays visible when the request fails.
        assertEquals(View.VISIBLE, tomorrow.findViewById(R.id.layout_loading).getVisibility());
    }

    /** Taps the row at list position i; returns its alarm mark's visibility from before. */
    private static int tap(ListView list, int i) {
        // mark idles the looper first, so the visibility read reflects every click already
        // handled.
        int before = mark(list, i);
        list.getChildAt(i).performClick();
        return before;
    }

    private static int mark(ListView list, int i) {
        // Row updates posted to the main looper are run before the row is read.
        shadowOf(Looper.getMainLooper()).idle();
        return list.getChildAt(i).findViewById(R.id.iv_alarm).getVisibility();
    }

    private static List<String> storedIds() {
        // A separate manager reads the table as stored and is closed before returning.
        DBManager db = new DBManager(RuntimeEnvironment.getApplication());
        List<String> ids = new ArrayList<>();
        for (AlarmGoods goods : db.query())
            ids.add(goods.id);
        db.closeDB();
        return ids;
    }

    /** The start a row shows for an alarm five minutes before it. */
    private static String startLabel(long trigger) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss 开抢");
        format.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        // Formatted in GMT+8; the trigger plus the five-minute lead gives the goods' start.
        return format.format(trigger + 5 * 60 * 1000);
    }

    private static String row(ListView list, int i) {
        View row = list.getChildAt(i);
        return text(row, R.id.title) + "|" + text(row, R.id.price) + "|" + text(row, R.id.remain_time);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static int pixel(View row) {
        Object d = ((ImageView) row.findViewById(R.id.img_goods)).getDrawable();
        // Anything but a BitmapDrawable counts as not loaded and gives 0. Server colours have an
        // opaque alpha, so they are never 0.
        return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap().getPixel(0, 0) : 0;
    }
}
