/*
 * Drives the task screens end to end under Robolectric, the way a user would: it logs in, taps
 * views, answers the dialogs and pickers that open, and then checks both the screens and the task
 * records in the test server's store. When a screen starts another activity, the captured intent
 * is started by hand with start(...), or its result is fed back with receiveResult. Server answers
 * arrive later, so most checks poll with waitFor instead of asserting at once, and settle runs the
 * main looper for what a click only posts. Each test logs in first, either directly or through
 * openTasks, before it opens a screen or makes a request. The tests cover the lists, creating a
 * task, the actions on a task, editing it, and its to-do items.
 */
package com.synetix.joywok.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.synetix.joywok.AppTest;
import com.synetix.joywok.MainActivity;
import com.synetix.joywok.R;
import com.synetix.joywok.contact.ObjectSelectActivity;
import com.synetix.joywok.data.JMStatus;
import com.synetix.joywok.data.JMTask;
import com.synetix.joywok.data.JMUser;
import com.synetix.joywok.helper.GsonHelper;
import com.synetix.joywok.http.HttpUtil;
import com.synetix.joywok.http.JWDataHelper;
import com.synetix.joywok.yochat.TimePickerActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.Callable;

import backend.TaskApi;

/** Task jobs from the start: the lists, a new task, the actions on a task, editing it and its to-do items. */
public class TaskJobsTest extends AppTest {

    // ---------------------------------------------------------------- helpers

    private static JsonObject stored(String id) throws Exception {
        // Asks the server's store again on every call and keeps no copy of its own. That is what
        // lets the polling helpers below see each change the app's requests make.
        return TaskApi.forStore(server.store()).task(id);
    }

    /**
     * Gives null both when the key is absent and when it holds JSON null, so callers need only one
     * null case. A numeric member comes back as its text.
     */
    private static String str(JsonObject o, String key) {
        return (o.has(key) && !o.get(key).isJsonNull()) ? o.get(key).getAsString() : null;
    }

