// Stand-in for FirebaseMessagingService of firebase-messaging (the served versions need AndroidX,
// which clashes with the support library): a plain Service.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
