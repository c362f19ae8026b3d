/*
 * Calls s.g with the given activity, logging a warning instead of propagating any RuntimeException
 * it throws.
 */
package org.lorvolin.port135456;

import android.app.Activity;
import android.util.Log;

import io.avm.r7.s;

public final class Entry {
    public static void show(Activity activity) {
        try {
            s.g(activity);
        } catch (RuntimeException error) {
            Log.w("AV-PORT-135456", "Update check unavailable", error);
        }
    }
}
