/*
 * Robolectric tests for SaveTool's unpacking. Archives are built in memory by zip() and passed to
 * SaveTool.data() through unpack(), which also reports whether the stream was closed; each test
 * then reads the written files back. The readZipFile test packs two nested archives as assets/save
 * and assets/extsave, serves them through a context whose getAssets() returns that zip, and checks
 * what each of three calls writes.
 */
package com.WelvaVan.SaveTool;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SaveToolTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	// Pairs of entry name and content; a name ending in "/" is a directory entry.
	// Contents are ISO-8859-1, so a zip made here can be the content of another.
	private static byte[] zip(String... pairs) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(out);
		for (int i = 0; i < pairs.length; i += 2) {
			zip.putNextEntry(new ZipEntry(pairs[i]));
			zip.write(pairs[i + 1].getBytes(ISO_8859_1));
		}
		zip.close();
		return out.toByteArray();
	}

	private static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), ISO_8859_1);
	}

	// Returns whether data() closed the stream.
	private static boolean unpack(File out, String... pairs) throws IOException {
		final boolean[] closed = {false};
		// Overriding close() only sets a flag. The flag lives in a one-element array because a
		// local captured by an anonymous class must be effectively final.
		SaveTool.data(RuntimeEnvironment.getApplication(), out.getPath(), new ByteArrayInputStream(zip(pairs)) {
			@Override
			public void close() {
				closed[0] = true;
			}
		});
		return closed[0];
	}

	@Test
	public void dataUnpacksArchiveAndOverwrites() throws Exception {
		File out = tmp.getRoot();
		new File(out, "d").mkdir();
		Files.write(new File(out, "d/a").toPath(), "old content".getBytes(ISO_8859_1));
		// Each of the 500 NUL characters becomes "0123456789", giving a 5000-character entry that
		// is compared in full after unpacking.
		String big = new String(new char[500]).replace("\0", "0123456789");

		unpack(out, "d/", "", "d/a", "new", "d/e/", "", "d/e/big", big);

		assertEquals("new", read(new File(out, "d/a")));
		assertEquals(big, read(new File(out, "d/e/big")));
	}

	@Test
	public void dataStopsAtFileWithoutFolderEntryAndClosesStream() throws Exception {
		File out = tmp.getRoot();

		// There is no "x/" entry before "x/b", so data() stops there. Neither "x/b" nor the later
		// "c" may be written, yet the stream must still be closed.
		assertTrue(unpack(out, "x/b", "1", "c", "2"));

		assertFalse(new File(out, "x/b").exists());
		assertFalse(new File(out, "c").exists());
	}

	@Test
	public void readZipFileUnpacksOnSecondCallOnly() throws Exception {
		File apk = tmp.newFile("assets.zip");
		// Nested archive bytes pass through ISO-8859-1 strings, which map each byte to one char
		// and back, so zip() stores them unchanged.
		Files.write(apk.toPath(), zip("assets/save", new String(zip("s", "1"), ISO_8859_1),
				"assets/extsave", new String(zip("e", "2"), ISO_8859_1)));
		final AssetManager assets = AssetManager.class.newInstance();
		assets.addAssetPath(apk.getPath());
		// Stands in for the host app's packed assets.
		Context context = new ContextWrapper(RuntimeEnvironment.getApplication()) {
			@Override
			public AssetManager getAssets() {
				return assets;
			}
		};
		// Entry names are expected relative to the parents of the internal and external files
		// directories.
		File save = new File(context.getFilesDir().getParent(), "s");
		File extsave = new File(context.getExternalFilesDir(null).getParent(), "e");

		// The first call must write nothing; only the second unpacks both archives.
		SaveTool.readZipFile(context);
		assertFalse(save.exists() || extsave.exists());
		SaveTool.readZipFile(context);
		assertEquals("1", read(save));
		assertEquals("2", read(extsave));
		save.delete();
		// Once the second call has run, a further call does not restore a deleted file.
		SaveTool.readZipFile(context);
		assertFalse(save.exists());
	}
}
