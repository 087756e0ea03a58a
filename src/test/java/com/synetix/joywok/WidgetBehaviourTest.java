package com.synetix.joywok;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;
import android.widget.TextView;

import com.synetix.joywok.cfg.Config;
import com.synetix.joywok.contact.ResizeLayout;
import com.synetix.joywok.data.JMAttachment;
import com.synetix.joywok.data.JMImageMeta;
import com.synetix.joywok.data.JMTask;
import com.synetix.joywok.file.FileActivity2;
import com.synetix.joywok.file.SelectFileActivity;
import com.synetix.joywok.http.HttpUtil;
import com.synetix.joywok.http.JWDataHelper;
import com.synetix.joywok.image.PhotoBrowserActivity;
import com.synetix.joywok.joymail.SendEmailActivity;
import com.synetix.joywok.task.EditTaskActivity;
import com.synetix.joywok.thirdpart.ExpandableGridView;
import com.synetix.joywok.thirdpart.HorizontalFlowLayout;
import com.synetix.joywok.thirdpart.SimpleSectionedRecyclerViewAdapter;
import com.synetix.joywok.view.SectionedRecyclerViewAdapter_jw;
import com.synetix.joywok.yochat.JsonExtension;
import com.synetix.joywok.yochat.NoticeActivity;

import org.jivesoftware.smack.packet.Message;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowViewRootImpl;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.concurrent.Callable;

/** The widget behaviours that jobs rest on, driven through the screens that use them. */
public class WidgetBehaviourTest extends AppTest {

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** ResizeLayout reports the keyboard to the login screen, which swaps its large and small avatar. */
    @Test
    public void loginSwapsAvatarsWhenKeyboardShowsAndHides() {
        LoginActivity login = start(LoginActivity.class, null);
        ResizeLayout root = (ResizeLayout) login.findViewById(R.id.root_view);
        View large = login.findViewById(R.id.imageViewAvatar);
        View small = login.findViewById(R.id.imageViewAvatar_small);
        int w = root.getWidth();
        int h = root.getHeight();

        resize(root, w, h - 240);   // the keyboard takes 240 px
        assertEquals(View.VISIBLE, small.getVisibility());
        assertEquals(View.GONE, large.getVisibility());

        resize(root, w, h);         // and gives them back
        assertEquals(View.VISIBLE, large.getVisibility());
        assertEquals(View.GONE, small.getVisibility());
    }

