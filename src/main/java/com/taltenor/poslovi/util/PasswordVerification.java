package com.taltenor.poslovi.util;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Marks a password field with an error while it is shorter than 6 characters or, when it has a
 * twin field, differs from it; a match clears the errors of both.
 */
public class PasswordVerification implements TextWatcher {

    private static final int MIN_LENGTH = 6;

    private final EditText field;
    private final EditText other;

    public PasswordVerification(EditText field) {
        this(field, null);
    }

    public PasswordVerification(EditText field, EditText other) {
        this.field = field;
        this.other = other;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (s.length() < MIN_LENGTH) {
            field.setError("Lozinka mora biti minimum 6 karaktera.");
            return;
        }
        if (other != null && !s.toString().equals(other.getText().toString())) {
            field.setError("Morate uneti identične lozinke.");
            return;
        }
        field.setError(null);
        if (other != null) {
            other.setError(null);
        }
    }
}
