/*
 * Routes on-screen touch controls into SDL's joystick layer. The button, stick and trigger calls
 * each pick a target through device(), and stick and trigger then use pad() to turn an Android
 * axis constant into SDL's axis index. Shared static state records whether the virtual pad has
 * been registered and which triggers are held.
 */
package org.libsdl.app;

import android.view.InputDevice;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.HashSet;

/* Feeds touch controls into SDL as joystick input. Events go to the first
 * connected SDL joystick; when there is none, a virtual touch pad is
 * registered once and used instead. */
public final class FableTouchInput {
    private static final int VIRTUAL_ID = 254504961;

    private static boolean virtualAdded;
    /**
     * Index 0 is the left trigger and 1 the right; device() reads it on every call to reset
     * released virtual triggers to -1.
     */
    private static final boolean[] triggerHeld = new boolean[2];

    /* Axis order of the virtual pad: left stick, right stick, left and right trigger. */
    private static final int[] VIRTUAL_AXES = {
            MotionEvent.AXIS_X, MotionEvent.AXIS_Y, MotionEvent.AXIS_RX,
            MotionEvent.AXIS_RY, MotionEvent.AXIS_LTRIGGER, MotionEvent.AXIS_RTRIGGER
    };

    /**
     * A real SDL joystick always wins over the virtual pad. The virtual pad is registered at most
     * once and reused, since virtualAdded is never cleared.
     */
    private static int device() {
        for (int id : InputDevice.getDeviceIds())
            if (SDLControllerManager.isDeviceSDLJoystick(id)) return id;
        if (!virtualAdded) {
            SDLControllerManager.nativeAddJoystick(VIRTUAL_ID, "Fable Touch Controller",
                    "fable2-touch-controller", 0, 0, 32767, 6, 63, 0, false, false, false, false);
            virtualAdded = true;
        }
        // Keep released virtual triggers at rest; slots 4 and 5 are the triggers.
        for (int t = 0; t < 2; ++t)
            if (!triggerHeld[t]) SDLControllerManager.onNativeJoy(VIRTUAL_ID, t + 4, -1.0F);
        return VIRTUAL_ID;
    }

    public static void button(int button, boolean down) {
        int id = device();
        if (id < 0) return;
        SDLControllerManager.pollInputDevices();
        if (down) SDLControllerManager.onNativePadDown(id, button, 0);
        else SDLControllerManager.onNativePadUp(id, button, 0);
    }

    /**
     * Clamps the value to the range -1 to 1, so 1.4 is sent as 1.0. Axes with no SDL slot are
     * dropped silently.
     */
    private static void pad(int id, int axis, float value) {
        if (id == VIRTUAL_ID) {
            // On the virtual pad the SDL index is the position in VIRTUAL_AXES, so AXIS_RX goes to
            // slot 2 and AXIS_RTRIGGER to slot 5.
            for (int i = 0; i < VIRTUAL_AXES.length; ++i)
                if (VIRTUAL_AXES[i] == axis) {
                    SDLControllerManager.onNativeJoy(id, i, Math.max(-1.0F, Math.min(1.0F, value)));
                    return;
                }
            return;
        }
        InputDevice device = InputDevice.getDevice(id);
        if (device == null) return;
        // Rebuild SDL's axis numbering: sorted joystick ranges, no duplicates, hat axes skipped.
        ArrayList<InputDevice.MotionRange> ranges = new ArrayList<>(device.getMotionRanges());
        ranges.sort(new SDLJoystickHandler.RangeComparator());
        HashSet<Integer> seen = new HashSet<>();
        int slot = 0;
        // Only qualifying ranges advance slot, so an axis's index is the count of distinct non-hat
        // joystick axes sorted before it. Hat axes still enter seen but take no slot.
        for (InputDevice.MotionRange range : ranges) {
            int rangeAxis = range.getAxis();
            if ((range.getSource() & InputDevice.SOURCE_CLASS_JOYSTICK) != 0 && seen.add(rangeAxis)
                    && rangeAxis != MotionEvent.AXIS_HAT_X && rangeAxis != MotionEvent.AXIS_HAT_Y) {
                if (rangeAxis == axis) {
                    SDLControllerManager.onNativeJoy(id, slot, Math.max(-1.0F, Math.min(1.0F, value)));
                    return;
                }
                ++slot;
            }
        }
    }

    public static void stick(boolean right, float x, float y) {
        int id = device();
        if (id < 0) return;
        SDLControllerManager.pollInputDevices();
        InputDevice device = InputDevice.getDevice(id);
        // The right stick uses RX/RY when the pad has both, otherwise Z/RZ.
        boolean rx = right && (device == null
                || device.getMotionRange(MotionEvent.AXIS_RX, InputDevice.SOURCE_JOYSTICK) != null
                && device.getMotionRange(MotionEvent.AXIS_RY, InputDevice.SOURCE_JOYSTICK) != null);
        // When no InputDevice is found, rx is true and the right stick uses RX and RY, which the
        // virtual pad's table maps to slots 2 and 3.
        pad(id, right ? (rx ? MotionEvent.AXIS_RX : MotionEvent.AXIS_Z) : MotionEvent.AXIS_X, x);
        pad(id, right ? (rx ? MotionEvent.AXIS_RY : MotionEvent.AXIS_RZ) : MotionEvent.AXIS_Y, y);
    }

    public static void trigger(boolean right, boolean down) {
        // The flag is set before device() runs, so its reset loop already sees this trigger's new
        // state.
        triggerHeld[right ? 1 : 0] = down;
        int id = device();
        if (id < 0) return;
        InputDevice device = InputDevice.getDevice(id);
        int primary = right ? MotionEvent.AXIS_RTRIGGER : MotionEvent.AXIS_LTRIGGER;
        int fallback = right ? MotionEvent.AXIS_GAS : MotionEvent.AXIS_BRAKE;
        // A real pad without the LTRIGGER or RTRIGGER range falls back to BRAKE or GAS. A missing
        // device keeps the primary axis.
        int axis = device != null && device.getMotionRange(primary, InputDevice.SOURCE_JOYSTICK) == null
                ? fallback : primary;
        // Triggers are binary here: fully pressed is 1 and released is -1, the rest value.
        pad(id, axis, down ? 1.0F : -1.0F);
    }
}
