/*
 * Drives the main screen's me tab through password login, login through TaobaoAuthAct, log-out,
 * the daily sign-in and the identity choice, all against the shop server. Each test opens the tab
 * with openMeTab, which stores the MainActivity controller in main; tab, next and backToMain then
 * read that field, so openMeTab has to come first. Screens the tab starts are taken from the
 * shadow's queue of started intents and built by hand, and backToMain replays the lifecycle so the
 * tab refreshes from what was stored. shown and the two constant lists turn the logged-in and
 * logged-out layouts into one comparable value.
 */
package com.syverel.app.hybrid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.plattysoft.ui.ListAsGridBaseAdapter;
import com.syverel.app.hybrid.bean.Goods;
import com.syverel.app.hybrid.ui.LoginActivity;
import com.syverel.app.hybrid.ui.MainActivity;
import com.syverel.app.hybrid.ui.MyIdentityAct;
import com.syverel.app.hybrid.ui.SignInAct;
import com.syverel.app.hybrid.ui.TaobaoAuthAct;
import com.syverel.app.hybrid.utils.MyApplication;
import com.syverel.app.hybrid.utils.ToolKits;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.ShopServer;

public class MeTabTest extends AppTest {

    /**
     * Set by openMeTab; each test gets a fresh activity.
     */
    private ActivityController<MainActivity> main;

    private View openMeTab() {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        main.get().findViewById(R.id.tab_me).performClick();
        // Index 4 is the me tab among the fragment tags "tab0" to "tab4".
        return tab(4);
    }

    private View tab(int i) {
        return main.get().getSupportFragmentManager().findFragmentByTag("tab" + i).getView();
    }

    /** MainActivity back on top after another screen, as the system moves it. */
    private void backToMain() {
        // Running restart and resume makes the activity reload whatever it refreshes on coming
        // back, from the state stored meanwhile.
        main.pause().stop().restart().start().resume();
    }

