package com.engine.graphics;

import static org.junit.Assert.*;

import java.awt.Color;
import java.io.File;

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

	@Before
	public void registerFolder() {
		ResourceLoader.getInstance().getLocations().clear();
		ResourceLoader.getInstance().addDirectory(folder.getRoot().getPath());
		TextureManager.clearTextures();
	}

	@Test
	public void loadTextureUploadsAndRegisters() throws Exception {
		TestDisplay.png(new File(folder.getRoot(), "gfx/red.png"), 3, 5, 0xffff0000);
		TextureManager.loadTexture("red", "gfx/red.png");

		Texture texture = TextureManager.lookupTexture("red");
		assertTrue(texture.getId() > 0);
		texture.bind();
		assertEquals(texture.getId(), GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D));
		assertArrayEquals(new int[] {255, 0, 0, 255}, TestDisplay.pixel(texture.getId(), 2, 4));
		assertEquals(4, GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_WIDTH));
		assertEquals(8, GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_HEIGHT));
		assertEquals(5f / 8f, texture.getU(), 0f);
		assertEquals(3f / 4f, texture.getV(), 0f);
		assertEquals(Color.red, texture.getColor());
		assertEquals(Color.red, texture.getTint());
		assertEquals(Color.red, texture.getBackgroundColor());
	}
}
