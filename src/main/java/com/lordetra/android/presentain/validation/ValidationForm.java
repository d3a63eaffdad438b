/*
 * Collects validators per EditText and shows each field's first failing message, either on the
 * field or on its TextInputLayout. addValidator registers a field, stores its validators in order
 * and attaches one text watcher. validate clears the stored errors, runs every field's validators,
 * pushes the results to the views and reports whether none failed. mErrors holds the last results,
 * which updateUI, clearErrors and getInvalidFields read. The text watcher revalidates a single
 * field while typing only when validate-on-change is on.
 */
package com.lordetra.android.presentain.validation;

import android.support.design.widget.TextInputLayout;
import android.support.v4.util.Pair;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ValidationForm  {
    private String mDefaultErrorMessage = "Error!";
    private boolean mValidateOnTextChange = false;
    /**
     * Insertion-ordered, so fields are validated and updated in the order they were first
     * registered.
     */
    private Map<EditText, Pair<TextInputLayout, List<Validator>>> mValidators = new LinkedHashMap<>();
    /**
     * Holds only the fields that failed, each with one message from its first failing validator.
     */
    private Map<EditText, List<String>> mErrors = new LinkedHashMap<>();
    private Map<EditText,TextChangeListener> mTextChangeListeners=new LinkedHashMap<>();


    public String getDefaultErrorMessage() {
        return mDefaultErrorMessage;
    }

    public void setDefaultErrorMessage(String defaultErrorMessage) {
        mDefaultErrorMessage = defaultErrorMessage;
    }

    public boolean isValidateOnTextChange() {
        return mValidateOnTextChange;
    }

    public ValidationForm(){
    }


    /**
     * Adds a single Validator to a field.
     */
    public void addValidator(EditText view, Validator validator) {
        addValidator(view,null,validator);
    }

    /**
     * A null view is ignored; the layout is kept only from the first call for a field, so later
     * layouts for that field are dropped.
     */
    public void addValidator(EditText view, TextInputLayout textInputLayout, Validator validator) {
        if (view != null) {
            Pair<TextInputLayout, List<Validator>> data = mValidators.get(view);
            if (data == null) {
                List<Validator> validators = new ArrayList<>();
                data = new Pair<>(textInputLayout,validators);
                mValidators.put(view, data);
            }
            List<Validator> validators = data.second;
            validators.add(validator);
            // Attaches one watcher per field, however many validators are added.
            if (!mTextChangeListeners.containsKey(view)){
                TextChangeListener listener = new TextChangeListener(view);
                view.addTextChangedListener(listener);
                mTextChangeListeners.put(view,listener);
            }

        }
    }

    /**
     * Detaches all watchers and forgets all fields; stored errors stay until clearErrors.
     */
    public void clearValidators(){
        for (Map.Entry<EditText, TextChangeListener> entry : mTextChangeListeners.entrySet()) {
            entry.getKey().removeTextChangedListener(entry.getValue());
        }
        mTextChangeListeners.clear();
        mValidators.clear();
    }

    public void clearValidators(EditText view){
        if (mTextChangeListeners.containsKey(view)){
            view.removeTextChangedListener(mTextChangeListeners.get(view));
            mTextChangeListeners.remove(view);
        }
        mValidators.remove(view);
    }

    /**
     * Returns true only when no field failed.
     */
    public boolean validate() {
        mErrors.clear();
        validateUntilFirstError();
        updateUI();
        return mErrors.size() == 0;
    }

    public void updateUI(){
        for (Map.Entry<EditText, Pair<TextInputLayout, List<Validator>>> entry : mValidators.entrySet()) {
            EditText view = entry.getKey();
            TextInputLayout til = entry.getValue().first;

            updateUI(view,til);
        }
    }

    /**
     * The view must be registered, or data is null and reading its layout throws.
     */
    public void updateUI(EditText view){
            Pair<TextInputLayout,List<Validator>> data = mValidators.get(view);
            TextInputLayout til = data.first;

            updateUI(view, til);
    }

    /**
     * Shows the first stored message, or clears the error by passing null.
     */
    public void updateUI(EditText view, TextInputLayout til) {
        List<String> errorMessages = mErrors.get(view);
        if (errorMessages == null || errorMessages.size() == 0) {
            setError(view, null, til);
        } else {
            String message = errorMessages.get(0);
            setError(view, message, til);
        }
    }

    private void setError(EditText view, String message, TextInputLayout til){
        if (til == null){
            view.setError(message);
        } else {
            til.setError(message);
        }
    }

    public void clearErrors(){
        mErrors.clear();
        updateUI();
    }

    public void clearErrors(EditText view){
        mErrors.remove(view);
        updateUI(view);
    }

    /**
     * Returns a copy in registration order, so changing the list leaves the stored errors
     * unchanged.
     */
    public List<EditText> getInvalidFields() {
        return new ArrayList<>(mErrors.keySet());
    }

    private void validateUntilFirstError() {
        for (EditText view : mValidators.keySet()) {
            validateUntilFirstError(view);
        }
    }

    /**
     * Stops at the first failing validator, so the addValidator order picks the message: with
     * presence then email checks, empty text reports only the presence message. A null message
     * falls back to the default.
     */
    public void validateUntilFirstError(EditText view) {
        mErrors.remove(view);
        List<String> errorMessages = new ArrayList<>();
        String text = view.getText().toString();
        Pair<TextInputLayout, List<Validator>> data = mValidators.get(view);
        List<Validator> validators = data.second;
        for (Validator v : validators) {
            if (!v.isValid(text)) {
                String message = v.getErrorMessage();
                if (message == null){
                    message = getDefaultErrorMessage();
                }
                errorMessages.add(message);
                break;
            }
        }
        if (errorMessages.size() > 0) {
            mErrors.put(view, errorMessages);
        }
    }

    private class TextChangeListener implements TextWatcher {
        private EditText mEditText;

        public TextChangeListener(EditText editText) {
            this.mEditText = editText;
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            // nothing to do
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            if (isValidateOnTextChange()) {
                validateUntilFirstError(mEditText);
                updateUI(mEditText);
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {
            // nothing to do
        }
    }
}
