/*
 * A drawable image backed by one Texture; FrameBuffer.end wraps the texture it rendered into in a
 * new Sprite.
 */
package com.engine.graphics;

import com.fs.graphics.Texture;

public class Sprite {
	private Texture texture;

	public Sprite(Texture texture) {
		this.texture = texture;
	}

	public Texture getTexture() {
		return texture;
	}
}
