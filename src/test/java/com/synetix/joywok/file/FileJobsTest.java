/*
 * Drives the cloud-file screens as a logged-in user would, with taps, long presses, dialogs and
 * drags, and checks both what the lists show and what the test backend stores. Helpers either act
 * on the screens (open the files screen, pick a root, choose a dialog row, pick pictures) or ask
 * the backend over HTTP with the saved token. Activities started by a tap are caught with
 * started(), launched with start(), and their results are handed back to the caller by hand
 * through receiveResult. Most checks poll with waitFor, because lists and uploads finish
 * asynchronously. Picture files are registered in a fake media provider that the picker's callers
 * read.
 */
package com.synetix.joywok.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.synetix.joywok.TestViews.find;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.artifex.mupdfdemo.MuPDFActivity;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.synetix.joywok.AppTest;
import com.synetix.joywok.ReadOnlyProvider;
import com.synetix.joywok.MainActivity;
import com.synetix.joywok.R;
import com.synetix.joywok.cfg.Config;
import com.synetix.joywok.dao.Preferences;
import com.synetix.joywok.data.JMAttachment;
import com.synetix.joywok.image.ImagePickerActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;


/** The cloud files: browse, upload, details and the recycle bin, versions, folders, pick a file to attach. */
@org.robolectric.annotation.Config(qualifiers = "w400dp-h1400dp")
public class FileJobsTest extends AppTest {

    // ---------------------------------------------------------------- helpers

    /** The device's media store as the picture picker's callers read it: a picture file per id. */
    public static class Media extends ReadOnlyProvider {
        /**
         * Keyed by media id and filled by picture(); nothing here removes entries, so ids from
         * earlier tests stay resolvable.
         */
        static final Map<Long, String> PATHS = new HashMap<Long, String>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Answers a one-column cursor (the DATA path) for the id at the end of the uri; an
            // unknown id gives a cursor with no rows rather than null.
            MatrixCursor c = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
            String path = PATHS.get(ContentUris.parseId(uri));
            if (path != null) {
                c.addRow(new Object[] {path});
            }
            return c;
        }

