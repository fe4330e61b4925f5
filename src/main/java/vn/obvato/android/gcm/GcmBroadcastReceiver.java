/*
 * Sends each received broadcast on to GcmIntentService by setting the component on the same
 * intent, then reports success to the broadcast's sender.
 */
package vn.obvato.android.gcm;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import androidx.legacy.content.WakefulBroadcastReceiver;

/**
 * Hands a pushed message to GcmIntentService, holding a wake lock until the service completes it.
 */
public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        startWakefulService(context, intent.setComponent(new ComponentName(context, GcmIntentService.class)));
        // A result code has effect only when the broadcast was sent as an ordered one.
        setResultCode(Activity.RESULT_OK);
    }
}
