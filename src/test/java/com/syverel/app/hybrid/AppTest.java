package com.syverel.app.hybrid;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;

import com.syverel.app.hybrid.ui.LoginActivity;
import com.syverel.app.hybrid.utils.ToolKits;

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
        waitFor("the login", () -> login.isFinishing());
    }

    protected static String stored(String key) {
        return ToolKits.fetchString(RuntimeEnvironment.getApplication(), key);
    }

    /** Runs the main looper, its delayed posts included, until the condition holds (10 s at most). */
    protected static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("timed out waiting for " + what);
    }
}
