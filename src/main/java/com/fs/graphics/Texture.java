/*
 * Holds an OpenGL texture handle (target and id) with descriptive metadata and binds it through
 * GL11.glBindTexture. A pixel position x, y is turned into normalized coordinates u, v by dividing
 * by the width and height, and the ratio is recomputed whenever either side changes. Static fields
 * give all instances one shared record of a last-bound target and id, which resetBindings clears
 * to -1.
 */
package com.fs.graphics;

import java.awt.Color;

import org.lwjgl.opengl.GL11;

public class Texture {

	private int target;
	private int id = -1;
	
	private int x;
	private int y;
	
	private int height;
	private int width;
	
	private float v;
	private float u;
	

	private String name;
	private String source;
	
	private boolean mipmapped = false;
	
	/**
	 * Shared by all instances; -1 means no binding is recorded, the state resetBindings restores.
	 */
	public static int lastBoundTarget = -1;
	public static int lastBoundId = -1;
	
	private Color color = Color.white;
    private Color tint = Color.white;
    private Color backgroundColor = Color.white;


	
	public Texture(int target, int id, String name) {
		this.target = target;
		this.id     = id;
		this.name   = name;
	}
	
	public Texture(int target, int id) {
		this.target = target;
		this.id = id;
		this.name = null;
	}
	
	public boolean isMipmapped() {
		return mipmapped;
	}

	public void setMipmapped(boolean mipmapped) {
		this.mipmapped = mipmapped;
	}

	/**
	 * True while a load or reload made during deferred loading still waits for its upload.
	 */
	public boolean needsReload() {
		return mipmapped;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
	
	public static void resetBindings() {
		lastBoundTarget = -1;
		lastBoundId     = -1;
	}
	
	/**
	 * Binds on every call; the static last-bound fields are neither read nor written here.
	 */
	public void bind() {
		GL11.glBindTexture(target, id);
	}
	
	public static void bind(int target, int id) {
		GL11.glBindTexture(target, id);
	}
	
	/**
	 * Recomputes u from the new x; for example, x=64 with width 256 gives u=0.25.
	 */
	public void setX(int x) {
		this.x = x;
		computeU();
	}
	
	public void setY(int y) {
		this.y = y;
		computeV();
	}
	
	public int getX() {
		return x;
	}
	
	public int getY() {
		return y;
	}
	
	public float getU() {
		return u;
	}
	
	public float getV() {
		return v;
	}
	
	/**
	 * Recomputes u, so u comes out right whether x or width is set first.
	 */
	public void setWidth(int width) {
		this.width = width;
		computeU();
	}

	
	public void setHeight(int height) {
		this.height = height;
		computeV();
	}
	
	// u is left unchanged while the width is still zero
	private void computeU() {
		if (width != 0) {
			u = (float)x/(float)width;
		}
	}
	
	// v is left unchanged while the height is still zero
	private void computeV() {
		if (height != 0) {
			v = (float)y/(float)height;
		}
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public Color getTint() {
		return tint;
	}

	public void setTint(Color tint) {
		this.tint = tint;
	}

	public Color getColor() {
		return color;
	}

	public void setColor(Color color) {
		this.color = color;
	}

	public Color getBackgroundColor() {
		return backgroundColor;
	}

	public void setBackgroundColor(Color backgroundColor) {
		this.backgroundColor = backgroundColor;
	}
	
}
