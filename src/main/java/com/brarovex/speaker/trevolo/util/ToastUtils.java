/*
 * Wraps Toast so the app keeps at most one toast in sToast. Each show cancels the previous one
 * first, the resource overloads resolve their text through App's context and default to a short
 * duration, and reset cancels and forgets it.
 */
package com.brarovex.speaker.trevolo.util;

import android.widget.Toast;

import androidx.annotation.StringRes;

import com.brarovex.speaker.trevolo.App;

/**
 * Shows one toast at a time on the application context: a new toast cancels the one still showing.
 * Call it on the main thread.
 */
public class ToastUtils {

    /**
     * Last toast shown, or null before the first show and after reset; only showToast and reset
     * touch it.
     */
    private static Toast sToast;

    public static void showToast(String text, int duration) {
        if (sToast != null) {
            sToast.cancel();
        }
        sToast = Toast.makeText(App.getContext(), text, duration);
        sToast.show();
    }

    public static void showToast(@StringRes int resId, int duration) {
        showToast(App.getContext().getString(resId), duration);
    }

    public static void showToast(@StringRes int resId) {
        showToast(resId, Toast.LENGTH_SHORT);
    }

    /**
     * Cancels the toast still showing, if any.
     */
    public static void reset() {
        if (sToast != null) {
            sToast.cancel();
            sToast = null;
        }
    }
}
