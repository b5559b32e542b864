/*
 * Shows the device's contacts in a filterable list so one can be picked for a job offer, with
 * contacts that already have job recommendations in the local database moved to the top.
 * onCreateView decides whether to load: a flag set through setLoadContacts or by a restored state
 * leads through the READ_CONTACTS permission check to a background ContactsLoader, and otherwise
 * the list is rebuilt from the adapter already held. The loader reads contacts and
 * recommendations, merges and reorders them, and builds the adapter. Its result handler then wires
 * the list and filter field and swaps the progress view for the content.
 */
package com.taltenor.poslovi.fragment.jobrecommendation;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.solvidor.module.util.Utils;
import com.taltenor.poslovi.TaltenorMainActivity;
import com.taltenor.poslovi.R;
import com.taltenor.poslovi.contactsprovider.ContactsProviderHelper;
import com.taltenor.poslovi.db.DatabaseOpenHelper;
import com.taltenor.poslovi.domain.Contact;
import com.taltenor.poslovi.domain.JobOffer;
import com.taltenor.poslovi.domain.JobRecommendation;
import com.taltenor.poslovi.fragment.TaltenorFragment;

import java.util.LinkedList;
import java.util.List;

public class ContactsFragment extends TaltenorFragment {

    protected static final String TAG = "ContactsFragment";
    private static final String JOB_OFFER = "JOB_OFFER";

    /**
     * Built on the loader's background thread and reused whenever the view is recreated without a
     * reload.
     */
    private ContactsAdapter contactsAdapter;

    private LinearLayout progress;
    private LinearLayout content;

    private EditText editFilter;
    private ListView contactsList;

    /**
     * Handed to the adapter and written to the saved state, so it survives recreation.
     */
    private JobOffer jobOffer;

    /**
     * Kept so onDestroy can cancel a load that is still running.
     */
    private AsyncTask contactsLoader;

    /**
     * When true, the next onCreateView loads contacts afresh. It is reset there, so a later view
     * recreation without saved state reuses contactsAdapter instead of querying again.
     */
    private boolean loadContacts = false;

    private ViewGroup viewGroup;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        viewGroup = (ViewGroup) inflater.inflate(R.layout.fragment_contacts, null);

        progress = viewGroup.findViewById(R.id.progress);
        content = viewGroup.findViewById(R.id.fragment_content);
        editFilter = viewGroup.findViewById(R.id.contacts_filter);
        contactsList = viewGroup.findViewById(R.id.contacts_list);

        // The progress view stays up until the list is ready; both branches below end in
        // removeProgressAndShowContent.
        progress.setVisibility(View.VISIBLE);

        // Must run before the flag check, because a restored state sets loadContacts to force a
        // reload.
        restoreState(savedInstanceState);

        if(loadContacts){
            permissionCheck();
        }else{
            recreateListAndSetScrollPosition();
        }

        loadContacts = false;

