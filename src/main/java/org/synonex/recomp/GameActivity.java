/*
 * Runs the game inside SDL's activity, adds an on-screen touch overlay and routes key events to
 * SDL gamepad buttons. onCreate reads the settings. Unless touch mode is 2, it adds the overlay
 * and listens for input-device changes, and each change recomputes whether the overlay shows.
 * dispatchKeyEvent first applies the user's button remapping to controller keys. It then
 * translates a fixed set of keyboard keys into buttons of the first physical SDL joystick and
 * passes everything else to SDL's default handling.
 */
package org.synonex.recomp;

import android.hardware.input.InputManager;
import android.os.Bundle;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.Map;

import org.libsdl.app.SDLActivity;
import org.libsdl.app.SDLControllerManager;

public final class GameActivity extends SDLActivity {
    /**
     * Maps Android key codes coming from a controller to the key code sent to SDL instead.
     */
    private Map<Integer, Integer> buttonMap;
    private TouchControls touchControls;
    private int touchMode;
    private final InputManager.InputDeviceListener deviceListener =
            new InputManager.InputDeviceListener() {
                @Override public void onInputDeviceAdded(int deviceId) {
                    updateTouchVisibility();
                }

                @Override public void onInputDeviceRemoved(int deviceId) {
                    updateTouchVisibility();
                }

                @Override public void onInputDeviceChanged(int deviceId) {
                    updateTouchVisibility();
                }
            };

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        var settings = new Settings(this);
        buttonMap = settings.buttonMap();
        // Touch mode 1 always shows the touch controls, mode 2 disables them.
        touchMode = BuildConfig.DEBUG &&
                getIntent().getBooleanExtra("benchmark", false) ?
                1 :
                settings.touchMode();
        // Any mode other than 2 creates the overlay, and debug builds started with the benchmark
        // extra are forced to mode 1 above. The listener is registered only here, which is why
        // onDestroy unregisters only when touchControls exists.
        if (touchMode != 2) {
            touchControls = new TouchControls(this, false);
            mLayout.addView(touchControls, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            getSystemService(InputManager.class)
                    .registerInputDeviceListener(deviceListener, null);
            updateTouchVisibility();
        }
    }

    @Override
    protected void onDestroy() {
        if (touchControls != null)
            getSystemService(InputManager.class).unregisterInputDeviceListener(deviceListener);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Releases any held touch buttons so they are not left pressed while the activity is in
        // the background.
        if (touchControls != null) touchControls.releaseAll();
        super.onPause();
    }

    private void updateTouchVisibility() {
        if (touchControls == null) return;
        // Mode 1 keeps the overlay visible. Other modes show it only while no physical SDL
        // joystick is connected, and held buttons are released before hiding so none stay pressed.
        boolean visible = touchMode == 1 || controllerDevice() < 0;
        if (!visible) touchControls.releaseAll();
        touchControls.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    protected String[] getLibraries() {
        // SDLActivity loads these native libraries in the listed order.
        return new String[]{"SDL3", "rexruntime", "main"};
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean fromController = event.isFromSource(InputDevice.SOURCE_GAMEPAD) ||
                event.isFromSource(InputDevice.SOURCE_JOYSTICK);
        // Remapping applies only to gamepad or joystick events. A mapped key consumes both its
        // down and up events, and auto-repeat downs are swallowed without sending a second press.
        Integer custom = fromController && buttonMap != null ?
                buttonMap.get(event.getKeyCode()) :
                null;
        if (custom != null) {
            if (event.getAction() == KeyEvent.ACTION_DOWN &&
                    event.getRepeatCount() == 0)
                SDLControllerManager.onNativePadDown(event.getDeviceId(), custom, 0);
            else if (event.getAction() == KeyEvent.ACTION_UP)
                SDLControllerManager.onNativePadUp(event.getDeviceId(), custom, 0);
            return true;
        }
        // Controller keys that are not remapped go to SDL's default handling unchanged.
        if (fromController) return super.dispatchKeyEvent(event);
        int button = mappedButton(event.getKeyCode());
        int deviceId = controllerDevice();
        // Keyboard keys act as pad buttons only while a controller exists. For example, Enter
        // becomes BUTTON_A on that controller's id, but with no controller connected it is passed
        // through.
        if (button == 0 || deviceId < 0) return super.dispatchKeyEvent(event);
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (event.getRepeatCount() == 0)
                SDLControllerManager.onNativePadDown(deviceId, button, 0);
            return true;
        }
        if (event.getAction() == KeyEvent.ACTION_UP) {
            SDLControllerManager.onNativePadUp(deviceId, button, 0);
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Returns the first non-virtual device that SDL tracks as a joystick, or -1 if there is none.
     * When several are connected, the order of getDeviceIds decides which one wins.
     */
    private static int controllerDevice() {
        for (int id : InputDevice.getDeviceIds()) {
            var device = InputDevice.getDevice(id);
            if (device != null && !device.isVirtual() &&
                    SDLControllerManager.isDeviceSDLJoystick(id))
                return id;
        }
        return -1;
    }

    /**
     * D-pad keys keep their own code, while letters, Enter, Escape and Space map to face and Start
     * buttons. A result of 0 means no mapping.
     */
    private static int mappedButton(int key) {
        return switch (key) {
            case KeyEvent.KEYCODE_DPAD_UP -> KeyEvent.KEYCODE_DPAD_UP;
            case KeyEvent.KEYCODE_DPAD_DOWN -> KeyEvent.KEYCODE_DPAD_DOWN;
            case KeyEvent.KEYCODE_DPAD_LEFT -> KeyEvent.KEYCODE_DPAD_LEFT;
            case KeyEvent.KEYCODE_DPAD_RIGHT -> KeyEvent.KEYCODE_DPAD_RIGHT;
            case KeyEvent.KEYCODE_A, KeyEvent.KEYCODE_ENTER -> KeyEvent.KEYCODE_BUTTON_A;
            case KeyEvent.KEYCODE_B, KeyEvent.KEYCODE_ESCAPE -> KeyEvent.KEYCODE_BUTTON_B;
            case KeyEvent.KEYCODE_X -> KeyEvent.KEYCODE_BUTTON_X;
            case KeyEvent.KEYCODE_Y -> KeyEvent.KEYCODE_BUTTON_Y;
            case KeyEvent.KEYCODE_SPACE -> KeyEvent.KEYCODE_BUTTON_START;
            default -> 0;
        };
    }
}
