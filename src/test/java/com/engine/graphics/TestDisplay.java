package com.engine.graphics;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.ByteBuffer;

import javax.imageio.ImageIO;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.Display;
import org.lwjgl.opengl.DisplayMode;
import org.lwjgl.opengl.GL11;

/** Opens one real GL context for all tests of the run, and reads textures back from GL. */
public class TestDisplay {
	public static void open() throws Exception {
		if (!Display.isCreated()) {
			Display.setDisplayMode(new DisplayMode(64, 64));
			Display.create();
		}
	}

	/** RGBA of pixel (x, y) of level 0 of the texture, rows bottom-up as uploaded. */
	public static int[] pixel(int id, int x, int y) {
		GL11.glBindTexture(GL11.GL_TEXTURE_2D, id);
		int width = GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_WIDTH);
		int height = GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_HEIGHT);
		ByteBuffer pixels = BufferUtils.createByteBuffer(width * height * 4);
		GL11.glGetTexImage(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, pixels);
		int[] rgba = new int[4];
		for (int i = 0; i < 4; i++)
			rgba[i] = pixels.get((x + y * width) * 4 + i) & 0xff;
		return rgba;
	}

	/** How many of this process's open file handles point at the file. */
	public static int openHandles(File file) throws Exception {
		int count = 0;
		for (File handle : new File("/proc/self/fd").listFiles())
			if (handle.getCanonicalFile().equals(file.getCanonicalFile()))
				count++;
		return count;
	}

	/** Writes a PNG of one ARGB colour. */
	public static File png(File file, int width, int height, int argb) throws Exception {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		for (int x = 0; x < width; x++)
			for (int y = 0; y < height; y++)
				image.setRGB(x, y, argb);
		file.getParentFile().mkdirs();
		ImageIO.write(image, "png", file);
		return file;
	}
}
