package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Android support library's LocalBroadcastManager, which is served nowhere
 * these machines reach: broadcasts stay in the process and reach every receiver whose filter
 * matches, later, on the main looper.
 */
public class LocalBroadcastManager {

    private static LocalBroadcastManager sInstance;

    private final Context mAppContext;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final List<Registration> mRegistrations = new ArrayList<Registration>();

    private static class Registration {
        final BroadcastReceiver mReceiver;
        final IntentFilter mFilter;

        Registration(BroadcastReceiver receiver, IntentFilter filter) {
            mReceiver = receiver;
            mFilter = filter;
        }
    }

    private LocalBroadcastManager(Context context) {
        mAppContext = context;
    }

    public static synchronized LocalBroadcastManager getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        if (sInstance == null || sInstance.mAppContext != appContext) {
            sInstance = new LocalBroadcastManager(appContext);
        }
        return sInstance;
    }

    public synchronized void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        mRegistrations.add(new Registration(receiver, filter));
    }

    public synchronized void unregisterReceiver(BroadcastReceiver receiver) {
        for (int i = mRegistrations.size() - 1; i >= 0; i--) {
            if (mRegistrations.get(i).mReceiver == receiver) {
                mRegistrations.remove(i);
            }
        }
    }

    /**
     * @return whether any receiver matched; those are called on the main looper
     */
    public boolean sendBroadcast(final Intent intent) {
        String type = intent.resolveTypeIfNeeded(mAppContext.getContentResolver());
        final List<BroadcastReceiver> receivers = new ArrayList<BroadcastReceiver>();
        synchronized (this) {
            for (Registration registration : mRegistrations) {
                if (registration.mFilter.match(intent.getAction(), type, intent.getScheme(), intent.getData(),
                        intent.getCategories(), "LocalBroadcastManager") >= 0) {
                    receivers.add(registration.mReceiver);
                }
            }
        }
        if (receivers.isEmpty()) {
            return false;
        }
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (BroadcastReceiver receiver : receivers) {
                    receiver.onReceive(mAppContext, intent);
                }
            }
        });
        return true;
    }
}
