/*
 * Checks TextureManager in a real GL context with image files in a temporary folder as the only
 * resource location: file and in-memory loads, power-of-two sizing with U and V, the three derived
 * colours, deferred and prefix reloads, unloading, image filters and the mipmap cut-off. Manager
 * and ResourceLoader state is static, so each test starts from cleared textures and locations, and
 * static settings are switched back in finally blocks.
 */
package com.engine.graphics;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.lwjgl.opengl.GL11;

import com.fs.graphics.Texture;
import com.fs.util.ResourceLoader;

public class TextureManagerTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@BeforeClass
	public static void openDisplay() throws Exception {
		TestDisplay.open();
	}

	/**
	 * Runs before each test, after the rule has made a fresh folder, so no texture or location
	 * from an earlier test lingers.
	 */
	@Before
	public void registerFolder() {
		ResourceLoader.getInstance().getLocations().clear();
		ResourceLoader.getInstance().addDirectory(folder.getRoot().getPath());
		TextureManager.clearTextures();
	}

	@Test
	public void loadTextureUploadsAndRegisters() throws Exception {
		// A 3x5 image goes into a 4x8 texture, so U is 3/4, V is 5/8, and pixel (2, 4) is the
		// image's last one.
		TestDisplay.png(new File(folder.getRoot(), "gfx/red.png"), 3, 5, 0xffff0000);
		TextureManager.loadTexture("red", "gfx/red.png");

		Texture texture = TextureManager.lookupTexture("red");
		assertTrue(texture.getId() > 0);
		texture.bind();
		assertEquals(texture.getId(), GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D));
		assertArrayEquals(new int[] {255, 0, 0, 255}, TestDisplay.pixel(texture.getId(), 2, 4));
		// These read the texture bound by TestDisplay.pixel.
		assertEquals(4, GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_WIDTH));
		assertEquals(8, GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_HEIGHT));
		assertEquals(3f / 4f, texture.getU(), 0f);
		assertEquals(5f / 8f, texture.getV(), 0f);
		// With one colour everywhere, all three colour summaries equal it.
		assertEquals(Color.red, texture.getColor());
		assertEquals(Color.red, texture.getTint());
		assertEquals(Color.red, texture.getBackgroundColor());
	}

	@Test
	public void missingResourceThrowsAndRegistersNothing() throws Exception {
		try {
			TextureManager.loadTexture("none", "gfx/none.png");
			fail("a missing resource must throw");
		} catch (RuntimeException e) {
			// The message must name the search locations, here only the temporary folder.
			assertTrue(e.getMessage().contains(folder.getRoot().getPath()));
		}
		// A failed load leaves no entry under the name.
		assertNull(TextureManager.lookupTexture("none"));
	}

	@Test
	public void loadTextureImageUploadsOpaqueImage() throws Exception {
		BufferedImage image = new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB);
		// An RGB image has no alpha, so untouched pixels read back as opaque black.
		image.setRGB(1, 0, 0x00ff00);
		TextureManager.loadTextureImage("memory", image);

		Texture texture = TextureManager.lookupTexture("memory");
		assertTrue(texture.getId() > 0);
		// Row 0 of the upload is the image's bottom row.
		assertArrayEquals(new int[] {0, 255, 0, 255}, TestDisplay.pixel(texture.getId(), 1, 1));
		assertArrayEquals(new int[] {0, 0, 0, 255}, TestDisplay.pixel(texture.getId(), 1, 0));
		// Width 3 sits in a 4-wide texture; height 2 is already a power of two.
		assertEquals(3f / 4f, texture.getU(), 0f);
	}

	@Test
	public void deferredLoadsUploadOnReloadDirtyTextures() throws Exception {
		TestDisplay.png(new File(folder.getRoot(), "gfx/blue.png"), 2, 2, 0xff0000ff);
		// Deferred is static, so it is switched off in finally even if the load throws.
		TextureManager.setDeferred(true);
		try {
			TextureManager.loadTexture("blue", "gfx/blue.png");
		} finally {
			TextureManager.setDeferred(false);
		}
		Texture texture = TextureManager.lookupTexture("blue");
		// A deferred load registers the Texture at once with id -1 and marked for reload;
		// reloadDirtyTextures then uploads into that same object.
		assertEquals(-1, texture.getId());
		assertTrue(texture.needsReload());

		TextureManager.reloadDirtyTextures();

		assertSame(texture, TextureManager.lookupTexture("blue"));
		assertTrue(texture.getId() > 0);
		assertFalse(texture.needsReload());
		assertArrayEquals(new int[] {0, 0, 255, 255}, TestDisplay.pixel(texture.getId(), 0, 0));
	}

	@Test
	public void reloadTexturesReadsChangedFilesByPrefix() throws Exception {
		File file = TestDisplay.png(new File(folder.getRoot(), "ui/button.png"), 2, 2, 0xffff0000);
		TextureManager.loadTexture("ui/button", "ui/button.png");
		// This in-memory texture lacks the ui/ prefix, so the prefix reload below passes it by.
		TextureManager.loadTextureImage("memory", new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB));
		Texture texture = TextureManager.lookupTexture("ui/button");
		int id = texture.getId();
		// Rewriting the file green shows the reload reads it again and uploads into the same GL
		// id.
		TestDisplay.png(file, 2, 2, 0xff00ff00);

		TextureManager.reloadTextures("ui/");

		assertEquals(id, texture.getId());
		assertArrayEquals(new int[] {0, 255, 0, 255}, TestDisplay.pixel(id, 0, 0));
		try {
			// Named directly, a texture made from an image fails, since it has no resource to
			// read.
			TextureManager.reloadTextures("memory");
			fail("an in-memory texture has no resource name to reload from");
		} catch (RuntimeException e) {
			assertTrue(e.getMessage().contains("resourceName"));
		}
	}

	@Test
	public void unloadAndClearForgetTextures() throws Exception {
		TestDisplay.png(new File(folder.getRoot(), "a.png"), 2, 2, 0xffff0000);
		TextureManager.loadTexture("a.png", "a.png");
		TextureManager.loadTextureImage("b", new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB));

		TextureManager.unloadTexture("a.png");
		assertNull(TextureManager.lookupTexture("a.png"));
		// Texture and resource are both named a.png, so this holds whichever of the two the cache
		// is keyed by.
		assertFalse(TextureManager.getLoader().getTextureCache().containsKey("a.png"));
		assertNotNull(TextureManager.lookupTexture("b"));

		TextureManager.clearTextures();
		assertTrue(TextureManager.getTextureMap().isEmpty());
		assertTrue(TextureManager.getLoader().getTextureCache().isEmpty());
	}

	@Test
	public void pixelDumperPrintsEachPixelBeforeUpload() throws Exception {
		BufferedImage image = new BufferedImage(2, 1, BufferedImage.TYPE_INT_ARGB);
		// Alpha 0x80 is 128; the untouched pixel (0, 0) of an ARGB image is all zeros.
		image.setRGB(1, 0, 0x80ff0000);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		// Stdout and the filter are restored in finally so later tests print normally and upload
		// unfiltered.
		System.setOut(new PrintStream(out, true));
		TextureManager.setImageFilter(new PixelDumper());
		try {
			TextureManager.loadTextureImage("dumped", image);
		} finally {
			TextureManager.setImageFilter(null);
			System.setOut(stdout);
		}
		assertEquals(String.format("0,0: [0,0,0,0]%n1,0: [255,0,0,128]%n"), out.toString());
	}

	@Test
	public void coloursCountOnlyVisiblePixels() throws Exception {
		BufferedImage image = new BufferedImage(5, 1, BufferedImage.TYPE_INT_ARGB);
		// Four visible pixels, two black and two white, plus one fully transparent white.
		int[] argb = {0xff000000, 0xff000000, 0xffffffff, 0xffffffff, 0x00ffffff};
		image.setRGB(0, 0, 5, 1, argb, 0, 5);
		TextureManager.loadTextureImage("grey", image);
		TextureManager.loadTextureImage("clear", new BufferedImage(2, 2, BufferedImage.TYPE_INT_ARGB));

		Texture grey = TextureManager.lookupTexture("grey");
		// The transparent pixel counts for nothing: (0 + 0 + 255 + 255) / 4 = 127.5 gives 127,
		// whereas counting it would give 765 / 5 = 153.
		assertEquals(new Color(127, 127, 127), grey.getColor());
		assertEquals(Color.white, grey.getTint());
		assertEquals(Color.black, grey.getBackgroundColor());
		// The transparent white pixel reads back as all zeros, colour included.
		assertArrayEquals(new int[] {0, 0, 0, 0}, TestDisplay.pixel(grey.getId(), 4, 0));
		Texture clear = TextureManager.lookupTexture("clear");
		// With no visible pixel at all, each colour falls back to white.
		assertEquals(Color.white, clear.getColor());
		assertEquals(Color.white, clear.getTint());
		assertEquals(Color.white, clear.getBackgroundColor());
	}

	@Test
	public void mipmapsUpTo1024AndSubImageReloadAbove() throws Exception {
		// 1024 wide is expected to get mipmaps, level 1 being 512 wide; 2048 gets plain linear
		// filtering and no level 1, which reads as width 0.
		TestDisplay.png(new File(folder.getRoot(), "small.png"), 1024, 2, 0xffff0000);
		File wide = TestDisplay.png(new File(folder.getRoot(), "wide.png"), 2048, 2, 0xffff0000);
		TextureManager.loadTexture("small", "small.png");
		TextureManager.loadTexture("wide", "wide.png");

		TextureManager.lookupTexture("small").bind();
		assertEquals(GL11.GL_LINEAR_MIPMAP_LINEAR, GL11.glGetTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER));
		assertEquals(512, GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 1, GL11.GL_TEXTURE_WIDTH));
		Texture texture = TextureManager.lookupTexture("wide");
		texture.bind();
		assertEquals(GL11.GL_LINEAR, GL11.glGetTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER));
		assertEquals(0, GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 1, GL11.GL_TEXTURE_WIDTH));

		// A reload of the 2048-wide texture must still reach the far corner, pixel (2047, 1), and
		// raise no GL error.
		TestDisplay.png(wide, 2048, 2, 0xff0000ff);
		TextureManager.reloadTextures("wide");
		assertArrayEquals(new int[] {0, 0, 255, 255}, TestDisplay.pixel(texture.getId(), 2047, 1));
		assertEquals(GL11.GL_NO_ERROR, GL11.glGetError());
	}
}
