/*
 * onCreate reads the session user and finishes when there is none; otherwise it shows progress and
 * asks ProfilePresenter for the profile, which setUser then puts into the fields. Saving writes
 * the trimmed name, last name and phone into the session's User and hands that object to
 * changeUserProfile. The e-mail is shown in a TextView, so it cannot be edited here. The presenter
 * is given this activity so it can call setUser and showProgress.
 */
package com.taltenor.poslovi;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.lorlerex.domain.User;
import com.lorlerex.session.SessionManager;
import com.solvidor.module.util.EventHelper;
import com.taltenor.poslovi.presenter.ProfilePresenter;
import com.trello.rxlifecycle.components.support.RxAppCompatActivity;

/**
 * The signed-in user's name, last name and phone, and the way to a new password.
 */
public class ProfileActivity extends RxAppCompatActivity {

    private TextView mEmail;
    private EditText mFirstName;
    private EditText mLastName;
    private EditText mPhone;
    private ProfilePresenter presenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        // An analytics event is logged on every creation, including re-creation.
        EventHelper.Companion.getInstance().logCustomLog("a11", "profile_activity", "Profile Activity");
        presenter = new ProfilePresenter(this);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.profile);

        mEmail = findViewById(R.id.profile_email);
        mFirstName = findViewById(R.id.profile_name);
        mLastName = findViewById(R.id.profile_surname);
        mPhone = findViewById(R.id.profile_phone);

        findViewById(R.id.profile_save_button).setOnClickListener(v -> saveProfile());
        findViewById(R.id.change_password_button).setOnClickListener(
                v -> startActivity(new Intent(this, ChangePasswordActivity.class)));

        // Without a signed-in user nothing loads; the return keeps onCreate from going on after
        // finish().
        User user = SessionManager.Companion.getInstance(this).getUser();
        if (user == null) {
            finish();
            return;
        }
        // The form stays hidden until the presenter's answer swaps it back.
        showProgress(true);
        presenter.getUserProfile(user);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void saveProfile() {
        // The edits go onto the user the session returns, so its token and e-mail are sent along
        // unchanged.
        User user = SessionManager.Companion.getInstance(this).getUser();
        // Values are trimmed, so a field holding only spaces is sent as an empty string.
        user.setFirstName(mFirstName.getText().toString().trim());
        user.setLastName(mLastName.getText().toString().trim());
        user.setPhone(mPhone.getText().toString().trim());
        showProgress(true);
        presenter.changeUserProfile(user);
    }

    /**
     * A null field shows as empty text.
     */
    public void setUser(User user) {
        mEmail.setText(user.getEmail());
        mFirstName.setText(user.getFirstName());
        mLastName.setText(user.getLastName());
        mPhone.setText(user.getPhone());
    }

    /**
     * Progress view and form are swapped, so exactly one of them is visible.
     */
    public void showProgress(final boolean show) {
        findViewById(R.id.progress).setVisibility(show ? View.VISIBLE : View.GONE);
        findViewById(R.id.content_profile).setVisibility(show ? View.GONE : View.VISIBLE);
    }
}
