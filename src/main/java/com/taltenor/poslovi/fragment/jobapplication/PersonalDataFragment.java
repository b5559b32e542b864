/*
 * Collects the applicant's first name, last name and email for a job application, starting from
 * the logged-in user's data. On the first view creation it asks a PersonalDataPresenter for the
 * user's profile while a progress panel is shown. Later view creations fill the fields straight
 * from the logged-in user. setUser stores a profile in the session and fills the fields, getUser
 * reads them back, and isDataValid checks the email before the host moves on through
 * NextButtonListener.
 */
package com.taltenor.poslovi.fragment.jobapplication;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorlerex.domain.User;
import com.lorlerex.session.SessionManager;
import com.taltenor.poslovi.ApplyingActivity;
import com.taltenor.poslovi.R;
import com.taltenor.poslovi.fragment.TaltenorFragment;
import com.taltenor.poslovi.presenter.PersonalDataPresenter;
import com.taltenor.poslovi.util.EmailVerification;

public class PersonalDataFragment extends TaltenorFragment {

    private LinearLayout progress;
    private TextView txtTitle;
    private LinearLayout content;
    private NextButtonListener mCallback;
    private EditText editFirstName;
    private EditText editLastName;
    private EditText editEmail;
    private PersonalDataPresenter personalDataPresenter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_personal_data, container, false);

        ((ApplyingActivity) getActivity()).hideSoftKeyboard();
        txtTitle = view.findViewById(R.id.title);
        progress = view.findViewById(R.id.progress);
        content = view.findViewById(R.id.content_personal_data);
        editFirstName = view.findViewById(R.id.profile_name);
        editLastName = view.findViewById(R.id.profile_surname);
        editEmail = view.findViewById(R.id.profile_email);
        txtTitle.setText(R.string.title_contact_data);

        showProgress(true);

        view.findViewById(R.id.fab).setOnClickListener(v -> {
            mCallback.clicked();
        });

        User loggedInUser = getLoggedInUser();

        // firstOnCreateCall comes from TaltenorFragment. After the first pass it is false, so a
        // recreated view fills the fields from the logged-in user and hides progress at once,
        // without building a presenter.
        if (firstOnCreateCall) {
            personalDataPresenter = new PersonalDataPresenter(this);
            personalDataPresenter.getUserProfile(loggedInUser);
        } else {
            setPersonalData(loggedInUser);
            showProgress(false);
        }

        firstOnCreateCall = false;

        // Email is checked when the field loses focus, and again by isDataValid, which treats any
        // error left on the field as invalid.
        editEmail.setOnFocusChangeListener((v, hasFocus) -> {
            if (!hasFocus) {
                // A new verifier wraps the field and is run once on its current text, instead of
                // being registered as a text watcher.
                EmailVerification emailVerification = new EmailVerification((EditText) v);
                emailVerification.afterTextChanged(((EditText) v).getText());
            }
        });

        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host must implement this fragment's own NextButtonListener, a type separate from
            // the one in ApplyDocumentsFragment.
            mCallback = (NextButtonListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement NextButtonListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallback = null;
    }

    private void setPersonalData(User user) {
        editFirstName.setText(user.getFirstName(), TextView.BufferType.EDITABLE);
        editLastName.setText(user.getLastName(), TextView.BufferType.EDITABLE);
        editEmail.setText(user.getEmail(), TextView.BufferType.EDITABLE);
    }

    /**
     * Progress and content are exclusive, so exactly one of the two is visible.
     */
    public void showProgress(final boolean show) {

        if (show) { // show progress
            progress.setVisibility(View.VISIBLE);
            content.setVisibility(View.GONE);
        } else { // hide progress
            progress.setVisibility(View.GONE);
            content.setVisibility(View.VISIBLE);
        }
    }

    public void setUser(User user) {
        // The session is updated before the fields, so the logged-in user read on a later view
        // creation matches what is shown.
        SessionManager.Companion.getInstance(getContext()).updateUserSession(user);
        setPersonalData(user);
    }

    public User getUser() {
        // Only the three edited fields are set, each trimmed, so " Ana " becomes "Ana". Every
        // other field stays as a new User has it.
        User user = new User();

        user.setFirstName(editFirstName.getText().toString().trim());
        user.setLastName(editLastName.getText().toString().trim());
        user.setEmail(editEmail.getText().toString().trim());

        return user;
    }

    public boolean isDataValid() {
        // Only the email is checked, so empty names still pass. Before the view exists this
        // returns false. The field may still have focus, so it is checked here as well.
        if (editEmail != null) {
            new EmailVerification(editEmail).afterTextChanged(editEmail.getText());
        }
        // Example: an email of three spaces counts as non-empty here because it is not trimmed, so
        // it passes unless the verifier left an error. A null or empty error counts as no error.
        return editEmail != null &&
                editEmail.getText() != null &&
                !TextUtils.isEmpty(editEmail.getText().toString()) &&
                TextUtils.isEmpty(editEmail.getError());
    }

    public interface NextButtonListener {
        void clicked();
    }
}
