/*
 * The host of the app: Robolectric stands in for the Android device. This class starts the backend
 * replacement and the XMPP server (XmppHost), starts the launcher activity named in the manifest (with MyApp as the application),
 * lets its start-up run (services the app starts or binds are run as a device runs them: HostServices), and saves a picture of each screen that shows under target/screens/.
 * The window is drawn on each frame as on a device (Robolectric's real draw traversals), so animations advance with the clock.
 * Given -Dhost.user and -Dhost.password, it pages through the first-run guide, types them into the login screen and taps log in.
 * Run by the README's start command; it does nothing else.
 */
package host;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;

import com.synetix.joywok.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowView;

import java.io.File;
import java.io.FileOutputStream;

import backend.BackendServer;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(shadows = HostServices.class)
public class AppHost {
    private int shots;

    @Test
    public void start() throws Exception {
        BackendServer server = BackendServer.start(BackendServer.DEFAULT_PORT, "stubs/server/seed.json");
        XmppHost.start(new File("target/prosody"));
        JanusHost.start(new File("target/janus"));
        ShadowView.setUseRealDrawTraversals(true);
        // As on a device, the graphics runtime is ready before any app thread runs: the first decode of a file
        // looks up its JNI classes, and two app threads doing that at once abort the JVM
        BitmapFactory.decodeFile("/dev/null");
        try {
            Context app = RuntimeEnvironment.getApplication();
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Activity activity = Robolectric.buildActivity(
                    Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
            activity = runAndSave(activity, 5000);
            String user = System.getProperty("host.user");
            if (user != null) {
                activity = passGuide(activity);
                ((EditText) activity.findViewById(R.id.et_name)).setText(user);
                ((EditText) activity.findViewById(R.id.et_password)).setText(System.getProperty("host.password", ""));
                activity.findViewById(R.id.tv_login).performClick();
                activity = runAndSave(activity, 8000);
            }
        } finally {
            server.stop();
            XmppHost.stop();
            JanusHost.stop();
        }
    }

    /** A first start shows the guide over the login form: pages to its end and taps its button, as a user does. */
    private Activity passGuide(Activity activity) throws Exception {
        ViewPager guide = (ViewPager) activity.findViewById(R.id.viewpager_guide);
        if (guide.getVisibility() != View.VISIBLE) {
            return activity;
        }
        guide.setCurrentItem(guide.getAdapter().getCount() - 1);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        for (int i = 0; i < guide.getChildCount(); i++) {
            View button = guide.getChildAt(i).findViewById(R.id.tv_button);
            if (button.getVisibility() == View.VISIBLE) {
                button.performClick();
            }
        }
        return runAndSave(activity, 2000);
    }

    /** Runs the main looper for the given time, saving each screen shown; returns the last one. */
    private Activity runAndSave(Activity activity, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Thread.sleep(20);
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) {
                save(activity);
                activity = Robolectric.buildActivity(
                        Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            }
        }
        save(activity);
        return activity;
    }

    private void save(Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        File file = new File(dir, String.format("%02d-%s.png", ++shots, activity.getClass().getSimpleName()));
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("screen: " + file);
    }
}
