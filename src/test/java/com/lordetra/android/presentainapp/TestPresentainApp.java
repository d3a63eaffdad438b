package com.lordetra.android.presentainapp;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;

import com.lordetra.android.presentain.faye.AppFayeMonitor;

import org.robolectric.Robolectric;

/**
 * The real PresentainApp, with the part that the device does and Robolectric doesn't: when the app
 * binds AppFayeMonitor, the system creates the service and hands its binder to the connection.
 */
public class TestPresentainApp extends PresentainApp {

    @Override
    public void onCreate() {
        AppFayeMonitor service = Robolectric.buildService(AppFayeMonitor.class).create().get();
        shadowOf(this).setComponentNameAndServiceForBindService(
                new ComponentName(this, AppFayeMonitor.class), service.onBind(null));
        super.onCreate();
    }
}
