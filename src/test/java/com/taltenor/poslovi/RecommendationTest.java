/*
 * Tests recommending a job to a contact, with a fake contacts provider and the backend test
 * server. The Contacts provider serves the CONTACTS table as cursors, and setUp registers it,
 * grants the contacts and SMS permissions, and turns on telephony with a ready SIM so the app can
 * send SMS. The first test picks a job, opens ContactsFragment, chooses a contact's e-mail and
 * phone, and sends them. It then checks the server's record, the SMS, the local database and the
 * reordered list, and finally the failure path once the server is stopped. The second test makes
 * the provider return null cursors. The helpers wait for a contact list or read the first visible
 * text of each row.
 */
package com.taltenor.poslovi;

import static com.taltenor.poslovi.TestSupport.launcherIntent;
import static com.taltenor.poslovi.TestSupport.launch;
import static com.taltenor.poslovi.TestSupport.idle;
import static com.taltenor.poslovi.TestSupport.DEMO_EMAIL;
import static com.taltenor.poslovi.TestSupport.context;
import static com.taltenor.poslovi.TestSupport.signIn;
import static com.taltenor.poslovi.TestSupport.visibleTexts;
import static com.taltenor.poslovi.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.taltenor.poslovi.db.DatabaseOpenHelper;
import com.taltenor.poslovi.domain.Contact;
import com.taltenor.poslovi.domain.JobOffer;
import com.taltenor.poslovi.domain.JobRecommendation;
import com.taltenor.poslovi.fragment.job.EndlessJobsAdapter;
import com.taltenor.poslovi.fragment.jobrecommendation.ContactsFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

import backend.Store;

@RunWith(RobolectricTestRunner.class)
public class RecommendationTest extends BackendTest {

    /** The device's address book: id, name, phones, e-mails. */
    private static final Object[][] CONTACTS = {
            {1, "Ana Marković", List.of("+381641112222"), List.of("ana@example.com")},
            {2, "Jovan Ilić", List.of("+381652223333"), List.of("jovan@example.com", "jovan.ilic@posao.example")},
            {3, "Milica Đorđević", List.of(), List.of("milica@example.com")},
    };

    /** The contacts provider of the device, answering the queries the app makes. */
    public static class Contacts extends TestSupport.ReadOnlyProvider {
        /** Tables the provider gives no cursor for, as an unavailable provider does. */
        Set<Uri> unanswered = Set.of();

        /**
         * Projection, selection and sort order are ignored. A query on Contacts.CONTENT_URI
         * returns _ID and DISPLAY_NAME for every contact when args is null, or only for the
         * contacts whose ids appear in args. Any other uri returns a single NUMBER column for the
         * contact whose id equals args[0]: its phones for Phone.CONTENT_URI and its e-mails
         * otherwise, so non-list queries need args. For example, an Email query with args ["2"]
         * gives Jovan's two addresses as two rows.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // A null cursor here stands for an address book that gives no answer for that table.
            if (unanswered.contains(uri)) {
                return null;
            }
            boolean list = uri.equals(ContactsContract.Contacts.CONTENT_URI);
            MatrixCursor cursor = new MatrixCursor(list ? new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME}
                    : new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER});
            for (Object[] contact : CONTACTS) {
                String id = String.valueOf(contact[0]);
                if (list && (args == null || Arrays.asList(args).contains(id))) {
                    cursor.addRow(new Object[]{contact[0], contact[1]});
                } else if (!list && args[0].equals(id)) {
                    ((List<?>) contact[uri.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI) ? 2 : 3]).forEach(v -> cursor.addRow(new Object[]{v}));
                }
            }
            return cursor;
        }
    }

    /**
     * Kept so a test can change unanswered after the provider is registered.
     */
    private Contacts addressBook;

    @Before
    public void setUp() throws Exception {
        // Registered under ContactsContract.AUTHORITY, so the queries the app makes through its
        // content resolver reach Contacts.
        addressBook = Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        shadowOf((Application) context()).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.SEND_SMS);
        // Sending SMS needs the telephony feature and a SIM in the ready state, so both are set
        // here along with the permissions.
        shadowOf(context().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        shadowOf((TelephonyManager) context().getSystemService(Context.TELEPHONY_SERVICE)).setSimState(TelephonyManager.SIM_STATE_READY);
    }

