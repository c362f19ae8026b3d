/*
 * Downloads GPU driver packages from GitHub releases, verifies them and unpacks them into the
 * app's private storage. releases() lists eligible zip assets with their published SHA-256
 * digests. install() fetches one through fetch() and passes the bytes to installArchive(), which
 * checks the digest, extracts into a temporary directory, runs validate() and renames the result
 * into place. Long steps call check() between chunks, so an interrupted worker thread stops with
 * InterruptedIOException instead of finishing. An installed driver lives in a directory named
 * after its digest, so installing the same asset again reuses it.
 */
package org.synonex.recomp;

import android.content.Context;
import android.os.Build;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

final class DriverStore {
    /**
     * Only the first twenty releases returned by this query are examined, because of per_page=20.
     */
    static final String API =
            "https://api.github.com/repos/example-user/Adreno-Tools-Drivers/releases?per_page=20";
    static final String SOURCE =
            "https://github.com/example-user/Adreno-Tools-Drivers/releases";

    /**
     * One downloadable asset: its file name, its download URL and its lowercase hex SHA-256 digest
     * without the "sha256:" prefix.
     */
    record Release(String name, String url, String hash) {}

    /**
     * Uses isInterrupted, which leaves the interrupt flag set, so later calls on the same thread
     * keep failing as well.
     */
    static void check() throws IOException {
        if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException("Cancelled");
    }

