/*
 * Holds one user ID for the whole process, loaded lazily from the default shared preferences and
 * guarded by a read-write lock plus a volatile initialized flag. initStoreAsync queues the load on
 * the analytics logger's executor, while getUserId loads on the caller's thread if that has not
 * finished and then reads the value under the read lock.
 */
package app.analytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.facebook.v_2;

import java.util.concurrent.Executor;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public final class AnalyticsUserIdStore {
    public static final AnalyticsUserIdStore INSTANCE = new AnalyticsUserIdStore();
    private static String userId;
    private static final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    private static volatile boolean initialized;
    private static final String TAG = AnalyticsUserIdStore.class.getSimpleName();

    private AnalyticsUserIdStore() {
    }

    public static final String getUserId() {
        if (!initialized) {
            Log.w(TAG, "initStore should have been called before calling setUserID");
            // Loading here blocks the caller on preference I/O, but ensures the value read below
            // comes from the stored preference.
            INSTANCE.initStore();
        }
        lock.readLock().lock();
        String id = null;
        try {
            id = userId;
        } finally {
            lock.readLock().unlock();
        }
        return id;
    }

    private final void initStore() {
        if (initialized) {
            return;
        }
        lock.writeLock().lock();
        try {
            // Second check under the write lock: another thread may have finished loading while
            // this one waited, so the preferences are read only once.
            if (initialized) {
                return;
            }

            Context context = v_2.l();
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            userId = sharedPreferences.getString("com.facebook.appevents.AnalyticsUserIDStore.userID", null);
            initialized = true;

        } finally {
            lock.writeLock().unlock();
        }
    }

    public static final void initStoreAsync() {
        if (initialized) {
            return;
        }
        Executor executor = AnalyticsLogger.shared.getExecutor();
        executor.execute(AnalyticsUserIdStore::runInitStore);
    }

    private static final void runInitStore() {
        INSTANCE.initStore();
    }
    
}
