/*
 * Locates an XDVDFS volume inside a disc image, walks its directory tables into a flat list of
 * paths with absolute byte offsets, and copies file bytes out. The constructor must succeed first:
 * it probes a fixed set of partition bases for the volume header and keeps the base and root
 * directory location that list() and extract() rely on. list() reads each directory table into
 * memory and walks its binary tree of entries, descending into subdirectories after finishing each
 * level. All reads are positional on the shared FileChannel, so its position is never moved.
 */
package org.synonex.recomp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** Reads Xbox 360 XDVDFS ("xiso") game images. Only the file table is
 * understood; sectors are copied verbatim. */
final class XisoReader {
	/**
	 * Sector numbers from the tables are multiplied by this and added to the partition base to get
	 * byte offsets.
	 */
	static final int SECTOR = 2048;

	private static final byte[] MAGIC = "MICROSOFT*XBOX*MEDIA".getBytes(StandardCharsets.US_ASCII);
	private static final int ATTRIBUTE_DIRECTORY = 0x10;
	/**
	 * Candidate partition bases, tried in this order; the first one whose header carries the magic
	 * wins.
	 */
	private static final long[] PARTITIONS = {0, 0x0FD90000L, 0x89D80000L, 0x02080000L, 0x18300000L};

	private final FileChannel channel;
	private final long partition;
	private final long rootSector, rootSize;

	/**
	 * The header sits 0x10000 bytes past each candidate base, and candidates too close to the end
	 * of the file are skipped. The 0x1C-byte read covers the 20-byte magic, then the root sector
	 * at 0x14 and the root size at 0x18. Both are unsigned 32-bit little-endian values, masked
	 * into longs so large values never turn negative.
	 */
	XisoReader(FileChannel channel) throws IOException {
		this.channel = channel;
		final long length = channel.size();
		for (final long candidate : PARTITIONS) {
			final long header = candidate + 0x10000L;
			if (header + SECTOR > length) continue;
			final ByteBuffer buffer = read(header, 0x1C);
			boolean match = true;
			for (int i = 0; i < MAGIC.length && match; i++) match = buffer.get(i) == MAGIC[i];
			if (match) {
				partition = candidate;
				rootSector = buffer.getInt(0x14) & 0xFFFFFFFFL;
				rootSize = buffer.getInt(0x18) & 0xFFFFFFFFL;
				return;
			}
		}
		throw new IOException("Not an Xbox 360 disc image (no XDVDFS volume found)");
	}

	/**
	 * Loops because one positional read may fill only part of the buffer; reaching end of file
	 * before the buffer is full throws. The flip resets the position to 0 so callers can use
	 * absolute gets from the start.
	 */
	private ByteBuffer read(long position, int size) throws IOException {
		final ByteBuffer buffer = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
		while (buffer.hasRemaining())
			if (channel.read(buffer, position + buffer.position()) < 0)
				throw new IOException("Disc image is truncated");
		((Buffer) buffer).flip();
		return buffer;
	}

	/**
	 * offset is an absolute byte position in the image with the partition base already added; size
	 * is 0 for directories.
	 */
	static final class Entry {
		final String path;
		final long offset, size;
		final boolean directory;

		Entry(String path, long offset, long size, boolean directory) {
			this.path = path;
			this.offset = offset;
			this.size = size;
			this.directory = directory;
		}
	}

	/** Every entry under the disc root, directories included. */
	List<Entry> list() throws IOException {
		final List<Entry> entries = new ArrayList<>();
		listDirectory(rootSector, rootSize, "", entries, 0);
		return entries;
	}

