/*
 * Checks Texture binding, U and V from position and size, and that resetBindings sets the
 * remembered last binding back to -1.
 */
package com.fs.graphics;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;
import org.lwjgl.opengl.GL11;

import com.engine.graphics.TestDisplay;

public class TextureTest {
	@BeforeClass
	public static void openDisplay() throws Exception {
		TestDisplay.open();
	}

	@Test
	public void bindsAndComputesUV() {
		Texture texture = new Texture(GL11.GL_TEXTURE_2D, GL11.glGenTextures());
		texture.bind();
		assertEquals(texture.getId(), GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D));
		Texture.bind(GL11.GL_TEXTURE_2D, 0);
		assertEquals(0, GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D));

		// X 64 in width 256 and Y 32 in height 128 both give 0.25.
		texture.setX(64);
		texture.setWidth(256);
		texture.setHeight(128);
		texture.setY(32);
		assertEquals(0.25f, texture.getU(), 0f);
		assertEquals(0.25f, texture.getV(), 0f);

		// The last-binding fields are public and static, so they are set by hand here to see
		// resetBindings clear them.
		Texture.lastBoundTarget = GL11.GL_TEXTURE_2D;
		Texture.lastBoundId = texture.getId();
		Texture.resetBindings();
		assertEquals(-1, Texture.lastBoundTarget);
		assertEquals(-1, Texture.lastBoundId);
	}
}
