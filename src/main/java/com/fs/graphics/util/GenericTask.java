/*
 * A piece of work handed in by a caller and run later, such as an AnimationSet's start and end
 * tasks.
 */
package com.fs.graphics.util;

public interface GenericTask {
	public void perform();
}
