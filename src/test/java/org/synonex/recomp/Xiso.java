/*
 * Builds XDVDFS images for tests from a tree of names. write recurses through the tree, placing
 * each file's bytes and then each folder's entry table in the next free sectors. Children are
 * placed before the table that points at them. The root table's sector and size go into the volume
 * header at base + 0x10000. Every sector is counted from base, so a volume can be written at a
 * later offset inside the file.
 */
package org.synonex.recomp;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/** Writes small XDVDFS disc images: a map of names to file bytes or to a nested map (a folder). */
final class Xiso {
    private final RandomAccessFile out;
    /**
     * Byte offset in the file where the volume starts; every sector number written is relative to
     * it.
     */
    private final long base;
    /**
     * Next free sector; place() hands out sectors in increasing order, and write sizes the file
     * from this count.
     */
    private long next = 33;

    private Xiso(RandomAccessFile out, long base) { this.out = out; this.base = base; }

    /** The test game disc: default.xex, data/ with a file in a subfolder, nxeart and $SystemUpdate/. */
    static Map<String, Object> game(String xex) {
        return tree("default.xex", xex.getBytes(StandardCharsets.UTF_8),
                "data", tree("sub", tree("level.bin", new byte[5000])),
                "nxeart", new byte[] {1, 2, 3},
                "$SystemUpdate", tree("su.bin", new byte[10]));
    }

    static Map<String, Object> tree(Object... pairs) {
        Map<String, Object> map = new LinkedHashMap<>();
        // Reads pairs as key then value, so an odd count throws ArrayIndexOutOfBoundsException.
        // LinkedHashMap keeps the given order, which is the order entries are written.
        for (int i = 0; i < pairs.length; i += 2) map.put((String) pairs[i], pairs[i + 1]);
        return map;
    }

    static File write(File file, long base, Map<String, Object> root) throws IOException {
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            Xiso image = new Xiso(out, base);
            long[] table = image.directory(root);
            // The header is the 20-byte magic plus two little-endian ints, root table sector then
            // size: 20 + 4 + 4 = 0x1C bytes.
            ByteBuffer header = ByteBuffer.allocate(0x1C).order(ByteOrder.LITTLE_ENDIAN);
            header.put("MICROSOFT*XBOX*MEDIA".getBytes(StandardCharsets.US_ASCII));
            header.putInt((int) table[0]).putInt((int) table[1]);
            out.seek(base + 0x10000);
            out.write(header.array());
            // Ends the file right after the last placed sector, padding that sector out.
            out.setLength(base + image.next * XisoReader.SECTOR);
        }
        return file;
    }

    /** Entries chain through their right child; returns the table's sector and size. */
    @SuppressWarnings("unchecked")
    private long[] directory(Map<String, Object> dir) throws IOException {
        // A single table may not grow past 4096 bytes.
        ByteBuffer table = ByteBuffer.allocate(4096).order(ByteOrder.LITTLE_ENDIAN);
        int left = dir.size();
        for (Map.Entry<String, Object> entry : dir.entrySet()) {
            byte[] name = entry.getKey().getBytes(StandardCharsets.ISO_8859_1);
            long[] place = entry.getValue() instanceof byte[] ? place((byte[]) entry.getValue())
                    : directory((Map<String, Object>) entry.getValue());
            // Each entry is 14 fixed bytes plus the name, rounded up to a multiple of 4: a
            // one-letter name gives 15 → 16, and abc gives 17 → 20.
            int length = (14 + name.length + 3) & ~3;
            int end = table.position() + length;
            // The left child is always 0; the right child is the next entry's offset in 4-byte
            // units, or 0 on the last entry. Names a, b and c at offsets 0, 16 and 32 get right
            // children 4, 8 and 0.
            table.putShort((short) 0).putShort((short) (--left > 0 ? end / 4 : 0));
            table.putInt((int) place[0]).putInt((int) place[1]);
            // Attribute 0x80 marks a file and 0x10 a folder; the name length byte sits at offset
            // 13 of the entry.
            table.put((byte) (entry.getValue() instanceof byte[] ? 0x80 : 0x10)).put((byte) name.length).put(name);
            table.position(end);
        }
        byte[] bytes = new byte[table.position()];
        table.flip().get(bytes);
        return place(bytes);
    }

    private long[] place(byte[] bytes) throws IOException {
        long sector = next;
        // Rounds up to whole sectors and takes at least one, so an empty file or folder still gets
        // its own sector.
        next += Math.max(1, (bytes.length + XisoReader.SECTOR - 1) / XisoReader.SECTOR);
        out.seek(base + sector * XisoReader.SECTOR);
        out.write(bytes);
        return new long[] {sector, bytes.length};
    }
}
