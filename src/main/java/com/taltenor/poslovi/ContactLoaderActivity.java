/*
 * Starts loader 0 on the owner's profile contact once READ_CONTACTS is held, asking for the
 * permission first when it is not. onLoadFinished then merges the profile's e-mail rows with the
 * account names and passes the list to addEmailsToAutoComplete. addEmailsToAutoComplete does
 * nothing here, so only a subclass that overrides it uses the list. Both start paths use the same
 * loader id, so a repeat call reuses the existing loader instead of making a second one.
 */
package com.taltenor.poslovi;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Loader;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Patterns;

import com.taltenor.poslovi.domain.ProfileQuery;
import com.taltenor.poslovi.util.EmailValidator;
import com.trello.rxlifecycle.components.support.RxAppCompatActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads the e-mail addresses of the device owner's profile contact, then the device accounts that
 * are e-mail addresses, and hands them to addEmailsToAutoComplete.
 */
public class ContactLoaderActivity extends RxAppCompatActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Ties the answer in onRequestPermissionsResult to the request made in populateAutoComplete;
     * answers with any other code are ignored.
     */
    private static final int REQUEST_READ_CONTACTS = 13;

    /**
     * Without the contacts permission it is asked for first; the e-mails load once it is granted.
     */
    protected void populateAutoComplete() {
        // Runtime permissions, and checkSelfPermission itself, exist only from API 23; on older
        // devices the manifest grant is enough, so the loader starts directly.
        if (Build.VERSION.SDK_INT >= 23 && checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, REQUEST_READ_CONTACTS);
        } else {
            getLoaderManager().initLoader(0, null, this);
        }
    }

    /**
     * Empty hook: the collected addresses go nowhere unless a subclass overrides this.
     */
    public void addEmailsToAutoComplete(List<String> emailAddressCollection) {
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // primary addresses first
        return new CursorLoader(this,
                Uri.withAppendedPath(ContactsContract.Profile.CONTENT_URI, ContactsContract.Contacts.Data.CONTENT_DIRECTORY),
                ProfileQuery.PROJECTION,
                ContactsContract.Contacts.Data.MIMETYPE + " = ?",
                new String[]{ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE},
                ContactsContract.Contacts.Data.IS_PRIMARY + " DESC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // Final order: profile addresses first, primary ones leading, then matching account names,
        // each address kept once.
        List<String> emails = new ArrayList<>();
        if (cursor != null) {
            while (cursor.moveToNext()) {
                addEmail(emails, cursor.getString(ProfileQuery.ADDRESS));
            }
        }
        // Account names that do not match the platform e-mail pattern are skipped before addEmail
        // applies its own checks.
        for (Account account : AccountManager.get(getApplicationContext()).getAccounts()) {
            if (Patterns.EMAIL_ADDRESS.matcher(account.name).matches()) {
                addEmail(emails, account.name);
            }
        }
        addEmailsToAutoComplete(emails);
    }

    private static void addEmail(List<String> emails, String email) {
        if (!TextUtils.isEmpty(email) && EmailValidator.getInstance().isValid(email.trim()) && !emails.contains(email.trim())) {
            emails.add(email.trim());
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // grantResults may be empty when the request was interrupted, so its length is checked
        // before index 0 is read; on denial nothing loads and addEmailsToAutoComplete is never
        // called.
        if (requestCode == REQUEST_READ_CONTACTS && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            getLoaderManager().initLoader(0, null, this);
        }
    }
}
