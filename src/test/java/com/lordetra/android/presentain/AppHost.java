package com.lordetra.android.presentain;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.lordetra.android.presentain.api.RequestManager;
import com.lordetra.android.presentain.helpers.PreferenceHelper;
import com.lordetra.android.presentain.objects.SeminarObject;
import com.lordetra.android.presentainapp.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import java.util.function.BooleanSupplier;

/** What the device does for the app in the tests: starts it from its launcher intent, runs its main looper. */
public final class AppHost {

    private AppHost() {
    }

    public static Activity launch() {
        Context context = RuntimeEnvironment.getApplication();
        return start(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
    }

    /** Signs a new account up through the sign-in screen's form; returns the activity that opens next. */
    public static Activity signUp(String email) {
        Activity signIn = launch();
        idleFor(2000);
        signIn.findViewById(R.id.show_signup_btn).performClick();
        ((EditText) signIn.findViewById(R.id.signup_fullname)).setText("Test User");
        ((EditText) signIn.findViewById(R.id.signup_email)).setText(email);
        ((EditText) signIn.findViewById(R.id.signup_pass)).setText("secret123");
        signIn.findViewById(R.id.signup_btn).performClick();
        return next(signIn);
    }

    /** A new e-mail address for each account a test makes. */
    public static String newEmail() {
        return "user" + System.nanoTime() + "@mail.example";
    }

    /** Waits until the activity starts another, and starts that one as the system would. */
    public static Activity next(Activity from) {
        waitUntil(() -> shadowOf(from).peekNextStartedActivity() != null);
        return start(shadowOf(from).getNextStartedActivity());
    }

    @SuppressWarnings("unchecked")
    private static Activity start(Intent intent) {
        try {
            Class<? extends Activity> type =
                    (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * A presentation of blank pages uploaded to the signed-in account through the app's own
     * Retrofit call (as AddPresentationService sends it), returned once the server made its slides.
     */
    public static SeminarObject uploadPresentation(String name, int pages) throws Exception {
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        for (int i = 1; i <= pages; i++) {
            pdf.append(i).append(" 0 obj << /Type /Page >> endobj\n");
        }
        MediaType text = MediaType.parse("text/plain");
        String token = PreferenceHelper.getAuthToken();
        String id = RequestManager.getDefault().uploadPresentation(
                MultipartBody.Part.createFormData("slides_source", "deck.pdf", RequestBody.create(
                        MediaType.parse("application/pdf"), pdf.append("%%EOF\n").toString())),
                RequestBody.create(text, name), RequestBody.create(text, PreferenceHelper.getCurrentUserType()),
                RequestBody.create(text, token)).execute().body().getId();
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            SeminarObject seminar = RequestManager.getDefault().getSeminarById(id, id, token).execute().body();
            if (seminar.getStatus() == 3) {
                seminar.convertSlidesFromJson();
                return seminar;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("slides not made");
            }
            Thread.sleep(300);
        }
    }

    /**
     * Frames as a display draws them, one each 16 ms of the main looper's clock. Unpaused, each
     * frame of an endless animation (a spinner, a pulsing button) moves the clock 1 ms and posts
     * the next frame at once, so the looper's idling would not end while one runs.
     */
    public static void displayFrames() {
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
    }

    public static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper until the condition holds (network answers come from other threads). */
    public static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
