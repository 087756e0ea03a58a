/*
 * Robolectric tests drive the app's stream, post, comment, photo and search screens as a user
 * would, against a test server whose store they read directly to learn the expected outcome. Each
 * test logs in to the main screen or opens a screen by intent, then taps views, picks dialog
 * entries or presses the publish button. It then polls until the server's store and the on-screen
 * adapters agree, because requests and list refreshes finish asynchronously. A tap that opens a
 * screen is caught as the next started intent, checked by class name and then launched with
 * start(), and results are handed back with receiveResult, so each flow runs step by step. The
 * nested Gallery provider answers media queries with generated pictures for the picker tests.
 */
package com.synetix.joywok.sns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.VideoView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.synetix.joywok.AppTest;
import com.synetix.joywok.AudioPlayer;
import com.synetix.joywok.http.JWDataHelper;
import com.synetix.joywok.LeftMenuFragment;
import com.synetix.joywok.TestViews;
import com.synetix.joywok.ReadOnlyProvider;
import com.synetix.joywok.SearchActivity;
import com.synetix.joywok.MainActivity;
import com.synetix.joywok.R;
import com.synetix.joywok.activity.TodayScheduActivity;
import com.synetix.joywok.activity.UserListActivity;
import com.synetix.joywok.cfg.Config;
import com.synetix.joywok.contact.ContactListFragment;
import com.synetix.joywok.contact.ObjectSelectActivity;
import com.synetix.joywok.data.JMActiveStream;
import com.synetix.joywok.data.JMAttachment;
import com.synetix.joywok.data.JMComment;
import com.synetix.joywok.data.JMGeography;
import com.synetix.joywok.data.JMSpace;
import com.synetix.joywok.data.JMUser;
import com.synetix.joywok.image.ImagePickerActivity;
import com.synetix.joywok.image.PhotoBrowserActivity;
import com.synetix.joywok.image.PhotoBrowserList;
import com.synetix.joywok.task.TaskDetailActivity;
import com.synetix.joywok.yochat.MapSelectActivity;
import com.synetix.joywok.yochat.MapShowActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import backend.Store;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/** The stream and photo jobs, from the main screen's stream tab on. */
public class StreamJobsTest extends AppTest {

    // ---------------------------------------------------------------- helpers

