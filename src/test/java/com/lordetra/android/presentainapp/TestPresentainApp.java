package com.lordetra.android.presentainapp;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;

import com.lordetra.android.presentain.constants.VarConst;
import com.lordetra.android.presentain.faye.AppFayeMonitor;
import com.lordetra.android.presentain.services.UploadingService;

import org.robolectric.Robolectric;

import java.lang.reflect.Field;

/**
 * The real PresentainApp, with the part that the device does and Robolectric doesn't: a new process
 * for each test, and when the app binds AppFayeMonitor, the system creates the service and hands
 * its binder to the connection.
 */
public class TestPresentainApp extends PresentainApp {

    @Override
    public void onCreate() {
        // each test runs the app as a new process: its globals start as they are declared
        UploadingService.uploading.set(false);
        for (Field global : VarConst.class.getFields()) {
            try {
                global.set(null, global.getType() == boolean.class ? false : null);
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }
        AppFayeMonitor service = Robolectric.buildService(AppFayeMonitor.class).create().get();
        shadowOf(this).setComponentNameAndServiceForBindService(
                new ComponentName(this, AppFayeMonitor.class), service.onBind(null));
        super.onCreate();
    }
}
