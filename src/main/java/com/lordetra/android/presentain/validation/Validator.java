/*
 * Base for a single text check: subclasses implement isValid, and ValidationForm shows the stored
 * message when it fails, or its default if null.
 */
package com.lordetra.android.presentain.validation;

public abstract class Validator {

    protected String mErrorMessage;

    public final String getErrorMessage() {
        return mErrorMessage;
    }

    public final void setErrorMessage(String errorMessage) {
        mErrorMessage = errorMessage;
    }

    public Validator(String errorMessage) {
        mErrorMessage = errorMessage;
    }

    abstract public boolean isValid(String text);
}
