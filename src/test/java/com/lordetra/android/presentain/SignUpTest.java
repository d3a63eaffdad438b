/*
 * Covers e-mail sign-up: a successful sign-up and the profile it stores, the per-field messages
 * when input breaks the form's rules, and ValidationForm used on its own. The form test also
 * checks that nothing is sent while any field is wrong.
 */
package com.lordetra.android.presentain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import com.lordetra.android.presentain.activities.MainActivity;
import com.lordetra.android.presentain.helpers.PreferenceHelper;
import com.lordetra.android.presentain.validation.PresenceValidator;
import com.lordetra.android.presentain.validation.ValidationForm;
import com.lordetra.android.presentainapp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** J2: signing up by e-mail opens the main screen; the form's rules stop bad input. */
@RunWith(RobolectricTestRunner.class)
public class SignUpTest {

    @Test
    public void signUpOpensMainScreen() {
        String email = AppHost.newEmail();
        Activity main = AppHost.signUp(email);
        assertEquals(MainActivity.class, main.getClass());
        assertTrue(PreferenceHelper.isAuthenticated());
        assertEquals(email, PreferenceHelper.getUserEmail());
        // These are the name and user type the tests expect the stored profile to hold after
        // sign-up.
        assertEquals("Test User", PreferenceHelper.getUserName());
        assertEquals("User", PreferenceHelper.getCurrentUserType());
    }

    @Test
    public void wrongFieldsShowTheirMessagesAndSendNothing() {
        Activity signIn = AppHost.launch();
        AppHost.idleFor(2000);
        signIn.findViewById(R.id.show_signup_btn).performClick();
        EditText name = signIn.findViewById(R.id.signup_fullname);
        EditText email = signIn.findViewById(R.id.signup_email);
        EditText password = signIn.findViewById(R.id.signup_pass);
        email.setText("not-an-address");
        // The name is left empty, and "short" has 5 characters, below the minimum of 8 passed as
        // the message's format argument.
        password.setText("short");
        signIn.findViewById(R.id.signup_btn).performClick();
        // each field shows its first failed rule; the first wrong field takes the focus
        assertEquals(signIn.getString(R.string.error_field_required), String.valueOf(name.getError()));
        assertEquals(signIn.getString(R.string.error_invalid_email), String.valueOf(email.getError()));
        assertEquals(signIn.getString(R.string.error_invalid_password_too_short, 8), String.valueOf(password.getError()));
        assertTrue(name.hasFocus());

        // "Bob" has 3 characters, below the name minimum of 5, while "long enough" has 11 and
        // passes the password rule.
        name.setText("Bob");
        email.setText(AppHost.newEmail());
        password.setText("long enough");
        signIn.findViewById(R.id.signup_btn).performClick();
        assertEquals(signIn.getString(R.string.error_invalid_fullname_too_short, 5), String.valueOf(name.getError()));
        // The email and password errors are cleared once their fields pass.
        assertNull(email.getError());
        assertNull(password.getError());

        // After idling, there is no loading indicator, dialog, new screen or stored login, so the
        // form sent nothing.
        AppHost.idleFor(1000);
        assertEquals(View.GONE, signIn.findViewById(R.id.loading_indicator).getVisibility());
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(shadowOf(signIn).peekNextStartedActivity());
        assertFalse(PreferenceHelper.isAuthenticated());
    }

    /** A field that failed and is then corrected, checked again on its own, is no longer invalid. */
    @Test
    public void correctedFieldIsNoLongerInvalid() {
        EditText name = new EditText(RuntimeEnvironment.getApplication());
        ValidationForm form = new ValidationForm();
        form.addValidator(name, new PresenceValidator("required"));
        // The empty field fails the presence rule on this first run, so the field is recorded as
        // invalid.
        form.validateUntilFirstError(name);
        name.setText("Bob");
        form.validateUntilFirstError(name);
        // Running the single field's check again after it is filled must remove it from the
        // invalid fields, leaving an empty list.
        assertEquals(List.of(), form.getInvalidFields());
    }
}
