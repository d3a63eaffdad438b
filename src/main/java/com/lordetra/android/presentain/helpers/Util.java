package com.lordetra.android.presentain.helpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.ListView;

import com.androidquery.AQuery;
import com.lordetra.android.presentainapp.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Small UI and I/O helpers shared by the screens.
 */
public final class Util {
    private static final String TAG = "Util";

    private Util() {
    }

    public static boolean hasHoneycomb() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    public static boolean isValidUrl(String url) {
        return Patterns.WEB_URL.matcher(url).matches();
    }

    /**
     * Shows the placeholder at once and replaces it with the image when it has loaded; the
     * placeholder stays if loading fails. Images are cached in memory and on disk.
     */
    public static void loadImageInto(ImageView imageView, String url, int placeholderRes) {
        imageView.setImageResource(placeholderRes);
        // id() resets the query options (their cache policy among them) before image() reads them
        new AQuery(imageView).id(imageView).image(url, true, true, 0, placeholderRes);
    }

    /**
     * Rounded to whole pixels.
     */
    public static int dpToPx(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Converts milliseconds to HH:MM:SS, with hours wrapping at 24. For example, 3 725 000 ms
     * gives 01:02:05.
     */
    public static String durationToString(long duration) {
        long second = (duration / 1000) % 60;
        long minute = (duration / (1000 * 60)) % 60;
        long hour = (duration / (1000 * 60 * 60)) % 24;

        return String.format("%02d:%02d:%02d", hour, minute, second);
    }

    /**
     * Returns the row view shown for position, or null when that row is scrolled out of sight.
     */
    public static View getVisibleListViewItemByPosition(int position, ListView listView) {
        int first = listView.getFirstVisiblePosition();
        int last = first + listView.getChildCount() - 1;
        if (position < first || position > last) {
            return null;
        }
        return listView.getChildAt(position - first);
    }

    /**
     * A null view (nothing focused) is ignored.
     */
    public static void hideKeyboard(View view) {
        if (view == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void showKeyboard(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    public static void showAlert(Context context, String message) {
        new AlertDialog.Builder(context)
                .setTitle(R.string.app_name)
                .setMessage(message)
                .setPositiveButton(R.string.ok, null)
                .show();
    }

    public static void showUpgradePlanDialog(Context context) {
        showAlert(context, context.getString(R.string.upgrade_plan_dialog_message));
    }

    /**
     * Explains why a permission is needed; OK runs onOk, which makes the system request.
     */
    public static void showPermissionsAlert(Context context, String message, DialogInterface.OnClickListener onOk) {
        new AlertDialog.Builder(context)
                .setTitle(R.string.app_name)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.ok, onOk)
                .show();
    }

    /**
     * Like showPermissionsAlert, with a Cancel button that runs onCancel.
     */
    public static void showPermissionsAlertWithCancel(Activity activity, String message,
                                                      DialogInterface.OnClickListener onOk,
                                                      DialogInterface.OnClickListener onCancel) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.app_name)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.ok, onOk)
                .setNegativeButton(R.string.cancel, onCancel)
                .show();
    }

    /**
     * Tells that a permission was denied and offers to open this app's page in the system
     * settings, where it can be granted.
     */
    public static void showAlertWithSettings(final Context context, String message) {
        new AlertDialog.Builder(context)
                .setTitle(R.string.app_name)
                .setMessage(message)
                .setPositiveButton(R.string.settings, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", context.getPackageName(), null));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * Copies the stream into the file and closes both. If reading or writing fails part way, the
     * incomplete file is deleted, so the caller finds no file.
     */
    public static void copy(InputStream in, File dst) throws FileNotFoundException {
        OutputStream out = new FileOutputStream(dst);
        boolean failed = false;
        try {
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
        } catch (IOException e) {
            Log.e(TAG, "copy failed: " + e.toString());
            failed = true;
        } finally {
            closeQuietly(out);
            closeQuietly(in);
        }
        if (failed) {
            dst.delete();
        }
    }

    private static void closeQuietly(java.io.Closeable closeable) {
        try {
            closeable.close();
        } catch (IOException e) {
            // nothing to do
        }
    }
}
