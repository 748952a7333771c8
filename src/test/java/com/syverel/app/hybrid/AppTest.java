package com.syverel.app.hybrid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.database.DataSetObserver;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.syverel.app.hybrid.ui.LoginActivity;
import com.syverel.app.hybrid.utils.ToolKits;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubserver.AppRunner;
import stubserver.ShopServer;

/** Base of the app's tests: the stand-in server runs, with its state as the data file gives it. */
@RunWith(AppRunner.class)
public abstract class AppTest {

    /**
     * Each test starts from the data file's state, whatever an earlier test changed on the server.
     */
    @Before
    public void startServer() throws Exception {
        ShopServer.start();
        ShopServer.reset();
    }

    /** Logs in through the login screen as the data file's user. */
    protected static void logIn() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.username)).setText("demo");
        ((EditText) login.findViewById(R.id.password)).setText("123456");
        login.findViewById(R.id.login).performClick();
        // The login screen finishes only after the server's answer is handled, so the looper has
        // to keep running until then.
        waitFor("the login", () -> login.isFinishing());
    }

    protected static String stored(String key) {
        return ToolKits.fetchString(RuntimeEnvironment.getApplication(), key);
    }

    /** Runs the main looper, its delayed posts included, until the condition holds (10 s at most). */
    protected static void waitFor(String what, BooleanSupplier condition) {
        // The 10 s limit is real time, while idleFor moves the paused looper's clock 100 ms per
        // pass, so delayed posts come due even when little real time passes.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                // This gives request threads real time to get their answers between passes.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("timed out waiting for " + what);
    }

    /** Fails if a call whose URL holds the text came to the shop over plain HTTP. */
    protected static void assertSentOverHttps(String call) {
        for (String url : ShopServer.plainCalls())
            assertFalse(url, url.contains(call));
    }

    /**
     * Once the app's requests have answered, runs the action, and the app's answers to it, with an error page in the
     * shop's place: every call over HTTP gets one.
     */
    protected static void withBrokenShop(Runnable action) throws IOException {
        // Requests already begun finish against the working server, so none of them meets the
        // error page.
        settle();
        ShopServer.stop();
        // Port 80 is the default port for http URLs, so calls over plain HTTP reach this server.
        HttpServer broken = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        broken.createContext("/", ex -> {
            byte[] page = "<html><body>502 Bad Gateway</body></html>".getBytes(StandardCharsets.UTF_8);
            // The status is 200 with an HTML body, so the app gets a successful response it cannot
            // parse, not an HTTP error status.
            ex.sendResponseHeaders(200, page.length);
            ex.getResponseBody().write(page);
            ex.close();
        });
        broken.start();
        try {
            action.run();
            settle();
        } finally {
            broken.stop(0);
            ShopServer.start();
        }
    }

    /** Runs the main looper until the requests the app has begun, or queued to begin (500 ms on), have answered. */
    protected static void settle() {
        // One second of looper time starts requests queued up to 500 ms ahead.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Request threads are recognised by the default "Thread-" name prefix, so any other
        // unnamed thread also holds up the wait.
        waitFor("the requests", () -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getName().startsWith("Thread-")));
        // This lets the answers posted back to the main thread be handled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** A finger pulls the list down from its top, as to refresh it. */
    protected static void pull(ListView list) {
        long t = SystemClock.uptimeMillis();
        // The finger goes down 10 px from the top, moves 290 px down over 50 ms, and lifts there.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 300, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100, 300, 0));
    }

    /** A pull on the list while the shop answers with an error page: the refresh ends, and the list is told of the rows it lost. */
    protected static void assertRefreshEndsOnABrokenAnswer(ListView list) throws IOException {
        // A one-element array lets the anonymous observer count calls.
        int[] told = {0};
        list.getAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                told[0]++;
            }
        });
        withBrokenShop(() -> pull(list));
        // Row 0 is the pull header, and its prompt text coming back means the refresh has ended.
        assertEquals("下拉刷新", ((TextView) list.getAdapter().getView(0, null, list)).getText().toString());
        assertTrue(told[0] > 0);
    }
}
