package com.taltenor.poslovi;

import static com.taltenor.poslovi.TestSupport.launch;
import static com.taltenor.poslovi.TestSupport.idle;
import static com.taltenor.poslovi.TestSupport.DEMO_EMAIL;
import static com.taltenor.poslovi.TestSupport.context;
import static com.taltenor.poslovi.TestSupport.launcherIntent;
import static com.taltenor.poslovi.TestSupport.signIn;
import static com.taltenor.poslovi.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.taltenor.poslovi.domain.Document;
import com.taltenor.poslovi.domain.JobOffer;
import com.taltenor.poslovi.fragment.job.EndlessJobsAdapter;
import com.taltenor.poslovi.fragment.jobapplication.ApplyDocumentsFragment;
import com.taltenor.poslovi.fragment.jobapplication.PersonalDataFragment;
import com.taltenor.poslovi.fragment.jobapplication.QuestionsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import backend.Store;

@RunWith(RobolectricTestRunner.class)
public class ApplyingTest extends BackendTest {

    @Test
    public void applyingSignsInThenSendsAnswersDocumentsAndConsentsAndMarksTheJob() throws Exception {
        TaltenorMainActivity main = launch(launcherIntent());
        View job = openJob(main, 1023);
        job.findViewById(R.id.apply_button).performClick();
        idle();
        Intent login = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        Store.User marko = server.store().userByEmail(DEMO_EMAIL);
        signIn(marko);
        shadowOf(main).receiveResult(login, Activity.RESULT_OK, null);
        idle();
        Intent applyIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        ApplyingActivity applying = Robolectric.buildActivity(ApplyingActivity.class, applyIntent).setup().get();
        // analytics learn of this screen by its own id and name
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").stream()
                .anyMatch(log -> log.msg.contains("item_id=a2") && log.msg.contains("item_name=applying_activity")));

        EditText email = page(applying, PersonalDataFragment.class).getView().findViewById(R.id.profile_email);
        waitUntil("the profile", () -> DEMO_EMAIL.equals(email.getText().toString()));
        assertEquals("Petrović", ((EditText) applying.findViewById(R.id.profile_surname)).getText().toString());
        next(applying, PersonalDataFragment.class);

        // a document uploaded from this screen joins the list; it and the CV go with the application
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        RecyclerView docs = page(applying, ApplyDocumentsFragment.class).getView().findViewById(R.id.recyclerview_upload_list);
        waitUntil("the CV", () -> docs.getAdapter() != null && docs.getAdapter().getItemCount() == 2);
        page(applying, ApplyDocumentsFragment.class).getView().findViewById(R.id.add_documents_fab).performClick();
        pick(applying, file("pismo.pdf", 1200));
        waitUntil("the uploaded document", () -> docs.getAdapter().getItemCount() == 4);
        assertEquals("pismo.pdf", rowText(docs, 1));
        row(docs, 1).findViewById(R.id.document_checkbox).performClick();
        row(docs, 3).findViewById(R.id.document_checkbox).performClick();
        next(applying, ApplyDocumentsFragment.class);

        RecyclerView questions = questions(applying);
        // a consent shows its whole question; the text after it collapses
        assertEquals("Saglasnost za čuvanje prijave… više", ((TextView) row(questions, 5).findViewById(R.id.txtConsent)).getText().toString());
        choose(row(questions, 0), 3);
        choose(row(questions, 1), 2);
        row(questions, 5).findViewById(R.id.checkbox).performClick();
        send(applying);
        waitUntil("the application sent", applying::isFinishing);
        assertEquals(applying.getString(R.string.application_successful), ShadowToast.getTextOfLatestToast());

        List<Store.Application> mine = server.store().applications(marko);
        Store.Application application = mine.stream().filter(a -> a.jobId == 1023).findFirst().get();
        assertEquals("Fakultet", answer(application, 1));
        assertEquals("Od 1 do 3 godine", answer(application, 2));
        List<String> sent = new ArrayList<>();
        application.documentIds.forEach(id -> sent.add(server.store().file(id).name.replaceFirst("^\\d+-\\d+-", "")));
        assertEquals(List.of("pismo.pdf", "Biografija.pdf"), sent);
        waitUntil("the consents", () -> !server.store().application(application.id).consents.isEmpty());
        assertEquals(List.of("application_storage"), server.store().application(application.id).consents);

