/*
 * Accepts text whose length reaches a minimum that can be changed after construction.
 */
package com.lordetra.android.presentain.validation;

/**
 * Validates that the text which length is greater or equals MinLength
 */
public class MinLengthValidator extends Validator {

    private int mMinLength;


    public MinLengthValidator(int minLength, String errorMessage) {
        super(errorMessage);
        this.mMinLength = minLength;
    }

    public int getMinLength() {
        return mMinLength;
    }

    public void setMinLength(int minLength) {
        mMinLength = minLength;
    }

    @Override
    public boolean isValid(String text) {
        // Null fails and the bound is inclusive: with a minimum of 6, "abcdef" passes and "abcde"
        // fails.
        return text != null && text.length() >= getMinLength();
    }
}
