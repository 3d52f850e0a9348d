/*
 * Prints each pixel of the image to standard output as its coordinates and four band values, row
 * by row, and returns the input image unchanged.
 */
package com.engine.graphics;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.util.Arrays;

public class PixelDumper implements ImageFilter {
	public PixelDumper() {
	}
	public BufferedImage filter(BufferedImage img) {
		WritableRaster raster = img.getRaster();

		WritableRaster copy = new BufferedImage(img.getWidth(),  img.getHeight(), BufferedImage.TYPE_INT_ARGB).getRaster();
		
		
		
		int[] pixel = new int[4];

		// The outer loop runs over rows, so the output lists each row left to right before moving
		// to the next row.
		for (int i = 0; i < img.getHeight(); i++) {
			for (int j = 0; j < img.getWidth(); j++) {
				raster.getPixel(j, i, pixel);
				System.out.println(String.format("%d,%d: [%d,%d,%d,%d]", j, i, pixel[0], pixel[1], pixel[2], pixel[3]));
				copy.setPixel(j, i, Arrays.copyOf(pixel, 4));
				
			}
		}

		return img;
	}}
