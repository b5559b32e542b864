package com.taltenor.poslovi.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

/**
 * The e-mail address of the user's Google account: the one picked in the account chooser, else the
 * first Google account on the device; null when there is none.
 */
public class UserEmailFetcher {

    public static String getEmail(Context context) {
        String picked = PreferencesManager.getInstance(context).getStringValue("gmail", "");
        if (!picked.isEmpty()) {
            return picked;
        }
        try {
            Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");
            return accounts.length > 0 ? accounts[0].name : null;
        } catch (SecurityException e) {
            return null;
        }
    }
}
