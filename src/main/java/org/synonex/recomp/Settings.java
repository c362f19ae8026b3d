/*
 * Wraps one private SharedPreferences file that holds launcher options with their defaults,
 * controller remaps stored under a key prefix, the touch layout string and the chosen GPU driver.
 * driver() combines the stored choice, whether a bundled-driver flag was ever stored, and
 * GpuDetector's renderer string through DriverPolicy. writeGameConfig turns the options and the
 * resolved driver's folder into a TOML file the game reads at start. installBundledDriver copies
 * the bundled driver assets into the same gpu_drivers folder that writeGameConfig points at.
 */
package org.synonex.recomp;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/** The launcher's settings, kept in the "fable2" preferences, and the game's config file. */
final class Settings {
    /**
     * Folder name under gpu_drivers for the driver shipped in the assets, and the id that driver()
     * returns for it.
     */
    private static final String BUNDLED = "turnip27";
    /** Controller remaps are stored as button_<Android key code> = pad button. */
    static final String BUTTON = "button_";

    private final Context context;
    private final SharedPreferences prefs;

    Settings(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences("fable2", Context.MODE_PRIVATE);
    }

    /**
     * apply() updates the in-memory preferences at once and writes to disk in the background.
     */
    void put(String key, boolean value) { prefs.edit().putBoolean(key, value).apply(); }
    void put(String key, int value) { prefs.edit().putInt(key, value).apply(); }
    void put(String key, float value) { prefs.edit().putFloat(key, value).apply(); }

    boolean skipIntros() { return prefs.getBoolean("skip_intros", false); }
    /** 1x to 3x. */
    int resolutionScale() { return prefs.getInt("resolution_scale", 1); }
    int frameRate() { return prefs.getInt("frame_rate", 30); }
    boolean msaa() { return prefs.getBoolean("msaa", false); }
    boolean fxaa() { return prefs.getBoolean("fxaa", true); }
    boolean fineFoliage() { return prefs.getBoolean("fine_foliage", true); }
    boolean tripleBuffering() { return prefs.getBoolean("triple_buffering", false); }
    boolean lowLatency() { return prefs.getBoolean("low_latency", true); }
    /** 0 Auto, 1 On, 2 Off. */
    int touchMode() { return prefs.getInt("touch_mode", 0); }
    float touchOpacity() { return prefs.getFloat("touch_opacity", .6f); }
    float touchScale() { return prefs.getFloat("touch_scale", 1f); }
    boolean vibration() { return prefs.getBoolean("touch_vibration", false); }

    String touchLayout() { return prefs.getString("touch_layout", ""); }
    void setTouchLayout(String layout) { prefs.edit().putString("touch_layout", layout).apply(); }

    /** Android key code of a controller button to the pad button sent to SDL. */
    Map<Integer, Integer> buttonMap() {
        Map<Integer, Integer> map = new HashMap<>();
        // Scans every preference so that remaps for any key code are found, and parses the suffix
        // after the prefix back into the key code, e.g. button_99 gives 99.
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet())
            if (entry.getKey().startsWith(BUTTON))
                map.put(Integer.parseInt(entry.getKey().substring(BUTTON.length())), (Integer) entry.getValue());
        return map;
    }

    void clearButtonMap() {
        SharedPreferences.Editor editor = prefs.edit();
        // The removals are collected on one editor, so all remaps go away in a single apply.
        for (String key : prefs.getAll().keySet()) if (key.startsWith(BUTTON)) editor.remove(key);
        editor.apply();
    }

    /** "" for the system driver, "turnip27" or "download-<sha256>". */
    String driver() {
        // The bundled flag goes in as null when it was never written, so DriverPolicy can tell
        // unset apart from false.
        return DriverPolicy.select(prefs.getString("gpu_driver", null),
                prefs.contains("bundled_driver") ? prefs.getBoolean("bundled_driver", true) : null,
                GpuDetector.renderer());
    }

    void setDriver(String id) { prefs.edit().putString("gpu_driver", id).apply(); }

    /** Writes the settings the game reads at start as TOML into fable2_config.toml. */
    void writeGameConfig(File root) throws IOException {
        String driver = driver();
        // An empty path in the config stands for the system driver; otherwise it is the absolute
        // folder under files/gpu_drivers named by the id.
        String path = driver.isEmpty() ? "" : new File(context.getFilesDir(), "gpu_drivers/" + driver).getAbsolutePath();
        // Locale.ROOT keeps %d in ASCII digits whatever the device locale is, and %b writes true
        // or false.
        String config = String.format(Locale.ROOT,
                "skip_intros = %b\nresolution_scale = %d\nframe_rate = %d\nmsaa = %b\nfxaa = %b\n"
                + "fine_foliage = %b\ntriple_buffering = %b\nlow_latency = %b\ngpu_driver = \"%s\"\n",
                skipIntros(), resolutionScale(), frameRate(), msaa(), fxaa(), fineFoliage(),
                tripleBuffering(), lowLatency(), path);
        // FileOutputStream truncates, so each call replaces the whole file.
        try (OutputStream out = new FileOutputStream(new File(root, "fable2_config.toml"))) {
            out.write(config.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Copies the driver bundled in the assets to files/gpu_drivers/turnip27 once. */
    static void installBundledDriver(Context context) throws IOException {
        File drivers = new File(context.getFilesDir(), "gpu_drivers");
        File target = new File(drivers, BUNDLED);
        // An existing target folder is taken as a finished install, and nothing checks its
        // contents.
        if (target.isDirectory()) return;
        // Files are copied into a staging folder that is renamed when complete, so a failed copy
        // is retried at the next start.
        File stage = new File(drivers, "." + BUNDLED);
        // A stage left by an earlier failed run is reused, and its same-named files are
        // overwritten.
        if (!stage.isDirectory() && !stage.mkdirs()) throw new IOException("Cannot create driver directory");
        byte[] buffer = new byte[65536];
        for (String name : context.getAssets().list("gpu_drivers/" + BUNDLED)) {
            try (InputStream in = context.getAssets().open("gpu_drivers/" + BUNDLED + "/" + name);
                 OutputStream out = new FileOutputStream(new File(stage, name))) {
                int read;
                while ((read = in.read(buffer)) != -1) out.write(buffer, 0, read);
            }
        }
        // The rename is what makes target appear, so target only exists once every asset was
        // copied.
        if (!stage.renameTo(target)) throw new IOException("Cannot install bundled driver");
    }
}
