/*
 * Applied by TextureLoader to every loaded image before its upload; the returned image is the one
 * uploaded.
 */
package com.engine.graphics;

import java.awt.image.BufferedImage;

public interface ImageFilter {
	public BufferedImage filter(BufferedImage image);
}
