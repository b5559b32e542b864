/*
 * Exercises the signed-in user's documents screen against the per-test backend: listing, deleting
 * checked files, uploading a picked content Uri, and the message shown for each rejected upload.
 * setUp signs in the DEMO_EMAIL user before every test. Files are seeded through ApplyingTest.call
 * on the store, or created with ApplyingTest.file and picked. The nested DocumentProvider serves
 * picked files by name. Helpers open the screen through the drawer menu, render list rows from the
 * adapter, and read text from either an activity or a dialog.
 */
package com.taltenor.poslovi;

import static com.taltenor.poslovi.TestSupport.launcherIntent;
import static com.taltenor.poslovi.TestSupport.launch;
import static com.taltenor.poslovi.TestSupport.idle;
import static com.taltenor.poslovi.TestSupport.DEMO_EMAIL;
import static com.taltenor.poslovi.ApplyingTest.call;
import static com.taltenor.poslovi.ApplyingTest.file;
import static com.taltenor.poslovi.ApplyingTest.pick;
import static com.taltenor.poslovi.TestSupport.signIn;
import static com.taltenor.poslovi.TestSupport.visibleTexts;
import static com.taltenor.poslovi.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.daimajia.numberprogressbar.NumberProgressBar;
import com.taltenor.poslovi.util.Util;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import backend.Store;

@RunWith(RobolectricTestRunner.class)
public class DocumentsTest extends BackendTest {

    /**
     * The store's record for the signed-in user; it is used to seed files and to read back what
     * the server holds.
     */
    private Store.User marko;

    /**
     * JUnit runs BackendTest's startServer before this method, so server is already running when
     * the user is looked up.
     */
    @Before
    public void setUp() throws Exception {
        marko = server.store().userByEmail(DEMO_EMAIL);
        signIn(marko);
    }

    @Test
    public void theDocumentsScreenListsMyFilesWithDatesAndDeletesTheCheckedOnes() throws Exception {
        // The store lists files in upload order, while the screen shows the newest first, so row 0
        // is paired with files.get(1).
        call(server.store(), "upload", marko, "diploma.pdf", new byte[500]);
        call(server.store(), "upload", marko, "preporuka.docx", new byte[700]);
        TaltenorMainActivity main = launch(launcherIntent());
        ListView list = openDocuments(main);
        assertEquals("2", text(main, R.id.item_counter));
        List<Store.StoredFile> files = server.store().files(marko, false);
        assertEquals(List.of("preporuka.docx", Util.getDateTime(files.get(1).uploaded)), visibleTexts(row(list, 0)));
        assertEquals(List.of("diploma.pdf", Util.getDateTime(files.get(0).uploaded)), visibleTexts(row(list, 1)));

        // Checking a row switches the toolbar to the remove title and counts the checked rows; the
        // fab then deletes them.
        row(list, 0).findViewById(R.id.document_checkbox).performClick();
        assertEquals(main.getString(R.string.remove_documents), text(main, R.id.title));
        assertEquals("1", text(main, R.id.item_counter));
        main.findViewById(R.id.fab).performClick();
        waitUntil("the list after the delete", () -> list.getAdapter().getCount() == 1);
        assertEquals(List.of("diploma.pdf"), names(server.store().files(marko, false)));
        assertEquals(main.getString(R.string.document_deleted), ShadowToast.getTextOfLatestToast());
        // After the delete the counter shows the remaining total again.
        assertEquals("1", text(main, R.id.item_counter));
        assertEquals("diploma.pdf", visibleTexts(row(list, 0)).get(0));
    }

