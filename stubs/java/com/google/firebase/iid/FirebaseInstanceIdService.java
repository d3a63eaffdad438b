// Stand-in for FirebaseInstanceIdService of firebase-iid (no served version has it, and the served
// Firebase needs AndroidX, which clashes with the support library): a plain Service.
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
