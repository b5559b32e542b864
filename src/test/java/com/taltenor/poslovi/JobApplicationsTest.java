/*
 * Robolectric tests of the my-applications list and the single-application screen, run against the
 * backend server that BackendTest provides. Each test first seeds applications straight into the
 * server's Store through ApplyingTest.call and signs the demo user in through TestSupport. It then
 * drives TaltenorMainActivity or JobApplicationActivity and compares what the views show with the
 * Store's records. The screens load their data in the background, so each check waits until some
 * view has been filled before asserting. The applications helper waits for the list fragment to
 * have rows, and row builds a fresh row from the adapter, so that rows off screen can be read too.
 */
package com.taltenor.poslovi;

import static com.taltenor.poslovi.TestSupport.launcherIntent;
import static com.taltenor.poslovi.TestSupport.launch;
import static com.taltenor.poslovi.TestSupport.idle;
import static com.taltenor.poslovi.TestSupport.DEMO_EMAIL;
import static com.taltenor.poslovi.ApplyingTest.call;
import static com.taltenor.poslovi.DocumentsTest.text;
import static com.taltenor.poslovi.TestSupport.context;
import static com.taltenor.poslovi.TestSupport.signIn;
import static com.taltenor.poslovi.TestSupport.visibleTexts;
import static com.taltenor.poslovi.TestSupport.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.taltenor.poslovi.util.Util;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.List;

import backend.Store;

@RunWith(RobolectricTestRunner.class)
public class JobApplicationsTest extends BackendTest {

    /**
     * The demo user that every test here acts as, looked up by DEMO_EMAIL in the server's store
     * before each test.
     */
    private Store.User marko;

    @Before
    public void setUp() throws Exception {
        marko = server.store().userByEmail(DEMO_EMAIL);
    }

