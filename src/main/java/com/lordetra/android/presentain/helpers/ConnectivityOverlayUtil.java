package com.lordetra.android.presentain.helpers;

import com.lordetra.android.presentain.faye.AppFayeMonitor;
import com.lordetra.android.presentain.widgets.ConnectivityOverlay;
import com.lordetra.android.presentainapp.PresentainApp;

/**
 * Maps the app's Faye connection status onto the connectivity overlay's status.
 */
public class ConnectivityOverlayUtil {

    /**
     * Never null: 2 (on) is Online, 1 (reconnecting) and -1 (not known yet, the first attach is
     * still running) are Reconnecting, 0 (off) or a service not bound yet is Offline.
     */
    public static ConnectivityOverlay.Status getFayeStatusForOverlay() {
        PresentainApp app = PresentainApp.getInstance();
        AppFayeMonitor faye = app != null ? app.getAppFayeService() : null;
        if (faye == null) {
            return ConnectivityOverlay.Status.Offline;
        }
        switch (faye.getFayeStatus()) {
            case 2:
                return ConnectivityOverlay.Status.Online;
            case 1:
            case -1:
                return ConnectivityOverlay.Status.Reconnecting;
            default:
                return ConnectivityOverlay.Status.Offline;
        }
    }
}
