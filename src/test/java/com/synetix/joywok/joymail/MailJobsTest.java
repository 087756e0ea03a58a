/*
 * Drives the mail screens end to end under Robolectric: the mail home, account setup, the box
 * lists and their row swipes, the reader, the editor, comments and search. Each outcome is checked
 * on screen and in the server's store, which is read through MailApi. A test logs in, starts or
 * builds activities, acts on views or replays activity results, and then polls with waitUntil,
 * because the app's answers arrive asynchronously. Static state of the mail screens is reset
 * before each test, and mail lists opened with openBox are torn down after it. Helpers find rows
 * by conversation im_id and build touch gestures whose length is counted in swipe bands.
 */
package com.synetix.joywok.joymail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.synetix.joywok.AppTest;
import com.synetix.joywok.LoginActivity;
import com.synetix.joywok.MainActivity;
import com.synetix.joywok.R;
import com.synetix.joywok.SearchActivity;
import com.synetix.joywok.SelectPicActivity;
import com.synetix.joywok.dao.Preferences;
import com.synetix.joywok.data.JMData;
import com.synetix.joywok.data.JMUser;
import com.synetix.joywok.data.JMmail;
import com.synetix.joywok.http.JWDataHelper;
import com.synetix.joywok.yochat.TimePickerActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Callable;

import backend.MailApi;

/** The mail jobs from the start: home, account, lists and swipes, reading, writing, comments, search. */
public class MailJobsTest extends AppTest {

    /**
     * Time limit in milliseconds, 10 000, handed to waitFor and nextStarted for every poll in this
     * class.
     */
    private static final long WAIT = 10000;