    @Test
    public void uploadingAFileAsksForStorageThenUploadsWithProgressRefreshesAndNotifies() throws Exception {
        TaltenorMainActivity main = launch(launcherIntent());
        ListView list = openDocuments(main);
        assertEquals(View.VISIBLE, main.findViewById(R.id.no_documents).getVisibility());

        // With no storage permission granted yet, the fab asks for both storage permissions first.
        main.findViewById(R.id.fab).performClick();
        idle();
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE),
                Arrays.asList(request.requestedPermissions));
        // Grants the permissions and delivers the result to the activity by hand, with both
        // results equal to 0.
        shadowOf(main.getApplication()).grantPermissions(request.requestedPermissions);
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{0, 0});
        // Registers the provider under the authority used in the picked Uri so the app can resolve
        // it.
        Robolectric.setupContentProvider(DocumentProvider.class, "com.taltenor.poslovi.test.documents");
        // The file name contains a space, so it is encoded in the Uri; the provider reads it back
        // as the last path segment.
        pick(main, Uri.parse("content://com.taltenor.poslovi.test.documents/" + Uri.encode(file("motivaciono pismo.docx", 3000).getName())));

        Dialog dialog = ShadowDialog.getLatestDialog();
        waitUntil("the upload", () -> main.getString(R.string.status_upload_successful).equals(text(dialog, R.id.progressMessage)));
        assertEquals(100, ((NumberProgressBar) dialog.findViewById(R.id.progressUpload)).getProgress());
        // no failure was reported on the way (closing the picked stream once ended in code 15)
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").stream().noneMatch(log -> log.msg.startsWith("event document_upload")));
        Store.StoredFile uploaded = server.store().files(marko, false).get(0);
        assertEquals("motivaciono pismo.docx", uploaded.name);
        assertEquals(3000, uploaded.bytes.length);
        // After the upload the list refreshes to the new file.
        waitUntil("the refreshed list", () -> list.isShown() && list.getAdapter().getCount() == 1);
        assertEquals("motivaciono pismo.docx", visibleTexts(row(list, 0)).get(0));
        List<Notification> notifications = shadowOf((NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(main.getString(R.string.status_upload_successful), notifications.get(0).extras.getString(Notification.EXTRA_TITLE));
        // Two seconds after success the progress dialog has closed by itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(!dialog.isShowing());
    }

    @Test
    public void theUploadSaysWhyAFileIsRejected() throws Exception {
        // Grants storage permissions up front, so the fab goes straight to picking a file.
        shadowOf((android.app.Application) TestSupport.context()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Fourteen seeded files leave room for one more, so the next three uploads are refused
        // only for their type, their zero size or their size.
        for (int i = 0; i < 14; i++) {
            call(server.store(), "upload", marko, "dokument" + i + ".pdf", new byte[10]);
        }
        TaltenorMainActivity main = launch(launcherIntent());
        openDocuments(main);
        assertRejected(main, file("program.exe", 100), R.string.status_upload_error_unsupported_file_type, 12);
        assertRejected(main, file("prazno.pdf", 0), R.string.status_upload_error_zero_size, 13);
        // A 10 MiB file is expected to be refused as too large, with code 14.
        assertRejected(main, file("veliko.pdf", 10 * 1024 * 1024), R.string.status_upload_error_file_too_large, 14);
        // a fifteenth file arrives from elsewhere: the screen still counts 14, the server refuses
        call(server.store(), "upload", marko, "sa drugog uredjaja.pdf", new byte[10]);
        File sixteenth = file("jos jedan.pdf", 100);
        // The screen still counts 14, so the upload reaches the server, and the server's refusal
        // is shown with code 16.
        upload(main, sixteenth);
        Dialog dialog = ShadowDialog.getLatestDialog();
        waitUntil("the server's answer", () -> text(dialog, R.id.progressMessage).endsWith("[Error code: 16]"));
        assertTrue(text(dialog, R.id.progressMessage), text(dialog, R.id.progressMessage).startsWith("Greška: Dostigli ste najveći broj dokumenata (15)"));
        dialog.findViewById(R.id.btnUploadCancel).performClick();
        // opened again, the screen counts 15 and refuses by itself
        openDocuments(main);
        // Reopening reloads the count of 15, so the screen refuses by itself with code 11 and the
        // store still holds 15 files.
        assertRejected(main, sixteenth, R.string.status_upload_error_files_limit, 11);
        assertEquals(15, server.store().files(marko, false).size());
    }

    /** A document provider as the system's are: it names the file and serves it through a ParcelFileDescriptor. */
    public static class DocumentProvider extends TestSupport.ReadOnlyProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // One row whose display name is the Uri's last segment, which the app can read as the
            // file's name.
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME});
            cursor.addRow(new Object[]{uri.getLastPathSegment()});
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Opens, read-only, the file in the context's files directory with that same name.
            return ParcelFileDescriptor.open(new File(getContext().getFilesDir(), uri.getLastPathSegment()), ParcelFileDescriptor.MODE_READ_ONLY);
        }
    }

    private void assertRejected(TaltenorMainActivity main, File file, int reason, int code) {
        upload(main, file);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The expected text is the reason, a newline, then the error code in brackets; these
        // rejections also hide the retry button.
        assertEquals(main.getString(reason) + "\n[Error code: " + code + "]", text(dialog, R.id.progressMessage));
        assertEquals(View.GONE, dialog.findViewById(R.id.btnUploadRetry).getVisibility());
        dialog.findViewById(R.id.btnUploadCancel).performClick();
        // Idles after cancelling so the dialog is gone before the next upload opens a new one.
        idle();
    }

    /**
     * Does not handle the permission request, so callers must have granted storage permissions
     * already.
     */
    private static void upload(TaltenorMainActivity main, File file) {
        main.findViewById(R.id.fab).performClick();
        pick(main, file);
    }

    static ListView openDocuments(TaltenorMainActivity main) {
        ListView menu = main.findViewById(R.id.menu_list);
        // Opens the drawer's third menu item through a view from its adapter, then waits until the
        // content is shown and the documents list exists.
        menu.performItemClick(menu.getAdapter().getView(2, null, menu), 2, 0);
        idle();
        waitUntil("my documents", () -> main.findViewById(R.id.fragment_content) != null && main.findViewById(R.id.fragment_content).isShown()
                && main.findViewById(R.id.documents_list) != null);
        return main.findViewById(R.id.documents_list);
    }

    static View row(ListView list, int position) {
        // Builds the row from the adapter instead of reading a child, so rows can be read even if
        // they are not laid out.
        return list.getAdapter().getView(position, null, list);
    }

    static String text(Object parent, int id) {
        // The parent must be a Dialog or an Activity; any other object fails the cast.
        View view = parent instanceof Dialog ? ((Dialog) parent).findViewById(id) : ((android.app.Activity) parent).findViewById(id);
        return ((TextView) view).getText().toString();
    }

    private static List<String> names(List<Store.StoredFile> files) {
        return files.stream().map(f -> f.name).collect(Collectors.toList());
    }
}