    private <T extends android.app.Activity> T next(Class<T> cls) {
        // Takes the oldest started intent off the queue, so calls must follow the order in which
        // the screens were started.
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Visibility of the login button, then of the account sections and the log-out button. */
    private static List<Integer> shown(View me) {
        List<Integer> shown = new ArrayList<>();
        for (int id : new int[] { R.id.btn_login, R.id.lay_0, R.id.lay_1, R.id.lay_2, R.id.cancel })
            shown.add(me.findViewById(id).getVisibility());
        return shown;
    }

    /**
     * Same order as shown(): login button, then the three account sections and the log-out button.
     */
    private static final List<Integer> LOGGED_IN = Arrays.asList(View.GONE, View.VISIBLE, View.VISIBLE, View.VISIBLE, View.VISIBLE),
            LOGGED_OUT = Arrays.asList(View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE);

    private static int signButton(View tab) {
        // Compares the drawable by the resource it was created from, since the button's image
        // carries the sign-in state.
        return shadowOf(((ImageButton) tab.findViewById(R.id.signin)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void passwordLoginShowsTheUserAndLogOutClearsIt() {
        View me = openMeTab();
        assertEquals(LOGGED_OUT, shown(me));
        // While logged out, the sign-in button toasts and starts the login screen; next() consumes
        // that intent here so the login button's intent is the one read below.
        me.findViewById(R.id.signin).performClick();
        assertEquals("您还未登录", ShadowToast.getTextOfLatestToast());
        next(LoginActivity.class);
        me.findViewById(R.id.btn_login).performClick();
        LoginActivity login = next(LoginActivity.class);
        ((TextView) login.findViewById(R.id.username)).setText("demo");
        ((TextView) login.findViewById(R.id.password)).setText("654321");
        login.findViewById(R.id.login).performClick();
        // A wrong password keeps the screen open and stores no user id.
        waitFor("the refusal", () -> "用户名或密码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(login.isFinishing());
        assertNull(stored("id"));
        ((TextView) login.findViewById(R.id.password)).setText("123456");
        login.findViewById(R.id.login).performClick();
        waitFor("the login", login::isFinishing);
        // The login call must not have reached the shop over plain HTTP.
        assertSentOverHttps("type=login");

        backToMain();
        // The tab shows the user only after it comes back to the front.
        assertEquals(LOGGED_IN, shown(me));
        assertEquals(Arrays.asList("demo", "我的积分:500", "等级:VIP 2"),
                Arrays.asList(text(me, R.id.tv_user_name), text(me, R.id.tv_point), text(me, R.id.tv_grade)));
        // The sign-in state is fetched after login; waiting for it gives the log-out check below
        // something to clear.
        waitFor("the sign-in state", () -> ToolKits.fetchString("status_signin", RuntimeEnvironment.getApplication(), "is_sign") != null);
        // Log-out clears the stored id and the stored sign-in state and empties the name.
        me.findViewById(R.id.cancel).performClick();
        assertNull(stored("id"));
        assertNull(ToolKits.fetchString("status_signin", RuntimeEnvironment.getApplication(), "is_sign"));
        assertEquals(LOGGED_OUT, shown(me));
        assertEquals("", text(me, R.id.tv_user_name));
    }

    @Test
    public void taobaoLoginTradesTheCodeAndStoresTheUser() {
        View me = openMeTab();
        me.findViewById(R.id.btn_login).performClick();
        LoginActivity login = next(LoginActivity.class);
        login.findViewById(R.id.taobao_login).performClick();
        // The login screen starts the authorization screen for a result; the intent is kept to
        // hand that result back later.
        IntentForResult started = shadowOf(login).getNextStartedActivityForResult();
        TaobaoAuthAct auth = Robolectric.buildActivity(TaobaoAuthAct.class, started.intent).setup().get();
        waitFor("the loading dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog loading = ShadowDialog.getLatestDialog();
        assertEquals("正在加载中...", text(loading.getWindow().getDecorView(), R.id.tipTextView));
        WebView web = (WebView) auth.findViewById(R.id.wv);
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("https://oauth.taobao.com/authorize?"));
        // Plays the web view reaching the callback address with code SOMECODE, as when the user
        // has authorized.
        shadowOf(web).getWebViewClient().onPageStarted(web, "http://oauthcallback.app.shopdeals.example/?code=SOMECODE&state=1", null);
        waitFor("the Taobao login", auth::isFinishing);
        // -1 is Activity.RESULT_OK.
        assertEquals(-1, shadowOf(auth).getResultCode());
        // The user stored after trading the code is named "tb_" followed by the code.
        assertEquals("tb_SOMECODE", stored("username"));
        assertSentOverHttps("outh_login");
        // Feeds the result back to the login screen, which finishes on it.
        shadowOf(login).receiveResult(started.intent, shadowOf(auth).getResultCode(), shadowOf(auth).getResultIntent());
        assertTrue(login.isFinishing());

        backToMain();
        assertEquals(LOGGED_IN, shown(me));
        // A user created this way starts at 0 points and grade VIP 0.
        assertEquals(Arrays.asList("tb_SOMECODE", "我的积分:0", "等级:VIP 0"),
                Arrays.asList(text(me, R.id.tv_user_name), text(me, R.id.tv_point), text(me, R.id.tv_grade)));
    }

    @Test
    public void dailySignInAddsThePointsOnce() {
        logIn();
        View me = openMeTab();
        // Both the home tab and the me tab show the not-signed drawable before signing.
        assertEquals(R.drawable.sign_in_no, signButton(tab(0)));
        assertEquals(R.drawable.sign_in_no, signButton(me));
        me.findViewById(R.id.signin).performClick();
        SignInAct signIn = next(SignInAct.class);
        TextView button = (TextView) signIn.findViewById(R.id.sign_in_btn);
        waitFor("the sign-in page", () -> "今日签到+5".contentEquals(button.getText()));
        // The score starts at 500 for the data file's user.
        assertEquals("500", text(signIn.getWindow().getDecorView(), R.id.score));
        // A failed sign-in must leave the button offering today's sign-in and enabled, so the user
        // can retry.
        ShopServer.stop();
        button.performClick();
        waitFor("the failure", () -> "网络异常".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("今日签到+5", button.getText().toString());
        assertTrue(button.isEnabled());
        ShopServer.start();
        // the same page open elsewhere, still offering today's sign-in
        SignInAct elsewhere = Robolectric.buildActivity(SignInAct.class).setup().get();
        TextView elsewhereButton = (TextView) elsewhere.findViewById(R.id.sign_in_btn);
        waitFor("the other page", () -> "今日签到+5".contentEquals(elsewhereButton.getText()));

        // Once the sign-in succeeds the score becomes 500 + 5 = 505, and the button switches to
        // tomorrow's offer and is disabled.
        button.performClick();
        waitFor("the sign-in", () -> "签到成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("505", text(signIn.getWindow().getDecorView(), R.id.score));
        assertEquals("明日签到+5", button.getText().toString());
        assertFalse(button.isEnabled());

        // The other page still offers today's sign-in; its click must add nothing, as the 505 on
        // the reopened page below shows.
        elsewhereButton.performClick();
        settle(); // the server's refusal
        signIn.finish();
        backToMain();
        // Coming back, both tabs switch to the signed drawable.
        assertEquals(R.drawable.sign_in_yes, signButton(tab(0)));
        assertEquals(R.drawable.sign_in_yes, signButton(me));
        me.findViewById(R.id.signin).performClick();
        SignInAct again = next(SignInAct.class);
        // A reopened page loads 505, not 510, and keeps the button disabled.
        waitFor("the points", () -> "505".equals(text(again.getWindow().getDecorView(), R.id.score))
                && "明日签到+5".contentEquals(((TextView) again.findViewById(R.id.sign_in_btn)).getText()));
        assertFalse(again.findViewById(R.id.sign_in_btn).isEnabled());
    }

    @Test
    public void identityShowsOnMeTabAndReloadsHomeListForIt() {
        View me = openMeTab();
        // The home list's first goods before any identity is chosen.
        waitFor("the home list", () -> "雪纺碎花连衣裙".equals(firstHomeTitle()));
        me.findViewById(R.id.identity).performClick();
        MyIdentityAct identity = next(MyIdentityAct.class);
        // Picks the first identity image and confirms; the screen finishes at once.
        identity.findViewById(R.id.imageView1).performClick();
        identity.findViewById(R.id.sure).performClick();
        assertTrue(identity.isFinishing());
        backToMain();
        // The tab shows the chosen identity, and the home list reloads with goods for it.
        assertEquals("男", text(me, R.id.tv_identity_2));
        waitFor("the home list for 男", () -> "男士纯棉短袖T恤".equals(firstHomeTitle()));
        me.findViewById(R.id.identity).performClick();
        // Confirming without picking keeps the earlier choice, stored as "boy", and the label flag
        // reads false.
        next(MyIdentityAct.class).findViewById(R.id.sure).performClick();
        assertEquals("boy", ((MyApplication) RuntimeEnvironment.getApplication()).getIdentityString());
        assertFalse(((MyApplication) RuntimeEnvironment.getApplication()).isLabel());
    }

    private String firstHomeTitle() {
        ListView list = (ListView) tab(0).findViewById(R.id.xListView);
        // Null while the home list has no adapter or no goods, so a waitFor on a title keeps
        // looping.
        if (list.getAdapter() == null)
            return null;
        ListAsGridBaseAdapter grid = (ListAsGridBaseAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        return grid.getItemCount() == 0 ? null : ((Goods) grid.getItem(0)).getTitle();
    }
}
