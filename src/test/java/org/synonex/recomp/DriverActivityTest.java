/*
 * Robolectric tests for choosing, downloading and checking GPU drivers. A local ReleaseServer
 * serves whatever zip files a test writes into the served folder, driver() builds small driver
 * packages in memory, and the tests drive LauncherActivity and DriverActivity through their views
 * and dialogs. They also pin DriverPolicy's naming, recommendation, matching and selection rules,
 * and DriverStore's archive checks, listing and fetch limits. No GPU is found under the test
 * runtime, so every screen here calls it Unknown GPU and starts on the system driver. serve()
 * opens a fresh server for each test and stop() closes it.
 */
package org.synonex.recomp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import releases.ReleaseServer;

@RunWith(RobolectricTestRunner.class)
public class DriverActivityTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private File served;
    private ReleaseServer server;
    private DriverActivity drivers;
    private View screen;

    @Before public void serve() throws Exception {
        served = tmp.newFolder("releases");
        // The keystore path comes from a system property set for the test run, and changeit is its
        // password.
        server = new ReleaseServer(served, new File(System.getProperty("stub.keystore")), "changeit");
    }

    @After public void stop() { server.close(); }

    /** A driver package: meta.json and its library, whose header says AArch64 or x86-64. */
    static byte[] driver(String name, int minApi, boolean arm64, String... extra) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("meta.json"));
            // meta.json carries the display name, the library file name and the minimum Android
            // API the package claims.
            zip.write(("{\"name\":\"" + name + "\",\"libraryName\":\"libvulkan_freedreno.so\",\"minApi\":" + minApi + "}").getBytes());
            zip.putNextEntry(new ZipEntry("libvulkan_freedreno.so"));
            // Just a 21-byte header with no body; the arm64 flag changes only the byte at index
            // 18, so the two variants differ in nothing else.
            byte[] elf = {0x7f, 'E', 'L', 'F', 2, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 3, 0, (byte) (arm64 ? 0xb7 : 0x3e), 0, 1};
            zip.write(elf);
            // Extra entries get no data, and driverStoreRules uses them only for their names and
            // their number.
            for (String entry : extra) zip.putNextEntry(new ZipEntry(entry));
        }
        return bytes.toByteArray();
    }

    private void open() {
        drivers = Robolectric.buildActivity(DriverActivity.class).setup().get();
        screen = drivers.getWindow().getDecorView();
    }

    private void await(String prefix) throws Exception {
        // Polls until Views.find sees text with that prefix, so results that show up later can be
        // awaited.
        LauncherActivityTest.await(() -> Views.find(screen, prefix) != null);
    }

    private static AlertDialog dialog() {
        // Running the main looper first lets dialogs posted by earlier clicks be shown before the
        // latest one is read.
        ShadowLooper.idleMainLooper();
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test public void launcherInstallsTheBundledDriver() throws Exception {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        File bundled = new File(launcher.getFilesDir(), "gpu_drivers/turnip27");
        // Polls for meta.json and then checks the library, the two files a driver package holds.
        LauncherActivityTest.await(() -> new File(bundled, "meta.json").isFile());
        assertTrue(new File(bundled, "libvulkan_freedreno.so").isFile());
    }

    @Test public void choosesADriverForTheNextPlay() throws Exception {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        File root = launcher.getExternalFilesDir(null);
        // Marks a game as imported in the external files folder (data, default.xex and
        // .import-complete), so the final Play click gets as far as writing the config.
        assertTrue(new File(root, "data").mkdirs() && new File(root, "default.xex").createNewFile()
                && new File(root, ".import-complete").createNewFile());
        // Installs a download directly with API 35, so the driver list has an entry named from its
        // meta.json.
        DriverStore.installArchive(new File(launcher.getFilesDir(), "gpu_drivers"), release("Turnip_v1.0.0-R1.zip", driver("Turnip 1", 30, true)), driver("Turnip 1", 30, true), 35);
        Views.click(launcher.getWindow().getDecorView(), "GPU drivers / downloads");
        assertEquals(DriverActivity.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
        open();
        // With no stored choice and no renderer, the selection starts on the system driver.
        assertNotNull(Views.find(screen, "Detected GPU: Unknown (System recommended)"));
        assertNotNull(Views.find(screen, "Recommended for Unknown GPU"));
        assertNotNull(Views.find(screen, "System driver — experimental for Unknown GPU."));
        assertEquals("Selected: System driver", Views.text(screen, "Selected"));
        assertNotNull(Views.find(screen, "System driver ✓"));
        Views.click(screen, "Turnip 1");
        assertEquals("Selected: Turnip 1", Views.text(screen, "Selected"));
        Views.click(screen, "Bundled Turnip (Adreno 7xx; tested on Thor)");
        assertEquals("Selected: Bundled Turnip", Views.text(screen, "Selected"));
        assertNotNull(Views.find(screen, "Bundled Turnip (Adreno 7xx; tested on Thor) ✓"));
        assertNull(Views.find(screen, "System driver ✓"));
        drivers.finish();
        Views.click(launcher.getWindow().getDecorView(), "Play");
        String config = new String(Files.readAllBytes(new File(root, "fable2_config.toml").toPath()));
        // Choosing the bundled entry must end with its absolute folder written as gpu_driver.
        assertTrue(config, config.contains("gpu_driver = \"" + new File(launcher.getFilesDir(), "gpu_drivers/turnip27").getAbsolutePath() + "\"\n"));
    }

    private static DriverStore.Release release(String name, byte[] archive) throws Exception {
        // The url is left empty, and the hex SHA-256 of the archive is the digest that
        // installArchive compares against.
        return new DriverStore.Release(name, "", DriverStore.hex(MessageDigest.getInstance("SHA-256").digest(archive)));
    }

    /** Checks for downloads and picks the first of all packages; returns the confirm dialog. */
    private AlertDialog chooseFirstDownload() throws Exception {
        open();
        Views.click(screen, "Check for driver downloads");
        LauncherActivityTest.await(() -> dialog() != null);
        // The no-match dialog comes first because no GPU is detected, and its neutral button opens
        // the full list.
        AlertDialog matching = dialog();
        assertEquals("No matching downloads for Unknown GPU. Use System. Turnip packages are for supported Adreno GPUs.",
                shadowOf(matching).getMessage().toString());
        matching.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        AlertDialog all = dialog();
        // Only the two release-named zips are listed, each marked unverified; Notes.zip, which one
        // caller serves, is left out.
        assertEquals(List.of("Turnip_v25.1.0-R3.zip (compatibility unverified)", "Turnip_v26.0.0-R1.zip (compatibility unverified)"),
                List.of(shadowOf(all).getItems()).stream().map(Object::toString).toList());
        shadowOf(all).clickOnItem(0);
        AlertDialog confirm = dialog();
        assertEquals("Download and use this driver?", shadowOf(confirm).getTitle().toString());
        return confirm;
    }

    @Test public void downloadsAndUsesADriver() throws Exception {
        byte[] archive = driver("Turnip 25.1", 30, true);
        Files.write(new File(served, "Turnip_v25.1.0-R3.zip").toPath(), archive);
        Files.write(new File(served, "Turnip_v26.0.0-R1.zip").toPath(), driver("Turnip 26", 30, true));
        Files.write(new File(served, "Notes.zip").toPath(), archive);
        chooseFirstDownload().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await("Selected: Turnip 25.1");
        // The installed id is download- followed by the archive digest, and driver() then returns
        // it as the selection.
        String id = "download-" + release("", archive).hash();
        assertTrue(new File(drivers.getFilesDir(), "gpu_drivers/" + id + "/libvulkan_freedreno.so").isFile());
        assertEquals(id, new Settings(drivers).driver());
        assertNotNull(Views.find(screen, "Turnip 25.1 ✓"));
    }

    @Test public void refusedDownloadKeepsTheDriver() throws Exception {
        Files.write(new File(served, "Turnip_v25.1.0-R3.zip").toPath(), driver("Turnip 25.1", 30, true));
        Files.write(new File(served, "Turnip_v26.0.0-R1.zip").toPath(), driver("Turnip 26", 30, true));
        AlertDialog confirm = chooseFirstDownload();
        // The file changes after its digest was listed.
        Files.write(new File(served, "Turnip_v25.1.0-R3.zip").toPath(), driver("Turnip 25.2", 30, true));
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The digest listed earlier no longer matches the fetched bytes, so the install fails and
        // the stored choice stays empty, which is the system driver.
        await("Could not install/check driver: Driver checksum mismatch. Current driver kept.");
        assertEquals("", new Settings(drivers).driver());
    }

    @Test public void saysWhenThereAreNoReleases() throws Exception {
        open();
        Views.click(screen, "Check for driver downloads");
        // An empty served folder gives no releases at all.
        await("No verified Turnip downloads found.");
    }

    @Test public void driverPolicyRules() {
        // family maps renderer strings to a group regardless of letter case; null gives Unknown
        // GPU and an unlisted renderer gives Other GPU.
        assertEquals("Adreno 7xx", DriverPolicy.family("ADRENO (TM) 730"));
        assertEquals("Adreno 6xx", DriverPolicy.family("Adreno (TM) 619"));
        assertEquals("Immortalis", DriverPolicy.family("Immortalis-G720"));
        assertEquals("Mali", DriverPolicy.family("Mali-G78"));
        assertEquals("Other GPU", DriverPolicy.family("llvmpipe"));
        assertEquals("Unknown GPU", DriverPolicy.family(null));
        assertTrue(DriverPolicy.recommendation("Adreno (TM) 740").contains("tested on AYN Thor"));
        assertTrue(DriverPolicy.recommendation("Adreno (TM) 730").startsWith("Bundled Turnip — experimental"));
        assertTrue(DriverPolicy.recommendation("Adreno (TM) 830").contains("Gen8"));
        assertTrue(DriverPolicy.recommendation("Adreno (TM) 650").contains("6xx/7xx Turnip downloads"));
        assertTrue(DriverPolicy.recommendation("Mali-G78").contains("experimental for Mali"));
        // matchingDownload pairs release names with GPU generations: a Gen8-tagged name suits the
        // 8xx renderer and a plain versioned name suits the 6xx renderer, while the third renderer
        // gets neither.
        assertTrue(DriverPolicy.matchingDownload("Adreno (TM) 830", "Turnip_Gen8_V12.zip"));
        assertFalse(DriverPolicy.matchingDownload("Adreno (TM) 830", "Turnip_v25.1.0-R3.zip"));
        assertTrue(DriverPolicy.matchingDownload("Adreno (TM) 650", "Turnip_v25.1.0-R3.zip"));
        assertFalse(DriverPolicy.matchingDownload("Mali-G78", "Turnip_v25.1.0-R3.zip"));
        // Two hex digits repeated 32 times give a 64-character digest, a well-formed download id.
        String download = "download-" + "0f".repeat(32);
        // select takes the stored choice, the bundled flag or null, and the renderer. A
        // well-formed download id wins even with the flag false, an empty choice means the system
        // driver, and a malformed download id falls back to the bundled driver. With no choice the
        // flag decides, and with neither the renderer decides; this renderer gets the system
        // driver.
        assertEquals(download, DriverPolicy.select(download, false, "Adreno 740"));
        assertEquals("", DriverPolicy.select("", null, "Adreno 740"));
        assertEquals("turnip27", DriverPolicy.select("download-XYZ", null, "Adreno 740"));
        assertEquals("", DriverPolicy.select(null, false, "Adreno 740"));
        assertEquals("turnip27", DriverPolicy.select(null, true, "Adreno 740"));
        assertEquals("", DriverPolicy.select(null, null, "Adreno 7400"));
    }

    private static void refused(File root, byte[] archive, int api, String message) {
        try {
            // fail throws an AssertionError, which catch (Exception) does not take, so an install
            // that succeeds fails the test.
            DriverStore.installArchive(root, release("x", archive), archive, api);
            fail(message);
        } catch (Exception e) {
            assertEquals(message, e.getMessage());
        }
    }

    @Test public void driverStoreRules() throws Exception {
        File root = tmp.newFolder("drivers");
        byte[] good = driver("Good", 30, true);
        try {
            DriverStore.installArchive(root, release("x", driver("Other", 30, true)), good, 35);
            fail();
        } catch (Exception e) { assertEquals("Driver checksum mismatch", e.getMessage()); }
        // A directory entry, a nested path, and 33 entries in all are each refused as a bad
        // layout.
        refused(root, driver("d", 30, true, "lib/"), 35, "Unsupported driver archive layout");
        refused(root, driver("d", 30, true, "a/b.so"), 35, "Unsupported driver archive layout");
        String[] many = new String[31];
        for (int i = 0; i < many.length; i++) many[i] = "f" + i;
        refused(root, driver("d", 30, true, many), 35, "Unsupported driver archive layout");
        refused(root, driver("d", 30, false), 35, "Driver is not an ARM64 library");
        refused(root, driver("d", 36, true), 35, "Driver is not compatible with this Android version");
        // Every refusal above leaves root empty, so failed installs leave no folders behind.
        assertEquals(0, root.list().length);
        String id = DriverStore.installArchive(root, release("x", good), good, 35);
        // A successful install adds exactly one folder, named by the returned id.
        assertEquals(List.of(id), List.of(root.list()));
        assertEquals("Good", DriverStore.validate(new File(root, id), 35));
        try { DriverStore.validate(root, 35); fail(); } catch (Exception e) { assertEquals("Missing or invalid driver metadata", e.getMessage()); }

        // fetch refuses both addresses itself: one is plain http and the other is on a different
        // host.
        for (String address : new String[] {"http://api.github.com/x", "https://example.com/x"})
            try { DriverStore.fetch(address, 10); fail(); } catch (Exception e) { assertEquals("Unexpected download destination", e.getMessage()); }
        Files.write(new File(served, "Turnip_v1.0.0-R1.zip").toPath(), good);
        Files.write(new File(served, "Readme.zip").toPath(), good);
        List<DriverStore.Release> releases = DriverStore.releases();
        // Readme.zip is served with the same bytes but is not listed, so the listing goes by file
        // name.
        assertEquals(1, releases.size());
        assertEquals("Turnip_v1.0.0-R1.zip", releases.get(0).name());
        // With 10 as the second argument, the listed release fails as too large.
        try { DriverStore.fetch(releases.get(0).url(), 10); fail(); } catch (Exception e) { assertEquals("Download too large", e.getMessage()); }
    }
}
