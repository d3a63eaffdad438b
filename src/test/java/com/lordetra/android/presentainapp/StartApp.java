package com.lordetra.android.presentainapp;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.lordetra.android.presentain.AppHost;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The README's start command (an example, not a test): Robolectric hosts the app, starts the
 * launcher activity from the manifest's launcher intent through PresentainApp, and writes a PNG of
 * what the screen shows to the path given (default target/screen.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    private static String sOutput = "target/screen.png";

    public static void main(String[] args) {
        if (args.length > 0) {
            sOutput = args[0];
        }
        // as surefire does: MultiDex leaves the JVM alone only for a Dalvik-like version
        System.setProperty("java.vm.version", "2.1.0");
        Result result = JUnitCore.runClasses(StartApp.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.out.println(result.wasSuccessful() ? "screenshot: " + sOutput : "the app did not start");
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        Activity activity = AppHost.launch();
        AppHost.idleFor(2000);
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(sOutput)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
