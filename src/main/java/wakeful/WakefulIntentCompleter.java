package wakeful;

import androidx.legacy.content.WakefulBroadcastReceiver;

/**
 * A receiver that starts a service with a wake lock held until the service completes the intent
 * (startWakefulService / completeWakefulIntent).
 */
public abstract class WakefulIntentCompleter extends WakefulBroadcastReceiver {
}
