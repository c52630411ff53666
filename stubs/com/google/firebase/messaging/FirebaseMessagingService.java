// Stand-in for Firebase Cloud Messaging's service: there is no push server, so a message reaches it only by
// calling onMessageReceived with a RemoteMessage.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
