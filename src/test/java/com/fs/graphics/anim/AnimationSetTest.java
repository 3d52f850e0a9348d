/*
 * Checks that an AnimationSet advances every animation added to it and runs its start and end
 * tasks, doing nothing when none is set.
 */
package com.fs.graphics.anim;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.lwjgl.opengl.GL11;

import com.fs.graphics.Texture;

public class AnimationSetTest {
	@Test
	public void advancesEveryAnimationAndRunsTasks() {
		// No display is opened; these textures serve only as distinct objects compared by
		// identity.
		Texture[] frames = {new Texture(GL11.GL_TEXTURE_2D, 1), new Texture(GL11.GL_TEXTURE_2D, 2), new Texture(GL11.GL_TEXTURE_2D, 3)};
		SpriteAnimation looping = new SpriteAnimation(3, 3f, true);
		SpriteAnimation once = new SpriteAnimation(3, 3f, false);
		for (int i = 0; i < 3; i++) {
			looping.addFrame(frames[i], i);
			once.addFrame(frames[i], i);
		}
		AnimationSet set = new AnimationSet();
		set.addAnimation(looping);
		set.addAnimation(once);

		// Three frames over 3 s advanced by 4 s: the looping one is at 4 % 3 = 1 s, index 1; the
		// other stops at 3 s, index 3, clamped to the last frame, 2.
		set.advance(4f);
		assertSame(frames[1], looping.getCurrentFrame());
		assertSame(frames[2], once.getCurrentFrame());

		// With no tasks given these do nothing, and must not throw.
		set.runStart();
		set.runEnd();
		List<String> ran = new ArrayList<String>();
		set.setStartTask(() -> ran.add("start"));
		set.setEndTask(() -> ran.add("end"));
		set.runStart();
		set.runEnd();
		assertEquals(Arrays.asList("start", "end"), ran);
	}
}
