/*
 * Stores byte arrays in memory-mapped regions of a read-write file, keyed by a 64-bit id that
 * getCacheID derives from two checksums of the bytes. setCache asks ArraySpace for a start/end
 * region, maps that region of the file and copies the bytes into it. getCache returns the mapped
 * buffer. Entries live in an access-ordered map, so the least recently used entry is dropped and
 * its region released once the entry count passes a limit. The three map methods are synchronized
 * on the instance because reads also reorder the map.
 */
package com.evdedex.core;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.Adler32;
import java.util.zip.CRC32;

public class PageFileCache {

	/**
	 * Packs both checksums into one long: Adler32 in the high 32 bits and CRC32 in the low 32. For
	 * example, Adler32 0x00000001 and CRC32 0xFFFFFFFF give 0x00000001FFFFFFFF.
	 */
	public static final long getCacheID(byte[] body) {
		int[] sums = new int[2];
		CRC32 crc32 = new CRC32();
		crc32.update(body);
		sums[0] = (int) crc32.getValue();

		Adler32 adler32 = new Adler32();
		adler32.update(body);
		sums[1] = (int) adler32.getValue();

		long result = 0;
		for (int j = 1; j >= 0; j--)
			result = (result << 32) + (sums[j] & 0xFFFFFFFFL);
		return result;
	}

	private final RandomAccessFile pageFile;
	private FileChannel channel;
	private LinkedHashMap<Long, Cache> cacheMap;
	private final ArraySpace space;

	public PageFileCache(File page, long size) throws FileNotFoundException {
		this.pageFile = new RandomAccessFile(page, "rw");
		this.channel = pageFile.getChannel();
		this.space = new ArraySpace(size);

		// The limit counts entries, not bytes, and is 80% of size with the fraction truncated; for
		// example, size 1000 gives 800 entries.
		final long _max = new Double(size * 0.8).longValue();
		// The third argument, true, makes iteration follow access order, so the eldest entry is
		// the least recently read or written.
		this.cacheMap = new LinkedHashMap<Long, Cache>(200, 0.75f, true) {
			protected boolean removeEldestEntry(Map.Entry<Long, Cache> dest) {
				// put calls this after each insert. Once the count exceeds the limit, the eldest
				// entry's file region goes back to the space if one was assigned, and the entry is
				// removed.
				if (this.size() > _max) {
					Cache c = dest.getValue();
					if (c.start != -1)
						space.releaseChip(c.start, c.end);
					return true;
				} else {
					return false;
				}
			}
		};
	}

	/**
	 * Synchronized, since get() reorders an access-ordered map and must not run alongside
	 * setCache or removeCahce.
	 */
	public synchronized ByteBuffer getCache(long key) {
		// A null result means either that the key is absent or that the entry holds no buffer
		// because its src was null or its mapping failed.
		Cache c = cacheMap.get(key);
		if (c == null)
			return null;
		else
			return c.buf;
	}

	/**
	 * When the key already exists, the stored buffer is returned unchanged and src is ignored;
	 * bytes are never overwritten.
	 */
	public synchronized ByteBuffer setCache(long key, byte[] src) {
		Cache c = cacheMap.get(key);
		if (c == null) {
			// Creating the entry maps and fills the region before the put, and the put may evict
			// an older entry.
			cacheMap.put(key, c = new Cache(src));
		}
		return c.buf;
	}

	/**
	 * An id with no entry is a no-op.
	 */
	public synchronized void removeCahce(long id) {
		Cache c = cacheMap.remove(id);
		if (c == null)
			return;
		space.releaseChip(c.start, c.end);
	}

	/**
	 * Holds one mapped buffer and its file region; a start of -1 means no region is recorded.
	 */
	class Cache {
		protected ByteBuffer buf = null;
		private long start = -1;
		private long end = -1;

		Cache(byte[] src) {
			this.create(src);
		}

		void create(byte[] src) {
			try {
				// A null src leaves buf null and start at -1.
				if (src == null)
					return;
				long[] chip = space.assignChip(src.length);
				this.start = chip[0];
				this.end = chip[1];
				// Maps end - start bytes at file offset start. Mapping past the current end of the
				// file extends the file in READ_WRITE mode.
				buf = channel.map(FileChannel.MapMode.READ_WRITE, start, end - start);
				// After put, the buffer's position sits at src.length, so callers receive it
				// positioned after the copied data.
				buf.put(src);
			} catch (Throwable e) {
				// Resetting start makes eviction skip releaseChip for this entry; buf may still be
				// null.
				this.start = -1;
				e.printStackTrace();
			}
		}
	}
}