    @Test
    public void myApplicationsAskToSignInThenListTwentyAtATimeWithStatusAndLoadMoreAtTheEnd() throws Exception {
        // Only jobs valid now are used, and job 1054 is left out. The filtered list must hold at
        // least 21 jobs or get(i) throws.
        List<Store.Job> jobs = server.store().jobs().stream().filter(j -> j.isValid(System.currentTimeMillis() / 1000) && j.id != 1054).toList();
        // Twenty-one new applications plus the one already in the store for this user gives 22 in
        // all: one page of 20 and two more for the next page.
        for (int i = 0; i < 21; i++) {
            call(server.store(), "externalVisit", marko, jobs.get(i).id);
        }
        // Index 0 is expected to be the latest visit, because the first row is later checked
        // against this job. Setting its status to 3 directly in the store makes that row show the
        // got_the_job label and color.
        Store.Application newest = server.store().applications(marko).get(0);
        newest.status = 3;
        // Opening the my-applications link while signed out should show the sign-in toast and
        // start LoginActivity for a result.
        TaltenorMainActivity main = Robolectric.buildActivity(TaltenorMainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://jobs.example/moje-prijave"))).setup().get();
        idle();
        assertEquals(main.getString(R.string.sign_in), ShadowToast.getTextOfLatestToast());
        Intent login = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // Signing in happens before RESULT_OK is delivered, so when the activity handles the
        // result it finds a signed-in user.
        signIn(marko);
        shadowOf(main).receiveResult(login, Activity.RESULT_OK, null);

        ListView list = applications(main);
        assertEquals("22", text(main, R.id.item_counter));
        // The first page is 20 applications plus the pending row at its end.
        assertEquals(21, list.getCount()); // 20 and the loading row
        Store.Job job = server.store().job(newest.jobId);
        TextView status = row(list, 0).findViewById(R.id.status);
        // A row shows, in order, the job title, the employer name, the city name, the application
        // date (stored in seconds, times 1000 for milliseconds) and the status label.
        assertEquals(List.of(job.title, server.store().employer(job.employerId).name(),
                server.store().cities().stream().filter(c -> c.id() == job.cityId).findFirst().get().name(),
                Util.getDate(newest.date * 1000), main.getString(R.string.got_the_job)), visibleTexts(row(list, 0)));
        assertEquals(ContextCompat.getColor(main, R.color.got_the_job), status.getCurrentTextColor());
        // The second row is one of the fresh external visits, so it shows the
        // employer-website-visited status.
        assertEquals(main.getString(R.string.employer_website_visited), ((TextView) row(list, 1).findViewById(R.id.status)).getText());

        row(list, 20); // the loading row comes into view
        // The count becomes 22: the 2 remaining applications take the pending row's place, and no
        // new pending row is added because none are left.
        waitUntil("the next page", () -> list.getCount() == 22);
        // The last row is the application that was in the store before the test, shown with the
        // job_checked text and color.
        TextView seeded = row(list, 21).findViewById(R.id.status);
        assertEquals(main.getString(R.string.job_checked), seeded.getText());
        assertEquals(ContextCompat.getColor(main, R.color.job_checked), seeded.getCurrentTextColor());
    }

    @Test
    public void oneApplicationShowsStatusOfferStatisticsDocumentsAndANoteKeptOnTheServer() throws Exception {
        // as on a device, Downloads lies in the external storage (Robolectric puts them apart)
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(null).toPath());
        // The first file the store returns for files(marko, true) is the document the application
        // sends, and its id goes in bio_id.
        long cv = server.store().files(marko, true).get(0).id;
        // Gson's lenient parsing accepts the unquoted keys and single quotes. The payload holds an
        // empty cv_id list, the bio id and answers to two questions.
        JsonObject info = JsonParser.parseString("{cv_id:[],bio_id:'" + cv + "',questionsAndAnswers:["
                + "{id:1,type:1,selectedAnswers:[{id:14}]},{id:2,type:1,selectedAnswers:[{id:23}]}]}").getAsJsonObject();
        Store.Application application = (Store.Application) call(server.store(), "apply", marko, 1070, info);
        signIn(marko);
        TaltenorMainActivity main = launch(launcherIntent());
        ListView menu = main.findViewById(R.id.menu_list);
        // Menu position 3 opens my applications. performItemClick needs a view, so one is built
        // from the adapter.
        menu.performItemClick(menu.getAdapter().getView(3, null, menu), 3, 0);
        ListView list = applications(main);
        row(list, 0).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        // Robolectric does not launch started activities by itself, so the captured intent is used
        // to build the screen here and reused later.
        ActivityController<JobApplicationActivity> controller = Robolectric.buildActivity(JobApplicationActivity.class, open).setup();
        JobApplicationActivity screen = controller.get();
        // The expiry date comes from the job offer, so a filled field means the offer has arrived.
        waitUntil("the application and its offer", () -> text(screen, R.id.txtExpireDate).length() > 0);
        // An application made through apply shows job_delivered.
        assertEquals(screen.getString(R.string.job_delivered), text(screen, R.id.txtStatus));
        assertEquals(Util.getDate(application.date * 1000), text(screen, R.id.txtApplyDate));
        assertEquals(Util.getDate(server.store().job(1070).expiry * 1000), text(screen, R.id.txtExpireDate));
        assertEquals(server.baseUrl() + "pages/oglas/1070", shadowOf((android.webkit.WebView) screen.findViewById(R.id.web_view)).getLastLoadedUrl());

        // four applied to this job; two share the user's experience, one the education
        screen.findViewById(R.id.statisticWrap).performClick();
        waitUntil("the statistics", () -> screen.findViewById(R.id.statisticSV).isShown());
        // The arguments are the applicant count, then the share of experience, then the share of
        // education, formatted as decimals.
        assertEquals(screen.getString(R.string.my_application_statistic_pre_text, "4", "2.0", "1.0"), text(screen, R.id.txtStatistic));
        // the bars of the user's own answers are highlighted: "Fakultet" and "Od 1 do 3 godine", by their index
        assertEquals((Float) 3f, ReflectionHelpers.<Float>getField(screen.findViewById(R.id.graphEducation), "highlightedX"));
        assertEquals((Float) 2f, ReflectionHelpers.<Float>getField(screen.findViewById(R.id.graphExperience), "highlightedX"));
        // the statistic, with its bars built, stays serializable
        new ObjectOutputStream(OutputStream.nullOutputStream()).writeObject(ReflectionHelpers.getField(screen, "eduStats"));

        screen.findViewById(R.id.documentWrap).performClick();
        RecyclerView documents = screen.findViewById(R.id.recyclerDocuments);
        // The documents list should hold exactly one row: the bio sent with the application.
        waitUntil("the documents sent", () -> documents.isShown() && documents.getChildCount() == 1);
        assertEquals("Biografija.pdf", ((TextView) documents.getChildAt(0).findViewById(R.id.name)).getText().toString());
        documents.getChildAt(0).performClick();
        // The first tap only asks for storage permission, with request code 11, and does not
        // download.
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(11, request.requestCode);
        shadowOf(screen).getNextStartedActivity(); // the system's permission screen
        // The permission is granted on the shadow application and the result is then delivered to
        // the activity by hand; 0 is PERMISSION_GRANTED for both permissions.
        shadowOf(screen.getApplication()).grantPermissions(request.requestedPermissions);
        screen.onRequestPermissionsResult(11, request.requestedPermissions, new int[]{0, 0});
        documents.getChildAt(0).performClick();
        // The view intent is started only after the download finishes, so its arrival marks the
        // file as written.
        waitUntil("the download", () -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent view = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The file is opened through a content authority made of the package name plus a fixed
        // suffix.
        assertEquals(context().getPackageName() + ".my.package.name.provider", view.getData().getAuthority());
        Store.StoredFile sent = server.store().file(application.documentIds.get(0));
        // The downloaded copy must sit in public Downloads under the stored name and match the
        // server's bytes exactly.
        File downloaded = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), sent.name);
        assertArrayEquals(sent.bytes, Files.readAllBytes(downloaded.toPath()));

