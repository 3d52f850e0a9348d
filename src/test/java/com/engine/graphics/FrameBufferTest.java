/*
 * Checks FrameBuffer in a real GL context: a capture's texture is rounded up to powers of two, the
 * drawn area is filled and the rest cleared to opaque black, U and V give the used fraction, and
 * the ortho helpers push and pop matched stacks. The sprite's texture is read after release, so
 * release must leave it readable.
 */
package com.engine.graphics;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;
import org.lwjgl.opengl.GL11;

import com.fs.graphics.Texture;

public class FrameBufferTest {
	@BeforeClass
	public static void openDisplay() throws Exception {
		TestDisplay.open();
	}

	@Test
	public void rendersIntoPowerOfTwoTexture() {
		assertTrue(FrameBuffer.isSupported());
		FrameBuffer frameBuffer = new FrameBuffer();
		// 100x50 goes into a 128x64 texture, so (120, 60) lies outside the drawn rectangle and
		// must read as cleared black.
		assertTrue(frameBuffer.begin(0, 0, 100, 50, false));
		GL11.glColor3f(0, 1, 0);
		GL11.glRecti(0, 0, 100, 50);
		frameBuffer.end();
		frameBuffer.release();

		Texture texture = frameBuffer.getSprite().getTexture();
		assertArrayEquals(new int[] {0, 255, 0, 255}, TestDisplay.pixel(texture.getId(), 10, 10));
		assertArrayEquals(new int[] {0, 0, 0, 255}, TestDisplay.pixel(texture.getId(), 120, 60));
		// These queries see the texture that TestDisplay.pixel bound last, the capture texture.
		assertEquals(128, GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_WIDTH));
		assertEquals(64, GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_HEIGHT));
		assertEquals(GL11.GL_NO_ERROR, GL11.glGetError());

		// With alpha writes off, as an end with no capture leaves them, a capture still clears alpha.
		GL11.glColorMask(true, true, true, false);
		FrameBuffer second = new FrameBuffer();
		assertTrue(second.begin(0, 0, 300, 200, false));
		second.end();
		second.release();
		texture = second.getSprite().getTexture();
		assertArrayEquals(new int[] {0, 0, 0, 255}, TestDisplay.pixel(texture.getId(), 310, 210));
		// 300 and 200 round up to 512 and 256, giving U 0.5859375 and V 0.78125.
		assertEquals(300f / 512f, texture.getU(), 0f);
		assertEquals(200f / 256f, texture.getV(), 0f);
		GL11.glColorMask(true, true, true, true);
	}

	@Test
	public void orthoProjectionPairRestoresStacks() {
		int modelview = GL11.glGetInteger(GL11.GL_MODELVIEW_STACK_DEPTH);
		int projection = GL11.glGetInteger(GL11.GL_PROJECTION_STACK_DEPTH);
		FrameBuffer.setOrthoProjection(0, 0, 64, 64, 10);
		// Two modelview matrices and one projection matrix are pushed, and restoreProjection must
		// pop exactly those.
		assertEquals(modelview + 2, GL11.glGetInteger(GL11.GL_MODELVIEW_STACK_DEPTH));
		assertEquals(projection + 1, GL11.glGetInteger(GL11.GL_PROJECTION_STACK_DEPTH));
		FrameBuffer.restoreProjection();
		assertEquals(modelview, GL11.glGetInteger(GL11.GL_MODELVIEW_STACK_DEPTH));
		assertEquals(projection, GL11.glGetInteger(GL11.GL_PROJECTION_STACK_DEPTH));
	}
}
