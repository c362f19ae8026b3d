/*
 * Drives the launcher screen under Robolectric the way a user would. Each test finds views by
 * their visible text and taps them. It answers the file pickers they open with a local file or a
 * content URI, then checks the status line, the Play button and the files under the app's external
 * files directory. Imports and backups finish after the tap returns, so await polls while idling
 * the main looper until the screen settles. Free space is faked through ShadowStatFs and reset to
 * 1 GiB by start, which installed() also calls to rebuild the launcher over files it has just
 * written.
 */
package org.synonex.recomp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {
    /**
     * Gives each test its own disc images, ZIPs and backup targets, which are deleted when the
     * test ends.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private LauncherActivity launcher;
    private View screen;
    private File root;

    /**
     * Builds and resumes a fresh launcher; root is both where imports install and where backups
     * read from.
     */
    @Before public void start() {
        launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        screen = launcher.getWindow().getDecorView();
        root = launcher.getExternalFilesDir(null);
        // Leaves 1 GiB free so every import passes the space check unless a test lowers it.
        space(1L << 30);
    }

    /**
     * bytes >> 12 divides by 4096, the block size ShadowStatFs reports: 1L << 30 gives 262144
     * blocks and 255L << 20 gives 65280. Total, free and available are all set to the same count.
     */
    private void space(long bytes) {
        ShadowStatFs.registerStats(root, (int) (bytes >> 12), (int) (bytes >> 12), (int) (bytes >> 12));
    }

    /**
     * Checks up to 500 times at 10 ms apart, about five seconds, idling the main looper each time
     * so results posted from background work reach the screen; the last check fails the test with
     * "timed out".
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /** Taps the button, then answers the picker it opened with the file. */
    private void pick(String button, File file) throws Exception {
        Views.click(screen, button);
        // Only the started-for-result intent is taken and answered with RESULT_OK; what it asks
        // for is not checked.
        Intent picker = shadowOf(launcher).getNextStartedActivityForResult().intent;
        shadowOf(launcher).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    private String importFile(String button, File file) throws Exception {
        pick(button, file);
        // The tests rely on Cancel import being hidden at the end of every import, whether it
        // succeeded, failed or was cancelled.
        await(() -> Views.find(screen, "Cancel import").getVisibility() == View.GONE);
        // An empty prefix matches every TextView, so this returns the first text met depth-first.
        return Views.text(screen, "");
    }

    private String statusText() {
        // Prefixes are tried in order and the first match wins, so "Game not installed yet." is
        // also found through "Game ".
        for (String prefix : new String[] {"Game ", "Import ", "Not "}) if (Views.find(screen, prefix) != null) return Views.text(screen, prefix);
        return null;
    }

    private File iso(String name, Object tree) throws Exception {
        // A null tree gives the full test game disc. Any other value, even an empty string, gives
        // a disc holding only the one-byte file x and therefore no default.xex.
        return Xiso.write(tmp.newFile(name), 0, tree == null ? Xiso.game("made-up executable") : Xiso.tree("x", new byte[1]));
    }

    private boolean ready() { return Views.find(screen, "Play").isEnabled(); }

    @Test public void installsFromIso() throws Exception {
        // Leftovers from an earlier install: data/old must be removed, and the empty nxeart must
        // be replaced by the disc's three-byte one.
        new File(root, "data/old").mkdirs();
        new File(root, "nxeart").createNewFile();
        importFile("Select game ISO", iso("game.iso", null));
        assertEquals("Game installed and ready.", statusText());
        assertTrue(ready());
        assertTrue(Views.find(screen, "Reinstall ISO") != null);
        // The made-up executable matches no known version, so a warning carrying its ID is shown.
        assertTrue(Views.text(screen, "Unrecognised game executable (ID ").endsWith("It may not start; please include this ID when reporting."));
        assertEquals(5000, new File(root, "data/sub/level.bin").length());
        assertEquals(3, new File(root, "nxeart").length());
        assertFalse(new File(root, "data/old").exists());
        // $SystemUpdate is on the disc but is not installed.
        assertFalse(new File(root, "$SystemUpdate").exists());
        assertTrue(new File(root, ".import-complete").isFile());
        assertEquals(64, launcher.getSharedPreferences("fable2", Context.MODE_PRIVATE).getString("xex_hash", "").length());
    }

    @Test public void failedIsoImportsKeepThePreviousInstallation() throws Exception {
        // A working install comes first, so each later failure can be shown to leave it playable.
        importFile("Select game ISO", iso("game.iso", null));
        importFile("Reinstall ISO", iso("nogame.iso", ""));
        assertEquals("Import failed: This disc image has no default.xex; it is not a game disc", statusText());
        assertTrue(ready());
        // 128 KiB of zeros, with no volume header for the reader to find.
        File plain = tmp.newFile("photo.iso");
        Files.write(plain.toPath(), new byte[0x20000]);
        importFile("Reinstall ISO", plain);
        assertEquals("Import failed: Not an Xbox 360 disc image (no XDVDFS volume found). If the ISO is on "
                + "cloud or network storage, copy it to the device first", statusText());
        assertTrue(ready());
        // The old files count as free; 256 MiB beyond the new files must be left.
        space(255L << 20);
        importFile("Reinstall ISO", iso("again.iso", null));
        assertEquals("Import failed: Not enough free space: 256 MiB needed, 255 MiB available", statusText());
        // After the refused import, Play stays enabled and the previous install's files are still
        // there.
        assertTrue(ready() && new File(root, "data/sub/level.bin").isFile());
    }

    /** Serves a file only once the test lets it, so a cancel lands while the import runs. */
    public static class SlowProvider extends android.content.ContentProvider {
        /**
         * Static and counted down only once, so after cancelsAnIsoImport releases it, openFile no
         * longer blocks for the rest of the run.
         */
        static final java.util.concurrent.CountDownLatch go = new java.util.concurrent.CountDownLatch(1);
        static File file;
        /**
         * Blocks the reading thread until the test opens the latch, then serves the file in file;
         * any failure is rethrown unchecked.
         */
        @Override public android.os.ParcelFileDescriptor openFile(Uri uri, String mode) {
            try {
                go.await();
                return android.os.ParcelFileDescriptor.open(file, android.os.ParcelFileDescriptor.MODE_READ_ONLY);
            } catch (Exception e) { throw new IllegalStateException(e); }
        }
        @Override public boolean onCreate() { return true; }
        @Override public android.database.Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, android.content.ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, android.content.ContentValues v, String s, String[] a) { return 0; }
    }

    @Test public void cancelsAnIsoImport() throws Exception {
        SlowProvider.file = iso("game.iso", null);
        // Registers the provider under the authority slow, which the content URI below names.
        Robolectric.setupContentProvider(SlowProvider.class, "slow");
        Views.click(screen, "Select game ISO");
        Intent picker = shadowOf(launcher).getNextStartedActivityForResult().intent;
        shadowOf(launcher).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://slow/game.iso")));
        // Cancel is tapped while openFile is still blocked, so the import is still running when
        // the cancel arrives.
        Views.click(screen, "Cancel import");
        SlowProvider.go.countDown();
        await(() -> Views.find(screen, "Cancel import").getVisibility() == View.GONE);
        assertEquals("Import cancelled. Select the ISO again to install.", statusText());
        assertFalse(ready());
        // The cancelled import must leave no partial .importing path anywhere under root.
        assertTrue(Files.walk(root.toPath()).noneMatch(p -> p.toString().endsWith(".importing")));
    }

    /**
     * Writes one entry per name. Names ending in / become empty folder entries, and every other
     * entry holds its own name in UTF-8, so the installed file's content shows which entry it came
     * from.
     */
    private File zip(String... names) throws Exception {
        File file = tmp.newFile();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            for (String name : names) {
                zip.putNextEntry(new ZipEntry(name));
                if (!name.endsWith("/")) zip.write(name.getBytes(StandardCharsets.UTF_8));
            }
        }
        return file;
    }

    @Test public void installsFromZip() throws Exception {
        // data\sub\b.bin uses backslashes yet must land in nested folders; readme.txt is not a
        // game file and must be skipped.
        importFile("Import ZIP", zip("default.xex", "data/", "data\\sub\\b.bin", "nxeart", "readme.txt"));
        assertEquals("Game installed and ready.", statusText());
        assertTrue(new File(root, "default.xex").isFile() && new File(root, "nxeart").isFile());
        assertEquals("data\\sub\\b.bin", new String(Files.readAllBytes(new File(root, "data/sub/b.bin").toPath())));
        assertFalse(new File(root, "readme.txt").exists());
        // Here default.xex sits under game/ instead of the root, so this ZIP is refused and the
        // first install stays playable.
        importFile("Import ZIP", zip("game/default.xex", "readme.txt"));
        assertEquals("Import failed: ZIP must contain default.xex and data/ at its root", statusText());
        assertTrue(ready());
    }

    /** A finished installation with this stored executable hash, as the next start finds it. */
    private void installed(String hash) throws Exception {
        new File(root, "data").mkdirs();
        new File(root, "default.xex").createNewFile();
        new File(root, ".import-complete").createNewFile();
        // commit() writes synchronously, so the launcher built by start() already sees the hash.
        launcher.getSharedPreferences("fable2", Context.MODE_PRIVATE).edit().putString("xex_hash", hash).commit();
        // start() builds a new launcher that reads these files as a fresh start would; it also
        // resets free space to 1 GiB.
        start();
    }

    @Test public void showsTheDetectedVersion() throws Exception {
        installed(GameVersions.ALL[0].hash);
        String detected = Views.text(screen, "Detected");
        assertTrue(detected, detected.startsWith("Detected: ") && detected.endsWith(" " + GameVersions.ALL[0].name));
        // ALL[2] is a version the launcher recognises but does not support; its message starts
        // with the version name.
        installed(GameVersions.ALL[2].hash);
        assertEquals("German retail/TU1: German retail/TU1 needs its own validated recompilation profile "
                + "and is not supported yet.", Views.text(screen, "German"));
        // An executable that cannot be read, even by root: /proc/self/mem fails at offset 0.
        new File(root, "default.xex").delete();
        // installed() leaves this link in place, because createNewFile does nothing when the path
        // already exists.
        Files.createSymbolicLink(new File(root, "default.xex").toPath(), new File("/proc/self/mem").toPath());
        installed("");
        // The read error appears only after background work, so the test polls for the message.
        await(() -> Views.find(screen, "Could not read the game executable: ") != null);
    }

    private View control(String label) {
        // Takes the label's grandparent as the settings row and its second child as the control,
        // so this depends on that nesting in the layout.
        ViewGroup row = (ViewGroup) Views.find(screen, label).getParent().getParent();
        return row.getChildAt(1);
    }

    @Test public void playWritesTheSettingsAndOpensTheGame() throws Exception {
        installed("");
        // Clicking the MSAA control is what makes the config below contain msaa = true.
        control("Anti-aliasing (MSAA)").performClick();
        // Clicks the first text starting with 60, which must lead to frame_rate = 60 in the
        // config.
        Views.click(screen, "60");
        SeekBar opacity = (SeekBar) control("Touch opacity");
        // Calls the listener directly with fromUser true, as a drag would; progress 40 must come
        // back as opacity 0.4 from Settings.
        shadowOf(opacity).getOnSeekBarChangeListener().onProgressChanged(opacity, 40, true);
        Views.click(screen, "Play");
        String config = new String(Files.readAllBytes(new File(root, "fable2_config.toml").toPath()));
        // The test never touches fxaa or gpu_driver, so those two lines show what Play writes for
        // settings left unchanged.
        assertTrue(config, config.contains("msaa = true\n") && config.contains("frame_rate = 60\n")
                && config.contains("fxaa = true\n") && config.contains("gpu_driver = \"\"\n"));
        assertEquals(0.4f, new Settings(launcher).touchOpacity(), 0);
        assertEquals(GameActivity.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
    }

    @Test public void backsUpSaves() throws Exception {
        new File(root, "saves/slot1").mkdirs();
        Files.write(new File(root, "saves/slot1/a.sav").toPath(), new byte[] {1});
        Files.write(new File(root, "saves/b.sav").toPath(), new byte[] {2});
        new File(root, "fable_2.toml").createNewFile();
        new File(root, "fable2_config.toml").createNewFile();
        // default.xex is a game file and must stay out of the backup, while the two saves at
        // different depths and both toml files go in.
        new File(root, "default.xex").createNewFile();
        File out = tmp.newFile("backup.zip");
        pick("Back up saves", out);
        // String.valueOf turns a missing toast into "null", so polling before any toast has been
        // shown does not throw.
        await(() -> "Backed up 4 files.".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        List<String> names = new ArrayList<>();
        try (ZipInputStream zip = new ZipInputStream(new java.io.FileInputStream(out))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) names.add(e.getName());
        }
        // Sorting makes the check independent of the order entries were written.
        names.sort(null);
        assertEquals(List.of("fable2_config.toml", "fable_2.toml", "saves/b.sav", "saves/slot1/a.sav"), names);
        // Deletes root and everything below it, deepest paths first so each folder is empty when
        // its turn comes. The next backup then finds nothing and must still succeed with 0 files.
        Files.walk(root.toPath()).sorted(java.util.Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
        pick("Back up saves", out);
        await(() -> "Backed up 0 files.".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
    }

    @Test public void benchmarkStartOpensTheGameOnlyWhenInstalled() throws Exception {
        Intent benchmark = new Intent(launcher, LauncherActivity.class).putExtra("benchmark", true);
        // A benchmark start with nothing installed must not open the game.
        LauncherActivity idle = Robolectric.buildActivity(LauncherActivity.class, benchmark).setup().get();
        File driver = new File(idle.getFilesDir(), "gpu_drivers/turnip27/meta.json");
        // Waits for the driver's meta.json, then 100 ms more with the looper idled, so a game
        // start would have been posted by the time the assertion runs.
        await(driver::isFile);
        Thread.sleep(100);
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(idle).getNextStartedActivity());
        installed("");
        LauncherActivity bench = Robolectric.buildActivity(LauncherActivity.class, benchmark).setup().get();
        // peek leaves the intent queued for getNextStartedActivity to return below.
        await(() -> shadowOf(bench).peekNextStartedActivity() != null);
        Intent game = shadowOf(bench).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), game.getComponent().getClassName());
        assertTrue(game.getBooleanExtra("benchmark", false));
    }
}
