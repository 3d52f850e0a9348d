/*
 * Checks AnimationLoader on classpath property files: frames become textures registered under
 * names such as SAS_anim/walk000.png, each get hands out a separate copy with its own time, and a
 * frames entry that is no number throws and registers nothing.
 */
package com.fs.graphics.anim;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

import com.engine.graphics.TestDisplay;
import com.engine.graphics.TextureManager;
import com.fs.graphics.Texture;
import com.fs.util.ResourceLoader;

public class AnimationLoaderTest {
	@BeforeClass
	public static void openDisplay() throws Exception {
		TestDisplay.open();
		// Only the classpath is searched, so test resources supply the files.
		ResourceLoader.getInstance().getLocations().clear();
		ResourceLoader.getInstance().addClasspath();
	}

	@Test
	public void loadsFramesAsTexturesAndHandsOutClones() throws Exception {
		AnimationLoader.load("walk", "anim", "walk.properties");

		Texture first = TextureManager.lookupTexture("SAS_anim/walk000.png");
		Texture second = TextureManager.lookupTexture("SAS_anim/walk001.png");
		assertTrue(second.getId() > 0);
		assertArrayEquals(new int[] {0, 255, 0, 255}, TestDisplay.pixel(second.getId(), 0, 0));
		SpriteAnimation walk = AnimationLoader.get("walk");
		SpriteAnimation other = AnimationLoader.get("walk");
		// The copies share frame textures but not time: advancing walk leaves other on its first
		// frame.
		assertNotSame(walk, other);
		assertSame(first, walk.getCurrentFrame());
		walk.advance(0.15f);
		assertSame(second, walk.getCurrentFrame());
		assertSame(first, other.getCurrentFrame());
		// An animation never loaded gives null.
		assertNull(AnimationLoader.get("run"));
	}

	@Test
	public void badFramesEntryRegistersNothing() throws Exception {
		try {
			AnimationLoader.load("bad", "anim", "bad.properties");
			fail("a frames entry that is no number must throw");
		} catch (NumberFormatException e) {
			assertNull(AnimationLoader.get("bad"));
		}
	}
}
