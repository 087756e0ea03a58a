/*
 * Drives the account screens the way a user would under Robolectric, then checks the outcome in
 * the views, in Preferences, or in the shared backend store reached through server.store() and
 * AccountApi. Most tests open a screen through the one before it: they click the link, take the
 * intent it started with nextStarted, and start that intent, so each screen gets the extras its
 * caller really passes. Replies arrive after the click returns, so results are polled with
 * waitFor. Where nothing is meant to happen, idle runs the main looper for a fixed time instead.
 * Static state shared across tests is put back after use: Alice's password, Config.HOST_NAME, the
 * client version record and Config.PRINT_NET_LOG.
 */
package com.synetix.joywok.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.synetix.joywok.AboutActivity;
import com.synetix.joywok.AppSettingActivity;
import com.synetix.joywok.AppTest;
import com.synetix.joywok.ReadOnlyProvider;
import com.synetix.joywok.BusinessAppActivity2;
import com.synetix.joywok.CreateNetworkActivity;
import com.synetix.joywok.DataEditActivity;
import com.synetix.joywok.ForgotPasswordActivity;
import com.synetix.joywok.InviteActivity;
import com.synetix.joywok.LocalInviteActivity;
import com.synetix.joywok.LoginActivity;
import com.synetix.joywok.MainActivity;
import com.synetix.joywok.R;
import com.synetix.joywok.RegisterActivity;
import com.synetix.joywok.RevisePasswordActivity;
import com.synetix.joywok.SelectPicActivity;
import com.synetix.joywok.WebViewActivity;
import com.synetix.joywok.contact.AccountActivity;
import com.synetix.joywok.cfg.Config;
import com.synetix.joywok.dao.Preferences;
import com.synetix.joywok.data.JMUser;
import com.synetix.joywok.http.JWDataHelper;
import com.synetix.joywok.image.ImagePickerActivity;
import com.synetix.joywok.tools.logcollector.capture.LogFileStorage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.concurrent.Callable;

import backend.AccountApi;

/** Sign-up, passwords, networks, invitations, business apps, the web view, settings and crash logs. */
public class AccountAreaJobsTest extends AppTest {

    /**
     * A fresh AccountApi view over the shared store on each call. It is how the tests read the
     * recorded sign-up mails, reset mails, invitations and crash logs.
     */
    private static AccountApi api() {
        return AccountApi.of(server.store());
    }

    /**
     * Null only when no toast has been shown. When the toast's view is a TextView its own text is
     * read; any other view falls back to the text ShadowToast recorded.
     */
    private static String toastText() {
        if (ShadowToast.getLatestToast() == null) {
            return null;
        }
        View view = ShadowToast.getLatestToast().getView();
        return (view instanceof TextView) ? ((TextView) view).getText().toString() : ShadowToast.getTextOfLatestToast();
    }

