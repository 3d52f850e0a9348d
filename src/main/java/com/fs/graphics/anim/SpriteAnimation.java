/*
 * A frame-by-frame animation over textures. One pass through all frames takes duration; the
 * current frame follows the time advanced so far. A looping animation wraps round to the first
 * frame, otherwise it stays on the last one.
 */
package com.fs.graphics.anim;

import com.fs.graphics.Texture;

public class SpriteAnimation implements Animation {
	private Texture[] frames;
	private float duration;
	private boolean looping;
	private float time = 0;

	public SpriteAnimation(int frames, float duration, boolean looping) {
		this.frames = new Texture[frames];
		this.duration = duration;
		this.looping = looping;
	}

	public void addFrame(Texture texture, int index) {
		frames[index] = texture;
	}

	public void advance(float dt) {
		time += dt;
	}

	public Texture getCurrentFrame() {
		float passed = looping ? time % duration : Math.min(time, duration);
		int index = (int) (passed / duration * frames.length);
		return frames[Math.min(index, frames.length - 1)];
	}

	/**
	 * Shares the frame textures but keeps its own frame list and time.
	 */
	public SpriteAnimation clone() {
		SpriteAnimation copy = new SpriteAnimation(0, duration, looping);
		copy.frames = frames.clone();
		copy.time = time;
		return copy;
	}
}