        screen.findViewById(R.id.noteWrap).performClick();
        ((EditText) screen.findViewById(R.id.editNote)).setText("Razgovor u ponedeljak u 10h");
        screen.findViewById(R.id.btnNote).performClick();
        waitUntil("the note saved", () -> screen.findViewById(R.id.txtNote).isShown());
        // The note is checked in the store, not only on screen.
        assertEquals("Razgovor u ponedeljak u 10h", server.store().application(application.id).notes);
        // The first screen is torn down and a new one is built from the same intent, which proves
        // the note comes back from the server and not from the old views.
        controller.pause().stop().destroy();

        JobApplicationActivity again = Robolectric.buildActivity(JobApplicationActivity.class, open).setup().get();
        waitUntil("the application again", () -> text(again, R.id.txtApplyDate).length() > 0);
        again.findViewById(R.id.noteWrap).performClick();
        assertEquals("Razgovor u ponedeljak u 10h", text(again, R.id.txtNote));
        assertEquals(View.VISIBLE, again.findViewById(R.id.txtNote).getVisibility());
        // With a note present, the note button reads change.
        assertEquals(again.getString(R.string.change), ((TextView) again.findViewById(R.id.btnNote)).getText().toString());
    }

    @Test
    public void aTabWhoseRequestFailsStopsItsSpinnerAndSaysSoAndALinkNoAppOpensLeavesThePage() throws Exception {
        // The screen is opened directly with the application's id and a status extra of 0.
        Store.Application application = (Store.Application) call(server.store(), "externalVisit", marko, 1070);
        signIn(marko);
        JobApplicationActivity screen = Robolectric.buildActivity(JobApplicationActivity.class, new Intent(context(),
                JobApplicationActivity.class).putExtra("id", application.id).putExtra("status", 0)).setup().get();
        waitUntil("the application and its offer", () -> text(screen, R.id.txtExpireDate).length() > 0);
        android.webkit.WebView page = screen.findViewById(R.id.web_view);
        // With checkActivities on, startActivity fails for intents no activity resolves.
        // shouldOverrideUrlLoading must still return true so the page stays where it is.
        shadowOf(screen.getApplication()).checkActivities(true);
        assertEquals(true, shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "nepoznato://adresa"));
        boolean[] answered = {false};
        // Only proceed is recorded; the login request comes from a host other than the app's own.
        shadowOf(page).getWebViewClient().onReceivedHttpAuthRequest(page, new android.webkit.HttpAuthHandler() {
            @Override
            public void proceed(String username, String password) {
                answered[0] = true;
            }
        }, "media.example", "ws");
        assertEquals(false, answered[0]); // only the app's own host gets its login
        // Stopping the server makes every later request fail.
        server.stop();

        screen.findViewById(R.id.documentWrap).performClick();
        waitUntil("the failure", () -> screen.getString(R.string.server_error).equals(ShadowToast.getTextOfLatestToast()));
        // The documents spinner must be hidden after the failure.
        assertEquals(View.GONE, screen.findViewById(R.id.progressDocuments).getVisibility());

        // The toast is cleared so the next wait can't pass on the first failure's toast.
        ShadowToast.reset();
        screen.findViewById(R.id.noteWrap).performClick();
        ((EditText) screen.findViewById(R.id.editNote)).setText("Razgovor u ponedeljak u 10h");
        screen.findViewById(R.id.btnNote).performClick();
        waitUntil("the failure", () -> screen.getString(R.string.server_error).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, screen.findViewById(R.id.progressNote).getVisibility());
        // The save button comes back after the failure so the note can be sent again.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.btnNote).getVisibility());
    }

    /**
     * Idles first so queued work runs. It then polls until the list exists, is shown and has a
     * row; findViewById returns null until the fragment's view is attached.
     */
    private static ListView applications(TaltenorMainActivity main) {
        idle();
        waitUntil("my applications", () -> main.findViewById(R.id.job_applications_list) != null
                && main.findViewById(R.id.job_applications_list).isShown()
                && ((ListView) main.findViewById(R.id.job_applications_list)).getCount() > 0);
        return main.findViewById(R.id.job_applications_list);
    }

    /**
     * Builds a new row with no recycled view, so any position can be read. Asking the adapter for
     * the pending row this way also triggers the next page.
     */
    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }
}
