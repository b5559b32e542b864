/*
 * Rechecks the field's whole text after every edit, setting an error message on the EditText while
 * the address is malformed and clearing it once the address is valid.
 */
package com.taltenor.poslovi.util;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Marks the field with an error while its text is not a valid e-mail address.
 */
public class EmailVerification implements TextWatcher {

    private final EditText field;

    public EmailVerification(EditText field) {
        this.field = field;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // The validator trims first, so surrounding spaces never cause the error; an Editable's
        // toString is never null.
        if (EmailValidator.getInstance().isValid(s.toString())) {
            field.setError(null);
        } else {
            field.setError("Unesite ispravnu e-mail adresu.");
        }
    }
}
