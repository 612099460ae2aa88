/*
 * Shows a help screen whose layout, title and optional toast text arrive as intent extras. start
 * builds the intent with a fixed action and the extras, and onCreate accepts it only if readExtras
 * finds that same action; otherwise the activity finishes at once. The screen is locked to
 * portrait, and the toast appears a second after the layout is shown.
 */
package com.jalmetec.hearing.aid;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.widget.Toast;

public class HelpSimpleActivity extends Activity {

    private int layoutId = 0;
    private String title = null;
    private String toastMessage = null;

    /**
     * context must be non-null, because its getApplicationContext is called before any check.
     */
    public static void start(Context context, int layoutResId, String titleText, String toastText) {
        Intent intent = new Intent(context.getApplicationContext(), HelpSimpleActivity.class);

        putExtras(context, intent, layoutResId, titleText, toastText);

        if(intent != null) {
            // Starting an activity from a non-Activity context, such as a service or the
            // application, requires FLAG_ACTIVITY_NEW_TASK.
            if(!(context instanceof Activity)) {
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }

            context.startActivity(intent);
        }
    }

    private static void putExtras(Context context, Intent intent, int layoutResId, String titleText, String toastText) {

        if(context == null) {
            return;
        }

        if(intent == null) {
            return;
        }

        intent.setAction("com.jalmetec.hearing.aid.HelpSimpleActivity.ACTION");
        // Targets this class within the caller's own package and replaces the component set by the
        // Intent constructor.
        intent.setClassName(context.getPackageName(), HelpSimpleActivity.class.getName());

        intent.putExtra("input_key1_int", layoutResId);
        intent.putExtra("input_key5_String", titleText);
        intent.putExtra("input_key6_String", toastText);
    }

    private boolean readExtras(Intent intent) {

        if(intent == null) {
            return false;
        }

        String action = intent.getAction();

        if(action == null) {
            return false;
        }

        // Rejects intents launched without the action that putExtras sets, so launches that bypass
        // start close immediately.
        if(!action.equals("com.jalmetec.hearing.aid.HelpSimpleActivity.ACTION")) {
            return false;
        }

        // A missing layout id reads as 0, and it is later passed to setContentView as it is.
        int layoutResId = intent.getIntExtra("input_key1_int", 0);
        String titleText = intent.getStringExtra("input_key5_String");
        String toastText = intent.getStringExtra("input_key6_String");

        layoutId = layoutResId;
        title = titleText;
        toastMessage = toastText;

        return true;
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        //get startup intent for the activity
        Intent intent = this.getIntent();
        if(intent == null) {
            finish();
            return;
        }

        //read the extras from the intent
        if(!readExtras(intent)) {
            finish();
            return;
        }

        // Without a title extra, the activity keeps its default title.
        if(title != null) {
            this.setTitle(title);
        }

        setContentView(layoutId);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        if(toastMessage != null) {
            // Shown one second after the layout is set.
            DelayedToast.showDelayedToast(HelpSimpleActivity.this, toastMessage, Toast.LENGTH_LONG, 1000L);
        }
    }

}
