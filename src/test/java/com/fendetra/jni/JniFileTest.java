/*
 * Robolectric tests of JniFile, which reads assets and disk files through integer handles. open
 * returns a handle, or 0 on failure. A read with offset -1 continues where the previous read on
 * that handle ended. Reads are clipped at the end of the file.
 */
package com.fendetra.jni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.android.base.Game;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class JniFileTest {
	/** big.bin repeats this pattern; the build cuts it into parts of 1024000 bytes. */
	static final String PATTERN = "0123456789abcdef\n";

	@Before
	public void launch() {
		Game.launch();
	}

	static String text(ByteBuffer buf) {
		// Flipping assumes read returns the buffer with its position just past the bytes read.
		buf.flip();
		byte[] bytes = new byte[buf.remaining()];
		buf.get(bytes);
		return new String(bytes);
	}

	static String big(long offset, int len) {
		StringBuilder sb = new StringBuilder();
		for (long i = offset; i < offset + len; i++)
			sb.append(PATTERN.charAt((int) (i % PATTERN.length())));
		return sb.toString();
	}

	@Test
	public void assetTable() {
		assertTrue(JniFile.hasFile("a.txt"));
		assertTrue(JniFile.hasFile("big.bin"));
		assertFalse(JniFile.hasFile("dir/b.txt"));
	}

	@Test
	public void readAsset() {
		int h = JniFile.open("a.txt", false);
		assertEquals(10, JniFile.getlength(h));
		assertEquals("345", text(JniFile.read(h, 3, 3)));
		// The read at 3 of 3 bytes ended at 6, so -1 reads from 6.
		assertEquals("678", text(JniFile.read(h, -1, 3)));
		// past the end, only what is there
		assertEquals("9", text(JniFile.read(h, -1, 5)));
		assertEquals("012", text(JniFile.read(h, 0, 3)));
		assertEquals("89", text(JniFile.read(h, 8, 5)));
		JniFile.close(h);
		assertNull(JniFile.read(h, 0, 1));
	}

	@Test
	public void assetErrors() {
		int h = JniFile.open("a.txt", false);
		assertEquals(0, JniFile.open("dir/b.txt", false));
		assertEquals(0, JniFile.open("a.txt", true));
		// failures use up no handle
		assertEquals(h + 1, JniFile.open("a.txt", false));
		// h + 2 was never handed out, so reading it gives null.
		assertNull(JniFile.read(h + 2, 0, 1));
	}

	@Test
	public void readSplitAsset() {
		int h = JniFile.open("big.bin", false);
		// 2100000 bytes split into parts of 1024000, 1024000 and 52000.
		assertEquals(2100000, JniFile.getlength(h));
		assertEquals(big(5, 20), text(JniFile.read(h, 5, 20)));
		// across the end of part 1, then on in part 2
		assertEquals(big(1023990, 20), text(JniFile.read(h, 1023990, 20)));
		assertEquals(big(1024010, 30), text(JniFile.read(h, -1, 30)));
		// From 1500000 the read crosses the end of part 2 at 2048000 into part 3.
		assertEquals(big(1500000, 600000), text(JniFile.read(h, 1500000, 600000)));
		// in the last part, clipped at the end
		assertEquals(big(2099990, 10), text(JniFile.read(h, 2099990, 50)));
		// This read ends at 2099990, so the next -1 read starts there and yields the last 10
		// bytes.
		JniFile.read(h, 2099000, 990);
		assertEquals(big(2099990, 10), text(JniFile.read(h, -1, 1024000)));
		JniFile.close(h);
	}

	@Test
	public void filesOnDisk() throws Exception {
		File file = new File(Files.createTempDirectory("jnifile").toFile(), "save.dat");
		// true opens the file for writing and creates it; append returns the bytes written, 5 then
		// 6, making 11.
		int h = JniFile.open(file.getAbsolutePath(), true);
		assertEquals(5, JniFile.append(h, ByteBuffer.wrap("hello".getBytes())));
		assertEquals(6, JniFile.append(h, ByteBuffer.wrap(" world".getBytes())));
		JniFile.close(h);

		h = JniFile.open(file.getAbsolutePath(), false);
		assertEquals(11, JniFile.getlength(h));
		assertEquals("world", text(JniFile.read(h, 6, 5)));
		// Reading 6 to 11 used up the file, so nothing is left.
		assertEquals("", text(JniFile.read(h, -1, 5)));
		// read-only
		assertEquals(0, JniFile.append(h, ByteBuffer.wrap("x".getBytes())));
		JniFile.close(h);
		assertEquals(0, JniFile.open(file.getAbsolutePath() + ".none", false));
	}

	@Test
	public void copyDir() throws Exception {
		File dest = new File("/sdcard/avg/jnifiletest");
		try {
			// dir is copied, with its subfolder, into /sdcard/avg/jnifiletest.
			JniFile.copyDir("dir", "jnifiletest");
			assertEquals("b", new String(Files.readAllBytes(new File(dest, "b.txt").toPath())));
			assertEquals("c", new String(Files.readAllBytes(new File(dest, "sub/c.txt").toPath())));
		} finally {
			// File.delete removes only empty directories, so the files go first, then the folders
			// from the deepest up.
			new File(dest, "sub/c.txt").delete();
			new File(dest, "sub").delete();
			new File(dest, "b.txt").delete();
			dest.delete();
			// only if nothing else is in them
			dest.getParentFile().delete();
			dest.getParentFile().getParentFile().delete();
		}
	}
}