        @Override
        public String getType(Uri uri) {
            // Every uri reports a PNG, whatever file it names.
            return "image/png";
        }
    }

    /**
     * Shared by every test in the class, so each picture gets an id no earlier call has used.
     */
    private static int pictures = 0;

    /** A PNG of w x h in the media store; answers its media id. */
    private static long picture(int w, int h) throws Exception {
        // Writes a w x h image with no pixels set, so it is all black; only its size matters to
        // the upload checks.
        File f = File.createTempFile("picture", ".png");
        ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "png", f);
        // The provider is registered under the "media" authority again on each call; PATHS is
        // static, so registering again loses no paths.
        Robolectric.setupContentProvider(Media.class, "media");
        // Incremented before use, so the first picture ever made gets id 1 and the next gets 2.
        pictures++;
        Media.PATHS.put((long) pictures, f.getPath());
        return pictures;
    }

    /**
     * The same kind of image kept in memory, for files stored straight into the backend.
     */
    private static byte[] png(int w, int h) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    /** A file of alice's, put into her drive on the server; answers its id. */
    private static String aliceFile(String name, byte[] data, String folderId) throws Exception {
        // Stores the bytes on the backend directly, bypassing the app's screens. Tests pass a null
        // folder id for files that must show at the top of the drive, and read the new item's id
        // back from the "id" field.
        return server.store().addFile("u1", "d1", name, data, null, null, folderId, null).get("id").getAsString();
    }

    /** Asks the backend as the logged-in user (path with its query); answers its JSON. */
    private static JsonObject ask(String path) throws Exception {
        // Appends the token with "&" if the path already has a query and "?" otherwise, e.g.
        // "/api2/files/getfile?id=f1&access_token=…". Before any login the token is empty.
        String url = Config.HOST_NAME + path + (path.contains("?") ? "&" : "?") + "access_token="
                + Preferences.getString(Preferences.KEY.TOKEN, "");
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // HttpURLConnection throws here when the status is an error, so a failing call fails the
        // test rather than returning JSON.
        InputStream in = c.getInputStream();
        try {
            return new JsonParser().parse(new InputStreamReader(in, "UTF-8")).getAsJsonObject();
        } finally {
            in.close();
        }
    }

    /** The item with this id as the backend answers it to the logged-in user, or null. */
    private static JsonObject stored(String id) throws Exception {
        // getAsJsonObject yields null when the answer has no JMAttachment, which is how the tests
        // see that an item is deleted or hidden.
        return ask("/api2/files/getfile?id=" + id).getAsJsonObject("JMAttachment");
    }

    /** The names (name.ext) of a list answer. */
    private static List<String> names(JsonObject answer) {
        List<String> names = new ArrayList<String>();
        for (JsonElement e : answer.getAsJsonArray("JMAttachments")) {
            JsonObject o = e.getAsJsonObject();
            // A JSON-null ext_name, as on folders, gives the bare name; otherwise name "Plan" with
            // ext "xlsx" gives "Plan.xlsx", matching the text the lists show.
            names.add(o.get("name").getAsString() + (o.get("ext_name").isJsonNull() ? "" : "." + o.get("ext_name").getAsString()));
        }
        return names;
    }

    /** The next started activity of this class (others started before it are passed over). */
    private static Intent started(Class<?> type) throws Exception {
        // Keeps taking started intents until one names this class; intents with no component are
        // passed over as well.
        while (true) {
            Intent next = nextStarted(10000);
            if (next.getComponent() != null && next.getComponent().getClassName().equals(type.getName())) {
                return next;
            }
        }
    }

    /** Mine ▸ Files, as a user reaches it from the main screen; waits for the first list. */
    private static FileActivity2 openFiles(String expect) throws Exception {
        // Taps the Mine tab, then runs the main looper's pending work so the tab change takes
        // effect before the files button is tapped.
        MainActivity main = logInToMain();
        main.findViewById(R.id.textViewMine).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        main.findViewById(R.id.buttonFile).performClick();
        // The screen is launched from the intent the button fired, so it starts with the extras
        // the app itself set.
        FileActivity2 files = start(FileActivity2.class, started(FileActivity2.class));
        waitShown(files, R.id.recyclerView, expect);
        return files;
    }

    /** The item views of a file list with this shown name (name.ext, or a folder's name). */
    private static View item(Activity a, int listId, String name) {
        // Only rows currently laid out are searched, not the adapter's whole data, so an
        // off-screen item counts as absent; the tall screen in the class qualifiers keeps more
        // rows laid out.
        RecyclerView list = (RecyclerView) a.findViewById(listId);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = (TextView) list.getChildAt(i).findViewById(R.id.fileName);
            // Rows without a fileName view are skipped.
            if (t != null && name.equals(t.getText().toString())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    private static void waitShown(final Activity a, final int listId, final String name) throws Exception {
        // Polls until the row appears, with 10000 as the limit passed to waitFor.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return item(a, listId, name) != null;
            }
        }, 10000);
    }

    private static void waitGone(final Activity a, final int listId, final String name) throws Exception {
        // Polls until no laid-out row shows the name, for example after a delete or restore.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return item(a, listId, name) == null;
            }
        }, 10000);
    }

    /** Picks a root of the drive in the title's drop-down. */
    private static void chooseRoot(FileActivity2 files, int row) {
        // The title tap opens the drop-down; its rows live in popupSpinnerLayout, so it must be
        // opened before a row is clicked.
        files.findViewById(R.id.tv_spinner).performClick();
        files.popupSpinnerLayout.findViewById(row).performClick();
    }

    private static FileFragment fragment(FileActivity2 files) {
        // The list fragment shown in the container; the tests read its item count and call
        // reloadAllData on it.
        return (FileFragment) files.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    private static AlertDialog dialog() {
        // The most recently shown dialog; the cast assumes it is a support AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Taps the row of the latest list dialog with this text. */
    private static void chooseInDialog(Activity a, int text) {
        // Compares each adapter item's toString with the string resource and clicks the first
        // match, building the row view from the adapter so the listener gets a real view; an
        // AssertionError is thrown if no row matches.
        ListView rows = dialog().getListView();
        String wanted = a.getString(text);
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            if (wanted.equals(rows.getAdapter().getItem(i).toString())) {
                rows.performItemClick(rows.getAdapter().getView(i, null, rows), i, i);
                return;
            }
        }
        throw new AssertionError("no row " + wanted);
    }

    private static void confirm() {
        // Taps the positive button of the latest dialog, used to confirm deletes and edits.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** In an upload screen: taps the add cell, and the picker answers with these pictures. */
    private static void pickPictures(UploadFileActivity upload, long... ids) throws Exception {
        // The grid fills after layout, so the test waits for its first cell, the add cell, before
        // tapping it.
        final GridView grid = (GridView) upload.findViewById(R.id.avatarList);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return grid.getChildCount() > 0;
            }
        }, 5000);
        grid.getChildAt(0).findViewById(R.id.avatarImage).performClick();
        // The picker's answer is faked: an "ids" extra with the media ids from picture(), which
        // the Media provider resolves to file paths.
        Intent picker = started(ImagePickerActivity.class);
        shadowOf(upload).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("ids", ids));
    }

    private static View uploadOk(UploadFileActivity upload) {
        // The OK button is inside the action view of the action_more menu item, not the item
        // itself.
        Toolbar toolbar = (Toolbar) upload.findViewById(R.id.toolbar_actionbar);
        return toolbar.getMenu().findItem(R.id.action_more).getActionView().findViewById(R.id.buttonOK);
    }

    // ---------------------------------------------------------------- F1 browse

    @Test
    public void browseMyFilesAFolderAndTheFilesSharedWithMe() throws Exception {
        final FileActivity2 files = openFiles("Projects");
        assertNotNull(item(files, R.id.recyclerView, "Expenses.xlsx"));
        // Team docs belongs to someone else's share, so it is absent from alice's own root.
        assertNull(item(files, R.id.recyclerView, "Team docs"));

        item(files, R.id.recyclerView, "Projects").performClick();
        waitShown(files, R.id.recyclerView, "Roadmap.txt");
        // Opening a folder puts its name in the title drop-down.
        assertEquals("Projects", ((TextView) files.findViewById(R.id.tv_spinner)).getText().toString());
        assertNull(item(files, R.id.recyclerView, "Expenses.xlsx"));

        // Home goes back up one folder instead of closing the screen.
        shadowOf(files).clickMenuItem(android.R.id.home);
        waitShown(files, R.id.recyclerView, "Expenses.xlsx");
        assertFalse(files.isFinishing());

        chooseRoot(files, R.id.tv_shareFile);
        waitShown(files, R.id.recyclerView, "Team docs");
        // The shared root lists only what others share with alice: neither her own folder nor the
        // other user's private one.
        assertNull(item(files, R.id.recyclerView, "Projects"));
        assertNull(item(files, R.id.recyclerView, "Bob private"));
        item(files, R.id.recyclerView, "Team docs").performClick();
        waitShown(files, R.id.recyclerView, "Meeting notes.txt");
    }

    @Test
    public void publicAndAllFilesAndTheListStyle() throws Exception {
        final FileActivity2 files = openFiles("Projects");
        chooseRoot(files, R.id.tv_publicFile);
        waitShown(files, R.id.recyclerView, "Office map.txt");
        assertNotNull(item(files, R.id.recyclerView, "Handbook"));
        // The public root leaves out alice's own Projects folder, while the all-files root below
        // shows both.
        assertNull(item(files, R.id.recyclerView, "Projects"));

        chooseRoot(files, R.id.tv_allFile);
        waitShown(files, R.id.recyclerView, "Team docs");
        assertNotNull(item(files, R.id.recyclerView, "Projects"));
        assertNotNull(item(files, R.id.recyclerView, "Handbook"));

        final RecyclerView list = (RecyclerView) files.findViewById(R.id.recyclerView);
        // The list starts as a grid; the list-type action swaps in another layout manager and the
        // rows are bound again.
        assertTrue(list.getLayoutManager() instanceof android.support.v7.widget.GridLayoutManager);
        shadowOf(files).clickMenuItem(R.id.action_listType);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !(list.getLayoutManager() instanceof android.support.v7.widget.GridLayoutManager);
            }
        }, 5000);
        waitShown(files, R.id.recyclerView, "Handbook");
    }

    @Test
    public void aLongFolderLoadsItsNextPageWhenScrolledToTheEnd() throws Exception {
        final FileActivity2 files = openFiles("Projects");
        // The folder is made through the app, then filled with 60 files straight on the backend,
        // which the open list does not see until it is reloaded.
        fabAction(files, R.drawable.fab_create_folder);
        String folder = createFolder(start(CreateFolderActivity.class, started(CreateFolderActivity.class)), "Scans", R.id.tv_public);
        for (int i = 0; i < 60; i++) {
            aliceFile("Scan " + i + ".txt", "x".getBytes("UTF-8"), folder);
        }
        fragment(files).reloadAllData(); // the user pulls the list down
        waitShown(files, R.id.recyclerView, "Scans");
        item(files, R.id.recyclerView, "Scans").performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return fragment(files).getAttachmentCount() > 0;
            }
        }, 10000);
        // The first page holds fewer than all 60, so the rest must come through paging.
        assertTrue(fragment(files).getAttachmentCount() < 60);

        final RecyclerView list = (RecyclerView) files.findViewById(R.id.recyclerView);
        // At most 12 drags, stopping once all 60 are loaded.
        for (int i = 0; i < 12 && fragment(files).getAttachmentCount() < 60; i++) {
            dragUp(list);
        }
        // Waiting for exactly 60 also catches a page loaded twice.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return fragment(files).getAttachmentCount() == 60;
            }
        }, 20000);
    }

    // ---------------------------------------------------------------- F2 upload

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // pictures are read as the start reads them
    public void uploadPhotosIntoTheOpenFolder() throws Exception {
        // Two pictures with distinct media ids and sizes, uploaded together below.
        long first = picture(64, 48);
        long second = picture(30, 40);
        final FileActivity2 files = openFiles("Projects");
        item(files, R.id.recyclerView, "Projects").performClick();
        waitShown(files, R.id.recyclerView, "Roadmap.txt");

        fabAction(files, R.drawable.fab_upload_file);
        Intent open = started(UploadFileNormalActivity.class);
        final UploadFileNormalActivity upload = start(UploadFileNormalActivity.class, open);
        // The upload screen names the folder that was open as its target.
        assertEquals("Projects", ((TextView) upload.findViewById(R.id.tv_upload_folder)).getText().toString());
        pickPictures(upload, first, second);
        // The title counts the picked pictures, here 2.
        assertTrue(((TextView) upload.findViewById(R.id.tv_title)).getText().toString().contains("2"));

        uploadOk(upload).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return upload.isFinishing();
            }
        }, 10000);
        assertEquals(Activity.RESULT_OK, shadowOf(upload).getResultCode());
        // fo1 is queried as the Projects folder; both pictures must land there as jw_n_image
        // entries.
        JsonObject inFolder = ask("/api2/files/folderfiles?folder_id=fo1");
        int images = 0;
        for (JsonElement e : inFolder.getAsJsonArray("JMAttachments")) {
            if ("jw_n_image".equals(e.getAsJsonObject().get("file_type").getAsString())) {
                images++;
            }
        }
        assertEquals(2, images);

        // The upload's result is handed back to the files screen by hand; the list then shows 3
        // items, the folder's earlier entry plus the two uploads.
        shadowOf(files).receiveResult(open, shadowOf(upload).getResultCode(), shadowOf(upload).getResultIntent());
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return fragment(files).getAttachmentCount() == 3;
            }
        }, 10000);
    }


    // ---------------------------------------------------------------- F3 details, delete, recycle bin

    /** The text box of the latest edit dialog: types the text and taps its button. */
    private static void typeInDialog(String text) {
        // The first EditText inside the dialog's window is the one filled in.
        EditText box = find(dialog().getWindow().getDecorView(), EditText.class);
        box.setText(text);
        confirm();
    }

    private static void waitStored(final String id, final String key, final String value) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                JsonObject f = stored(id);
                // toString keeps JSON quoting, so quotes are stripped before comparing: "Plan"
                // matches Plan, ["q1","board"] becomes [q1,board], and the number 0 becomes "0". A
                // null answer keeps the poll going.
                return f != null && value.equals(f.get(key).toString().replace("\"", ""));
            }
        }, 10000);
    }

    private static FileDetailActivity openDetail(FileActivity2 files, String name, int row) throws Exception {
        // A long press opens the item's menu; the row chosen (file or folder details) starts the
        // detail screen, which is then launched from that intent.
        item(files, R.id.recyclerView, name).performLongClick();
        chooseInDialog(files, row);
        return start(FileDetailActivity.class, started(FileDetailActivity.class));
    }

    @Test
    public void fileDetailsRenameDescribeTagLockDownloadAndDelete() throws Exception {
        final String id = aliceFile("Budget.xlsx", "a,b".getBytes("UTF-8"), null);
        final FileActivity2 files = openFiles("Budget.xlsx");
        final FileDetailActivity detail = openDetail(files, "Budget.xlsx", R.string.file_detail);
        assertEquals("Budget.xlsx", ((TextView) detail.findViewById(R.id.tv_name)).getText().toString());

        detail.findViewById(R.id.tv_filename).performClick();
        typeInDialog("Plan");
        // The typed name replaces the base name only: the server keeps "Plan" while the screen
        // shows the extension, "Plan.xlsx".
        waitStored(id, "name", "Plan");
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "Plan.xlsx".equals(((TextView) detail.findViewById(R.id.tv_name)).getText().toString());
            }
        }, 5000);
        detail.findViewById(R.id.tv_filename).performClick();
        // An empty name makes the app show a "Fail" toast, and both the server and the screen keep
        // "Plan".
        typeInDialog(""); // refused: the app says so and keeps the name
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                android.widget.Toast toast = org.robolectric.shadows.ShadowToast.getLatestToast();
                return toast != null && "Fail".equals(((TextView) toast.getView()).getText().toString());
            }
        }, 10000);
        waitStored(id, "name", "Plan");
        assertEquals("Plan.xlsx", ((TextView) detail.findViewById(R.id.tv_name)).getText().toString());
        detail.findViewById(R.id.tv_description).performClick();
        typeInDialog("For the board");
        waitStored(id, "description", "For the board");
        detail.findViewById(R.id.tv_tag).performClick();
        typeInDialog("q1,board");
        // Comma-separated text is stored as an array of tags; a lone comma yields an empty array.
        waitStored(id, "tag", "[q1,board]");
        detail.findViewById(R.id.tv_tag).performClick();
        typeInDialog(","); // no tag at all
        waitStored(id, "tag", "[]");
        detail.findViewById(R.id.allow_download).performClick();
        // One tap on the toggle turns downloads off, stored as 0.
        waitStored(id, "allow_download", "0");

        detail.findViewById(R.id.bt_delete).performClick();
        confirm();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return detail.isFinishing();
            }
        }, 10000);
        // A deleted file is no longer returned by getfile but is listed in the deleted files under
        // its latest name.
        assertNull(stored(id));
        assertTrue(names(ask("/api2/files/deletedfiles")).contains("Plan.xlsx"));
    }

    @Test
    public void deletedFilesWaitInTheRecycleBinToBeRestoredOrEmptied() throws Exception {
        String kept = aliceFile("Old draft.txt", "one".getBytes("UTF-8"), null);
        String gone = aliceFile("Scrap.txt", "two".getBytes("UTF-8"), null);
        final FileActivity2 files = openFiles("Old draft.txt");
        // Both files are deleted through the long-press menu, each confirmed and waited out of the
        // list before the next.
        for (String name : new String[] {"Old draft.txt", "Scrap.txt"}) {
            item(files, R.id.recyclerView, name).performLongClick();
            chooseInDialog(files, R.string.file_delete);
            confirm();
            waitGone(files, R.id.recyclerView, name);
        }
        assertNull(stored(kept));

        chooseRoot(files, R.id.tv_recycle_bin);
        // Once Scrap.txt shows, the bin's page is loaded, so Old draft.txt is expected to be laid
        // out as well.
        waitShown(files, R.id.recyclerView, "Scrap.txt");
        item(files, R.id.recyclerView, "Old draft.txt").performLongClick();
        chooseInDialog(files, R.string.file_restore);
        waitGone(files, R.id.recyclerView, "Old draft.txt");
        // Restoring moves the file out of the bin, and getfile returns it again.
        assertNotNull(stored(kept));

        shadowOf(files).clickMenuItem(R.id.action_clean);
        confirm();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return fragment(files).getAttachmentCount() == 0;
            }
        }, 10000);
        assertTrue(ask("/api2/files/deletedfiles").getAsJsonArray("JMAttachments").size() == 0);
        // Emptying the bin removes the stored bytes of what it held, while the restored file keeps
        // its bytes.
        assertNull(server.store().fileData(gone));
        assertNotNull(server.store().fileData(kept));
    }

    @Test
    public void deletingAFolderForGoodTakesWhatItHolds() throws Exception {
        final FileActivity2 files = openFiles("Projects");
        fabAction(files, R.drawable.fab_create_folder);
        CreateFolderActivity create = start(CreateFolderActivity.class, started(CreateFolderActivity.class));
        final String folder = createFolder(create, "Trash me", R.id.tv_public);
        // The file is put inside the new folder on the backend, so deleting the folder must
        // account for it.
        String inside = aliceFile("Inside.txt", "x".getBytes("UTF-8"), folder);
        fragment(files).reloadAllData(); // the user pulls the list down
        waitShown(files, R.id.recyclerView, "Trash me");

        item(files, R.id.recyclerView, "Trash me").performLongClick();
        chooseInDialog(files, R.string.file_delete);
        confirm();
        waitGone(files, R.id.recyclerView, "Trash me");
        // Moving the folder to the bin also hides its contents from getfile.
        assertNull(stored(inside));
        chooseRoot(files, R.id.tv_recycle_bin);
        waitShown(files, R.id.recyclerView, "Trash me");
        // In the bin a plain tap on the folder, not a long press, brings up the menu that offers
        // permanent deletion.
        item(files, R.id.recyclerView, "Trash me").performClick();
        chooseInDialog(files, R.string.file_permanent_delete);
        confirm();
        waitGone(files, R.id.recyclerView, "Trash me");
        // Deleting the folder for good removes the stored bytes of the file inside it.
        assertNull(server.store().fileData(inside));
    }

    // ---------------------------------------------------------------- F4 versions

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // pictures are read as the start reads them
    public void uploadANewVersionThenMakeTheOldOneCurrentAgain() throws Exception {
        final String id = aliceFile("Logo.png", png(20, 20), null);
        final FileActivity2 files = openFiles("Logo.png");
        FileDetailActivity detail = openDetail(files, "Logo.png", R.string.file_detail);
        // Opens the versions screen from the file's details; a new version is uploaded from there.
        detail.findViewById(R.id.ll_file_versions).performClick();
        final FileVersionsActivity versions = start(FileVersionsActivity.class, started(FileVersionsActivity.class));
        final ListView list = (ListView) versions.findViewById(R.id.list_view);

        shadowOf(versions).clickMenuItem(R.id.action_upload);
        Intent open = started(UploadFileVersionActivity.class);
        final UploadFileVersionActivity upload = start(UploadFileVersionActivity.class, open);
        pickPictures(upload, picture(50, 50));
        uploadOk(upload).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return upload.isFinishing();
            }
        }, 10000);
        // The new version comes back in the result extra; it keeps the base name "Logo" and gets
        // its own id, while the old id stops being returned by getfile.
        JMAttachment newVersion = (JMAttachment) shadowOf(upload).getResultIntent()
                .getSerializableExtra(FileVersionsActivity.INTENT_EXTRA_THE_FILE);
        assertEquals("Logo", newVersion.name);
        assertNull(stored(id));
        assertEquals(newVersion.id, stored(newVersion.id).get("id").getAsString());

        shadowOf(versions).receiveResult(open, Activity.RESULT_OK, shadowOf(upload).getResultIntent());
        // After the result is passed back, the list shows one row besides its headers.
        assertEquals(1, list.getAdapter().getCount() - list.getHeaderViewsCount());
        JsonArray all = ask("/api2/files/versions?id=" + newVersion.id).getAsJsonArray("JMAttachments");
        assertEquals(2, all.size());
        // The versions call on the new id lists both, with the old id second.
        assertEquals(id, all.get(1).getAsJsonObject().get("id").getAsString());

        // Calls the list's long-press listener directly with position 1, then chooses to make that
        // version current; the old id is returned again and the new one no longer.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
        chooseInDialog(versions, R.string.file_set_new_version);
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return stored(id) != null;
            }
        }, 10000);
        assertNull(stored(newVersion.id));
    }

    // ---------------------------------------------------------------- F5 folders

    /** Types a name in the create-folder screen, picks a scope and taps OK; answers the new folder's id. */
    private static String createFolder(final CreateFolderActivity create, String name, int scope) throws Exception {
        ((EditText) create.findViewById(R.id.et_name)).setText(name);
        // The scope is picked by tapping its view, and OK is tapped through the activity's own
        // field.
        create.findViewById(scope).performClick();
        create.mButtonOK.performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return create.isFinishing();
            }
        }, 10000);
        // The created folder comes back as a JMAttachment in the result extra; its id is returned.
        return ((JMAttachment) shadowOf(create).getResultIntent()
                .getSerializableExtra(CreateFolderActivity.INTENT_EXTRA_CREATED_FOLDER)).id;
    }

    @Test
    public void createAFolderThenShareItWithChosenPeople() throws Exception {
        final FileActivity2 files = openFiles("Projects");
        fabAction(files, R.drawable.fab_create_folder);
        CreateFolderActivity create = start(CreateFolderActivity.class, started(CreateFolderActivity.class));
        String id = createFolder(create, "Designs", R.id.tv_private);
        // A private folder is stored with share_scope "private" and appears in issuefiles.
        assertEquals("private", stored(id).get("share_scope").getAsString());
        assertTrue(names(ask("/api2/files/issuefiles")).contains("Designs"));

        fragment(files).reloadAllData(); // the user pulls the list down
        waitShown(files, R.id.recyclerView, "Designs");
        // A folder uses the folder-details row of the long-press menu.
        final FileDetailActivity detail = openDetail(files, "Designs", R.string.file_folder_detail);
        detail.findViewById(R.id.ll_shared_scope).performClick();
        Intent editIntent = started(CreateFolderActivity.class);
        // The scope editor is the create-folder screen launched from the detail screen's intent.
        final CreateFolderActivity edit = start(CreateFolderActivity.class, editIntent);
        edit.findViewById(R.id.tv_custom).performClick();
        Intent pick = started(com.synetix.joywok.contact.ObjectSelectActivity.class);
        com.synetix.joywok.data.JMUser bob = new com.synetix.joywok.data.JMUser();
        bob.id = "u2";
        bob.name = "Bob Li";
        ArrayList<com.synetix.joywok.data.JMUser> chosen = new ArrayList<com.synetix.joywok.data.JMUser>();
        chosen.add(bob);
        // The people picker's answer is faked as a list of JMUser under "SelectedUsers"; only id
        // and name are set.
        shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("SelectedUsers", chosen));
        edit.mButtonOK.performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return edit.isFinishing();
            }
        }, 10000);
        JsonObject folder = stored(id);
        assertEquals("custom", folder.get("share_scope").getAsString());
        assertEquals("u2", folder.getAsJsonArray("share_uids").get(0).getAsJsonObject().get("id").getAsString());

        // Passing the editor's result back to the detail screen updates the scope text and the
        // names shown.
        shadowOf(detail).receiveResult(editIntent, Activity.RESULT_OK, shadowOf(edit).getResultIntent());
        assertEquals(detail.getString(R.string.folder_custom), ((TextView) detail.findViewById(R.id.tv_shared_scope)).getText().toString());
        assertEquals("Bob Li", ((TextView) detail.findViewById(R.id.tv_share_users)).getText().toString());

        // opening the scope editor again and confirming without a change keeps the sharing
        detail.findViewById(R.id.ll_shared_scope).performClick();
        final CreateFolderActivity again = start(CreateFolderActivity.class, started(CreateFolderActivity.class));
        again.mButtonOK.performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return again.isFinishing();
            }
        }, 10000);
        assertEquals("custom", stored(id).get("share_scope").getAsString());
        assertEquals("u2", stored(id).getAsJsonArray("share_uids").get(0).getAsJsonObject().get("id").getAsString());
    }

    @Test
    public void aCustomScopeWithNobodyChosenOrAnEmptyNameSendsNothing() throws Exception {
        final FileActivity2 files = openFiles("Projects");
        int before = ask("/api2/files/issuefiles").getAsJsonArray("JMAttachments").size();
        fabAction(files, R.drawable.fab_create_folder);
        CreateFolderActivity create = start(CreateFolderActivity.class, started(CreateFolderActivity.class));
        // OK with an empty name comes first; then a name with the custom scope but nobody chosen.
        create.mButtonOK.performClick();
        ((EditText) create.findViewById(R.id.et_name)).setText("Nobody");
        create.findViewById(R.id.tv_custom).performClick();
        create.mButtonOK.performClick();
        // After waitForAKnownCall, the screen is still open and issuefiles has the same count as
        // before.
        waitForAKnownCall();
        assertFalse(create.isFinishing());
        assertEquals(before, ask("/api2/files/issuefiles").getAsJsonArray("JMAttachments").size());
    }

    // ---------------------------------------------------------------- F6 pick a cloud file

    @Test
    public void pickAPdfFromThePublicFilesAndPreviewIt() throws Exception {
        logInToMain();
        // The picker screen is started straight from an intent, not through the main screen.
        final SelectFileActivity select = start(SelectFileActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SelectFileActivity.class));
        waitShown(select, R.id.recyclerView1, "Projects");
        select.findViewById(R.id.tv_spinner).performClick();
        // Here the drop-down rows live in the activity's layout field.
        select.layout.findViewById(R.id.tv_publicFile).performClick();
        waitShown(select, R.id.recyclerView1, "Handbook");
        item(select, R.id.recyclerView1, "Handbook").performClick();
        waitShown(select, R.id.recyclerView1, "Travel policy.pdf");

        item(select, R.id.recyclerView1, "Travel policy.pdf").performClick();
        // Tapping a file selects it, and the blue counter shows 1.
        assertEquals("1", ((TextView) select.findViewById(R.id.textViewBlue)).getText().toString());
        select.findViewById(R.id.textViewPreview).performClick();
        assertTrue(select.previewFile.isShowPreview);
        View preview = select.findViewById(android.R.id.content).findViewById(R.id.iv_preview);
        assertEquals(View.VISIBLE, preview.getVisibility());
        preview.performClick();
        // Previewing a PDF opens the MuPDF viewer.
        assertNotNull(started(MuPDFActivity.class));

        // Back closes the preview and leaves the screen and the selection as they were.
        select.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null);
        assertFalse(select.previewFile.isShowPreview);
        select.findViewById(R.id.textViewFinish).performClick();
        // The chosen files come back as a list under SELECT_FILES, each carrying its extension and
        // the name of the folder it came from.
        List<JMAttachment> picked = (List<JMAttachment>) shadowOf(select).getResultIntent()
                .getSerializableExtra(SelectFileActivity.SELECT_FILES);
        assertEquals(1, picked.size());
        assertEquals("pdf", picked.get(0).ext_name);
        assertEquals("Handbook", picked.get(0).folder_name);
    }

    @Test
    public void previewATextFileOpensTheServersPageOfIt() throws Exception {
        logInToMain();
        final SelectFileActivity select = start(SelectFileActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SelectFileActivity.class));
        waitShown(select, R.id.recyclerView1, "Projects");
        item(select, R.id.recyclerView1, "Projects").performClick();
        waitShown(select, R.id.recyclerView1, "Roadmap.txt");
        // The row's own preview icon is tapped, not the row, so nothing is selected, as the size 0
        // at the end shows.
        item(select, R.id.recyclerView1, "Roadmap.txt").findViewById(R.id.imageViewPreview).performClick();
        select.findViewById(android.R.id.content).findViewById(R.id.iv_preview).performClick();

        // A text file opens a web page instead; it is fetched here with the token sent as the
        // PHPSESSID cookie to check the file's text is on it.
        String url = started(com.synetix.joywok.WebViewActivity.class).getStringExtra(com.synetix.joywok.WebViewActivity.URL);
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestProperty("Cookie", "PHPSESSID=" + Preferences.getString(Preferences.KEY.TOKEN, ""));
        java.util.Scanner page = new java.util.Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A");
        assertTrue(page.next().contains("Q1: beta. Q2: launch."));
        assertEquals(0, select.selectFileList.size());
    }

    // ---------------------------------------------------------------- rules and error paths

    @Test
    public void uploadIntoAFolderThatIsGoneShowsTheErrorAndStays() throws Exception {
        logInToMain();
        // A folder id the backend does not know, passed in the way the app's own extras are named.
        JMAttachment gone = new JMAttachment();
        gone.id = "no-such-folder";
        gone.name = "Gone";
        gone.file_type = "jw_n_folder";
        Intent open = new Intent(RuntimeEnvironment.getApplication(), UploadFileNormalActivity.class);
        open.putExtra("file_root_type", 1);
        open.putExtra("upload_folder", gone);
        final UploadFileNormalActivity upload = start(UploadFileNormalActivity.class, open);
        pickPictures(upload, picture(10, 10));
        uploadOk(upload).performClick();
        // The upload must fail with this string as a toast while the screen stays open.
        final String error = upload.getString(R.string.file_folder_failed_error);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                android.widget.Toast toast = org.robolectric.shadows.ShadowToast.getLatestToast();
                return toast != null && error.equals(((TextView) toast.getView()).getText().toString());
            }
        }, 10000);
        assertFalse(upload.isFinishing());
    }

    @Test
    public void othersFilesOfferNoEditsAndTheirPrivateFoldersStayHidden() throws Exception {
        final FileActivity2 files = openFiles("Projects");
        chooseRoot(files, R.id.tv_shareFile);
        waitShown(files, R.id.recyclerView, "Team docs");
        item(files, R.id.recyclerView, "Team docs").performClick();
        waitShown(files, R.id.recyclerView, "Meeting notes.txt");
        FileDetailActivity detail = openDetail(files, "Meeting notes.txt", R.string.file_detail);
        // On another user's file, the delete button and the download toggle are hidden.
        assertEquals(View.GONE, detail.findViewById(R.id.bt_delete).getVisibility());
        assertEquals(View.GONE, detail.findViewById(R.id.allow_download).getVisibility());

        shadowOf(files).clickMenuItem(android.R.id.home);
        chooseRoot(files, R.id.tv_publicFile);
        waitShown(files, R.id.recyclerView, "Handbook");
        // The floating menu shows at the public root and is hidden once inside Handbook, and a
        // long press on Handbook offers a single row.
        assertEquals(View.VISIBLE, files.findViewById(R.id.menu1).getVisibility());
        item(files, R.id.recyclerView, "Handbook").performLongClick();
        assertEquals(1, dialog().getListView().getAdapter().getCount());
        item(files, R.id.recyclerView, "Handbook").performClick();
        waitShown(files, R.id.recyclerView, "Travel policy.pdf");
        assertEquals(View.GONE, files.findViewById(R.id.menu1).getVisibility());

        // Asked directly, the backend refuses to list fo3 and to lock fo2, with the codes 20204
        // and 20110, and allfiles leaves out Bob private.
        assertEquals(20204, ask("/api2/files/folderfiles?folder_id=fo3").getAsJsonObject("JMStatus").get("code").getAsInt());
        assertEquals(20110, ask("/api2/files/update?id=fo2&lock_flag=1").getAsJsonObject("JMStatus").get("code").getAsInt());
        assertFalse(names(ask("/api2/files/allfiles")).contains("Bob private"));
    }

    /** A finger moves up over the list, slowly enough not to fling it. */
    private static void dragUp(View list) {
        // Starts 10 px above the bottom and takes 20 moves of height/25, 100 ms apart; e.g. with a
        // height of 1000 the finger goes from 990 to 190. The lift comes a second after the last
        // move, so the list scrolls without flinging.
        long t = android.os.SystemClock.uptimeMillis();
        float x = list.getWidth() / 2f;
        float y = list.getHeight() - 10f;
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        for (int step = 1; step <= 20; step++) {
            y -= list.getHeight() / 25f;
            list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + step * 100, android.view.MotionEvent.ACTION_MOVE, x, y, 0));
        }
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 3000, android.view.MotionEvent.ACTION_UP, x, y, 0));
        // Runs 500 ms of main-looper time so the scroll and any page load it triggers are
        // processed.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
    }

    /** Taps an action of the files screen's floating menu (tagged by its icon). */
    private static void fabAction(FileActivity2 files, int icon) {
        // Each action is found by its Integer tag, which is set to its icon's drawable id; an
        // AssertionError is thrown if no action matches.
        ViewGroup menu = (ViewGroup) files.findViewById(R.id.menu1);
        for (int i = 0; i < menu.getChildCount(); i++) {
            Object tag = menu.getChildAt(i).getTag();
            if (tag instanceof Integer && (Integer) tag == icon) {
                menu.getChildAt(i).performClick();
                return;
            }
        }
        throw new AssertionError("no such action");
    }
}
