/*
 * Shows a toast either at once or after a delay, and does nothing for a null context, a null
 * message or a negative delay.
 */
package com.jalmetec.hearing.aid;

import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

public class DelayedToast {

    public static void showDelayedToast(final Context context, final String message, final int duration, long delayMs) {

        if(context == null) {
            return;
        }

        if(message == null) {
            return;
        }

        if(delayMs < 0L) {
            return;
        }

        if(delayMs == 0L) {
            Toast.makeText(context, message, duration).show();
            return;
        }

        Runnable runnable = new Runnable() {
            public void run() {
                Toast.makeText(context, message, duration).show();
            }
        };

        // The no-argument Handler posts to the calling thread's Looper, so this must be called
        // from a thread that has one, such as the main thread.
        new Handler().postDelayed(runnable, delayMs);
    }
}