    private static void resize(View root, int w, int h) {
        root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, w, h);
    }

    /** SecurityEditText's delete key in the compose screen removes the recipient chip chosen with a tap. */
    @Test
    public void composeDeleteKeyRemovesTheChosenRecipient() throws Exception {
        logIn(start(LoginActivity.class, null), "alice.wong", "alice123");
        // as the web view opens compose for a mailto: link
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SendEmailActivity.class);
        intent.putExtra(SendEmailActivity.SEND_MAIL_ADDRESS, "bob.li@northwind.test");
        SendEmailActivity compose = start(SendEmailActivity.class, intent);
        HorizontalFlowLayout to = (HorizontalFlowLayout) compose.findViewById(R.id.layoutText);
        SecurityEditText edit = (SecurityEditText) compose.findViewById(R.id.edit);
        assertEquals(3, to.getChildCount());   // label, chip, field
        View chip = to.getChildAt(1);
        assertEquals("bob.li@northwind.test", ((TextView) chip.findViewById(R.id.text)).getText().toString());

        // the window has the focus, as on a device, so that the keyboard's keys reach the field
        ((ShadowViewRootImpl) Shadow.extract(edit.getViewRootImpl())).callWindowFocusChanged(true);
        edit.requestFocus();
        chip.performClick();
        // the soft keyboard's delete on the empty field
        assertTrue(edit.onCreateInputConnection(new EditorInfo()).deleteSurroundingText(1, 0));
        idle(100);

        assertEquals(2, to.getChildCount());
        assertEquals(compose.getString(R.string.email_addressee), edit.getHint().toString());
    }

    /** Swiping a notice sideways removes that notice through the list's dismiss callback. */
    @Test
    public void swipedNoticeIsRemoved() throws Exception {
        logIn(start(LoginActivity.class, null), "alice.wong", "alice123");
        JWDBHelper db = JWDBHelper.shareDBHelper();
        long[] ids = new long[3];
        for (int i = 0; i < 3; i++) {
            ids[i] = db.addMessage(0, 4, notice("swipe-" + i, "Notice " + i), null);
            idle(10);
        }
        // as the chat list opens the notices row
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NoticeActivity.class);
        intent.putExtra("ChatContact", db.getContact(Config.IM_SYSTEM));
        NoticeActivity screen = start(NoticeActivity.class, intent);
        final ListView list = (ListView) screen.findViewById(R.id.chat_message_list);
        idle(100);
        final int count = list.getCount();
        int position = count - 2;   // the middle one of the three, the newest being last
        assertEquals(ids[1], (long) ((ContentValues) list.getItemAtPosition(position)).getAsLong("MessageID"));

        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        float y = (row.getTop() + row.getBottom()) / 2f;
        float x = row.getWidth() * 0.1f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, x + row.getWidth() * 0.3f, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_MOVE, x + row.getWidth() * 0.7f, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, x + row.getWidth() * 0.7f, y, 0));

        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return list.getCount() == count - 1
                        && backend.ChatApi.of(server.store()).readNotices("u1").contains("swipe-1");
            }
        }, 5000);
        ArrayList<Long> left = new ArrayList<Long>();
        for (ContentValues m : db.getMessages(Config.IM_SYSTEM, Long.MAX_VALUE, 100)) {
            left.add(m.getAsLong("MessageID"));
        }
        assertFalse(left.contains(ids[1]));
        assertTrue(left.contains(ids[0]) && left.contains(ids[2]));
        assertFalse(backend.ChatApi.of(server.store()).readNotices("u1").contains("swipe-0"));
    }

    /** The file screen's sectioned adapter: the row under the files header opens the file it shows. */
    @Test
    public void fileRowUnderFilesHeaderOpensThatFile() throws Exception {
        logIn(start(LoginActivity.class, null), "alice.wong", "alice123");
        // as the Mine tab opens the files
        FileActivity2 files = start(FileActivity2.class, new Intent(RuntimeEnvironment.getApplication(), FileActivity2.class));
        final RecyclerView list = (RecyclerView) files.findViewById(R.id.recyclerView);
        final SectionedRecyclerViewAdapter_jw<?, ?, ?> adapter = (SectionedRecyclerViewAdapter_jw<?, ?, ?>) list.getAdapter();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return adapter.getItemCount() > 0 && adapter.isSectionHeaderPosition(0);
            }
        }, 10000);
        int header = 1;
        while (!adapter.isSectionHeaderPosition(header)) {
            header++;
        }
        assertEquals(files.getString(R.string.file_file), text(row(list, header), R.id.section_text));

        View first = row(list, header + 1);
        String title = text(first, R.id.fileName);
        first.performClick();   // a folder's row would open the folder, not the preview
        Intent preview = nextStarted(5000);
        ArrayList<JMAttachment> shown = (ArrayList<JMAttachment>) preview.getSerializableExtra("AttachmentList");
        assertEquals(0, preview.getIntExtra("ImagePosition", -1));   // the first of the files
        assertTrue(title.startsWith(shown.get(0).name));
    }

    /** The cloud-file picker's sectioned adapter: the row under the files header selects the file it shows. */
    @Test
    public void pickerRowUnderFilesHeaderSelectsThatFile() throws Exception {
        logIn(start(LoginActivity.class, null), "alice.wong", "alice123");
        // as the chat editor opens the picker
        SelectFileActivity picker = start(SelectFileActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SelectFileActivity.class));
        final RecyclerView list = (RecyclerView) picker.findViewById(R.id.recyclerView1);
        final SimpleSectionedRecyclerViewAdapter adapter = (SimpleSectionedRecyclerViewAdapter) list.getAdapter();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return adapter.getItemCount() > 0 && adapter.isSectionHeaderPosition(0);
            }
        }, 10000);
        int header = 1;
        while (!adapter.isSectionHeaderPosition(header)) {
            header++;
        }
        assertEquals(picker.getString(R.string.file_file), text(row(list, header), R.id.section_text));

        View first = row(list, header + 1);
        String title = text(first, R.id.fileName);
        first.performClick();   // a folder's row would open the folder, not select
        picker.findViewById(R.id.textViewFinish).performClick();
        ArrayList<JMAttachment> chosen = (ArrayList<JMAttachment>) shadowOf(picker).getResultIntent()
                .getSerializableExtra(SelectFileActivity.SELECT_FILES);
        assertEquals(1, chosen.size());
        assertTrue(title.startsWith(chosen.get(0).name));
    }

    /** MMAlert's list in the task editor: the tapped row's priority is taken. */
    @Test
    public void taskPriorityDialogTakesTheTappedRow() throws Exception {
        logIn(start(LoginActivity.class, null), "alice.wong", "alice123");
        final JMTask[] task = new JMTask[1];
        JWDataHelper.shareDataHelper().getJWDataWithoutCache("/api2/task/info?id=t1", new HttpUtil.HttpUtilListener() {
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
        // as the task's detail screen opens the editor for its creator
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditTaskActivity.class);
        intent.putExtra("JMTask", task[0]);
        EditTaskActivity edit = start(EditTaskActivity.class, intent);
        TextView priority = (TextView) edit.findViewById(R.id.priority);
        String[] levels = edit.getResources().getStringArray(R.array.task_priority_list);
        assertEquals(levels[0], priority.getText().toString());

        edit.findViewById(R.id.edit_priority).performClick();
        tapRow(levels[2]);
        assertEquals(levels[2], priority.getText().toString());
    }

    /** Taps the row of the latest list dialog that shows the given text. */
    private static void tapRow(String text) {
        ListView rows = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < rows.getCount(); i++) {
            if (text.equals(rows.getItemAtPosition(i).toString())) {
                rows.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }

    /** The photo grid (ExpandableGridView) packs a day's pictures three to a row; a tapped cell opens its own picture. */
    @Test
    public void photoGridCellOpensItsOwnPicture() throws Exception {
        logIn(start(LoginActivity.class, null), "alice.wong", "alice123");
        ArrayList<JMAttachment> pictures = new ArrayList<JMAttachment>();
        for (int i = 0; i < 5; i++) {
            JMAttachment a = new JMAttachment();
            a.id = String.valueOf(101 + i);
            a.name = "picture" + i;
            a.file_type = "jw_n_image";
            a.setCreated_at(System.currentTimeMillis());
            a.preview = new JMImageMeta();
            a.preview.url = "/api2/image/avatar/u2";
            pictures.add(a);
        }
        // as the file screen opens a picture
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhotoBrowserActivity.class);
        intent.putExtra(PhotoBrowserActivity.ATTACHMENT_LIST, pictures);
        intent.putExtra(PhotoBrowserActivity.IMAGE_POSITION, 0);
        PhotoBrowserActivity browser = start(PhotoBrowserActivity.class, intent);
        browser.findViewById(R.id.tv_show_imglist).performClick();
        idle(100);

        ExpandableGridView grid = (ExpandableGridView) browser.findViewById(R.id.gridView);
        assertEquals(3, grid.getCount());   // the day's header, a full row and a row of two
        ViewGroup lastRow = (ViewGroup) grid.getChildAt(2 - grid.getFirstVisiblePosition());
        assertEquals(2, lastRow.getChildCount());
        lastRow.getChildAt(1).performClick();
        assertEquals(4, browser.index);
    }

    /** The view of a list row, scrolled into sight. */
    private static View row(final RecyclerView list, final int position) throws Exception {
        list.scrollToPosition(position);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return list.findViewHolderForAdapterPosition(position) != null;
            }
        }, 5000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View row, int textId) {
        return ((TextView) row.findViewById(textId)).getText().toString();
    }

    /** A system notice as XMPPService stores it when one arrives. */
    private static Message notice(String id, String text) {
        Message m = new Message();
        m.setFrom(Config.IM_SYSTEM);
        m.setBody(text);
        m.addExtension(new JsonExtension("{\"type\":\"notication\",\"notication\":{\"id\":\"" + id
                + "\",\"app_type\":\"jw_app_task\",\"author\":{\"id\":\"u2\",\"name\":\"Bob Li\","
                + "\"avatar\":{\"avatar_l\":\"\",\"avatar_s\":\"\"}}}}"));
        return m;
    }
}
