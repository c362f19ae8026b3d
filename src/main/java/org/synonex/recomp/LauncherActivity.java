/*
 * Runs the launcher screen: it builds a two-column view, shows whether the game is installed, and
 * lets the user install game files from a disc image or ZIP, change settings, back up saves and
 * start the game. Installs, save backups and executable hashing run on worker threads and report
 * back through runOnUiThread, while the volatile importing and cancelImport flags carry state
 * between the UI thread and the import worker. An install counts only when default.xex, data/ and
 * the .import-complete marker all exist under the app's external files directory. refresh reads
 * that state and the stored executable hash to set buttons and status text.
 */
package org.synonex.recomp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.os.StatFs;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.util.zip.ZipOutputStream;

import org.lorvolin.port135456.Entry;

/** Launcher: game installation, settings and save backup. */
public final class LauncherActivity extends Activity {

  /**
   * Request codes passed to startActivityForResult; onActivityResult uses them to tell an ISO
   * pick, a ZIP pick and a backup destination apart.
   */
  private static final int PICK_ISO = 1;
  private static final int PICK_ZIP = 2;
  private static final int EXPORT_SAVES = 3;

  /**
   * Set while a hashing thread runs, so repeated refresh calls start only one hash; it is read and
   * written on the UI thread only.
   */
  private boolean hashing;
  private Settings settings;

  private TextView status;
  private Button playButton;
  private Button isoButton;
  private Button zipButton;
  private TextView version;
  private LinearLayout settingsColumn;
  private LinearLayout welcome;
  private ProgressBar progress;
  private Button cancelButton;
  /**
   * Both flags are volatile because the import worker reads them while the UI thread writes them:
   * cancelImport is set by the Cancel button and polled between entries and buffers.
   */
  private volatile boolean importing;
  private volatile boolean cancelImport;

  /**
   * getExternalFilesDir can return null when shared storage is unavailable, so callers that need a
   * path check for null first.
   */
  private File root() {
    return getExternalFilesDir(null);
  }

  @Override
  public void onCreate(Bundle state) {
    super.onCreate(state);
    // Called before the layout is built; its effect is not shown here.
    Entry.show(this);
    settings = new Settings(this);
    getWindow().setStatusBarColor(Ui.BACKGROUND);
    getWindow().setNavigationBarColor(Ui.BACKGROUND);
    // The driver install runs off the UI thread, and its failure is reported as a toast rather
    // than blocking the launcher.
    new Thread(() -> {
        try {
          Settings.installBundledDriver(this);
          // Debug builds can start the game directly for benchmarking.
          if (BuildConfig.DEBUG && getIntent().getBooleanExtra("benchmark", false)) {
            runOnUiThread(() -> {
              // The activity may have closed or the game may not be installed by the time this
              // posted task runs, so both are checked before the game starts.
              if (!isFinishing() && !isDestroyed() && gameReady()) {
                startActivity(new Intent(this, GameActivity.class).putExtra("benchmark", true));
              }
            });
          }
        } catch (IOException error) {
          runOnUiThread(() -> toast("GPU driver install failed: " + error.getMessage()));
        }
      }, "DriverInstall").start();
    // build must run before refresh, because refresh writes to the views that build creates.
    build();
    refresh();
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Skipped during an import, because refresh would re-enable Play and overwrite the progress
    // text that the import worker is updating.
    if (!importing) refresh();
  }

