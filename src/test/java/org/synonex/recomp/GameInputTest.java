/*
 * Robolectric tests for input reaching the game: GameActivity screens built with each touch mode,
 * the TouchControls gamepad laid out at 1280x720 and fed synthetic multi-finger events, keyboard
 * and controller keys, RemapActivity's mappings, the layout editor, and FableTouchInput's axis
 * slots. Results are read from the static events and axes that SDLControllerManager collects.
 * Static state outlives a single test, so reset() clears those and FableTouchInput's statics
 * before each test. touch(), tap() and controller() build the events and devices, and presses()
 * keeps only the button events.
 */
package org.synonex.recomp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.input.InputManager;
import android.hardware.input.InputManagerGlobal;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.libsdl.app.FableTouchInput;
import org.libsdl.app.SDLControllerManager;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class GameInputTest {
    /**
     * Device id under which the touch gamepad's events are recorded.
     */
    private static final int PAD = 254504961;
    /**
     * Touch points in the 1280x720 layout; A sits at the default a:0.9:0.86 position, since 0.9 x
     * 1280 = 1152 and 0.86 x 720 = 619.2.
     */
    private static final float[] A = {1152f, 619.2f}, MOVE = {166.4f, 576f}, LT = {179.2f, 54f}, HIDE = {768f, 54f};
    private Settings settings;

    @Before public void reset() {
        settings = new Settings(RuntimeEnvironment.getApplication());
        SDLControllerManager.events.clear();
        SDLControllerManager.joysticks.clear();
        SDLControllerManager.axes.clear();
        ReflectionHelpers.setStaticField(FableTouchInput.class, "virtualAdded", false);
        Arrays.fill((boolean[]) ReflectionHelpers.getStaticField(FableTouchInput.class, "triggerHeld"), false);
    }

    private ActivityController<GameActivity> game(int touchMode) {
        // Stored before the activity is built, so onCreate reads the mode.
        settings.put("touch_mode", touchMode);
        return Robolectric.buildActivity(GameActivity.class).setup();
    }

    /** The touch gamepad of a screen, laid out at 1280x720. */
    private static TouchControls pad(android.app.Activity activity) {
        // Follows first children down to the gamepad; layout is forced because the test runtime
        // does no real layout pass.
        View view = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        while (!(view instanceof TouchControls)) view = view instanceof ViewGroup && ((ViewGroup) view).getChildCount() > 0 ? ((ViewGroup) view).getChildAt(0) : null;
        view.layout(0, 0, 1280, 720);
        return (TouchControls) view;
    }

    /** One touch event; xy holds each finger's x and y, index the finger that acts. */
    private static void touch(View view, int action, int index, float... xy) {
        MotionEvent.PointerProperties[] fingers = new MotionEvent.PointerProperties[xy.length / 2];
        MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[xy.length / 2];
        for (int i = 0; i < fingers.length; i++) {
            fingers[i] = new MotionEvent.PointerProperties();
            fingers[i].id = i;
            fingers[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            at[i] = new MotionEvent.PointerCoords();
            at[i].x = xy[2 * i];
            at[i].y = xy[2 * i + 1];
        }
        // For a pointer action the index sits above ACTION_POINTER_INDEX_SHIFT, e.g. POINTER_DOWN
        // for finger 1 is 5 | 1 << 8 = 261, and each pointer id equals its array position.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action | index << MotionEvent.ACTION_POINTER_INDEX_SHIFT,
                fingers.length, fingers, at, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0));
    }

    private static void tap(View view, float[] xy) {
        touch(view, MotionEvent.ACTION_DOWN, 0, xy);
        touch(view, MotionEvent.ACTION_UP, 0, xy);
    }

    /** What the game received, less the triggers' rest values and axis moves. */
    private static List<String> presses() {
        return SDLControllerManager.events.stream().filter(e -> !e.startsWith("axis")).toList();
    }

    private static InputDevice controller(int id, int... axes) {
        InputDevice.Builder builder = new InputDevice.Builder().setId(id).setName("Pad " + id)
                .setSources(InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK);
        // Each listed axis is given a joystick range of -1 to 1.
        for (int axis : axes) builder.addMotionRange(axis, InputDevice.SOURCE_JOYSTICK, -1, 1, 0, 0, 0);
        InputDevice device = builder.build();
        // Registering with the shadow InputManager makes the device visible to code that lists
        // input devices.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(InputManager.class)).addInputDevice(device);
        return device;
    }

    private static List<?> deviceListeners() {
        // Reads the framework's private listener list by reflection, to reach the listener that
        // the game screen registered.
        return ReflectionHelpers.getField(InputManagerGlobal.getInstance(), "mInputDeviceListeners");
    }

    @Test public void gameScreenShowsTouchControlsByMode() {
        assertEquals(View.VISIBLE, pad(game(1).get()).getVisibility());
        GameActivity off = game(2).get();
        // Off mode leaves the screen's content frame with no children at all.
        assertEquals(0, ((ViewGroup) ((ViewGroup) off.findViewById(android.R.id.content)).getChildAt(0)).getChildCount());
        // Only one device listener exists before the Auto screen, which adds the one fetched at
        // index 1.
        assertTrue(deviceListeners().size() == 1);
        controller(5);
        ActivityController<GameActivity> auto = game(0);
        TouchControls controls = pad(auto.get());
        // Auto hides the pad while a controller is present and shows it again once that controller
        // is removed.
        assertEquals(View.GONE, controls.getVisibility());
        InputManager.InputDeviceListener listener = ReflectionHelpers.getField(deviceListeners().get(1), "mListener");
        shadowOf(auto.get().getSystemService(InputManager.class)).removeInputDevice(5);
        listener.onInputDeviceRemoved(5);
        assertEquals(View.VISIBLE, controls.getVisibility());
        touch(controls, MotionEvent.ACTION_DOWN, 0, A);
        // Pausing with a finger still on A sends the matching up, and the list starts with the
        // pad's add event.
        auto.pause();
        assertEquals(List.of("add " + PAD, "down " + PAD + " 96", "up " + PAD + " 96"), presses());
    }

    @Test public void touchGamepadSendsInput() {
        settings.put("touch_opacity", .3f);
        settings.put("touch_scale", 1.5f);
        settings.put("touch_vibration", true);
        TouchControls controls = pad(game(1).get());
        // The stored opacity, size and vibration values are read into the view's fields when it is
        // created.
        assertEquals(.3f, (float) ReflectionHelpers.getField(controls, "opacity"), 0);
        assertEquals(1.5f, (float) ReflectionHelpers.getField(controls, "globalSize"), 0);
        assertTrue(ReflectionHelpers.getField(controls, "vibrate"));
        // Back to normal size, so the A coordinates hit again on the second screen.
        settings.put("touch_scale", 1f);
        controls = pad(game(1).get());
        tap(controls, A);
        // Two fingers on A: one press, one release.
        touch(controls, MotionEvent.ACTION_DOWN, 0, A);
        touch(controls, MotionEvent.ACTION_POINTER_DOWN, 1, A[0], A[1], A[0] + 5, A[1]);
        touch(controls, MotionEvent.ACTION_POINTER_UP, 1, A[0], A[1], A[0] + 5, A[1]);
        touch(controls, MotionEvent.ACTION_UP, 0, A);
        String down = "down " + PAD + " 96", up = "up " + PAD + " 96";
        // The tap and the two-finger hold each give one down and one up.
        assertEquals(List.of("add " + PAD, down, up, down, up), presses());

        Map<Integer, Float> axes = SDLControllerManager.axes.get(PAD);
        touch(controls, MotionEvent.ACTION_DOWN, 0, MOVE);
        touch(controls, MotionEvent.ACTION_MOVE, 0, MOVE[0] + 300, MOVE[1]);
        // Moving 300 px right of the stick's start saturates axis 0 at 1 and leaves axis 1 at 0;
        // lifting the finger recentres both.
        assertEquals(List.of(1f, 0f), List.of(axes.get(0), axes.get(1)));
        touch(controls, MotionEvent.ACTION_UP, 0, MOVE[0] + 300, MOVE[1]);
        assertEquals(List.of(0f, 0f), List.of(axes.get(0), axes.get(1)));
        touch(controls, MotionEvent.ACTION_DOWN, 0, LT);
        // Holding LT puts 1 in slot 4 while slot 5 rests at -1, and the release returns slot 4 to
        // -1.
        assertEquals(List.of(1f, -1f), List.of(axes.get(4), axes.get(5)));
        touch(controls, MotionEvent.ACTION_UP, 0, LT);
        assertEquals(-1f, axes.get(4), 0);

        // Hide releases a held button; while hidden only the toggle answers.
        touch(controls, MotionEvent.ACTION_DOWN, 0, A);
        touch(controls, MotionEvent.ACTION_POINTER_DOWN, 1, A[0], A[1], HIDE[0], HIDE[1]);
        // Cleared after the hide, so the release it caused is not in the list checked below.
        SDLControllerManager.events.clear();
        tap(controls, A);
        assertEquals(List.of(), presses());
        tap(controls, HIDE);
        tap(controls, A);
        // Tapping Hide again shows the pad, after which A answers as before.
        assertEquals(List.of(down, up), presses());
    }

    private static boolean key(android.app.Activity activity, int action, int code, int repeat, int device, int source) {
        return activity.dispatchKeyEvent(new KeyEvent(0, 0, action, code, repeat, 0, device, 0, 0, source));
    }

    @Test public void keyboardPressesPadButtonsOnAController() {
        GameActivity game = game(2).get();
        // Without a controller attached, keyboard keys send nothing.
        key(game, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A, 0, 1, InputDevice.SOURCE_KEYBOARD);
        assertEquals(List.of(), presses());
        controller(5);
        int[][] keys = {{KeyEvent.KEYCODE_A, 96}, {KeyEvent.KEYCODE_ENTER, 96}, {KeyEvent.KEYCODE_B, 97},
                {KeyEvent.KEYCODE_ESCAPE, 97}, {KeyEvent.KEYCODE_X, 99}, {KeyEvent.KEYCODE_Y, 100},
                {KeyEvent.KEYCODE_SPACE, 108}, {KeyEvent.KEYCODE_DPAD_UP, 19}, {KeyEvent.KEYCODE_DPAD_LEFT, 21}};
        // Each key, including a repeat with count 1, gives exactly one down and one up under
        // controller 5's id, so repeats are dropped and events go to the attached controller.
        for (int[] pair : keys) {
            SDLControllerManager.events.clear();
            // The first press must also be reported as consumed.
            assertTrue(key(game, KeyEvent.ACTION_DOWN, pair[0], 0, 1, InputDevice.SOURCE_KEYBOARD));
            key(game, KeyEvent.ACTION_DOWN, pair[0], 1, 1, InputDevice.SOURCE_KEYBOARD);
            key(game, KeyEvent.ACTION_UP, pair[0], 0, 1, InputDevice.SOURCE_KEYBOARD);
            assertEquals(List.of("down 5 " + pair[1], "up 5 " + pair[1]), presses());
        }
    }

    @Test public void remappedButtonsReachTheGame() {
        ActivityController<RemapActivity> remap = Robolectric.buildActivity(RemapActivity.class).setup();
        View screen = remap.get().getWindow().getDecorView();
        // Arms the A button; a gamepad BUTTON_X press and release from device 5 then records the
        // mapping.
        Views.click(screen, "A");
        key(remap.get(), KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_X, 0, 5, InputDevice.SOURCE_GAMEPAD);
        key(remap.get(), KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_X, 0, 5, InputDevice.SOURCE_GAMEPAD);
        String x = KeyEvent.keyCodeToString(KeyEvent.KEYCODE_BUTTON_X);
        assertEquals(x + " now sends A.", Views.text(screen, x + " now"));
        assertTrue(Views.find(screen, "A  ←  " + x) != null);

        GameActivity game = game(2).get();
        // Both the first press and its repeat are consumed, but presses() shows only one down,
        // carrying the same code that A sends.
        for (int repeat = 0; repeat < 2; repeat++)
            assertTrue(key(game, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_X, repeat, 5, InputDevice.SOURCE_GAMEPAD));
        key(game, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_X, 0, 5, InputDevice.SOURCE_GAMEPAD);
        assertEquals(List.of("down 5 96", "up 5 96"), presses());

        Views.click(screen, "Reset to defaults");
        // Reset removes every stored remap, and the A label loses its arrow.
        assertEquals(Map.of(), settings.buttonMap());
        assertTrue(Views.find(screen, "A  ←") == null);
        // The last button; the pad's own Back button comes first.
        ViewGroup content = (ViewGroup) Views.find(screen, "Reset to defaults").getParent();
        content.getChildAt(content.getChildCount() - 1).performClick();
        assertTrue(remap.get().isFinishing());
    }

    @Test public void touchLayoutEditorMovesResizesHidesAndSaves() {
        ActivityController<TouchLayoutActivity> editor = Robolectric.buildActivity(TouchLayoutActivity.class).setup();
        View screen = editor.get().getWindow().getDecorView();
        TouchControls controls = pad(editor.get());
        // Grabbed 10 px right of and 5 px below its centre, A keeps that offset under the finger.
        touch(controls, MotionEvent.ACTION_DOWN, 0, A[0] + 10, A[1] + 5);
        // Grabbed at +10, +5 and dropped at 650, 365, A's centre lands on 640, 360, exactly half
        // of 1280 and 720, and is stored as 0.5000.
        touch(controls, MotionEvent.ACTION_MOVE, 0, 650, 365);
        assertEquals("A  ·  100%", Views.text(screen, "A  ·"));
        // Nine Larger clicks and fifteen Smaller clicks run past the limits, which clamp at 250%
        // and 50%.
        for (int i = 0; i < 9; i++) Views.click(screen, "Larger");
        assertEquals("A  ·  250%", Views.text(screen, "A  ·"));
        for (int i = 0; i < 15; i++) Views.click(screen, "Smaller");
        assertEquals("A  ·  50%", Views.text(screen, "A  ·"));
        Views.click(screen, "Hide");
        assertTrue(Views.find(screen, "Show") != null);
        String edited = controls.layout();
        // The last field is 1 after Hide, where the default layout has 0, and a size of 0.50 is
        // the lower clamp.
        assertTrue(edited, edited.contains("a:0.5000:0.5000:0.50:1"));
        editor.recreate();
        screen = editor.get().getWindow().getDecorView();
        // Recreating the editor keeps the unsaved edit.
        assertEquals(edited, pad(editor.get()).layout());
        touch(pad(editor.get()), MotionEvent.ACTION_DOWN, 0, HIDE);
        // The pad's own Hide toggle is selected: the bar's Hide button (after Smaller, Larger) is off.
        assertFalse(((ViewGroup) Views.find(screen, "Smaller").getParent()).getChildAt(3).isEnabled());
        Views.click(screen, "Save");
        assertTrue(editor.get().isFinishing());
        assertEquals(edited, settings.touchLayout());
        // Save both stores the layout and makes a new game screen use it.
        assertEquals(edited, pad(game(1).get()).layout());

        ActivityController<TouchLayoutActivity> cancelled = Robolectric.buildActivity(TouchLayoutActivity.class).setup();
        View second = cancelled.get().getWindow().getDecorView();
        Views.click(second, "Reset");
        // Reset restores the default a:0.9000:0.8600:1.00:0, but Cancel leaves the stored layout
        // as it was.
        assertTrue(pad(cancelled.get()).layout().contains("a:0.9000:0.8600:1.00:0"));
        Views.click(second, "Cancel");
        assertTrue(cancelled.get().isFinishing());
        assertEquals(edited, settings.touchLayout());
    }

    @Test public void touchControlsRules() {
        TouchControls controls = pad(game(1).get());
        // Values are clamped, bad entries and unknown ids skipped; fields before a bad number stay.
        controls.applyLayout("a:2:-1:9:1;bad;zz:0:0:1:0;b:0.1:x:1:0");
        String layout = controls.layout();
        // Clamping turns x 2 into 1, y -1 into 0 and size 9 into 2.50; b keeps x 0.1 along with
        // its default y of 0.76 and size of 1.00.
        assertTrue(layout, layout.contains("a:1.0000:0.0000:2.50:1") && layout.contains("b:0.1000:0.7600:1.00:0") && !layout.contains("zz"));
        controls.applyLayout("a:0.9:0.86:1:0");
        // The touch area reaches 15% past A's 29 px radius.
        tap(controls, new float[] {A[0] + 33, A[1]});
        // 29 x 1.15 = 33.35 px, so the tap 33 px from A's centre presses A and the one at 34 px
        // does nothing.
        tap(controls, new float[] {A[0] + 34, A[1]});
        assertEquals(List.of("add " + PAD, "down " + PAD + " 96", "up " + PAD + " 96"), presses());
        // A second finger cannot take the stick that the first one holds.
        touch(controls, MotionEvent.ACTION_DOWN, 0, MOVE);
        touch(controls, MotionEvent.ACTION_POINTER_DOWN, 1, MOVE[0], MOVE[1], MOVE[0] + 38, MOVE[1]);
        // The second finger, 38 px right of the stick centre, leaves axis 0 at 0.
        assertEquals(0f, SDLControllerManager.axes.get(PAD).get(0), 0);
    }

    @Test public void fableTouchInputAxisSlots() {
        // The virtual pad: the right stick in slots 2 and 3, clamped; released triggers rest at -1.
        FableTouchInput.stick(true, 1.3f, -.5f);
        Map<Integer, Float> virtual = SDLControllerManager.axes.get(PAD);
        assertEquals(List.of(1f, -.5f, -1f, -1f), List.of(virtual.get(2), virtual.get(3), virtual.get(4), virtual.get(5)));
        FableTouchInput.trigger(true, true);
        // trigger(true, true) sets slot 5 on the virtual pad, while the later trigger(false, true)
        // is the call that reaches slot 4.
        assertEquals(List.of(-1f, 1f), List.of(virtual.get(4), virtual.get(5)));
        // A controller numbers its joystick axes in order, hats skipped; without RX/RY the right
        // stick is Z/RZ, and without LTRIGGER the left trigger is BRAKE.
        controller(7, MotionEvent.AXIS_BRAKE, MotionEvent.AXIS_X, MotionEvent.AXIS_HAT_X, MotionEvent.AXIS_Y,
                MotionEvent.AXIS_Z, MotionEvent.AXIS_RZ);
        FableTouchInput.stick(true, .5f, .25f);
        FableTouchInput.trigger(false, true);
        // With controller 7 attached, stick and trigger events are recorded under its id instead
        // of the virtual pad's, and only the three touched slots appear.
        assertEquals(Map.of(2, .5f, 3, .25f, 4, 1f), SDLControllerManager.axes.get(7));
    }
}
