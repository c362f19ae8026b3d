/*
 * Looks up views by the start of their text, walking the tree depth-first, so tests can reach
 * labels and buttons (which are TextViews) by what they read. click also runs the main looper, so
 * whatever a tap posts has happened before the test goes on.
 */
package org.synonex.recomp;

import static org.junit.Assert.assertNotNull;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.shadows.ShadowLooper;

/** Finds views by their text, as a person reads the screen. */
final class Views {
    private Views() {}

    /**
     * T is picked by the caller and the cast is unchecked, so asking for the wrong subtype fails
     * at the call site.
     */
    @SuppressWarnings("unchecked")
    static <T extends TextView> T find(View root, String prefix) {
        // An empty prefix matches any TextView, returning the first one met.
        if (root instanceof TextView && ((TextView) root).getText().toString().startsWith(prefix)) return (T) root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), prefix);
                if (found != null) return found;
            }
        return null;
    }

    static String text(View root, String prefix) {
        TextView view = find(root, prefix);
        return view == null ? null : view.getText().toString();
    }

    static void click(View root, String prefix) {
        TextView view = find(root, prefix);
        assertNotNull("no view reads " + prefix, view);
        view.performClick();
        ShadowLooper.idleMainLooper();
    }
}