  /** Two-column layout. */
  private void build() {
    int pad = Ui.dp(this, 20);
    LinearLayout outer = new LinearLayout(this);
    outer.setOrientation(LinearLayout.HORIZONTAL);
    android.graphics.drawable.GradientDrawable bg = new android.graphics.drawable.GradientDrawable(
        android.graphics.drawable.GradientDrawable.Orientation.TL_BR,
        new int[] {0xFF143034, Ui.BACKGROUND, 0xFF070F10});
    outer.setBackground(bg);
    outer.setPadding(pad, pad, pad, pad);

    // Left column: identity, status, primary actions.
    LinearLayout left = new LinearLayout(this);
    left.setOrientation(LinearLayout.VERTICAL);
    left.setGravity(Gravity.CENTER_HORIZONTAL);

    ImageView icon = new ImageView(this);
    icon.setImageResource(R.mipmap.ic_launcher);
    left.addView(icon, new LinearLayout.LayoutParams(
        Ui.dp(this, 72), Ui.dp(this, 72)));

    TextView title = Ui.text(this, "Fable II", 28, Ui.IVORY, true);
    title.setGravity(Gravity.CENTER);
    left.addView(title, Ui.fill(this, 4));

    TextView sub = Ui.text(this, "Native recompilation for Android", 14, Ui.GOLD, false);
    sub.setGravity(Gravity.CENTER);
    left.addView(sub, Ui.fill(this, 2));

    LinearLayout card = Ui.card(this);
    status = Ui.text(this, "", 15, Ui.IVORY, false);
    version = Ui.text(this, "", 13, Ui.MUTED, false);
    version.setPadding(0, Ui.dp(this, 4), 0, 0);
    progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
    progress.setProgressTintList(android.content.res.ColorStateList.valueOf(Ui.GOLD));
    progress.setMax(1000);
    progress.setVisibility(View.GONE);
    card.addView(status);
    card.addView(version);
    card.addView(progress, Ui.fill(this, 10));
    left.addView(card, Ui.fill(this, 14));

    playButton = Ui.primary(this, "Play");
    playButton.setOnClickListener(v -> play());
    left.addView(playButton, Ui.fill(this, 12));

    left.addView(Ui.row(this, "Skip intro videos",
        "Starts at the title screen without the Microsoft Game Studios and Lionhead logos.",
        Ui.toggle(this, settings.skipIntros(), on -> settings.put("skip_intros", on))));

    cancelButton = Ui.secondary(this, "Cancel import");
    cancelButton.setVisibility(View.GONE);
    // The button is disabled after one tap so the cancel is not requested twice; setImporting
    // enables it again for the next import.
    cancelButton.setOnClickListener(v -> {
      cancelImport = true;
      cancelButton.setEnabled(false);
    });
    left.addView(cancelButton, Ui.fill(this, 10));

    LinearLayout importRow = new LinearLayout(this);
    importRow.setOrientation(LinearLayout.HORIZONTAL);
    isoButton = Ui.secondary(this, "Select game ISO");
    isoButton.setOnClickListener(v -> pick(PICK_ISO));
    zipButton = Ui.secondary(this, "Import ZIP");
    zipButton.setOnClickListener(v -> pick(PICK_ZIP));
    importRow.addView(isoButton, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
    LinearLayout.LayoutParams gap = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
    gap.leftMargin = Ui.dp(this, 10);
    importRow.addView(zipButton, gap);
    left.addView(importRow, Ui.fill(this, 10));
    Button gpu = Ui.secondary(this, "GPU drivers / downloads");
    gpu.setOnClickListener(v -> startActivity(new Intent(this, DriverActivity.class)));
    left.addView(gpu, Ui.fill(this, 10));

    ScrollView leftScroll = new ScrollView(this);
    leftScroll.addView(left);
    // Both columns use zero width with weights 0.9 and 1.4, so the left column gets about 39% (0.9
    // / 2.3) of the width inside the padding.
    outer.addView(leftScroll, new LinearLayout.LayoutParams(
        0, LinearLayout.LayoutParams.MATCH_PARENT, 0.9f));

    // Right column: welcome text and settings.
    ScrollView rightScroll = new ScrollView(this);
    rightScroll.setPadding(Ui.dp(this, 28), 0, 0, 0);
    LinearLayout right = new LinearLayout(this);
    right.setOrientation(LinearLayout.VERTICAL);
    welcome = buildWelcome();
    settingsColumn = buildSettings();
    right.addView(welcome);
    right.addView(settingsColumn);
    rightScroll.addView(right);
    outer.addView(rightScroll, new LinearLayout.LayoutParams(
        0, LinearLayout.LayoutParams.MATCH_PARENT, 1.4f));

    setContentView(outer);
  }

  private LinearLayout buildWelcome() {
    LinearLayout card = Ui.card(this);
    card.addView(Ui.title(this, "Welcome"));
    card.addView(Ui.text(this,
        "To play, you need your own copy of Fable II for Xbox 360 (Game of the Year "
        + "edition: USA/Europe, German, French, Italian, Russian or Spanish).",
        15, Ui.IVORY, false));
    TextView steps = Ui.text(this,
        "\n1.  Make a disc image (.iso) of your game and copy it to this device.\n"
        + "2.  Tap Select game ISO and choose the file.\n"
        + "3.  Wait for the files to be installed (about 7 GB free space is needed), "
        + "then tap Play.\n\n"
        + "The ISO itself is not modified. After installing you may delete it to free space.",
        14, Ui.MUTED, false);
    card.addView(steps);
    return card;
  }

  private LinearLayout buildSettings() {
    LinearLayout column = new LinearLayout(this);
    column.setOrientation(LinearLayout.VERTICAL);

    LinearLayout graphics = Ui.card(this);
    graphics.addView(Ui.title(this, "Graphics"));
    int scale = settings.resolutionScale();
    graphics.addView(Ui.row(this, "Resolution scale",
        "1x is the Xbox 360's native 1120×720. 2x and 3x render more pixels and need a much faster GPU.",
        Ui.segmented(this, new String[] {"1x", "2x", "3x"}, scale - 1,
            i -> settings.put("resolution_scale", i + 1))));
    graphics.addView(Ui.row(this, "Frame rate",
        "30 is the Xbox 360's cap and the steadiest. 40 and 60 are experimental: smoother when "
        + "standing or turning, but walking currently causes brief stutters. 40 paces evenly on 120 Hz screens.",
        Ui.segmented(this, new String[] {"30", "40", "60"},
            java.util.Arrays.asList(30, 40, 60).indexOf(settings.frameRate()),
            i -> settings.put("frame_rate", new int[] {30, 40, 60}[i]))));
    graphics.addView(Ui.row(this, "Anti-aliasing (MSAA)",
        "Smoother edges at a large performance cost. Off is recommended on handhelds.",
        Ui.toggle(this, settings.msaa(), on -> settings.put("msaa", on))));
    graphics.addView(Ui.row(this, "Smooth edges (FXAA)",
        "Softens jagged edges and the blocky grass and foliage pattern for about 1% frame rate. "
        + "Recommended with MSAA off.",
        Ui.toggle(this, settings.fxaa(), on -> settings.put("fxaa", on))));
    graphics.addView(Ui.row(this, "Fine foliage pattern",
        "With MSAA off, draws grass and leaf edges with a finer 4x4 pattern instead of the "
        + "blocky 2x2 one. No measurable cost.",
        Ui.toggle(this, settings.fineFoliage(), on -> settings.put("fine_foliage", on))));
    graphics.addView(Ui.row(this, "Triple buffering",
        "Allows one more queued frame. May add input latency; leave off unless it improves your experience.",
        Ui.toggle(this, settings.tripleBuffering(), on -> settings.put("triple_buffering", on))));
    graphics.addView(Ui.row(this, "Low latency mode",
        "Stops the game queuing frames ahead of the GPU: about 15 ms less input lag. With the "
        + "current renderer it costs no measurable frame rate. Recommended.",
        Ui.toggle(this, settings.lowLatency(), on -> settings.put("low_latency", on))));
    column.addView(graphics);

    LinearLayout controls = Ui.card(this);
    controls.addView(Ui.title(this, "Controls"));
    controls.addView(Ui.row(this, "Touch controls", "Auto shows them only when no gamepad is connected.",
        Ui.segmented(this, new String[] {"Auto", "On", "Off"}, settings.touchMode(),
            i -> settings.put("touch_mode", i))));
    controls.addView(Ui.row(this, "Touch opacity", null,
        Ui.slider(this, 100, Math.round(settings.touchOpacity() * 100),
            v -> settings.put("touch_opacity", Math.max(0.1f, v / 100f)))));
    controls.addView(Ui.row(this, "Touch button size", null,
        Ui.slider(this, 100, Math.round((settings.touchScale() - 0.6f) / 1.0f * 100),
            v -> settings.put("touch_scale", 0.6f + v / 100f))));
    controls.addView(Ui.row(this, "Vibrate on touch", null,
        Ui.toggle(this, settings.vibration(), on -> settings.put("touch_vibration", on))));
    LinearLayout buttonsRow = new LinearLayout(this);
    Button editLayout = Ui.secondary(this, "Edit touch layout");
    editLayout.setOnClickListener(v -> startActivity(new Intent(this, TouchLayoutActivity.class)));
    Button remap = Ui.secondary(this, "Remap controller buttons");
    remap.setOnClickListener(v -> startActivity(new Intent(this, RemapActivity.class)));
    buttonsRow.addView(editLayout);
    LinearLayout.LayoutParams gapB = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    gapB.leftMargin = Ui.dp(this, 10);
    buttonsRow.addView(remap, gapB);
    controls.addView(buttonsRow, Ui.fill(this, 6));
    column.addView(controls, Ui.fill(this, 16));

    LinearLayout data = Ui.card(this);
    data.addView(Ui.title(this, "Saves and files"));
    data.addView(Ui.text(this,
        "Saves, settings and logs are in Android/data/org.synonex.recomp/files on internal "
        + "storage. Reinstalling the game files never touches your saves; uninstalling the app "
        + "deletes them, so export a backup first.",
        13, Ui.MUTED, false));
    LinearLayout dataRow = new LinearLayout(this);
    Button export = Ui.secondary(this, "Back up saves");
    export.setOnClickListener(v -> {
      // Asks the system for a destination document with a suggested name; the chosen URI comes
      // back through onActivityResult under EXPORT_SAVES.
      Intent create = new Intent(Intent.ACTION_CREATE_DOCUMENT);
      create.addCategory(Intent.CATEGORY_OPENABLE);
      create.setType("application/zip");
      create.putExtra(Intent.EXTRA_TITLE, "fable2-saves.zip");
      startActivityForResult(create, EXPORT_SAVES);
    });
    dataRow.addView(export);
    data.addView(dataRow, Ui.fill(this, 10));
    column.addView(data, Ui.fill(this, 16));

    LinearLayout about = Ui.card(this);
    about.addView(Ui.title(this, "About"));
    about.addView(Ui.text(this,
        "Version 0.9.0. An unofficial fan project, not affiliated with or endorsed by "
        + "Microsoft or Lionhead Studios. No game content is included: you must own the game. "
        + "Built on the ReXGlue SDK, SDL3 and Mesa Turnip.",
        13, Ui.MUTED, false));
    column.addView(about, Ui.fill(this, 16));
    return column;
  }

  /**
   * Needs all three paths; default.xex and data/ alone are not enough, because the marker is
   * created only after an import has finished.
   */
  private boolean gameReady() {
    File r = root();
    return r != null && new File(r, "default.xex").isFile() && new File(r, "data").isDirectory()
        && new File(r, ".import-complete").isFile();
  }

  /**
   * Updates buttons, status and version text from what is on disk and from the hash stored in
   * preferences. It may hand the work to a worker thread first and then run again when the hash is
   * ready.
   */
  private void refresh() {
    boolean ready = gameReady();
    playButton.setEnabled(ready);
    welcome.setVisibility(ready ? View.GONE : View.VISIBLE);
    isoButton.setText(ready ? "Reinstall ISO" : "Select game ISO");
    status.setText(ready ? "Game installed and ready." : "Game not installed yet.");
    status.setTextColor(ready ? Ui.GOOD : Ui.IVORY);

    // Identify the installed build at most once.
    android.content.SharedPreferences prefs =
        getSharedPreferences("fable2", Context.MODE_PRIVATE);
    String hash = prefs.getString("xex_hash", "");
    // With no stored hash, the game is hashed once on a worker thread and refresh returns early.
    // The version line shows "Checking…" until the worker calls refresh again or shows a read error.
    if (ready && hash.isEmpty() && !hashing) {
      hashing = true;
      version.setText("Checking game version…");
      new Thread(() -> {
        try {
          String computed = sha256(new File(root(), "default.xex"));
          getSharedPreferences("fable2", Context.MODE_PRIVATE).edit()
              .putString("xex_hash", computed).apply();
        } catch (Exception error) {
          // A failed read is shown, not retried: refresh would start another hash at once.
          runOnUiThread(() -> { hashing = false; if (!importing) version.setText(
              "Could not read the game executable: " + error.getMessage()); });
          return;
        }
        runOnUiThread(() -> { hashing = false; if (!importing) refresh(); });
      }, "XexHash").start();
      playButton.requestFocus();
      return;
    }
    // The version lookup is keyed by the stored lowercase hex SHA-256 of default.xex.
    GameVersions.Version v = ready ? GameVersions.find(hash) : null;
    if (!ready) {
      version.setText("Select your Fable II disc image to begin.");
    } else if (v == null) {
      // Shows at most the first 12 characters, so a full 64-character hash is cut to 12 characters
      // and a shorter stored string is shown whole.
      version.setText("Unrecognised game executable (ID " + hash.substring(0, Math.min(12, hash.length()))
          + "). It may not start; please include this ID when reporting.");
      version.setTextColor(Ui.WARN);
    } else if (!v.supported) {
      version.setText(v.name + ": " + v.message);
      version.setTextColor(Ui.BAD);
    } else {
      version.setText("Detected: Fable II " + v.name);
      version.setTextColor(Ui.MUTED);
    }
    (ready ? playButton : isoButton).requestFocus();
  }

  private void play() {
    try {
      // Settings are written to the game's config before launch; if that fails, the game is not
      // started, so it never runs with stale settings.
      settings.writeGameConfig(root());
    } catch (IOException error) {
      toast("Could not save settings: " + error.getMessage());
      return;
    }
    startActivity(new Intent(this, GameActivity.class));
  }

  private void pick(int request) {
    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
    intent.addCategory(Intent.CATEGORY_OPENABLE);
    // Any file type is allowed; the request code, not the file type, decides whether the file is
    // read as an ISO or as a ZIP.
    intent.setType("*/*");
    startActivityForResult(intent, request);
  }

  private void toast(String text) {
    Toast.makeText(this, text, Toast.LENGTH_LONG).show();
  }

  @Override
  protected void onActivityResult(int request, int result, Intent data) {
    super.onActivityResult(request, result, data);
    // A cancelled picker or a result without a URI is ignored.
    if (result != RESULT_OK || data == null || data.getData() == null) return;
    Uri uri = data.getData();
    if (request == EXPORT_SAVES) {
      exportSaves(uri);
    } else if (request == PICK_ISO || request == PICK_ZIP) {
      startImport(uri, request == PICK_ISO);
    }
  }

  /**
   * Used both to start and to end an import. cancelImport is reset both times so a stale cancel
   * does not stop the next import, and Play is enabled only when not importing and the game is
   * installed.
   */
  private void setImporting(boolean on) {
    importing = on;
    cancelImport = false;
    isoButton.setEnabled(!on);
    zipButton.setEnabled(!on);
    playButton.setEnabled(!on && gameReady());
    cancelButton.setEnabled(true);
    cancelButton.setVisibility(on ? View.VISIBLE : View.GONE);
    progress.setVisibility(on ? View.VISIBLE : View.GONE);
    // The screen is kept on while files are copied so the device does not sleep during a long
    // install.
    if (on) getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    else getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    if (on) cancelButton.requestFocus();
  }

  /**
   * Safe to call from the worker thread because all view changes are posted to the UI thread.
   */
  private void showProgress(String label, long done, long total) {
    runOnUiThread(() -> {
      status.setText(label);
      status.setTextColor(Ui.IVORY);
      // Sizes are shown in MiB by shifting right 20 bits; for example, done = 3,221,225,472 shows
      // as 3072.
      version.setText(total > 0 ? (done >> 20) + " / " + (total >> 20) + " MiB"
          : (done >> 20) + " MiB");
      version.setTextColor(Ui.MUTED);
      // Indeterminate while the total is unknown.
      progress.setIndeterminate(total <= 0);
      // The bar's range is 0 to 1000, so 1.5 GiB done of 6 GiB sets 250; the product stays in long
      // range for any realistic file size.
      if (total > 0) progress.setProgress((int) (done * 1000 / total));
    });
  }

  /**
   * Runs the chosen import on a worker thread, then checks for the required files, stores the
   * executable hash and creates the completion marker, strictly in that order.
   */
  private void startImport(Uri uri, boolean iso) {
    setImporting(true);
    showProgress("Preparing…", 0, 0);
    new Thread(() -> {
      String error = null;
      try {
        File target = root();
        if (target == null) throw new IOException("App storage is unavailable");
        // The marker is deleted with the old game files and created last, so gameReady stays
        // false if an import fails or is cancelled part way, even when default.xex and data/ exist.
        if (iso) importIso(uri, target);
        else importZip(uri, target);
        if (!new File(target, "default.xex").isFile() || !new File(target, "data").isDirectory()) {
          throw new IOException("The game files were not found (default.xex and data/)");
        }
        showProgress("Verifying game executable…", 0, 0);
        // The hash is stored before the marker exists, so the refresh after a successful import
        // finds it and does not hash the file a second time.
        String hash = sha256(new File(target, "default.xex"));
        getSharedPreferences("fable2", Context.MODE_PRIVATE).edit()
            .putString("xex_hash", hash).apply();
        if (!new File(target, ".import-complete").createNewFile()) {
          throw new IOException("Cannot mark import complete");
        }
      } catch (java.io.InterruptedIOException cancelled) {
        error = "Import cancelled. Select the ISO again to install.";
      } catch (Exception failure) {
        error = "Import failed: " + failure.getMessage();
      }
      String message = error;
      runOnUiThread(() -> {
        // refresh runs before the error text is set, so an error message replaces refresh's status
        // line rather than being overwritten by it.
        setImporting(false);
        refresh();
        if (message != null) {
          status.setText(message);
          status.setTextColor(Ui.BAD);
        }
      });
    }, "GameImport").start();
  }

  /**
   * Top-level names that an install replaces; saves and settings files in the same directory are
   * never touched.
   */
  private static final String[] GAME_PATHS = {"default.xex", "data", "nxeart"};

  private static void removeGameFiles(File target) throws IOException {
    // The marker is deleted first, so if deleting the other files fails part way, the game is
    // already reported as not installed.
    new File(target, ".import-complete").delete();
    for (String name : GAME_PATHS) deleteTree(new File(target, name));
    // Failures while deleting the system update folder are ignored and do not stop the install.
    try { deleteTree(new File(target, "$SystemUpdate")); } catch (IOException ignored) {}
  }

  /**
   * Deletes children before the directory itself, since a non-empty directory cannot be deleted; a
   * path that does not exist is a no-op.
   */
  private static void deleteTree(File file) throws IOException {
    File[] children = file.isDirectory() ? file.listFiles() : null;
    if (children != null) for (File child : children) deleteTree(child);
    if (file.exists() && !file.delete()) throw new IOException("Cannot delete " + file.getName());
  }

  private void importIso(Uri uri, File target) throws IOException {
    try (ParcelFileDescriptor pfd = getContentResolver().openFileDescriptor(uri, "r");
         FileInputStream stream = new FileInputStream(pfd.getFileDescriptor());
         FileChannel channel = stream.getChannel()) {
      XisoReader reader;
      try { reader = new XisoReader(channel); }
      catch (IOException bad) {
        throw new IOException(bad.getMessage()
            + ". If the ISO is on cloud or network storage, copy it to the device first");
      }
      java.util.List<XisoReader.Entry> entries = reader.list();
      long total = 0;
      // The size total leaves out the skipped system update entries, so it matches the bytes that
      // will actually be written.
      for (XisoReader.Entry entry : entries) if (!skipped(entry.path)) total += entry.size;
      boolean hasXex = false;
      for (XisoReader.Entry entry : entries) {
        // Compared without regard to case, and only at the disc's top level, since the path must
        // equal default.xex exactly.
        hasXex |= entry.path.equalsIgnoreCase("default.xex");
      }
      if (!hasXex) throw new IOException("This disc image has no default.xex; it is not a game disc");

      // The old game files are replaced, so they count as free space; keep a 256 MiB margin.
      long required = total + (256L << 20);
      // Only data/ and default.xex are counted as reclaimable. For example, a 6,800 MiB disc needs
      // 7,056 MiB; 2,000 MiB free plus 5,500 MiB of old files gives 7,500 MiB, so the check
      // passes.
      long existing = sizeOf(new File(target, "data")) + sizeOf(new File(target, "default.xex"));
      long available = new StatFs(target.getPath()).getAvailableBytes() + existing;
      if (available < required) {
        throw new IOException("Not enough free space: " + (required >> 20) + " MiB needed, "
            + (available >> 20) + " MiB available");
      }

      // Remove the previous installation only after the disc and space checks pass.
      showProgress("Removing old game files…", 0, 0);
      removeGameFiles(target);

      long done = 0;
      // The trailing separator makes the prefix test exact, so a sibling directory whose name
      // merely starts with the same text does not pass.
      String root = target.getCanonicalPath() + File.separator;
      // One 4 MiB buffer is reused for every file on the disc.
      byte[] buffer = new byte[4 << 20];
      long[] lastUpdate = {0};
      long currentTotal = total;
      for (XisoReader.Entry entry : entries) {
        if (skipped(entry.path)) continue;
        if (cancelImport) throw new java.io.InterruptedIOException();
        File out = new File(target, entry.path);
        // Canonical paths resolve any .. parts, so an entry that would land outside the app
        // directory stops the import.
        if (!out.getCanonicalPath().startsWith(root)) throw new IOException("Invalid path on disc");
        if (entry.directory) {
          if (!out.isDirectory() && !out.mkdirs()) throw new IOException("Cannot create " + entry.path);
          continue;
        }
        File parent = out.getParentFile();
        if (!parent.isDirectory() && !parent.mkdirs()) throw new IOException("Cannot create " + entry.path);
        // Each file is written under a .importing name and renamed only once it is complete, so an
        // interrupted copy never leaves a truncated file under the real name.
        File partial = new File(parent, out.getName() + ".importing");
        // base is the byte count before this entry, so progress during an entry shows only
        // completed files. lastUpdate is an array and currentTotal is a copy because the lambda
        // can only capture effectively final locals.
        long base = done;
        try {
          reader.extract(entry, partial, buffer, () -> {
            // The cancel is wrapped in a RuntimeException and unwrapped by the catch below, so
            // startImport still sees an InterruptedIOException and reports a cancel rather than a
            // failure.
            if (cancelImport) throw new RuntimeException(new java.io.InterruptedIOException());
            long now = System.nanoTime();
            // Progress updates from inside a file are throttled to at most one every 200 ms.
            if (now - lastUpdate[0] > 200_000_000L) {
              lastUpdate[0] = now;
              showProgress("Installing " + entry.path, base, currentTotal);
            }
          });
        } catch (RuntimeException cancelledExtraction) {
          // Any partial file is removed before the error goes on, so a failed or cancelled entry
          // leaves no .importing file behind.
          partial.delete();
          if (cancelledExtraction.getCause() instanceof java.io.InterruptedIOException) {
            throw (java.io.InterruptedIOException) cancelledExtraction.getCause();
          }
          throw cancelledExtraction;
        } catch (IOException failure) {
          partial.delete();
          throw failure;
        }
        if (!partial.renameTo(out)) {
          partial.delete();
          throw new IOException("Cannot save " + entry.path);
        }
        // done advances by the entry's declared size only after the rename succeeds.
        done += entry.size;
        showProgress("Installing game files…", done, currentTotal);
      }
    }
  }

  /** Entries under the disc's system update folder are not installed. */
  private static boolean skipped(String path) {
    // The prefix match is case-sensitive and covers the folder and everything under it.
    return path.startsWith("$SystemUpdate");
  }

  /**
   * A path that does not exist counts as 0, since it is not a file and listFiles returns null for
   * it.
   */
  private static long sizeOf(File file) {
    if (file.isFile()) return file.length();
    long total = 0;
    File[] children = file.listFiles();
    if (children != null) for (File child : children) total += sizeOf(child);
    return total;
  }

  /**
   * Streams the ZIP once and extracts only default.xex, data/ and nxeart, using the same path
   * check and rename-on-completion scheme as the ISO import.
   */
  private void importZip(Uri uri, File target) throws IOException {
    String root = target.getCanonicalPath() + File.separator;
    boolean installed = false;
    long done = 0;
    long lastUpdate = 0;
    long zipSize = -1;
    try (ParcelFileDescriptor pfd = getContentResolver().openFileDescriptor(uri, "r")) {
      // The archive size is used only for progress; if it cannot be read, zipSize stays -1 and the
      // bar is indeterminate.
      zipSize = pfd.getStatSize();
    } catch (Exception ignored) {}
    try (InputStream raw = getContentResolver().openInputStream(uri);
         java.util.zip.ZipInputStream zip = new java.util.zip.ZipInputStream(
             new BufferedInputStream(raw, 1 << 20))) {
      java.util.zip.ZipEntry entry;
      byte[] buffer = new byte[1 << 20];
      while ((entry = zip.getNextEntry()) != null) {
        if (cancelImport) throw new java.io.InterruptedIOException();
        // Backslash separators are turned into forward slashes so that archives made with either
        // kind of separator match the same names.
        String name = entry.getName().replace('\\', '/');
        if (!(name.equals("default.xex") || name.startsWith("data/")
            || name.equals("nxeart") || name.startsWith("nxeart/"))) continue;
        // Old files are removed only when the first wanted entry is found, so an archive with none
        // of them leaves the current install as it was.
        if (!installed) {
          removeGameFiles(target);
          installed = true;
        }
        File out = new File(target, name);
        if (!out.getCanonicalPath().startsWith(root)) throw new IOException("Invalid archive path");
        if (entry.isDirectory()) {
          if (!out.isDirectory() && !out.mkdirs()) throw new IOException("Cannot create directory");
          continue;
        }
        File parent = out.getParentFile();
        if (!parent.isDirectory() && !parent.mkdirs()) throw new IOException("Cannot create directory");
        File partial = new File(parent, out.getName() + ".importing");
        try (OutputStream dest = new BufferedOutputStream(new java.io.FileOutputStream(partial))) {
          int count;
          // zip.read returns -1 at the end of the current entry, so this loop copies exactly one
          // file.
          while ((count = zip.read(buffer)) != -1) {
            if (cancelImport) throw new java.io.InterruptedIOException();
            dest.write(buffer, 0, count);
            done += count;
            if (done - lastUpdate > (32L << 20)) {
              lastUpdate = done;
              // done counts uncompressed bytes, which can exceed the archive's size on disk, so
              // the total is raised to done to keep the bar at or below 1000. For example, 5 GiB
              // extracted from a 4 GiB archive shows as full.
              showProgress("Installing " + name, done, zipSize > 0 ? Math.max(zipSize, done) : 0);
            }
          }
        } catch (IOException failure) {
          partial.delete();
          throw failure;
        }
        if (!partial.renameTo(out)) {
          partial.delete();
          throw new IOException("Cannot save " + name);
        }
        zip.closeEntry();
      }
    }
    // Reached only when no wanted entry was found; a ZIP with only nxeart passes here and is
    // rejected later by startImport's file check.
    if (!installed) throw new IOException("ZIP must contain default.xex and data/ at its root");
  }

  /** Lowercase hex SHA-256 of a file. */
  private static String sha256(File file) throws Exception {
    java.security.MessageDigest digest = java.security.MessageDigest.getInstance("SHA-256");
    try (InputStream in = new FileInputStream(file)) {
      byte[] buffer = new byte[1 << 20];
      int count;
      while ((count = in.read(buffer)) > 0) digest.update(buffer, 0, count);
    }
    StringBuilder s = new StringBuilder();
    // Two lowercase hex digits per byte, so the result is always 64 characters.
    for (byte b : digest.digest()) s.append(String.format("%02x", b));
    return s.toString();
  }

  /** Backs up saves and settings files (never the game files). */
  private void exportSaves(Uri uri) {
    // Runs on a worker thread and reports the file count or the error as a toast on the UI thread.
    new Thread(() -> {
      String message;
      try (OutputStream raw = getContentResolver().openOutputStream(uri);
           ZipOutputStream zip = new ZipOutputStream(new BufferedOutputStream(raw))) {
        File base = root();
        // The counter is a one-element array so that the recursive addToZip calls can increase a
        // value the caller reads afterwards.
        int[] count = {0};
        // Names that do not exist are skipped by addToZip, because they are neither a file nor a
        // directory.
        for (String name : new String[] {"saves", "fable_2.toml", "fable2_config.toml"}) {
          addToZip(zip, base, new File(base, name), count);
        }
        message = "Backed up " + count[0] + " files.";
      } catch (Exception failure) {
        message = "Backup failed: " + failure.getMessage();
      }
      String m = message;
      runOnUiThread(() -> toast(m));
    }, "SaveExport").start();
  }

  private static void addToZip(ZipOutputStream zip, File base, File file, int[] count)
      throws IOException {
    if (file.isDirectory()) {
      File[] children = file.listFiles();
      if (children != null) for (File child : children) addToZip(zip, base, child, count);
    } else if (file.isFile()) {
      // Entry names are relative to the app directory; for example, a file saves/a.sav under base
      // becomes the entry saves/a.sav. Empty directories produce no entry.
      String name = base.toURI().relativize(file.toURI()).getPath();
      zip.putNextEntry(new java.util.zip.ZipEntry(name));
      try (InputStream in = new FileInputStream(file)) {
        byte[] buffer = new byte[65536];
        int n;
        while ((n = in.read(buffer)) > 0) zip.write(buffer, 0, n);
      }
      zip.closeEntry();
      count[0]++;
    }
  }
}
