/*
 * Groups animations that are advanced together by one time step, with optional tasks run when the
 * caller asks for the start or end.
 */
package com.fs.graphics.anim;

import com.fs.graphics.util.GenericTask;

import java.util.ArrayList;
import java.util.List;

public class AnimationSet {
	private List<Animation> animations = new ArrayList<Animation>();
	
	private GenericTask startTask;
	private GenericTask endTask;
	
	/**
	 * Every animation gets the same dt, in the order they were added.
	 */
	public void advance(float dt) {
		for (Animation anim : animations) {
			anim.advance(dt);
		}
	}
	
	public boolean isEmpty() {
		return animations.isEmpty();
	}
	
	public void addAnimation(Animation anim) {
		animations.add(anim);
	}

	public void setStartTask(GenericTask startTask) {
		this.startTask = startTask;
	}

	public void setEndTask(GenericTask endTask) {
		this.endTask = endTask;
	}
	
	/**
	 * Does nothing when no end task is set; runStart works the same way.
	 */
	public void runEnd() {
		if (endTask != null) {
			endTask.perform();
		}
	}
	
	public void runStart() {
		if (startTask != null) {
			startTask.perform();
		}
	}
}