    /**
     * Each test makes a new application and data helper, where a device keeps one per process: the
     * mail screens' static references are pointed at the new helper, and their shared lists emptied.
     */
    @Before
    public void freshProcessState() throws Exception {
        // Reflection picks out every static field whose declared type is exactly JWDataHelper in
        // these three screens, so a new field of that type is reset without editing this loop. A
        // field declared with a subclass or interface type would not match, because the test is ==
        // and not isAssignableFrom.
        for (Class<?> c : new Class<?>[] { JoyMailActivity.class, MailListActivity.class, SendEmailActivity.class }) {
            for (Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) && f.getType() == JWDataHelper.class) {
                    f.setAccessible(true);
                    // setAccessible lets private fields be written, and the receiver is null
                    // because the fields are static.
                    f.set(null, JWDataHelper.shareDataHelper());
                }
            }
        }
        // The list screen keeps its rows and its selection in static lists. Without clearing, a
        // previous test's conversations would still be there when positionOf and the adapter
        // counts are read.
        MailListActivity.mails.clear();
        MailListActivity.selectMails.clear();
        // This flag and the signature are static too, and are put back to their defaults so
        // nothing set by an earlier test's swipes or editor carries over.
        SlideView.isScroll = false;
        SendEmailActivity.jmSign = null;
    }

    /** The mail lists this test opened; they share static lists, so each is closed as a device would. */
    private static final List<ActivityController<MailListActivity>> boxes = new ArrayList<ActivityController<MailListActivity>>();

    /** Closes the mail lists left open, before their late answers can reach the next test's list. */
    @After
    public void closeBoxes() {
        // Each controller goes pause, stop, destroy, the order the lifecycle requires for a
        // resumed activity.
        for (ActivityController<MailListActivity> box : boxes) {
            box.pause().stop().destroy();
        }
        // The registry is static and outlives the test, so it is emptied here; otherwise the next
        // test would tear down activities already destroyed.
        boxes.clear();
    }

    /** Leaves a mail list as the back key does: finished and destroyed, so its answers are dropped. */
    private static void close(MailListActivity list) {
        // Only a list registered by openBox is found; for any other activity the loop ends and the
        // call does nothing.
        for (ActivityController<MailListActivity> box : boxes) {
            if (box.get() == list) {
                // finish comes first so the activity is marked finishing before its teardown, as a
                // back press leaves it.
                list.finish();
                box.pause().stop().destroy();
                // Removing from the list inside the for-each is safe only because the method
                // returns at once, so the iterator is never advanced after the change.
                boxes.remove(box);
                return;
            }
        }
    }

    private static MailApi mail() {
        // A new wrapper over the current test server's store is made on each call, so every read
        // sees the store as it is at that moment.
        return MailApi.of(server.store());
    }

    /** The text of the latest toast: the app's own (a view) or a plain one. */
    private static String toastText() {
        // The plain text is used when no toast was shown or the latest toast has no custom view;
        // when it has one, that view is assumed to be a TextView.
        if (ShadowToast.getLatestToast() == null || ShadowToast.getLatestToast().getView() == null) {
            return ShadowToast.getTextOfLatestToast();
        }
        return ((TextView) ShadowToast.getLatestToast().getView()).getText().toString();
    }

    /** Logs a user in through the login screen (the main screen is not needed). */
    private static void logInAs(String name, String password) throws Exception {
        // The login screen is started with no intent and handed to logIn, so only the login flow
        // runs.
        logIn(start(LoginActivity.class, null), name, password);
    }

    /** The conversation im_id as a row of the user's box, parsed by the app. */
    private static JMmail row(String uid, int type, String imId) {
        // The store's listing of the box is scanned (the third argument is null) for the first row
        // with this im_id. That row is parsed the way the app parses it; a missing id fails the
        // test and names the box number.
        for (JsonObject o : mail().list(uid, type, null)) {
            if (imId.equals(o.get("im_id").getAsString())) {
                return parse(o);
            }
        }
        throw new AssertionError(imId + " not in box " + type);
    }

    private static JMmail parse(JsonElement o) {
        // parseJsonObject returns its results keyed by type name, so the raw object is wrapped
        // under that name and read back from it. For example, {"im_id":"t2"} is passed as
        // {"JMmail":{"im_id":"t2"}}.
        return (JMmail) JMData.parseJsonObject("{\"JMmail\":" + o + "}").get("JMmail");
    }

    private static AlertDialog latestDialog() {
        // The cast assumes the latest dialog is a support AlertDialog; any other dialog type
        // throws ClassCastException here.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void waitUntil(Callable<Boolean> condition) throws Exception {
        // Every poll in this class shares the one WAIT limit.
        waitFor(condition, WAIT);
    }

    /** Opens a box of the mail list as the mail home does, and waits for its rows. */
    private static MailListActivity openBox(int type, String title) throws Exception {
        // The intent carries the same type and title extras the mail home sends, so the list
        // behaves as if it had been opened from there.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MailListActivity.class);
        intent.putExtra("type", type);
        intent.putExtra("title", title);
        // setup runs create, start and resume before returning.
        ActivityController<MailListActivity> box = Robolectric.buildActivity(MailListActivity.class, intent).setup();
        // The list is registered before any waiting, so closeBoxes still tears it down if a wait
        // below fails.
        boxes.add(box);
        MailListActivity list = box.get();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                // adapter is static on MailListActivity, so this reads whichever list filled it
                // last. That is why a list is closed before another one is opened.
                return MailListActivity.adapter.getCount() > 0;
            }
        });
        // The list loads page 0 twice and the inbox also syncs: it settles once the rows stay the same for a while.
        final String[] rows = { "" };
        // One-element arrays let the anonymous Callable update its state across polls, since
        // captured locals must be effectively final.
        final int[] same = { 0 };
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                StringBuilder now = new StringBuilder();
                for (int i = 0; i < MailListActivity.adapter.getCount(); i++) {
                    MailListActivity.MessageItem item = (MailListActivity.MessageItem) MailListActivity.adapter.getItem(i);
                    now.append(item.mail == null ? "-" : item.mail.im_id).append(',');
                }
                // The rows are written as im_ids, with "-" for a header row. For example,
                // ",-,t4,t1," read the same on twelve polls in a row gives same[0] = 12. Any
                // change resets the count to 0, and an empty adapter never counts.
                same[0] = now.toString().equals(rows[0]) && now.length() > 0 ? same[0] + 1 : 0;
                rows[0] = now.toString();
                return same[0] >= 12;
            }
        });
        return list;
    }

    /** The position of the row of a conversation in the mail list. */
    private static int positionOf(String imId) {
        // Header rows have no mail and are skipped. The first matching position is returned, or -1
        // when the conversation is not listed.
        for (int i = 0; i < MailListActivity.adapter.getCount(); i++) {
            MailListActivity.MessageItem item = (MailListActivity.MessageItem) MailListActivity.adapter.getItem(i);
            if (item.mail != null && imId.equals(item.mail.im_id)) {
                return i;
            }
        }
        return -1;
    }

    /** Drags the row of a conversation sideways by dx pixels, as the list hands the touches on. */
    private static void swipe(MailListActivity list, final String imId, float dx) throws Exception {
        final ListView view = (ListView) list.findViewById(R.id.list);
        final SlideView[] row = new SlideView[1];
        // The row is first waited for in the adapter, before it is looked for among the visible
        // views.
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return positionOf(imId) >= 0;
            }
        });
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                // scrolled into sight, again after each reload of the list (a refresh starts at the top)
                int position = positionOf(imId);
                // setSelection is called only when the position is outside the visible range, so a
                // row already in view is not scrolled again on every poll.
                if (position >= 0 && (position < view.getFirstVisiblePosition() || position > view.getLastVisiblePosition())) {
                    view.setSelection(position);
                }
                for (int i = 0; i < view.getChildCount(); i++) {
                    // The cast assumes every child of the list carries a ViewHolder tag.
                    MailListActivity.ViewHolder holder = (MailListActivity.ViewHolder) view.getChildAt(i).getTag();
                    if (holder.message != null && holder.message.mail != null && imId.equals(holder.message.mail.im_id)
                            && holder.layoutCount.getVisibility() == View.VISIBLE) {
                        // If several children match, the last one in child order is kept.
                        row[0] = (SlideView) view.getChildAt(i);
                    }
                }
                return row[0] != null;
            }
        });
        // The events are fed straight to onRequireTouchEvent instead of going through the
        // ListView. They are stamped t, t+50 and t+100 ms, go down at x=400, y=20, and move and
        // lift at 400+dx, so the row travels exactly dx pixels.
        long t = SystemClock.uptimeMillis();
        row[0].onRequireTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 400, 20, 0));
        row[0].onRequireTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 400 + dx, 20, 0));
        row[0].onRequireTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 400 + dx, 20, 0));
    }

    /** One band of a row's swipe (85 dp) in pixels. */
    private static float band(Activity activity) {
        // Example: at density 1.5 a band is 85 × 1.5 = 127.5 px, so three bands are 382.5 px and
        // -3.5 bands are -446.25 px.
        return 85 * activity.getResources().getDisplayMetrics().density;
    }

    private static Callable<Boolean> inBox(final String uid, final String imId, final int box) {
        return new Callable<Boolean>() {
            public Boolean call() {
                // A box of -1 is used in these tests for a conversation that is in none of the
                // user's boxes.
                return mail().boxOf(uid, imId) == box;
            }
        };
    }

    // ---------------------------------------------------------------- D1 mail home

    @Test
    public void mailHomeFromMineOpensTheInboxShowsCountsAndAddsATag() throws Exception {
        // logInToMain comes from AppTest; the mail button on the main screen should start the mail
        // home.
        MainActivity main = logInToMain();
        main.findViewById(R.id.buttonMail).performClick();
        Intent home = nextStarted(WAIT);
        assertEquals(JoyMailActivity.class.getName(), home.getComponent().getClassName());

        final JoyMailActivity joy = start(JoyMailActivity.class, home);
        Intent inbox = nextStarted(WAIT);
        assertEquals(MailListActivity.class.getName(), inbox.getComponent().getClassName());
        // Type 1 is the inbox, the same value openBox(1, "Inbox") uses below.
        assertEquals(1, inbox.getIntExtra("type", 0));
        // The expected count is read from the store, so the inbox label must end with "(n)" for
        // that n.
        final int inboxCount = mail().list("u1", MailApi.INBOX, null).size();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return ((TextView) joy.findViewById(R.id.tv_inbox)).getText().toString().endsWith("(" + inboxCount + ")");
            }
        });
        ViewGroup tags = (ViewGroup) joy.findViewById(R.id.ll_layout);
        assertEquals("Clients", ((TextView) tags.getChildAt(0).findViewById(R.id.tv_text)).getText().toString());

        // The last child of the tag row is taken to be the add control; tapping it opens the
        // dialog whose name field is filled next.
        tags.getChildAt(tags.getChildCount() - 1).performClick();
        // The home screen's name field is filled directly, before the dialog's positive button is
        // pressed.
        joy.etName.setText("Partners");
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                ViewGroup tags = (ViewGroup) joy.findViewById(R.id.ll_layout);
                // The new tag is expected just before the last child, which is still the add
                // control.
                View added = tags.getChildAt(tags.getChildCount() - 2);
                return "Partners".equals(((TextView) added.findViewById(R.id.tv_text)).getText().toString());
            }
        });
        boolean stored = false;
        for (JsonObject c : mail().categoriesFor("u1")) {
            // |= keeps stored true once any category of the user has the new name.
            stored |= "Partners".equals(c.get("name").getAsString());
        }
        assertTrue(stored);
    }

    @Test
    public void withoutAMailAccountHomeShowsTheSetupPromptAndLaterKeepsItFromTheServer() throws Exception {
        // This user has no mail account in the store, so the home shows the setup prompt.
        logInAs("bob.li", "bob12345");
        final JoyMailActivity joy = start(JoyMailActivity.class, new Intent());
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return joy.findViewById(R.id.laterset) != null;
            }
        });
        // While the prompt is shown, no screen is started.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        joy.findViewById(R.id.laterset).performClick();
        assertNull(joy.findViewById(R.id.laterset));
        // Choosing later stores 0 under MailIsSetting, which is what the account test below waits
        // on.
        assertEquals(0, Preferences.getInteger("MailIsSetting", -1));

        // composing asks again at once, and opens no editor
        joy.findViewById(R.id.iv_postemail).performClick();
        assertNotNull(joy.findViewById(R.id.laterset));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    // ---------------------------------------------------------------- D2 mail account

    @Test
    public void settingUpTheAccountRefusesABadFormThenSavesAndOpensTheInbox() throws Exception {
        logInAs("david.chen", "david123");
        final JoyMailActivity joy = start(JoyMailActivity.class, new Intent());
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return joy.findViewById(R.id.nowset) != null;
            }
        });
        joy.findViewById(R.id.nowset).performClick();
        Intent setup = nextStarted(WAIT);
        assertEquals(MailAllocation.class.getName(), setup.getComponent().getClassName());

        final MailAllocation form = start(MailAllocation.class, setup);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                // The form fills in the user's address by itself; the wait lets that finish before
                // the fields are edited.
                return "david.chen@northwind.test".equals(((TextView) form.findViewById(R.id.text_name)).getText().toString());
            }
        });
        ((EditText) form.findViewById(R.id.et_post_server)).setText("smtp.northwind.test");
        ((EditText) form.findViewById(R.id.et_pop3)).setText("pop.northwind.test");
        SwitchCompat ssl = (SwitchCompat) form.findViewById(R.id.switch_ssl_mode);
        assertFalse(ssl.isChecked());
        ssl.setChecked(true); // the ports follow
        // With SSL on, the form's port fields show 465 for sending and 995 for receiving.
        assertEquals("465", ((EditText) form.findViewById(R.id.et_post_sport)).getText().toString());
        assertEquals("995", ((EditText) form.findViewById(R.id.et_pop3_port)).getText().toString());

        form.mButtonOK.performClick(); // no password
        // MailIsSetting reaching 0 is taken as the sign that the refused form has been handled,
        // before the toast is read.
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return Preferences.getInteger("MailIsSetting", -1) == 0;
            }
        });
        assertEquals("missing password", toastText());
        // A refused form saves nothing for the user.
        assertNull(mail().settingOf("u4"));
        assertFalse(form.isFinishing());

        ((EditText) form.findViewById(R.id.et_password)).setText("secret99");
        form.mButtonOK.performClick();
        Intent inbox = nextStarted(WAIT);
        assertEquals(MailListActivity.class.getName(), inbox.getComponent().getClassName());
        assertEquals(1, Preferences.getInteger("MailIsSetting", -1));
        assertTrue(form.isFinishing());
        JsonObject saved = mail().settingOf("u4");
        assertEquals("smtp.northwind.test", saved.get("smtp").getAsString());
        // The saved port is 995, the receiving port from the form; the sending port is not checked
        // here.
        assertEquals(995, saved.get("port").getAsInt());
        assertEquals("secret99", saved.get("password").getAsString());
        // The switch being on is stored as ssl_mode 1.
        assertEquals(1, saved.get("ssl_mode").getAsInt());
    }

    // ---------------------------------------------------------------- D3 mail list and swipes

    @Test
    public void swipingRightMarksDoneAndInTheDoneBoxTakesItBack() throws Exception {
        logInAs("alice.wong", "alice123");
        MailListActivity list = openBox(1, "Inbox");
        MailListActivity.MessageItem first = (MailListActivity.MessageItem) MailListActivity.adapter.getItem(0);
        assertNull(first.mail); // a group header
        // The positions are looked up after openBox has waited for the rows to settle.
        assertTrue(positionOf("t4") > 0);
        assertEquals(-1, positionOf("t9")); // done, not in the inbox

        // Three bands to the right is past the first band, and per this test's name it marks the
        // mail done.
        swipe(list, "t4", 3 * band(list));

        // The store is waited on first and then the list, because the row leaves the list only
        // after a reload.
        waitUntil(inBox("u1", "t4", MailApi.DONE));
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return positionOf("t4") < 0;
            }
        });
        // The inbox is closed before the Done box opens, so the static adapter is filled only by
        // the new list.
        close(list);

        // Type 8 is the Done box, where the same swipe puts the conversation back in the inbox.
        MailListActivity done = openBox(8, "Done");
        swipe(done, "t9", 3 * band(done));
        waitUntil(inBox("u1", "t9", MailApi.INBOX));
    }

    @Test
    public void movingToATagForAllMailOfTheSenderAlsoMakesARule() throws Exception {
        logInAs("alice.wong", "alice123");
        MailListActivity list = openBox(1, "Inbox");
        swipe(list, "t16", -3.5f * band(list)); // more
        // The swipe starts the "more" chooser. Its answer is replayed with a drawable id as the
        // result code, which is how the chooser reports the picked action.
        Intent more = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        shadowOf(list).receiveResult(more, R.drawable.move_to_icon, null);

        // previewLayout is static on MailListActivity and holds the tag list shown for moving.
        final ListView tags = (ListView) MailListActivity.previewLayout.findViewById(R.id.list);
        final View[] clients = new View[1];
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                for (int i = 0; i < tags.getChildCount(); i++) {
                    TextView name = (TextView) tags.getChildAt(i).findViewById(R.id.tv_text);
                    if ("Clients".equals(name.getText().toString())) {
                        clients[0] = tags.getChildAt(i);
                    }
                }
                return clients[0] != null;
            }
        });
        // performItemClick gets the row's own position as both the position and the id.
        int position = tags.getPositionForView(clients[0]);
        tags.performItemClick(clients[0], position, position);
        // The dialog's move-all choice is picked, which applies to every mail from the same
        // sender.
        latestDialog().findViewById(R.id.tv_allmove).performClick();

        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                // Both the category flag on the conversation and a rule for the sender's address
                // must reach the store before the row is checked.
                return "c1".equals(mail().flagOf("u1", "t16", "category"))
                        && "c1".equals(mail().ruleOf("u1", "bob.li@northwind.test"));
            }
        });
        assertEquals(-1, positionOf("t16"));
    }

    @Test
    public void openingTheInboxFetchesTheMailWaitingOutside() throws Exception {
        // For this user, mail waiting outside should land in the inbox once the inbox opens.
        logInAs("carol.zhang", "carol123");
        openBox(1, "Inbox");
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                // The store is polled, because fetching from outside happens in the background
                // after the list loads.
                for (JsonObject o : mail().list("u3", MailApi.INBOX, null)) {
                    if ("Your order has shipped".equals(o.get("subject").getAsString())) {
                        return true;
                    }
                }
                return false;
            }
        });
    }

    @Test
    public void swipingLeftSnoozesOrOpensMoreWhereStarringWorks() throws Exception {
        logInAs("alice.wong", "alice123");
        final MailListActivity list = openBox(1, "Inbox");

        swipe(list, "t12", -1.5f * band(list)); // snooze
        View tomorrow = latestDialog().findViewById(R.id.ll_tomorrow);
        tomorrow.performClick();
        waitUntil(inBox("u1", "t12", MailApi.SNOOZED));
        // snoozed_at is stored in seconds, so it is compared with the current time divided by
        // 1000.
        long until = Long.parseLong(mail().flagOf("u1", "t12", "snoozed_at"));
        assertTrue(until > System.currentTimeMillis() / 1000);

        // 3.5 bands to the left go past the snooze band to the "more" band.
        swipe(list, "t6", -3.5f * band(list)); // more
        Intent more = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SelectPicActivity.class.getName(), more.getComponent().getClassName());
        // The star icon's id as the result code asks for a star; the store should then show star =
        // "1".
        shadowOf(list).receiveResult(more, R.drawable.star_icon, null);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return "1".equals(mail().flagOf("u1", "t6", "star"));
            }
        });
    }

    @Test
    public void draftsAreDeletedByIdAndTheTrashIsEmptied() throws Exception {
        logInAs("alice.wong", "alice123");
        // Type 3 is the drafts box, where rows are matched by the draft's id instead of a
        // conversation id.
        MailListActivity drafts = openBox(3, "Drafts");
        String draftId = mail().draftsOf("u1").get(0).get("id").getAsString();
        swipe(drafts, draftId, 3 * band(drafts)); // delete, by the draft's own id
        final String id = draftId;
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                for (JsonObject d : mail().draftsOf("u1")) {
                    if (id.equals(d.get("id").getAsString())) {
                        return false;
                    }
                }
                return true;
            }
        });
        close(drafts);

        MailListActivity trash = openBox(5, "Trash");
        assertTrue(positionOf("t8") >= 0);
        // In the trash list this menu item leads to a confirmation dialog. Its positive button
        // empties the trash, so t8 ends up in no box (-1).
        shadowOf(trash).clickMenuItem(R.id.action_create_email);
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(inBox("u1", "t8", -1));
    }

    @Test
    public void aThreadOpensItsMessagesAndAMessageOpensTheReader() throws Exception {
        logInAs("alice.wong", "alice123");
        MailListActivity list = openBox(1, "Inbox");
        final ListView view = (ListView) list.findViewById(R.id.list);
        int position = positionOf("t1");
        // The click passes a null view, so the list acts on the position alone.
        view.performItemClick(null, position, position);
        Intent thread = nextStarted(WAIT);
        assertEquals(MailListSecondaryActivity.class.getName(), thread.getComponent().getClassName());

        final MailListSecondaryActivity second = start(MailListSecondaryActivity.class, thread);
        final ListView messages = (ListView) second.findViewById(R.id.lv_list);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return messages.getAdapter().getCount() == 1 + 3; // the header and three mails
            }
        });
        assertEquals("Re: Release notes draft", ((TextView) second.findViewById(R.id.tv_title)).getText().toString());
        // Position 2 is the second mail after the header. The reader gets index 1 and the mail
        // with id m2.
        messages.performItemClick(null, 2, 2);
        Intent reader = nextStarted(WAIT);
        assertEquals(MailActivity.class.getName(), reader.getComponent().getClassName());
        assertEquals(1, reader.getIntExtra("index", -1));
        assertEquals("m2", ((JMmail) reader.getSerializableExtra("JMmail")).id);
    }

    @Test
    public void swipingAMessageOfAThreadOpensItsComments() throws Exception {
        logInAs("alice.wong", "alice123");
        MailListActivity list = openBox(1, "Inbox");
        int position = positionOf("t1");
        ((ListView) list.findViewById(R.id.list)).performItemClick(null, position, position);
        MailListSecondaryActivity second = start(MailListSecondaryActivity.class, nextStarted(WAIT));
        final ListView messages = (ListView) second.findViewById(R.id.lv_list);
        final SlideView[] row = new SlideView[1];
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                for (int i = 0; i < messages.getChildCount(); i++) {
                    // Every SlideView child is visited and the last one found is kept; a header
                    // row is not a SlideView.
                    if (messages.getChildAt(i) instanceof SlideView) {
                        row[0] = (SlideView) messages.getChildAt(i);
                    }
                }
                return row[0] != null;
            }
        });

        // The gesture below starts at x=100 instead of 400, since it is built here without the
        // swipe helper.
        float dx = 3 * band(second); // past the reply-all band: comment
        long t = SystemClock.uptimeMillis();
        row[0].onRequireTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 20, 0));
        row[0].onRequireTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100 + dx, 20, 0));
        row[0].onRequireTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100 + dx, 20, 0));
        Intent comments = nextStarted(WAIT);
        assertEquals(CommentEmail.class.getName(), comments.getComponent().getClassName());

        CommentEmail screen = start(CommentEmail.class, comments);
        // The comment screen's title is checked against the subject of the mail that the intent
        // carried.
        JMmail mail = (JMmail) comments.getSerializableExtra("mail");
        assertEquals(mail.subject, ((TextView) screen.findViewById(R.id.tv_title)).getText().toString());
        assertTrue(((TextView) screen.findViewById(R.id.tv_person)).getText().toString().contains("Bob Li"));
    }

    @Test
    public void searchingInTheInboxAsksTheServerForMatches() throws Exception {
        logInAs("alice.wong", "alice123");
        openBox(1, "Inbox");
        // The query is set without submitting, so the search starts from the text change.
        MailListActivity.searchView.setQuery("lunch", false);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return MailListActivity.adapter.getCount() == 2 && positionOf("t5") == 1; // a header and the match
            }
        });
    }

    // ---------------------------------------------------------------- D4 read a mail

    @Test
    public void openingAMailMarksItReadAndDoneFromTheMenu() throws Exception {
        logInAs("alice.wong", "alice123");
        MailListActivity list = openBox(1, "Inbox");
        ListView view = (ListView) list.findViewById(R.id.list);
        // t11 is opened by tapping its row; m13 is a message of it and is expected to be marked
        // read.
        int position = positionOf("t11");
        view.performItemClick(null, position, position);
        Intent open = nextStarted(WAIT);
        assertEquals(MailActivity.class.getName(), open.getComponent().getClassName());

        MailActivity reader = start(MailActivity.class, open);
        assertEquals("Contract signed", ((TextView) reader.findViewById(R.id.tv_title)).getText().toString());
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return mail().hasRead("u1", "m13");
            }
        });

        // The processed action both moves the conversation to Done and finishes the reader.
        shadowOf(reader).clickMenuItem(R.id.action_processed);
        waitUntil(inBox("u1", "t11", MailApi.DONE));
        assertTrue(reader.isFinishing());
    }

    @Test
    public void snoozingToAPickedTimeSendsItAndAPastTimeIsRefused() throws Exception {
        logInAs("alice.wong", "alice123");
        Intent open = new Intent(RuntimeEnvironment.getApplication(), MailActivity.class);
        // The reader gets the row parsed as the app would parse it, not the raw JSON.
        open.putExtra("JMmail", row("u1", MailApi.INBOX, "t2"));
        MailActivity reader = start(MailActivity.class, open);

        shadowOf(reader).clickMenuItem(R.id.action_put_off);
        latestDialog().findViewById(R.id.tv_custom_time).performClick();
        Intent picker = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(TimePickerActivity.class.getName(), picker.getComponent().getClassName());

        Calendar when = Calendar.getInstance();
        // A time a day in the past is refused with a toast, and the conversation stays in the
        // inbox.
        when.add(Calendar.DAY_OF_MONTH, -1);
        pickTime(reader, picker, when);
        assertEquals(reader.getString(R.string.mail_snooze_error), toastText());
        assertEquals(MailApi.INBOX, mail().boxOf("u1", "t2"));

        // From yesterday, adding three days gives two days ahead. Seconds and milliseconds are
        // zeroed, so the expected value matches a picker that only sets hours and minutes.
        when.add(Calendar.DAY_OF_MONTH, 3);
        when.set(Calendar.HOUR_OF_DAY, 16);
        when.set(Calendar.MINUTE, 45);
        when.set(Calendar.SECOND, 0);
        when.set(Calendar.MILLISECOND, 0);
        pickTime(reader, picker, when);
        waitUntil(inBox("u1", "t2", MailApi.SNOOZED));
        // Worked case: if when is 16:45:00.000 two days ahead, the stored value is
        // when.getTimeInMillis() / 1000, with no remainder.
        assertEquals(String.valueOf(when.getTimeInMillis() / 1000), mail().flagOf("u1", "t2", "snoozed_at"));
    }

    /** Sets the picker the screen started to a day and time, taps OK, and hands its answer back. */
    private static void pickTime(Activity screen, Intent intent, Calendar when) {
        // The picker is started from the very intent the reader launched, so its result can be
        // replayed against that request.
        TimePickerActivity picker = start(TimePickerActivity.class, intent);
        ((DatePicker) picker.findViewById(R.id.chat_date_picker)).updateDate(
                when.get(Calendar.YEAR), when.get(Calendar.MONTH), when.get(Calendar.DAY_OF_MONTH));
        TimePicker clock = (TimePicker) picker.findViewById(R.id.chat_time_picker);
        // setHour and setMinute need API level 23 or higher on the running SDK.
        clock.setHour(when.get(Calendar.HOUR_OF_DAY));
        clock.setMinute(when.get(Calendar.MINUTE));
        picker.findViewById(R.id.chat_time_picker_ok).performClick();
        // The picker's result code and data are delivered to the screen that asked, as its
        // activity result.
        shadowOf(screen).receiveResult(intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    @Test
    public void sharingAMailLetsTheColleagueSeeIt() throws Exception {
        logInAs("alice.wong", "alice123");
        Intent open = new Intent(RuntimeEnvironment.getApplication(), MailActivity.class);
        open.putExtra("JMmail", row("u1", MailApi.INBOX, "t14"));
        MailActivity reader = start(MailActivity.class, open);
        // Before sharing, the colleague has no copy of t14.
        assertEquals(-1, mail().boxOf("u3", "t14"));

        JMUser carol = new JMUser();
        carol.id = "u3";
        carol.type = "jw_n_user";
        carol.name = "Carol Zhang";
        carol.email = "carol.zhang@northwind.test";
        ArrayList<JMUser> users = new ArrayList<JMUser>();
        users.add(carol);
        reader.findViewById(R.id.iv_add_share_user).performClick();
        Intent request = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(com.synetix.joywok.contact.ObjectSelectActivity.class.getName(), request.getComponent().getClassName());
        // The user picker's answer is replayed as RESULT_OK, with the chosen users under
        // SelectedUsers.
        shadowOf(reader).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra("SelectedUsers", users));

        waitUntil(inBox("u3", "t14", MailApi.INBOX));
    }

    @Test
    public void anAttachmentOfTheMailOpensInThePhotoBrowser() throws Exception {
        logInAs("alice.wong", "alice123");
        Intent open = new Intent(RuntimeEnvironment.getApplication(), MailActivity.class);
        // Here the whole conversation, not a box row, is parsed and handed to the reader.
        open.putExtra("JMmail", parse(mail().conversationOf("u1", "t2")));
        MailActivity reader = start(MailActivity.class, open);
        final ViewGroup files = (ViewGroup) reader.findViewById(R.id.img_list);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return files.getChildCount() == 1;
            }
        });
        assertEquals("invoice-november.txt", ((TextView) files.getChildAt(0).findViewById(R.id.text_name)).getText().toString());

        files.getChildAt(0).performClick();
        Intent photos = nextStarted(WAIT);
        assertEquals(com.synetix.joywok.image.PhotoBrowserActivity.class.getName(), photos.getComponent().getClassName());
        // The photo browser gets the attachment list and starts at position 0.
        ArrayList<?> list = (ArrayList<?>) photos.getSerializableExtra("AttachmentList");
        assertEquals(1, list.size());
        assertEquals(0, photos.getIntExtra("ImagePosition", -1));
    }

    // ---------------------------------------------------------------- D5 write a mail

    @Test
    public void composingSendsTheMailToTheColleaguesInbox() throws Exception {
        logInAs("alice.wong", "alice123");
        SendEmailActivity editor = start(SendEmailActivity.class, new Intent());
        EditText to = (EditText) editor.findViewById(R.id.edit);
        to.requestFocus();
        // The address ends with a comma here and with a space in the next test; either way the
        // address is expected to be taken as the recipient.
        to.setText("bob.li@northwind.test,");
        ((EditText) editor.findViewById(R.id.edit_theme)).setText("Sprint review");
        ((EditText) editor.findViewById(R.id.edit_contents)).setText("Agenda for Monday");

        shadowOf(editor).clickMenuItem(R.id.action_mail_send);

        // The editor finishes right after the send action, before the server has answered.
        assertTrue(editor.isFinishing());
        final JsonObject[] got = new JsonObject[1];
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                for (JsonObject o : mail().list("u2", MailApi.INBOX, null)) {
                    if ("Sprint review".equals(o.get("subject").getAsString())) {
                        got[0] = o;
                    }
                }
                return got[0] != null;
            }
        });
        assertEquals("u1", got[0].getAsJsonArray("sender").get(0).getAsJsonObject().get("id").getAsString());
        assertTrue(got[0].get("content").getAsString().startsWith("Agenda for Monday"));
        // The new mail counts as one unread message for the recipient.
        assertEquals(1, got[0].get("unread_num").getAsInt());
    }

    @Test
    public void sendingNeedsARecipientAndAnEmptySubjectIsFilledIn() throws Exception {
        logInAs("alice.wong", "alice123");
        SendEmailActivity editor = start(SendEmailActivity.class, new Intent());
        ((EditText) editor.findViewById(R.id.edit_contents)).setText("Where is the projector?");

        shadowOf(editor).clickMenuItem(R.id.action_mail_send);
        // With no recipient, a toast is shown and the editor stays open.
        assertEquals(editor.getString(R.string.mail_recipient_isnull), toastText());
        assertFalse(editor.isFinishing());

        EditText to = (EditText) editor.findViewById(R.id.edit);
        to.requestFocus();
        to.setText("carol.zhang@northwind.test ");
        shadowOf(editor).clickMenuItem(R.id.action_mail_send);
        // With an empty subject a dialog asks first; its positive button sends, and the app fills
        // in its own subject text.
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        final String noSubject = editor.getString(R.string.mail_nosubject);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                for (JsonObject o : mail().list("u3", MailApi.INBOX, null)) {
                    if (noSubject.equals(o.get("subject").getAsString())
                            && o.get("content").getAsString().startsWith("Where is the projector?")) {
                        return true;
                    }
                }
                return false;
            }
        });
    }

    @Test
    public void replyingFromTheReaderAddsToTheConversation() throws Exception {
        logInAs("alice.wong", "alice123");
        Intent open = new Intent(RuntimeEnvironment.getApplication(), MailActivity.class);
        open.putExtra("JMmail", row("u1", MailApi.INBOX, "t5"));
        MailActivity reader = start(MailActivity.class, open);

        reader.findViewById(R.id.iv_reply).performClick();
        ((EditText) reader.findViewById(R.id.edit)).setText("Yes, at 12:30");
        reader.findViewById(R.id.send_email).performClick();

        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                // The reply makes the colleague's copy of t5 two messages long.
                return mail().conversationOf("u2", "t5").getAsJsonArray("list").size() == 2;
            }
        });
        // The newest message is at index 0 of the conversation's list.
        JsonObject newest = mail().conversationOf("u2", "t5").getAsJsonArray("list").get(0).getAsJsonObject();
        assertEquals("u1", newest.getAsJsonArray("sender").get(0).getAsJsonObject().get("id").getAsString());
        assertTrue(newest.get("content").getAsString().startsWith("Yes, at 12:30"));
        assertEquals(MailApi.INBOX, mail().boxOf("u2", "t5"));
    }

    @Test
    public void forwardingSendsTheMailOnWithItsAttachment() throws Exception {
        logInAs("alice.wong", "alice123");
        // The first message of t2's conversation is forwarded, since that is the one carrying the
        // attachment.
        JMmail invoice = parse(mail().conversationOf("u1", "t2").getAsJsonArray("list").get(0));
        invoice.content += "<script>java.getString('from the sender')</script>"; // as an outside sender may write
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SendEmailActivity.class);
        intent.putExtra(SendEmailActivity.EMAIL_FORWORD, invoice);
        SendEmailActivity editor = start(SendEmailActivity.class, intent);
        final String subject = ((EditText) editor.findViewById(R.id.edit_theme)).getText().toString();
        assertTrue(subject.endsWith("Invoice for November"));
        // the page shown for editing keeps the mail's text and the screen's own script, not the sender's
        String page = new String(java.nio.file.Files.readAllBytes(new java.io.File(editor.getCacheDir(), "editemail.html").toPath()), "UTF-8");
        assertTrue(page.contains("the invoice for November is attached") && page.contains("triggerDblClick"));
        assertFalse(page.contains("from the sender"));

        EditText to = (EditText) editor.findViewById(R.id.edit);
        to.requestFocus();
        to.setText("david.chen@northwind.test,");
        shadowOf(editor).clickMenuItem(R.id.action_mail_send);

        final JsonObject[] got = new JsonObject[1];
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                for (JsonObject o : mail().list("u4", MailApi.INBOX, null)) {
                    if (subject.equals(o.get("subject").getAsString())) {
                        got[0] = o;
                    }
                }
                return got[0] != null;
            }
        });
        // The forwarded mail still counts one attachment in the recipient's inbox.
        assertEquals(1, got[0].get("attaches_num").getAsInt());
        assertTrue(got[0].get("content").getAsString().contains("the invoice for November is attached"));
    }

    @Test
    public void aDraftIsSavedOnLeavingAndReplacesTheOldOne() throws Exception {
        logInAs("alice.wong", "alice123");
        // The first stored draft is opened; its recipient is expected to be u4 once it is saved
        // again.
        JMmail draft = parse(mail().draftsOf("u1").get(0));
        final String oldId = draft.id;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SendEmailActivity.class);
        intent.putExtra("DraftMail", draft);
        SendEmailActivity editor = start(SendEmailActivity.class, intent);
        assertEquals(draft.subject, ((EditText) editor.findViewById(R.id.edit_theme)).getText().toString());
        ((EditText) editor.findViewById(R.id.edit_contents)).setText("Budget plan, second version");

        // The home button does not finish at once; it starts a chooser that asks what to do with
        // the draft.
        shadowOf(editor).clickMenuItem(android.R.id.home);
        Intent ask = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SelectPicActivity.class.getName(), ask.getComponent().getClassName());
        assertFalse(editor.isFinishing());
        // The save-draft icon's id as the result code asks the editor to save.
        shadowOf(editor).receiveResult(ask, R.drawable.save_draft, null);

        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                // The old id has to be gone and a draft with the new text present, and that
                // draft's first recipient must be u4.
                List<JsonObject> drafts = mail().draftsOf("u1");
                for (JsonObject d : drafts) {
                    if (oldId.equals(d.get("id").getAsString())) {
                        return false;
                    }
                }
                for (JsonObject d : drafts) {
                    if (d.get("content").getAsString().startsWith("Budget plan, second version")) {
                        return d.getAsJsonArray("recipient").get(0).getAsJsonObject().get("id").getAsString().equals("u4");
                    }
                }
                return false;
            }
        });
    }

    @Test
    public void backKeyWithADraftAsksFirstAndItsAnswerIsKept() throws Exception {
        logInAs("alice.wong", "alice123");
        SendEmailActivity editor = start(SendEmailActivity.class, new Intent(RuntimeEnvironment.getApplication(), SendEmailActivity.class));
        EditText to = (EditText) editor.findViewById(R.id.edit);
        to.requestFocus();
        to.setText("david.chen@northwind.test,");
        ((EditText) editor.findViewById(R.id.edit_theme)).setText("Lunch plan");
        ((EditText) editor.findViewById(R.id.edit_contents)).setText("Noodles at noon?");

        View window = editor.getWindow().getDecorView();
        // Both key-down and key-up are sent, because a back press is recognised on the full pair.
        window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        Intent ask = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SelectPicActivity.class.getName(), ask.getComponent().getClassName());
        assertFalse(editor.isFinishing());
        shadowOf(editor).receiveResult(ask, R.drawable.save_draft, null);

        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                for (JsonObject d : mail().draftsOf("u1")) {
                    if ("Lunch plan".equals(d.get("subject").getAsString())) {
                        return true;
                    }
                }
                return false;
            }
        });
    }

    // ---------------------------------------------------------------- D6 comment on a mail

    @Test
    public void commentingFromTheReaderStoresTheComment() throws Exception {
        logInAs("alice.wong", "alice123");
        Intent open = new Intent(RuntimeEnvironment.getApplication(), MailActivity.class);
        open.putExtra("JMmail", row("u1", MailApi.INBOX, "t15"));
        final MailActivity reader = start(MailActivity.class, open);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return mail().hasRead("u1", "m17"); // asked once the conversation is in
            }
        });
        reader.findViewById(R.id.iv_comment).performClick();
        Intent intent = nextStarted(WAIT);
        assertEquals(CommentEmail.class.getName(), intent.getComponent().getClassName());

        final CommentEmail screen = start(CommentEmail.class, intent);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                // The comment field is looked up by id until it exists, and only then filled.
                return screen.findViewById(R.id.editTextContent) != null;
            }
        });
        assertEquals("Holiday schedule", ((TextView) screen.findViewById(R.id.tv_title)).getText().toString());
        ((EditText) screen.findViewById(R.id.editTextContent)).setText("Added mine, thanks");
        screen.findViewById(R.id.buttonSend).performClick();

        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                JsonObject c = mail().conversationOf("u3", "t15");
                // The comment is checked on the colleague's copy of the conversation, by count and
                // by text.
                return c.get("comments_num").getAsInt() == 1
                        && "Added mine, thanks".equals(c.getAsJsonArray("comments").get(0).getAsJsonObject().get("content").getAsString());
            }
        });
    }

    // ---------------------------------------------------------------- D7 search mail

    @Test
    public void searchingMailShowsTheMatchingConversations() throws Exception {
        logInAs("alice.wong", "alice123");
        // The search screen is built with no intent; its controller is kept so the screen can be
        // torn down at the end.
        ActivityController<SearchActivity> screen = Robolectric.buildActivity(SearchActivity.class, null).setup();
        SearchActivity search = screen.get();
        Toolbar bar = (Toolbar) search.findViewById(R.id.toolbar);
        SearchView query = (SearchView) bar.getMenu().findItem(R.id.action_search).getActionView();
        // Idling the main looper lets the screen finish setup before the query is set, and again
        // before a page is chosen.
        shadowOf(Looper.getMainLooper()).idle();
        query.setQuery("invoice", true);
        shadowOf(Looper.getMainLooper()).idle();
        ((ViewPager) search.findViewById(R.id.view_pager)).setCurrentItem(2);

        MailListSearchFragment found = null;
        // The mail search fragment is found by type, not by page index; if several match, the last
        // one is kept.
        for (Fragment f : search.getSupportFragmentManager().getFragments()) {
            if (f instanceof MailListSearchFragment) {
                found = (MailListSearchFragment) f;
            }
        }
        final MailListSearchFragment fragment = found;
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return fragment.mAdapter.getCount() == 1;
            }
        });
        ListView list = (ListView) fragment.getView().findViewById(R.id.list);
        // A fresh row is built by passing a null convertView, so the title can be read without
        // scrolling.
        View row = fragment.mAdapter.getView(0, null, list);
        assertEquals("Invoice for November", ((TextView) row.findViewById(R.id.tv_title)).getText().toString());
        final View nothing = fragment.getView().findViewById(R.id.default_search_layout);
        assertEquals(View.GONE, nothing.getVisibility());

        query.setQuery("quarterly invoice", true); // no mail has both
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return fragment.mAdapter.getCount() == 0 && nothing.getVisibility() == View.VISIBLE;
            }
        });

        // The screen is torn down while the search is still running. letAnswersLand then gives the
        // late answer time to arrive at a destroyed screen.
        query.setQuery("invoice", true); // and the user leaves before the answer comes
        screen.pause().stop().destroy();
        letAnswersLand();
    }
}
