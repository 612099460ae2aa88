/*
 * Starts whichever activity the manifest lists as launcher and lets the main looper run for a
 * second. It then prints the activity, the title of any dialog on screen, the latest toast and the
 * visible texts of the current ViewFlipper tab, and saves the window as a PNG. Native graphics
 * mode makes the drawing produce real pixels for the image.
 */
package com.jalmetec.hearing.aid;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.jalmetec.hearing.aid.oreo.demo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

/**
 * Starts the app as Android would: `mvn test -Dtest=Launch` (not one of the tests). Prints what the
 * screen shows and writes the window to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    @Test
    public void launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The class comes from the launch intent instead of being named here, so the run follows
        // whatever the manifest declares.
        Class<? extends Activity> launcher =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, intent).setup().get();
        // One second of looper time lets posted work, such as delayed refreshes, dialogs and
        // toasts, run before anything is read.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        System.out.println("Activity: " + activity.getClass().getName() + (activity.isFinishing() ? " (finishing)" : ""));
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            // The title id comes from the support library's alert dialog layout. A dialog without
            // that view gives null, hence the fallback text.
            TextView title = dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle);
            System.out.println("Dialog: " + (title != null ? title.getText() : "(untitled)"));
        }
        // Prints null when no toast was shown.
        System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        ViewFlipper flipper = activity.findViewById(R.id.view_flipper);
        if (flipper != null) {
            System.out.println("Tab " + flipper.getDisplayedChild() + ":");
            printTexts(flipper.getCurrentView());
        }

        View window = activity.getWindow().getDecorView();
        // The decor view was laid out by setup, so its size is the window's size. createBitmap
        // throws if either side is zero.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            // The quality value has no effect for PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Window written to target/screen.png");
    }

    /**
     * Walks the tree depth first and prints every TextView that is itself visible, buttons
     * included since they extend TextView. Only each view's own visibility is checked, not its
     * parents'.
     */
    private static void printTexts(View view) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
