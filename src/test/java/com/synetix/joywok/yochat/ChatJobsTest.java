/*
 * Robolectric tests that drive the app's chat screens against a live prosody XMPP server, the HTTP
 * backend and, for group calls, a janus gateway. Each networked test starts prosody, logs the
 * app's user (u1) in through the login screen, connects XMPPService, and opens a second Smack
 * connection as u2 (the bob field). The test then acts on the screens and checks what that
 * connection receives and what JWDBHelper stores. inbox and signals attach listeners whose
 * thread-safe lists the waitFor conditions poll, so they must be attached before the action they
 * observe. The static port and the service, bob and callScreen fields are shared state, torn down
 * after each test; both hosts stop once after the class.
 */
package com.synetix.joywok.yochat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.synetix.joywok.AppTest;
import com.synetix.joywok.JWDBHelper;
import com.synetix.joywok.MainActivity;
import com.synetix.joywok.R;
import com.synetix.joywok.cfg.Config;
import com.synetix.joywok.http.JWDataHelper;
import com.synetix.joywok.dao.Preferences;
import com.synetix.joywok.xmpp.XMPPService;
import com.synetix.joywok.xmpp.XmppBinder;

import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.muc.InvitationListener;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import host.JanusHost;
import host.XmppHost;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The chat jobs from the start: conversations, one-to-one and group chat over prosody, notices, search, pickers.
 * Conscrypt is off so that TLS reads the trust store named when prosody starts (Conscrypt keeps the first one).
 */
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ChatJobsTest extends AppTest {
    /**
     * Written by startXmpp and read by connectUser, so connecting a second user before startXmpp
     * has run would use the int default of 0.
     */
    private static int xmppPort; // a free port, taken when prosody starts
    /**
     * The XMPPService instance this test built, kept so the after-test teardown can call its
     * onDestroy.
     */
    private XMPPService service;
    /**
     * A plain Smack connection for u2, separate from the app's own connection; tests send stanzas
     * from it and read what the app sends to it.
     */
    private XMPPTCPConnection bob;
    /**
     * The controller, not just the activity, is kept so teardown can drive the call screen through
     * pause, stop and destroy.
     */
    private org.robolectric.android.controller.ActivityController<? extends android.app.Activity> callScreen;

    /**
     * Runs after every test; each null check covers tests that never set that field, such as the
     * notice and search tests that log in without XMPP.
     */
    @After
    public void disconnect() {
        if (callScreen != null) {
            callScreen.pause().stop().destroy(); // as the device ends a finished call screen
        }
        if (bob != null) {
            bob.disconnect();
        }
        if (service != null) {
            service.onDestroy();
        }
    }

    /** Starts prosody (stubs/prosody) once, with a fresh store and a certificate the JVM trusts. */
    private static void startXmpp() throws Exception {
        // XmppHost.start receives a working directory under target and returns the port that
        // connectUser later dials.
        xmppPort = XmppHost.start(new File("target/prosody-test"));
    }

    /**
     * Runs once after the whole class, stopping janus as well as prosody, though only the group
     * voice call test starts janus.
     */
    @AfterClass
    public static void stopXmpp() throws Exception {
        XmppHost.stop();
        JanusHost.stop();
    }

    /** Starts XMPPService as the app does after login (connect mode), binds it for the screens, waits for the login. */
    private static XMPPService connectApp() throws Exception {
        // Binding comes first so the screens opened later find this instance through bindService,
        // then connect starts the login and waits for it.
        XMPPService service = bindService();
        connect(service);
        return service;
    }

    /** XMPPService as bindService creates it: running, bound by the screens, not yet connected. */
    private static XMPPService bindService() {
        // create runs the service's onCreate but not onStartCommand, so the service exists without
        // connecting, which is what the offline test relies on.
        Intent bind = new Intent(RuntimeEnvironment.getApplication(), XMPPService.class);
        XMPPService service = Robolectric.buildService(XMPPService.class, bind).create().get();
        // Robolectric does not bind services by itself; this registration makes every bindService
        // for XMPPService return an XmppBinder around this same instance.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), XMPPService.class), new XmppBinder(service));
        return service;
    }

    /** What XMPPService.startServiceAndConnectXMPP asks of the running service; waits for the login. */
    private static void connect(XMPPService service) throws Exception {
        // The static helper only queues start intents under Robolectric; the loop drains the queue
        // until it finds the one whose service_start_mode is 1. If no such intent was queued,
        // getNextStartedService returns null and the loop ends with a NullPointerException.
        XMPPService.startServiceAndConnectXMPP(RuntimeEnvironment.getApplication());
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        while (start.getIntExtra("service_start_mode", -1) != 1) {
            start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        }
        // Delivers that intent by hand, with flags 0 and start id 1, as the system would on a real
        // device.
        service.onStartCommand(start, 0, 1);
        // The static connection is null until the service creates it, so the null check must
        // precede isAuthenticated.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                AbstractXMPPConnection c = XMPPService.getConnection();
                return c != null && c.isAuthenticated();
            }
        }, 15000);
    }

    /** Logs alice in, connects the app to prosody as it does after login, then opens the main screen. */
    private MainActivity logInToMainOverXmpp() throws Exception {
        // The fixed credentials of the main test account, whose XMPP user id is u1.
        return logInToMainOverXmpp("alice.wong", "alice123");
    }

    /** The same for the given user. */
    private MainActivity logInToMainOverXmpp(String login, String password) throws Exception {
        // Order matters: the server and its port first, then the backend login through
        // LoginActivity, which yields the intent for the main screen. XMPPService connects next,
        // then u2 connects (connectUser needs xmppPort), and only then does MainActivity start
        // with that intent.
        startXmpp();
        Intent main = logIn(start(com.synetix.joywok.LoginActivity.class, null), login, password);
        service = connectApp();
        bob = connectUser("bob.li", "bob12345", "u2");
        return start(MainActivity.class, main);
    }

    /** Logs a user in to the backend (which makes the XMPP account); answers the session token. */
    private static String logInToBackend(String login, String password) throws Exception {
        // A GET with the credentials in the query string; the JSON answer carries the session
        // token under JMStatus.access_token.
        HttpURLConnection http = (HttpURLConnection) new URL(Config.HOST_NAME + "/api2/account/login?name=" + login
                + "&password=" + password).openConnection();
        // The \A delimiter matches only at the start of input, so next returns the whole response
        // body as one token.
        String answer = new Scanner(http.getInputStream(), "UTF-8").useDelimiter("\\A").next();
        return new org.json.JSONObject(answer).getJSONObject("JMStatus").getString("access_token");
    }

    /** Another user, logged in to the backend and connected on its own. */
    private static XMPPTCPConnection connectUser(String login, String password, String uid) throws Exception {
        // The backend token is the XMPP password and the uid the user name, so the backend login
        // must come first.
        String token = logInToBackend(login, password);
        // TLS is required and the host name is checked strictly against Config.IM_SERVER, so the
        // server certificate has to match that name and be trusted by the JVM. The resource Test
        // keeps this session apart from the app's.
        XMPPTCPConnection c = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
                .setSecurityMode(ConnectionConfiguration.SecurityMode.required)
                .setHost(Config.IM_SERVER).setPort(xmppPort).setServiceName(Config.IM_DOMAIN)
                .setHostnameVerifier(new org.apache.http.conn.ssl.StrictHostnameVerifier())
                .setUsernameAndPassword(uid, token).setResource("Test").build());
        // connect opens the stream and negotiates TLS; login then authenticates with the uid and
        // token given above.
        c.connect();
        c.login();
        return c;
    }

    /** The bodies of the chat messages a connection receives from now on. */
    private static List<Message> inbox(XMPPTCPConnection c) {
        // A CopyOnWriteArrayList because Smack's async listener adds from its own thread while
        // waitFor conditions iterate the list from the test thread.
        final List<Message> got = new CopyOnWriteArrayList<Message>();
        // Only stanzas arriving after this registration are collected, so every test calls inbox
        // before the action whose messages it checks.
        c.addAsyncStanzaListener(new StanzaListener() {
            @Override
            public void processPacket(Stanza stanza) {
                // The cast holds because the filter passes only Message stanzas; messages without
                // a body are dropped, so notices and callInvite only ever see messages that
                // carried text as well.
                if (((Message) stanza).getBody() != null) {
                    got.add((Message) stanza);
                }
            }
        }, StanzaTypeFilter.MESSAGE);
        return got;
    }

    /**
     * Exact, case-sensitive body matches; tests wait for a count of exactly 1, which fails both
     * when a message is lost and when it is delivered twice.
     */
    private static int countWithBody(List<Message> messages, String body) {
        int n = 0;
        for (Message m : messages) {
            if (body.equals(m.getBody())) {
                n++;
            }
        }
        return n;
    }

    /**
     * Answers the first message, in arrival order, that carries a JsonExtension, or null when none
     * has arrived yet; the group voice test polls until it is non-null.
     */
    private static JsonExtension callInvite(List<Message> messages) {
        for (Message m : messages) {
            JsonExtension json = m.getExtension(JsonExtension.ELEMENT, JsonExtension.NAMESPACE);
            if (json != null) {
                return json;
            }
        }
        return null;
    }

    /** A colleague as the people picker (ObjectSelectActivity) returns one. */
    private static com.synetix.joywok.data.JMUser pickedUser(String id, String name) {
        // Fills only the fields the picker result is read for here: id, name, and both avatar
        // sizes set to the same path built from the id.
        com.synetix.joywok.data.JMUser u = new com.synetix.joywok.data.JMUser();
        u.id = id;
        u.name = name;
        u.avatar = new com.synetix.joywok.data.JMAvatar();
        u.avatar.avatar_l = "/api2/image/avatar/" + id;
        u.avatar.avatar_s = u.avatar.avatar_l;
        return u;
    }

    /**
     * The conversation row JWDBHelper keeps for a JID; callers check for null because the row only
     * exists once a message for that JID is stored.
     */
    private static ContentValues contact(String jid) {
        return JWDBHelper.shareDBHelper().getContact(jid);
    }

    /** The row of the Chats tab whose last message from jid is body, waiting for it. */
    private static int chatRow(final ListView chats, final String jid, final String body) throws Exception {
        // A one-element array lets the anonymous Callable hand its result back, since the local
        // must be effectively final.
        final int[] row = { -1 };
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Every poll rescans the whole adapter, and a later matching row overwrites an
                // earlier one, so the last match wins.
                for (int i = 0; i < chats.getAdapter().getCount(); i++) {
                    ContentValues c = (ContentValues) chats.getAdapter().getItem(i);
                    // Matching the body as well as the JID means the row counts only once that
                    // body is the conversation's latest message.
                    if (jid.equals(c.getAsString("BareJID")) && body.equals(c.getAsString("MessageBody"))) {
                        row[0] = i;
                    }
                }
                return row[0] >= 0;
            }
        }, 10000);
        return row[0];
    }

    /** The text of a page the app opens in its browser. */
    private static String page(String url) throws Exception {
        // The status is checked before reading, so a page that is not served fails on this
        // assertion and not later with an I/O exception.
        HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(200, http.getResponseCode());
        return new Scanner(http.getInputStream(), "UTF-8").useDelimiter("\\A").next();
    }

    // ---------------------------------------------------------------- C1, C2

    @Test
    public void messageFromAColleagueShowsInRecentConversations() throws Exception {
        // Addressed to u1 as a plain chat message, it reaches the app through the XMPPService
        // connection.
        MainActivity main = logInToMainOverXmpp();
        Message hello = new Message(JWChatTool.getJIDFromUID("u1"), Message.Type.chat);
        hello.setBody("Lunch at noon?");
        bob.sendStanza(hello);

        final ListView list = (ListView) main.findViewById(R.id.listViewChat);
        // Waits for both the stored contact row with this body and a non-empty adapter, since the
        // database can be updated before the Chats list shows the row.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                ContentValues c = contact(JWChatTool.getJIDFromUID("u2"));
                return c != null && "Lunch at noon?".equals(c.getAsString("MessageBody")) && list.getAdapter().getCount() > 0;
            }
        }, 10000);
        // Finds u2's row by bare JID; if it is absent, row stays -1 and the getView call below
        // fails.
        int row = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (JWChatTool.getJIDFromUID("u2").equals(((ContentValues) list.getAdapter().getItem(i)).getAsString("BareJID"))) {
                row = i;
            }
        }
        // Builds a fresh row view through the adapter with no convertView, so the check works
        // whether or not the ListView has laid that row out.
        TextView message = (TextView) list.getAdapter().getView(row, null, list).findViewById(R.id.textViewMessage);
        assertTrue(message.getText().toString().contains("Lunch at noon?"));

        // A click with no view but the right position and id is enough for the list's item
        // listener to open the chat.
        list.performItemClick(null, row, row);
        Intent chat = nextStarted(5000);
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
    }

    @Test
    public void oneToOneTextReachesTheColleague() throws Exception {
        // Logging in also connects u2, so inbox below can be registered before anything is sent.
        logInToMainOverXmpp();
        final List<Message> got = inbox(bob);
        ChatActivity chat = openChatWithBob();
        assertDrawn(chat, "Bob Li");
        ((EditText) chat.findViewById(R.id.editTextContent)).setText("On my way");
        chat.findViewById(R.id.buttonSend).performClick();

        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Exactly one copy must arrive, ruling out both loss and a duplicate send.
                return countWithBody(got, "On my way") == 1;
            }
        }, 10000);
        // getBareJID strips the resource, so the check holds whatever resource the app's
        // connection logged in with.
        assertEquals("u1@" + Config.IM_DOMAIN, JWChatTool.getBareJID(got.get(0).getFrom()));
        assertEquals("On my way", contact(JWChatTool.getJIDFromUID("u2")).getAsString("MessageBody"));
        ListView list = (ListView) chat.findViewById(R.id.chat_message_list);
        // Runs the main-looper work queued by the send, so the adapter reflects the stored message
        // before it is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ContentValues last = (ContentValues) list.getAdapter().getItem(list.getAdapter().getCount() - 1);
        assertEquals("On my way", last.getAsString("MessageBody"));
        // State 0 is what a delivered message keeps; the offline test sees 1 for an unsent one and
        // 0 again after resending.
        assertEquals(0, (int) last.getAsInteger(JWDBHelper.MESSAGE_STATE));
    }

    @Test
    public void voiceMessageIsUploadedReachesTheColleagueAndPlaysForTheSender() throws Exception {
        logInToMainOverXmpp();
        final List<Message> got = inbox(bob);
        ChatActivity chat = openChatWithBob();
        chat.findViewById(R.id.imageViewType).performClick(); // to "Hold to talk"
        com.synetix.joywok.TestViews.holdToTalk(chat.findViewById(R.id.buttonAudio));

        // A voice message is one stanza; the upload happens before it is sent, so this can take
        // longer than a text.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return got.size() == 1;
            }
        }, 15000);
        JsonExtension json = got.get(0).getExtension(JsonExtension.ELEMENT, JsonExtension.NAMESPACE);
        org.json.JSONObject file = new org.json.JSONObject(json.getJson()).getJSONObject("file");
        // The JSON payload describes the upload: its file_type, the length in audio_time (2 here)
        // and the aac path relative to Config.HOST_NAME.
        assertEquals("jw_n_audio", file.getString("file_type"));
        assertEquals(2, file.getInt("audio_time"));
        String url = Config.HOST_NAME + file.getString("aac");
        // The server's copy must equal, byte for byte, the local file named JoywokAudio.aac in
        // JWDataHelper.tempDir; InputStream.readAllBytes needs Java 9 or later.
        try (java.io.InputStream in = new URL(url).openStream()) {
            assertTrue(java.util.Arrays.equals(java.nio.file.Files.readAllBytes(new File(
                    com.synetix.joywok.http.JWDataHelper.tempDir, "JoywokAudio.aac").toPath()), in.readAllBytes()));
        }

        ListView list = (ListView) chat.findViewById(R.id.chat_message_list);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        int last = list.getAdapter().getCount() - 1;
        // After the upload and send, the last row holds state 0 like a sent text.
        assertEquals(0, (int) ((ContentValues) list.getAdapter().getItem(last)).getAsInteger(JWDBHelper.MESSAGE_STATE));
        // Tapping the bubble of a freshly built row view starts playback of that voice message.
        list.getAdapter().getView(last, null, list).findViewById(R.id.imageViewBubble).performClick();
        final String id = file.getString("id");
        // The clip is the DataSource of the full URL built by getFullUrl, so the wait below only
        // passes if the player was handed exactly that URL.
        final DataSource clip = DataSource.toDataSource(
                com.synetix.joywok.http.JWDataHelper.shareDataHelper().getFullUrl(file.getString("aac")));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Both the app's own record of which file id is playing and the player's current
                // source must agree before the wait ends.
                return com.synetix.joywok.AudioPlayer.isPlayingID(id) && clip.equals(com.synetix.joywok.TestViews.playing());
            }
        }, 5000);
    }

    /** The chat with bob as the contacts screen opens it (ChatActivity.chatWithUser). */
    private static ChatActivity openChatWithBob() throws Exception {
        // Only id and name are set, which is all this entry point is given here.
        com.synetix.joywok.data.JMUser user = new com.synetix.joywok.data.JMUser();
        user.id = "u2";
        user.name = "Bob Li";
        // chatWithUser only queues the start; the queued intent is read back and used to build the
        // screen.
        ChatActivity.chatWithUser(RuntimeEnvironment.getApplication(), user);
        return start(ChatActivity.class, nextStarted(5000));
    }

    // ---------------------------------------------------------------- C3

    /** The chat screen as drawn: its title in the tool bar, the messages between the tool bar and the composer at the bottom. */
    private static void assertDrawn(ChatActivity chat, String title) {
        // Runs pending layout and title work on the main looper before positions and sizes are
        // read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        android.support.v7.widget.Toolbar bar = (android.support.v7.widget.Toolbar) chat.findViewById(R.id.toolbar_actionbar);
        android.view.View messages = chat.findViewById(R.id.chat_list_frame);
        android.view.View composer = chat.findViewById(R.id.layoutBottom);
        assertEquals(title, bar.getTitle().toString());
        // The three areas must stack with no gap or overlap: the toolbar's bottom is the list's
        // top, the list's bottom is the composer's top, and the composer ends at the root's full
        // height.
        assertEquals(bar.getBottom(), messages.getTop());
        assertEquals(messages.getBottom(), composer.getTop());
        assertEquals(chat.findViewById(R.id.root_layout).getHeight(), composer.getBottom());
        // The message list must take the larger share of the height, not the composer.
        assertTrue(messages.getHeight() > composer.getHeight());
    }

    /** The codes of the status notices among the messages. */
    private static List<Integer> notices(List<Message> messages) {
        List<Integer> codes = new ArrayList<Integer>();
        for (Message m : messages) {
            // Messages without a StatusExtension are skipped; the codes keep arrival order, and
            // repeats are kept so frequency can count them.
            StatusExtension status = m.getExtension(StatusExtension.ELEMENT, StatusExtension.NAMESPACE);
            if (status != null) {
                codes.add(status.getCode());
            }
        }
        return codes;
    }

    /** How many messages of a chat the app has stored with this text. */
    private static int stored(String jid, String body) {
        int n = 0;
        // Reads at most 100 messages older than Long.MAX_VALUE, that is all of them up to that
        // cap, and counts exact body matches.
        for (ContentValues m : JWDBHelper.shareDBHelper().getMessages(jid, Long.MAX_VALUE, 100)) {
            if (body.equals(m.getAsString("MessageBody"))) {
                n++;
            }
        }
        return n;
    }

    /** The main menu's "new chat" with bob and carol picked: the group chat screen it opens, bob invited to the room. */
    private Intent newGroupChatWithBobAndCarol(MainActivity main) throws Exception {
        // The listener is registered before the picker result is delivered, so an invitation sent
        // at once is not lost.
        final List<String> invitedTo = new CopyOnWriteArrayList<String>();
        MultiUserChatManager.getInstanceFor(bob).addInvitationListener(new InvitationListener() {
            @Override
            public void invitationReceived(XMPPConnection conn, MultiUserChat room, String inviter, String reason,
                    String password, Message message) {
                // getRoom is the room's JID, the same form as the BareJID compared against below.
                invitedTo.add(room.getRoom());
            }
        });
        ArrayList<com.synetix.joywok.data.JMUser> picked = new ArrayList<com.synetix.joywok.data.JMUser>();
        String[][] people = {{"u2", "Bob Li"}, {"u3", "Carol Zhang"}};
        for (String[] p : people) {
            picked.add(pickedUser(p[0], p[1]));
        }
        // Delivers the picker's answer directly, as the people picker would return it, with the
        // users under SelectedUsers.
        main.onActivityResult(MainActivity.GET_CHAT_USERS, android.app.Activity.RESULT_OK,
                new Intent().putExtra("SelectedUsers", picked));
        Intent intent = nextStarted(5000);
        assertEquals(MUCActivity.class.getName(), intent.getComponent().getClassName());
        // The group screen's intent carries the conversation as a ContentValues under ChatContact,
        // whose BareJID is the new room.
        final String room = ((ContentValues) intent.getParcelableExtra("ChatContact")).getAsString("BareJID");
        assertTrue(JWChatTool.isGroupChatJID(room));
        // Returning only after u2 is invited means callers can join the room at once.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return invitedTo.contains(room);
            }
        }, 5000);
        return intent;
    }

    /** The group chat screen, once it has joined its room. */
    private static MUCActivity openRoom(Intent intent) throws Exception {
        // The screen joins asynchronously; the wait reads its private isInitRoom flag by
        // reflection until it turns true, so renaming that field breaks this helper at run time.
        final MUCActivity muc = start(MUCActivity.class, intent);
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return (Boolean) org.robolectric.util.ReflectionHelpers.getField(muc, "isInitRoom");
            }
        }, 10000);
        return muc;
    }

    @Test
    public void pickingTwoColleaguesOpensAGroupChatTheyCanTalkIn() throws Exception {
        MainActivity main = logInToMainOverXmpp();
        Intent intent = newGroupChatWithBobAndCarol(main);
        final String room = ((ContentValues) intent.getParcelableExtra("ChatContact")).getAsString("BareJID");
        MultiUserChat bobInRoom = MultiUserChatManager.getInstanceFor(bob).getMultiUserChat(room);
        // The room has three owners: the creator and the two people picked.
        assertEquals(3, bobInRoom.getOwners().size()); // alice and both picked
        // u2 joins with its uid as nickname; the inbox is registered afterwards, so only messages
        // from this point on are collected.
        bobInRoom.join("u2");
        final List<Message> got = inbox(bob);
        bobInRoom.sendMessage("Agenda attached");
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The app stores u2's message through XMPPService before any group screen is open
                // for the room.
                return stored(room, "Agenda attached") == 1;
            }
        }, 10000);

        MUCActivity muc = openRoom(intent); // joins the room again
        // The title is the group chat title string formatted with the member count, 3.
        assertDrawn(muc, muc.getString(R.string.chat_group_chat_title, 3));
        ((EditText) muc.findViewById(R.id.editTextContent)).setText("Kick-off at three");
        muc.findViewById(R.id.buttonSend).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return countWithBody(got, "Kick-off at three") == 1;
            }
        }, 10000);
        for (Message m : got) {
            if ("Kick-off at three".equals(m.getBody())) {
                // Room messages come from the room JID plus the sender's nickname, so u1 as the
                // resource shows the app joined with its uid.
                assertEquals(room + "/u1", m.getFrom());
            }
        }
        bobInRoom.sendMessage("Works for me");
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return stored(room, "Works for me") == 1;
            }
        }, 10000);
        // Joining again can make the room send its history; the count staying at 1 means replayed
        // history is not stored a second time.
        assertEquals(1, stored(room, "Agenda attached")); // not again on joining
    }

    @Test
    public void renamingTheGroupTellsTheRoomAndABlankNameIsRefused() throws Exception {
        MainActivity main = logInToMainOverXmpp();
        Intent intent = newGroupChatWithBobAndCarol(main);
        String room = ((ContentValues) intent.getParcelableExtra("ChatContact")).getAsString("BareJID");
        MultiUserChat bobInRoom = MultiUserChatManager.getInstanceFor(bob).getMultiUserChat(room);
        // u2 joins before the screen opens, so it is present to receive the room's notices.
        bobInRoom.join("u2");
        final List<Message> got = inbox(bob);
        MUCActivity muc = openRoom(intent);
        // The person menu item brings up the part of the screen holding groupNameLabel, which the
        // loop below taps.
        shadowOf(muc).clickMenuItem(R.id.action_person);
        // First a name of spaces only, then a real one; the dialog must close both times, and the
        // refusal of the blank name is checked by how many rename notices reach the room.
        String[] names = {"   ", "Launch team"};
        for (String name : names) {
            muc.findViewById(R.id.groupNameLabel).performClick();
            shadowOf(android.os.Looper.getMainLooper()).idle();
            // getLatestDialog is the rename dialog the label tap just opened.
            android.support.v7.app.AlertDialog dialog =
                    (android.support.v7.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
            ((EditText) dialog.findViewById(R.id.editTextName)).setText(name);
            dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(android.os.Looper.getMainLooper()).idle();
            assertTrue(!dialog.isShowing());
        }
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return notices(got).contains(113);
            }
        }, 10000);
        assertEquals(1, java.util.Collections.frequency(notices(got), 113)); // the second name's only
        // The room's name as the server now reports it, not as the screen shows it.
        assertEquals("Launch team", MultiUserChatManager.getInstanceFor(bob).getRoomInfo(room).getName());
        final TextView shown = (TextView) muc.findViewById(R.id.groupName);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "Launch team".equals(shown.getText().toString()); // the screen learns it from the room
            }
        }, 10000);
    }

    /** A room bob makes as the app does (TempRoomUtil), with alice and carol in it; answers its JID. */
    private String bobMakesARoom() throws Exception {
        // nanoTime gives each call a new room name in the conference domain, so rooms from earlier
        // tests never collide.
        String room = "r" + System.nanoTime() + "@" + Config.IM_CONFERENCE;
        MultiUserChat chat = MultiUserChatManager.getInstanceFor(bob).getMultiUserChat(room);
        // Creating the room makes u2 its owner; the configuration form then makes it persistent
        // and members-only, with u2 as its description.
        chat.create("u2");
        org.jivesoftware.smackx.xdata.Form form = chat.getConfigurationForm().createAnswerForm();
        form.setAnswer("muc#roomconfig_persistentroom", true);
        form.setAnswer("muc#roomconfig_roomdesc", "u2");
        form.setAnswer("muc#roomconfig_membersonly", true);
        chat.sendConfigurationForm(form);
        List<String> members = new ArrayList<String>();
        members.add(JWChatTool.getJIDFromUID("u1"));
        members.add(JWChatTool.getJIDFromUID("u3"));
        // Granting u1 and u3 ownership brings the owner count to 3, which drops to 2 once u1
        // leaves in the test below.
        chat.grantOwnership(members);
        return room;
    }

    @Test
    public void aRoomAColleagueMadeShowsInGroupChatsAndChatsAndAliceCanLeaveIt() throws Exception {
        MainActivity main = logInToMainOverXmpp();
        final String room = bobMakesARoom();
        MultiUserChat bobInRoom = MultiUserChatManager.getInstanceFor(bob).getMultiUserChat(room);
        final List<Message> got = inbox(bob);
        bobInRoom.sendMessage("Welcome all");
        final ListView chats = (ListView) main.findViewById(R.id.listViewChat);
        // More than one row is required, so the room's conversation must have joined the list
        // rather than being the only row in it.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                ContentValues c = contact(room);
                return c != null && "Welcome all".equals(c.getAsString("MessageBody")) && chats.getAdapter().getCount() > 1;
            }
        }, 10000);
        // the list kept from an earlier visit holds a room alice has left since
        JWDataHelper.shareDataHelper().addCacheItem(com.synetix.joywok.contact.GroupChatsActivity.GROUP_CHATS_JSON,
                ("{\"muChats\":[{\"mucJid\":\"left@" + Config.IM_CONFERENCE + "\",\"name\":\"Old team\"}]}").getBytes("UTF-8"));
        // The cached list seeded above holds a room whose JID starts with left@; the wait passes
        // only when the screen's data includes the new room and no longer includes that cached
        // entry.
        final com.synetix.joywok.contact.GroupChatsActivity groups = start(com.synetix.joywok.contact.GroupChatsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), com.synetix.joywok.contact.GroupChatsActivity.class));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                com.synetix.joywok.data.JMMUChatData shown = org.robolectric.util.ReflectionHelpers.getField(groups, "mucData");
                boolean listed = false;
                boolean left = false;
                // mucData is null until the screen has loaded its data, so the loop guards against
                // it.
                for (int i = 0; shown != null && i < shown.muChats.size(); i++) {
                    listed |= room.equals(shown.muChats.get(i).mucJid);
                    left |= shown.muChats.get(i).mucJid.startsWith("left@");
                }
                return listed && !left;
            }
        }, 10000);
        // The group list is closed before the test goes back to the Chats list.
        groups.finish();

        // Finds the room's row by JID; if it is absent, row stays -1 and the click opens nothing.
        int row = -1;
        for (int i = 0; i < chats.getAdapter().getCount(); i++) {
            if (room.equals(((ContentValues) chats.getAdapter().getItem(i)).getAsString("BareJID"))) {
                row = i;
            }
        }
        chats.performItemClick(null, row, row);
        MUCActivity muc = openRoom(nextStarted(5000));
        shadowOf(muc).clickMenuItem(R.id.action_person);
        // Quitting is checked three ways: the room sends the code 112 notice, the server lists
        // only two owners, and the screen finishes after the leave completes.
        muc.findViewById(R.id.buttonQuit).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return notices(got).contains(112);
            }
        }, 10000);
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return MultiUserChatManager.getInstanceFor(bob).getMultiUserChat(room).getOwners().size() == 2;
            }
        }, 10000);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return muc.isFinishing(); // once the leave is done
            }
        }, 10000);
    }

    @Test
    public void messagesOfANewRoomThatComeTogetherMakeOneConversation() throws Exception {
        logInToMainOverXmpp();
        final String room = bobMakesARoom();
        String[] bodies = {"Welcome all", "Agenda attached"};
        // Both messages are stored back to back with no wait between them, so the room's
        // conversation is created while both are arriving.
        for (String body : bodies) { // as XMPPService stores them
            Message m = new Message(JWChatTool.getJIDFromUID("u1"), Message.Type.groupchat);
            m.setFrom(room + "/u2");
            m.setBody(body);
            JWDBHelper.shareDBHelper().addMessage(0, 0, m, XMPPService.getConnection());
        }
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return contact(room) != null;
            }
        }, 10000);
        // The sleep gives the background work of the first two messages time to end; then the main
        // looper is drained.
        Thread.sleep(2000); // the other message's work on the room ends
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Message m = new Message(JWChatTool.getJIDFromUID("u1"), Message.Type.groupchat);
        m.setFrom(room + "/u2");
        m.setBody("Are you in?");
        // A third message stored after that work; the assertion right after addMessage shows the
        // contact row is updated by the time the call returns.
        JWDBHelper.shareDBHelper().addMessage(0, 0, m, XMPPService.getConnection());
        assertEquals("Are you in?", contact(room).getAsString("MessageBody"));
        int rows = 0;
        for (ContentValues c : JWDBHelper.shareDBHelper().getContactListCopy()) {
            rows += room.equals(c.getAsString("BareJID")) ? 1 : 0;
        }
        // Exactly one conversation row for the room: the two messages that came together must not
        // have made two.
        assertEquals(1, rows);
    }

    // ---------------------------------------------------------------- C8

    /** The call signals (videochat payloads) and hang-up codes a connection receives from now on. */
    private static List<org.json.JSONObject> signals(XMPPTCPConnection c) {
        // Collects two kinds of stanza in one list: a JsonExtension gives its videochat object,
        // and a StatusExtension becomes a synthetic object with action hangup and its code. If a
        // stanza carries both, only the JSON is kept.
        final List<org.json.JSONObject> got = new CopyOnWriteArrayList<org.json.JSONObject>();
        c.addAsyncStanzaListener(new StanzaListener() {
            @Override
            public void processPacket(Stanza stanza) {
                try {
                    JsonExtension json = stanza.getExtension(JsonExtension.ELEMENT, JsonExtension.NAMESPACE);
                    StatusExtension status = stanza.getExtension(StatusExtension.ELEMENT, StatusExtension.NAMESPACE);
                    if (json != null) {
                        got.add(new org.json.JSONObject(json.getJson()).getJSONObject("videochat"));
                    } else if (status != null) {
                        got.add(new org.json.JSONObject().put("action", "hangup").put("code", status.getCode()));
                    }
                } catch (org.json.JSONException e) {
                    // A malformed payload is rethrown on Smack's listener thread, not the test
                    // thread, so the test sees it only as a signal that never arrives.
                    throw new IllegalStateException(e);
                }
            }
        }, StanzaTypeFilter.MESSAGE);
        return got;
    }

    /** The first signal with this action, waiting for it. */
    private static org.json.JSONObject signal(final List<org.json.JSONObject> signals, final String action) throws Exception {
        // The first match in arrival order is kept; once found[0] is set, later polls do not
        // replace it with a newer signal.
        final org.json.JSONObject[] found = new org.json.JSONObject[1];
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                for (org.json.JSONObject s : signals) {
                    if (found[0] == null && action.equals(s.optString("action"))) {
                        found[0] = s;
                    }
                }
                return found[0] != null;
            }
        }, 10000);
        return found[0];
    }

    /** Bob's device sends alice a call signal in the app's form (SingleUserVideoClient). */
    private void sendSignal(String action, String sdp, String candidate) throws Exception {
        // An empty roomid, as the other overload documents, marks a one-to-one call.
        sendSignal(action, "", sdp, candidate);
    }

    /** The same for a call in a room (a group voice call); an empty roomid is a one-to-one call. */
    private void sendSignal(String action, String roomid, String sdp, String candidate) throws Exception {
        org.json.JSONObject data = new org.json.JSONObject()
                .put("sdp", new org.json.JSONObject().put("type", action).put("sdp", sdp))
                .put("candidate", new org.json.JSONObject().put("sdpMid", "0").put("sdpMLineIndex", 0).put("candidate", candidate));
        Message m = new Message(JWChatTool.getJIDFromUID("u1"), Message.Type.chat);
        // The envelope is a JSON object of type videochat whose videochat part holds the action,
        // room id, data and the sender as u2.
        m.addExtension(new JsonExtension(new org.json.JSONObject().put("type", "videochat").put("videochat",
                new org.json.JSONObject().put("action", action).put("roomid", roomid).put("data", data)
                        .put("sender", new org.json.JSONObject().put("id", "u2").put("name", "Bob Li"))).toString()));
        bob.sendStanza(m);
    }

    /**
     * A minimal SDP with one audio media line, with the CRLF line ends SDP uses.
     */
    private static final String BOB_SDP = "v=0\r\no=- 7 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\nm=audio 9 UDP/TLS/RTP/SAVPF 111\r\n";
    /**
     * A single host candidate on the loopback address, given as the remote ICE candidate.
     */
    private static final String BOB_CANDIDATE = "candidate:1 1 udp 2122260223 127.0.0.1 50002 typ host";

    /** Waits until the call screen shows the call connected: its clock instead of the waiting text. */
    private static void waitForConnected(final VideoChatActivity video) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The call counts as connected when the counter shows; the info text must then be
                // hidden as well.
                return video.findViewById(R.id.textViewCounter).getVisibility() == android.view.View.VISIBLE;
            }
        }, 10000);
        assertEquals(android.view.View.GONE, video.findViewById(R.id.textViewInfo).getVisibility());
    }

    @Test
    public void voiceCallConnectsWhenTheColleagueAnswersAndHangingUpEndsIt() throws Exception {
        logInToMainOverXmpp();
        List<org.json.JSONObject> got = signals(bob);
        ChatActivity chat = openChatWithBob();
        // The voice button opens VideoChatActivity, the same screen as video calls.
        chat.findViewById(R.id.buttonVoice).performClick();
        Intent call = nextStarted(5000);
        assertEquals(VideoChatActivity.class.getName(), call.getComponent().getClassName());
        VideoChatActivity video = startCallScreen(call);
        // The app first invites u2 with an audioinvite; bob's side answers only after it has
        // arrived.
        signal(got, "audioinvite");

        // After u2's joinwith, the caller must send its offer with an audio media line and at
        // least one host ICE candidate, as the next two assertions check.
        sendSignal("joinwith", "", ""); // bob answers
        assertTrue(signal(got, "offer").getJSONObject("data").getJSONObject("sdp").getString("sdp").contains("m=audio"));
        assertTrue(signal(got, "icecandidate").getJSONObject("data").getJSONObject("candidate").getString("candidate").contains("typ host"));
        sendSignal("answer", BOB_SDP, "");
        sendSignal("icecandidate", "", BOB_CANDIDATE);
        waitForConnected(video);

        // Advances the main looper's clock by two seconds before hanging up.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        video.findViewById(R.id.imageViewHangup).performClick();
        // Hanging up a connected call sends code 123; declining an unanswered call sends 122.
        assertEquals(123, signal(got, "hangup").getInt("code"));
        assertTrue(video.isFinishing());
    }

    /** Bob calls alice: the invitation opens her call screen as XMPPService starts it. */
    private VideoChatActivity incomingCall(List<org.json.JSONObject> got) throws Exception {
        // An empty roomid makes this a one-to-one audio invitation, which XMPPService answers by
        // starting the call screen.
        sendSignal("audioinvite", "", "");
        Intent call = nextStarted(10000);
        assertEquals(VideoChatActivity.class.getName(), call.getComponent().getClassName());
        return startCallScreen(call);
    }

    private VideoChatActivity startCallScreen(Intent call) {
        // setup runs the screen through create, start and resume; the controller is kept so the
        // after-test teardown can destroy it.
        callScreen = Robolectric.buildActivity(VideoChatActivity.class, call).setup();
        return (VideoChatActivity) callScreen.get();
    }

    @Test
    public void incomingCallConnectsWhenAnsweredAndEndsWhenTheCallerHangsUp() throws Exception {
        logInToMainOverXmpp();
        List<org.json.JSONObject> got = signals(bob);
        final VideoChatActivity video = incomingCall(got);
        // On an incoming call the roles swap: the app sends joinwith, and u2 then sends the offer
        // that the app answers.
        video.findViewById(R.id.imageViewAnswer).performClick();
        signal(got, "joinwith");

        sendSignal("offer", BOB_SDP, "");
        sendSignal("icecandidate", "", BOB_CANDIDATE);
        assertTrue(signal(got, "answer").getJSONObject("data").getJSONObject("sdp").getString("sdp").contains("m=audio"));
        signal(got, "icecandidate");
        waitForConnected(video);

        Message bye = new Message(JWChatTool.getJIDFromUID("u1"), Message.Type.chat);
        bye.setBody("Call ended");
        // The hang-up arrives as a StatusExtension with code 123 and a small JSON detail, plus a
        // body; on receiving it the screen must finish.
        bye.addExtension(new StatusExtension("", 123, "{\"type\":\"audio\", \"time\":3}"));
        bob.sendStanza(bye);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return video.isFinishing();
            }
        }, 10000);
    }

    @Test
    public void decliningAnIncomingCallTellsTheCaller() throws Exception {
        logInToMainOverXmpp();
        List<org.json.JSONObject> got = signals(bob);
        VideoChatActivity video = incomingCall(got);
        video.findViewById(R.id.imageViewHangup).performClick();
        // Declining before answering sends 122, and the screen finishes at once.
        assertEquals(122, signal(got, "hangup").getInt("code"));
        assertTrue(video.isFinishing());
    }

    // ---------------------------------------------------------------- C4

    /** Stores a system notice as XMPPService does when one arrives (chat type 4). */
    private static void receiveNotice(String id, String appType, int key, String content) {
        // Built the way XMPPService files a notice: sent from Config.IM_SYSTEM, with the text as
        // body and a notication payload giving id, key, app_type, app_id and u2 as author.
        Message m = new Message(JWChatTool.getJIDFromUID("u1"), Message.Type.chat);
        m.setFrom(Config.IM_SYSTEM);
        m.setBody(content);
        m.addExtension(new JsonExtension("{\"type\":\"notication\",\"notication\":{\"id\":\"" + id + "\",\"key\":" + key
                + ",\"domain_id\":\"d1\",\"app_type\":\"" + appType + "\",\"app_id\":\"a-" + id + "\",\"content\":\""
                + content + "\",\"author\":{\"id\":\"u2\",\"name\":\"Bob Li\",\"avatar\":{\"avatar_l\":\"/api2/image/avatar/u2\","
                + "\"avatar_s\":\"/api2/image/avatar/u2\"}}}}"));
        // Chat type 4 files it among the system notices; no connection is passed because nothing
        // is sent.
        JWDBHelper.shareDBHelper().addMessage(0, 4, m, null);
    }

    @Test
    public void taskAColleagueAssignsArrivesAsANoticeThatOpensTheTaskAndIsMarkedRead() throws Exception {
        MainActivity main = logInToMainOverXmpp();
        // The accepts parameter is URL-encoded JSON naming u1, and plan_complete_at is one day
        // after now, in seconds.
        String accepts = java.net.URLEncoder.encode("[{\"type\":\"jw_n_user\",\"id\":\"u1\"}]", "UTF-8");
        // The task is created with u2's backend token, so the backend notifies u1, and the created
        // task id is kept to compare with the screen the notice opens.
        String task = com.synetix.joywok.TestViews.ask(port, logInToBackend("bob.li", "bob12345"), "/api2/task/create?name=Quarterly"
                + "+report&accepts=" + accepts + "&plan_complete_at=" + (System.currentTimeMillis() / 1000 + 86400))
                .getAsJsonObject("JMTask").get("id").getAsString();

        ListView chats = (ListView) main.findViewById(R.id.listViewChat);
        // Waits for the system conversation row whose latest message is the task notice.
        int row = chatRow(chats, Config.IM_SYSTEM, "Bob Li assigned you a task: Quarterly report");
        chats.performItemClick(null, row, row);
        NoticeActivity notices = start(NoticeActivity.class, nextStarted(5000));
        ListView list = (ListView) notices.findViewById(R.id.chat_message_list);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        int last = list.getAdapter().getCount() - 1;
        // getChildAt takes a position among the laid-out children, so the adapter position is
        // offset by the first visible position.
        android.view.View item = list.getChildAt(last - list.getFirstVisiblePosition());
        assertEquals("Bob Li assigned you a task: Quarterly report",
                ((TextView) item.findViewById(R.id.textViewNotice)).getText().toString());
        // The notice id read here is the one the backend must later report as read.
        final String id = ((ContentValues) list.getAdapter().getItem(last)).getAsString(NoticeActivity.NOTICE_ID);

        list.performItemClick(item, last, last);
        Intent open = nextStarted(5000);
        assertEquals(com.synetix.joywok.task.TaskDetailActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(task, open.getStringExtra("app_id"));
        // Returning from the task screen with RESULT_OK is what leads the app to mark the notice
        // read on the backend, as the wait below checks.
        shadowOf(notices).receiveResult(open, android.app.Activity.RESULT_OK, null); // back from the task: it slides out
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return backend.ChatApi.of(server.store()).readNotices("u1").contains(id);
            }
        }, 5000);
    }

    @Test
    public void noticesReachWhomACommentAMentionOrASharedMailConcernsButNotWhoCausedIt() throws Exception {
        logInToMainOverXmpp();
        final List<Message> got = inbox(bob);
        // u1's session token as the app stored it at login; the backend calls below act as u1 with
        // it.
        String alice = Preferences.getString(Preferences.KEY.TOKEN, "");
        // The post mentions Bob Li, so u2 gets a mention notice for it.
        String post = com.synetix.joywok.TestViews.ask(port, alice, "/api2/as/post?content=Thanks+%40Bob+Li")
                .getAsJsonObject("JMActiveStream").get("id").getAsString();
        // u1 comments on u1's own post; this one must never reach u1 as a notice.
        com.synetix.joywok.TestViews.ask(port, alice, "/api2/comments/comment?app_type=jw_app_as&app_id=" + post + "&content=Figures+updated");
        // A comment on post s21, which must reach u2 as a comment notice.
        com.synetix.joywok.TestViews.ask(port, alice, "/api2/comments/comment?app_type=jw_app_as&app_id=s21&content=Nice+work");
        // Sharing mail t2 with u2 must reach u2 as a shared-mail notice.
        com.synetix.joywok.TestViews.ask(port, alice, "/api2/mail/share?im_id=t2&share_objs="
                + java.net.URLEncoder.encode("[{\"type\":\"jw_n_user\",\"id\":\"u2\"}]", "UTF-8"));
        // u2 comments on u1's post, so u1 must get a notice of that comment.
        com.synetix.joywok.TestViews.ask(port, logInToBackend("bob.li", "bob12345"),
                "/api2/comments/comment?app_type=jw_app_as&app_id=" + post + "&content=Agreed");

        // bob's (what each notice opens, and its text), among those earlier tests left him
        final List<String> expected = java.util.Arrays.asList("jw_app_as s21 Alice Wong commented on your post: Nice work",
                "jw_app_as " + post + " Alice Wong mentioned you in a post", "jw_app_joymail t2 Alice Wong shared a mail with you");
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                List<String> notices = new ArrayList<String>();
                for (Message m : got) {
                    JsonExtension json = m.getExtension(JsonExtension.ELEMENT, JsonExtension.NAMESPACE);
                    // Only messages from the system JID count; inbox already dropped those without
                    // a body. Each becomes app type, app id and content joined by spaces, the form
                    // of the expected strings.
                    if (Config.IM_SYSTEM.equals(m.getFrom())) {
                        org.json.JSONObject n = new org.json.JSONObject(json.getJson()).getJSONObject("notication");
                        notices.add(n.getString("app_type") + " " + n.getString("app_id") + " " + n.getString("content"));
                    }
                }
                // containsAll, not equality, because u2 may also hold notices from earlier tests.
                return notices.containsAll(expected) && aliceNotices().contains("Bob Li commented on your post: Agreed");
            }
        }, 10000);
        // Checked after the wait, when u2's comment has already reached u1, so u1's notices of
        // this run are in place.
        for (String notice : aliceNotices()) {
            assertTrue(!notice.contains("Figures updated")); // her own post
        }
    }

    private static List<String> aliceNotices() {
        List<String> bodies = new ArrayList<String>();
        for (ContentValues m : JWDBHelper.shareDBHelper().getMessages(Config.IM_SYSTEM, Long.MAX_VALUE, 100)) {
            bodies.add(m.getAsString("MessageBody"));
        }
        return bodies;
    }

    @Test
    public void noticesAreListedAndClearAllMarksThemReadOnTheServer() throws Exception {
        // Logs in without XMPP; every notice here is stored directly, as XMPPService would store
        // it.
        logInToMain();
        receiveNotice("n1", "jw_app_task", 7, "Bob assigned you a task");
        receiveNotice("n2", "jw_app_as", 2, "Bob commented on your post");
        // A notice with a body but no notication payload; it is listed but has no screen to open.
        Message plain = new Message(JWChatTool.getJIDFromUID("u1"), Message.Type.chat); // a notice with text alone
        plain.setFrom(Config.IM_SYSTEM);
        plain.setBody("Welcome to Northwind");
        JWDBHelper.shareDBHelper().addMessage(0, 4, plain, null);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NoticeActivity.class);
        // The screen is given the system conversation's stored contact row, as opening it from the
        // Chats list does.
        intent.putExtra("ChatContact", contact(Config.IM_SYSTEM));
        NoticeActivity notices = start(NoticeActivity.class, intent);
        ListView list = (ListView) notices.findViewById(R.id.chat_message_list);
        int last = list.getAdapter().getCount() - 1;
        // At least the three notices stored above must be listed.
        assertTrue(last >= 2);
        assertTrue(((ContentValues) list.getAdapter().getItem(last)).getAsString("MessagePacket").contains("Welcome to Northwind"));
        // Drains every activity start queued so far, so the null check below sees only what the
        // click itself starts.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
        }
        list.performItemClick(null, last, last); // it has no screen to open
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // Clearing all must tell the backend, which then reports all among u1's read notices.
        shadowOf(notices).clickMenuItem(R.id.action_total_elimination);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return backend.ChatApi.of(server.store()).readNotices("u1").contains("all");
            }
        }, 5000);
        // After a second of looper time both the screen's list and the stored system messages are
        // empty.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(0, JWDBHelper.shareDBHelper().getMessages(Config.IM_SYSTEM, Long.MAX_VALUE, 100).size());
    }

    @Test
    public void noticeTypesOpenTheirScreens() {
        // Each case is app type, key and the screen expected; an unknown app type falls back to
        // MainActivity, while jw_app_file with key 9 gets no intent at all.
        String[][] cases = {
                {"jw_app_task", "7", "com.synetix.joywok.task.TaskDetailActivity"},
                {"jw_app_file", "4", "com.synetix.joywok.sns.SnsFileComment"},
                {"jw_app_sys", "1", "com.synetix.joywok.PersonHomeActivity"},
                {"jw_app_unknown", "0", "com.synetix.joywok.MainActivity"},
        };
        for (String[] c : cases) {
            com.synetix.joywok.data.JMNotification n = new com.synetix.joywok.data.JMNotification();
            n.app_type = c[0];
            n.key = Integer.parseInt(c[1]);
            n.app_id = "x9";
            Intent i = NoticeActivity.systemNofity(RuntimeEnvironment.getApplication(), n);
            assertEquals(c[2], i.getComponent().getClassName());
            // Every opened screen receives the notice's app_id as an extra.
            assertEquals("x9", i.getStringExtra("app_id"));
        }
        com.synetix.joywok.data.JMNotification other = new com.synetix.joywok.data.JMNotification();
        other.app_type = "jw_app_file";
        other.key = 9;
        assertEquals(null, NoticeActivity.systemNofity(RuntimeEnvironment.getApplication(), other));
        org.robolectric.util.ReflectionHelpers.setStaticField(NoticeActivity.class, "isFinishNotice", false); // as its onDestroy does
    }

    // ---------------------------------------------------------------- C7

    @Test
    public void searchChatHistoryReturnsThePositionInTheWholeChat() throws Exception {
        logInToMain();
        String carol = JWChatTool.getJIDFromUID("u3");
        // Two of the three bodies contain budget, one capitalised, so the search matches
        // regardless of case.
        String[] bodies = {"Budget review at three", "Thanks", "See you at the budget meeting"};
        for (int i = 0; i < bodies.length; i++) {
            Message m = new Message(JWChatTool.getJIDFromUID("u1"), Message.Type.chat);
            m.setFrom(carol + "/Android");
            m.setBody(bodies[i]);
            JWDBHelper.shareDBHelper().addMessage(0, JWDBHelper.MESSAGE_TYPE_TEXT, m, null);
            // A short pause between stores spaces the three messages out in time.
            Thread.sleep(5);
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), com.synetix.joywok.SearchChatMessage.class);
        intent.putExtra("BareJID", carol);
        final com.synetix.joywok.SearchChatMessage search = start(com.synetix.joywok.SearchChatMessage.class, intent);
        final android.support.v7.widget.SearchView view = (android.support.v7.widget.SearchView)
                ((android.support.v7.widget.Toolbar) search.findViewById(R.id.toolbar)).getMenu()
                        .findItem(R.id.action_search).getActionView();
        final ListView list = (ListView) search.findViewById(R.id.list);
        // The query is set again on each poll, so it is retried until the screen has its data and
        // shows exactly two results.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                view.setQuery("budget", false);
                return list.getAdapter().getCount() == 2;
            }
        }, 5000);
        // The title is the result string formatted with the count, 2, and the query.
        assertEquals(search.getString(R.string.chat_search_result, "2", "budget"),
                ((TextView) search.findViewById(R.id.text_title)).getText().toString());

        // Result 1 is the third message in the chat, See you at the budget meeting, so the screen
        // must answer position 2 within the whole chat, not within the results.
        list.performItemClick(null, 1, 1);
        assertEquals(2, shadowOf(search).getResultIntent().getIntExtra("position", -1));
        assertTrue(search.isFinishing());
    }

    // ---------------------------------------------------------------- C5

    @Test
    public void articlesOfAnAccountArriveOnSubscribingAndOpenWithTheAccountsHistory() throws Exception {
        MainActivity main = logInToMainOverXmpp("carol.zhang", "carol123"); // a user no other test subscribes
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), com.synetix.joywok.contact.AccountActivity.class);
        intent.putExtra(com.synetix.joywok.contact.AccountActivity.ACCOUNT_TYPE, com.synetix.joywok.contact.AccountActivity.PUB_ACCOUNT);
        com.synetix.joywok.contact.AccountActivity accounts = start(com.synetix.joywok.contact.AccountActivity.class, intent);
        final ListView list = (ListView) accounts.findViewById(R.id.lv_personal_list);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter().getCount() == 2; // the title and the account
            }
        }, 5000);
        // Row 0 is the title and row 1 the account; its subscription button subscribes u3 to it.
        list.getAdapter().getView(1, null, list).findViewById(R.id.subscription).performClick();

        ListView chats = (ListView) main.findViewById(R.id.listViewChat);
        // Articles come from the account's pubsub JID p1 in the pubsub domain, with the newest
        // title as the conversation's latest message.
        int row = chatRow(chats, "p1@" + Config.IM_PUBSUB, "New office opens in May");
        chats.performItemClick(null, row, row);
        PubsubActivity pub = start(PubsubActivity.class, nextStarted(5000));
        ListView messages = (ListView) pub.findViewById(R.id.chat_message_list);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The newest message row shows the lead article in textViewName and further articles in
        // layoutList, whose first child is the second article.
        android.view.View news = messages.getAdapter().getView(messages.getAdapter().getCount() - 1, null, messages);
        assertEquals("New office opens in May", ((TextView) news.findViewById(R.id.textViewName)).getText().toString());
        android.view.View second = ((android.view.ViewGroup) news.findViewById(R.id.layoutList)).getChildAt(0);
        assertEquals("Summer outing: sign up by Friday", ((TextView) second.findViewById(R.id.textView1)).getText().toString());

        news.findViewById(R.id.imageViewCover).performClick();
        Intent web = nextStarted(5000);
        // Tapping the cover opens the app's browser on the article URL, fetched here to check its
        // heading.
        assertTrue(page(web.getStringExtra(com.synetix.joywok.WebViewActivity.URL)).contains("<h1>New office opens in May</h1>"));

        shadowOf(pub).clickMenuItem(R.id.action_person);
        com.synetix.joywok.contact.SubAccountDetailActivity detail =
                start(com.synetix.joywok.contact.SubAccountDetailActivity.class, nextStarted(5000));
        detail.findViewById(R.id.tv_history).performClick();
        String history = page(nextStarted(5000).getStringExtra(com.synetix.joywok.WebViewActivity.URL));
        // The history page must list Summer outing before New office opens.
        assertTrue(history.indexOf("Summer outing") >= 0 && history.indexOf("Summer outing") < history.indexOf("New office opens"));
    }

    // ---------------------------------------------------------------- C6

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE) // the map's picture
    public void locationPickedOnTheMapIsUploadedAndSentToTheColleague() throws Exception {
        logInToMainOverXmpp();
        final List<Message> got = inbox(bob);
        ChatActivity chat = openChatWithBob();
        chat.findViewById(R.id.buttonLocation).performClick();
        Intent pick = nextStarted(5000);
        // The map screen's result holds the chosen place under SHARED_LOCATION; it is handed to
        // the chat as the reply to the original pick intent.
        MapSelectActivity map = pickLocation(pick);
        com.synetix.joywok.data.JMGeography place = (com.synetix.joywok.data.JMGeography)
                shadowOf(map).getResultIntent().getSerializableExtra(MapSelectActivity.SHARED_LOCATION);
        shadowOf(chat).receiveResult(pick, shadowOf(map).getResultCode(), shadowOf(map).getResultIntent());

        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return got.size() == 1;
            }
        }, 15000);
        // The geo payload holds the place as share_geo and, under location, the id of an uploaded
        // file that the backend serves as a PNG picture.
        JsonExtension json = got.get(0).getExtension(JsonExtension.ELEMENT, JsonExtension.NAMESPACE);
        org.json.JSONObject geo = new org.json.JSONObject(json.getJson()).getJSONObject("geo");
        assertEquals(place.name, geo.getJSONObject("share_geo").getString("name"));
        // The latitude must survive the trip to within one millionth of a degree.
        assertEquals(place.latitude, geo.getJSONObject("share_geo").getDouble("latitude"), 1e-6);
        String fileId = geo.getJSONObject("location").getString("id");
        HttpURLConnection http = (HttpURLConnection) new URL(Config.HOST_NAME + "/api2/files/data/" + fileId).openConnection();
        assertEquals(200, http.getResponseCode());
        assertEquals("image/png", http.getContentType());

        ListView list = (ListView) chat.findViewById(R.id.chat_message_list);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Tapping the bubble of the location message opens MapShowActivity with the same place
        // under SharedLocation.
        list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).findViewById(R.id.imageViewBubble).performClick();
        Intent show = nextStarted(5000);
        assertEquals(MapShowActivity.class.getName(), show.getComponent().getClassName());
        assertEquals(place.name, ((com.synetix.joywok.data.JMGeography) show.getSerializableExtra("SharedLocation")).name);
        // The map screen must stay open once started.
        assertTrue(!start(MapShowActivity.class, show).isFinishing());
    }

    // ---------------------------------------------------------------- C2: no connection

    @Test
    public void textSentWhileOfflineIsMarkedFailedAndResentFromItsMenu() throws Exception {
        // Prosody runs and the service is bound, but connect is not called, so the app is logged
        // in with no XMPP connection.
        startXmpp();
        service = bindService();
        logInToMain();
        ChatActivity chat = openChatWithBob();
        ((EditText) chat.findViewById(R.id.editTextContent)).setText("Are you there?");
        chat.findViewById(R.id.buttonSend).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ListView list = (ListView) chat.findViewById(R.id.chat_message_list);
        int last = list.getAdapter().getCount() - 1;
        assertEquals("Are you there?", ((ContentValues) list.getAdapter().getItem(last)).getAsString("MessageBody"));
        // The unsent message is stored with state 1.
        assertEquals(1, (int) ((ContentValues) list.getAdapter().getItem(last)).getAsInteger(JWDBHelper.MESSAGE_STATE));

        // Only now does the app connect, followed by u2 and its inbox, so the text can reach u2
        // only through the resend.
        connect(service);
        bob = connectUser("bob.li", "bob12345", "u2");
        final List<Message> got = inbox(bob);
        android.view.View row = list.getAdapter().getView(last, null, list);
        android.support.v7.app.AlertDialog menu = bubbleMenu(row);
        // Resend is the first item of the bubble's menu for a message in state 1.
        assertEquals(chat.getString(R.string.chat_resend), menu.getListView().getAdapter().getItem(0));
        menu.getListView().performItemClick(null, 0, 0);

        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return countWithBody(got, "Are you there?") == 1;
            }
        }, 10000);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ContentValues sent = (ContentValues) list.getAdapter().getItem(list.getAdapter().getCount() - 1);
        assertEquals("Are you there?", sent.getAsString("MessageBody"));
        // A resent message that arrives returns to state 0.
        assertEquals(0, (int) sent.getAsInteger(JWDBHelper.MESSAGE_STATE));

        // "more" selects messages; when the selection ends the same row takes taps again
        last = list.getAdapter().getCount() - 1;
        row = list.getAdapter().getView(last, null, list);
        menu = bubbleMenu(row);
        // More is the last item of the bubble menu, whatever the count of items before it.
        int more = menu.getListView().getAdapter().getCount() - 1;
        assertEquals(chat.getString(R.string.chat_more), menu.getListView().getAdapter().getItem(more));
        menu.getListView().performItemClick(null, more, more);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Rebinding the same view as convertView shows how the row looks in selection mode: its
        // first child stops taking taps.
        row = list.getAdapter().getView(last, row, list);
        assertFalse(((android.view.ViewGroup) row).getChildAt(0).isEnabled());
        chat.onBackPressed();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // After back ends the selection, rebinding the row must enable every one of its children
        // again.
        row = list.getAdapter().getView(last, row, list);
        for (int i = 0; i < ((android.view.ViewGroup) row).getChildCount(); i++) {
            assertTrue(((android.view.ViewGroup) row).getChildAt(i).isEnabled());
        }
    }

    /** Long-presses the message bubble of a row, as a user does, and gives the menu that opens. */
    private static android.support.v7.app.AlertDialog bubbleMenu(android.view.View row) {
        // A long press opens a list dialog; the main looper is drained so it is shown before the
        // scan.
        row.findViewById(R.id.imageViewBubble).performLongClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        android.support.v7.app.AlertDialog menu = null;
        // Among all dialogs shown so far, the last AlertDialog still showing with a list view
        // wins; the answer is null if none is showing.
        for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            if (d instanceof android.support.v7.app.AlertDialog && d.isShowing()
                    && ((android.support.v7.app.AlertDialog) d).getListView() != null) {
                menu = (android.support.v7.app.AlertDialog) d;
            }
        }
        return menu;
    }

    @Test
    public void accountMessagesFromTheAppDomainAreFiledUnderTheAccountsTheScreensOpen() {
        // Each case gives sender, payload type, the sender expected afterwards and the screen
        // type; for example, a pubsub payload from pubsub at the app domain with id P1 is refiled
        // under p1 in the pubsub domain with screen type 3.
        String[][] cases = {
                // sender, payload type, expected sender after handling, screen type
                {"pubsub@" + Config.IM_APP, "pubsub", "p1@" + Config.IM_PUBSUB, "3"},
                {"app@" + Config.IM_APP, "app", "p1@" + Config.IM_APP_ACCOUNT, "4"},
                {JWChatTool.getJIDFromUID("u2"), "pubsub", JWChatTool.getJIDFromUID("u2"), "0"},
        };
        for (String[] c : cases) {
            Message m = new Message(JWChatTool.getJIDFromUID("u1"), Message.Type.chat);
            m.setFrom(c[0]);
            JsonExtension json = new JsonExtension("{\"type\":\"" + c[1] + "\",\"" + c[1] + "\":{\"id\":\"P1\",\"type\":\"text\"}}");
            // A new handler per case, so the screen type read back comes only from this message.
            com.synetix.joywok.xmpp.JsonExtensionHandler handler =
                    new com.synetix.joywok.xmpp.JsonExtensionHandler(RuntimeEnvironment.getApplication(), 0, 0);
            boolean handled = handler.handlerExtension(m, json);
            assertEquals(c[2], m.getFrom());
            assertEquals(Integer.parseInt(c[3]), handler.getActivityType());
            assertEquals("0".equals(c[3]), handled); // handled: XMPPService stores nothing
        }
    }

    // ---------------------------------------------------------------- C9

    /** One request of the voice gateway's (janus's) HTTP API, as a plain client sends it. */
    private static org.json.JSONObject janus(String path, String request) throws Exception {
        // Writing a body makes HttpURLConnection send a POST; the path is appended to the
        // gateway's base URL and the JSON reply is parsed whole.
        HttpURLConnection http = (HttpURLConnection) new URL(Config.JANUS_SERVER + path).openConnection();
        http.setDoOutput(true);
        http.getOutputStream().write(request.getBytes("UTF-8"));
        return new org.json.JSONObject(new Scanner(http.getInputStream(), "UTF-8").useDelimiter("\\A").next());
    }

    @Test
    public void decliningAGroupCallTellsTheCaller() throws Exception {
        logInToMainOverXmpp();
        final List<Message> got = inbox(bob);
        // A non-empty roomid makes this a group call, which opens VoiceGroupChatActivity instead
        // of the one-to-one screen.
        sendSignal("audioinvite", "g9@" + Config.IM_CONFERENCE, "", ""); // bob invites her into a group call
        Intent call = nextStarted(10000);
        assertEquals(VoiceGroupChatActivity.class.getName(), call.getComponent().getClassName());
        // The previous default handler is saved so the finally block can restore it for the tests
        // that follow.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        try {
            callScreen = Robolectric.buildActivity(VoiceGroupChatActivity.class, call).setup();
            callScreen.get().findViewById(R.id.answer_layout).findViewById(R.id.imageViewHangup).performClick();
            waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    // Declining a group call sends the same 122 code as declining a one-to-one
                    // call.
                    return notices(got).contains(122);
                }
            }, 10000);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before); // the call screen installs its own for the process
        }
    }

    /** Whether the user is in the AudioBridge room, as janus lists it to a member's handle. */
    private static boolean inRoom(String handle, long room, String uid) throws Exception {
        // Lists the AudioBridge room through the given session and handle, in the session/handle
        // form the janus paths take, and matches each participant's display name against the uid.
        org.json.JSONArray people = janus(handle, "{\"janus\":\"message\",\"transaction\":\"l\",\"body\":{\"request\":"
                + "\"listparticipants\",\"room\":" + room + "}}").getJSONObject("plugindata").getJSONObject("data")
                .getJSONArray("participants");
        for (int i = 0; i < people.length(); i++) {
            if (uid.equals(people.getJSONObject(i).getString("display"))) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void groupVoiceCallJoinsTheRoomShowsWhoComesAndHangingUpLeavesIt() throws Exception {
        // Janus is started only by this test; the after-class method stops it.
        JanusHost.start(new File("target/janus-test"));
        MainActivity main = logInToMainOverXmpp();
        final List<Message> got = inbox(bob);
        ArrayList<com.synetix.joywok.data.JMUser> picked = new ArrayList<com.synetix.joywok.data.JMUser>();
        String[][] people = {{"u2", "Bob Li"}, {"u3", "Carol Zhang"}};
        for (String[] p : people) {
            picked.add(pickedUser(p[0], p[1]));
        }
        // The people picked for a group voice call come back under GET_GROUP_VOICE_USERS and open
        // the group voice screen.
        main.onActivityResult(MainActivity.GET_GROUP_VOICE_USERS, android.app.Activity.RESULT_OK,
                new Intent().putExtra("SelectedUsers", picked));
        Intent call = nextStarted(5000);
        assertEquals(VoiceGroupChatActivity.class.getName(), call.getComponent().getClassName());
        // The call is named after a group chat room JID, the room both sides use.
        String room = call.getStringExtra("org.appspot.apprtc.ROOMNAME");
        assertTrue(JWChatTool.isGroupChatJID(room));

        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        try {
            callScreen = Robolectric.buildActivity(VoiceGroupChatActivity.class, call).setup();
            final VoiceGroupChatActivity voice = (VoiceGroupChatActivity) callScreen.get();
            waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return callInvite(got) != null; // besides the room's own invitation
                }
            }, 10000);
            org.json.JSONObject videochat = new org.json.JSONObject(callInvite(got).getJson()).getJSONObject("videochat");
            assertEquals("audioinvite", videochat.getString("action"));
            assertEquals(room, videochat.getString("roomid"));

            // bob's client joins the room that the gateway made for the group, as the app does
            final long number = new org.json.JSONObject(new Scanner(new URL(Config.HOST_NAME + "/gateway/room?jw_id="
                    + room.replace("@" + Config.IM_CONFERENCE, "")).openStream(), "UTF-8").useDelimiter("\\A").next())
                    .getJSONObject("message").getLong("room");
            // A janus session is created first and the AudioBridge plugin attached to it; the
            // handle path joins the two ids with a slash.
            String session = janus("", "{\"janus\":\"create\",\"transaction\":\"s\"}").getJSONObject("data").getString("id");
            final String handle = session + "/" + janus(session, "{\"janus\":\"attach\",\"transaction\":\"a\","
                    + "\"plugin\":\"janus.plugin.audiobridge\"}").getJSONObject("data").getString("id");
            // u2 joins only once u1 is listed in the room, so the screen sees u2 arrive after its
            // own join.
            waitFor(new Callable<Boolean>() {
                public Boolean call() throws Exception {
                    return inRoom(handle, number, "u1");
                }
            }, 10000);
            // u2 joins under the display name u2, the uid the screen maps to a tile.
            janus(handle, "{\"janus\":\"message\",\"transaction\":\"j\",\"body\":{\"request\":\"join\",\"room\":"
                    + number + ",\"display\":\"u2\"}}");
            final RecyclerView grid = (RecyclerView) voice.findViewById(R.id.recyclerView);
            waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    // Two tiles, one per person picked; u2's tile hides its waiting icon once u2
                    // is in the room, while u3, who never joins, keeps it.
                    return grid.getChildCount() == 2 && grid.getChildAt(0).findViewById(R.id.iv_status).getVisibility()
                            == android.view.View.GONE; // bob's tile no longer waits
                }
            }, 10000);
            assertEquals("Bob Li", ((TextView) grid.getChildAt(0).findViewById(R.id.text)).getText().toString());
            assertEquals(android.view.View.VISIBLE, grid.getChildAt(1).findViewById(R.id.iv_status).getVisibility());
            // The call counter is shown as soon as someone else has joined.
            assertEquals(android.view.View.VISIBLE, voice.findViewById(R.id.textViewCounter).getVisibility());
            final android.media.AudioManager audio = (android.media.AudioManager) voice.getSystemService(android.content.Context.AUDIO_SERVICE);
            waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return audio.isSpeakerphoneOn(); // the call's audio is on: the gateway answered its offer
                }
            }, 20000);

            // Hanging up must both finish the screen and take u1 out of the gateway room.
            voice.findViewById(R.id.imageViewHangup).performClick();
            waitFor(new Callable<Boolean>() {
                public Boolean call() throws Exception {
                    return voice.isFinishing() && !inRoom(handle, number, "u1");
                }
            }, 10000);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before); // the call screen installs its own for the process
        }
    }
}