	/**
	 * Each table entry starts on a 4-byte boundary: left and right child slots (u16 each), sector
	 * and size (u32 each), an attribute byte, a name-length byte, then the name. Child links count
	 * 4-byte slots, so slot 3 starts at byte 12; 0 and 0xFFFF mean no child, and the walk starts
	 * at slot 0.
	 */
	private void listDirectory(long sector, long size, String prefix,
	                           List<Entry> entries, int depth) throws IOException {
		if (size == 0) return;
		// The depth and size caps bound both the recursion and the table allocation; 64L << 20 is
		// 64 MiB.
		if (depth > 64 || size > 64L << 20) throw new IOException("Corrupt disc directory");
		final ByteBuffer table = read(partition + sector * SECTOR, (int) size);
		final List<Integer> stack = new ArrayList<>();
		stack.add(0);
		final int slots = (int) (size / 4);
		// Marks slots already handled, so child links that point back to an earlier slot cannot
		// list an entry twice or loop forever.
		final boolean[] visited = new boolean[slots + 1];
		final List<long[]> subdirectories = new ArrayList<>();
		final List<String> subdirectoryPaths = new ArrayList<>();
		while (!stack.isEmpty()) {
			// The stack is last-in first-out, so the right child pushed after the left is handled
			// first; entries within a level follow this walk, not name order.
			final int slot = stack.remove(stack.size() - 1);
			final int offset = slot * 4;
			// A slot whose 14-byte fixed part would run past the table is skipped quietly, whereas
			// a name running past it throws below.
			if (offset + 14 > size) continue;
			if (visited[offset / 4]) continue;
			visited[offset / 4] = true;
			final int left = table.getShort(offset) & 0xFFFF;
			final int right = table.getShort(offset + 2) & 0xFFFF;
			if (left == 0xFFFF && right == 0xFFFF) continue;   // empty directory
			final long entrySector = table.getInt(offset + 4) & 0xFFFFFFFFL;
			final long entrySize = table.getInt(offset + 8) & 0xFFFFFFFFL;
			final int attributes = table.get(offset + 12) & 0xFF;
			final int nameLength = table.get(offset + 13) & 0xFF;
			if (offset + 14 + nameLength > size) throw new IOException("Corrupt disc directory entry");
			final byte[] nameBytes = new byte[nameLength];
			for (int i = 0; i < nameLength; i++) nameBytes[i] = table.get(offset + 14 + i);
			// ISO-8859-1 maps each byte to exactly one char, so any byte sequence decodes without
			// replacement characters.
			final String name = new String(nameBytes, StandardCharsets.ISO_8859_1);
			// A name must be a single path component; reject anything that
			// could climb out of (or re-root) the destination directory.
			if (name.isEmpty() || name.equals(".") || name.equals("..")
					|| name.contains("/") || name.contains("\\"))
				throw new IOException("Invalid file name on disc: " + name);
			final String path = prefix + name;
			final boolean directory = (attributes & ATTRIBUTE_DIRECTORY) != 0;
			// Directories are recorded with size 0 so byte totals count only file data; their
			// table size is kept separately for the recursion.
			entries.add(new Entry(path, partition + entrySector * SECTOR,
					directory ? 0 : entrySize, directory));
			if (directory) {
				subdirectories.add(new long[] {entrySector, entrySize});
				subdirectoryPaths.add(path);
			}
			if (left != 0 && left != 0xFFFF) stack.add(left);
			if (right != 0 && right != 0xFFFF) stack.add(right);
		}
		// Directories are listed before their contents so that even an empty
		// directory has an explicit entry of its own. Each subdirectory's bytes
		// are fetched only after all of this level has been collected, so
		// `table` is no longer needed here.
		for (int i = 0; i < subdirectories.size(); i++)
			listDirectory(subdirectories.get(i)[0], subdirectories.get(i)[1],
					subdirectoryPaths.get(i) + "/", entries, depth + 1);
	}

	/** Copies one file to |out|, reading in chunks the size of |chunk|. */
	void extract(Entry entry, File out, byte[] chunk, Runnable progress) throws IOException {
		try (OutputStream stream = new FileOutputStream(out)) {
			long copied = 0;
			final ByteBuffer buffer = ByteBuffer.wrap(chunk);
			while (copied < entry.size) {
				((Buffer) buffer).clear();
				((Buffer) buffer).limit((int) Math.min(chunk.length, entry.size - copied));
				final int read = channel.read(buffer, entry.offset + copied);
				if (read < 0) throw new IOException("Disc image is truncated at " + entry.path);
				stream.write(chunk, 0, read);
				copied += read;
				if (progress != null) progress.run();
			}
		}
	}

	/** Command-line use: XisoReader image [list | extract outDir [path]]. */
	public static void main(String[] arguments) throws Exception {
		try (FileChannel channel = FileChannel.open(new File(arguments[0]).toPath())) {
			final XisoReader reader = new XisoReader(channel);
			final List<Entry> entries = reader.list();
			long total = 0;
			for (final Entry entry : entries) total += entry.size;
			// Shifting right by 20 floors the byte total to whole MiB.
			System.out.println("partition 0x" + Long.toHexString(reader.partition) + ", "
					+ entries.size() + " entries, " + (total >> 20) + " MiB");
			if (arguments.length > 1 && arguments[1].equals("list"))
				for (final Entry entry : entries)
					System.out.println((entry.directory ? "d " : "f ") + entry.size + " " + entry.path);
			if (arguments.length > 2 && arguments[1].equals("extract")) {
				final byte[] chunk = new byte[1 << 20];
				for (final Entry entry : entries) {
					if (entry.directory) continue;
					// An optional fourth argument keeps only the entry whose path matches exactly,
					// with directories joined by "/".
					if (arguments.length > 3 && !entry.path.equals(arguments[3])) continue;
					final File out = new File(arguments[2], entry.path);
					// Folders are created only as parents of extracted files, so empty directories
					// are not recreated.
					out.getParentFile().mkdirs();
					reader.extract(entry, out, chunk, null);
				}
			}
		}
	}

	/** Progress callback. */
	interface Progress {
		void update(long copiedBytes, long totalBytes, String path);
	}
}
