package com.lordetra.android.presentain.validation;

/**
 * Validates that the text is not empty.
 */
public class PresenceValidator extends Validator {

    public PresenceValidator(String errorMessage) {
        super(errorMessage);
    }

    @Override
    public boolean isValid(String text) {
        // Whitespace-only text counts as present. Only null and "" fail.
        return text != null && text.length() > 0;
    }
}