    @Test
    public void recommendingAJobStoresItSendsTheSmsAndListsTheContactFirst() {
        Store.User marko = server.store().userByEmail(DEMO_EMAIL);
        signIn(marko);
        TaltenorMainActivity main = launch(launcherIntent());
        waitUntil("the latest jobs", () -> main.findViewById(R.id.jobs_list) != null
                && ((ListView) main.findViewById(R.id.jobs_list)).getCount() > 1);
        // The first job of the latest-jobs list, taken through the endless adapter's inner
        // adapter.
        JobOffer job = (JobOffer) ((EndlessJobsAdapter) ((ListView) main.findViewById(R.id.jobs_list)).getAdapter()).getJobsAdapter().getItem(0);
        ContactsFragment contactsFragment = new ContactsFragment();
        contactsFragment.setJobOffer(job);
        contactsFragment.setLoadContacts(true);
        main.showFragment(contactsFragment, false, true);
        ListView contacts = contacts(main);
        assertEquals(List.of("Ana Marković", "Jovan Ilić", "Milica Đorđević"), names(contacts));

        // Row 1 is Jovan, following the order of CONTACTS.
        contacts.performItemClick(contacts.getAdapter().getView(1, null, contacts), 1, 1);
        idle();
        // Three rows means Jovan's two e-mails plus his single phone.
        waitUntil("the contact's numbers and addresses", () -> main.findViewById(R.id.contact_data) != null
                && ((ListView) main.findViewById(R.id.contact_data)).getCount() == 3);
        ListView data = main.findViewById(R.id.contact_data);
        // e-mails first, then phones; within each the order of the contact's sets
        List<String> items = names(data);
        // Comparing as a set accepts either order of the two e-mails.
        assertEquals(Set.of("jovan@example.com", "jovan.ilic@posao.example"), Set.copyOf(items.subList(0, 2)));
        assertEquals("+381652223333", items.get(2));
        // The send button must stay disabled until a number or address is chosen.
        assertFalse(main.findViewById(R.id.send_recommendation_button).isEnabled());
        int email = items.indexOf("jovan.ilic@posao.example");
        // In these item clicks the id is the position plus one. This selects the second e-mail
        // wherever it landed, and the next click selects the phone at position 2.
        data.performItemClick(data.getAdapter().getView(email, null, data), email, email + 1);
        data.performItemClick(data.getAdapter().getView(2, null, data), 2, 3);
        main.findViewById(R.id.send_recommendation_button).performClick();

        waitUntil("the recommendation sent", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(main.getString(R.string.job_recommendation_successful), ShadowToast.getTextOfLatestToast());
        JsonObject sent = server.store().recommendations().get(0).data();
        // The server record must hold the job id, the contact name and only the e-mail and phone
        // that were selected, each as a JSON array.
        assertEquals(job.getId().intValue(), sent.get("job_offer_id").getAsInt());
        assertEquals("Jovan Ilić", sent.get("contact_name").getAsString());
        assertEquals("[\"jovan.ilic@posao.example\"]", sent.get("emails").toString());
        assertEquals("[\"+381652223333\"]", sent.get("phones").toString());
        assertEquals("tester@gmail.example", sent.get("user_email").getAsString());
        ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("+381652223333", sms.getDestinationAddress());
        // The SMS text is the check_out_job_offer string, a space, and a link ending in "s" plus
        // the job's shortKey from the store.
        assertEquals(main.getString(R.string.check_out_job_offer) + " https://poslo.vi/id/s" + server.store().job(job.getId()).shortKey, sms.getText());
        // The recommendation is also saved in the local database with the contact's name.
        assertEquals("Jovan Ilić", new DatabaseOpenHelper(main).getJobRecommendations().get(0).getContact().getName());

        // back on the contacts, Jovan comes first with what was sent to him
        ListView again = contacts(main);
        // Row 0 now shows the contact's name followed by the e-mail and phone sent to him, and the
        // rest keep their order after him.
        assertEquals(List.of("Jovan Ilić", "jovan.ilic@posao.example", "+381652223333"), visibleTexts(again.getAdapter().getView(0, null, again)));
        assertEquals(List.of("Jovan Ilić", "Ana Marković", "Milica Đorđević"), names(again));

        // a recommendation the server can't be reached for shows the contact again, to send once more
        again.performItemClick(again.getAdapter().getView(1, null, again), 1, 1);
        // Row 1 is now Ana, since Jovan moved to the top.
        idle();
        // Ana has one phone and one e-mail, hence two rows.
        waitUntil("Ana's number and address", () -> main.findViewById(R.id.contact_data) != null
                && ((ListView) main.findViewById(R.id.contact_data)).getCount() == 2);
        ListView anas = main.findViewById(R.id.contact_data);
        anas.performItemClick(anas.getAdapter().getView(0, null, anas), 0, 1);
        // With the server stopped, sending fails; the test expects the server_error toast and a
        // send button that is still shown, so the user can send again.
        server.stop();
        main.findViewById(R.id.send_recommendation_button).performClick();
        waitUntil("the failure", () -> main.getString(R.string.server_error).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(main.findViewById(R.id.send_recommendation_button).isShown());
    }

    @Test
    public void anAddressBookThatGivesNoCursorLeavesTheListEmptyOrTheContactsWithoutData() {
        // A recommendation for Ana (id 1) is saved before launch so she counts as recommended
        // before and sorts first.
        Contact ana = new Contact();
        ana.setId(1);
        ana.setName("Ana Marković");
        JobRecommendation recommendation = new JobRecommendation();
        recommendation.setContact(ana);
        DatabaseOpenHelper database = new DatabaseOpenHelper(context());
        database.saveJobRecommendation(recommendation);
        database.close();
        TaltenorMainActivity main = launch(launcherIntent());

        // the address book unavailable: an empty list
        addressBook.unanswered = Set.of(ContactsContract.Contacts.CONTENT_URI, ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                ContactsContract.CommonDataKinds.Email.CONTENT_URI);
        // With the contact list itself unanswered, the list stays empty.
        assertEquals(0, contactsOf(main).getCount());

        // no phones or e-mails: the contacts come, Ana (recommended before) first
        addressBook.unanswered = Set.of(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, ContactsContract.CommonDataKinds.Email.CONTENT_URI);
        // The contacts still load when only their phones and e-mails are unanswered.
        assertEquals(List.of("Ana Marković", "Jovan Ilić", "Milica Đorđević"), names(contactsOf(main)));
    }

    /** Opens a new contacts screen and waits for its list. */
    private static ListView contactsOf(TaltenorMainActivity main) {
        ContactsFragment fragment = new ContactsFragment();
        fragment.setLoadContacts(true);
        main.showFragment(fragment, false, true);
        idle();
        // This waits only until the list is shown, not for a row count, because the expected count
        // may be zero.
        waitUntil("the contacts", () -> fragment.getView() != null && fragment.getView().findViewById(R.id.contacts_list).isShown());
        return fragment.getView().findViewById(R.id.contacts_list);
    }

    private static ListView contacts(TaltenorMainActivity main) {
        // Idling first runs the pending fragment work; the wait then requires all three CONTACTS
        // rows.
        idle();
        waitUntil("the contacts", () -> main.findViewById(R.id.contacts_list) != null && main.findViewById(R.id.contacts_list).isShown()
                && ((ListView) main.findViewById(R.id.contacts_list)).getCount() == 3);
        return main.findViewById(R.id.contacts_list);
    }

    private static List<String> names(ListView list) {
        // The first visible text of each row is the contact's name or the single value the row
        // shows.
        return java.util.stream.IntStream.range(0, list.getCount())
                .mapToObj(i -> visibleTexts(list.getAdapter().getView(i, null, list)).get(0)).toList();
    }
}