    private static <T extends Fragment> T fragment(FragmentActivity activity, Class<T> type) {
        // Walks every fragment the support fragment manager holds and returns the first that is an
        // instance of the type, so the lookup does not depend on tags or container ids.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                // Class.cast returns the fragment under its generic type without an unchecked
                // cast.
                return type.cast(f);
            }
        }
        // Null while no fragment of the type is attached, so callers that poll treat null as "not
        // yet".
        return null;
    }

    /**
     * The stream tab of the main screen, once it shows the server's first page from its last refresh.
     * The tab loads 1 s after it is made (showing first what an earlier test left in the cache) and
     * again when the side menu's user info arrives; a refresh answer landing after the test has acted
     * would replace the list.
     */
    private static SnsFragment stream(final MainActivity main) throws Exception {
        // The deadline is 1050 past now, just after the tab's 1 s delayed load described above.
        // Until then the adapter may hold a page cached by an earlier test, which could already
        // match the server and let the wait end early.
        final long loaded = SystemClock.uptimeMillis() + 1050;
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                SnsFragment f = fragment(main, SnsFragment.class);
                LeftMenuFragment menu = fragment(main, LeftMenuFragment.class);
                // The expected ids are recomputed on every poll, so posts created or deleted on
                // the server while waiting are reflected.
                List<String> all = serverIds("u1", Store.Timeline.ALL);
                // All conditions must hold at once: fragment and adapter exist, the deadline has
                // passed, the side menu has its data (which triggers the second reload), handler
                // message 0 is no longer queued and the swipe layout is not refreshing. The
                // adapter must also equal the server's first page. With 35 server ids the adapter
                // must hold the first 20; with 7 it must hold all 7.
                return f != null && f.mAdapter != null && SystemClock.uptimeMillis() >= loaded
                        && menu != null && menu.isData && !f.handler.hasMessages(0) && !f.mSwipeLayout.isRefreshing()
                        && ids(f).equals(all.subList(0, Math.min(20, all.size())));
            }
        }, 10000);
        // Looked up again because the callable's local variable does not outlive the poll.
        return fragment(main, SnsFragment.class);
    }

    /**
     * Reads through mAdapter rather than the ListView, so header rows never appear and the order
     * is the adapter's order.
     */
    private static List<String> ids(SnsFragment f) {
        List<String> ids = new ArrayList<String>();
        for (int i = 0; i < f.mAdapter.getCount(); i++) {
            ids.add(f.mAdapter.getItem(i).id);
        }
        return ids;
    }

    /**
     * Stream and comment fragments both keep their list under R.id.listView, so one helper serves
     * both.
     */
    private static ListView list(Fragment f) {
        return (ListView) f.getView().findViewById(R.id.listView);
    }

    /** A view with this id inside one of the list's header views. */
    private static View inHeaders(ListView list, int id) {
        // Header views come from the Robolectric shadow. The first header holding a view with the
        // id wins, and null means no header has it yet, which polling callers retry on.
        for (View header : shadowOf(list).getHeaderViews()) {
            View v = header.findViewById(id);
            if (v != null) {
                return v;
            }
        }
        return null;
    }

    /** Taps the row of the stream item with this id, as a user taps a list row. */
    private static void clickItem(SnsFragment f, String id) {
        // The ListView's adapter includes header rows, so the positions found here are list
        // positions that already count the headers.
        ListView list = list(f);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            // Header entries are not JMActiveStream, so only real stream items can match the id.
            if (item instanceof JMActiveStream && id.equals(((JMActiveStream) item).id)) {
                // performItemClick with the adapter's own view, position and id reaches the list's
                // item click listener exactly as a touch would, header offset included.
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
                return;
            }
        }
        // Failing loudly keeps a missing item from looking like a tap that did nothing.
        throw new AssertionError("no row for " + id);
    }

    /** The items of a list's rows that are of this type (headers left out). */
    private static <T> List<T> rows(ListView list, Class<T> type) {
        // The list's adapter may wrap the data adapter with headers. Filtering by type drops
        // header entries, so index 0 is the first real row.
        return rows(list.getAdapter(), type);
    }

    private static <T> List<T> rows(android.widget.Adapter adapter, Class<T> type) {
        List<T> items = new ArrayList<T>();
        // A null adapter yields an empty list instead of throwing, so a poll can check the size
        // before the list is set up.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            if (type.isInstance(adapter.getItem(i))) {
                items.add(type.cast(adapter.getItem(i)));
            }
        }
        return items;
    }

    /**
     * Linear search over mAdapter. It throws when the id is absent, so callers get the live item
     * object, not a copy from the server.
     */
    private static JMActiveStream item(SnsFragment f, String id) {
        for (int i = 0; i < f.mAdapter.getCount(); i++) {
            if (id.equals(f.mAdapter.getItem(i).id)) {
                return f.mAdapter.getItem(i);
            }
        }
        throw new AssertionError("no item " + id);
    }

    /**
     * Compares the whole list in order, so a refresh that puts the right ids in the wrong order
     * keeps waiting.
     */
    private static void waitForIds(final SnsFragment f, final List<String> expected) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return ids(f).equals(expected);
            }
        }, 10000);
    }

    /** The row the list shows for the item with this tag or id, scrolled into view. */
    private static View shownRow(ListView list, Object item) {
        // Uses the adapter's equals on the given object, so a JMActiveStream or JMComment taken
        // from that adapter finds its own position.
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (item.equals(adapter.getItem(i))) {
                // Only visible rows exist as child views. Scrolling the position into view and
                // idling the looper lays it out before the children are searched.
                list.setSelection(i);
                idle();
                for (int k = 0; k < list.getChildCount(); k++) {
                    // Child index and adapter position differ once the list has scrolled or has
                    // headers. getPositionForView maps each laid-out child back to its position;
                    // for example, with position 12 shown first, child 0 matches i = 12.
                    if (list.getPositionForView(list.getChildAt(k)) == i) {
                        return list.getChildAt(k);
                    }
                }
                // Reached when the scroll did not produce a child for the position, for instance
                // if layout has not run yet.
                throw new AssertionError("row " + i + " not laid out");
            }
        }
        throw new AssertionError("no row for " + item);
    }

    /** The row view the stream list shows for the item with this id. */
    private static SNSItemView row(final SnsFragment f, final String id) throws Exception {
        // A one-element array lets the anonymous callable hand the found view back to the
        // enclosing method.
        final SNSItemView[] row = new SNSItemView[1];
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // Cast to SNSItemView because only stream rows are looked up here; item() re-reads
                // the adapter on each poll, after a reload too.
                row[0] = (SNSItemView) shownRow(list(f), item(f, id));
                // Recycled row views can still be bound to an earlier item, so the poll only
                // succeeds once the row's own mItem carries the asked id.
                return id.equals(row[0].mItem.id);
            }
        }, 5000);
        return row[0];
    }

    /** The row of a recycler list that shows this text in the view textId, bound as the list binds it. */
    private static View rowWithText(final RecyclerView list, final int textId, final String text) throws Exception {
        // Holds the matching row for the caller; it stays null while nothing matches.
        final View[] row = new View[1];
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                RecyclerView.Adapter adapter = list.getAdapter();
                // Stops at the first match because row[0] becomes non-null. A fresh holder is
                // created and bound for each position, so rows outside the visible area are found
                // too.
                for (int i = 0; row[0] == null && i < adapter.getItemCount(); i++) {
                    // The holder is created for the position's own view type, so rows of different
                    // layouts bind correctly.
                    RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
                    adapter.bindViewHolder(holder, i);
                    TextView shown = (TextView) holder.itemView.findViewById(textId);
                    // A mismatch resets row[0] to null, which keeps the loop going; a TextView
                    // without the id counts as a mismatch.
                    row[0] = (shown != null && text.equals(shown.getText().toString())) ? holder.itemView : null;
                }
                return row[0] != null;
            }
        }, 10000);
        return row[0];
    }

    private static JsonObject askAs(String login, String password, String path) throws Exception {
        // Opens a session through the server's store with these credentials and asks the path on
        // the test port, bypassing the app to read or change server state.
        return TestViews.ask(port, server.store().login(login, password), path);
    }

    /** A stream list as the server gives it to a user. */
    private static List<String> serverIds(String uid, Store.Timeline kind) {
        // Reads a timeline for the user with device "d1" and a limit of 500. Element 0 of the
        // returned array is the JSON list of items, whose "id" fields are collected in server
        // order.
        List<String> ids = new ArrayList<String>();
        for (JsonElement e : (JsonArray) server.store().timeline(uid, "d1", kind, null, 500)[0]) {
            ids.add(e.getAsJsonObject().get("id").getAsString());
        }
        return ids;
    }

    /** A post as the server shows it to alice; null once it is gone. */
    private static JsonObject serverItem(String id) {
        return serverItemOf("u1", id);
    }

    private static JsonObject serverItemOf(String uid, String id) {
        // The same ALL timeline read as serverIds, but it returns the first item with the id. A
        // post deleted or never visible to this user gives null.
        for (JsonElement e : (JsonArray) server.store().timeline(uid, "d1", Store.Timeline.ALL, null, 500)[0]) {
            if (id.equals(e.getAsJsonObject().get("id").getAsString())) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /**
     * The comment endpoints answer with their list under "JMComments". The fixed credentials are
     * those of user u1.
     */
    private static JsonArray serverComments(String path) throws Exception {
        return askAs("alice.wong", "alice123", path).getAsJsonArray("JMComments");
    }

    /**
     * Matches the whole content string exactly, so a reply that only ends with some text does not
     * count.
     */
    private static boolean hasComment(JsonArray comments, String content) {
        for (JsonElement e : comments) {
            if (content.equals(e.getAsJsonObject().get("content").getAsString())) {
                return true;
            }
        }
        return false;
    }

    private static void idle() {
        // Runs every task queued on the main looper, so work a click posted, such as dialog
        // dismissals and handlers, completes before the next step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The latest dialog, once it shows. */
    private static AlertDialog dialog() throws Exception {
        // Progress dialogs or other non-AlertDialog windows may be the latest dialog for a while,
        // so the wait requires an AlertDialog that is showing.
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing();
            }
        }, 5000);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Picks an entry of the latest list dialog. */
    private static void pickInDialog(int which) throws Exception {
        AlertDialog d = dialog();
        // A list dialog dispatches by position, so a null view with the id set to the position
        // picks entry "which".
        d.getListView().performItemClick(null, which, which);
        idle();
    }

    /** Taps the positive button of the latest dialog. */
    private static void confirmDialog() throws Exception {
        // Idling afterwards lets the button's listener, and any request it queues, start before
        // the test polls.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** The publish button that the post and forward screens put in their tool bar. */
    private static View publishButton(Activity activity) {
        // Idling first gives the activity time to inflate its options menu. The publish button
        // lives in the action view of the itemOK menu item, not as a plain toolbar child.
        idle();
        Toolbar bar = (Toolbar) activity.findViewById(R.id.toolbar_actionbar);
        return bar.getMenu().findItem(R.id.itemOK).getActionView().findViewById(R.id.buttonOK);
    }

    private static String toastText() {
        // Toasts here carry a plain TextView as their view; with no toast shown yet the result is
        // null, which never equals an expected text.
        return ShadowToast.getLatestToast() == null ? null
                : ((TextView) ShadowToast.getLatestToast().getView()).getText().toString();
    }

    private static Intent started(String className) throws Exception {
        // Takes the next intent the app started and fails unless it targets the named activity
        // class.
        Intent next = nextStarted(5000);
        // Comparing class names also checks that the tap opened the right screen before the test
        // launches it.
        assertEquals(className, next.getComponent().getClassName());
        return next;
    }

    // ---------------------------------------------------------------- B1 read the stream

    @Test
    public void streamTabShowsWhatAliceMaySeeAndTheFilterNarrowsIt() throws Exception {
        MainActivity main = logInToMain();
        SnsFragment f = stream(main);
        // The adapter must be an exact prefix of the server's timeline, as long as what the
        // adapter shows.
        assertEquals(serverIds("u1", Store.Timeline.ALL).subList(0, f.mAdapter.getCount()), ids(f));
        assertTrue(ids(f).contains("s6"));    // shared with her
        assertFalse(ids(f).contains("s5"));   // bob's private note

        // The filter sits in a list header, so it is found through the header views and clicked
        // like any view.
        inHeaders(list(f), R.id.sns_filter).performClick();
        // The filter choices appear in a PopupWindow, read here as the latest one the shadow
        // application recorded.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView filters = (ListView) popup.getContentView().findViewById(R.id.lv_list);
        filters.performItemClick(null, 2, 2); // mentions

        // After the pick the list reloads with the mentions timeline. The full server list must
        // equal the adapter, so all mentions fit in the first page.
        waitForIds(f, serverIds("u1", Store.Timeline.AT_ME));
        assertTrue(ids(f).contains("s1"));
        // The header title shows the sns_list entry at the same index as the picked filter row.
        assertEquals(main.getResources().getStringArray(R.array.sns_list)[2],
                ((TextView) inHeaders(list(f), R.id.sns_filter_title)).getText().toString());
    }

    // ---------------------------------------------------------------- B2 today's schedule

    @Test
    public void moreInTheScheduleHeaderOpensTodaysSchedule() throws Exception {
        final MainActivity main = logInToMain();
        final SnsFragment f = stream(main);
        // The "more" link of the schedule header becomes visible only once the header has data, so
        // the test polls until it is VISIBLE before tapping.
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                View more = inHeaders(list(f), R.id.layout_more);
                return more != null && more.getVisibility() == View.VISIBLE;
            }
        }, 10000);

        inHeaders(list(f), R.id.layout_more).performClick();
        // started() checks which screen the tap asked for; start() then launches it with that same
        // intent.
        TodayScheduActivity today = start(TodayScheduActivity.class, started(TodayScheduActivity.class.getName()));

        RecyclerView rows = (RecyclerView) today.findViewById(R.id.recycler_view);
        // One recycler row per schedule entry the server returns for u1.
        assertEquals(askAs("alice.wong", "alice123", "/api2/todayschedule").getAsJsonArray("JMTodayschedules").size(),
                rows.getAdapter().getItemCount());
        // Guards against a server that returns few or no entries, where equal counts alone would
        // prove little.
        assertTrue(rows.getAdapter().getItemCount() > 3);
        // Binds position 0 by hand with view type 0 to read the first entry's title without
        // relying on layout.
        RecyclerView.ViewHolder first = rows.getAdapter().createViewHolder(rows, 0);
        rows.getAdapter().bindViewHolder(first, 0);
        assertEquals("Team stand-up", ((TextView) first.itemView.findViewById(R.id.text_view_2)).getText().toString());

        rowWithText(rows, R.id.text_view_1, "Send the meeting minutes").performClick(); // her task due today
        // The task row opens the task screen with the task id in the "app_id" extra.
        assertEquals("t50", started(TaskDetailActivity.class.getName()).getStringExtra("app_id"));
    }

    // ---------------------------------------------------------------- B3 post

    @Test
    public void newPostReachesTheServerAndTopsTheStream() throws Exception {
        MainActivity main = logInToMain();
        // The stream tab is loaded first, so the later wait can see the new post arrive at the top
        // of a list that already exists.
        final SnsFragment f = stream(main);
        SnsPostActivity post = start(SnsPostActivity.class, new Intent(main, SnsPostActivity.class));
        ((EditText) post.findViewById(R.id.sns_post_edit)).setText("Release notes are out.");

        publishButton(post).performClick();

        // postOf returns null until the server has stored a post of u1 with exactly this text.
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return postOf("u1", "Release notes are out.") != null;
            }
        }, 10000);
        final String id = postOf("u1", "Release notes are out.");
        // No scope was chosen, so the post is stored with share "public".
        assertEquals("public", serverItem(id).get("share").getAsString());
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // Checks emptiness before get(0), so an empty adapter during a reload keeps the
                // poll waiting instead of throwing.
                return !ids(f).isEmpty() && id.equals(ids(f).get(0));
            }
        }, 10000);
    }

    @Test
    public void postingAfterTheSessionExpiredAsksToLogInAgain() throws Exception {
        logIn(start(com.synetix.joywok.LoginActivity.class, null), "alice.wong", "alice123"); // no main screen: its own reads would show the dialog too
        // The post screen starts without an intent, since its publish path needs only the
        // logged-in session.
        SnsPostActivity post = start(SnsPostActivity.class, null);
        // Ends on the server the session whose token the app saved in preferences, so the app's
        // next request with that token is refused.
        server.store().logout(com.synetix.joywok.dao.Preferences.getString(com.synetix.joywok.dao.Preferences.KEY.TOKEN, ""));
        ((EditText) post.findViewById(R.id.sns_post_edit)).setText("Anyone there?");
        publishButton(post).performClick();

        // The expected message is the app's own session-expired string.
        final String expired = post.getString(R.string.app_session_expired);
        // Other dialogs may show on the way, such as progress; only an AlertDialog whose message
        // view holds exactly that text ends the wait.
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                Object d = ShadowDialog.getLatestDialog();
                return d instanceof AlertDialog && ((AlertDialog) d).isShowing() && expired.equals(
                        ((TextView) ((AlertDialog) d).findViewById(android.R.id.message)).getText().toString());
            }
        }, 10000);
        confirmDialog();
        Intent next;
        // Other screens may be started before the login screen; the loop skips them until
        // LoginActivity appears.
        do {
            next = nextStarted(5000);
        } while (!com.synetix.joywok.LoginActivity.class.getName().equals(next.getComponent().getClassName()));
        // The refused publish must not have stored the post on the server.
        assertEquals(null, postOf("u1", "Anyone there?"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the map's picture is drawn as the start draws it
    public void locationSharedFromTheMainMenuIsPostedWithThePlaceAndItsMap() throws Exception {
        MainActivity main = logInToMain();
        // The floating menu's buttons are told apart by the drawable id stored as each child's
        // tag; the location button is the one tagged fab_location.
        ViewGroup menu = (ViewGroup) main.findViewById(R.id.menu1);
        for (int i = 0; i < menu.getChildCount(); i++) {
            if (Integer.valueOf(R.drawable.fab_location).equals(menu.getChildAt(i).getTag())) {
                menu.getChildAt(i).performClick();
            }
        }
        SnsPostActivity post = start(SnsPostActivity.class, started(SnsPostActivity.class.getName()));
        // The post screen asks for a location for a result, so the request intent is taken from
        // its shadow.
        ShadowActivity.IntentForResult pick = shadowOf(post).getNextStartedActivityForResult();
        // The map picker is driven with that intent, and its result code and intent are then
        // delivered back to the post screen.
        MapSelectActivity map = pickLocation(pick.intent);
        shadowOf(post).receiveResult(pick.intent, shadowOf(map).getResultCode(), shadowOf(map).getResultIntent());
        ((EditText) post.findViewById(R.id.sns_post_edit)).setText("Here now.");

        publishButton(post).performClick();

        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return postOf("u1", "Here now.") != null;
            }
        }, 10000);
        // The place the picker returned under SHARED_LOCATION is the reference the stored post is
        // checked against.
        JMGeography picked = (JMGeography) shadowOf(map).getResultIntent().getSerializableExtra(MapSelectActivity.SHARED_LOCATION);
        JsonObject stored = serverItem(postOf("u1", "Here now."));
        // The server keeps the picked name and latitude, to within 1e-6, in share_geo.
        assertEquals(picked.name, stored.getAsJsonObject("share_geo").get("name").getAsString());
        assertEquals(picked.latitude, stored.getAsJsonObject("share_geo").get("latitude").getAsDouble(), 1e-6);
        // The map picture is uploaded as an attachment stored with file type "jw_n_image".
        assertEquals("jw_n_image", stored.getAsJsonObject("location").get("file_type").getAsString());
    }

    @Test
    public void postForOnePersonIsHiddenFromEveryoneElse() throws Exception {
        MainActivity main = logInToMain();
        SnsPostActivity post = start(SnsPostActivity.class, new Intent(main, SnsPostActivity.class));
        // The scope button opens the object picker for a result rather than an in-screen menu.
        post.findViewById(R.id.sns_post_scope).performClick();
        Intent select = shadowOf(post).getNextStartedActivityForResult().intent;
        assertEquals(ObjectSelectActivity.class.getName(), select.getComponent().getClassName());
        ArrayList<JMUser> chosen = new ArrayList<JMUser>();
        // User u2 is built from the store's JSON with Gson, in the same JMUser form the picker
        // returns.
        chosen.add(new Gson().fromJson(server.store().userJson("u2"), JMUser.class));
        // Delivers the picker's answer under "SelectedUsers" as if the user had confirmed the
        // choice.
        shadowOf(post).receiveResult(select, Activity.RESULT_OK, new Intent().putExtra("SelectedUsers", chosen));
        ((EditText) post.findViewById(R.id.sns_post_edit)).setText("Bob, your review notes.");

        publishButton(post).performClick();

        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return postOf("u1", "Bob, your review notes.") != null;
            }
        }, 10000);
        String id = postOf("u1", "Bob, your review notes.");
        // Choosing people makes the share "custom"; the next checks show u2's timeline holds the
        // post and u3's does not.
        assertEquals("custom", serverItem(id).get("share").getAsString());
        assertTrue(serverIds("u2", Store.Timeline.ALL).contains(id));
        assertFalse(serverIds("u3", Store.Timeline.ALL).contains(id));
    }

    /** The id of uid's post with this text, once the server has it; null before. */
    private static String postOf(String uid, String content) {
        // Walks u1's own posts on the server and reads each one's content from the ALL timeline,
        // so the id is found only once the post is stored.
        for (String id : serverIds(uid, Store.Timeline.MINE)) {
            JsonObject s = serverItemOf(uid, id);
            if (s != null && content.equals(s.get("content").getAsString())) {
                return id;
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- B4 open a post

    @Test
    public void tappingAPostOpensItWithItsComments() throws Exception {
        SnsFragment f = stream(logInToMain());
        // clickItem goes through the list's item click path, the same one a finger tap takes.
        clickItem(f, "s20");
        SnsDetailActivity detail = start(SnsDetailActivity.class, started(SnsDetailActivity.class.getName()));

        final CommentFragment comments = fragment(detail, CommentFragment.class);
        // The comment fragment loads its rows after the screen opens, so the poll waits for
        // exactly two comment rows; header rows are filtered out.
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return comments != null && comments.getView() != null
                        && rows(list(comments), JMComment.class).size() == 2;
            }
        }, 10000);
        // Index 0 is the first comment row, since rows() skips headers.
        assertEquals("Agreed.", rows(list(comments), JMComment.class).get(0).content);
    }

    @Test
    public void openingAPostThatIsGoneSaysThereIsNoData() throws Exception {
        MainActivity main = logInToMain();
        // as a notice opens a post: by its id
        start(SnsDetailActivity.class, new Intent(main, SnsDetailActivity.class).putExtra("app_id", "s999"));
        final String expected = main.getString(R.string.no_data);
        // The detail screen reports the missing post with the no_data toast, polled until that
        // text is the latest toast.
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return expected.equals(toastText());
            }
        }, 10000);
    }

    // ---------------------------------------------------------------- B5 comments

    private static CommentFragment openComments(SnsFragment f, String id) throws Exception {
        // Opens the post by tapping its row, then launches the detail screen from the intent that
        // tap produced.
        clickItem(f, id);
        SnsDetailActivity detail = start(SnsDetailActivity.class, started(SnsDetailActivity.class.getName()));
        final CommentFragment comments = fragment(detail, CommentFragment.class);
        // Loading is taken as finished once the fragment's progress bar is GONE, so the comment
        // rows are then present.
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return comments.getView() != null && comments.getView().findViewById(R.id.comment_progressBar)
                        .getVisibility() == View.GONE;
            }
        }, 10000);
        return comments;
    }

    /** Long-presses the comment row with this text. */
    private static void longPress(CommentFragment comments, String content) {
        // Locates the comment in the adapter first, then scrolls its row into view, since only a
        // laid-out row can be long-pressed.
        for (JMComment c : rows(list(comments), JMComment.class)) {
            if (content.equals(c.content)) {
                shownRow(list(comments), c).performLongClick();
                return;
            }
        }
        throw new AssertionError("no comment " + content);
    }

    @Test
    public void commentIsSentAndTheOwnCommentCanBeDeleted() throws Exception {
        final CommentFragment comments = openComments(stream(logInToMain()), "s21");
        ((EditText) comments.getView().findViewById(R.id.editTextContent)).setText("I'll read them today.");
        comments.getView().findViewById(R.id.buttonSend).performClick();

        // First waits for the server to hold the new comment, read through the comment list
        // endpoint for s21.
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return hasComment(serverComments("/api2/comments/show?id=s21"), "I'll read them today.");
            }
        }, 10000);
        // The newest comment heads the list; a non-null id shows the row holds the server's copy,
        // which the long-press menu and delete need.
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return rows(list(comments), JMComment.class).get(0).id != null;
            }
        }, 10000);

        longPress(comments, "I'll read them today.");
        pickInDialog(0); // delete
        // The delete asks for confirmation, so the positive button must be tapped as well.
        confirmDialog();
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // An empty list afterwards means the post had no other comments and the sent one
                // is gone.
                return serverComments("/api2/comments/show?id=s21").size() == 0;
            }
        }, 10000);
    }

    @Test
    public void voiceCommentIsKeptWithItsLengthAndPlays() throws Exception {
        final CommentFragment comments = openComments(stream(logInToMain()), "s1");
        comments.getView().findViewById(R.id.imageViewType).performClick(); // to "Hold to talk"
        // holdToTalk works the audio button as a press held and released, which records and sends
        // a clip.
        TestViews.holdToTalk(comments.getView().findViewById(R.id.buttonAudio));

        // Exactly one comment carrying an "audio" object means the voice comment, and nothing
        // else, was stored on s1.
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                JsonArray all = serverComments("/api2/comments/show?id=s1");
                return all.size() == 1 && all.get(0).getAsJsonObject().has("audio");
            }
        }, 10000);
        JsonObject audio = serverComments("/api2/comments/show?id=s1").get(0).getAsJsonObject().getAsJsonObject("audio");
        // The stored audio_time is cut to an int before comparing, so 2.4 passes and 3.0 fails.
        assertEquals(2, (int) audio.get("audio_time").getAsDouble());
        // The recording the app wrote in its temp dir must match, byte for byte, what the server
        // serves at the "aac" path.
        byte[] clip = java.nio.file.Files.readAllBytes(new java.io.File(JWDataHelper.tempDir, "JoywokAudio.aac").toPath());
        assertTrue(Arrays.equals(clip, download(audio.get("aac").getAsString())));

        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return rows(list(comments), JMComment.class).get(0).id != null; // the server's copy
            }
        }, 10000);
        JMComment shown = rows(list(comments), JMComment.class).get(0);
        // Tapping the audio bar starts playback of the shown comment's clip.
        shownRow(list(comments), shown).findViewById(R.id.viewAudioBar).performClick();
        final String cached = JWDataHelper.tempDir + "/JoywokAudioCache.aac"; // where the row plays a cached clip from
        // Playback counts once AudioPlayer reports this audio id playing and the player's data
        // source is the cached file path.
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return AudioPlayer.isPlayingID(shown.audio.id) && DataSource.toDataSource(cached).equals(TestViews.playing());
            }
        }, 5000);
        // The cached clip played must be the same bytes that were recorded.
        assertTrue(Arrays.equals(clip, java.nio.file.Files.readAllBytes(new java.io.File(cached).toPath())));
    }

    private static byte[] download(String path) throws Exception {
        // The path is appended to Config.HOST_NAME, and try-with-resources closes the stream after
        // all bytes are read.
        try (java.io.InputStream in = new java.net.URL(Config.HOST_NAME + path).openStream()) {
            return in.readAllBytes();
        }
    }

    @Test
    public void anotherPersonsCommentCanBeLikedAndOnlyAnswered() throws Exception {
        CommentFragment comments = openComments(stream(logInToMain()), "s20");
        // Only the "Agreed." comment, by another user, gets its like button tapped, through its
        // laid-out row.
        for (JMComment c : rows(list(comments), JMComment.class)) {
            if ("Agreed.".equals(c.content)) {
                shownRow(list(comments), c).findViewById(R.id.action_like).performClick();
            }
        }
        // The like counts once the server reports isfavor 1 for that comment in s20's list.
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                for (JsonElement e : serverComments("/api2/comments/show?id=s20")) {
                    if ("Agreed.".equals(e.getAsJsonObject().get("content").getAsString())) {
                        return e.getAsJsonObject().get("isfavor").getAsInt() == 1;
                    }
                }
                return false;
            }
        }, 10000);

        longPress(comments, "Agreed.");
        assertEquals(1, dialog().getListView().getAdapter().getCount()); // reply, no delete
        // The single entry is reply, which prefills the input with the author's name.
        pickInDialog(0);
        EditText edit = (EditText) comments.getView().findViewById(R.id.editTextContent);
        assertTrue(edit.getText().toString().contains("Bob Li"));
        // Appended rather than set, so the name mention stays in the sent text.
        edit.append("thanks!");
        comments.getView().findViewById(R.id.buttonSend).performClick();

        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                for (JsonElement e : serverComments("/api2/comments/show?id=s20")) {
                    // The reply's content begins with the name mention, so it is matched by its
                    // ending.
                    if (e.getAsJsonObject().get("content").getAsString().endsWith("thanks!")) {
                        return true;
                    }
                }
                return false;
            }
        }, 10000);
    }

    // ---------------------------------------------------------------- B6 like, favourite, delete

    @Test
    public void likeAndFavouriteReachTheServer() throws Exception {
        SnsFragment f = stream(logInToMain());
        // The row helper returns the laid-out row bound to s4, so its action buttons act on that
        // post.
        SNSItemView row = row(f, "s4");
        row.findViewById(R.id.action_like).performClick();
        row.findViewById(R.id.action_favorite).performClick();

        // Both taps reach the server independently; the poll needs both flags at 1.
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                JsonObject s4 = serverItem("s4");
                return s4.get("like_flag").getAsInt() == 1 && s4.get("favorite_flag").getAsInt() == 1;
            }
        }, 10000);
        // A favourite also puts the post in u1's favourites timeline.
        assertTrue(serverIds("u1", Store.Timeline.FAVORITES).contains("s4"));

        // A second tap on like toggles it off, which the server shows as like_flag 0.
        row.findViewById(R.id.action_like).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return serverItem("s4").get("like_flag").getAsInt() == 0;
            }
        }, 10000);
    }

    @Test
    public void ownPostIsDeletedFromItsMenuOthersHaveNoMenu() throws Exception {
        final SnsFragment f = stream(logInToMain());
        // s1 belongs to someone else, so its menu icon is INVISIBLE rather than GONE and the row
        // layout keeps its place.
        assertEquals(View.INVISIBLE, row(f, "s1").findViewById(R.id.imageViewMore).getVisibility());

        // s27 is u1's own post; entry 0 of its menu deletes it once confirmed.
        row(f, "s27").findViewById(R.id.imageViewMore).performClick();
        pickInDialog(0); // delete
        confirmDialog();

        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // Both the server and the adapter must drop the post.
                return serverItem("s27") == null && !ids(f).contains("s27");
            }
        }, 10000);

        // a post opened by tapping its text and deleted on its own page leaves the list too
        final String id = askAs("alice.wong", "alice123", "/api2/as/post?content=Lunch+moved+to+one")
                .getAsJsonObject("JMActiveStream").get("id").getAsString();
        // Asks the fragment to load again so the new post appears.
        f.loadNextPage(true);
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return ids(f).contains(id);
            }
        }, 10000);
        TextView text = (TextView) row(f, id).findViewById(R.id.textViewContent);
        long now = SystemClock.uptimeMillis();
        // An ACTION_UP at (1, 1) on the content text is what opens the detail screen, the same
        // route a tap on the text takes.
        text.onTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_UP, 1, 1, 0));
        Intent open = started(SnsDetailActivity.class.getName());
        SnsDetailActivity detail = start(SnsDetailActivity.class, open);
        // Deletes from the detail screen; its confirmation dialog is then accepted and the screen
        // finishes.
        detail.delete();
        confirmDialog();
        assertTrue(detail.isFinishing());
        // The detail screen's result code is delivered back to the stream's activity under the
        // intent that opened it, which is how the list learns of the deletion.
        shadowOf((Activity) f.getActivity()).receiveResult(open, shadowOf(detail).getResultCode(), null);
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return serverItem(id) == null && !ids(f).contains(id);
            }
        }, 10000);
    }

    @Test
    public void favouriteOfAPostDeletedMeanwhileIsUndone() throws Exception {
        MainActivity main = logInToMain();
        SnsFragment f = stream(main);
        // Keeps the live adapter item, so its flags can be checked after the app has reacted to
        // the failure.
        final JMActiveStream item = item(f, "s28");
        // Another user deletes s28 on the server, so the app's later favourite request for it
        // fails.
        askAs("bob.li", "bob12345", "/api2/as/destroy?id=s28");

        row(f, "s28").findViewById(R.id.action_favorite).performClick();

        // The failure is reported with the collect_error toast.
        final String expected = main.getString(R.string.collect_error);
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return expected.equals(toastText());
            }
        }, 10000);
        // The item's favourite flag and count are back to 0 after the failed request.
        assertEquals(0, item.favorite_flag);
        assertEquals(0, item.favorite_num);
    }

    @Test
    public void taskCreatorPinsAPostOfTheTask() throws Exception {
        MainActivity main = logInToMain();
        // as today's schedule and the task list open a task: by its id
        TaskDetailActivity task = start(TaskDetailActivity.class,
                new Intent(main, TaskDetailActivity.class).putExtra("app_id", "t1"));
        // The task screen embeds its own SnsFragment holding the task's posts.
        final SnsFragment f = fragment(task, SnsFragment.class);
        final long loaded = SystemClock.uptimeMillis() + 1050; // as stream(): its refresh, not a cached page
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // Also waits for s29's menu icon to be VISIBLE, which shows this user may act on
                // the post.
                return f.mAdapter != null && SystemClock.uptimeMillis() >= loaded && !f.handler.hasMessages(0)
                        && !f.mSwipeLayout.isRefreshing() && ids(f).contains("s29")
                        && row(f, "s29").findViewById(R.id.imageViewMore).getVisibility() == View.VISIBLE;
            }
        }, 10000);

        row(f, "s29").findViewById(R.id.imageViewMore).performClick();
        pickInDialog(0); // pin
        confirmDialog();

        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // Pinning is stored on the server as sticky 1.
                return serverItem("s29").get("sticky").getAsInt() == 1;
            }
        }, 10000);
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // The list item must then carry sticky 1 and its row show the pinned marker
                // image_top.
                return item(f, "s29").sticky == 1
                        && row(f, "s29").findViewById(R.id.image_top).getVisibility() == View.VISIBLE;
            }
        }, 10000);
    }

    // ---------------------------------------------------------------- B7 forward

    @Test
    public void forwardedPostNamesTheOriginal() throws Exception {
        SnsFragment f = stream(logInToMain());
        // The forward button on the row opens the forward screen for that post.
        row(f, "s21").findViewById(R.id.action_forward).performClick();
        SnsForwardActivity forward = start(SnsForwardActivity.class, started(SnsForwardActivity.class.getName()));
        ((EditText) forward.findViewById(R.id.edit_text)).setText("Worth a read.");

        publishButton(forward).performClick();

        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return postOf("u1", "Worth a read.") != null;
            }
        }, 10000);
        // The forward is found by its own text among u1's posts.
        JsonObject forwarded = serverItem(postOf("u1", "Worth a read."));
        // The forward keeps the original in forward_as, is stored with post_type 2, and the
        // original's forward_num becomes 1.
        assertEquals("s21", forwarded.getAsJsonObject("forward_as").get("id").getAsString());
        assertEquals(2, forwarded.get("post_type").getAsInt());
        assertEquals(1, serverItem("s21").get("forward_num").getAsInt());
    }

    // ---------------------------------------------------------------- B8 share scope

    @Test
    public void scopeOfAGroupPostListsTheGroupAndItsMembers() throws Exception {
        SnsFragment f = stream(logInToMain());
        // The app icon in a row opens the screen listing who the post is shared with.
        row(f, "s25").findViewById(R.id.imageViewAppIcon).performClick();
        final SnsScopeView scope = start(SnsScopeView.class, started(SnsScopeView.class.getName()));

        // The grid's adapter is set once the scope data has loaded, so it is polled before
        // counting.
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return scope.gridView.getAdapter() != null;
            }
        }, 10000);
        // The group post's grid holds two entries; the text names two members and the group line
        // names the group.
        assertEquals(2, scope.gridView.getAdapter().getCount());
        String text = ((TextView) scope.findViewById(R.id.text)).getText().toString();
        assertTrue(text, text.contains("Alice Wong") && text.contains("Carol Zhang"));
        assertTrue(((TextView) scope.findViewById(R.id.tv_group)).getText().toString().contains("Product team"));
    }

    @Test
    public void scopeOfAPostForAPersonAndADepartmentListsEveryoneWhoCanSeeIt() throws Exception {
        MainActivity main = logInToMain();
        final SnsFragment f = stream(main);
        SnsPostActivity post = start(SnsPostActivity.class, new Intent(main, SnsPostActivity.class));
        post.findViewById(R.id.sns_post_scope).performClick();
        Intent select = shadowOf(post).getNextStartedActivityForResult().intent;
        ArrayList<JMUser> chosen = new ArrayList<JMUser>();
        chosen.add(new Gson().fromJson(server.store().userJson("u2"), JMUser.class));
        // A department is passed as a JMUser with type "jw_n_dept" and id "t1", the form the
        // picker returns it in.
        JMUser product = new JMUser(); // a department, as the picker returns one
        product.id = "t1";
        product.type = "jw_n_dept";
        product.name = "Product";
        chosen.add(product);
        shadowOf(post).receiveResult(select, Activity.RESULT_OK, new Intent().putExtra("SelectedUsers", chosen));
        ((EditText) post.findViewById(R.id.sns_post_edit)).setText("Launch plan draft.");
        publishButton(post).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // Waits until the new post is stored and also heads the list, so row(f,
                // ids(f).get(0)) below is that post.
                String id = postOf("u1", "Launch plan draft.");
                return id != null && !ids(f).isEmpty() && id.equals(ids(f).get(0));
            }
        }, 10000);

        row(f, ids(f).get(0)).findViewById(R.id.imageViewAppIcon).performClick();
        final SnsScopeView scope = start(SnsScopeView.class, started(SnsScopeView.class.getName()));
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return scope.gridView.getAdapter() != null;
            }
        }, 10000);
        String text = ((TextView) scope.findViewById(R.id.text)).getText().toString();
        // The person and the department's members together give three entries, and the text names
        // all three people.
        assertEquals(3, scope.gridView.getAdapter().getCount());
        assertTrue(text, text.contains("Alice Wong") && text.contains("Bob Li") && text.contains("Carol Zhang"));
    }

    // ---------------------------------------------------------------- B9 space and participants

    /** The search screen, opened from the main screen's menu. */
    private static SearchActivity openSearch() throws Exception {
        MainActivity main = logInToMain();
        // The search screen opens from the main screen's action_search menu item.
        shadowOf(main).clickMenuItem(R.id.action_search);
        return start(SearchActivity.class, started(SearchActivity.class.getName()));
    }

    @Test
    public void spaceFromTheSearchScreenShowsItsPostsAndItsParticipants() throws Exception {
        RecyclerView home = (RecyclerView) openSearch().findViewById(R.id.recyclerView);
        // Hot topics are shown with hash marks, but the topic screen gets the bare word in its
        // TOPIC extra.
        rowWithText(home, R.id.text, "#launch#").performClick(); // a hot topic
        assertEquals("launch", started(SnsClassificationActivity.class.getName()).getStringExtra(SnsClassificationActivity.TOPIC));
        rowWithText(home, R.id.text, "Design").performClick();
        Intent open = started(SnsClassificationActivity.class.getName());
        // A space row passes the whole JMSpace under SPACE, whose space field holds the shown
        // name.
        assertEquals("Design", ((JMSpace) open.getSerializableExtra(SnsClassificationActivity.SPACE)).space);
        final SnsClassificationActivity space = start(SnsClassificationActivity.class, open);
        final SnsFragment f = fragment(space, SnsFragment.class);
        // The space's fragment must show exactly s20 and s26, in this order.
        waitForIds(f, Arrays.asList("s20", "s26"));
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // The header shows the participant count, four here, which the participant list
                // below also counts.
                return ((TextView) inHeaders(list(f), R.id.text_one)).getText().toString().contains("4");
            }
        }, 10000);

        // The participant header opens the user list, whose contact fragment must hold four JMUser
        // rows.
        inHeaders(list(f), R.id.layout_participant).performClick();
        final UserListActivity people = start(UserListActivity.class, started(UserListActivity.class.getName()));
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                ContactListFragment c = fragment(people, ContactListFragment.class);
                return c != null && c.mAdapter != null && rows(c.mAdapter, JMUser.class).size() == 4;
            }
        }, 10000);
    }

    @Test
    public void searchHomeKeepsItsSpacesAfterASearch() throws Exception {
        final SearchActivity search = openSearch();
        RecyclerView home = (RecyclerView) search.findViewById(R.id.recyclerView);
        // Waits for the home to list the Design space before searching.
        rowWithText(home, R.id.text, "Design");
        // The search box is found by walking the window's views for a SearchView.
        android.support.v7.widget.SearchView box = TestViews.find(search.getWindow().getDecorView(),
                android.support.v7.widget.SearchView.class);
        // Submitting the query brings up a results fragment, which the poll waits for before the
        // query is cleared.
        box.setQuery("shuttle", true); // the search history row now heads the home
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return fragment(search, SnsFragment.class) != null && fragment(search, SnsFragment.class).getView() != null;
            }
        }, 5000);
        // Clearing the query without submitting returns to the home, which must list Design again.
        box.setQuery("", false);
        rowWithText(home, R.id.text, "Design");
    }

    @Test
    public void topicInAPostIsALinkToTheTopicsPosts() throws Exception {
        SnsFragment f = stream(logInToMain());
        TextView text = (TextView) row(f, "s21").findViewById(R.id.textViewContent);
        // The content text holds spans; the topic link is the ClickableSpan whose text is
        // "#launch#".
        Spanned content = (Spanned) text.getText();
        ClickableSpan link = null;
        for (ClickableSpan span : content.getSpans(0, content.length(), ClickableSpan.class)) {
            if ("#launch#".equals(content.subSequence(content.getSpanStart(span), content.getSpanEnd(span)).toString())) {
                link = span;
            }
        }
        // Calls the span's onClick directly, as a tap on the link would.
        link.onClick(text);
        Intent open = started(SnsClassificationActivity.class.getName());
        assertEquals("launch", open.getStringExtra(SnsClassificationActivity.TOPIC));

        final SnsClassificationActivity topic = start(SnsClassificationActivity.class, open);
        final SnsFragment posts = fragment(topic, SnsFragment.class);
        // The topic's posts must be exactly s21 and s26, and the header must name a contributor.
        waitForIds(posts, Arrays.asList("s21", "s26"));
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return ((TextView) inHeaders(list(posts), R.id.text_one)).getText().toString().contains("David Chen");
            }
        }, 10000);
    }

    @Test
    public void topicButtonOfThePostScreenListsTheTopicsAndInsertsThePickedOne() throws Exception {
        MainActivity main = logInToMain();
        SnsPostActivity post = start(SnsPostActivity.class, new Intent(main, SnsPostActivity.class));
        // The topic button asks the topic list for a result.
        post.findViewById(R.id.sns_post_add_topic).performClick();
        Intent pick = shadowOf(post).getNextStartedActivityForResult().intent;
        TopicListAcitivity topics = start(TopicListAcitivity.class, pick);

        // Tapping a topic finishes the list with the pick as its result, which is then passed back
        // to the post screen.
        rowWithText((RecyclerView) topics.findViewById(R.id.recyclerView), R.id.textView, "#launch#").performClick();
        assertTrue(topics.isFinishing());
        shadowOf(post).receiveResult(pick, shadowOf(topics).getResultCode(), shadowOf(topics).getResultIntent());
        // The picked topic is inserted with a trailing space, ready for more text.
        assertEquals("#launch# ", ((EditText) post.findViewById(R.id.sns_post_edit)).getText().toString());
    }

    // ---------------------------------------------------------------- F7 photos, B10 file comments

    private static PhotoBrowserActivity openSecondPicture(SnsFragment f) throws Exception {
        ((ViewGroup) row(f, "s20").findViewById(R.id.layoutFileList)).getChildAt(1).performClick();
        // The second picture of s20 is child 1 of the file list, so the browser opens at position
        // 1.
        Intent next = started(PhotoBrowserActivity.class.getName());
        assertEquals(1, next.getIntExtra(PhotoBrowserActivity.IMAGE_POSITION, -1));
        return start(PhotoBrowserActivity.class, next);
    }

    @Test
    public void tappingAPictureOpensTheBrowserAtItThenTheGrid() throws Exception {
        PhotoBrowserActivity photos = openSecondPicture(stream(logInToMain()));
        // The browser's name line shows the file at that position.
        assertTrue(((TextView) photos.findViewById(R.id.tv_name)).getText().toString().startsWith("palette-cool"));

        // The grid toggle shows the PhotoBrowserList fragment; idling lets its transaction commit
        // first.
        photos.findViewById(R.id.tv_show_imglist).performClick();
        idle();
        assertNotNull(fragment(photos, PhotoBrowserList.class));
        assertTrue(fragment(photos, PhotoBrowserList.class).isVisible());
    }

    @Test
    public void commentOnAPictureIsStoredWithTheFile() throws Exception {
        PhotoBrowserActivity photos = openSecondPicture(stream(logInToMain()));
        // The comment button leaves the browser for the file comment screen of the shown picture.
        photos.findViewById(R.id.tv_comment).performClick();
        SnsFileComment page = start(SnsFileComment.class, started(SnsFileComment.class.getName()));
        // The file id comes from the JMAttachment the browser passed in the intent.
        final String fileId = ((JMAttachment) page.getIntent()
                .getSerializableExtra("JMAttachment")).id;
        CommentFragment comments = fragment(page, CommentFragment.class);
        ((EditText) comments.getView().findViewById(R.id.editTextContent)).setText("Too pale on dark mode.");
        comments.getView().findViewById(R.id.buttonSend).performClick();

        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // File comments are read with app_type jw_app_as and the file id as app_id.
                return hasComment(serverComments("/api2/comments/filecomments?app_type=jw_app_as&app_id=" + fileId),
                        "Too pale on dark mode.");
            }
        }, 10000);
    }

    @Test
    public void fileCommentsOpenedFromANoticeFetchTheFileAndOpenItsPicture() throws Exception {
        MainActivity main = logInToMain();
        // The id of the first file attached to s20.
        String fileId = serverItem("s20").getAsJsonArray("files").get(0).getAsJsonObject().get("id").getAsString();
        // Another user comments on the file through the API, so the screen has a comment to show.
        askAs("bob.li", "bob12345", "/api2/comments/comment?app_type=jw_app_file&content=Nice&app_id=" + fileId);

        // as a push opens it: by the file id only
        final SnsFileComment page = start(SnsFileComment.class, new Intent(main, SnsFileComment.class).putExtra("app_id", fileId));
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                CommentFragment c = fragment(page, CommentFragment.class);
                return c != null && c.getView() != null && rows(list(c), JMComment.class).size() > 0;
            }
        }, 10000);
        assertEquals("Nice", rows(list(fragment(page, CommentFragment.class)), JMComment.class).get(0).content);
        // The picture and the file name come from list headers filled from the fetched file.
        View picture = inHeaders(list(fragment(page, CommentFragment.class)), R.id.image);
        assertTrue(((TextView) inHeaders(list(fragment(page, CommentFragment.class)), R.id.tv_file_name)).getText()
                .toString().startsWith("palette-warm"));

        // Tapping the header picture must open the photo browser.
        picture.performClick();
        started(PhotoBrowserActivity.class.getName());
    }

    // ---------------------------------------------------------------- B11 video, B12 place

    @Test
    public void tappingAVideoPlaysItFromTheServer() throws Exception {
        SnsFragment f = stream(logInToMain());
        // The id of the first file of s23, which the video address must contain.
        String fileId = item(f, "s23").files[0].id;
        ((ViewGroup) row(f, "s23").findViewById(R.id.layoutFileList)).getChildAt(0).performClick();
        Intent next = started(PlayVideoActivity.class.getName());
        String url = next.getStringExtra(PlayVideoActivity.VIDEO_URL);
        // The player gets a URL on the configured host under /api2/files/data/ followed by the
        // file id.
        assertTrue(url, url.startsWith(Config.HOST_NAME + "/api2/files/data/" + fileId));

        PlayVideoActivity player = start(PlayVideoActivity.class, next);
        VideoView video = (VideoView) player.findViewById(R.id.play_video_view);
        // The VideoView is handed that same URL unchanged.
        assertEquals(url, shadowOf(video).getVideoURIString());
    }

    @Test
    public void tappingThePlaceOpensTheMapThere() throws Exception {
        SnsFragment f = stream(logInToMain());
        row(f, "s24").findViewById(R.id.imageViewLocation).performClick();
        Intent next = started(MapShowActivity.class.getName());
        // The place travels to the map screen under "SharedLocation" with its name and latitude.
        JMGeography place = (JMGeography) next.getSerializableExtra("SharedLocation");
        assertEquals("Harbour Cafe", place.name);
        assertEquals(31.2304, place.latitude, 1e-6);

        MapShowActivity map = start(MapShowActivity.class, next);
        // Opening the map with that place must not finish the screen at once.
        assertFalse(map.isFinishing());
    }

    // ---------------------------------------------------------------- F8 pick pictures

    /** The gallery of the device: two pictures in one album, served as the media store serves them. */
    public static class Gallery extends ReadOnlyProvider {
        /**
         * Filled by a test before the provider is registered; entry i is served as row id i + 1.
         * It is static, so it persists between tests until cleared.
         */
        static final List<String> PATHS = new ArrayList<String>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection,
                String[] selectionArgs, String sortOrder) {
            // Columns follow the projection the caller asks for, so any column list gets a
            // matching cursor.
            MatrixCursor c = new MatrixCursor(projection);
            String last = uri.getLastPathSegment();
            // Rows go out from the last entry to the first, so with two paths row id 2 comes
            // before id 1.
            for (int i = PATHS.size() - 1; i >= 0; i--) { // newest first
                long id = i + 1;
                // A numeric last segment asks for one item, and only the row with that id is
                // returned; any other last segment returns every row.
                if (last.matches("\\d+") && Long.parseLong(last) != id) {
                    continue;
                }
                Object[] row = new Object[projection.length];
                for (int k = 0; k < projection.length; k++) {
                    String col = projection[k];
                    // _id is i + 1, every row is in bucket "7" named "Camera", datetaken is now
                    // minus i minutes (i = 1 gives 60000 ms earlier), _data is the file path, and
                    // other columns are null.
                    row[k] = "_id".equals(col) ? (Object) id : "bucket_id".equals(col) ? (Object) "7"
                            : "bucket_display_name".equals(col) ? "Camera" : "datetaken".equals(col)
                            ? (Object) (System.currentTimeMillis() - 60000L * i) : "_data".equals(col) ? PATHS.get(i) : null;
                }
                c.addRow(row);
            }
            return c;
        }

        @Override
        public String getType(Uri uri) {
            // Every URI is typed image/png, since all served files are PNGs.
            return "image/png";
        }
    }

    private static String picture(String name, int color) throws Exception {
        // The file goes in the app's cache dir under the given name, where the picker can read it
        // by path.
        java.io.File file = new java.io.File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        // An 80 by 60 RGB image filled with one color is written as PNG; the width 80 is checked
        // later on the uploaded file.
        java.awt.image.BufferedImage b = new java.awt.image.BufferedImage(80, 60, java.awt.image.BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = b.createGraphics();
        g.setColor(new java.awt.Color(color));
        g.fillRect(0, 0, 80, 60);
        g.dispose();
        javax.imageio.ImageIO.write(b, "png", file);
        return file.getPath();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // pictures are read as the start reads them
    public void picturesPickedFromTheGalleryAreUploadedWithThePost() throws Exception {
        // The list is static, so entries from an earlier test are cleared first.
        Gallery.PATHS.clear();
        Gallery.PATHS.add(picture("beach.png", 0xFF2196F3));
        Gallery.PATHS.add(picture("forest.png", 0xFF4CAF50));
        // Registers the Gallery under the authority "media" so the picker's media queries reach
        // it.
        Robolectric.setupContentProvider(Gallery.class, "media");

        MainActivity main = logInToMain();
        SnsPostActivity post = start(SnsPostActivity.class, new Intent(main, SnsPostActivity.class));
        post.findViewById(R.id.sns_post_add_image).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(post).getNextStartedActivityForResult();
        // The add-image button asks the picker for a result.
        assertEquals(ImagePickerActivity.class.getName(), pick.intent.getComponent().getClassName());

        ImagePickerActivity picker = start(ImagePickerActivity.class, pick.intent);
        ExpandableListView grid = (ExpandableListView) picker.findViewById(R.id.gridView);
        // one day, one row of cells
        ViewGroup cells = (ViewGroup) grid.getExpandableListAdapter().getChildView(0, 0, false, null, grid);
        // Two cells, one per picture, in one row.
        assertEquals(2, cells.getChildCount());
        cells.getChildAt(0).findViewById(R.id.imageViewImage).performClick();
        cells.getChildAt(1).findViewById(R.id.imageViewImage).performClick();
        // Finishing with both cells selected ends the picker with a result, which is then handed
        // back to the post screen.
        picker.findViewById(R.id.textViewFinish).performClick();
        assertTrue(picker.isFinishing());
        shadowOf(post).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        // The post screen shows a thumbnail for each of the two pictures.
        assertEquals(2, ((ViewGroup) post.findViewById(R.id.sns_post_images)).getChildCount());
        ((EditText) post.findViewById(R.id.sns_post_edit)).setText("Weekend photo.");

        publishButton(post).performClick();

        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return postOf("u1", "Weekend photo.") != null;
            }
        }, 10000);
        // Both pictures are uploaded with the post, typed "jw_n_image", and the first keeps its
        // original width of 80.
        JsonArray files = serverItem(postOf("u1", "Weekend photo.")).getAsJsonArray("files");
        assertEquals(2, files.size());
        JsonObject file = files.get(0).getAsJsonObject();
        assertEquals("jw_n_image", file.get("file_type").getAsString());
        assertEquals(80, file.getAsJsonObject("original").get("width").getAsInt());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // pictures are read as the start reads them
    public void cameraPhotoIsCroppedForAnAvatar() throws Exception {
        logInToMain();
        // as the picture chooser hands on a camera photo: crop mode with its path
        Intent crop = new Intent(RuntimeEnvironment.getApplication(), ImagePickerActivity.class)
                .putExtra("photo_path", picture("camera.png", 0xFFFF9800)).putExtra("intent_type", 1);
        // Opened with the camera photo's path and intent_type 1, the picker goes straight to
        // cropping.
        ImagePickerActivity picker = start(ImagePickerActivity.class, crop);

        // Applying the crop finishes the picker with RESULT_OK.
        picker.findViewById(R.id.tv_apply).performClick();

        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // The result carries the cropped image as bytes under "bitmap", which must decode as a
        // bitmap.
        byte[] jpeg = shadowOf(picker).getResultIntent().getByteArrayExtra("bitmap");
        assertTrue(jpeg != null && jpeg.length > 0);
        assertNotNull(BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length));
    }
}
