package com.jalmetec.hearing.aid;

import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

public class DelayedToast {

    /**
     * output_key5_int is passed through as the Toast duration.
     */
    public static void showDelayedToast(Context context, String message, final int output_key5_int, long idelayms) {

        if(context == null) {
            return;
        }

        if(message == null) {
            return;
        }

        if(idelayms < 0L) {
            return;
        }

        if(idelayms == 0L) {
            Toast.makeText(context, message, output_key5_int).show();
            return;
        }

        final Context context_ = context;
        final String message_ = message;

        Runnable runnable = new Runnable() {
            public void run() {
                Toast.makeText(context_, message_, output_key5_int).show();
            }
        };

        // new Handler() needs a looper on the calling thread, such as the main thread; otherwise
        // it throws.
        new Handler().postDelayed(runnable, idelayms);
    }
}
