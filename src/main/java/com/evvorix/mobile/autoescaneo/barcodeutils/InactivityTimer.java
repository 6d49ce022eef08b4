/*
 * Posts a delayed finish of the activity on the main looper and pushes it back on each scan. The
 * single finisher instance is what removeCallbacks matches.
 */
package com.evvorix.mobile.autoescaneo.barcodeutils;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * Finishes the activity after INACTIVITY_DELAY_MS without a scan. It is armed by onResume and
 * onActivity, disarmed by onPause and shutdown; every call may be repeated, also after shutdown.
 */
public final class InactivityTimer {
    /**
     * Five minutes: 5 × 60 × 1000 = 300000 ms.
     */
    private static final long INACTIVITY_DELAY_MS = 5 * 60 * 1000L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable finisher;

    public InactivityTimer(final Activity activity) {
        finisher = new Runnable() {
            public void run() {
                activity.finish();
            }
        };
    }

    public void onActivity() {
        // Removing the old post first keeps at most one finish pending, so the delay always counts
        // from the latest call.
        handler.removeCallbacks(finisher);
        handler.postDelayed(finisher, INACTIVITY_DELAY_MS);
    }

    public void onPause() {
        handler.removeCallbacks(finisher);
    }

    public void onResume() {
        onActivity();
    }

    public void shutdown() {
        handler.removeCallbacks(finisher);
    }
}
