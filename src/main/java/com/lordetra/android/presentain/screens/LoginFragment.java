/*
 * Runs the app's entry screen for signing in. It shows a splash panel, then a chooser panel, then
 * either an email login form or an email signup form, and each form also offers Facebook and
 * Google sign-in. Email credentials or a social token go to RequestManager. AuthCallback stores
 * the returned token, and getProfiles then fetches the user's profiles, saves the first one,
 * records analytics and opens MainActivity. If a session is already stored, IsUserLinkedTask
 * re-validates it in the background instead. onCreateView must bind the views before
 * onActivityCreated builds the validators and linkers that use them, and a failure after the token
 * is saved clears it through clearAuthentication.
 */
package com.lordetra.android.presentain.screens;

import android.content.Intent;
import android.content.IntentSender;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.lordetra.android.presentain.activities.MainActivity;
import com.lordetra.android.presentain.api.RequestManager;
import com.lordetra.android.presentain.constants.VarConst;
import com.lordetra.android.presentain.helpers.ConnectionHelper;
import com.lordetra.android.presentain.helpers.IntercomHelper;
import com.lordetra.android.presentain.helpers.PreferenceHelper;
import com.lordetra.android.presentain.helpers.PresentainApi;
import com.lordetra.android.presentain.helpers.TutorialHelper;
import com.lordetra.android.presentain.helpers.Util;
import com.lordetra.android.presentain.helpers.analytics.AnalyticsHelper;
import com.lordetra.android.presentain.objects.AuthenticatedUser;
import com.lordetra.android.presentain.objects.Profile;
import com.lordetra.android.presentain.objects.ProfilesCollection;
import com.lordetra.android.presentain.uservoice.UservoiceHandler;
import com.lordetra.android.presentain.validation.EmailValidator;
import com.lordetra.android.presentain.validation.MinLengthValidator;
import com.lordetra.android.presentain.validation.PresenceValidator;
import com.lordetra.android.presentain.validation.ValidationForm;
import com.lordetra.android.presentain.widgets.MessageBox;
import com.lordetra.android.presentainapp.PresentainApp;
import com.lordetra.android.presentainapp.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LoginFragment extends Fragment {
    private final String LOG_TAG = "LoginFragment";

    /**
     * Shared delay of 1500 ms, used both before the splash gives way to the chooser and before
     * moving on to MainActivity after a stored session validates.
     */
    private final static int DELAY_MILLIS = 1500;

    //region controls
    private Handler mHandler = new Handler();
    /**
     * These four panels are switched only by the show* methods, each of which sets all four, so
     * after any of those calls exactly one of chooser, login or signup is visible and the splash
     * is gone.
     */
    private View mSplashView;
    private View mIntermediaryView;
    private View mLoginViewContainer;
    private View mSignupViewContainer;
    private EditText mLoginEmailView;
    private EditText mLoginPasswordView;
    private EditText mSignupFullNameView;
    private EditText mSignupEmailView;
    private EditText mSignupPasswordView;
    /**
     * Made visible just before a request is enqueued; the callbacks hide it once they reach a
     * final outcome, and the offline branches hide it too.
     */
    private View mLoadingIndicator;

    private TextInputLayout mLoginEmailTIL;
    private TextInputLayout mLoginPasswordTIL;
    private TextInputLayout mSignupEmailTIL;
    private TextInputLayout mSignupPasswordTIL;
    private TextInputLayout mSignupFullNameTIL;
    //endregion

    private ValidationForm mLoginValidation;
    /**
     * Both forms hold validators bound to the EditText references found in setupLoginScreen and
     * setupSignupScreen, so they can only be built after onCreateView.
     */
    private ValidationForm mSignupValidation;
    private FacebookLinker mFacebookLinker;
    private GoogleLinker mGoogleLinker;

    /**
     * One callback instance per mode is reused for every request. The mode only decides which
     * analytics call getProfiles makes once the profile has loaded.
     */
    private AuthCallback mPresentainLoginCallback = new AuthCallback(AuthCallbackMode.Login);
    private AuthCallback mPresentainSignupCallback = new AuthCallback(AuthCallbackMode.Signup);


    //region lifecycle
    public LoginFragment() {
        // Required empty public constructor
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.fragment_login, container, false);

        mSplashView = rootView.findViewById(R.id.rl_splash);
        mIntermediaryView = rootView.findViewById(R.id.rl_intermediary);
        mLoginViewContainer = rootView.findViewById(R.id.login_container);
        mSignupViewContainer = rootView.findViewById(R.id.signup_container);
        mLoadingIndicator = rootView.findViewById(R.id.loading_indicator);

        // The logo button uses the same rule as the back key, so it does nothing while the chooser
        // or splash is showing.
        rootView.findViewById(R.id.logo_back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleBackPressed();
            }
        });

        setupIntermediaryView();
        setupLoginScreen();
        setupSignupScreen();

        return rootView;
    }

    /**
     * Returns true and switches to the chooser, clearing both forms, only when the login or signup
     * form is visible. Otherwise it returns false so the caller can apply its default back
     * behaviour. For example, back on the signup form returns to the chooser, and a second back
     * returns false.
     */
    public boolean handleBackPressed() {
        boolean handled = false;
        if (mSignupViewContainer.getVisibility() == View.VISIBLE || mLoginViewContainer.getVisibility() == View.VISIBLE) {
            showIntermediaryScreen();
            handled = true;
        }
        return handled;
    }

    private void setupIntermediaryView() {
        // The font is loaded from the app assets and applied to both chooser buttons; getActivity
        // is non-null here because this runs inside onCreateView.
        Typeface tf = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto-Regular.ttf");
        Button showLoginBtn = (Button)mIntermediaryView.findViewById(R.id.show_login_btn);
        showLoginBtn.setTypeface(tf);
        showLoginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLoginScreen();
            }
        });
        Button showSignupBtn = (Button)mIntermediaryView.findViewById(R.id.show_signup_btn);
        showSignupBtn.setTypeface(tf);
        showSignupBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSignupScreen();
            }
        });
    }

    /**
     * Must run before initLoginValidation, which registers validators against the EditText objects
     * assigned here.
     */
    private void setupLoginScreen() {
        mLoginEmailView =(EditText)mLoginViewContainer.findViewById(R.id.login_email);
        mLoginPasswordView =(EditText)mLoginViewContainer.findViewById(R.id.login_pass);

        View loginBtn = mLoginViewContainer.findViewById(R.id.login_btn);
        loginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptLogin();
            }
        });

        View googleBtn = mLoginViewContainer.findViewById(R.id.google_login_btn);
        googleBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requestGoogleAccess();
            }
        });

        // Only the key-up of Enter submits, so one press triggers one attempt. Returning false
        // leaves the event to the EditText's own handling.
        mLoginPasswordView.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // If the event is a key-up event on the "enter" button
                if ((keyCode == KeyEvent.KEYCODE_ENTER) &&
                        (event.getAction() == KeyEvent.ACTION_UP)) {
                    attemptLogin();
                }
                return false;
            }
        });

        View fbBtn = mLoginViewContainer.findViewById(R.id.facebook_login_btn);
        fbBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requestFacebookAccess();
            }
        });

        mLoginEmailTIL=(TextInputLayout)mLoginViewContainer.findViewById(R.id.login_input_layout_email);
        mLoginPasswordTIL=(TextInputLayout)mLoginViewContainer.findViewById(R.id.login_input_layout_password);
    }

    private void setupSignupScreen() {
        mSignupFullNameView =(EditText)mSignupViewContainer.findViewById(R.id.signup_fullname);
        mSignupEmailView =(EditText)mSignupViewContainer.findViewById(R.id.signup_email);
        mSignupPasswordView = (EditText)mSignupViewContainer.findViewById(R.id.signup_pass);

        View signupBtn = mSignupViewContainer.findViewById(R.id.signup_btn);
        signupBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptSignup();
            }
        });

        View googleBtn = mSignupViewContainer.findViewById(R.id.google_signup_btn);
        googleBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requestGoogleAccess();
            }
        });

        // Same Enter-to-submit rule as the login password field, here starting a signup attempt.
        mSignupPasswordView.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // If the event is a key-up event on the "enter" button
                if ((keyCode == KeyEvent.KEYCODE_ENTER) &&
                        (event.getAction() == KeyEvent.ACTION_UP)) {
                    attemptSignup();
                }
                return false;
            }
        });

        View fbBtn = mSignupViewContainer.findViewById(R.id.facebook_signup_btn);
        fbBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requestFacebookAccess();
            }
        });

        mSignupEmailTIL=(TextInputLayout)mSignupViewContainer.findViewById(R.id.signup_input_layout_email);
        mSignupPasswordTIL=(TextInputLayout)mSignupViewContainer.findViewById(R.id.signup_input_layout_password);
        mSignupFullNameTIL=(TextInputLayout)mSignupViewContainer.findViewById(R.id.signup_input_layout_fullname);
    }

    /**
     * When the stored app version differs from APP_VER it is overwritten. The tutorial is marked
     * complete only if a previous version was stored, meaning an upgrade rather than a first run.
     * For example, stored 0.0 is a first install and the tutorial is left alone, while stored 1.2
     * with APP_VER 1.3 completes it. The comparison is exact float equality.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        float appVer = PreferenceHelper.getAppVersion();
        if (appVer != PresentainApp.APP_VER)
        {
            PreferenceHelper.setAppVersion(PresentainApp.APP_VER);
            if (appVer != 0.0f)
                TutorialHelper.completeTutorial();
        }



        VarConst.appIsRunning = true;
        // Runs here rather than in onCreateView because the validators need the bound views and
        // GoogleLinker needs the activity.
        initialize();

    }

    @Override
    public void onDestroy() {
        // The Google client exists only if requestGoogleAccess has been called at least once,
        // hence the null checks before disconnecting.
        if (mGoogleLinker != null && mGoogleLinker.mGoogleApiClient != null)
            mGoogleLinker.mGoogleApiClient.disconnect();
        super.onDestroy();
    }

    /**
     * With a stored session, the splash stays up while IsUserLinkedTask checks it, and that task
     * either moves on to MainActivity or clears the session. Without one, the IntercomHelper user
     * is reset and the chooser appears after DELAY_MILLIS.
     */
    private void initialize() {

        initValidations();

        // Constructing FacebookLinker registers its callback and logs out of any existing Facebook
        // session, so each time the screen starts a Facebook login asks again.
        mFacebookLinker = new FacebookLinker();
        // Only the activity is kept here; the Google client itself is built lazily on the first
        // Google button press.
        mGoogleLinker = new GoogleLinker(getActivity());

        if (PreferenceHelper.isAuthenticated()) {
            //refresh user status
            new IsUserLinkedTask().execute();
        }

        else {
            IntercomHelper.resetIntercomUser();
            hideSplashDelayed();
            hideLoadingIndicator();
        }

    }
    //endregion

    //region validation
    private void initValidations() {
        initLoginValidation();
        initSignupValidation();
    }

    /**
     * The form is reused across calls, and clearValidators runs first so that calling this again
     * does not stack duplicate validators. Each field gets a presence check followed by a length
     * or email check. For example, a full name of "Ann" fails the 5-character minimum, and a
     * 7-character password fails the 8-character minimum.
     */
    private void initSignupValidation() {
        if (mSignupValidation == null)
            mSignupValidation = new ValidationForm();

        mSignupValidation.clearValidators();




        mSignupValidation.addValidator(mSignupFullNameView, null, new PresenceValidator(getString(R.string.error_field_required)));
        // The number passed to getString fills the message's placeholder and must match the length
        // given to MinLengthValidator, or the message will state a different limit than the one
        // enforced.
        mSignupValidation.addValidator(mSignupFullNameView, null, new MinLengthValidator(5, getString(R.string.error_invalid_fullname_too_short, 5)));
        mSignupValidation.addValidator(mSignupEmailView, null, new PresenceValidator(getString(R.string.error_field_required)));
        mSignupValidation.addValidator(mSignupEmailView, null, new EmailValidator(getString(R.string.error_invalid_email)));
        mSignupValidation.addValidator(mSignupPasswordView, null, new PresenceValidator(getString(R.string.error_field_required)));
        mSignupValidation.addValidator(mSignupPasswordView, null, new MinLengthValidator(8, getString(R.string.error_invalid_password_too_short, 8)));

    }

    private void initLoginValidation() {
        if (mLoginValidation == null)
            mLoginValidation = new ValidationForm();

        mLoginValidation.clearValidators();

        mLoginValidation.addValidator(mLoginEmailView, null, new PresenceValidator(getString(R.string.error_field_required)));
        mLoginValidation.addValidator(mLoginEmailView, null, new EmailValidator(getString(R.string.error_invalid_email)));
        mLoginValidation.addValidator(mLoginPasswordView, null, new PresenceValidator(getString(R.string.error_field_required)));
        mLoginValidation.addValidator(mLoginPasswordView, null, new MinLengthValidator(8, getString(R.string.error_invalid_password_too_short, 8)));
    }

    /**
     * Old error marks are cleared before validating so that fixed fields lose their messages. On
     * failure, focus moves to the first field in the form's invalid list. On success, the
     * untrimmed field text is sent as typed.
     */
    private void attemptSignup() {

        mSignupValidation.clearErrors();
        boolean valid = mSignupValidation.validate();

        if (valid) {
            //go on

        } else
            mSignupValidation.getInvalidFields().get(0).requestFocus();

        if (valid) {
            Util.hideKeyboard(getActivity().getCurrentFocus());
            signupByEmail(mSignupFullNameView.getText().toString(), mSignupEmailView.getText().toString(), mSignupPasswordView.getText().toString());
        }
    }

    /**
     * Same flow as attemptSignup, but it validates only email and password and then calls
     * loginByEmail.
     */
    private void attemptLogin() {
        mLoginValidation.clearErrors();
        boolean valid = mLoginValidation.validate();

        if (valid) {
            //go on
        } else
            mLoginValidation.getInvalidFields().get(0).requestFocus();

        if (valid) {
            Util.hideKeyboard(getActivity().getCurrentFocus());
            loginByEmail(mLoginEmailView.getText().toString(), mLoginPasswordView.getText().toString());
        }
    }
    //endregion

    //region login/signup actions
    private void loginGoogle(String googleToken) {

        Map<String, String> deviceParams = prepareDeviceParams();

        if (!ConnectionHelper.isOnline()) {
            new MessageBox(getActivity()).showNoInternetAlert();
            hideLoadingIndicator();
            return;
        }

        showLoadingIndicator();
        Call<AuthenticatedUser> call = RequestManager.getDefault().signInGoogle(googleToken, deviceParams.get("device_name"), deviceParams.get("device_token"));
        // The call runs asynchronously, and Retrofit on Android delivers the result to
        // mPresentainLoginCallback on the main thread.
        call.enqueue(mPresentainLoginCallback);
    }

    private void loginFacebook(String fbAccessToken) {

        Map<String, String> deviceParams = prepareDeviceParams();

        if (!ConnectionHelper.isOnline()) {
            new MessageBox(getActivity()).showNoInternetAlert();
            hideLoadingIndicator();
            return;
        }

        showLoadingIndicator();
        // The Facebook access token goes to the server together with the same device name and
        // token used by the other sign-in paths.
        Call<AuthenticatedUser> call = RequestManager.getDefault().signInFacebook(fbAccessToken, deviceParams.get("device_name"), deviceParams.get("device_token"));
        call.enqueue(mPresentainLoginCallback);
    }

    /**
     * When offline, an alert is shown and nothing is sent; the form keeps its contents, so the
     * user can retry once connected.
     */
    private void loginByEmail(String email, String password) {

        if (!ConnectionHelper.isOnline()) {
            new MessageBox(getActivity()).showNoInternetAlert();
            hideLoadingIndicator();
            return;
        }

        showLoadingIndicator();
        Map<String, String> deviceParams = prepareDeviceParams();
        Call<AuthenticatedUser> call = RequestManager.getDefault().signInEmail(email, password, deviceParams.get("device_name"), deviceParams.get("device_token"));
        call.enqueue(mPresentainLoginCallback);
    }

    private void signupByEmail(String fullName, String email, String password) {

        if (!ConnectionHelper.isOnline()) {
            new MessageBox(getActivity()).showNoInternetAlert();
            hideLoadingIndicator();
            return;
        }

        showLoadingIndicator();
        // The signup request is one map that starts from the device parameters and then gets the
        // email fields added by addEmailSignupParams, all sent through signUp.
        Map<String, String> signupParams = prepareDeviceParams();
        addEmailSignupParams(signupParams, fullName, email, password);
        Call<AuthenticatedUser> call = RequestManager.getDefault().signUp(signupParams);
        call.enqueue(mPresentainSignupCallback);
    }

    /**
     * This is the second step after a token has been stored by setAuthentication. Every failure
     * branch here calls clearAuthentication so that a token is not left saved without a profile.
     * Only the first profile in the returned list is used.
     */
    private void getProfiles(final String authToken, final AuthCallbackMode authMode) {

        if (!ConnectionHelper.isOnline()) {
            new MessageBox(getActivity()).showNoInternetAlert();
            clearAuthentication();
            hideLoadingIndicator();
            return;
        }

        Call<ArrayList<Profile>> call = RequestManager.getDefault().getProfiles(authToken);
        call.enqueue(new Callback<ArrayList<Profile>>() {
            @Override
            public void onResponse(Call<ArrayList<Profile>> call, Response<ArrayList<Profile>> response) {
                // The response can arrive after the fragment is detached. Without this check,
                // getActivity would be null when building dialogs or calling the analytics
                // helpers.
                if (!isAdded())
                    return;

                hideLoadingIndicator();

                if (response == null || !response.isSuccessful()) {

                    clearAuthentication();
                    showMessage(R.string.error_unknown);
                }
                else {

                    ProfilesCollection collection = new ProfilesCollection(response.body());
                    // A first profile without an email counts as a failed login, because
                    // gotoMainActivity later needs the stored email to set the current user.
                    if (collection.getItem(0).getEmail() == null) {
                        clearAuthentication();
                        showMessage(R.string.error_unknown);
                    }
                    else {

                        Profile user = collection.getItem(0);

                        // The stored email is read back in gotoMainActivity to derive
                        // _curUser.
                        PreferenceHelper.setUserEmail(user.getEmail());
                        PreferenceHelper.setUserShortName(user.getShortName());
                        PreferenceHelper.updateCurrentUser(user);
                        IntercomHelper.setIntercomUser();

                        // The boolean passed to setUserData is true for a login and false for a
                        // signup, and a matching Login or Signup event is tracked.
                        if (authMode == AuthCallbackMode.Login) {

                            AnalyticsHelper.setUserData(getActivity(), PreferenceHelper.getUserId(), PreferenceHelper.getDeviceToken(), PreferenceHelper.getUserName(), true);
                            AnalyticsHelper.trackEvent(getActivity(), AnalyticsHelper.Events.Login);
                        }
                        else {

                            AnalyticsHelper.setUserData(getActivity(), PreferenceHelper.getUserId(), PreferenceHelper.getDeviceToken(), PreferenceHelper.getUserName(), false);
                            AnalyticsHelper.trackEvent(getActivity(), AnalyticsHelper.Events.Signup);
                        }

                        gotoMainActivity();
                    }
                }
            }

            @Override
            public void onFailure(Call<ArrayList<Profile>> call, Throwable t) {
                if (!isAdded())
                    return;

                clearAuthentication();

                hideLoadingIndicator();
                showMessage(R.string.error_unknown);
            }
        });

    }
    //endregion

    //region fb/google actions
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RC_SIGN_IN is treated as a Google result; every other request code is handed to the
        // Facebook callback manager.
        switch (requestCode) {
            case GoogleLinker.RC_SIGN_IN:
                GoogleSignInResult resultGoogle = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
                mGoogleLinker.onGoogleActivityResult(resultGoogle);
                break;
            default:
                mFacebookLinker.onFacebookActivityResult(requestCode, resultCode, data);
                break;
        };
    }

    private void requestFacebookAccess(){
        mFacebookLinker.requestFacebookAccess();
    }

    private void requestGoogleAccess(){
        mGoogleLinker.requestGoogleAccess();
    }
    //endregion

    //region helpers
    private Map<String, String> prepareDeviceParams() {

        // The device model is URL-encoded as UTF-8; for example, a model "Pixel 3" becomes
        // "Pixel+3". UTF-8 is a charset every Java runtime must support, so the catch keeps the
        // empty name only in theory.
        Map<String, String> params = new HashMap<String, String>();

        //device_name

        String deviceName = "";

        try {
            deviceName = URLEncoder.encode(Build.MODEL, "utf-8");
        }
        catch (UnsupportedEncodingException e) {
            // keep the empty device name
        }

        String deviceToken = PreferenceHelper.getDeviceToken();
        // The string "false" is what this code treats as no stored device token, and in that case
        // a new one is generated through PreferenceHelper.
        if (deviceToken.equals("false")) {
            deviceToken = PreferenceHelper.generateDeviceToken(getActivity());
        }

        params.put("device_name", deviceName);
        params.put("device_token", deviceToken);

        return params;
    }

    private void addEmailSignInParams(Map<String, String> params, String email, String password) {
        params.put("email", email);
        params.put("password", password);
    }

    /**
     * Adds the email-signup fields on top of whatever the map already holds, overwriting any
     * entries with the same keys, and marks the source as "email".
     */
    private void addEmailSignupParams(Map<String, String> params, String fullName, String email, String password) {
        params.put("sign_up_source", "email");

        params.put("full_name", fullName);
        params.put("email", email);
        params.put("password", password);
    }

    private void addSocialSignInParams(Map<String, String> params, String source, String token) {
        params.put("social_access_token", token);
    }

    /**
     * Entry point used by FacebookLinker once it has a token, handing it straight to the server
     * login.
     */
    private void onFacebookTokenObtained(String fbToken) {
        loginFacebook(fbToken);
    }

    /**
     * Entry point used by GoogleLinker once it has an ID token, handing it straight to the server
     * login.
     */
    private void onGoogleTokenObtained(String gpToken) {
        loginGoogle(gpToken);
    }

    /**
     * A response is accepted only when it is HTTP-successful and its token is non-null and not the
     * string "false". For example, a 200 response whose token is "false" goes down the error path
     * in AuthCallback. The body is read without a null check once isSuccessful is true.
     */
    private boolean isValidResponse(Response<AuthenticatedUser> response) {
        boolean isValidResponse = false;

        if (response.isSuccessful() && response.body().getToken() != null && !response.body().getToken().equals("false")) {
            isValidResponse = true;
        }

        return isValidResponse;
    }
    //endregion

    //region system helpers
    private void setAuthentication(AuthenticatedUser response) {
        // These values are saved before the profile fetch and are wiped again by
        // clearAuthentication if that fetch fails.
        PreferenceHelper.setAuthToken(response.getToken());
        PreferenceHelper.setUserId(response.getId());
        PreferenceHelper.setUserName(response.getName());
    }

    /**
     * Resets every place the session was recorded, then schedules the chooser. Because
     * showIntermediaryScreen clears inputs, any form currently showing is replaced after
     * DELAY_MILLIS.
     */
    private void clearAuthentication() {
        IntercomHelper.resetIntercomUser();
        UservoiceHandler.clearAuthToken(getActivity());
        PreferenceHelper.clearAuthentication();
        AnalyticsHelper.clearUserData(getActivity());

        hideSplashDelayed();
    }

    /**
     * Builds a dialog from getActivity, so callers reach it only while the fragment is attached;
     * most callbacks check isAdded first.
     */
    private void showMessage(int resId){
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.app_name)
                .setMessage(resId)
                .setPositiveButton(R.string.ok, null)
                .show();
    }

    /**
     * Variant for server-supplied or Google error text instead of a string resource.
     */
    private void showMessage(String text){
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.app_name)
                .setMessage(text)
                .setPositiveButton(R.string.ok, null)
                .show();
    }

    /**
     * The runnable goes on mHandler and switches to the chooser after DELAY_MILLIS; it is not
     * cancelled anywhere in this class.
     */
    private void hideSplashDelayed() {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                showIntermediaryScreen();
            }
        }, DELAY_MILLIS);
    }

    /**
     * Each show* method clears both forms first, so switching panels never carries over typed text
     * or error marks.
     */
    private void showIntermediaryScreen() {
        resetInputs();
        mSplashView.setVisibility(View.GONE);
        mIntermediaryView.setVisibility(View.VISIBLE);
        mLoginViewContainer.setVisibility(View.GONE);
        mSignupViewContainer.setVisibility(View.GONE);
    }

    private void showLoginScreen() {
        resetInputs();
        mSplashView.setVisibility(View.GONE);
        mIntermediaryView.setVisibility(View.GONE);
        mLoginViewContainer.setVisibility(View.VISIBLE);
        mSignupViewContainer.setVisibility(View.GONE);
    }

    private void showSignupScreen() {
        resetInputs();
        mSplashView.setVisibility(View.GONE);
        mIntermediaryView.setVisibility(View.GONE);
        mLoginViewContainer.setVisibility(View.GONE);
        mSignupViewContainer.setVisibility(View.VISIBLE);
    }

    /**
     * The keyboard is hidden only while attached, because this can run from a delayed runnable;
     * clearing the fields only needs the views.
     */
    private void resetInputs() {
        if (isAdded())
            Util.hideKeyboard(getActivity().getCurrentFocus());
        clearLoginFields();
        clearSignupFields();
    }

    private void clearLoginFields() {
        // Setting the text to null leaves the field empty; the error marks are also cleared so a
        // later visit starts fresh.
        mLoginEmailView.setText(null);
        mLoginPasswordView.setText(null);
        mLoginEmailView.setError(null);
        mLoginPasswordView.setError(null);
    }

    private void clearSignupFields() {
        mSignupEmailView.setText(null);
        mSignupFullNameView.setText(null);
        mSignupPasswordView.setText(null);
        mSignupEmailView.setError(null);
        mSignupFullNameView.setError(null);
        mSignupPasswordView.setError(null);
    }
    //endregion

    //region loading indicator
    protected void showLoadingIndicator() {
        mLoadingIndicator.setVisibility(View.VISIBLE);
    }

    protected void hideLoadingIndicator() {
        mLoadingIndicator.setVisibility(View.GONE);
    }
    //endregion

    private void gotoMainActivity() {



        // _curUser is derived from the stored email only when it is not already set. For a stored
        // email of the form name@host, only name is kept. An email with no "@", or with "@" at
        // index 0, is kept whole. An empty email or the string "false" clears the session and does
        // not navigate.
        if (VarConst._curUser == null)
        {
            String userEmail = PreferenceHelper.getUserEmail();

            if (TextUtils.isEmpty(userEmail) || userEmail.equals("false")) {
                clearAuthentication();
                return;
            }

            int pos = userEmail.indexOf("@");
            if (pos > 0) {

                userEmail = userEmail.substring(0, pos);
            }
            VarConst._curUser = userEmail;
        }

        // An unfinished tutorial is restarted before entering MainActivity; one completed here or
        // on upgrade in onActivityCreated is left as is.
        if (!TutorialHelper.isCompleted())
            TutorialHelper.restartTutorial();

        Intent intent = new Intent(getActivity(), MainActivity.class);
        // NEW_TASK together with CLEAR_TASK finishes the current task, including this login
        // screen, so back from MainActivity does not return here.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    //region helper classes and enums
    private enum AuthCallbackMode {
        Login,
        Signup
    }

    /**
     * Re-checks a stored session. PresentainApi.validate runs in doInBackground, off the main
     * thread, and the result is handled in onPostExecute on the main thread.
     */
    private class IsUserLinkedTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... voids) {
            return PresentainApi.validate();
        }

        @Override
        public void onPostExecute(Boolean valid) {
            super.onPostExecute(valid);
            if (!isAdded())
                return;

            // A valid session restores the IntercomHelper and analytics user data and, after
            // DELAY_MILLIS, opens MainActivity. An invalid one clears the session, which brings up
            // the chooser after the same delay.
            if (valid) {
                IntercomHelper.setIntercomUser();
                AnalyticsHelper.setUserData(getActivity(), PreferenceHelper.getUserId(), PreferenceHelper.getDeviceToken(), PreferenceHelper.getUserName(), true);

                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The fragment can be detached during the delay, so attachment is checked
                        // again before navigating.
                        if (isAdded())
                            gotoMainActivity();
                    }
                }, DELAY_MILLIS);
            }
            else
                clearAuthentication();
        }
    }

    /**
     * Handles the first server step for both login and signup. A network failure only shows an
     * error, because nothing has been stored yet at that point.
     */
    private class AuthCallback implements Callback<AuthenticatedUser> {
        AuthCallbackMode mode;

        public AuthCallback(AuthCallbackMode mode) {
            super();
            this.mode = mode;
        }

        @Override
        public void onFailure(Call<AuthenticatedUser> call, Throwable t) {
            if (!isAdded())
                return;

            hideLoadingIndicator();
            showMessage(R.string.error_unknown);
        }

        @Override
        public void onResponse(Call<AuthenticatedUser> call, Response<AuthenticatedUser> response) {
            if (!isAdded())
                return;

            if (response == null)
                showMessage(R.string.error_unknown);
            else if (isValidResponse(response)) {
                setAuthentication(response.body());
                // The loading indicator is deliberately left visible, since getProfiles hides it
                // once the profile request finishes.
                getProfiles(response.body().getToken(), mode);
            }
            else {
                String errorMessage = null;

                // If the error body cannot be parsed, error is null and the generic
                // R.string.error_login message is shown instead of server text.
                RequestManager.ErrorResponse error = RequestManager.parseError(response);
                if (error != null)
                    errorMessage = error.getResponse();

                hideLoadingIndicator();
                if (errorMessage != null) {

                    showMessage(errorMessage);
                }

                else
                    showMessage(R.string.error_login);
            }
        }
    }

    /**
     * Wraps the Facebook LoginManager. A login started by requestFacebookAccess returns through
     * this fragment's onActivityResult into the callback manager, which then calls
     * mFacebookCallback.
     */
    private class FacebookLinker {

        //region fields
        private CallbackManager mFacebookCallbackManager;
        /**
         * On success, only the access token is passed on for server login. A cancel does nothing,
         * leaving the user on the current form.
         */
        private FacebookCallback<LoginResult> mFacebookCallback = new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {

                final String fbToken = loginResult.getAccessToken().getToken();
                onFacebookTokenObtained(fbToken);
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onError(FacebookException e) {
                showMessage(R.string.error_unknown);
            }
        };
        //endregion

        //region initialization
        public FacebookLinker() {
            super();
            mFacebookCallbackManager = CallbackManager.Factory.create();

            LoginManager.getInstance().registerCallback(mFacebookCallbackManager, mFacebookCallback);
            LoginManager.getInstance().logOut();
        }
        //endregion

        //region public methods
        public void onFacebookActivityResult(int requestCode, int responseCode, Intent intent) {
            mFacebookCallbackManager.onActivityResult(requestCode, responseCode, intent);
        }

        public void requestFacebookAccess(){
            // The fragment is passed as the launcher so the result reaches this fragment's
            // onActivityResult; the email and public_profile read permissions are requested.
            LoginManager.getInstance().logInWithReadPermissions(LoginFragment.this, Arrays.asList("email", "public_profile"));
        }

        //endregion
    }

    /**
     * Wraps Google sign-in through GoogleApiClient. RC_SIGN_IN (9002) is the request code for both
     * the sign-in intent and any connection resolution, and it is the code onActivityResult checks
     * to route Google results.
     */
    private class GoogleLinker implements GoogleApiClient.OnConnectionFailedListener, GoogleApiClient.ConnectionCallbacks {
        static final int RC_SIGN_IN = 9002;

        //region fields
        FragmentActivity mFragmentActivity;
        GoogleApiClient mGoogleApiClient;
        /**
         * True while a connection resolution started by onConnectionFailed is pending, which stops
         * a second one from being launched.
         */
        private boolean mIntentInProgress;
        /**
         * When true, the next onConnected clears the default account once and reconnects, so a
         * previously chosen account is not reused silently.
         */
        private boolean mClearDefaultAccount;
        //endregion

        //region initialization
        public GoogleLinker(FragmentActivity fragmentActivity) {
            super();
            this.mFragmentActivity = fragmentActivity;
        }

        private void initClient() {

            String serverClientId = "YOUR_GOOGLE_SERVER_CLIENT_ID.apps.googleusercontent.com";
            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestIdToken(serverClientId)
                    .requestEmail()
                    .requestProfile()
                    .build();

            mGoogleApiClient = new GoogleApiClient.Builder(mFragmentActivity)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                    .build();
        }
        //endregion

        //region public methods
        public void requestGoogleAccess()  {

            if (mGoogleApiClient == null)
                initClient();
            // A resolution started for an earlier request has returned by now.
            mIntentInProgress = false;

            if (mGoogleApiClient.isConnected()) {
                mClearDefaultAccount = false;
                mGoogleApiClient.clearDefaultAccountAndReconnect();
            } else {
                mClearDefaultAccount = true;
                mGoogleApiClient.connect();
            }

            Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
            // This is the enclosing fragment's startActivityForResult, so the result comes back to
            // LoginFragment.onActivityResult under RC_SIGN_IN.
            startActivityForResult(signInIntent, RC_SIGN_IN);
        }

        /**
         * A null account, as after a cancelled or failed sign-in, ends the flow with no message;
         * otherwise the account's ID token is sent for server login.
         */
        public void onGoogleActivityResult(GoogleSignInResult result) {
            GoogleSignInAccount acct = result.getSignInAccount();
            if (acct != null) {
                String googleToken = acct.getIdToken();
                onGoogleTokenObtained(googleToken);
            }
        }
        //endregion

        //region connection lifecycle
        @Override
        public void onConnectionFailed(ConnectionResult result) {
            // mIntentInProgress stops a second resolution from starting while one is pending. It is
            // cleared when sending the intent fails and on the next sign-in request. The resolution
            // reuses RC_SIGN_IN as its request code.
            if (!mIntentInProgress && result.hasResolution()) {
                try {
                    mIntentInProgress = true;
                    mClearDefaultAccount = false;
                    // Clearing mClearDefaultAccount here keeps the reconnect that follows the
                    // resolution from clearing the account a second time.
                    mFragmentActivity.startIntentSenderForResult(result.getResolution().getIntentSender(),
                            RC_SIGN_IN, null, 0, 0, 0);
                } catch (IntentSender.SendIntentException e) {
                    // The intent was canceled before it was sent.
                    mIntentInProgress = false;
                    showMessage(result.getErrorMessage());
                }
            }
            else
            if (!mIntentInProgress)
                showMessage(result.getErrorMessage());
        }

        @Override
        public void onConnected(Bundle bundle) {
            // The flag is reset before reconnecting, so this reconnection's own onConnected call
            // does not clear the account again.
            if (mClearDefaultAccount) {
                mClearDefaultAccount = false;
                mGoogleApiClient.clearDefaultAccountAndReconnect();
            }
        }

        @Override
        public void onConnectionSuspended(int i) {

        }
        //endregion
    }

    //endregion
}