        shadowOf(main).receiveResult(applyIntent, Activity.RESULT_OK, null);
        idle();
        job.findViewById(R.id.apply_button).performClick();
        idle();
        androidx.appcompat.app.AlertDialog again = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.dialog_already_applied_message),
                ((android.widget.TextView) again.findViewById(android.R.id.message)).getText().toString());
        assertEquals(null, shadowOf(main).getNextStartedActivityForResult());
        again.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(ApplyingActivity.class.getName(), shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
        main.onBackPressed();
        idle();
        ListView list = main.findViewById(R.id.jobs_list);
        EndlessJobsAdapter adapter = (EndlessJobsAdapter) list.getAdapter();
        assertEquals(View.VISIBLE, adapter.getView(position(adapter, 1023), null, list).findViewById(R.id.appliedTxt).getVisibility());
    }

    @Test
    public void anExternalOfferAsksThenRecordsTheVisitAndOpensItsLink() {
        Store.User marko = server.store().userByEmail(DEMO_EMAIL);
        signIn(marko);
        TaltenorMainActivity main = launch(launcherIntent());
        openJob(main, 1009).findViewById(R.id.apply_button).performClick();
        idle();
        androidx.appcompat.app.AlertDialog leaving = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        String message = ((android.widget.TextView) leaving.findViewById(android.R.id.message)).getText().toString();
        assertTrue(message, message.contains(server.store().job(1009).applyUrl));
        leaving.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(server.store().job(1009).applyUrl, opened.getDataString());
        waitUntil("the visit recorded", () -> server.store().applications(marko).stream().anyMatch(a -> a.jobId == 1009 && a.status == 100));
    }

    @Test
    public void theApplyScreenChecksQuestionsEmailAndDocumentsBeforeSending() throws Exception {
        Store.User marko = server.store().userByEmail(DEMO_EMAIL);
        call(server.store(), "createCv", marko);
        signIn(marko);
        TaltenorMainActivity main = launch(launcherIntent());
        openJob(main, 1023).findViewById(R.id.apply_button).performClick();
        idle();
        ApplyingActivity applying = Robolectric.buildActivity(ApplyingActivity.class,
                shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
        EditText email = page(applying, PersonalDataFragment.class).getView().findViewById(R.id.profile_email);
        waitUntil("the profile", () -> DEMO_EMAIL.equals(email.getText().toString()));
        typeEmail(applying, "marko.petrovic@example");
        next(applying, PersonalDataFragment.class);
        next(applying, ApplyDocumentsFragment.class);
        RecyclerView questions = questions(applying);

        send(applying);
        assertEquals(applying.getString(R.string.please_answer_all_questions), ShadowToast.getTextOfLatestToast());
        choose(row(questions, 0), 3);
        choose(row(questions, 1), 2);
        send(applying);
        assertToastAndPage(applying, R.string.alert_dialog_verification_of_data_failed_message, 0);

        typeEmail(applying, DEMO_EMAIL);
        next(applying, PersonalDataFragment.class);
        next(applying, ApplyDocumentsFragment.class);
        send(applying);
        assertToastAndPage(applying, R.string.please_select_at_least_one_document, 1);

        // the list lets only one CV be checked; the screen still refuses two
        for (Document cv : page(applying, ApplyDocumentsFragment.class).getDocuments().getBiographies()) {
            cv.setIsSelected(true);
        }
        next(applying, ApplyDocumentsFragment.class);
        send(applying);
        assertToastAndPage(applying, R.string.please_select_just_one_cv, 1);

        // an address typed while the field still has focus is checked too
        ((EditText) page(applying, PersonalDataFragment.class).getView().findViewById(R.id.profile_email)).setText("marko.petrovic@example");
        send(applying);
        assertToastAndPage(applying, R.string.alert_dialog_verification_of_data_failed_message, 0);
        assertEquals(1, server.store().applications(marko).size());
    }

    private static void assertToastAndPage(ApplyingActivity applying, int text, int page) {
        idle();
        assertEquals(applying.getString(text), ShadowToast.getTextOfLatestToast());
        assertEquals(page, ((ViewPager) applying.findViewById(R.id.container)).getCurrentItem());
    }

    /** Types into the e-mail field (the page's view of now) and leaves it, which checks it. */
    private static void typeEmail(ApplyingActivity applying, String text) {
        EditText email = page(applying, PersonalDataFragment.class).getView().findViewById(R.id.profile_email);
        email.setText(text);
        email.getOnFocusChangeListener().onFocusChange(email, false);
    }

    private static String answer(Store.Application application, int question) {
        for (JsonElement q : application.questions) {
            JsonObject o = q.getAsJsonObject();
            if (o.get("id").getAsInt() == question && o.get("type").getAsInt() < 5) {
                return o.getAsJsonArray("selectedAnswers").get(0).getAsJsonObject().get("text").getAsString();
            }
        }
        return null;
    }

    // ------------------------------------------------------------------ shared by this tests

    /** Calls a package-private method of the server's store (data a test starts from). */
    static Object call(Object target, String name, Object... args) throws Exception {
        for (Method method : target.getClass().getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                method.setAccessible(true);
                return method.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    static Object field(Object target, String name) {
        try {
            java.lang.reflect.Field field = target.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(target);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static int position(EndlessJobsAdapter adapter, int jobId) {
        for (int i = 0; i < adapter.getJobsAdapter().getCount(); i++) {
            if (((JobOffer) adapter.getJobsAdapter().getItem(i)).getId() == jobId) {
                return i;
            }
        }
        throw new AssertionError("job " + jobId + " not listed");
    }

    /** Taps the job in the latest jobs and returns its page. */
    static View openJob(TaltenorMainActivity activity, int jobId) {
        waitUntil("the latest jobs", () -> activity.findViewById(R.id.jobs_list) != null
                && ((ListView) activity.findViewById(R.id.jobs_list)).getCount() > 1);
        ListView jobs = activity.findViewById(R.id.jobs_list);
        // the list marks read jobs once they are read from the database; a tap before that fails
        waitUntil("the read jobs", () -> field(((EndlessJobsAdapter) jobs.getAdapter()).getJobsAdapter(), "readJobsIds") != null);
        int position = position((EndlessJobsAdapter) jobs.getAdapter(), jobId);
        jobs.performItemClick(jobs.getAdapter().getView(position, null, jobs), position, 0);
        waitUntil("the job", () -> activity.findViewById(R.id.pager) != null);
        ViewPager pager = activity.findViewById(R.id.pager);
        Fragment job = (Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
        waitUntil("the job's page", () -> job.getView() != null && job.getView().findViewById(R.id.apply_button).isShown());
        return job.getView();
    }

    static <T extends Fragment> T page(FragmentActivity activity, Class<T> type) {
        return activity.getSupportFragmentManager().getFragments().stream().filter(type::isInstance).map(type::cast).findFirst().get();
    }

    /** The "next" button of an apply step, pressed after a user's pause (the screen ignores taps within a second). */
    static void next(ApplyingActivity applying, Class<? extends Fragment> step) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        page(applying, step).getView().findViewById(R.id.fab).performClick();
        idle();
    }

    static void send(ApplyingActivity applying) {
        page(applying, QuestionsFragment.class).getView().findViewById(R.id.apply_job_button).performClick();
        idle();
    }

    static RecyclerView questions(ApplyingActivity applying) {
        RecyclerView questions = page(applying, QuestionsFragment.class).getView().findViewById(R.id.recyclerview_questions_answers_list);
        waitUntil("the questions and consents", () -> questions.isShown() && questions.getAdapter() != null
                && questions.getAdapter().getItemCount() == 9);
        return questions;
    }

    static View row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static String rowText(RecyclerView list, int position) {
        return TestSupport.visibleTexts(row(list, position)).get(0);
    }

    static void choose(View question, int answer) {
        question.findViewById(R.id.select_answer_view).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getListView().performItemClick(null, answer, answer);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    static File file(String name, int size) throws Exception {
        File file = new File(context().getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[size]);
        }
        return file;
    }

    /** Answers the document chooser the screen opened with the file. */
    static void pick(Activity activity, File file) {
        pick(activity, Uri.fromFile(file));
    }

    static void pick(Activity activity, Uri document) {
        idle();
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(document));
        idle();
    }
}