    /**
     * Performs the GET by hand and follows at most five redirects, six requests in all. Every hop,
     * including each Location target, must be HTTPS to one of the listed hosts. The body is capped
     * at limit bytes twice: once by the declared Content-Length and again by counting while
     * reading, so a server that omits or understates the length is still stopped.
     */
    static byte[] fetch(String address, int limit) throws Exception {
        for (int redirects = 0; redirects < 6; redirects++) {
            check();
            var url = new URL(address);
            var host = url.getHost();
            if (!url.getProtocol().equals("https") ||
                    (!host.equals("api.github.com") && !host.equals("github.com") &&
                            !host.equals("release-assets.githubusercontent.com") &&
                            !host.equals("objects.githubusercontent.com")))
                throw new IOException("Unexpected download destination");
            var connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // Automatic redirects are off so that each Location can be checked against the host
            // list before it is contacted.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("User-Agent", "Fable2-Android");
            try {
                var status = connection.getResponseCode();
                if (status >= 300 && status < 400) {
                    // Location is resolved against the current URL, so relative redirects also
                    // work.
                    address = new URL(url, connection.getHeaderField("Location")).toString();
                    continue;
                }
                if (status != 200)
                    throw new IOException("Download returned HTTP " + status);
                if (connection.getContentLengthLong() > limit)
                    throw new IOException("Download too large");
                try (var in = connection.getInputStream();
                     var out = new ByteArrayOutputStream()) {
                    var buffer = new byte[65536];
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        check();
                        // The cap is checked before writing: with limit 100 and 90 bytes buffered,
                        // a 20-byte read fails even if the stream would end there.
                        if (out.size() + read > limit)
                            throw new IOException("Download too large");
                        out.write(buffer, 0, read);
                    }
                    return out.toByteArray();
                }
            } finally {
                connection.disconnect();
            }
        }
        throw new IOException("Too many redirects");
    }

    /**
     * Parses the release JSON, capped at 4 MiB. Keeps zip assets from releases that are neither
     * drafts nor prereleases, whose names carry the expected prefix, and whose digest field holds
     * a SHA-256 value. Assets without such a digest are skipped because installArchive could not
     * verify them.
     */
    static List<Release> releases() throws Exception {
        var releases = new JSONArray(new String(
                fetch(API, 4 * 1024 * 1024), StandardCharsets.UTF_8));
        var result = new ArrayList<Release>();
        for (int i = 0; i < releases.length(); i++) {
            var release = releases.getJSONObject(i);
            if (release.optBoolean("draft") || release.optBoolean("prerelease")) continue;
            var assets = release.getJSONArray("assets");
            for (int j = 0; j < assets.length(); j++) {
                var asset = assets.getJSONObject(j);
                var name = asset.getString("name");
                var digest = asset.optString("digest");
                // substring(7) drops "sha256:", which is seven characters, leaving the 64 hex
                // digits that installArchive compares later.
                if (name.startsWith("Turnip_") && name.endsWith(".zip") &&
                        digest.matches("sha256:[a-f0-9]{64}"))
                    result.add(new Release(name, asset.getString("browser_download_url"),
                            digest.substring(7)));
            }
        }
        return result;
    }

    static String hex(byte[] bytes) {
        var result = new StringBuilder();
        // Masking with 0xff keeps negative bytes positive, so -1 prints as "ff" rather than a
        // sign-extended value.
        for (var b : bytes) result.append(String.format("%02x", b & 0xff));
        return result.toString();
    }

    /**
     * Downloads with a 64 MiB cap and installs under filesDir/gpu_drivers for the running Android
     * API level. Returns the installed directory name.
     */
    static String install(Context context, Release release) throws Exception {
        return installArchive(new File(context.getFilesDir(), "gpu_drivers"),
                release, fetch(release.url(), 64 * 1024 * 1024), Build.VERSION.SDK_INT);
    }

    /**
     * Takes the archive bytes and the API level as arguments, so it runs without a network or a
     * device. Returns "download-" plus the digest, which names the directory under root.
     */
    static String installArchive(File root, Release release, byte[] archive, int api)
            throws Exception {
        // The digest must match before any file is written, so a tampered or truncated download
        // leaves nothing on disk.
        var digest = MessageDigest.getInstance("SHA-256").digest(archive);
        if (!hex(digest).equals(release.hash()))
            throw new IOException("Driver checksum mismatch");
        if (!root.isDirectory() && !root.mkdirs())
            throw new IOException("Cannot create driver directory");
        var id = "download-" + release.hash();
        var target = new File(root, id);
        // The driver is already installed, so it is only revalidated against the current API level
        // and then reused.
        if (target.isDirectory()) {
            validate(target, api);
            return id;
        }
        // Staging inside root keeps the final renameTo on the same filesystem, and a
        // half-extracted archive never appears under the final name.
        var stage = Files.createTempDirectory(root.toPath(), ".install-").toFile();
        try {
            long total = 0;
            int entries = 0;
            var names = new HashSet<String>();
            try (var zip = new ZipInputStream(new ByteArrayInputStream(archive))) {
                ZipEntry entry;
                while ((entry = zip.getNextEntry()) != null) {
                    check();
                    var name = entry.getName();
                    // Only flat archives are accepted: at most 32 entries, no duplicates and no
                    // directories. Names may contain only letters, digits, underscore, dot and
                    // hyphen, so slashes and path traversal are excluded.
                    if (++entries > 32 || !name.matches("[A-Za-z0-9_.-]+") ||
                            name.equals(".") || name.equals("..") || !names.add(name) ||
                            entry.isDirectory())
                        throw new IOException("Unsupported driver archive layout");
                    try (var out = new FileOutputStream(new File(stage, name))) {
                        var buffer = new byte[65536];
                        int read;
                        while ((read = zip.read(buffer)) != -1) {
                            check();
                            // The 128 MiB limit applies to the sum of all extracted entries, not
                            // to each entry on its own.
                            if ((total += read) > 128L * 1024 * 1024)
                                throw new IOException("Expanded driver too large");
                            out.write(buffer, 0, read);
                        }
                    }
                }
            }
            // Validation runs on the staged copy, so an archive without usable metadata or an
            // ARM64 library is rejected before it is published.
            validate(stage, api);
            check();
            if (!stage.renameTo(target))
                throw new IOException("Could not finish driver install");
        } finally {
            // After a successful rename the stage no longer exists, so this only removes leftovers
            // of a failed install. A flat delete is enough because entries cannot be directories.
            if (stage.exists()) {
                var files = stage.listFiles();
                if (files != null) for (var file : files) file.delete();
                stage.delete();
            }
        }
        return id;
    }

    static String validate(File dir) throws Exception {
        return validate(dir, Build.VERSION.SDK_INT);
    }

    /**
     * Reads meta.json, at most 64 KiB. Requires a plain .so libraryName and a minApi no higher
     * than api, then checks the library's ELF header. A missing minApi defaults to
     * Integer.MAX_VALUE, so such drivers are always rejected. Returns the metadata's name, or the
     * directory name when that is absent.
     */
    static String validate(File dir, int api) throws Exception {
        var metadata = new File(dir, "meta.json");
        if (!metadata.isFile() || metadata.length() > 65536)
            throw new IOException("Missing or invalid driver metadata");
        var value = new JSONObject(new String(
                Files.readAllBytes(metadata.toPath()), StandardCharsets.UTF_8));
        var libraryName = value.getString("libraryName");
        if (!libraryName.matches("[A-Za-z0-9_-]+\\.so") ||
                value.optInt("minApi", Integer.MAX_VALUE) > api)
            throw new IOException("Driver is not compatible with this Android version");
        try (var in = new FileInputStream(new File(dir, libraryName))) {
            var header = new byte[20];
            new DataInputStream(in).readFully(header);
            // Checks the ELF magic, class 2 (64-bit), data 1 (little-endian), and e_machine bytes
            // 18-19 equal to 0xb7 0x00, the little-endian AArch64 machine code 183. readFully
            // throws EOFException for files shorter than 20 bytes.
            if (header.length != 20 || header[0] != 0x7f || header[1] != 'E' ||
                    header[2] != 'L' || header[3] != 'F' || header[4] != 2 || header[5] != 1 ||
                    header[18] != (byte) 0xb7 || header[19] != 0)
                throw new IOException("Driver is not an ARM64 library");
        }
        return value.optString("name", dir.getName());
    }
}
