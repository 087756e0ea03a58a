/*
 * Drives the app's people screens under Robolectric: the contacts directory, person pages, follow
 * lists, departments, public accounts, the object picker, groups, approvals and search. Each test
 * starts an activity, clicks its views or calls its listeners, then checks either the intent the
 * app started next or the state the backend store holds. Screens load their data asynchronously,
 * so most checks poll with waitFor instead of asserting at once. The ask and askAs helpers send
 * HTTP requests with a session token, and groupNamed reads the store directly, so tests can set up
 * preconditions and check effects without going through the UI. The @After hook resets
 * GroupActivity's static state between tests.
 */
package com.synetix.joywok.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static com.synetix.joywok.TestViews.find;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.synetix.joywok.AppTest;
import com.synetix.joywok.TestViews;
import com.synetix.joywok.DataEditActivity;
import com.synetix.joywok.GroupActivity;
import com.synetix.joywok.GroupDetailActivity3;
import com.synetix.joywok.GroupSettingActivity;
import com.synetix.joywok.InformationFragment;
import com.synetix.joywok.JWDBHelper;
import com.synetix.joywok.MainActivity;
import com.synetix.joywok.PersonHomeActivity;
import com.synetix.joywok.R;
import com.synetix.joywok.SearchActivity;
import com.synetix.joywok.WebViewActivity;
import com.synetix.joywok.activity.ApprovalActivity;
import com.synetix.joywok.cfg.Config;
import com.synetix.joywok.dao.Preferences;
import com.synetix.joywok.fragment.ApprovalFragment;
import com.synetix.joywok.fragment.SearchObjectsFragment;
import com.synetix.joywok.file.CreateFolderActivity;
import com.synetix.joywok.file.UploadFileNormalActivity;
import com.synetix.joywok.sns.SnsFragment;
import com.synetix.joywok.sns.SnsPostActivity;
import com.synetix.joywok.data.JMActiveStream;
import com.synetix.joywok.data.JMAppMessage;
import com.synetix.joywok.data.JMGroup;
import com.synetix.joywok.data.JMSubscription;
import com.synetix.joywok.data.JMUser;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.Store;

import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.concurrent.Callable;

/** The directory, a person's page, following, departments, accounts, the picker, groups, approvals and search. */
public class PeopleJobsTest extends AppTest {

    /**
     * Runs after every test, failing ones included, so the next GroupActivity starts with no
     * adapter and empty lists; without it a later group list could show rows left by an earlier
     * test.
     */
    @After
    public void forgetGroupScreen() {
        // GroupActivity keeps its lists and adapter in static fields until it is destroyed.
        GroupActivity.adapter = null;
        // The lists are cleared in place rather than replaced, so any reference already held to
        // them still points at the same, now empty, lists.
        GroupActivity.myGroups.clear();
        GroupActivity.otherGroups.clear();
    }

    // ---------------------------------------------------------------- helpers

    /** Asks the backend replacement, in the logged-in user's session, and answers its JSON. */
    private static JsonObject ask(String path) throws Exception {
        // Uses whatever token Preferences holds at call time, so the request acts as the user the
        // app last logged in; tests therefore call it only after a login.
        return askAs(Preferences.getString(Preferences.KEY.TOKEN, ""), path);
    }

    /**
     * Passes the test server's port and the given token straight to TestViews.ask; a token from
     * server.store().login lets a test act as a colleague without touching the app's session.
     */
    private static JsonObject askAs(String token, String path) throws Exception {
        return TestViews.ask(port, token, path);
    }

