/*
 * Stand-in for the update-check SDK that Entry.show calls. No update service can be reached
 * here, so the check always fails with an IllegalStateException, which Entry.show logs.
 */
package io.avm.r7;

import android.app.Activity;

public final class s {
    private s() {}

    public static void g(Activity activity) {
        throw new IllegalStateException("No update service can be reached");
    }
}