    /**
     * Polls for up to 10 s. With no toast, text.equals(null) is false, so a missing toast counts
     * as not yet, never as a match.
     */
    private static void waitForToast(final String text) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return text.equals(toastText());
            }
        }, 10000);
    }

    /**
     * Both checks are needed. A dialog that is not an AlertDialog, such as a waiting dialog, or an
     * earlier one already dismissed, must not end the wait. The dialog returned is whichever is
     * latest once the condition holds.
     */
    private static AlertDialog waitForDialog() throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing();
            }
        }, 10000);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Returns null for a dialog with no message view, such as a list dialog. Callers compare it
     * with equals, so null never matches a message.
     */
    private static String dialogMessage(AlertDialog dialog) {
        TextView message = (TextView) dialog.findViewById(android.R.id.message);
        return (message == null) ? null : message.getText().toString();
    }

    /**
     * Advances the main looper by 500 ms of virtual time, running posted and delayed work due in
     * that window. It is used where the assertion is that something did not happen, so there is no
     * condition to poll for.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /**
     * Sets the text in one step, with no key events, but text watchers on the field still run. The
     * network-address filter relies on this when "partner circle!" comes back as "partnercircle".
     */
    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    // ---------------------------------------------------------------- A3 sign up, A4 forgotten password

    private static RegisterActivity openSignUp() throws Exception {
        // Sign-up is reached only through the login screen's link, so the intent taken from
        // nextStarted is the one the login screen built.
        LoginActivity login = start(LoginActivity.class, null);
        login.findViewById(R.id.new_user_registration).performClick();
        return start(RegisterActivity.class, nextStarted(5000));
    }

    @Test
    public void signUpByEmailSendsTheLinkAndShowsTheMailPage() throws Exception {
        // Entering an address and tapping the button first shows a confirmation dialog; the mail
        // goes out only after its positive button.
        RegisterActivity register = openSignUp();
        type(register, R.id.et_email, "new.person@example.org");
        register.findViewById(R.id.tv_login).performClick();
        waitForDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The wait happens in two stages. First the server records the mail. Then the screen swaps
        // to the page that holds tv_email, and findViewById returns null until that page is shown.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return api().signUpMails().contains("new.person@example.org");
            }
        }, 10000);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return register.findViewById(R.id.tv_email) != null;
            }
        }, 5000);
        assertEquals("new.person@example.org", ((TextView) register.findViewById(R.id.tv_email)).getText().toString());
    }

    @Test
    public void signUpWithATakenEmailOrABadAddressSendsNothing() throws Exception {
        // Covers two cases: an address already registered to Bob, then one that is not an e-mail
        // address at all.
        final RegisterActivity register = openSignUp();
        type(register, R.id.et_email, "bob.li@northwind.test");
        register.findViewById(R.id.tv_login).performClick();
        waitForDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The dialog is dismissed so that the later check on the latest dialog only passes if the
        // bad address raised no new dialog.
        waitForDialogSaying(register.getString(R.string.email_registered)).dismiss();

        type(register, R.id.et_email, "not-an-address");
        register.findViewById(R.id.tv_login).performClick();
        // Nothing is expected here, so the looper just runs for a fixed time and the assertions
        // check that no confirmation is showing, no mail was recorded and the mail page never
        // appeared.
        idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(api().signUpMails().contains("bob.li@northwind.test"));
        assertNull(register.findViewById(R.id.tv_email));
    }

    /**
     * Matching on the message as well keeps the earlier confirmation dialog, which is still the
     * latest for a moment, from ending the wait.
     */
    private static AlertDialog waitForDialogSaying(final String message) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                android.app.Dialog d = ShadowDialog.getLatestDialog();
                return d instanceof AlertDialog && d.isShowing() && message.equals(dialogMessage((AlertDialog) d));
            }
        }, 10000);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static ForgotPasswordActivity openForgotPassword() throws Exception {
        // The same pattern as sign-up: the login screen's link starts the forgot-password screen.
        LoginActivity login = start(LoginActivity.class, null);
        login.findViewById(R.id.forgot_password).performClick();
        return start(ForgotPasswordActivity.class, nextStarted(5000));
    }

    @Test
    public void forgottenPasswordMailGoesOnlyToAKnownAddress() throws Exception {
        final ForgotPasswordActivity forgot = openForgotPassword();
        type(forgot, R.id.et_email, "nobody@northwind.test");
        forgot.findViewById(R.id.tv_login).performClick();
        // An unknown address is answered with the dialog built from email_send_error_80002, and
        // the store holds no reset mail for it.
        waitForDialogSaying(forgot.getString(R.string.email_send_error_80002)).dismiss();
        assertFalse(api().resetMails().contains("nobody@northwind.test"));

        // Same screen, second try: a known address moves to the page showing tv_email, and the
        // reset mail is recorded.
        type(forgot, R.id.et_email, "carol.zhang@northwind.test");
        forgot.findViewById(R.id.tv_login).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return forgot.findViewById(R.id.tv_email) != null;
            }
        }, 10000);
        assertTrue(api().resetMails().contains("carol.zhang@northwind.test"));
        assertEquals("carol.zhang@northwind.test", ((TextView) forgot.findViewById(R.id.tv_email)).getText().toString());
    }

    // ---------------------------------------------------------------- A7 change password, I4 own profile

    private static DataEditActivity openAccountInfo() throws Exception {
        // Logs Alice in to the main screen, then follows settings to account info, as the app's
        // own navigation does.
        logInToMain();
        AppSettingActivity settings = start(AppSettingActivity.class, null);
        settings.findViewById(R.id.tv_account_info).performClick();
        return start(DataEditActivity.class, nextStarted(5000));
    }

    private static RevisePasswordActivity openChangePassword() throws Exception {
        // The change-password screen is opened from account info, so it sits on the same logged-in
        // session.
        DataEditActivity edit = openAccountInfo();
        edit.findViewById(R.id.account_tv_password).performClick();
        return start(RevisePasswordActivity.class, nextStarted(5000));
    }

    @Test
    public void accountInfoShowsTheProfileTheServerHolds() throws Exception {
        final DataEditActivity edit = openAccountInfo();
        // The profile is filled in after the server replies. The wait is on the email, and
        // department and mobile are then asserted with no wait, so they must already be set once
        // the email shows.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "alice.wong@northwind.test".equals(((TextView) edit.findViewById(R.id.account_tv_email)).getText().toString());
            }
        }, 10000);
        assertEquals("Product", ((TextView) edit.findViewById(R.id.account_tv_department)).getText().toString());
        assertEquals("13800000001", ((TextView) edit.findViewById(R.id.account_tv_mobile)).getText().toString());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // pictures are written as the start writes them
    public void pickedAvatarGoesToTheSquarePreviewThatUploadsIt() throws Exception {
        DataEditActivity edit = openAccountInfo();
        // The avatar row opens a pick sheet; its gallery button must start ImagePickerActivity
        // asking for a square crop.
        edit.findViewById(R.id.account_layout_avatar).performClick();
        Intent sheetIntent = nextStarted(5000);
        SelectPicActivity sheet = start(SelectPicActivity.class, sheetIntent);
        sheet.findViewById(R.id.btn_pick_photo).performClick();
        Intent picker = nextStarted(5000);
        assertEquals(ImagePickerActivity.class.getName(), picker.getComponent().getClassName());
        assertEquals(1, picker.getIntExtra("intent_type", 0)); // 1: crop to a square

        // the picker leaves its cropped square in ImagePickerActivity.bitmap (camera and gallery
        // are the device's)
        Bitmap square = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888);
        // The picker's output is passed through this static field, not through the result intent.
        // It must be set before the result is delivered, or the sheet has no picture to pass on.
        ImagePickerActivity.bitmap = square;
        // The picker's result goes to the sheet, which finishes; the sheet's own result intent is
        // then handed to account info by hand, as the framework would.
        shadowOf(sheet).receiveResult(picker, Activity.RESULT_OK, new Intent());
        assertTrue(sheet.isFinishing());
        shadowOf(edit).receiveResult(sheetIntent, Activity.RESULT_OK, shadowOf(sheet).getResultIntent());

        // Account info answers the sheet by starting the square preview with picPath "head"; the
        // setting_head button text shows it will upload an avatar.
        Intent preview = nextStarted(5000);
        assertEquals("head", preview.getStringExtra("picPath"));
        SelectPicActivity upload = start(SelectPicActivity.class, preview);
        assertEquals(View.VISIBLE, upload.findViewById(R.id.imageViewSquare).getVisibility());
        assertEquals(upload.getString(R.string.setting_head), ((Button) upload.findViewById(R.id.uploadImage)).getText().toString());

        upload.findViewById(R.id.uploadImage).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The upload is done when the server's avatar_l for u1 points at an uploaded file
                // under /api2/files/data/.
                return server.store().userJson("u1").getAsJsonObject("avatar").get("avatar_l").getAsString().startsWith("/api2/files/data/");
            }
        }, 10000);

        // with the server out of reach the waiting dialog goes, and the preview stays for another try
        SelectPicActivity again = start(SelectPicActivity.class, preview);
        // Binding to port 0 gets a free port from the system. Closing the socket at once leaves
        // nothing listening there, so requests to that host are refused rather than left hanging.
        java.net.ServerSocket free = new java.net.ServerSocket(0);
        free.close();
        String host = Config.HOST_NAME;
        Config.HOST_NAME = "http://127.0.0.1:" + free.getLocalPort();
        try {
            again.findViewById(R.id.uploadImage).performClick();
            // Read right after the click: the waiting dialog the upload opens is then the latest
            // one.
            final android.app.Dialog waiting = ShadowDialog.getLatestDialog();
            assertTrue(waiting.isShowing());
            waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return !waiting.isShowing();
                }
            }, 10000);
        } finally {
            // Restored in finally so that a failed wait cannot leave later tests pointed at the
            // dead port.
            Config.HOST_NAME = host;
        }
        // On failure the preview screen stays open for another try.
        assertFalse(again.isFinishing());
    }

    @Test
    public void changedPasswordIsStoredAndSavedForTheNextLogin() throws Exception {
        final RevisePasswordActivity revise = openChangePassword();
        try {
            type(revise, R.id.et_old_passowrd, "alice123");
            type(revise, R.id.et_new_password, "alice456");
            type(revise, R.id.et_new_passowrd2, "alice456");
            // Saving is a menu action, not a button, so it is triggered through the shadow's
            // clickMenuItem.
            shadowOf(revise).clickMenuItem(R.id.itemOK);
            waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return revise.isFinishing();
                }
            }, 10000);

            // Success is checked in three places: the screen's result code, a server login with
            // the new password, and the password Preferences keeps for the next login.
            assertEquals(Activity.RESULT_OK, shadowOf(revise).getResultCode());
            assertNotNull(server.store().login("alice.wong", "alice456"));
            assertEquals("alice456", Preferences.loadPassword());
        } finally {
            resetAlicePassword(); // the seed password, for the other tests
        }
    }

    /**
     * The store's user method is looked up with getDeclaredMethod and made accessible, so the call
     * works whatever its visibility. The returned JsonObject is changed in place, which puts
     * Alice's seed password back in the live store.
     */
    private static void resetAlicePassword() throws Exception {
        java.lang.reflect.Method user = server.store().getClass().getDeclaredMethod("user", String.class);
        user.setAccessible(true);
        ((JsonObject) user.invoke(server.store(), "u1")).addProperty("password", "alice123");
    }

    @Test
    public void wrongOldPasswordIsRefusedAndMarked() throws Exception {
        final RevisePasswordActivity revise = openChangePassword();
        // With a wrong old password, the screen shows a change_error toast, writes
        // oldpassword_error into tv_msg, stays open, and leaves both the saved and the server
        // password unchanged.
        type(revise, R.id.et_old_passowrd, "guessing1");
        type(revise, R.id.et_new_password, "alice789");
        type(revise, R.id.et_new_passowrd2, "alice789");
        shadowOf(revise).clickMenuItem(R.id.itemOK);

        waitForToast(revise.getString(R.string.change_error));
        assertEquals(revise.getString(R.string.oldpassword_error), ((TextView) revise.findViewById(R.id.tv_msg)).getText().toString());
        assertFalse(revise.isFinishing());
        assertEquals("alice123", Preferences.loadPassword());
        assertNotNull(server.store().login("alice.wong", "alice123"));
    }

    // ---------------------------------------------------------------- A8 switch network, A9 networks

    /** David, who is also in the external network d2 he made (seed-account.json), on the main screen. */
    /** Logs david in and opens the main screen, once its drawer has its user info (which sets the network). */
    private static MainActivity logInAsDavid() throws Exception {
        Intent intent = logIn(start(LoginActivity.class, null), "david.chen", "david123");
        final MainActivity main = start(MainActivity.class, intent);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Scans every attached fragment for a LeftMenuFragment whose isData flag is set.
                // Until then the drawer has no user info and the current network is not set yet.
                for (android.support.v4.app.Fragment f : main.getSupportFragmentManager().getFragments()) {
                    if (f instanceof com.synetix.joywok.LeftMenuFragment && ((com.synetix.joywok.LeftMenuFragment) f).isData) {
                        return true;
                    }
                }
                return false;
            }
        }, 10000);
        return main;
    }

    @Test
    public void pickingAnotherNetworkInTheDrawerMakesItCurrent() throws Exception {
        MainActivity main = logInAsDavid();
        // Waits until the drawer lists at least two networks; David's first is d1 and the second
        // is the external d2.
        final ListView list = (ListView) main.findViewById(R.id.listDrawer);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter() != null && list.getAdapter().getCount() > 1;
            }
        }, 10000);
        assertEquals("d1", JWDataHelper.shareDataHelper().getCurrentDomain().id);

        // The clicked row's view is built fresh by the adapter. The switch is checked straight
        // after the click with no wait, so it takes effect at once.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 0);

        assertEquals("d2", JWDataHelper.shareDataHelper().getCurrentDomain().id);
        assertEquals("Design Guild", ((TextView) main.findViewById(R.id.tv_network)).getText().toString());

        // this network has no app accounts: their list hands over to the applications page once, also on
        // a second visit, which starts from the reply kept of the first
        for (int visit = 0; visit < 2; visit++) {
            Intent apps = new Intent(RuntimeEnvironment.getApplication(), AccountActivity.class);
            apps.putExtra(AccountActivity.ACCOUNT_TYPE, AccountActivity.APP_ACCOUNT);
            start(AccountActivity.class, apps);
            // A one-element array, because the anonymous Callable can only capture final locals
            // but has to add to the count.
            final int[] pages = new int[1];
            final long until = System.currentTimeMillis() + 2000;
            waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    Intent next;
                    // Drains every activity started so far, counting only WebViewActivity starts.
                    // Other starts are thrown away so they cannot spill into the next visit.
                    while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                        pages[0] += WebViewActivity.class.getName().equals(next.getComponent().getClassName()) ? 1 : 0;
                    }
                    // Returns true only once 2 s have passed, inside waitFor's 5 s limit. The
                    // whole window is therefore watched, and a second hand-over fails the count
                    // just as none would.
                    return System.currentTimeMillis() > until;
                }
            }, 5000);
            assertEquals(1, pages[0]);
        }
    }

    private static void clickOk(Activity activity) {
        // The OK button of the create and edit network screens.
        activity.findViewById(R.id.buttonOK).performClick();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // pictures are written as the start writes them
    public void newNetworkIsCreatedAndBecomesCurrent() throws Exception {
        MainActivity main = logInAsDavid();
        // The drawer's create-network button starts the editor; its intent is kept so the editor's
        // result can be delivered back to main later.
        main.findViewById(R.id.create_network_bottom).performClick();
        Intent intent = nextStarted(5000);
        final CreateNetworkActivity create = start(CreateNetworkActivity.class, intent);
        type(create, R.id.et_network_name, "Partner Circle");
        type(create, R.id.et_network_url, "partner circle!");
        assertEquals("partnercircle", ((EditText) create.findViewById(R.id.et_network_url)).getText().toString());
        create.findViewById(R.id.rl_setnetwork_logo).performClick();
        Intent sheet = nextStarted(5000);
        // A 120×120 square stands in for the picker's crop. The result is delivered straight to
        // the create screen, skipping the pick sheet it started.
        ImagePickerActivity.bitmap = Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888); // the picker's cropped square
        shadowOf(create).receiveResult(sheet, Activity.RESULT_OK, new Intent());

        clickOk(create);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return create.isFinishing();
            }
        }, 10000);

        // Any one of u4's networks may match. It needs the typed address and a logo that was
        // uploaded, under /api2/files/data/.
        boolean stored = false;
        for (JsonElement d : server.store().domainsJson("u4")) {
            stored |= "partnercircle".equals(d.getAsJsonObject().get("domain").getAsString())
                    && d.getAsJsonObject().get("logo").getAsString().startsWith("/api2/files/data/");
        }
        assertTrue(stored);
        // Main applies the new network only when it receives the create screen's result. Only
        // after that are the current domain and the drawer title checked.
        shadowOf(main).receiveResult(intent, Activity.RESULT_OK, shadowOf(create).getResultIntent());
        assertEquals("Partner Circle", JWDataHelper.shareDataHelper().getCurrentDomain().name);
        assertEquals("Partner Circle", ((TextView) main.findViewById(R.id.tv_network)).getText().toString());
    }

    @Test
    public void networkWithATakenAddressIsNotCreated() throws Exception {
        logInAsDavid();
        final CreateNetworkActivity create = start(CreateNetworkActivity.class, null);
        type(create, R.id.et_network_name, "Another Guild");
        // "design-guild" is already d2's address, as the network-edit test shows, so the server
        // must refuse it.
        type(create, R.id.et_network_url, "design-guild");
        int before = server.store().domainsJson("u4").size();

        clickOk(create);
        // Two idle periods, 1 s of looper time in all, with no condition to wait on. Then the
        // screen must still be open and u4's network count unchanged.
        idle();
        idle();

        assertFalse(create.isFinishing());
        assertEquals(before, server.store().domainsJson("u4").size());
    }

    @Test
    public void ownNetworkIsEditedFromTheMineCard() throws Exception {
        MainActivity main = logInAsDavid();
        // Makes d2 current if David's user holds it; with no match the current network stays as it
        // was.
        for (com.synetix.joywok.data.JMDomain d : JWDataHelper.shareDataHelper().getUser().domain) {
            if ("d2".equals(d.id)) {
                JWDataHelper.shareDataHelper().setCurrentDomain(d);
            }
        }
        main.findViewById(R.id.textViewMine).performClick();
        // The Mine card's click is followed by starting the editor directly, with
        // EDIT_NETWORK_DATA set so it loads the current network instead of a blank form.
        Intent intent = new Intent(main, CreateNetworkActivity.class);
        intent.putExtra(CreateNetworkActivity.EDIT_NETWORK_DATA, true);
        final CreateNetworkActivity edit = start(CreateNetworkActivity.class, intent);
        final EditText description = (EditText) edit.findViewById(R.id.et_description);
        // The description arrives with the loaded network, so a non-empty field means the form is
        // filled and safe to edit.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return description.getText().length() > 0;
            }
        }, 10000);
        assertEquals("design-guild", ((EditText) edit.findViewById(R.id.et_network_url)).getText().toString());

        description.setText("Design talk, now with partners and clients.");
        clickOk(edit);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return edit.isFinishing();
            }
        }, 10000);

        assertEquals("Design talk, now with partners and clients.",
                server.store().domainJson("d2", "u4").get("descr").getAsString());
    }

    // ---------------------------------------------------------------- A10 invitations

    private static InviteActivity openInvite(MainActivity main) throws Exception {
        // Ready once the suffix spinner has at least one entry; until then a bare name could not
        // be completed to an address.
        final InviteActivity invite = start(InviteActivity.class, new Intent(main, InviteActivity.class));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                Spinner s = (Spinner) invite.findViewById(R.id.spinner);
                return s.getAdapter() != null && s.getAdapter().getCount() > 0;
            }
        }, 10000);
        return invite;
    }

    @Test
    public void colleagueIsInvitedByEmailWithTheCompanySuffix() throws Exception {
        InviteActivity invite = openInvite(logInToMain());
        assertEquals("@northwind.test", ((Spinner) invite.findViewById(R.id.spinner)).getSelectedItem());
        type(invite, R.id.edit_text, "new.hire");
        invite.findViewById(R.id.bt_send).performClick();
        waitForDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        waitForToast(invite.getString(R.string.invite_sucess));
        boolean sent = false;
        // The invite counts only if it has that email, the current network d1 and the inviter u1.
        for (JsonObject o : api().invites()) {
            sent |= o.has("email") && "new.hire@northwind.test".equals(o.get("email").getAsString())
                    && "d1".equals(o.get("domain").getAsString()) && "u1".equals(o.get("by").getAsString());
        }
        assertTrue(sent);
    }

    @Test
    public void outsideTheCompanyAPhoneNumberIsInvitedBySmsWithTheServersText() throws Exception {
        MainActivity main = logInAsDavid();
        for (com.synetix.joywok.data.JMDomain d : JWDataHelper.shareDataHelper().getUser().domain) {
            if ("d2".equals(d.id)) {
                JWDataHelper.shareDataHelper().setCurrentDomain(d);
            }
        }
        InviteActivity invite = start(InviteActivity.class, new Intent(main, InviteActivity.class));
        // Spaces in the typed number are dropped: "139 0000 1111" goes to the SMS app and to the
        // server as 13900001111.
        type(invite, R.id.edit_text, "139 0000 1111");
        invite.findViewById(R.id.bt_send).performClick();
        waitForDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        Intent sms = nextStarted(10000);
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:13900001111", sms.getDataString());
        assertTrue(sms.getStringExtra("sms_body").contains("Design Guild"));
        // The newest invite is the last in the list; it must name the mobile and d2, the network
        // current when it was sent.
        JsonObject sent = api().invites().get(api().invites().size() - 1);
        assertEquals("13900001111", sent.get("mobile").getAsString());
        assertEquals("d2", sent.get("domain").getAsString());
    }

    /** The device's address book: two contacts with an e-mail address each. */
    public static class DeviceContacts extends ReadOnlyProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[] {
                    ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.CommonDataKinds.Email.DATA1 });
            cursor.addRow(new Object[] { "Erin Wu", "erin.wu@northwind.test" });
            cursor.addRow(new Object[] { "Frank Ho", "frank.ho@elsewhere.example" });
            return cursor;
        }
    }

    @Test
    public void deviceContactWithTheCompanySuffixIsInvitedByEmail() throws Exception {
        // Registered under the contacts authority before the invite screens open, so their queries
        // reach these two rows.
        Robolectric.setupContentProvider(DeviceContacts.class, ContactsContract.AUTHORITY);
        InviteActivity invite = openInvite(logInToMain());
        invite.findViewById(R.id.local_invite).performClick();
        LocalInviteActivity local = start(LocalInviteActivity.class, nextStarted(5000));
        ListView list = (ListView) local.findViewById(R.id.listViewContact);
        int erin = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            String email = ((JMUser) list.getAdapter().getItem(i)).email;
            assertFalse(email.endsWith("elsewhere.example")); // only colleagues' addresses are offered
            // erin moves only on a match, so it stays -1 when Erin is not offered and the next
            // assertion fails.
            erin = "erin.wu@northwind.test".equals(email) ? i : erin;
        }
        assertTrue(erin >= 0);

        list.performItemClick(list.getAdapter().getView(erin, null, list), erin, 0);
        local.findViewById(R.id.bt_send).performClick();

        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                for (JsonObject o : api().invites()) {
                    if (o.has("email") && "erin.wu@northwind.test".equals(o.get("email").getAsString())) {
                        return true;
                    }
                }
                return false;
            }
        }, 10000);
    }

    // ---------------------------------------------------------------- H1 business apps, H2 web view

    @Test
    public void businessAppOpensItsPageForTheUser() throws Exception {
        logInToMain();
        BusinessAppActivity2 apps = start(BusinessAppActivity2.class, null);
        final GridView grid = (GridView) apps.findViewById(R.id.gridview);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return grid.getAdapter().getCount() > 0;
            }
        }, 10000);
        // A row view built fresh with no convertView. The checks are its label, and its icon once
        // the image has loaded.
        View item = grid.getAdapter().getView(0, null, grid);
        assertEquals("Leave requests", ((TextView) item.findViewById(R.id.textview)).getText().toString());
        final ImageView logo = (ImageView) item.findViewById(R.id.icon);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return logo.getDrawable() instanceof BitmapDrawable
                        && ((BitmapDrawable) logo.getDrawable()).getBitmap().getPixel(0, 0) == 0xFF34495E; // the app's colour
            }
        }, 10000);

        grid.performItemClick(item, 0, 0);

        Intent web = nextStarted(5000);
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        // The page to open carries the user's id u1 in its query, and JavaScript is enabled for
        // it.
        assertEquals("http://apps.northwind.test/leave?uid=u1", web.getStringExtra(WebViewActivity.URL));
        assertTrue(web.getBooleanExtra(WebViewActivity.ENABLE_JAVA, false));
    }

    @Test
    public void webPageGetsTheSessionAndItsBridgeOpensLinksOnTheSameHost() throws Exception {
        logInToMain();
        String page = "http://apps.northwind.test/leave?uid=u1"; // a business app's page
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class);
        intent.putExtra(WebViewActivity.URL, page);
        intent.putExtra(WebViewActivity.ENABLE_JAVA, true);
        WebViewActivity web = start(WebViewActivity.class, intent);
        WebView view = (WebView) web.findViewById(R.id.webview);
        assertEquals(page, shadowOf(view).getLastLoadedUrl());
        String token = Preferences.getString(Preferences.KEY.TOKEN, "");
        // The web view's cookie store holds the login token as PHPSESSID for the page's host, so
        // the page sees the app's session.
        assertTrue(CookieManager.getInstance().getCookie("apps.northwind.test").contains("PHPSESSID=" + token));

        // The page's JavaScript bridge is the object registered under JOYWOK_MOBILE_APP. Its
        // methods are called by reflection here, as the page would call them.
        Object bridge = shadowOf(view).getJavascriptInterface(WebViewActivity.JOYWOK_MOBILE_APP);
        Method push = bridge.getClass().getMethod("pushWebView", String.class);
        push.setAccessible(true);
        push.invoke(bridge, "/leave/new");
        Intent next = nextStarted(5000);
        assertEquals("http://apps.northwind.test/leave/new", next.getStringExtra(WebViewActivity.URL));

        // a telephone link of the page opens the dialer with its number; the user places the call
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "tel:13800000002");
        Intent dial = nextStarted(5000);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:13800000002", dial.getDataString());

        Method rightItem = bridge.getClass().getMethod("setRightItem", int.class, String.class);
        rightItem.setAccessible(true);
        // Sets a right-hand menu item. The idle lets the menu rebuild before the filter item is
        // clicked, and the click then runs the given script as a javascript: URL.
        rightItem.invoke(bridge, 2, "filterList()");
        idle();
        shadowOf(web).clickMenuItem(R.id.action_filter);
        assertEquals("javascript:filterList()", shadowOf(view).getLastLoadedUrl());

        Method close = bridge.getClass().getMethod("closeWebView");
        close.setAccessible(true);
        // The bridge's close call finishes the web screen.
        close.invoke(bridge);
        assertTrue(web.isFinishing());
    }

    // ---------------------------------------------------------------- I1 settings, I2 update, I3 about

    @Test
    public void settingsSwitchesAreSavedAndClearCacheEmptiesTheCache() throws Exception {
        logInToMain();
        final JWDataHelper helper = JWDataHelper.shareDataHelper();
        // Waits until the user info is cached, so that the later wait for its removal shows the
        // cache was really cleared.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return helper.getJWDataCache("/api2/users/userinfo?id=u1") != null;
            }
        }, 10000);
        AppSettingActivity settings = start(AppSettingActivity.class, null);
        assertTrue(((CompoundButton) settings.findViewById(R.id.sw_notice)).isChecked());

        ((CompoundButton) settings.findViewById(R.id.sw_notice)).toggle();
        ((CompoundButton) settings.findViewById(R.id.sw_shake)).toggle();
        // Both switches are saved as they are toggled. A second settings screen reads the saved
        // notice switch back as off.
        assertFalse(Preferences.getBoolean(Preferences.KEY.NOTIFY, true));
        assertFalse(Preferences.getBoolean(Preferences.KEY.VIBRATE, true));
        AppSettingActivity again = start(AppSettingActivity.class, null);
        assertFalse(((CompoundButton) again.findViewById(R.id.sw_notice)).isChecked());

        // The clear-cache row asks for confirmation. The cached user info disappears only after
        // the positive button, and then the cleared toast appears.
        again.findViewById(R.id.tv_spanner).performClick();
        waitForDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return helper.getJWDataCache("/api2/users/userinfo?id=u1") == null;
            }
        }, 10000);
        waitForToast(again.getString(R.string.setting_cleared_cache));
    }

    @Test
    public void lookUpOffersANewerVersionOrSaysThisIsTheLatest() throws Exception {
        logInToMain();
        AppSettingActivity settings = start(AppSettingActivity.class, null);
        settings.findViewById(R.id.tv_lookup).performClick();
        waitForToast(settings.getString(R.string.latest_edition));

        JsonObject client = server.store().client();
        // Changes to the server's client record are made while holding the store's lock, because
        // the server reads it while replying.
        synchronized (server.store()) {
            client.addProperty("clientVersion", "1.0.2");
            client.addProperty("lastVersionDescription", "Faster stream.");
        }
        try {
            settings.findViewById(R.id.tv_lookup).performClick();
            AlertDialog offer = waitForDialog();
            assertEquals("Faster stream.", dialogMessage(offer));
            // "upgrade" hands the link to the DownloadManager, whose folder rule on this SDK
            // refuses the app's folder: the test stops at the offer
            assertNotNull(offer.getButton(DialogInterface.BUTTON_POSITIVE));
            offer.dismiss();

            // versions compare segment by segment: 0.9.10 is older than 1.0.0
            synchronized (server.store()) {
                client.addProperty("clientVersion", "0.9.10");
            }
            // Resetting the toasts stops the toast from the first look-up from satisfying this
            // wait.
            ShadowToast.reset();
            settings.findViewById(R.id.tv_lookup).performClick();
            waitForToast(settings.getString(R.string.latest_edition));
        } finally {
            synchronized (server.store()) {
                // The seed version and description are put back even if an assertion failed, for
                // the other tests.
                client.addProperty("clientVersion", "1.0.0");
                client.addProperty("lastVersionDescription", "First release.");
            }
        }
    }

    /** The page the web view loads from this address. */
    private static String page(String address) throws Exception {
        // With \A as the delimiter, the whole stream is read as one token. An empty body would
        // make next() throw instead of returning an empty string.
        java.util.Scanner in = new java.util.Scanner(new java.net.URL(address).openStream(), "UTF-8").useDelimiter("\\A");
        try {
            return in.next();
        } finally {
            in.close();
        }
    }

    @Test
    public void aboutOpensTheTermsOnTheHostAndSevenTapsToggleNetLogs() throws Exception {
        AboutActivity about = start(AboutActivity.class, null);
        about.findViewById(R.id.tv_protocol).performClick();
        Intent web = nextStarted(5000);
        // The terms page's address is built on Config.HOST_NAME with type=ios, and is fetched here
        // to check what it serves.
        assertEquals(Config.HOST_NAME + "/protocol?type=ios", web.getStringExtra(WebViewActivity.URL));
        assertTrue(page(web.getStringExtra(WebViewActivity.URL)).contains("Terms of service"));
        about.findViewById(R.id.tv_policy).performClick();
        assertTrue(page(nextStarted(5000).getStringExtra(WebViewActivity.URL)).contains("Privacy policy"));

        boolean netLog = Config.PRINT_NET_LOG;
        View debug = about.findViewById(R.id.debug_view01);
        // Six taps leave the net-log flag unchanged; the seventh flips it. The flag is then put
        // back for later tests.
        for (int i = 0; i < 6; i++) {
            debug.performClick();
        }
        assertEquals(netLog, Config.PRINT_NET_LOG);
        debug.performClick();
        assertEquals(!netLog, Config.PRINT_NET_LOG);
        Config.PRINT_NET_LOG = netLog;
    }

    // ---------------------------------------------------------------- I6 crash logs

    @Test
    public void savedCrashLogIsUploadedWhenTheMainScreenStarts() throws Exception {
        Intent main = logIn(start(LoginActivity.class, null), "alice.wong", "alice123");
        // The crash log is written after login but before the main screen starts, so main finds it
        // on start.
        final File log = new File(LogFileStorage.getInstance(RuntimeEnvironment.getApplication()).getCrashLogDir(), "crash-1.log");
        FileOutputStream out = new FileOutputStream(log);
        out.write("java.lang.IllegalStateException: test crash".getBytes("UTF-8"));
        out.close();

        start(MainActivity.class, main);

        // The file is deleted once it is uploaded. The newest recorded crash log then holds its
        // contents together with Alice's name and id.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !log.exists();
            }
        }, 10000);
        JsonObject sent = api().crashLogs().get(api().crashLogs().size() - 1);
        assertEquals("java.lang.IllegalStateException: test crash", sent.get("crashlog").getAsString());
        assertEquals("Alice Wong", sent.get("user").getAsString());
        assertEquals("u1", sent.get("uid").getAsString());
    }
}
