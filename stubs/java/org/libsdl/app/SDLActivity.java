/*
 * Stand-in for SDL's Java activity, which hosts the native game (the libraries that
 * getLibraries names). Neither can be had here: this one loads no native library and only makes
 * the layout that subclasses add their views to.
 */
package org.libsdl.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SDLActivity extends Activity {
    protected ViewGroup mLayout;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        mLayout = new FrameLayout(this);
        setContentView(mLayout);
    }

    /** The native libraries to load, in order; this stand-in loads none of them. */
    protected String[] getLibraries() {
        return new String[0];
    }
}