        return viewGroup;
    }

    private void permissionCheck() {
        // Check Permissions to contacts.
        if(ContextCompat.checkSelfPermission(getActivity(),
                android.Manifest.permission.READ_CONTACTS) !=
                PackageManager.PERMISSION_GRANTED){

            // Request code 13 must match the check in onRequestPermissionsResult, or the grant is
            // never acted on.
            requestPermissions(
                    new String[]{android.Manifest.permission.READ_CONTACTS},
                    13);

        }else{
            startLoadingContacts();
        }
    }

    public void setLoadContacts(boolean loadContacts) {
        this.loadContacts = loadContacts;
    }


    @Override
    public void onStart() {
        super.onStart();

        sendScreenView(getResources().getString(R.string.contacts_fragment_mode));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing isActive makes a loader that is already finishing skip its UI work in
        // onPostExecute; cancel(true) also tries to interrupt the background work.
        isActive = false;

        if (contactsLoader != null && !contactsLoader.isCancelled()) {
            contactsLoader.cancel(true);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only the job offer is saved, not the contacts, which is why restoreState turns on
        // loadContacts.
        outState.putSerializable(JOB_OFFER, jobOffer);
        super.onSaveInstanceState(outState);
    }

    private void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            return;
        }

        jobOffer = (JobOffer) savedInstanceState.getSerializable(JOB_OFFER);

        loadContacts = true;
    }

    @SuppressWarnings("unchecked")
    private void startLoadingContacts() {
        contactsLoader = new ContactsLoader().execute();
    }

    // Result of asking user permissions.
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if(requestCode == 13) {
            // An empty grantResults array, as from an interrupted request, counts as a denial and
            // leaves the screen through back handling.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startLoadingContacts();
            } else {
                if (getActivity() != null) {
                    getActivity().onBackPressed();
                }
            }
        }
    }

    @Override
    public void hardwareSearchClicked() {
        editFilter.requestFocus();
        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        inputMethodManager.showSoftInput(editFilter, InputMethodManager.SHOW_IMPLICIT);
    }

    @Override
    public void searchAppButtonClicked() {
    }

    /**
     * Runs the contact merge off the main thread; true means the adapter was prepared, false means
     * an exception was logged.
     */
    protected class ContactsLoader extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... voids) {

            DatabaseOpenHelper databaseOpenHelper = null;

            try {
                databaseOpenHelper = new DatabaseOpenHelper(getActivity());
                ContactsProviderHelper contactsHelper = new ContactsProviderHelper();

                LinkedList<Contact> contacts =
                        contactsHelper.getAllContacts(getActivity().getContentResolver());

                // first check if there are any job recommendations
                // if not, show all contacts
                // if there are job recommendations show contacts with those recommendetions
                // on top of the list and the rest after all recommendation contacts

                List<JobRecommendation> jobRecommendations =
                        databaseOpenHelper.getJobRecommendations();

                // With no recommendations, the contacts keep the provider's order and no
                // full-contact lookup is made.
                if (jobRecommendations != null && jobRecommendations.size() > 0) {

                    List<Contact> fullContacts = contactsHelper.getFullContactsByIDs(
                            getActivity().getContentResolver(),
                            getContactsIds(jobRecommendations));

                    // Replacing comes before moving, so the entries moved to the front are the
                    // full contacts fetched by ID.
                    replaceContacts(contacts, fullContacts);

                    moveContactsWithRecommendationsToFront(contacts, jobRecommendations);
                }

                // If the fragment is detached, no adapter is built, but true is still returned.
                if(getActivity() != null) {
                    contactsAdapter = new ContactsAdapter(contacts,
                            (TaltenorMainActivity) getActivity(), jobOffer, ContactsFragment.this);
                }

                // Closed here on success; the failure path closes it after the catch.
                databaseOpenHelper.close();

                return true;
            } catch (Exception e) {
                Log.e(TAG, "Exception while loading contact job recommendations!", e);
                Utils.INSTANCE.logException(TAG + " -> doInBackground(): Exception while loading contact job recommendations!");
            }

            if (databaseOpenHelper != null) {
                databaseOpenHelper.close();
            }

            return false;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // Skip if the fragment was destroyed before loading of contacts was done
            if (!isActive) {
                return;
            }
            if (success) {
                initContactsList();
                removeProgressAndShowContent();
            } else {
                // On failure the list is not wired at all: the progress view is hidden and an
                // error toast is shown.
                removeProgressAndShowContent();
                Toast.makeText(getActivity(), R.string.unexpected_error, Toast.LENGTH_LONG).show();
            }
        }
    }

    // update existing contacts with data from contacsts database
    public void replaceContacts(LinkedList<Contact> contacts, List<Contact> fullContacts) {

        // Matching uses Contact.equals through indexOf, so only the first equal entry is replaced,
        // and full contacts with no match are ignored. For example, [A, B, C] with full [B'] equal
        // to B becomes [A, B', C].
        for (Contact fullContact : fullContacts) {
            if (contacts.indexOf(fullContact) > -1) {
                contacts.set(contacts.indexOf(fullContact), fullContact);
            }
        }
    }

    /**
     * Returns one ID string per recommendation, in list order, with duplicates kept. For example,
     * three recommendations give a three-element array.
     */
    public String[] getContactsIds(List<JobRecommendation> jobRecommendations) {

        String[] ids = new String[jobRecommendations.size()];

        int i = 0;

        for (JobRecommendation jobRecommendation : jobRecommendations) {
            ids[i] = jobRecommendation.getContact().getId().toString();
            i++;
        }

        return ids;
    }

    public void moveContactsWithRecommendationsToFront(LinkedList<Contact> contacts,
                                                       List<JobRecommendation> recommendations) {

        // if there are any recommendations than move contact on top of the list

        for (JobRecommendation jobRecommendation : recommendations) {
            Contact contact = jobRecommendation.getContact();
            if (contacts.contains(contact)) {

                // The list's own instance is kept, which may be a full contact from
                // replaceContacts; only the selected contact data comes from the recommendation's
                // contact.
                Contact temp = contacts.get(contacts.indexOf(contact));

                contacts.remove(contact);

                temp.setHasJobRecommendation(Boolean.TRUE);
                temp.setSelectedContactData(contact.getContactData());
                // Because each match is added first, the last recommendation ends up on top.
                // Recommendations for A then B over [A, B, C] give [B, A, C]. A contact
                // recommended twice stays in front and keeps the later contact data.
                contacts.addFirst(temp);
            }
        }
    }

    /**
     * Used when the adapter is reused without a reload.
     */
    private void recreateListAndSetScrollPosition(){
        initContactsList();
        removeProgressAndShowContent();
    }

    private void removeProgressAndShowContent() {
        progress.setVisibility(View.GONE);
        content.setVisibility(View.VISIBLE);
    }

    private void initContactsList() {

        // Resets any leftover filter text so the list starts unfiltered.
        editFilter.setText("");
        contactsList.setAdapter(contactsAdapter);
        contactsList.setTextFilterEnabled(true);

        InputMethodManager keyboard = (InputMethodManager) getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        keyboard.showSoftInput(editFilter, InputMethodManager.SHOW_IMPLICIT);

        editFilter.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The adapter can still be null if the loader failed or never ran.
                if (contactsAdapter != null) {
                    contactsAdapter.getFilter().filter(s.toString());
                }
            }
        });

        // The adapter also handles taps on contacts.
        contactsList.setOnItemClickListener(contactsAdapter);
    }

    public void setJobOffer(JobOffer jobOffer) {
        this.jobOffer = jobOffer;
    }

    public void hideSoftInputFromWindow() {
        InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        // Relies on editFilter's window token, so it only works once onCreateView has run.
        inputManager.hideSoftInputFromWindow(editFilter.getWindowToken(), 0);
    }
}
