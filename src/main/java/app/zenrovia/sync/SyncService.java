package app.zenrovia.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Hands the sync framework the binder of the one sync adapter, which is built once per process.
 */
public class SyncService extends Service {
    private static final Object syncAdapterLock = new Object();
    private static ZenroviaSyncAdapter syncAdapter = null;

    @Override
    public void onCreate() {
        // The lock keeps concurrent onCreate calls in one process from building two adapters.
        synchronized (syncAdapterLock) {
            if (syncAdapter == null) {
                syncAdapter = new ZenroviaSyncAdapter(getApplicationContext(), true);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // onCreate always runs before onBind, so the adapter is set by now.
        return syncAdapter.getSyncAdapterBinder();
    }
}
