package com.synetix.joywok;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.widget.EditText;

import com.synetix.joywok.cfg.Config;
import com.synetix.joywok.http.HttpUtil;
import com.synetix.joywok.http.JWDataHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.Hashtable;
import java.util.concurrent.Callable;

import backend.BackendServer;

/** Starts the backend replacement once on a free port, points the app at it, and drives screens as a user would. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected static int port;
    protected static BackendServer server;

    @Before
    public void pointAtServer() throws Exception {
        BitmapFactory.decodeFile("/dev/null"); // the graphics runtime is ready first, as in AppHost
        if (server == null) {
            ServerSocket free = new ServerSocket(0);
            port = free.getLocalPort();
            free.close();
            server = BackendServer.start(port, "stubs/server/seed.json");
        }
        Config.HOST_NAME = "http://127.0.0.1:" + port;
    }

    /** Answers still on their way land in this test, not in the next one. */
    @After
    public void letAnswersLand() throws Exception {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }

    /** Runs the main looper while network answers arrive on other threads, until the condition holds. */
    protected static void waitFor(Callable<Boolean> condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }

    /**
     * Makes a known call through the app's form poster and waits for the answer, so that a form a screen
     * posted just before has been answered too: then a check that nothing was sent can fail.
     */
    protected static void waitForAKnownCall() throws Exception {
        final boolean[] answered = new boolean[1];
        HttpUtil.HttpUtilListener listener = new HttpUtil.HttpUtilListener() {
            @Override
            public void onSuccessJson(Hashtable<String, Object> data) {
                answered[0] = true;
            }
        };
        JWDataHelper.shareDataHelper().putJWData(JWDataHelper.VERSION_PATH, null, null, listener);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return answered[0];
            }
        }, 10000);
    }

    /** The next activity the app starts, waiting for it. */
    protected static Intent nextStarted(long millis) throws Exception {
        final Intent[] next = new Intent[1];
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                return next[0] != null;
            }
        }, millis);
        return next[0];
    }

    protected static <T extends Activity> T start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Whether the backend's stream shows uid a post with this text. */
    protected static boolean seesPost(String uid, String content) {
        for (com.google.gson.JsonElement e : (com.google.gson.JsonArray) server.store().timeline(uid, "d1",
                backend.Store.Timeline.ALL, null, 500)[0]) {
            if (content.equals(e.getAsJsonObject().get("content").getAsString())) {
                return true;
            }
        }
        return false;
    }

    /** Opens the map picker the app asked for, waits for its fix and place, and taps OK; answers the closed picker. */
    protected static com.synetix.joywok.yochat.MapSelectActivity pickLocation(Intent pick) throws Exception {
        com.synetix.joywok.yochat.MapSelectActivity map = start(com.synetix.joywok.yochat.MapSelectActivity.class, pick);
        final android.widget.TextView ok = (android.widget.TextView) ((android.support.v7.widget.Toolbar) map.findViewById(
                R.id.toolbar_actionbar)).getMenu().findItem(R.id.itemOK).getActionView().findViewById(R.id.buttonOK);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ok.getCurrentTextColor() == android.graphics.Color.WHITE; // located, a place chosen
            }
        }, 5000);
        ok.performClick();
        assertTrue(map.isFinishing());
        return map;
    }

    /** Types into the login form and taps log in; returns what the login screen starts next. */
    protected static Intent logIn(LoginActivity login, String name, String password) throws Exception {
        ((EditText) login.findViewById(R.id.et_name)).setText(name);
        ((EditText) login.findViewById(R.id.et_password)).setText(password);
        login.findViewById(R.id.tv_login).performClick();
        return nextStarted(10000);
    }

    /** Logs alice in through the login screen and opens the main screen as the login screen does. */
    protected static MainActivity logInToMain() throws Exception {
        Intent main = logIn(start(LoginActivity.class, null), "alice.wong", "alice123");
        return start(MainActivity.class, main);
    }
}