    /**
     * Polls the stored task until its "state" equals the wanted value, or until the 10000 limit
     * passed to waitFor runs out.
     */
    private static void waitForState(final String id, final String state) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // Calling equals on the wanted value means a missing state (null from str) just
                // reads as not yet, and throws nothing.
                return state.equals(str(stored(id), "state"));
            }
        }, 10000);
    }

    private static JsonObject todo(String taskId, String content) throws Exception {
        for (JsonElement e : stored(taskId).getAsJsonArray("todos")) {
            if (content.equals(str(e.getAsJsonObject(), "content"))) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /**
     * Robolectric's main looper runs posted work only when told to. idleFor moves the clock 300 ms
     * forward and runs every task due by then, including short delays.
     */
    private static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    /** Mine tab ▸ Tasks, as the user reaches the task lists. */
    private static TaskActivity openTasks() throws Exception {
        // Each step of the path needs the previous one to be handled: the Mine tab must settle
        // before the taskApp entry is clicked.
        MainActivity main = logInToMain();
        main.findViewById(R.id.textViewMine).performClick();
        settle();
        main.findViewById(R.id.taskApp).performClick();
        // Robolectric records the started intent but does not launch the activity. The test checks
        // the target class and then starts TaskActivity itself from that same intent.
        Intent intent = nextStarted(5000);
        assertEquals(TaskActivity.class.getName(), intent.getComponent().getClassName());
        TaskActivity tasks = start(TaskActivity.class, intent);
        settle();
        return tasks;
    }

    /**
     * Finds the tab whose APPROVAL_TYPE argument equals type. The int is boxed to Integer, so only
     * an Integer argument matches. The tests use pages 0, 1 and 2.
     */
    private static TaskFragment page(TaskActivity activity, int type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof TaskFragment && f.getArguments().getSerializable(TaskFragment.APPROVAL_TYPE).equals(type)) {
                return (TaskFragment) f;
            }
        }
        throw new AssertionError("no page of type " + type);
    }

    private static List<String> rows(TaskFragment page) {
        List<String> names = new ArrayList<String>();
        // Before the adapter exists this returns an empty list instead of throwing, so a waiting
        // check simply polls again. Names keep the adapter's order, so indexOf gives a row
        // position.
        if (page.getAbc() != null) {
            for (JMTask t : page.getAbc().objects) {
                names.add(t.name);
            }
        }
        return names;
    }

    private static void waitForRow(final TaskFragment page, final String name) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                ListView list = (ListView) page.getView().findViewById(R.id.listView);
                // Both halves are needed. The name must be in the model, and the ListView's
                // adapter count must equal the model size, which means the view has caught up with
                // the data. Only then can a click by position hit the intended row.
                return rows(page).contains(name) && list.getAdapter().getCount() == rows(page).size();
            }
        }, 10000);
    }

    /** The task as the lists hand it to the detail screen, read through the app's own helper. */
    private static JMTask fetchTask(String id) throws Exception {
        // The single-cell array lets the anonymous listener hand back its result, because a
        // captured local must be final. Only onSuccessJson is overridden, so if no success arrives
        // the cell stays null and the wait never ends true.
        final JMTask[] task = new JMTask[1];
        // The task is fetched and parsed by the app's own JWDataHelper, so the JMTask has the same
        // shape as the one a list row passes on.
        JWDataHelper.shareDataHelper().getJWDataWithoutCache("/api2/task/info?id=" + id, new HttpUtil.HttpUtilListener() {
            @Override
            public void onSuccessJson(Hashtable<String, Object> data) {
                task[0] = (JMTask) data.get("JMTask");
            }
        });
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return task[0] != null;
            }
        }, 10000);
        return task[0];
    }

    /** Opens a task as a row of the lists does. */
    private static TaskDetailActivity openDetail(String id) throws Exception {
        // Skips the lists and builds the same "JMTask" extra a row click would. It needs a
        // logged-in session because fetchTask makes a request.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TaskDetailActivity.class);
        intent.putExtra("JMTask", fetchTask(id));
        TaskDetailActivity detail = start(TaskDetailActivity.class, intent);
        settle();
        return detail;
    }

    private static List<String> moreMenu(TaskDetailActivity detail) {
        // Opens the overflow popup and reads the text of its TextView children in display order,
        // skipping any other child views.
        shadowOf(detail).clickMenuItem(R.id.action_more);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ViewGroup menu = (ViewGroup) popup.getContentView();
        List<String> items = new ArrayList<String>();
        for (int i = 0; i < menu.getChildCount(); i++) {
            if (menu.getChildAt(i) instanceof TextView) {
                items.add(((TextView) menu.getChildAt(i)).getText().toString());
            }
        }
        // Dismissing the popup means the next moreMenu or clickMore call reads a freshly built
        // popup, not this stale one.
        popup.dismiss();
        return items;
    }

    private static void clickMore(TaskDetailActivity detail, int item) {
        shadowOf(detail).clickMenuItem(R.id.action_more);
        ViewGroup menu = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // Entries are matched on the string the resource id resolves to in this activity, so the
        // check works in the app's current language. The first matching TextView is clicked, and
        // the test fails if there is none.
        String text = detail.getString(item);
        for (int i = 0; i < menu.getChildCount(); i++) {
            View row = menu.getChildAt(i);
            if (row instanceof TextView && text.equals(((TextView) row).getText().toString())) {
                row.performClick();
                return;
            }
        }
        fail("no menu item " + text);
    }

    private static void waitForMenuItem(final TaskDetailActivity detail, final int item) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Menu entries depend on task state that is reloaded after each action, so every
                // poll reopens the menu and reads it again.
                return moreMenu(detail).contains(detail.getString(item));
            }
        }, 10000);
    }

    private static AlertDialog dialog() {
        // Returns the most recent dialog shown anywhere in the app, not one tied to a particular
        // screen. The cast assumes it is a support AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Types into the text field of the latest dialog and taps its OK button. */
    private static void answerDialog(String text) {
        AlertDialog dialog = dialog();
        // A null text leaves the field untouched. An empty string clears it, which the confirm
        // test uses to take the default rating.
        if (text != null) {
            ((EditText) dialog.findViewById(R.id.editTextName)).setText(text);
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(); // the dialog hands the click on through the main looper
    }

    private static JMUser user(String id) {
        // Turns the store's user JSON into a JMUser with the app's Gson, so the picker result
        // holds the same kind of objects the app parses itself.
        return GsonHelper.gsonInstance().fromJson(server.store().userJson(id).toString(), JMUser.class);
    }

    /** Answers the people picker the screen started, as ObjectSelectActivity does. */
    private static void pickPeople(Activity screen, String... ids) throws Exception {
        // The picker activity is never started. The test checks that the intent targets it, then
        // returns "SelectedUsers" in the order of the ids given. That order shows up in the stored
        // lists, e.g. "u4","u1" becomes ["u4","u1"].
        Intent picker = nextStarted(5000);
        assertEquals(ObjectSelectActivity.class.getName(), picker.getComponent().getClassName());
        ArrayList<JMUser> users = new ArrayList<JMUser>();
        for (String id : ids) {
            users.add(user(id));
        }
        Intent result = new Intent();
        result.putExtra("SelectedUsers", users);
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, result);
    }

    /** Picks a day in the date picker the screen started; answers that day's start in seconds. */
    private static long pickDate(Activity screen, int daysFromNow) throws Exception {
        Intent intent = nextStarted(5000);
        assertEquals(TimePickerActivity.class.getName(), intent.getComponent().getClassName());
        TimePickerActivity picker = start(TimePickerActivity.class, intent);
        // Calendar.add rolls over into the next month or year. For example, 5 days from the 28th
        // of a 30-day month lands on the 3rd of the next month.
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, daysFromNow);
        ((DatePicker) picker.findViewById(R.id.chat_date_picker)).updateDate(
                day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        picker.findViewById(R.id.chat_time_picker_ok).performClick();
        // Only the date picker is set. The picker's own result code and intent are passed back to
        // the screen that asked for them.
        shadowOf(screen).receiveResult(intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        // Formatting to yyyy-MM-dd and parsing it back drops the time of day. This gives local
        // midnight of that day in milliseconds, and dividing by 1000 gives seconds, so any run
        // time on that day yields the same value to compare with plan_complete_at.
        return format.parse(format.format(day.getTime())).getTime() / 1000;
    }

    private static String toastText() {
        // Works only when the latest toast's view is itself a TextView.
        return ((TextView) ShadowToast.getLatestToast().getView()).getText().toString();
    }

    // ---------------------------------------------------------------- E1 lists

    @Test
    public void listsShowTheTasksByStateAndFilter() throws Exception {
        // Page 0 shows tasks the user is waiting to accept, owns, or follows, but not tasks
        // waiting for the user's check (page 1), other people's tasks, or deleted ones. A filter
        // from the spinner popup then narrows page 0, and a row click opens the detail screen.
        final TaskActivity tasks = openTasks();
        TaskFragment inProgress = page(tasks, 0);
        waitForRow(inProgress, "Prepare quarterly report");
        List<String> names = rows(inProgress);
        assertTrue(names.contains("Review onboarding guide"));   // waits for me to accept it
        assertTrue(names.contains("Update team wiki"));          // mine, overdue
        assertTrue(names.contains("Plan the team offsite"));     // I follow it
        assertFalse(names.contains("Fix login page typo"));      // waits for my check: second page
        assertFalse(names.contains("Design new logo"));          // not mine
        assertFalse(names.contains("Old budget draft"));         // deleted
        waitForRow(page(tasks, 1), "Fix login page typo");
        waitForRow(page(tasks, 2), "Order new laptops");

        tasks.findViewById(R.id.tv_spinner).performClick();
        PopupWindow filter = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        filter.getContentView().findViewById(R.id.tv_publicFile).performClick(); // assigned by me
        // The filtered list must both keep the report and lose the onboarding guide. The report
        // alone was already on the unfiltered page, so checking only for it could pass before the
        // filter took effect.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                List<String> names = rows(page(tasks, 0));
                return names.contains("Prepare quarterly report") && !names.contains("Review onboarding guide");
            }
        }, 10000);
        // Choosing a filter also closes the popup.
        assertFalse(filter.isShowing());

        ListView list = (ListView) page(tasks, 0).getView().findViewById(R.id.listView);
        int row = rows(page(tasks, 0)).indexOf("Prepare quarterly report");
        // The position comes from the model list, so it matches the row only because waitForRow
        // and the filter wait already tied the adapter to that list. The view argument is null and
        // the id is 0.
        list.performItemClick(null, row, 0);
        Intent detail = nextStarted(5000);
        assertEquals(TaskDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("t1", ((JMTask) detail.getSerializableExtra("JMTask")).id);
    }

    /**
     * The uppercase keyword still finds "Order new laptops", which sits on page 2, so the search
     * reaches beyond the current page and ignores letter case.
     */
    @Test
    public void searchFindsTasksByKeywordInAllStates() throws Exception {
        final TaskActivity tasks = openTasks();
        Toolbar toolbar = (Toolbar) tasks.findViewById(R.id.toolbar_actionbar);
        MenuItem search = toolbar.getMenu().findItem(R.id.action_search);
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("LAPTOPS", false);

        final TaskFragment results = (TaskFragment) tasks.getSupportFragmentManager().findFragmentById(R.id.body_layout);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return rows(results).equals(Arrays.asList("Order new laptops"));
            }
        }, 10000);
        // Results appear in a fragment placed in body_layout, and that container is visible while
        // a query is active.
        assertEquals(View.VISIBLE, tasks.findViewById(R.id.body_layout).getVisibility());

        ((SearchView) search.getActionView()).setQuery("  ", false);
        // A query of only spaces counts as empty and hides the results at once. There is no wait
        // here, so the hiding happens inside the query listener.
        assertEquals(View.GONE, tasks.findViewById(R.id.body_layout).getVisibility());
    }

    /**
     * The deleted filter swaps the page for deleted tasks only. A deleted row can be clicked but
     * starts no activity.
     */
    @Test
    public void deletedTasksAreListedApartAndDoNotOpen() throws Exception {
        final TaskActivity tasks = openTasks();
        waitForRow(page(tasks, 0), "Prepare quarterly report");
        tasks.findViewById(R.id.tv_spinner).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.tv_deleted).performClick();
        waitForRow(page(tasks, 0), "Old budget draft");
        assertFalse(rows(page(tasks, 0)).contains("Prepare quarterly report"));

        ListView list = (ListView) page(tasks, 0).getView().findViewById(R.id.listView);
        list.performItemClick(null, rows(page(tasks, 0)).indexOf("Old budget draft"), 0);
        // Checked straight after performItemClick, which calls the item listener directly, so any
        // start would already be recorded.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    // ---------------------------------------------------------------- E2 create

    @Test
    public void createsATaskWithDueDateAssigneeAndFollowers() throws Exception {
        // Each field click opens either a dialog or a picker, answered here in order: name,
        // assignee, due date, tags, then followers. In the followers grid, position 0 is the add
        // cell while the grid is still empty.
        TaskActivity tasks = openTasks();
        tasks.findViewById(R.id.fabView).performClick();
        CreateTaskActivity create = start(CreateTaskActivity.class, nextStarted(5000));
        settle();

        create.findViewById(R.id.edit_name).performClick();
        answerDialog("Book the meeting room");
        create.findViewById(R.id.edit_assign).performClick();
        pickPeople(create, "u2");
        create.findViewById(R.id.edit_stop_time).performClick();
        long due = pickDate(create, 5);
        create.findViewById(R.id.edit_tag).performClick();
        // The tags are typed as one comma-separated string and are stored as two separate tags.
        answerDialog("rooms,team");
        GridView followers = (GridView) create.findViewById(R.id.avatarList);
        followers.performItemClick(null, 0, 0); // the add cell
        pickPeople(create, "u3");

        create.findViewById(R.id.buttonOK).performClick();
        // OK leads on to the new task's detail screen. Its "app_id" extra is the id of the newly
        // stored task.
        Intent detail = nextStarted(10000);
        assertEquals(TaskDetailActivity.class.getName(), detail.getComponent().getClassName());
        JsonObject task = stored(detail.getStringExtra("app_id"));
        assertEquals("Book the meeting room", str(task, "name"));
        // The creator is the logged-in user u1. The state stays "unaccept" until the assignee
        // accepts.
        assertEquals("u1", str(task, "creator"));
        assertEquals("[\"u2\"]", task.get("accepts").toString());
        assertEquals("[\"u3\"]", task.get("watchers").toString());
        assertEquals("[\"rooms\",\"team\"]", task.get("tags").toString());
        assertEquals(due, task.get("plan_complete_at").getAsLong());
        assertEquals("unaccept", str(task, "state"));
        assertTrue(create.isFinishing());

        // its page shows the task, though the task has no posts yet
        final TaskDetailActivity page = start(TaskDetailActivity.class, detail);
        // The task has no posts yet, and this block checks that loading the empty post list does
        // not hide the header line.
        final SwipeRefreshLayout posts = (SwipeRefreshLayout) page.findViewById(R.id.swipe_container);
        final long loaded = SystemClock.uptimeMillis() + 1050; // the posts load 1 s after the screen is made
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                TextView line = (TextView) page.findViewById(R.id.line1);
                // The clock condition stops the wait from passing before the delayed load has run,
                // since before that point the header already shows and nothing is refreshing. The
                // extra 50 ms over the one-second delay gives a margin.
                return SystemClock.uptimeMillis() >= loaded && !posts.isRefreshing()
                        && line != null && line.getText().toString().contains("Bob Li");
            }
        }, 10000);
        assertTrue(page.findViewById(R.id.line1).isShown());
    }

    /**
     * A name and an assignee without a due date is not enough: OK must neither open a detail
     * screen nor close the form.
     */
    @Test
    public void createNeedsANameAnAssigneeAndADueDate() throws Exception {
        logInToMain();
        CreateTaskActivity create = start(CreateTaskActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), CreateTaskActivity.class));
        settle();
        create.findViewById(R.id.edit_name).performClick();
        answerDialog("Only a name");
        create.findViewById(R.id.edit_assign).performClick();
        pickPeople(create, "u2");

        create.findViewById(R.id.buttonOK).performClick();
        waitForAKnownCall();
        // These checks come after the wait, so they cannot pass just because nothing has happened
        // yet.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertFalse(create.isFinishing());
    }

    // ---------------------------------------------------------------- E3 actions

    @Test
    public void accepterAcceptsThenReportsTheTaskDone() throws Exception {
        // The accepter accepts the task, which moves it from "unaccept" to "ing". Reporting it
        // done with 6 work hours then moves it to "confirm" and stores the hours.
        logInToMain();
        TaskDetailActivity detail = openDetail("t21");
        TextView accept = (TextView) detail.findViewById(R.id.text_accept);
        assertEquals(View.VISIBLE, detail.findViewById(R.id.accept_layout).getVisibility());
        ClickableSpan[] spans = ((Spanned) accept.getText()).getSpans(0, accept.length(), ClickableSpan.class);
        // Accepting is a link inside the text, not a button. performClick on the TextView would
        // not reach the span, so the span's onClick is called directly.
        spans[0].onClick(accept);
        waitForState("t21", "ing");

        // The complete entry shows up only after the detail reloads in the new state, so the test
        // waits for it before clicking.
        waitForMenuItem(detail, R.string.task_detail_action_complete);
        clickMore(detail, R.string.task_detail_action_complete);
        answerDialog("6");
        waitForState("t21", "confirm");
        assertEquals(6, stored("t21").get("workhours").getAsInt());
    }

    /**
     * On a task reported done, the creator confirms the completion, takes the confirmation back
     * (returning to "confirm"), and confirms again from the menu, this time with a different
     * rating and a memo.
     */
    @Test
    public void creatorConfirmsTheCompletionThenTakesItBack() throws Exception {
        logInToMain();
        TaskDetailActivity detail = openDetail("t22");
        assertEquals(View.VISIBLE, detail.findViewById(R.id.task_complete).getVisibility());
        detail.findViewById(R.id.tv_complete).performClick();
        answerDialog(""); // the default rating
        waitForState("t22", "complete");
        assertEquals("Well done", str(stored("t22"), "comment"));

        waitForMenuItem(detail, R.string.task_detail_action_cancel_confirm_complete);
        clickMore(detail, R.string.task_detail_action_cancel_confirm_complete);
        waitForState("t22", "confirm");

        waitForMenuItem(detail, R.string.task_detail_action_more_confirm_completion);
        clickMore(detail, R.string.task_detail_action_more_confirm_completion);
        // In the confirm dialog, the almost-done choice is picked before the memo is typed. It
        // stores the comment "Almost done" instead of the default "Well done".
        dialog().findViewById(R.id.tv_almost_done).performClick();
        // The ampersand makes sure a character with meaning in request parameters reaches the
        // stored memo intact.
        answerDialog("Fine & thanks");
        waitForState("t22", "complete");
        assertEquals("Almost done", str(stored("t22"), "comment"));
        assertEquals("Fine & thanks", str(stored("t22"), "memo"));
    }

    /**
     * Sending the work back with a blank reason does nothing. With a real reason the task returns
     * to "ing" and the reason is stored as its memo.
     */
    @Test
    public void sendingWorkBackNeedsAReason() throws Exception {
        logInToMain();
        TaskDetailActivity detail = openDetail("t28");
        detail.findViewById(R.id.tv_uncomplete).performClick();
        AlertDialog reason = dialog();
        answerDialog("  ");
        assertSame(reason, dialog()); // no waiting dialog: nothing was sent (the server refuses a blank reason too)
        assertEquals("confirm", str(stored("t28"), "state"));

        // A second click opens a fresh reason dialog, and answerDialog fills in that latest one.
        detail.findViewById(R.id.tv_uncomplete).performClick();
        answerDialog("The renewal of .org is missing");
        waitForState("t28", "ing");
        assertEquals("The renewal of .org is missing", str(stored("t28"), "memo"));
    }

    /**
     * Pausing moves the task to "pause" and the menu then offers restart. The accept_layout bar
     * also becomes visible. Restarting returns the task to "ing" and brings the pause entry back.
     */
    @Test
    public void creatorPausesAndRestartsATask() throws Exception {
        logInToMain();
        TaskDetailActivity detail = openDetail("t23");
        clickMore(detail, R.string.task_detail_action_more_pause_task);
        waitForState("t23", "pause");
        waitForMenuItem(detail, R.string.task_detail_action_more_restart_task);
        assertEquals(View.VISIBLE, detail.findViewById(R.id.accept_layout).getVisibility());

        clickMore(detail, R.string.task_detail_action_more_restart_task);
        waitForState("t23", "ing");
        waitForMenuItem(detail, R.string.task_detail_action_more_pause_task);
    }

    /**
     * For a user with no part in t24 the menu has exactly one entry. Following adds u1 to the
     * stored watchers, and the unsubscribe entry then removes it again.
     */
    @Test
    public void anyoneMayFollowAndUnfollowATask() throws Exception {
        logInToMain();
        TaskDetailActivity detail = openDetail("t24");
        assertEquals(1, moreMenu(detail).size());
        clickMore(detail, R.string.task_detail_action_more_follow);
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return stored("t24").get("watchers").toString().contains("u1");
            }
        }, 10000);

        waitForMenuItem(detail, R.string.task_detail_action_more_unsubscribe);
        clickMore(detail, R.string.task_detail_action_more_unsubscribe);
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return !stored("t24").get("watchers").toString().contains("u1");
            }
        }, 10000);
    }

    /**
     * A post written from the task's status view reaches the task's follower u3 but not u4, who
     * has nothing to do with the task.
     */
    @Test
    public void postFromATaskReachesItsPeopleAlone() throws Exception {
        logInToMain();
        TaskDetailActivity detail = openDetail("t1");
        detail.findViewById(R.id.tv_task_status).performClick();
        // The post button sits inside the OK item's action view on the toolbar, not in the menu
        // item itself, which is why it is reached through getActionView.
        com.synetix.joywok.sns.SnsPostActivity post = start(com.synetix.joywok.sns.SnsPostActivity.class, nextStarted(1000));
        ((TextView) post.findViewById(R.id.sns_post_edit)).setText("Numbers are in.");
        ((Toolbar) post.findViewById(R.id.toolbar_actionbar)).getMenu().findItem(R.id.itemOK).getActionView()
                .findViewById(R.id.buttonOK).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return seesPost("u3", "Numbers are in."); // the task's follower
            }
        }, 10000);
        assertFalse(seesPost("u4", "Numbers are in.")); // not in the task
    }

    /**
     * Deleting keeps the record in the store and only sets del_flag to 1. The detail screen closes
     * itself once the server has answered.
     */
    @Test
    public void creatorDeletesATaskAndTheScreenCloses() throws Exception {
        logInToMain();
        final TaskDetailActivity detail = openDetail("t25");
        clickMore(detail, R.string.task_detail_action_more_delete);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return detail.isFinishing();
            }
        }, 10000);
        assertEquals(1, stored("t25").get("del_flag").getAsInt());
    }

    /**
     * Changing the due date from the detail must carry the other fields through unchanged. Tags,
     * watchers and name are checked afterwards next to the new date.
     */
    @Test
    public void creatorMovesTheDueDateFromTheDetail() throws Exception {
        logInToMain();
        final TaskDetailActivity detail = openDetail("t31");
        detail.findViewById(R.id.line2).performClick();
        final long due = pickDate(detail, 12);
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return stored("t31").get("plan_complete_at").getAsLong() == due;
            }
        }, 10000);
        JsonObject task = stored("t31");
        assertEquals("[\"office\",\"move\"]", task.get("tags").toString());
        assertEquals("[\"u2\"]", task.get("watchers").toString());
        assertEquals("Move the office plants", str(task, "name"));
        // The seconds from pickDate are turned back into milliseconds and formatted the same way
        // as the day, so the expected label is built from that same local day.
        String day = new SimpleDateFormat("yyyy-MM-dd").format(new Date(due * 1000));
        assertEquals(detail.getString(R.string.task_stop_time_msg, day),
                ((TextView) detail.findViewById(R.id.line2)).getText().toString());
    }

    /**
     * Comparing whole lists checks both which entries are offered and their order, for three
     * combinations of the user's role and the task's state.
     */
    @Test
    public void menusFollowTheUsersPartAndTheTasksState() throws Exception {
        logInToMain();
        TaskDetailActivity creatorAndAccepter = openDetail("t6"); // finished on time
        assertEquals(Arrays.asList("Follow", "Reject completion", "Delete task"), moreMenu(creatorAndAccepter));
        TaskDetailActivity accepter = openDetail("t4"); // overdue, one item still open
        assertEquals(Arrays.asList("Follow"), moreMenu(accepter));
        assertEquals(View.VISIBLE, accepter.findViewById(R.id.tv_overdue).getVisibility());
        TaskDetailActivity creator = openDetail("t1");
        assertEquals(Arrays.asList("Follow", "Pause task", "Delete task"), moreMenu(creator));
        assertEquals(View.GONE, creator.findViewById(R.id.tv_overdue).getVisibility());
    }

    /**
     * Works like fetchTask but returns the status code from the JMStatus in the answer, where a
     * non-zero code means the server refused. It relies on refusals still arriving through
     * onSuccessJson.
     */
    private static int statusOf(String url) throws Exception {
        final JMStatus[] status = new JMStatus[1];
        JWDataHelper.shareDataHelper().getJWDataWithoutCache(url, new HttpUtil.HttpUtilListener() {
            @Override
            public void onSuccessJson(Hashtable<String, Object> data) {
                status[0] = (JMStatus) data.get("JMStatus");
            }
        });
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return status[0] != null;
            }
        }, 10000);
        return status[0].code;
    }

    /**
     * These calls go past the screens straight to the server's task endpoints. The checks that
     * follow confirm that each refusal left the stored state unchanged and that no delete flag was
     * set.
     */
    @Test
    public void theServerRefusesActionsOutsideTheUsersPart() throws Exception {
        logInToMain();
        assertTrue(statusOf("/api2/task/start?id=t8") != 0);               // not an accepter
        assertTrue(statusOf("/api2/task/pause?id=t4") != 0);               // not the creator
        assertTrue(statusOf("/api2/task/complete?id=t1&flag=true") != 0);  // not reported done
        assertTrue(statusOf("/api2/task/delete?id=t8") != 0);
        assertTrue(statusOf("/api2/task/info?id=nothing") != 0);
        assertEquals("ing", str(stored("t8"), "state"));
        assertEquals("ing", str(stored("t4"), "state"));
        assertEquals("ing", str(stored("t1"), "state"));
        assertFalse(stored("t8").has("del_flag"));
    }

    // ---------------------------------------------------------------- E4 edit

    @Test
    public void creatorEditsATask() throws Exception {
        // The edit entry is a regular options-menu item, not part of the more popup, so it is
        // clicked through the activity's shadow.
        logInToMain();
        TaskDetailActivity detail = openDetail("t26");
        shadowOf(detail).clickMenuItem(R.id.action_edit);
        Intent intent = nextStarted(5000);
        assertEquals(EditTaskActivity.class.getName(), intent.getComponent().getClassName());
        final EditTaskActivity edit = start(EditTaskActivity.class, intent);
        settle();

        edit.findViewById(R.id.edit_name).performClick();
        answerDialog("Write the house style guide");
        edit.findViewById(R.id.edit_description).performClick();
        answerDialog("Tone, spelling and layout.");
        edit.findViewById(R.id.edit_stop_time).performClick();
        long due = pickDate(edit, 21);
        ((GridView) edit.findViewById(R.id.avatarList)).performItemClick(null, 1, 0); // add, after one follower
        // The picker result replaces the follower list, so the stored watchers become exactly u4
        // then u1, while the assignees are left as they were.
        pickPeople(edit, "u4", "u1");

        edit.findViewById(R.id.buttonOK).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return edit.isFinishing();
            }
        }, 10000);
        JsonObject task = stored("t26");
        assertEquals("Write the house style guide", str(task, "name"));
        assertEquals("Tone, spelling and layout.", str(task, "desc"));
        assertEquals(due, task.get("plan_complete_at").getAsLong());
        assertEquals("[\"u4\",\"u1\"]", task.get("watchers").toString());
        assertEquals("[\"u2\",\"u3\"]", task.get("accepts").toString());
        // When editing finishes, the screen hands the task back to its caller in a "JMTask" result
        // extra.
        assertEquals("t26", ((JMTask) shadowOf(edit).getResultIntent().getSerializableExtra("JMTask")).id);
    }

    /**
     * The current updated_at is recorded first, so the test can show afterwards that OK sent no
     * request when nothing changed.
     */
    @Test
    public void editWithoutChangesSendsNothing() throws Exception {
        logInToMain();
        long updated = stored("t1").get("updated_at").getAsLong();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditTaskActivity.class);
        intent.putExtra("JMTask", fetchTask("t1"));
        EditTaskActivity edit = start(EditTaskActivity.class, intent);
        settle();
        edit.findViewById(R.id.buttonOK).performClick();
        // The toast is shown from posted work, so the looper must run before it can be read.
        settle();
        assertEquals(edit.getString(R.string.task_edit_nodata_change), toastText());
        assertEquals(updated, stored("t1").get("updated_at").getAsLong());
        assertFalse(edit.isFinishing());
    }

    /**
     * For a user who is not the creator, the edit screen hides OK. Its follow button works as a
     * toggle whose label shows the next action.
     */
    @Test
    public void othersSeeTheTaskReadOnlyAndMayUnfollowIt() throws Exception {
        logInToMain();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditTaskActivity.class);
        intent.putExtra("JMTask", fetchTask("t29"));
        final EditTaskActivity edit = start(EditTaskActivity.class, intent);
        settle();
        assertEquals(View.GONE, edit.findViewById(R.id.buttonOK).getVisibility());
        final TextView follow = (TextView) edit.findViewById(R.id.bt_follow);
        assertEquals(edit.getString(R.string.task_detail_action_more_unsubscribe), follow.getText().toString());

        follow.performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return !stored("t29").get("watchers").toString().contains("u1");
            }
        }, 10000);
        // The label changes only after the server answers, so it gets its own wait that runs after
        // the store check.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return edit.getString(R.string.task_detail_action_more_follow).equals(follow.getText().toString());
            }
        }, 5000);
    }

    // ---------------------------------------------------------------- E5 to-do items

    private static TaskTodoActivity openTodos(TaskDetailActivity detail) throws Exception {
        // Opens the to-do list through the detail's task_todo entry and starts the captured
        // intent.
        detail.findViewById(R.id.task_todo).performClick();
        Intent intent = nextStarted(5000);
        assertEquals(TaskTodoActivity.class.getName(), intent.getComponent().getClassName());
        TaskTodoActivity todos = start(TaskTodoActivity.class, intent);
        settle();
        return todos;
    }

    private static View todoRow(final TaskTodoActivity todos, final String content) throws Exception {
        final ListView list = (ListView) todos.findViewById(R.id.listview);
        final View[] row = new View[1];
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Robolectric does not lay out views by itself, so the ListView has no row
                // children until it is measured and laid out. Doing it again on every poll picks
                // up rows that arrived since the last try. Only rows that fit in the 1920-pixel
                // height are searched.
                list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
                list.layout(0, 0, 1080, 1920);
                for (int i = 0; i < list.getChildCount(); i++) {
                    TextView text = (TextView) list.getChildAt(i).findViewById(R.id.text_todo1);
                    // Rows whose text_todo1 is hidden are skipped, so only a row actually showing
                    // that item's text can match.
                    if (text != null && text.getVisibility() == View.VISIBLE && content.equals(text.getText().toString())) {
                        row[0] = list.getChildAt(i);
                        return true;
                    }
                }
                return false;
            }
        }, 10000);
        return row[0];
    }

    /**
     * The accepter adds an item and ticks an open one, which stores status 1 with u1 as the doer.
     * Ticking the last open item brings up the work-hours dialog, and answering it reports the
     * task done.
     */
    @Test
    public void accepterAddsItemsAndTickingTheLastOneOffersToFinish() throws Exception {
        logInToMain();
        TaskTodoActivity todos = openTodos(openDetail("t27"));
        todos.findViewById(R.id.fabView).performClick();
        Intent intent = nextStarted(5000);
        final AddTaskTodoActivity add = start(AddTaskTodoActivity.class, intent);
        ((EditText) add.findViewById(R.id.edit_text)).setText("Install the test build");
        add.findViewById(R.id.iv_done).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return add.isFinishing();
            }
        }, 10000);
        assertEquals("u1", str(todo("t27", "Install the test build"), "creator_id"));
        // The add screen's result is passed back to the list by hand so that the new item appears
        // as a row.
        shadowOf(todos).receiveResult(intent, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());

        ((CheckBox) todoRow(todos, "Charge the phones").findViewById(R.id.checkBox1)).setChecked(true);
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return todo("t27", "Charge the phones").get("status").getAsInt() == 1;
            }
        }, 10000);
        assertEquals("u1", str(todo("t27", "Charge the phones"), "doer"));

        ((CheckBox) todoRow(todos, "Install the test build").findViewById(R.id.checkBox1)).setChecked(true);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The wait looks for a dialog that has the text field and is showing, which tells
                // the hours prompt apart from any earlier dialog.
                return dialog().findViewById(R.id.editTextName) != null && dialog().isShowing();
            }
        }, 10000);
        answerDialog("3");
        waitForState("t27", "confirm");
        assertEquals(3, stored("t27").get("workhours").getAsInt());
    }

    /**
     * Paging down from an item shows the next item straight away. The check follows the click with
     * no wait, so the change happens on the click itself.
     */
    @Test
    public void anItemPagesDownPastTheDoneSectionToTheDoneItem() throws Exception {
        logInToMain();
        TaskTodoActivity todos = openTodos(openDetail("t1"));
        todoRow(todos, "Write the summary").performClick();
        TaskTodoDetailActivity item = start(TaskTodoDetailActivity.class, nextStarted(5000));
        TextView content = (TextView) item.findViewById(R.id.text_content);
        assertEquals("Write the summary", content.getText().toString());
        item.findViewById(R.id.iv_down).performClick();
        assertEquals("Collect the numbers", content.getText().toString());
    }

    /**
     * The same add screen is reused for editing. The stored text changes first, and only then is
     * the screen's result set, which is why the test waits for each in turn.
     */
    @Test
    public void creatorEditsAndDeletesAnItem() throws Exception {
        logInToMain();
        TaskTodoActivity todos = openTodos(openDetail("t30"));
        todoRow(todos, "Send the invitations").performClick();
        Intent intent = nextStarted(5000);
        assertEquals(TaskTodoDetailActivity.class.getName(), intent.getComponent().getClassName());
        final TaskTodoDetailActivity item = start(TaskTodoDetailActivity.class, intent);
        final TextView content = (TextView) item.findViewById(R.id.text_content);
        assertEquals("Send the invitations", content.getText().toString());

        item.findViewById(R.id.iv_update).performClick();
        Intent editIntent = nextStarted(5000);
        final AddTaskTodoActivity edit = start(AddTaskTodoActivity.class, editIntent);
        ((EditText) edit.findViewById(R.id.edit_text)).setText("Send the invitations by mail");
        edit.findViewById(R.id.iv_done).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return todo("t30", "Send the invitations by mail") != null;
            }
        }, 10000);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(edit).getResultIntent() != null;
            }
        }, 5000);
        // The edit screen's result must be passed back to the item screen before it shows the new
        // text.
        shadowOf(item).receiveResult(editIntent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        assertEquals("Send the invitations by mail", content.getText().toString());

        item.findViewById(R.id.iv_delete).performClick();
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return todo("t30", "Send the invitations by mail") == null;
            }
        }, 10000);
        // Deleting one item leaves the others in place, e.g. "Book the venue" is still stored.
        assertTrue(todo("t30", "Book the venue") != null);
    }
}
