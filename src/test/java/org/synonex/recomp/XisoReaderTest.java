/*
 * Checks XisoReader against images built by Xiso. It covers the command line's list and extract
 * output, finding a volume at a later partition base, and refusing unsafe names or damaged tables.
 * Damaged images are made by writing a good one and overwriting single bytes in place, at offsets
 * taken from Xiso's layout: root sector at 0x10014, root size at 0x10018, and entries of 14 fixed
 * bytes plus the name.
 */
package org.synonex.recomp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class XisoReaderTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Captures what main prints by swapping System.out for a UTF-8 buffer, and restores the real
     * stream even if main throws.
     */
    private static String run(String... arguments) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        try { XisoReader.main(arguments); } finally { System.setOut(out); }
        return printed.toString("UTF-8");
    }

    @Test public void commandLineListsAndExtracts() throws Exception {
        String iso = Xiso.write(tmp.newFile("game.iso"), 0, Xiso.game("XEX2")).getPath();
        String listed = run(iso, "list");
        // The 7 entries are default.xex, data, data/sub, level.bin, nxeart, $SystemUpdate and
        // su.bin, and the whole image is far below 1 MiB.
        assertTrue(listed, listed.startsWith("partition 0x0, 7 entries, 0 MiB\n"));
        // Each line gives type, size in bytes and path; requiring a newline on both sides checks
        // whole lines. default.xex is 4 bytes, the length of XEX2.
        for (String line : new String[] {"f 4 default.xex", "d 0 data", "d 0 data/sub",
                "f 5000 data/sub/level.bin", "f 3 nxeart", "d 0 $SystemUpdate", "f 10 $SystemUpdate/su.bin"})
            assertTrue(line, listed.contains("\n" + line + "\n"));

        File one = tmp.newFolder("one");
        // A path after the target folder extracts only that file.
        run(iso, "extract", one.getPath(), "data/sub/level.bin");
        assertEquals(5000, new File(one, "data/sub/level.bin").length());
        assertFalse(new File(one, "default.xex").exists());
        File all = tmp.newFolder("all");
        // Without a path, everything is extracted, $SystemUpdate included.
        run(iso, "extract", all.getPath());
        assertEquals("XEX2", new String(Files.readAllBytes(new File(all, "default.xex").toPath())));
        assertTrue(new File(all, "nxeart").isFile() && new File(all, "$SystemUpdate/su.bin").isFile());
    }

    private List<XisoReader.Entry> list(File image) throws IOException {
        // The channel is closed once the entries have been read.
        try (FileChannel channel = FileChannel.open(image.toPath())) {
            return new XisoReader(channel).list();
        }
    }

    private void refused(File image, String message) {
        // fail throws an AssertionError, not an IOException, so an image that lists without error
        // still fails the test.
        try { list(image); fail(message); } catch (IOException e) { assertEquals(message, e.getMessage()); }
    }

    @Test public void probesThePartitionBases() throws Exception {
        // An image whose volume sits at a later partition base, as on a full disc dump.
        assertEquals(7, list(Xiso.write(tmp.newFile("full.iso"), 0x02080000L, Xiso.game("x"))).size());
        File plain = tmp.newFile("plain.bin");
        // 128 KiB of zeros, with no volume magic at any base.
        Files.write(plain.toPath(), new byte[0x20000]);
        refused(plain, "Not an Xbox 360 disc image (no XDVDFS volume found)");
    }

    @Test public void refusesCorruptTablesAndClimbingNames() throws Exception {
        // A name of .. or one containing a backslash is refused, and the message quotes the name.
        refused(Xiso.write(tmp.newFile("up.iso"), 0, Xiso.tree("..", new byte[1])), "Invalid file name on disc: ..");
        refused(Xiso.write(tmp.newFile("slash.iso"), 0, Xiso.tree("a\\b", new byte[1])), "Invalid file name on disc: a\\b");

        File huge = Xiso.write(tmp.newFile("huge.iso"), 0, Xiso.game("x"));
        // Sets the root table's size field to 65 << 20 = 68157440 bytes, far more than the image
        // holds.
        patch(huge, 0x10018, 65 << 20);
        refused(huge, "Corrupt disc directory");

        // One entry whose name length byte runs past the end of its table.
        File longName = Xiso.write(tmp.newFile("long.iso"), 0, Xiso.tree("abc", new byte[1]));
        long table = rootSector(longName) * XisoReader.SECTOR;
        // The single entry for abc is 20 bytes long. A length byte of 200 at offset 13 claims a
        // name starting at 14 that runs far past the table's end.
        try (RandomAccessFile file = new RandomAccessFile(longName, "rw")) { file.seek(table + 13); file.write(200); }
        refused(longName, "Corrupt disc directory entry");

        // The last entry's right child points back to the second (slot 4): each is listed once.
        File loop = Xiso.write(tmp.newFile("loop.iso"), 0, Xiso.tree("a", new byte[1], "b", new byte[1], "c", new byte[1]));
        // Offset 32 is c's entry and +2 its right child. Only the low byte is written because the
        // high byte is already 0 on the last entry; 4 units are 16 bytes, which is b's offset.
        try (RandomAccessFile file = new RandomAccessFile(loop, "rw")) { file.seek(rootSector(loop) * XisoReader.SECTOR + 32 + 2); file.write(4); }
        assertEquals(3, list(loop).size());
    }

    private static long rootSector(File image) throws IOException {
        try (RandomAccessFile file = new RandomAccessFile(image, "r")) {
            file.seek(0x10014);
            // readInt reads big-endian, so reverseBytes turns the little-endian field into its
            // value.
            return Integer.reverseBytes(file.readInt());
        }
    }

    private static void patch(File image, long at, int value) throws IOException {
        try (RandomAccessFile file = new RandomAccessFile(image, "rw")) {
            file.seek(at);
            // Byte-reversed so that writeInt stores the value little-endian, like the header Xiso
            // writes.
            file.writeInt(Integer.reverseBytes(value));
        }
    }
}
