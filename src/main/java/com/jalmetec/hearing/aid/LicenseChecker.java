package com.jalmetec.hearing.aid;

import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Base64;

import java.security.MessageDigest;

/**
 * Verifies that the app was installed from Google Play Store.
 *
 * Two checks:
 * 1. Signature verification against the expected signing certificate hash
 * 2. Installer package check via getInstallerPackageName (Google Play is com.android.vending)
 *
 * If verification fails, shows a dialog with a message.
 * The messages for this are rot13 encoded.
 */
public class LicenseChecker {

    /**
     * This must match the format produced in hasValidSignature: a Base64 SHA-1 digest with the
     * trailing newline trimmed.
     */
    private static String getExpectedSignatureHash() {
        // Base64 of the SHA-1 hash of the signing certificate.
        return "L8/Qz1nDsMKStkBSRDDqWdqmvII=";
    }

    public static void showDialog(Context context, String title, String message){
        android.support.v7.app.AlertDialog.Builder builder;
        builder = new android.support.v7.app.AlertDialog.Builder(context);
        builder.setTitle(title);

        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.create().show();
    }

    /**
     * Returns true only for debuggable builds. Otherwise returns false, after showing
     * a dialog if the signature or the installer check failed.
     */
    public static boolean enforceLicense(Context context){
        // Both checks run before the debuggable test, so they execute on debug builds too.
        boolean validSig = hasValidSignature(context);
        boolean fromStore = isInstalledFromPlayStore(context);

        if (isDebuggable(context)) {
            return true;
        }

        String title;
        // A signature failure takes precedence: when both checks fail, only the signature title is
        // shown.
        if(!validSig){
            title = "Hanhgubevmrq vafgnyyngvba n";
        }
        else if(!fromStore){
            title = "Hanhgubevmrq vafgnyyngvba o";
        }
        else{
            // Both checks passed: no dialog
            return false;
        }

        //License verification failed - show dialog
        showDialog(context, Rot13.rot13(title),
                Rot13.rot13("Guvf ncc qbrfa'g frrz yrtvg.  Znxr fher lbh unir vafgnyyrq vg sebz gur Tbbtyr Cynl fgber."));
        return false;
    }

    /**
     * Verify app signing certificate matches the expected hash.
     */
    public static boolean hasValidSignature(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            // A match against any one of the signing certificates is enough.
            for (Signature sig : packageInfo.signatures) {
                byte[] signatureBytes = sig.toByteArray();
                // "SHA" resolves to SHA-1 in the standard Java security providers.
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(sig.toByteArray());
                // Base64.DEFAULT appends a line break. Trimming removes it so the equals
                // comparison can match.
                String signatureHash = Base64.encodeToString(md.digest(), Base64.DEFAULT).trim();
                if (getExpectedSignatureHash().equals(signatureHash)) {
                    return true;
                }
            }
        } catch (Exception e) {
            // Treat any failure as an invalid signature
        }
        return false;
    }

    /**
     * Check if app was installed from Google Play Store (com.android.vending).
     * Explicitly match only Google Play installer.
     */
    public static boolean isInstalledFromPlayStore(Context context) {
        String installer = context.getPackageManager()
                .getInstallerPackageName(context.getPackageName());
        // A null installer, such as a sideloaded install, fails. This is a prefix match, so any
        // installer name starting with this string passes.
        return installer != null && installer.startsWith("com.android.vending");
    }

    /**
     * Returns true if this APK is a debuggable build.
     */
    public static boolean isDebuggable(Context context){
        return (context.getApplicationInfo().flags &
                ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }
}
