/*
 * Builds a screen for choosing the GPU driver id held by Settings, and rebuilds the whole view
 * through render after each change. The recommended option, the fixed options and the installed
 * downloads all write an id and then re-render. That id is "" for the system driver, "turnip27",
 * or "download-" followed by 64 hex characters. Release checks and installs run on a single
 * background thread started by work. Their results return through runOnUiThread and are dropped
 * once the activity is finishing or destroyed. The download path runs from the release list to a
 * filtered dialog, then a confirmation dialog, then install, check, setDriver and a fresh render.
 */
package org.synonex.recomp;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Driver download/selection. */
public final class DriverActivity extends Activity {
    private Settings settings;
    private LinearLayout content;
    private TextView status;
    /**
     * The only background job; while it is alive, work starts nothing new and choice ignores
     * clicks.
     */
    private Thread worker;

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        settings = new Settings(this);
        render();
    }

    private void render() {
        // content is reassigned on every render, so each later addView goes into the new layout
        // and every row, including status, is rebuilt.
        content = Ui.screen(this);

        content.addView(Ui.title(this, "GPU drivers"));
        content.addView(Ui.text(this,
                "Choose a driver for the next game launch. Turnip is for supported Adreno GPUs; use System on other GPUs. Gen8 packages target Adreno 8xx. A newer driver may not run faster.",
                14, Ui.MUTED, false));
        String renderer = GpuDetector.renderer();
        // An empty renderer string is shown as unknown, and DriverPolicy treats it as "Unknown
        // GPU".
        content.addView(Ui.text(this, "Detected GPU: " + (renderer.isEmpty() ? "Unknown (System recommended)" : renderer), 14, Ui.MUTED, false));
        String selected = settings.driver();
        // An empty id means the system driver; any other id is labelled as the bundled driver
        // unless it is a download id.
        String label = selected.isEmpty() ? "System driver" : "Bundled Turnip";
        if (selected.startsWith("download-")) {
            label = "Unavailable driver — choose another below";
            // For a download id the label becomes whatever validate returns for its folder; if
            // validate throws, the "Unavailable" text stays.
            try { label = DriverStore.validate(new File(getFilesDir(), "gpu_drivers/" + selected)); } catch (Exception ignored) {}
        }
        status = Ui.text(this, "Selected: " + label, 14, Ui.GOLD, false);
        content.addView(status);

        content.addView(Ui.title(this, "Recommended for " + DriverPolicy.family(renderer)));
        content.addView(Ui.text(this, DriverPolicy.recommendation(renderer), 14, Ui.MUTED, false));
        content.addView(Ui.text(this, "Recommendations are based on GPU family and available testing, not a benchmark of your device.", 12, Ui.MUTED, false));
        String recommended = DriverPolicy.defaultDriver(renderer);
        // defaultDriver returns only "" or "turnip27", so this button picks the matching label for
        // either case.
        choice(recommended.isEmpty() ? "Use System (recommended)" : "Use bundled Turnip (recommended)", recommended);
        content.addView(Ui.title(this, "Manual selection"));
        choice("System driver", "");
        choice("Bundled Turnip (Adreno 7xx; tested on Thor)", "turnip27");

        // listFiles returns null when the folder is missing or is not a directory, and the loop is
        // then skipped.
        File[] installed = new File(getFilesDir(), "gpu_drivers").listFiles();
        if (installed != null) for (File dir : installed) {
            // Only folders named exactly like a download id are offered, and one that fails
            // validation is silently left out.
            if (dir.getName().matches("download-[a-f0-9]{64}")) {
                try { choice(DriverStore.validate(dir), dir.getName()); } catch (Exception ignored) {}
            }
        }

        Button download = Ui.primary(this, "Check for driver downloads");
        content.addView(download);
        // The release lookup runs on the worker thread; the UI is updated only inside
        // runOnUiThread.
        download.setOnClickListener(v -> work(() -> {
            List<DriverStore.Release> releases = DriverStore.releases();
            runOnUiThread(() -> {
                // Skips updating a screen the user has already left while the lookup was running.
                if (isFinishing() || isDestroyed()) return;
                if (releases.isEmpty()) status.setText("No verified Turnip downloads found.");
                else {
                    // The first dialog shows only family-matching releases, and its neutral button
                    // widens the list to all of them.
                    showDownloads(releases, renderer, true);
                    status.setText("Downloads loaded. Matching packages are experimental until tested with Fable II on your device.");
                }
            });
        }, "Checking GitHub releases…"));

        content.addView(Ui.text(this, "Source: https://github.com/driver-builds/Adreno-Tools-Drivers/releases\nDownloads are checksum-verified and installed automatically. Your bundled driver stays available.", 12, Ui.MUTED, false));
        Button back = Ui.secondary(this, "Back");
        back.setOnClickListener(v -> finish());
        content.addView(back);
    }

    private void showDownloads(List<DriverStore.Release> releases, String renderer, boolean matchingOnly) {
        List<DriverStore.Release> shown = new ArrayList<>();
        for (DriverStore.Release release : releases) {
            // With matchingOnly false every release is kept, otherwise only names that
            // matchingDownload accepts for this renderer.
            if (!matchingOnly || DriverPolicy.matchingDownload(renderer, release.name())) shown.add(release);
        }
        AlertDialog.Builder dialog = new AlertDialog.Builder(this)
                .setTitle(matchingOnly ? "Recommended downloads · experimental" : "All Turnip downloads · manual selection")
                .setNegativeButton("Cancel", null);
        if (shown.isEmpty()) {
            dialog.setMessage("No matching downloads for " + DriverPolicy.family(renderer) + ". Use System. Turnip packages are for supported Adreno GPUs.");
        } else {
            dialog.setItems(shown.stream().map(r -> r.name() + (matchingOnly ? " (GPU family match; experimental)" : " (compatibility unverified)")).toArray(String[]::new),
                (d, index) -> {
                // The dialog items were built from shown in the same order, so index picks the
                // corresponding release.
                DriverStore.Release release = shown.get(index);
                new AlertDialog.Builder(this)
                        .setTitle("Download and use this driver?")
                        .setMessage(release.name() + "\n\n"
                                + (DriverPolicy.matchingDownload(renderer, release.name()) ? "Matches your GPU family, but has not been verified with Fable II on your device." : "This package is not a verified match for your GPU. It may fail to launch or render correctly.")
                                + " Your current selection changes only after installation succeeds.")
                        .setNegativeButton("Cancel", null)
                        .setPositiveButton("Download and use", (confirm, which) -> work(() -> {
                            // setDriver runs only if both install and check return normally; an
                            // exception skips it and reaches work's catch, so the previous
                            // selection stays.
                            String id = DriverStore.install(getApplicationContext(), release); DriverStore.check(); settings.setDriver(id);
                            runOnUiThread(() -> { if (!isFinishing() && !isDestroyed()) render(); });
                        }, "Downloading and verifying driver…"))
                        .show();
            });
        }
        // Reopens the dialog with the same releases unfiltered; it is added only to the filtered
        // dialog, so there is no loop.
        if (matchingOnly) dialog.setNeutralButton("All packages", (d, which) -> showDownloads(releases, renderer, false));
        dialog.show();
    }

    private void choice(String label, String id) {
        // A check mark is added when this id equals the current selection, e.g. "" marks "System
        // driver".
        Button b = Ui.secondary(this, label + (settings.driver().equals(id) ? " ✓" : ""));
        content.addView(b);
        // Selections are ignored while a download or install is running, so a finished install
        // cannot be overwritten mid-flight.
        b.setOnClickListener(v -> { if (worker == null || !worker.isAlive()) { settings.setDriver(id); render(); } });
    }

    interface Job { void run() throws Exception; }
    private void work(Job j, String message) {
        // Returns without any message when a job is already running, which makes repeated taps
        // harmless.
        if (worker != null && worker.isAlive()) return;
        status.setText(message);
        // Any exception from the job is shown in status with e.getMessage(); a null message is
        // printed as "null".
        worker = new Thread(() -> { try { j.run(); } catch (Exception e) { runOnUiThread(() -> { if (!isFinishing() && !isDestroyed()) status.setText("Could not install/check driver: " + e.getMessage() + ". Current driver kept."); }); } }, "DriverDownload");
        worker.start();
    }
    /**
     * Interrupts a live worker; results posted after this are dropped by the isDestroyed checks.
     */
    @Override protected void onDestroy() { if (worker != null) worker.interrupt(); super.onDestroy(); }
}
