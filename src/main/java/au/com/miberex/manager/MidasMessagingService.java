/*
 * Firebase messaging service that passes a new token to MidasPush.refreshAll and each message's
 * data map to MidasPush.showMessage, both with the application context.
 */
package au.com.miberex.manager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MidasMessagingService extends FirebaseMessagingService {
    @Override public void onNewToken(String token) {
        MidasPush.refreshAll(getApplicationContext(), token);
    }

    @Override public void onMessageReceived(RemoteMessage message) {
        MidasPush.showMessage(getApplicationContext(), message.getData());
    }
}
