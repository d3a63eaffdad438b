/*
 * Exercises the sign-in screen end to end. It covers e-mail login against accounts created
 * straight on the server, refused input, a linked device that skips the form until the server
 * unlinks it, and Google and Facebook logins fed with made-up results. account() makes a server
 * account, and signInForm and socialButton launch the app and open the login form. facebookPage
 * runs Facebook's login activity and hands its result back to the screen. drainStarted clears the
 * record of started activities, so later peeks see only new starts, and the final state is read
 * back from PreferenceHelper.
 */
package com.lordetra.android.presentain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.FacebookActivity;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.lordetra.android.presentain.activities.MainActivity;
import com.lordetra.android.presentain.helpers.PreferenceHelper;
import com.lordetra.android.presentain.screens.SignInActivity;
import com.lordetra.android.presentainapp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/** J3 sign in by e-mail (and again on a linked device), J4 sign in with Google and with Facebook. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    /**
     * Every account made by account() gets this password, and signInForm uses it for the valid
     * logins.
     */
    private static final String PASSWORD = "secret123";

    @Test
    public void signInByEmailOpensMainScreen() throws Exception {
        String email = account();
        Activity main = AppHost.next(signInForm(email, PASSWORD));
        assertEquals(MainActivity.class, main.getClass());
        assertEquals(email, PreferenceHelper.getUserEmail());
    }

    @Test
    public void wrongInputShowsErrorsAndStoresNothing() throws Exception {
        String email = account();
        // an empty field: the form's message, nothing sent
        Activity signIn = signInForm(email, "");
        assertEquals(str(R.string.error_field_required), String.valueOf(((EditText) signIn.findViewById(R.id.login_pass)).getError()));
        AppHost.idleFor(500);
        // No dialog after idling means the empty field stopped the form before any server answer
        // could be shown.
        assertNull(ShadowDialog.getLatestDialog());
        // a wrong password: the server's own message
        ((EditText) signIn.findViewById(R.id.login_pass)).setText("wrong-password");
        signIn.findViewById(R.id.login_btn).performClick();
        // The login goes over the network, so the test waits for the answer dialog instead of a
        // fixed time.
        AppHost.waitUntil(() -> ShadowDialog.getLatestDialog() != null);
        // The message text is the one the server returns, not a string resource.
        assertEquals("Invalid email or password.", dialogMessage());
        assertEquals(View.GONE, signIn.findViewById(R.id.loading_indicator).getVisibility());
        assertFalse(PreferenceHelper.isAuthenticated());
        // peekNextStartedActivity does not consume the record, and null means no screen was
        // opened.
        assertNull(shadowOf(signIn).peekNextStartedActivity());
    }

    @Test
    public void linkedDeviceGoesStraightOnUntilUnlinked() throws Exception {
        AppHost.next(signInForm(account(), PASSWORD));
        // Clears the starts from the first sign-in, so the relaunch below is judged on its own.
        drainStarted();
        // started again with the device still linked: the main screen, no form
        Activity again = AppHost.launch();
        assertEquals(MainActivity.class, AppHost.next(again).getClass());
        drainStarted();
        // the screen closed (e.g. turned) while the device's link is checked, or while it waits
        // after the check: nothing more from it
        List<Runnable> checks = new ArrayList<>();
        // While overridden, AsyncTasks started by the two setups are queued in checks instead of
        // running. This lets the test choose when each link check runs relative to its screen's
        // destruction. The override is reset with null right after, so later tasks run normally.
        ShadowPausedAsyncTask.overrideExecutor(checks::add);
        ActivityController<SignInActivity> during = Robolectric.buildActivity(SignInActivity.class).setup();
        ActivityController<SignInActivity> after = Robolectric.buildActivity(SignInActivity.class).setup();
        ShadowPausedAsyncTask.overrideExecutor(null);
        // This screen is destroyed before its check has even run.
        during.pause().stop().destroy();
        // Runs both queued checks. The screen named after is still alive when its check ends and
        // is destroyed 100 ms later, during the wait that follows the check.
        checks.forEach(Runnable::run);
        AppHost.idleFor(100);
        after.pause().stop().destroy();
        // The long idle gives any delayed navigation time to fire, yet neither destroyed screen
        // may have started anything.
        AppHost.idleFor(2000);
        assertNull(shadowOf(during.get()).peekNextStartedActivity());
        assertNull(shadowOf(after.get()).peekNextStartedActivity());
        // the device was unlinked meanwhile: back to the choices, the stored login forgotten
        post("https://service.example/api/v2/users/unlink.json?auth_token=" + PreferenceHelper.getAuthToken(), "");
        Activity unlinked = AppHost.launch();
        // Waits for the intermediary view with the sign-in choices, which shows the unlinked
        // device was sent back to the start.
        AppHost.waitUntil(() -> unlinked.findViewById(R.id.rl_intermediary).getVisibility() == View.VISIBLE);
        assertFalse(PreferenceHelper.isAuthenticated());
        assertNull(shadowOf(unlinked).peekNextStartedActivity());
    }

    @Test
    public void googleTokenSignsIn() throws Exception {
        Activity signIn = socialButton(R.id.google_login_btn);
        // The recorded request intent is what receiveResult later uses to deliver the answer under
        // the matching request code.
        IntentForResult started = shadowOf(signIn).getNextStartedActivityForResult();
        drainStarted();
        // what Google's sign-in activity hands back: the signed-in account with its ID token
        GoogleSignInAccount account = GoogleSignInAccount.zaa("{\"id\":\"1\",\"tokenId\":\"g-" + System.nanoTime()
                + "\",\"email\":\"someone@gmail.example\",\"expirationTime\":\"" + (System.currentTimeMillis() / 1000 + 3600)
                + "\",\"obfuscatedIdentifier\":\"1\",\"grantedScopes\":[\"email\",\"profile\"]}");
        shadowOf(signIn).receiveResult(started.intent, Activity.RESULT_OK,
                new Intent().putExtra("googleSignInAccount", account));
        assertEquals(MainActivity.class, AppHost.next(signIn).getClass());
        // Only the stored address's domain suffix is checked, not the e-mail given in the account
        // JSON.
        assertTrue(PreferenceHelper.getUserEmail().endsWith("@google.example"));
    }

    @Test
    public void facebookTokenSignsIn() throws Exception {
        Activity signIn = socialButton(R.id.facebook_login_btn);
        // The signed_request below is "sig." followed by this Base64 payload, a signature part and
        // a payload part joined by a dot.
        String payload = Base64.getEncoder().encodeToString("{\"user_id\":\"4242\"}".getBytes(StandardCharsets.UTF_8));
        // The fragment carries a per-run access token, an expiry of 3600 and the granted scopes,
        // as a successful web login's redirect would.
        facebookPage(signIn, "fbconnect://success#access_token=fb-" + System.nanoTime()
                + "&expires_in=3600&granted_scopes=public_profile,email&signed_request=sig." + payload);
        assertEquals(MainActivity.class, AppHost.next(signIn).getClass());
        assertTrue(PreferenceHelper.getUserEmail().endsWith("@facebook.example"));
    }

    @Test
    public void failedOrCancelledSocialSignInStaysOnForm() throws Exception {
        Activity signIn = socialButton(R.id.facebook_login_btn);
        facebookPage(signIn, "fbconnect://success?error=server_error&error_code=2&error_message=Unavailable");
        AppHost.idleFor(500);
        // A provider error is shown as the generic unknown-error string, not the provider's own
        // message.
        assertEquals(str(R.string.error_unknown), dialogMessage());
        // Google's sign-in cancelled: no account comes back, nothing happens
        signIn.findViewById(R.id.google_login_btn).performClick();
        IntentForResult started = shadowOf(signIn).getNextStartedActivityForResult();
        drainStarted();
        // A cancelled result carries a status extra but no account.
        shadowOf(signIn).receiveResult(started.intent, Activity.RESULT_CANCELED,
                new Intent().putExtra("googleSignInStatus", new com.google.android.gms.common.api.Status(12501)));
        AppHost.idleFor(2000);
        // The loading indicator is hidden and the login form stays visible, so the user can try
        // again.
        assertEquals(View.GONE, signIn.findViewById(R.id.loading_indicator).getVisibility());
        assertEquals(View.VISIBLE, signIn.findViewById(R.id.login_container).getVisibility());
        assertFalse(PreferenceHelper.isAuthenticated());
        assertNull(shadowOf(signIn).peekNextStartedActivity());
    }

    /** Launches the app and fills in the sign-in form. */
    private static Activity signInForm(String email, String password) {
        Activity signIn = AppHost.launch();
        // Idles before opening the form so the launch screen can settle. The login click starts
        // the request, and the screen is returned without waiting for the answer.
        AppHost.idleFor(2000);
        signIn.findViewById(R.id.show_login_btn).performClick();
        ((EditText) signIn.findViewById(R.id.login_email)).setText(email);
        ((EditText) signIn.findViewById(R.id.login_pass)).setText(password);
        signIn.findViewById(R.id.login_btn).performClick();
        return signIn;
    }

    private static Activity socialButton(int button) {
        // the system grants the permissions the manifest asks for; Facebook's web login checks INTERNET
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        Activity signIn = AppHost.launch();
        AppHost.idleFor(2000);
        signIn.findViewById(R.id.show_login_btn).performClick();
        signIn.findViewById(button).performClick();
        return signIn;
    }

    /**
     * Runs Facebook's own login activity from the intent the app started; its web page (not
     * reachable here) ends by redirecting to the given URL. Its result goes back to the app.
     */
    private static void facebookPage(Activity signIn, String redirect) {
        // Takes the request the button made, so the result can later be returned under the same
        // request code.
        IntentForResult started = shadowOf(signIn).getNextStartedActivityForResult();
        drainStarted();
        ActivityController<FacebookActivity> controller = Robolectric.buildActivity(FacebookActivity.class, started.intent);
        // Setting the calling activity lets Facebook's activity treat the app's screen as its
        // caller when it sets its result.
        shadowOf(controller.get()).setCallingActivity(signIn.getComponentName());
        Activity facebook = controller.setup().get();
        // The login page is shown in a dialog, so the WebView is searched for in that dialog's
        // decor view.
        WebView page = webView(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        // Calling the page's WebViewClient directly stands in for the page redirecting, since no
        // page ever loads.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, redirect);
        AppHost.idleFor(500);
        assertTrue(facebook.isFinishing());
        // Passes Facebook's result code and intent back to the sign-in screen as the answer to the
        // original request.
        shadowOf(signIn).receiveResult(started.intent, shadowOf(facebook).getResultCode(), shadowOf(facebook).getResultIntent());
    }

    /**
     * Depth-first search that returns the first WebView in child order, or null if there is none.
     * For a view that is not a ViewGroup, the loop condition fails at once.
     */
    private static WebView webView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = webView(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Pops recorded start intents until none is left. The loop body is empty because each pop is
     * the work.
     */
    private static void drainStarted() {
        while (shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // the activities the app started before
        }
    }

    /**
     * Reads the text of the latest dialog's standard message view.
     */
    private static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static String str(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** A new account, made on the server as its web site would. */
    private static String account() throws Exception {
        String email = AppHost.newEmail();
        post("https://api.example/api/v3/users", "full_name=Sign+In+User&password=" + PASSWORD
                + "&email=" + URLEncoder.encode(email, "UTF-8"));
        return email;
    }

    private static void post(String url, String form) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        // Anything other than 200 fails the calling test at once.
        assertEquals(200, connection.getResponseCode());
        // Reads the whole body so the request completes before the caller goes on.
        try (InputStream in = connection.getInputStream()) {
            in.readAllBytes();
        }
    }
}
