/*
 * Opens each row of the me tab's menu and checks the screen it leads to: password change, address,
 * gifts, orders, version check, the shop's web pages and the QR scanner. Every test builds a fresh
 * main screen through me or open, and next waits for the started intent before building its
 * activity, since some rows start a screen only after a server answer. toast waits for a message
 * and then clears the toast record, so a later wait cannot match an earlier toast with the same
 * text. field reads the server's stored data through reflection.
 */
package com.syverel.app.hybrid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.syverel.app.hybrid.ui.ChangePwdAct;
import com.syverel.app.hybrid.ui.DownloadAppAct;
import com.syverel.app.hybrid.ui.LoginActivity;
import com.syverel.app.hybrid.ui.MainActivity;
import com.syverel.app.hybrid.ui.MipcaActivityCapture;
import com.syverel.app.hybrid.ui.MyAddressAct;
import com.syverel.app.hybrid.ui.MyGiftAct;
import com.syverel.app.hybrid.ui.MyOrderAct;
import com.syverel.app.hybrid.ui.SubOrderAct;
import com.syverel.app.hybrid.ui.WebActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import stubserver.ShopServer;

public class MyFragmentTest extends AppTest {

    @Test
    public void changePasswordRefusals() {
        logIn();
        ChangePwdAct act = open(R.id.xgmm, ChangePwdAct.class);
        // Each case is the old password, the new one, its repeat, then the expected toast: a wrong
        // old password, an empty new one, and two new ones that differ.
        for (String[] c : new String[][] { { "000000", "654321", "654321", "原密码错误" },
                { "123456", "", "", "新密码不能为空" }, { "123456", "654321", "654320", "两次输入的密码不一致" } }) {
            changePassword(act, c[0], c[1], c[2]);
            toast(c[3]);
            assertFalse(act.isFinishing());
        }
    }

    @Test
    public void changePassword() {
        logIn();
        ChangePwdAct act = open(R.id.xgmm, ChangePwdAct.class);
        changePassword(act, "123456", "654321", "654321");
        toast("密码修改成功");
        assertTrue(act.isFinishing());
        // After the change the old password is refused and the new one accepted.
        LoginActivity old = logInWith("123456");
        toast("用户名或密码错误");
        assertFalse(old.isFinishing());
        LoginActivity login = logInWith("654321");
        waitFor("the login", () -> login.isFinishing());
        assertSentOverHttps("type=change_password");
    }

    @Test
    public void saveAddress() throws Exception {
        logIn();
        MyAddressAct act = open(R.id.wdshxx, MyAddressAct.class);
        Spinner province = act.findViewById(R.id.spin_province), city = act.findViewById(R.id.spin_city);
        // Choosing a province refills the city spinner, so the city is set only once its list
        // holds that province's cities.
        province.setSelection(6);
        waitFor("广东's cities", () -> "广州".equals(city.getItemAtPosition(0)));
        city.setSelection(17);
        type(act, R.id.name, "张三");
        type(act, R.id.alipay, "zs@pay.example");
        act.findViewById(R.id.save_btn).performClick();
        // Without a street address the save is refused and the screen stays.
        toast("保存失败");
        assertFalse(act.isFinishing());
        type(act, R.id.address, "科技园1号");
        act.findViewById(R.id.save_btn).performClick();
        toast("保存成功");
        assertTrue(act.isFinishing());
        // Reads users.get(0) from the server's static data field, then its address map, whose text
        // must hold the chosen province and city by name.
        Object user = ((List<?>) field(field(ShopServer.class, null, "data"), "users")).get(0);
        assertEquals("{consignee_name=张三, alipay=zs@pay.example, province=广东, city=深圳, address_info=科技园1号}",
                String.valueOf(field(user, "address")));
    }

    @Test
    public void noGifts() {
        logIn();
        MyGiftAct act = open(R.id.wdlp, MyGiftAct.class);
        toast("您目前没有礼品");
        // With no gifts the list holds only its two rows that are not gifts.
        assertEquals(1 + 1, ((ListView) act.findViewById(R.id.list_view_goods)).getCount());
        assertSentOverHttps("/mvip/gift");
    }

    @Test
    public void submittedOrderListedAsPending() {
        logIn();
        open(R.id.wddd, MyOrderAct.class);
        toast("您目前没有订单");
        SubOrderAct sub = open(R.id.tjdd, SubOrderAct.class);
        sub.findViewById(R.id.submit).performClick();
        // An empty order number is refused and the screen stays.
        toast("订单号不能为空");
        assertFalse(sub.isFinishing());
        type(sub, R.id.order_no, "TB20240001");
        sub.findViewById(R.id.submit).performClick();
        toast("提交成功，等待审核");
        assertTrue(sub.isFinishing());
        ListView list = open(R.id.wddd, MyOrderAct.class).findViewById(R.id.list_view_goods);
        // One order plus the two extra rows; position 1 is the order's row, so one extra row comes
        // before the entries.
        waitFor("the order", () -> list.getCount() == 1 + 1 + 1);
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("淘宝订单 状态：待审核 订单号：TB20240001", text(row, R.id.record_name) + " "
                + text(row, R.id.record_status) + " " + text(row, R.id.record_value));
        assertSentOverHttps("/mvip/orders");
    }

