/*
 * Builds a list of the touch gamepad's buttons, each showing the controller keys already mapped to
 * it, and arms one button when it is tapped. dispatchKeyEvent then stores the next controller key
 * release as a mapping to the armed button through Settings and rebuilds the list. Reset clears
 * all remaps and redraws.
 */
package org.synonex.recomp;

import android.app.Activity;
import android.os.Bundle;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Map;

/** Controller remap: tap a pad button, then press the controller button that should send it. */
public final class RemapActivity extends Activity {
    private Settings settings;
    private TextView status;
    /** The pad button waiting for a controller key, 0 when none is. */
    private int waiting;
    private String waitingLabel;

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        settings = new Settings(this);
        render();
    }

    /**
     * Rebuilds every view from the stored map and replaces status, so a caller that wants a
     * different status message must set it after calling this.
     */
    private void render() {
        LinearLayout content = Ui.screen(this);

        content.addView(Ui.title(this, "Controller buttons"));
        status = Ui.text(this, "Tap a button, then press the controller button that should send it.", 14, Ui.GOLD, false);
        content.addView(status);
        Map<Integer, Integer> map = settings.buttonMap();
        // The pad buttons are the touch gamepad's, the controls with a positive key code.
        for (Object[] control : TouchControls.DEFAULTS) {
            int button = (Integer) control[5];
            if (button <= 0) continue;
            StringBuilder keys = new StringBuilder();
            // A pad button may have several controller keys, and their names are joined by ', '.
            for (Map.Entry<Integer, Integer> entry : map.entrySet())
                if (entry.getValue() == button) keys.append(keys.length() > 0 ? ", " : "").append(KeyEvent.keyCodeToString(entry.getKey()));
            String label = (String) control[1];
            Button b = Ui.secondary(this, label + (keys.length() > 0 ? "  ←  " + keys : ""));
            b.setOnClickListener(v -> { waiting = button; waitingLabel = label; status.setText("Press a controller button for " + label + "…"); });
            content.addView(b, Ui.fill(this, 6));
        }
        Button reset = Ui.secondary(this, "Reset to defaults");
        reset.setOnClickListener(v -> { settings.clearButtonMap(); waiting = 0; render(); });
        content.addView(reset, Ui.fill(this, 16));
        Button back = Ui.secondary(this, "Back");
        back.setOnClickListener(v -> finish());
        content.addView(back, Ui.fill(this, 6));
    }

    /** While a pad button waits, the next controller key press maps to it. */
    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        boolean fromController = event.isFromSource(InputDevice.SOURCE_GAMEPAD) ||
                event.isFromSource(InputDevice.SOURCE_JOYSTICK);
        // Keys from other sources, such as a keyboard, still act normally while a button is armed.
        if (waiting == 0 || !fromController) return super.dispatchKeyEvent(event);
        // The press itself is swallowed and only the release records the key, so the down half
        // never reaches the rest of the activity.
        if (event.getAction() == KeyEvent.ACTION_UP) {
            // The preference key is per controller key, so mapping a key again replaces its
            // earlier pad button.
            settings.put(Settings.BUTTON + event.getKeyCode(), waiting);
            waiting = 0;
            render();
            // waitingLabel is still set after waiting was cleared, and this runs after render() so
            // the confirmation replaces the fresh prompt.
            status.setText(KeyEvent.keyCodeToString(event.getKeyCode()) + " now sends " + waitingLabel + ".");
        }
        return true;
    }
}
