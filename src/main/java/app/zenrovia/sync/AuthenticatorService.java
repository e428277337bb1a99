/*
 * Android service that creates one ZenroviaAuthenticator in onCreate and returns that
 * authenticator's binder to every client that binds.
 */
package app.zenrovia.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class AuthenticatorService extends Service {
    private ZenroviaAuthenticator authenticator;

    @Override
    public void onCreate() {
        authenticator = new ZenroviaAuthenticator(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return authenticator.getIBinder();
    }
}