    /**
     * Linear scan that answers true at the first element whose key field, read as a string, equals
     * value; an empty list answers false. Each element must be an object holding key, because a
     * missing key gives null and getAsString on it throws.
     */
    private static boolean contains(JsonArray list, String key, String value) {
        for (JsonElement e : list) {
            if (value.equals(e.getAsJsonObject().get(key).getAsString())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Fetches the logged-in user's followed users and looks for uid in their id fields. Tests poll
     * it, because a click in the app reaches the server only some time later.
     */
    private static boolean following(String uid) throws Exception {
        return contains(ask("/api2/users/myfollowing").getAsJsonArray("JMUsers"), "id", uid);
    }

    /** A new group made by a colleague (logged in apart) with the given members; answers its id. */
    private static String groupOf(String login, String password, String name, String privacy, String members) throws Exception {
        // Logging the colleague in through the store gives a separate token, so the group is
        // created by that colleague and not by the app's logged-in user.
        String token = server.store().login(login, password);
        // The name and the members text are URL-encoded because members is JSON array text such as
        // ["u1"], with quotes and brackets. The new id is read from the JMGroup object in the
        // answer.
        return askAs(token, "/api2/groups/create?name=" + URLEncoder.encode(name, "UTF-8") + "&privacy=" + privacy
                + "&member_uids=" + URLEncoder.encode(members, "UTF-8"))
                .getAsJsonObject("JMGroup").get("id").getAsString();
    }

    /**
     * Reads the store directly as u1 in domain d1 with the "all" filter, which also returns public
     * groups u1 has not joined, such as one made by a colleague with no members. It answers the
     * first group with that exact name, or null when there is none; tests poll for null to detect
     * that a group was deleted or left.
     */
    private static JsonObject groupNamed(String name) {
        JsonArray all = server.store().groupsJson("u1", "d1", "all");
        for (JsonElement e : all) {
            if (name.equals(e.getAsJsonObject().get("name").getAsString())) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /**
     * Polls for up to 10 seconds until the adapter has at least count rows; using >= means extra
     * header rows or later rows don't cause a timeout. The adapter is captured once, so if the
     * list later gets a new adapter this check won't see it.
     */
    private static void waitForCount(final Adapter adapter, final int count) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return adapter.getCount() >= count;
            }
        }, 10000);
    }

    /**
     * Needs an exact row count and the swipe layout no longer refreshing, so a refresh still under
     * way, which may reset the rows, is not taken as finished. The == lets the search test tell
     * one page of 20 from 21 rows.
     */
    private static void waitForRows(final SnsFragment f, final int count) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return f.mAdapter.getCount() == count && !f.mSwipeLayout.isRefreshing();
            }
        }, 10000);
    }

    /**
     * Exact string equality on the shown text, so this also waits out any placeholder the view
     * displays before its data arrives.
     */
    private static void waitForText(final TextView view, final String text) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return text.equals(view.getText().toString());
            }
        }, 10000);
    }

    /** Waits until a stream list shows a post holding the text. */
    private static void waitForPost(final ListView posts, final String text) throws Exception {
        // Checks every position, header rows included, and skips items that are not
        // JMActiveStream, so headers and footers cannot break the scan. The match is on a
        // substring: text "contract" matches any post whose content contains that word.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                for (int i = 0; i < posts.getCount(); i++) {
                    Object item = posts.getItemAtPosition(i);
                    if (item instanceof JMActiveStream && ((JMActiveStream) item).content.contains(text)) {
                        return true;
                    }
                }
                return false;
            }
        }, 10000);
    }

    /**
     * Waits up to 5 seconds until Robolectric's most recently created dialog is an AlertDialog and
     * is showing, then answers it. Tests call it right after the click that should open the
     * dialog.
     */
    private static AlertDialog latestDialog() throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing();
            }
        }, 5000);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * performItemClick with a null view fires the dialog list's item listener for position which,
     * as tapping that entry would; the index follows the order in which the dialog lists its
     * items.
     */
    private static void clickDialogItem(int which) throws Exception {
        ListView items = latestDialog().getListView();
        items.performItemClick(null, which, which);
    }

    /** The fragment of the type once its view is built. */
    private static <T extends Fragment> T shown(final android.support.v4.app.FragmentActivity activity, final Class<T> type)
            throws Exception {
        // Polls until a fragment of the type is attached and its view is built, because both
        // happen after the activity starts; fragment is looked up again on each poll since the
        // manager's list can change between polls.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return fragment(activity, type) != null && fragment(activity, type).getView() != null;
            }
        }, 5000);
        return fragment(activity, type);
    }

    /**
     * Answers the first matching fragment in the support manager's list, or null; a null entry in
     * the list is skipped because isInstance(null) is false. When several fragments of one type
     * exist, such as approval tabs, only the first one is returned.
     */
    private static <T extends Fragment> T fragment(android.support.v4.app.FragmentActivity activity, Class<T> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        return null;
    }

    /** The contacts tab of the main screen, loaded. */
    private static ListView contactsTab() throws Exception {
        // logInToMain answers the main screen after the app login, so every test that uses this
        // helper runs as u1.
        MainActivity main = logInToMain();
        // Switching to the contacts tab is what fills listViewContact, so the wait below follows
        // the click.
        main.findViewById(R.id.textViewContact).performClick();
        ListView list = (ListView) main.findViewById(R.id.listViewContact);
        waitForCount(list.getAdapter(), 5); // the header and the four users
        return list;
    }

    // ---------------------------------------------------------------- G1, G2: the directory

    @Test
    public void directoryListsColleaguesByNameWithLetterSections() throws Exception {
        // Position 0 is the header, so the alphabetically sorted users occupy positions 1 to 4.
        ListView list = contactsTab();

        assertEquals("Alice Wong", ((JMUser) list.getItemAtPosition(1)).name);
        assertEquals("David Chen", ((JMUser) list.getItemAtPosition(4)).name);
        // getView without a recycled view builds position 2's row from scratch, so the test can
        // read the section letter and detail text the adapter sets for it.
        View bob = list.getAdapter().getView(2, null, list);
        assertEquals("B", ((TextView) bob.findViewById(R.id.textViewSection)).getText().toString());
        // The detail line joins the job title and the department with a full-width comma, as the
        // expected text shows.
        assertEquals("Engineer，Engineering", ((TextView) bob.findViewById(R.id.textViewDetail)).getText().toString());

        // The item listener is called directly with row 2's view; the app should then start the
        // person page for u2 with u2 in its UID extra.
        list.getOnItemClickListener().onItemClick(list, bob, 2, 2);
        Intent next = nextStarted(1000);
        assertEquals(PersonHomeActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("u2", next.getStringExtra(PersonHomeActivity.UID));
    }

    @Test
    public void touchingALetterSelectsItsFirstColleague() throws Exception {
        ListView list = contactsTab();
        View bar = list.getRootView().findViewById(R.id.viewIndexer);
        long t = android.os.SystemClock.uptimeMillis();
        // The bar is treated as 27 equal slots (# and then A to Z). D is slot index 4, so its
        // middle lies at 4.5 slots: with a bar height of 540 px that is 540 × 4.5 / 27 = 90 px
        // from the top.
        float d = bar.getHeight() * 4.5f / 27; // the middle of "D" on the bar: #, A, B, C, D, ...
        // A single ACTION_DOWN at x = 5 is enough for the indexer to act; no move or up event
        // follows.
        bar.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 5, d, 0));

        // The list's selection must move to the first user filed under D.
        assertEquals("David Chen", ((JMUser) list.getSelectedItem()).name);
    }

    @Test
    public void longPressOnAColleagueFollowsWritesMailAndCalls() throws Exception {
        logInToMain();
        // Unfollows u3 first so the follow entry in the menu has a visible effect, whatever an
        // earlier test left behind.
        ask("/api2/users/unfollow?uid=u3");
        ListView list = contactsTab();

        // Position 3 is the third user, u3; the listener gets a null view because only the
        // position matters to it.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 3, 3); // Carol
        clickDialogItem(5); // call, free call, chat, mail, video, follow
        // The follow request is sent by the app, so the server is polled until it lists u3 as
        // followed.
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return following("u3");
            }
        }, 5000);

        // Each action opens the menu again with a new long press.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 3, 3);
        clickDialogItem(3);
        Intent mail = nextStarted(1000);
        // Mail goes out as ACTION_SENDTO with a mailto URI built from the user's address.
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:carol.zhang@northwind.test", mail.getData().toString());

        list.getOnItemLongClickListener().onItemLongClick(list, null, 3, 3);
        clickDialogItem(0); // call: the numbers follow
        // Idling the main looper runs pending tasks so the second dialog, which lists the numbers,
        // is showing before latestDialog looks for it.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        clickDialogItem(0);
        Intent call = nextStarted(1000);
        // ACTION_CALL dials directly, and the tel URI carries the first listed number.
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:13800000003", call.getData().toString());
    }

    // ---------------------------------------------------------------- G3, G4: a person's page, following

    @Test
    public void personPageShowsTheProfileFollowsAndSwitchesTabs() throws Exception {
        logInToMain();
        // Unfollowing u2 first gives the follow button something to change.
        ask("/api2/users/unfollow?uid=u2");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PersonHomeActivity.class);
        intent.putExtra(PersonHomeActivity.UID, "u2");
        PersonHomeActivity person = start(PersonHomeActivity.class, intent);
        // Waiting for the name shows the profile has loaded before the follow button is clicked.
        waitForText((TextView) person.findViewById(R.id.tv_name), "Bob Li");

        person.findViewById(R.id.iv_follow).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return following("u2");
            }
        }, 5000);

        person.findViewById(R.id.tv_information).performClick();
        // Idling runs the fragment transaction the tab click queued, so rl_body holds the new
        // fragment when it is checked.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(person.getSupportFragmentManager().findFragmentById(R.id.rl_body) instanceof InformationFragment);
    }

    @Test
    public void followingListUnfollowsInPlace() throws Exception {
        logInToMain();
        // Following u4 first guarantees a row to unfollow.
        ask("/api2/users/follow?uid=u4");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FollowActivity.class);
        // YOU_FOLLOW selects the list of users the logged-in user follows.
        intent.putExtra("type", FollowActivity.YOU_FOLLOW);
        FollowActivity follow = start(FollowActivity.class, intent);
        final ListView list = (ListView) follow.findViewById(R.id.lv_personal_list);
        // The adapter may be absent until data arrives, hence the null check before counting rows.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter() != null && list.getAdapter().getCount() > 0;
            }
        }, 10000);
        int david = -1;
        // Builds each row fresh and clicks the unfollow button of the row with the expected name;
        // david keeps that row's index so the test can prove a row was found.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if ("David Chen".equals(((TextView) row.findViewById(R.id.tv_name)).getText().toString())) {
                david = i;
                assertEquals(View.VISIBLE, row.findViewById(R.id.unfollow).getVisibility());
                row.findViewById(R.id.unfollow).performClick();
            }
        }
        assertTrue(david >= 0);
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return !following("u4");
            }
        }, 5000);
    }

    @Test
    public void followersInAnExternalNetworkAreUnfollowedAndFollowedAgain() throws Exception {
        // david, in the main network and the external Design Guild, follows alice and is followed by her; she is not in the guild
        askAs(server.store().login("alice.wong", "alice123"), "/api2/users/follow?uid=u4");
        askAs(server.store().login("david.chen", "david123"), "/api2/users/follow?uid=u1");
        // The app logs in as u4 here, not through logInToMain, so ask and following in this test
        // act as u4.
        final MainActivity main = start(MainActivity.class, logIn(start(com.synetix.joywok.LoginActivity.class, null),
                "david.chen", "david123"));
        final ListView networks = (ListView) main.findViewById(R.id.listDrawer);
        // Waits until the left menu has its data and lists at least two networks, so row 1 exists.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                com.synetix.joywok.LeftMenuFragment menu = fragment(main, com.synetix.joywok.LeftMenuFragment.class);
                return menu != null && menu.isData && networks.getAdapter() != null && networks.getAdapter().getCount() > 1;
            }
        }, 10000);
        // Row 1 is the second network; choosing it switches the current domain synchronously, as
        // the next assertion checks right away.
        networks.performItemClick(networks.getAdapter().getView(1, null, networks), 1, 0);
        assertEquals("d2", com.synetix.joywok.http.JWDataHelper.shareDataHelper().getCurrentDomain().id);
        main.findViewById(R.id.textViewContact).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        main.findViewById(R.id.layoutFollowing).performClick(); // "following me"
        // Starts the follower list from the intent the click produced, with the extras the app
        // set.
        FollowActivity fans = start(FollowActivity.class, nextStarted(1000));
        final ListView list = (ListView) fans.findViewById(R.id.lv_personal_list);
        // Exactly one follower row is expected in the external network.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter() != null && list.getAdapter().getCount() == 1;
            }
        }, 10000);
        View alice = list.getAdapter().getView(0, null, list);
        assertEquals("Alice Wong", ((TextView) alice.findViewById(R.id.tv_name)).getText().toString());

        // On the followers list, this button makes u4 stop following the follower u1, which
        // following("u1") then checks.
        alice.findViewById(R.id.unfollow).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return !following("u1");
            }
        }, 5000);
        alice = list.getAdapter().getView(0, null, list); // drawn again, as when it scrolls back into view
        // After the unfollow, a freshly drawn row must offer follow instead.
        assertEquals(View.VISIBLE, alice.findViewById(R.id.follow).getVisibility());

        alice.findViewById(R.id.follow).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return following("u1");
            }
        }, 5000);
        // After following again, the row offers unfollow once more, so the button state tracks the
        // server both ways.
        assertEquals(View.VISIBLE, list.getAdapter().getView(0, null, list).findViewById(R.id.unfollow).getVisibility());
    }

    // ---------------------------------------------------------------- G5: departments

    @Test
    public void departmentsOpenTheirMembersAndTheirDetails() throws Exception {
        logInToMain();
        DepartmentActivity2 departments = start(DepartmentActivity2.class, null);
        // The adapter is captured once; drilling into a department refills this same adapter,
        // which the second wait relies on.
        final RecyclerView.Adapter adapter = ((RecyclerView) departments.findViewById(R.id.recyclerView)).getAdapter();
        final RecyclerView rv = (RecyclerView) departments.findViewById(R.id.recyclerView);
        // Three top-level departments are expected before anything is clicked.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return adapter.getItemCount() == 3;
            }
        }, 10000);
        // Creating and binding a holder by hand gives the row for position 0 without depending on
        // the RecyclerView having laid out its children.
        RecyclerView.ViewHolder product = adapter.createViewHolder(rv, adapter.getItemViewType(0));
        adapter.bindViewHolder(product, 0);
        assertEquals("Product", ((TextView) product.itemView.findViewById(R.id.textView)).getText().toString());

        // Clicking a department shows its members in the same list, two here, and sets the screen
        // title to the department's name.
        product.itemView.performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return adapter.getItemCount() == 2; // Alice and Carol
            }
        }, 10000);
        assertEquals("Product", departments.getTitle().toString());

        // The detail menu item starts DepartDetailActivity with the department id t1 in its extra.
        shadowOf(departments).clickMenuItem(R.id.action_detail);
        Intent detail = nextStarted(1000);
        assertEquals("t1", detail.getStringExtra(DepartDetailActivity.INTENT_EXTRA_DEPART_ID));
        DepartDetailActivity page = start(DepartDetailActivity.class, detail);
        waitForText((TextView) page.findViewById(R.id.tv_name), "Product");
        // The enter button shows for the department u1 belongs to;
        // departmentOfOthersHasNoEnterButton checks the opposite case.
        assertEquals(View.VISIBLE, page.findViewById(R.id.enter_button).getVisibility());
    }

    // ---------------------------------------------------------------- G6: public accounts

    @Test
    public void publicAccountIsSubscribedFromTheListAndDroppedFromItsPage() throws Exception {
        logInToMain();
        // Unsubscribing first makes the list's subscribe button the action under test.
        ask("/api2/pubaccount/unsubscribe?id=p1");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AccountActivity.class);
        intent.putExtra(AccountActivity.ACCOUNT_TYPE, AccountActivity.PUB_ACCOUNT);
        AccountActivity accounts = start(AccountActivity.class, intent);
        final ListView list = (ListView) accounts.findViewById(R.id.lv_personal_list);
        waitForCount(list.getAdapter(), 2); // the title and the account

        View row = list.getAdapter().getView(1, null, list);
        assertEquals("Company news", ((TextView) row.findViewById(R.id.tv_name)).getText().toString());
        row.findViewById(R.id.subscription).performClick();
        // Reads the first entry of the account list, so this relies on p1 being the first account.
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return ask("/api2/pubaccount/list").getAsJsonArray("JMSubscriptions").get(0).getAsJsonObject()
                        .get("isfollow").getAsInt() == 1;
            }
        }, 5000);

        // Hands the detail page the JMSubscription held by the row's ViewHolder, as the list
        // screen would.
        JMSubscription sub = ((AccountActivity.ViewHolder) row.getTag()).sub;
        Intent detailIntent = new Intent(RuntimeEnvironment.getApplication(), SubAccountDetailActivity.class);
        detailIntent.putExtra("JMSubscription", sub);
        SubAccountDetailActivity detail = start(SubAccountDetailActivity.class, detailIntent);
        assertEquals(View.GONE, detail.findViewById(R.id.bt_follow).getVisibility()); // followed already
        detail.findViewById(R.id.bt_unfollow).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return ask("/api2/pubaccount/list").getAsJsonArray("JMSubscriptions").get(0).getAsJsonObject()
                        .get("isfollow").getAsInt() == 0;
            }
        }, 5000);
        // After the unfollow finishes, the page swaps back to its follow button.
        assertEquals(View.VISIBLE, detail.findViewById(R.id.bt_follow).getVisibility());
    }

    @Test
    public void subscribedAccountIsMutedFromItsPage() throws Exception {
        logInToMain();
        ask("/api2/pubaccount/subscribe?id=p1");
        // The account's chat address is its id joined with the pubsub domain from Config.
        String jid = "p1@" + Config.IM_PUBSUB;
        // Writes a local contact row for that address, giving the mute switch a row to update.
        JWDBHelper.shareDBHelper().updateContact(jid, jid, 0, "Welcome", System.currentTimeMillis());
        JsonObject account = ask("/api2/pubaccount/list").getAsJsonArray("JMSubscriptions").get(0).getAsJsonObject();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SubAccountDetailActivity.class);
        // The list's JSON is turned into a JMSubscription with Gson, so the page gets the server's
        // current state.
        intent.putExtra("JMSubscription", new com.google.gson.Gson().fromJson(account, JMSubscription.class));
        intent.putExtra("BareJID", jid); // as the account's chat screen opens it
        SubAccountDetailActivity detail = start(SubAccountDetailActivity.class, intent);
        SwitchCompat messages = (SwitchCompat) detail.findViewById(R.id.sw_message_value);
        // The switch starts checked, meaning messages are on.
        assertTrue(messages.isChecked());

        messages.performClick();

        // Read right after the click with no wait, so the switch writes CONTACT_DISABLE_NOTI = 1
        // synchronously.
        assertEquals(1, (int) JWDBHelper.shareDBHelper().getContact(jid).getAsInteger(JWDBHelper.CONTACT_DISABLE_NOTI));
    }

    // ---------------------------------------------------------------- G7, G8: the picker, my groups, a new group

    /** The picker as the group list opens it, with the given rows ticked and confirmed; answers its result. */
    private static Intent pick(Intent pickerIntent, int... rows) throws Exception {
        ObjectSelectActivity picker = start(ObjectSelectActivity.class, pickerIntent);
        ListView list = (ListView) picker.findViewById(R.id.listViewContact);
        // Waits for four rows before clicking, so every index passed in rows refers to a loaded
        // entry.
        waitForCount(list.getAdapter(), 4);
        for (int row : rows) {
            View view = list.getAdapter().getView(row, null, list);
            // Each click ticks a row; the picker returns nothing until the OK button is pressed.
            list.performItemClick(view, row, row);
        }
        picker.findViewById(R.id.buttonOK).performClick();
        // The picker must finish with RESULT_OK, and its result intent is returned for the caller
        // to feed back.
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        return shadowOf(picker).getResultIntent();
    }

    @Test
    public void pickerForAMentionOffersFavouritesFirstAndReturnsTheTappedOne() throws Exception {
        logInToMain();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ObjectSelectActivity.class);
        intent.putExtra("Title", "Mention"); // as the post screen opens it
        intent.putExtra("ObjectType", 268435455);
        intent.putExtra("SelecteMode", 0);
        // Asks the picker to list favourite objects as well.
        intent.putExtra("FavoriteObjects", true);
        ObjectSelectActivity picker = start(ObjectSelectActivity.class, intent);
        final ListView list = (ListView) picker.findViewById(R.id.listViewContact);
        // A one-element array lets the anonymous Callable store the index it finds.
        final int[] product = { -1 };
        // Scans for the row named Product; the last match wins, and the wait ends once any match
        // is found.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                for (int i = 0; i < list.getAdapter().getCount(); i++) {
                    Object o = list.getAdapter().getItem(i);
                    if (o instanceof JMUser && "Product".equals(((JMUser) o).name)) {
                        product[0] = i;
                    }
                }
                return product[0] >= 0;
            }
        }, 10000);
        // getHeaderViewsCount skips the header rows, so this is the first data row, and it must be
        // a group.
        assertEquals(JMUser.JMObjectTypeGroup, ((JMUser) list.getAdapter().getItem(list.getHeaderViewsCount())).getType_enum());

        // With this mode a single tap ends the selection and sets the result, with no OK press.
        list.performItemClick(list.getAdapter().getView(product[0], null, list), product[0], product[0]);

        @SuppressWarnings("unchecked")
        ArrayList<JMUser> picked = (ArrayList<JMUser>) shadowOf(picker).getResultIntent().getSerializableExtra(ObjectSelectActivity.USERS);
        // The returned entry is the department t1, typed as a department.
        assertEquals("t1", picked.get(0).id);
        assertEquals(JMUser.JMObjectTypeDept, picked.get(0).getType_enum());
    }

    @Test
    public void groupListShowsMineAndPublicOnesAndCreatesAGroup() throws Exception {
        logInToMain();
        // A public group made by u4 with no members, so u1 should see it only among groups u1 has
        // not joined.
        groupOf("david.chen", "david123", "Chess", "public", "[]");
        GroupActivity groups = start(GroupActivity.class, null);
        final ListView list = (ListView) groups.findViewById(R.id.listView);
        // The store's list of u1's own groups, with no filter, which the screen shows first.
        final JsonArray mine = server.store().groupsJson("u1", "d1", null);
        // Waits for more rows than u1's groups plus one; with 2 own groups the count must reach at
        // least 4, so rows beyond u1's own have loaded.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter() != null && list.getAdapter().getCount() > mine.size() + 1;
            }
        }, 10000);
        assertEquals(mine.get(0).getAsJsonObject().get("name").getAsString(),
                ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.tv_title)).getText().toString());
        int last = list.getAdapter().getCount() - 1;
        // The last row is the public group created above.
        assertEquals("Chess", ((TextView) list.getAdapter().getView(last, null, list).findViewById(R.id.tv_title)).getText().toString());

        // The floating button opens the picker for a result; the intent it used is reused so the
        // result matches its request.
        groups.findViewById(R.id.fabView).performClick();
        Intent pickerIntent = shadowOf(groups).getNextStartedActivityForResult().intent;
        Intent picked = pick(pickerIntent, 1, 3); // Bob, David (row 0 is the header; the caller is not offered)
        @SuppressWarnings("unchecked")
        ArrayList<JMUser> users = (ArrayList<JMUser>) picked.getSerializableExtra(ObjectSelectActivity.USERS);
        assertEquals(2, users.size());

        // Feeding the picker's result back makes the group list start GroupSettingActivity in
        // create mode.
        shadowOf(groups).receiveResult(pickerIntent, Activity.RESULT_OK, picked);
        Intent settingIntent = nextStarted(1000);
        assertTrue(settingIntent.getBooleanExtra(GroupSettingActivity.INTENT_EXTRA_IS_CREATE_GROUP, false));
        // Clears queued intents so the next nextStarted sees only what the settings page starts.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        GroupSettingActivity setting = start(GroupSettingActivity.class, settingIntent);
        setting.findViewById(R.id.groupName).performClick();
        AlertDialog nameDialog = latestDialog();
        ((TextView) nameDialog.findViewById(R.id.editTextName)).setText("Release crew");
        // Confirming the dialog stores the name; idling lets that finish before create is pressed.
        nameDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        setting.findViewById(R.id.create_group).performClick();

        // Waits up to 10 seconds because creating the group is a server round trip before the
        // group page opens.
        Intent opened = nextStarted(10000);
        assertEquals(GroupDetailActivity3.class.getName(), opened.getComponent().getClassName());
        JsonObject created = groupNamed("Release crew");
        assertNotNull(created);
        // Three members: the creator u1 plus the two users picked.
        assertEquals(3, created.get("members_num").getAsInt());
        assertEquals("u1", created.getAsJsonObject("creator").get("id").getAsString());
    }

    // ---------------------------------------------------------------- G9, G10: a group's page and its settings

    @Test
    public void publicGroupShowsItsPostsAndIsJoinedFromItsPage() throws Exception {
        logInToMain();
        // A public group of u2's with no other members, so u1 is not in it and should be offered
        // the join button.
        String id = groupOf("bob.li", "bob12345", "Book club", "public", "[]");
        // u2 posts into the group, as app_type jw_app_group with app_id set to the group id, so
        // the group page has a post to show.
        askAs(server.store().login("bob.li", "bob12345"), "/api2/as/post?content=First+book%3A+Dune&app_type=jw_app_group&app_id=" + id);
        JsonObject club = groupNamed("Book club");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GroupDetailActivity3.class);
        // The group's store JSON, turned into a JMGroup with Gson, is the page's "group" extra.
        intent.putExtra("group", new com.google.gson.Gson().fromJson(club, JMGroup.class));
        GroupDetailActivity3 page = start(GroupDetailActivity3.class, intent);
        View join = page.findViewById(R.id.button);
        assertEquals(View.VISIBLE, join.getVisibility());
        // The posts list lives inside SnsFragment, so the test waits until that fragment's view is
        // built.
        final ListView posts = (ListView) shown(page, SnsFragment.class).getView().findViewById(R.id.listView);
        waitForPost(posts, "Dune");

        join.performClick();
        // The store must show u1 joined before the page is checked for its button.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return groupNamed("Book club").get("join_flag").getAsInt() == 1;
            }
        }, 5000);
        // The join button then disappears; it is polled because the page updates after the server
        // answers.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return page.findViewById(R.id.button).getVisibility() == View.GONE;
            }
        }, 5000);
    }

    @Test
    public void groupPagesFloatingMenuPostsUploadsAndMakesAFolderInTheGroup() throws Exception {
        logInToMain();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GroupDetailActivity3.class);
        // Opens the page of Product team, a group u1 belongs to.
        intent.putExtra("group", new com.google.gson.Gson().fromJson(groupNamed("Product team"), JMGroup.class));
        GroupDetailActivity3 page = start(GroupDetailActivity3.class, intent);

        page.findViewById(R.drawable.fab_sns).performClick();
        SnsPostActivity post = start(SnsPostActivity.class, nextStarted(1000));
        ((TextView) post.findViewById(R.id.sns_post_edit)).setText("Specs are final.");
        android.support.v7.widget.Toolbar bar = (android.support.v7.widget.Toolbar) post.findViewById(R.id.toolbar_actionbar);
        // The post screen's OK button lives inside the action view of the itemOK menu entry.
        bar.getMenu().findItem(R.id.itemOK).getActionView().findViewById(R.id.buttonOK).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Scans up to 500 entries of u1's full timeline. At the first post with the text,
                // it answers whether that post is attached to g1, so a match outside the group
                // keeps the poll going.
                for (JsonElement e : (JsonArray) server.store().timeline("u1", "d1", Store.Timeline.ALL, null, 500)[0]) {
                    JsonObject s = e.getAsJsonObject();
                    if ("Specs are final.".equals(s.get("content").getAsString())) {
                        return "g1".equals(s.getAsJsonObject("appinfo").get("id").getAsString());
                    }
                }
                return false;
            }
        }, 10000);
        assertTrue(seesPost("u3", "Specs are final.")); // Carol is in the group; the post names no one

        page.findViewById(R.drawable.fab_upload_file).performClick();
        // Upload opens for a result, and the group travels in upload_group so the file lands in
        // g1.
        Intent upload = shadowOf(page).getNextStartedActivityForResult().intent;
        assertEquals(UploadFileNormalActivity.class.getName(), upload.getComponent().getClassName());
        assertEquals("g1", ((JMGroup) upload.getSerializableExtra("upload_group")).id);
        page.findViewById(R.drawable.fab_create_folder).performClick();
        // The new folder's screen also opens for a result and gets g1 in create_folder_group.
        Intent folder = shadowOf(page).getNextStartedActivityForResult().intent;
        assertEquals(CreateFolderActivity.class.getName(), folder.getComponent().getClassName());
        assertEquals("g1", ((JMGroup) folder.getSerializableExtra("create_folder_group")).id);
    }

    @Test
    public void groupSettingsRenameMuteAndRemoveAMember() throws Exception {
        logInToMain();
        // u1 creates a private group with u3, so u1 is its creator and can remove members.
        ask("/api2/groups/create?name=Launch&privacy=private&member_uids=" + URLEncoder.encode("[\"u3\"]", "UTF-8"));
        JMGroup product = new com.google.gson.Gson().fromJson(groupNamed("Launch"), JMGroup.class);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GroupSettingActivity.class);
        intent.putExtra(GroupSettingActivity.INTENT_EXTRA_SHOW_GROUP, product);
        GroupSettingActivity setting = start(GroupSettingActivity.class, intent);

        setting.findViewById(R.id.groupName).performClick();
        AlertDialog nameDialog = latestDialog();
        ((TextView) nameDialog.findViewById(R.id.editTextName)).setText("Launch plans");
        // The rename takes effect only once the dialog's positive button is pressed.
        nameDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        setting.findViewById(R.id.switchNotification).performClick();
        // One poll covers both changes: the group must exist under its new name with notice_flag
        // set to 1.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                JsonObject g = groupNamed("Launch plans");
                return g != null && g.get("notice_flag").getAsInt() == 1;
            }
        }, 5000);

        android.widget.GridView members = (android.widget.GridView) setting.findViewById(R.id.avatarList);
        assertEquals(4, members.getAdapter().getCount()); // Alice, Carol, add, remove
        // The last tile, index 3, switches the grid into remove mode; the next tap on index 1
        // removes u3.
        members.performItemClick(null, 3, 3); // remove mode
        members.performItemClick(null, 1, 1); // Carol
        // Only the creator should remain, so members_num drops to 1.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return groupNamed("Launch plans").get("members_num").getAsInt() == 1;
            }
        }, 5000);
    }

    // ---------------------------------------------------------------- G11: approvals

    @Test
    public void approvalsShowThreeListsAndOpenAForm() throws Exception {
        logInToMain();
        ApprovalActivity approvals = start(ApprovalActivity.class, null);
        ViewPager pager = (ViewPager) approvals.findViewById(R.id.viewpager);
        // The pager holds three lists.
        assertEquals(3, pager.getAdapter().getCount());
        // The first ApprovalFragment found is taken as the list of approvals waiting for u1.
        ApprovalFragment waiting = fragment(approvals, ApprovalFragment.class);
        final ListView list = (ListView) waiting.getView().findViewById(R.id.listView);
        waitForCount(list.getAdapter(), 2);
        View first = list.getAdapter().getView(0, null, list);
        assertEquals("Leave request", ((TextView) first.findViewById(R.id.people_approval_name)).getText().toString());

        // Tapping an approval opens its form in WebViewActivity; the URL names approval ap1 and
        // carries an access_token.
        list.performItemClick(first, 0, 0);
        Intent form = nextStarted(1000);
        assertEquals(WebViewActivity.class.getName(), form.getComponent().getClassName());
        assertTrue(form.getStringExtra(WebViewActivity.URL).contains("/api2/approval/view?id=ap1"));
        assertTrue(form.getStringExtra(WebViewActivity.URL).contains("access_token="));
    }

    // ---------------------------------------------------------------- J1: search, the objects tab

    @Test
    public void searchFindsPostsAndGroups() throws Exception {
        logInToMain();
        // setup runs the activity through create, start and resume; the controller is kept so the
        // screen can be destroyed at the end.
        org.robolectric.android.controller.ActivityController<SearchActivity> screen =
                org.robolectric.Robolectric.buildActivity(SearchActivity.class, null).setup();
        SearchActivity search = screen.get();
        SearchView box = find(search.getWindow().getDecorView(), SearchView.class);
        // Passing true submits the query, as pressing search on the keyboard does.
        box.setQuery("contract", true);
        final ListView posts = (ListView) shown(search, SnsFragment.class).getView().findViewById(R.id.listView);
        waitForPost(posts, "contract");

        // more posts match than a page holds: the next page follows, also after the results are refreshed
        String bob = server.store().login("bob.li", "bob12345");
        // Keeps the id of each post made, so the finally block can delete all of them.
        ArrayList<String> made = new ArrayList<String>();
        // The finally deletes the posts even if a wait fails, so later searches in other tests
        // don't find them.
        try {
            // 21 posts are one full page of 20 plus one, which the 20 and 21 row waits below
            // depend on.
            for (int i = 0; i < 21; i++) {
                made.add(TestViews.ask(port, bob, "/api2/as/post?content=Zebra+crossing+" + i)
                        .getAsJsonObject("JMActiveStream").get("id").getAsString());
            }
            box.setQuery("zebra", true);
            final SnsFragment found = shown(search, SnsFragment.class);
            // Round 0 checks the first load, round 1 the same after a refresh, so paging must work
            // again after the list is reloaded.
            for (int round = 0; round < 2; round++) {
                if (round == 1) {
                    found.loadNextPage(true); // as pulling the list down does
                }
                waitForRows(found, 20);
                found.loadNextPage(false); // scrolled to the end
                waitForRows(found, 21);
            }
        } finally {
            for (String id : made) {
                TestViews.ask(port, bob, "/api2/as/destroy?id=" + id);
            }
        }

        box.setQuery("running", true);
        ViewPager pager = (ViewPager) search.findViewById(R.id.view_pager);
        // Tab 3 lists matching objects such as groups.
        pager.setCurrentItem(3);
        SearchObjectsFragment objects = shown(search, SearchObjectsFragment.class);
        final ListView list = (ListView) objects.getView().findViewById(R.id.people_search_objects_list);
        waitForCount(list.getAdapter(), 1);
        View group = list.getAdapter().getView(0, null, list);
        assertEquals("Running club", ((TextView) group.findViewById(R.id.textViewName)).getText().toString());

        // Tapping a found group opens its group page.
        list.performItemClick(group, 0, 0);
        Intent next = nextStarted(1000);
        assertEquals(GroupDetailActivity3.class.getName(), next.getComponent().getClassName());

        // Back on the posts tab, a new query is submitted and the screen is destroyed before its
        // answer arrives; letAnswersLand then lets that late answer come in, and the test passes
        // only if nothing fails when it does.
        pager.setCurrentItem(0);
        box.setQuery("budget", true); // and the user leaves before the posts come
        screen.pause().stop().destroy();
        letAnswersLand();
    }

    // ---------------------------------------------------------------- rules and branches

    @Test
    public void longPressOnOneselfOffersNothing() throws Exception {
        ListView list = contactsTab();
        // Resets the shadow so no earlier dialog counts as the latest.
        ShadowDialog.reset();

        // Position 1 is u1, the logged-in user. The listener must return true, consuming the
        // press, while opening no dialog.
        assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1)); // Alice herself

        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void ownPageOffersToEditOnesData() throws Exception {
        logInToMain();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PersonHomeActivity.class);
        intent.putExtra(PersonHomeActivity.UID, "u1");
        PersonHomeActivity person = start(PersonHomeActivity.class, intent);
        waitForText((TextView) person.findViewById(R.id.tv_name), "Alice Wong");

        // On u1's own page the settings menu item exists, so clickMenuItem answers true and opens
        // DataEditActivity.
        assertTrue(shadowOf(person).clickMenuItem(R.id.action_app_setting));

        assertEquals(DataEditActivity.class.getName(), nextStarted(1000).getComponent().getClassName());
    }

    @Test
    public void departmentOfOthersHasNoEnterButton() throws Exception {
        logInToMain();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DepartDetailActivity.class);
        // t3 is a department u1 is not in, so its page must hide the enter button.
        intent.putExtra(DepartDetailActivity.INTENT_EXTRA_DEPART_ID, "t3");
        DepartDetailActivity page = start(DepartDetailActivity.class, intent);

        waitForText((TextView) page.findViewById(R.id.tv_name), "Sales");
        assertEquals(View.GONE, page.findViewById(R.id.enter_button).getVisibility());
    }

    @Test
    public void newGroupWithoutANameIsRefused() throws Exception {
        logInToMain();
        // Counts u1's groups before the click, so the end can show no group was added.
        int before = server.store().groupsJson("u1", "d1", null).size();
        // The group has one member, u2, taken from the store, but no name.
        JMGroup group = new JMGroup();
        group.members = new JMUser[] { new com.google.gson.Gson().fromJson(server.store().userJson("u2"), JMUser.class) };
        group.privacy = "public";
        group.add_member = 2;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GroupSettingActivity.class);
        intent.putExtra(GroupSettingActivity.INTENT_EXTRA_SHOW_GROUP, group);
        intent.putExtra(GroupSettingActivity.INTENT_EXTRA_IS_CREATE_GROUP, true);
        GroupSettingActivity setting = start(GroupSettingActivity.class, intent);
        // Records whatever dialog is latest now, so the check after the click can show no new
        // dialog appeared.
        android.app.Dialog shown = ShadowDialog.getLatestDialog();

        setting.findViewById(R.id.create_group).performClick();

        // The refusal is shown as a toast with the group_name_msg text.
        assertEquals(setting.getString(R.string.group_name_msg),
                ((TextView) ShadowToast.getLatestToast().getView()).getText().toString());
        assertSame(shown, ShadowDialog.getLatestDialog()); // no waiting dialog: nothing was sent (the server refuses a nameless group too)
        assertEquals(before, server.store().groupsJson("u1", "d1", null).size());
    }

    /** The settings page of a group, opened as the group page opens it. */
    private static GroupSettingActivity settingsOf(String name) {
        // Builds the JMGroup from the store's JSON, so the settings page sees the group as the
        // server has it.
        JMGroup group = new com.google.gson.Gson().fromJson(groupNamed(name), JMGroup.class);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GroupSettingActivity.class);
        intent.putExtra(GroupSettingActivity.INTENT_EXTRA_SHOW_GROUP, group);
        return start(GroupSettingActivity.class, intent);
    }

    @Test
    public void memberLeavesAGroupAndCreatorDeletesOne() throws Exception {
        logInToMain();
        // u2 creates a private group with u1 as a plain member, so u1 is offered quit rather than
        // delete.
        groupOf("bob.li", "bob12345", "Lunch", "private", "[\"u1\"]");
        GroupSettingActivity lunch = settingsOf("Lunch");
        TextView quit = (TextView) lunch.findViewById(R.id.buttonQuit);
        assertEquals(lunch.getString(R.string.people_quit_group), quit.getText().toString());
        quit.performClick();
        // After quitting, the private group is no longer visible to u1, and the page then
        // finishes.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return groupNamed("Lunch") == null;
            }
        }, 5000);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return lunch.isFinishing();
            }
        }, 5000);

        // u1 creates a group alone, so u1 is its creator and the same button reads delete.
        ask("/api2/groups/create?name=Offsite&privacy=private&member_uids=" + URLEncoder.encode("[]", "UTF-8"));
        GroupSettingActivity offsite = settingsOf("Offsite");
        TextView delete = (TextView) offsite.findViewById(R.id.buttonQuit);
        assertEquals(offsite.getString(R.string.group_delete), delete.getText().toString());
        delete.performClick();
        // Deleting asks for confirmation first; only the positive button sends the request.
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return groupNamed("Offsite") == null;
            }
        }, 5000);
    }

    @Test
    public void sentApprovalsAreOnTheSecondTab() throws Exception {
        logInToMain();
        ApprovalActivity approvals = start(ApprovalActivity.class, null);
        // Switching to the Mine tab shows the approvals u1 has sent.
        approvals.findViewById(R.id.textViewMine).performClick();
        ApprovalFragment sent = null;
        // Picks the fragment whose APPROVAL_TYPE argument is 1, the last one if several match.
        // Every fragment in the list must have arguments, or getInt on null throws.
        for (Fragment f : approvals.getSupportFragmentManager().getFragments()) {
            if (f.getArguments().getInt(ApprovalFragment.APPROVAL_TYPE) == 1) {
                sent = (ApprovalFragment) f;
            }
        }
        final ListView list = (ListView) sent.getView().findViewById(R.id.listView);
        waitForCount(list.getAdapter(), 1);

        // Exactly one sent approval is expected, so any extra row fails the test.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Travel request", ((JMAppMessage) list.getAdapter().getItem(0)).name);
    }
}
