/*
 * Anything an AnimationSet moves forward in time.
 */
package com.fs.graphics.anim;

public interface Animation {
	public void advance(float dt);
}
