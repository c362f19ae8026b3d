/*
 * Stand-in for SDL's controller manager. The native game behind it can't be had here, so the
 * native-side calls keep what the game would receive: the joysticks added, the buttons held and
 * the axis values per device, and every call in order.
 */
package org.libsdl.app;

import android.view.InputDevice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class SDLControllerManager {
    /** Joysticks the game knows, by device id, with their names. */
    public static final Map<Integer, String> joysticks = new LinkedHashMap<>();
    /** Pad buttons held, per device. */
    public static final Map<Integer, Set<Integer>> held = new HashMap<>();
    /** Axis values per device, by axis slot. */
    public static final Map<Integer, Map<Integer, Float>> axes = new HashMap<>();
    /** Every call, as "add id", "down id button", "up id button" or "axis id slot value". */
    public static final List<String> events = new ArrayList<>();

    private SDLControllerManager() {}

    public static boolean isDeviceSDLJoystick(int deviceId) {
        InputDevice device = InputDevice.getDevice(deviceId);
        if (device == null) return false;
        int sources = device.getSources();
        return (sources & InputDevice.SOURCE_CLASS_JOYSTICK) != 0
                || (sources & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD;
    }

    public static void nativeAddJoystick(int deviceId, String name, String descriptor,
            int vendorId, int productId, int buttonMask, int axisCount, int axisMask,
            int hatCount, boolean canRumble, boolean hasRgbLed, boolean hasAccelerometer,
            boolean hasGyroscope) {
        joysticks.put(deviceId, name);
        events.add("add " + deviceId);
    }

    /** Adds the joysticks that Android lists and the game does not know yet. */
    public static void pollInputDevices() {
        for (int id : InputDevice.getDeviceIds())
            if (!joysticks.containsKey(id) && isDeviceSDLJoystick(id))
                nativeAddJoystick(id, InputDevice.getDevice(id).getName(),
                        InputDevice.getDevice(id).getDescriptor(), 0, 0, 0, 0, 0, 0,
                        false, false, false, false);
    }

    public static void onNativeJoy(int deviceId, int axis, float value) {
        axes.computeIfAbsent(deviceId, k -> new HashMap<>()).put(axis, value);
        events.add("axis " + deviceId + " " + axis + " " + value);
    }

    public static void onNativePadDown(int deviceId, int button, int flags) {
        held.computeIfAbsent(deviceId, k -> new HashSet<>()).add(button);
        events.add("down " + deviceId + " " + button);
    }

    public static void onNativePadUp(int deviceId, int button, int flags) {
        held.computeIfAbsent(deviceId, k -> new HashSet<>()).remove(button);
        events.add("up " + deviceId + " " + button);
    }
}