    @Test
    public void newVersionOffered() {
        MainActivity main = me();
        row(main, R.id.version).performClick();
        waitFor("the update dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("发现新版本，是否下载更新？", shadowOf(dialog).getMessage());
        // The positive button opens the download screen on the address the dialog offers.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("http://www.shop-portal.example/apps", lastUrl(next(main, DownloadAppAct.class)));
    }

    @Test
    public void versionUpToDate() {
        // With the server's latest version set to 1, the app reports it is current and shows no
        // dialog.
        ShopServer.setLatestVersion(1);
        row(me(), R.id.version).performClick();
        toast("您的版本已经是最新的");
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void versionCheckAnsweredAfterLeavingShowsNothing() {
        List<Runnable> tasks = new ArrayList<>();
        // Tasks handed to AsyncTask are collected instead of run, so the version check can be made
        // to answer after the screen is gone.
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        main.get().findViewById(R.id.tab_me).performClick();
        row(main.get(), R.id.version).performClick();
        // Destroys the screen before the check runs; the collected tasks then run and the looper
        // delivers what they post.
        main.pause().stop().destroy();
        tasks.forEach(Runnable::run);
        shadowOf(Looper.getMainLooper()).idle();
        // An answer after destroy must bring neither a toast nor a dialog.
        assertNull(ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void taobaoPages() {
        MainActivity main = me();
        int[] rows = { R.id.tbdd, R.id.tbwl, R.id.tbgwc };
        String[] urls = { "http://h5.m.taobao.com/awp/mtb/mtb.htm#!/awp/mtb/olist.htm?sta=4",
                "http://h5.m.taobao.com/awp/mtb/mtb.htm#!/awp/mtb/olist.htm?sta=5",
                "http://h5.m.taobao.com/awp/base/cart.htm#!/awp/base/cart.htm" };
        for (int i = 0; i < rows.length; i++) {
            // Each row opens WebActivity on its own address; next() takes the intents in click
            // order.
            row(main, rows[i]).performClick();
            assertEquals(urls[i], lastUrl(next(main, WebActivity.class)));
        }
    }

    @Test
    public void scanOpensQrUrl() throws Exception {
        MipcaActivityCapture scan = open(R.id.sys, MipcaActivityCapture.class);
        Camera camera = Camera.open();
        int w = camera.getParameters().getPreviewSize().width, h = camera.getParameters().getPreviewSize().height;
        // NV21 frames hold w*h luma bytes followed by w*h/2 interleaved chroma bytes, hence
        // w*h*3/2.
        byte[] nv21 = new byte[w * h * 3 / 2];
        // Luma 255 with chroma 128 gives a plain white frame with no code in it.
        Arrays.fill(nv21, 0, w * h, (byte) 255);
        Arrays.fill(nv21, w * h, nv21.length, (byte) 128);
        // A clone is passed, so the code drawn into nv21 below never reaches this first frame.
        scan.onPreviewFrame(nv21.clone(), camera);
        assertFalse(scan.isFinishing());
        String url = "http://h5.m.taobao.com/awp/core/detail.htm?id=7";
        // The code is (h-40) pixels square, leaving 20 px above and below it in the frame.
        BitMatrix qr = new QRCodeWriter().encode(url, BarcodeFormat.QR_CODE, h - 40, h - 40);
        for (int y = 0; y < qr.getHeight(); y++)
            for (int x = 0; x < qr.getWidth(); x++)
                nv21[(y + 20) * w + x + 100] = qr.get(x, y) ? 0 : (byte) 255;
        scan.onPreviewFrame(nv21, camera);
        // Decoding a code finishes the scanner and opens its address in WebActivity.
        assertTrue(scan.isFinishing());
        assertEquals(url, lastUrl(next(scan, WebActivity.class)));
    }

    private static MainActivity me() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tab_me).performClick();
        return main;
    }

    private static View row(MainActivity main, int id) {
        View row = main.getSupportFragmentManager().findFragmentByTag("tab4").getView().findViewById(id);
        // A row must be on screen before it is clicked.
        assertTrue(row.isShown());
        return row;
    }

    private static <T extends Activity> T open(int row, Class<T> cls) {
        MainActivity main = me();
        row(main, row).performClick();
        return next(main, cls);
    }

    private static <T extends Activity> T next(Activity from, Class<T> cls) {
        // Polls until an intent has been started, without consuming it, then takes it.
        waitFor(cls.getSimpleName(), () -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    private static LoginActivity logInWith(String password) {
        // Does not wait for the answer; callers wait on the toast or on the screen finishing.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.username, "demo");
        type(login, R.id.password, password);
        login.findViewById(R.id.login).performClick();
        return login;
    }

    private static void changePassword(ChangePwdAct act, String old, String pwd, String again) {
        type(act, R.id.old_pwd, old);
        type(act, R.id.new_pwd, pwd);
        type(act, R.id.re_new_pwd, again);
        act.findViewById(R.id.change).performClick();
    }

    private static void type(Activity act, int id, String text) {
        ((EditText) act.findViewById(id)).setText(text);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static String lastUrl(Activity act) {
        return shadowOf((WebView) act.findViewById(R.id.wv)).getLastLoadedUrl();
    }

    /** Waits for the toast, then forgets it so the next wait sees only newer ones. */
    private static void toast(String text) {
        waitFor("the toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
        // Clearing after the match makes the next toast(...) with the same text wait for a new
        // toast.
        ShadowToast.reset();
    }

    /** The stand-in server's record of what the app sent (it has no call that gives it back). */
    private static Object field(Object owner, String name) throws Exception {
        // Uses the owner's runtime class, so the field must be declared there and not in a
        // superclass.
        return field(owner.getClass(), owner, name);
    }

    private static Object field(Class<?> cls, Object owner, String name) throws Exception {
        // getDeclaredField sees only fields declared in cls itself; a null owner reads a static
        // field, as with the server's data field.
        Field f = cls.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }
}
