package com.jalmetec.hearing.aid;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

/**
 * Shows the layout resource passed in the start intent, with an optional title and an optional
 * delayed toast.
 */
public class HelpSimpleActivity extends Activity {

    private int inputKey1 = 0;
    private String inputKey5 = null;
    private String inputKey6 = null;

    public static void start(Context context, int ikey1, String key5, String key6) {
        Intent iintent = new Intent(context.getApplicationContext(), HelpSimpleActivity.class);

        putExtras(context, iintent, ikey1, key5, key6);

        if(iintent != null) {
            // Starting an activity from a non-Activity context (service, application) needs
            // FLAG_ACTIVITY_NEW_TASK, or Android throws.
            if(!(context instanceof Activity)) {
                iintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }

            context.startActivity(iintent);
        }
    }

    private static void putExtras(Context context, Intent intent, int ikey1, String key5, String key6) {

        if(context == null) {
            return;
        }

        if(intent == null) {
            return;
        }

        // readExtras accepts only this exact action; intents without it make the activity finish
        // at once.
        intent.setAction("com.jalmetec.hearing.aid.HelpSimpleActivity.ACTION");
        intent.setClassName(context.getPackageName(), HelpSimpleActivity.class.getName());

        intent.putExtra("input_key1_int", ikey1);
        intent.putExtra("input_key5_String", key5);
        intent.putExtra("input_key6_String", key6);
    }

    private boolean readExtras(Intent intent) {

        if(intent == null) {
            return false;
        }

        String s1 = null;

        s1 = intent.getAction();

        if(s1 == null) {
            return false;
        }

        if(!s1.equals("com.jalmetec.hearing.aid.HelpSimpleActivity.ACTION")) {
            return false;
        }

        // A missing key1 reads as 0, and it is later passed to setContentView as a layout resource
        // id.
        int ikey1 = intent.getIntExtra("input_key1_int", 0);
        String key5 = intent.getStringExtra("input_key5_String");
        String key6 = intent.getStringExtra("input_key6_String");

        inputKey1 = ikey1;
        inputKey5 = key5;
        inputKey6 = key6;

        return true;
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        //get startup intent for the activity
        Intent iintent = null;
        iintent = this.getIntent();
        if(iintent == null) {
            finish();
            return;
        }

        //read the extras from the intent
        if(!readExtras(iintent)) {
            finish();
            return;
        }

        if(inputKey5 != null) {
            this.setTitle(inputKey5);
        }

        // inputKey1 is treated as a layout resource id.
        setContentView(inputKey1);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        if(inputKey6 != null) {
            // Duration 1 equals Toast.LENGTH_LONG, shown one second after the layout is set.
            DelayedToast.showDelayedToast(HelpSimpleActivity.this, inputKey6, 1, 1000L);
        }
    }

}
