/*
 * Checks ImageCache preloading: names are queued, the loader started, and each image or byte array
 * is handed out once, with null afterwards, for a failed load or for a name never queued. A
 * texture load of a queued image takes it out of the cache.
 */
package com.engine.graphics;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.fs.util.ResourceLoader;

public class ImageCacheTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@BeforeClass
	public static void openDisplay() throws Exception {
		TestDisplay.open();
	}

	@Test
	public void preloadsInBackgroundAndHandsOutOnce() throws Exception {
		// ResourceLoader is one shared instance, so earlier tests' locations are cleared first.
		ResourceLoader.getInstance().getLocations().clear();
		ResourceLoader.getInstance().addDirectory(folder.getRoot().getPath());
		TestDisplay.png(new File(folder.getRoot(), "cached.png"), 2, 2, 0xffff0000);
		TestDisplay.png(new File(folder.getRoot(), "tex.png"), 2, 2, 0xff00ff00);
		byte[] bytes = {1, 2, 3};
		File data = new File(folder.getRoot(), "data.bin");
		Files.write(data.toPath(), bytes);
		ImageCache.queueBytes("data.bin");
		ImageCache.queueImage("cached.png");
		ImageCache.queueImage("tex.png");
		ImageCache.queueImage("missing.png");
		ImageCache.startLoader();

		// Asked right after startLoader, the full bytes are expected, and no handle to data.bin
		// may stay open afterwards.
		assertArrayEquals(bytes, ImageCache.getBytes("data.bin"));
		assertNull(ImageCache.getBytes("data.bin"));
		assertEquals(0, TestDisplay.openHandles(data));
		assertEquals(0xffff0000, ImageCache.getImage("cached.png").getRGB(0, 0));
		assertNull(ImageCache.getImage("cached.png"));
		// The texture load takes the queued image, so the cache no longer holds it.
		TextureManager.loadTexture("tex", "tex.png");
		assertNull(ImageCache.getImage("tex.png"));
		assertArrayEquals(new int[] {0, 255, 0, 255}, TestDisplay.pixel(TextureManager.lookupTexture("tex").getId(), 0, 0));
		// A failed load and a name never queued both give null.
		assertNull(ImageCache.getImage("missing.png"));
		assertNull(ImageCache.getBytes("never.bin"));
		// Stopped only once every queued name has been taken or checked.
		ImageCache.stopLoader();
	}
}
