/*
 * Stand-in for SDL's joystick handler: only the comparator that numbers a device's axes.
 */
package org.libsdl.app;

import android.view.InputDevice;

import java.util.Comparator;

public class SDLJoystickHandler {
    /** Orders motion ranges by axis, the order in which SDL numbers them. */
    public static class RangeComparator implements Comparator<InputDevice.MotionRange> {
        @Override
        public int compare(InputDevice.MotionRange a, InputDevice.MotionRange b) {
            return Integer.compare(a.getAxis(), b.getAxis());
        }
    }
}
