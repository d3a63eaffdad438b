package com.lordetra.android.presentain.validation;

import android.util.Patterns;

/**
 * Validates that the text is in email format
 */
public class EmailValidator extends Validator {

    public EmailValidator(String errorMessage) {
        super(errorMessage);
    }

    @Override
    public boolean isValid(String text) {
        // Null is invalid. Otherwise the whole text must match Android's email pattern, not merely
        // contain an address.
        return text == null ? false : Patterns.EMAIL_ADDRESS.matcher(text).matches();
    }
}
