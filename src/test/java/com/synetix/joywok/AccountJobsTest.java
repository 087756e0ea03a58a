/*
 * Drives the login, main and settings screens under Robolectric against the backend server that
 * AppTest starts. Each test checks both what the app shows or starts next and what the server's
 * session store holds. The server is static and shared across tests, so sessions left by one test
 * remain in its store. Network answers arrive on other threads, so results are awaited by polling
 * with waitFor and nextStarted rather than asserted at once.
 */
package com.synetix.joywok;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.synetix.joywok.dao.Preferences;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

/** Log in, auto-login, switch account, log out, session expiry and the main screen, from the start. */
public class AccountJobsTest extends AppTest {

    private static String toastText() {
        return ((TextView) ShadowToast.getLatestToast().getView()).getText().toString();
    }

    /**
     * A session counts as alive while the store still maps the token to a user.
     */
    private static boolean sessionAlive(String token) {
        return server.store().sessionUser(token) != null;
    }

    @Test
    public void firstStartShowsCoverAndGuideThenLogsIn() throws Exception {
        LoginActivity login = start(LoginActivity.class, null);
        assertEquals(View.VISIBLE, login.findViewById(R.id.layoutCover).getVisibility());
        assertEquals(View.VISIBLE, login.findViewById(R.id.viewpager_guide).getVisibility());
        // Read with a default of true, a false here shows that the first start has already cleared
        // the first-start flag.
        assertFalse(Preferences.getBoolean(Preferences.KEY.IS_FIRST, true));

        Intent main = logIn(login, "alice.wong", "alice123");

        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // The token the app saved must map to user u1 in the server's store, so the app keeps the
        // session it was given.
        assertEquals("u1", server.store().sessionUser(Preferences.getString(Preferences.KEY.TOKEN, "")));
    }

    @Test
    public void wrongPasswordAndUnknownUserShowTheirMessages() throws Exception {
        final LoginActivity login = start(LoginActivity.class, null);
        assertLoginFails(login, "alice.wong", "wrong-pass", R.string.app_login_password_error);
        assertLoginFails(login, "nobody.here", "alice123", R.string.app_login_username_error);
    }

    /**
     * Each failing login must show its own message as a toast and start no activity.
     */
    private void assertLoginFails(LoginActivity login, String name, String password, final int message) throws Exception {
        final String expected = login.getString(message);
        ((TextView) login.findViewById(R.id.et_name)).setText(name);
        ((TextView) login.findViewById(R.id.et_password)).setText(password);
        login.findViewById(R.id.tv_login).performClick();
        // The toast text is compared, not just its presence, so an earlier toast from the first
        // call cannot satisfy the second.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowToast.getLatestToast() != null && expected.equals(toastText());
            }
        }, 10000);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void tooShortFieldIsRefusedWithoutAsking() throws Exception {
        LoginActivity login = start(LoginActivity.class, null);
        ((TextView) login.findViewById(R.id.et_name)).setText("alice");
        ((TextView) login.findViewById(R.id.et_password)).setText("alice123");
        login.findViewById(R.id.tv_login).performClick();
        // Once this known request is answered, any request the click sent would have been answered
        // too. Without it, the null checks below could pass only because an answer had not yet
        // arrived.
        waitForAKnownCall();
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(ShadowToast.getLatestToast()); // a sent login would answer: unknown user
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void savedUserLogsInAutomaticallyOnTheNextStart() throws Exception {
        logIn(start(LoginActivity.class, null), "alice.wong", "alice123");

        // The second start gets no typed input; reaching MainActivity shows the saved name and
        // password were used.
        start(LoginActivity.class, null);
        Intent next = nextStarted(10000);

        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void switchAccountClearsTheStoredCredentials() throws Exception {
        logIn(start(LoginActivity.class, null), "alice.wong", "alice123");
        // With the password emptied, the next login screen does not log in by itself as in the
        // previous test, and the switch-account control is shown.
        Preferences.saveString(Preferences.KEY.PASSWORD, "");
        LoginActivity login = start(LoginActivity.class, null);
        View switchAccounts = login.findViewById(R.id.switch_accounts);
        assertEquals(View.VISIBLE, switchAccounts.getVisibility());

        switchAccounts.performClick();

        // Switching leaves the user name as "" rather than removing it; the null default would
        // reveal a removal.
        assertEquals("", Preferences.getString(Preferences.KEY.USER_NAME, null));
        assertEquals("", Preferences.loadPassword());
        Intent restart = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), restart.getComponent().getClassName());
    }

    @Test
    public void logOutFromSettingsTellsTheBackend() throws Exception {
        logInToMain();
        // The token is read before logging out so the server's session can still be checked
        // afterwards.
        String token = Preferences.getString(Preferences.KEY.TOKEN, "");
        AppSettingActivity settings = start(AppSettingActivity.class, null);

        settings.findViewById(R.id.bt_logout).performClick();

        Intent next = nextStarted(5000);
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("", Preferences.loadPassword());
        // The backend call is asynchronous, so the session's end is polled for after the screen
        // change.
        waitForSessionEnd(token);
    }

    @Test
    public void logOutFromTheMainMenuTellsTheBackend() throws Exception {
        MainActivity main = logInToMain();
        String token = Preferences.getString(Preferences.KEY.TOKEN, "");

        shadowOf(main).clickMenuItem(R.id.action_app_setting);

        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(next.getBooleanExtra("showCover", true)); // the login screen does not log in again
        waitForSessionEnd(token);
    }

    /**
     * Polls for up to five seconds until the server no longer maps the token to a user.
     */
    private void waitForSessionEnd(final String token) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !sessionAlive(token);
            }
        }, 5000);
    }

    @Test
    public void expiredSessionShowsItsDialogThenTheLoginScreen() throws Exception {
        logInToMain();
        // Ending the session on the server leaves the app holding a stale token. The next
        // MainActivity start then meets an expired session.
        server.store().logout(Preferences.getString(Preferences.KEY.TOKEN, ""));

        start(MainActivity.class, null);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The check waits for a dialog that is both an AlertDialog and showing, not just
                // created.
                return ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing();
            }
        }, 10000);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        Intent next = nextStarted(5000);
        assertNotNull(next);
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void mainScreenShowsFourTabsAndTheDrawer() throws Exception {
        MainActivity main = logInToMain();
        ViewPager pager = (ViewPager) main.findViewById(R.id.viewpager);
        assertEquals(4, pager.getAdapter().getCount());

        int[] tabs = {R.id.textViewSns, R.id.textViewChat, R.id.textViewContact, R.id.textViewMine};
        // The tabs are clicked from last to first so each click moves the pager. The pager starts
        // on page 0, so clicking tab 0 first would prove nothing.
        for (int i = tabs.length - 1; i >= 0; i--) {
            main.findViewById(tabs[i]).performClick();
            assertEquals(i, pager.getCurrentItem());
        }

        DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer);
        // Opening without animation makes isDrawerOpen true at once.
        drawer.openDrawer(Gravity.START, false);
        assertTrue(drawer.isDrawerOpen(Gravity.START));
    }
}
